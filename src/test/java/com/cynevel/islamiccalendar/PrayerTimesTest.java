/*
 * Checks prayer times as shown in the month view's details panel and as computed by PrayTime,
 * CalendarUtil and SGPrayTime. The view tests store a location and preferences, start the app,
 * show June 2026 and touch one day cell. They then read the six time cells in order. The
 * calculation tests build a PrayTime directly with a method, an Asr rule and a high-latitude rule
 * for one fixed day. They compare the resulting strings, or their order in minutes.
 */
package com.cynevel.islamiccalendar;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The prayer times of the month view, and the calculation they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PrayerTimesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.freshApp();
    }

    /** Shows 21 June 2026 (cell 21: 1 June is a Monday) as a touch on its cell does. */
    private SliderMainActivity showLondonMidsummer() {
        // The default zone is set before startup so that the times shown are London summer local
        // times.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        TestSupport.storeLocation(app, "London, England", 51.5074, -0.1278);
        SliderMainActivity activity = TestSupport.startApp();
        ((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                .displaySpecifiedMonthYearCalendar(Calendar.JUNE, 2026);
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent; that alone selects the day and fills the details.
        activity.findViewById(R.id.tableRowL51).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        return activity;
    }

    private static String times(SliderMainActivity activity) {
        // The six time cells in the order they appear on screen.
        int[] ids = {R.id.Text12pr, R.id.Text22pr, R.id.Text32pr, R.id.Text42pr, R.id.Text52pr, R.id.Text62pr};
        List<String> shown = new ArrayList<String>();
        for (int id : ids) {
            shown.add(TestSupport.text(activity, id));
        }
        return shown.toString();
    }

    @Test
    public void monthViewShowsTheTouchedDaysTimesBySettings() {
        SliderMainActivity activity = showLondonMidsummer();
        assertEquals("London, England", TestSupport.text(activity, R.id.PrayerTimeLocationHeader));
        // Egypt's 19.5 degrees are never reached in a London June night
        assertEquals("[-----, 04:43 am, 01:02 pm, 05:25 pm, 09:22 pm, -----]", times(activity));

        CalendarUtil.storePreferenceValue(app, "cal_method", "MWL");
        CalendarUtil.storePreferenceValue(app, "high_latitude_adjust_method", "AngleBased");
        CalendarUtil.storePreferenceValue(app, "asr_method", "Hanafi");
        CalendarUtil.storePreferenceValue(app, "time_format", "24hr");
        activity = showLondonMidsummer();
        // With an angle-based rule, Fajr and Isha get times. Hanafi Asr moves from 17:25 to 18:40,
        // and the format becomes 24-hour.
        assertEquals("[02:31, 04:43, 13:02, 18:40, 21:22, 23:27]", times(activity));
    }

    @Test
    public void hiddenPrayerSectionShowsNoTimes() {
        CalendarUtil.storePreferenceValue(app, "prayer_time_off", true);
        SliderMainActivity activity = showLondonMidsummer();
        assertEquals(View.GONE, activity.findViewById(R.id.PrayerTimeDetails).getVisibility());
    }

    @Test
    public void todayHighlightsTheCurrentWaqt() {
        TestSupport.storeLocation(app, "Equator", 0, TestSupport.atSolarHour(14));
        SliderMainActivity activity = TestSupport.startApp();
        // Near solar hour 14 the third cell, Dhuhr, is highlighted and the Asr cell keeps the
        // plain background.
        assertEquals(R.drawable.rectcellhighlightchoc, shadowOf(activity.findViewById(R.id.Text32pr).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.rectcell, shadowOf(activity.findViewById(R.id.Text42pr).getBackground()).getCreatedFromResId());
    }

    /**
     * Computes the fixed day 21 June 2026 in 12-hour form. The int codes come from PrayTime's
     * getters.
     */
    private static List<String> calculate(int method, int asr, int highLats, double lat, double lng, double zone) {
        PrayTime prayTime = new PrayTime();
        prayTime.setTimeFormat(prayTime.getTime12());
        prayTime.setCalcMethod(method);
        prayTime.setAsrJuristic(asr);
        prayTime.setAdjustHighLats(highLats);
        return prayTime.getPrayerTimes(new GregorianCalendar(2026, Calendar.JUNE, 21), lat, lng, zone);
    }

    /**
     * Minutes since midnight of a 12-hour entry. A "-----" entry would throw ParseException.
     */
    private static int minutes(String time) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(new SimpleDateFormat("hh:mm a", Locale.US).parse(time));
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    @Test
    public void sunTimesAndTheRulesOfEachMethod() throws Exception {
        PrayTime p = new PrayTime();
        List<String> mwl = calculate(p.getMWL(), p.getShafii(), p.getAngleBased(), 51.5074, -0.1278, 1);
        // Sunrise, Dhuhr and sunset (entries 1, 2 and 4) do not depend on twilight angles, and
        // they match the month view's times.
        assertEquals(Arrays.asList("04:43 am", "01:02 pm", "09:22 pm"), Arrays.asList(mwl.get(1), mwl.get(2), mwl.get(4)));
        // The Hanafi rule puts Asr later than the Shafii rule.
        assertTrue(minutes(calculate(p.getMWL(), p.getHanafi(), p.getAngleBased(), 51.5074, -0.1278, 1).get(3)) > minutes(mwl.get(3)));

        // Cairo: ISNA's 15 degrees put Fajr later and Isha earlier than MWL's 18 and 17
        List<String> cairoMwl = calculate(p.getMWL(), p.getShafii(), p.getNone(), 30.0444, 31.2357, 3);
        List<String> cairoIsna = calculate(p.getISNA(), p.getShafii(), p.getNone(), 30.0444, 31.2357, 3);
        assertTrue(minutes(cairoIsna.get(0)) > minutes(cairoMwl.get(0)));
        // Entry 0 is Fajr and entry 6 is Isha.
        assertTrue(minutes(cairoIsna.get(6)) < minutes(cairoMwl.get(6)));
        List<String> makkah = calculate(p.getMakkah(), p.getShafii(), p.getNone(), 21.4225, 39.8262, 3);
        // Under the Makkah method, Maghrib equals sunset and Isha comes 90 minutes after it.
        assertEquals(makkah.get(4), makkah.get(5));
        assertEquals(minutes(makkah.get(5)) + 90, minutes(makkah.get(6)));
        List<String> tehran = calculate(p.getTehran(), p.getShafii(), p.getNone(), 35.6892, 51.3890, 3.5);
        assertTrue(minutes(tehran.get(5)) > minutes(tehran.get(4)));
        List<String> jafari = calculate(p.getJafari(), p.getShafii(), p.getNone(), 35.6892, 51.3890, 3.5);
        // Jafari puts Maghrib earlier than Tehran's method does, and Tehran's comes after sunset.
        assertTrue(minutes(jafari.get(5)) < minutes(tehran.get(5)));
        assertTrue(minutes(calculate(p.getKarachi(), p.getShafii(), p.getNone(), 30.0444, 31.2357, 3).get(6)) > minutes(cairoMwl.get(6)));
        assertTrue(minutes(calculate(p.getEgypt(), p.getShafii(), p.getNone(), 30.0444, 31.2357, 3).get(0)) < minutes(cairoMwl.get(0)));

        // where twilight lasts all night: none, or a share of the night
        assertEquals("-----", calculate(p.getMWL(), p.getShafii(), p.getNone(), 51.5074, -0.1278, 1).get(0));
        // The night runs from sunset 21:22 to sunrise 04:43, which is 441 minutes. Half of it
        // after sunset gives 01:02.
        assertEquals("01:02 am", calculate(p.getMWL(), p.getShafii(), p.getMidNight(), 51.5074, -0.1278, 1).get(0));
        // A seventh of the 441-minute night is 63 minutes, and 04:43 minus 63 minutes gives 03:40.
        assertEquals("03:40 am", calculate(p.getMWL(), p.getShafii(), p.getOneSeventh(), 51.5074, -0.1278, 1).get(0));

        PrayTime tuned = new PrayTime();
        tuned.setTimeFormat(tuned.getTime12());
        tuned.setCalcMethod(tuned.getMWL());
        // Each tune entry is a per-prayer offset in minutes. +3 on entry 2 moves Dhuhr from 01:02
        // to 01:05.
        tuned.tune(new int[] {0, 0, 3, 0, 0, 0, 0});
        assertEquals("01:05 pm", tuned.getPrayerTimes(new GregorianCalendar(2026, Calendar.JUNE, 21), 51.5074, -0.1278, 1).get(2));
    }

    @Test
    public void singaporeReadsTheMuisTableAndFallsBackToTheCalculation() {
        CalendarUtil.storePreferenceValue(app, "cal_method", "MUIS");
        TestSupport.storeLocation(app, "Singapore", 1.3521, 103.8198);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        // These times come from the table and have no leading zero in 12-hour form. The extra
        // "24hr" argument below gives the same times in 24-hour form.
        assertEquals("[5:43 am, 7:07 am, 1:08 pm, 4:33 pm, 4:33 pm, 7:10 pm, 8:24 pm]",
                CalendarUtil.getPrayerTimes(app, SGPrayTime.newInstance(), new GregorianCalendar(2026, 0, 1)).toString());
        assertEquals("[05:43, 07:07, 13:08, 16:33, 16:33, 19:10, 20:24]",
                CalendarUtil.getPrayerTimes(app, SGPrayTime.newInstance(), new GregorianCalendar(2026, 0, 1), "24hr").toString());
        // For a 2030 date the times are calculated instead, still seven entries, with a
        // zero-padded Fajr.
        List<String> calculated = CalendarUtil.getPrayerTimes(app, SGPrayTime.newInstance(), new GregorianCalendar(2030, 0, 1));
        assertEquals(7, calculated.size());
        assertTrue(calculated.get(0).startsWith("05:"));

        TestSupport.storeLocation(app, "Kuala Lumpur, Malaysia", 1.3521, 103.8198);
        // The same coordinates under another place name do not get the table times.
        assertNotEquals("5:43 am", CalendarUtil.getPrayerTimes(app, SGPrayTime.newInstance(), new GregorianCalendar(2026, 0, 1)).get(0));
    }

    @Test
    public void currentWaqtFollowsTheTimeOfDay() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        PrayerTimeHolder holder = CalendarUtil.getPrayerTimeHolder(
                new ArrayList<String>(Arrays.asList("05:00", "06:30", "12:30", "15:45", "18:30", "19:45")), "24hr");
        String[] nows = {"04:00", "07:00", "16:00", "19:00", "21:00"};
        int[] waqts = {0, 2, 3, 4, 5};
        for (int i = 0; i < nows.length; i++) {
            holder.setNow(format.parse(nows[i]));
            // For example, 16:00 falls after 15:45 (entry 3) and gives 3. 07:00, after the entry
            // at 06:30, gives 2 rather than 1, and 04:00, before every entry, gives 0.
            assertEquals(nows[i], waqts[i], holder.getCurrentWaqtIndex());
        }
        assertEquals("13:02", CalendarUtil.getTimeIn24HrFormat("01:02 pm"));
        // A time shown as "-----" passes through unchanged.
        assertEquals("-----", CalendarUtil.getTimeIn24HrFormat("-----"));
    }
}
