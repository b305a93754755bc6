/*
 * Drives the month grid of the main screen under Robolectric and checks the Hijri conversion
 * behind it. Each screen test calls start(), which launches the activity through TestSupport and
 * keeps the MainFragment found in the content frame. The tests then call the fragment's display
 * methods or send touches and clicks, and read back the header texts and grid cells, which
 * TestSupport.cell looks up by a name prefix and an index. Preferences such as the day correction
 * are written before start(). The last two tests call HijriCalendar and CalendarUtil directly and
 * need no activity.
 */
package com.cynevel.islamiccalendar;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The month view, month navigation and day details. */
@RunWith(RobolectricTestRunner.class)
public class MonthViewTest {

    /**
     * Replaced before every test. Preferences in each test are written against this instance.
     */
    private Application app;
    /**
     * Set only by start(), so any test that reads the screen calls start() first.
     */
    private SliderMainActivity activity;
    private MainFragment month;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
    }

    private void start() {
        activity = TestSupport.startApp();
        // The cast holds only while the month view is the fragment shown in content_frame at
        // startup.
        month = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String hijriDay(int index) {
        // The "a" suffix selects a cell's Hijri text, which carries padding such as " 1". Callers
        // therefore compare with a leading space or trim the text.
        return ((TextView) TestSupport.cell(activity, "Text", index, "a")).getText().toString();
    }

    /**
     * Sends a down, one move and an up event to the grid table 20 ms apart. For example,
     * swipe(300, 20, 20, 25) travels 280 px leftward with 5 px of vertical drift.
     */
    private void swipe(float fromX, float fromY, float toX, float toY) {
        View grid = activity.findViewById(R.id.tableLayout1);
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // The single move event lies halfway between the start and end points.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void monthViewShowsGregorianAndHijriDaysWithTodayHighlighted() {
        start();
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so it indexes CalendarUtil.MONTHS directly.
        assertEquals(CalendarUtil.MONTHS[today.get(Calendar.MONTH)] + " " + today.get(Calendar.YEAR),
                TestSupport.text(activity, R.id.textGreg));
        assertEquals("" + today.get(Calendar.DAY_OF_MONTH), TestSupport.text(activity, R.id.textToday));
        Calendar first = (Calendar) today.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // The first day's weekday sets the offset (Sunday is 1), and each further day adds one
        // cell. If the 1st is a Tuesday (3) and today is the 10th, the index is 2 + 9 = 11. The %
        // 35 sends an index past 34 back into the top row, for example 36 becomes 1.
        int todayIndex = (first.get(Calendar.DAY_OF_WEEK) - 1 + today.get(Calendar.DAY_OF_MONTH) - 1) % 35;
        // The highlight is checked through the resource id that the background drawable was
        // created from.
        assertEquals(R.drawable.rectcellhighlightchocp, shadowOf(TestSupport.cell(activity, "tableRowL", todayIndex, "").getBackground()).getCreatedFromResId());
        // Element 1 of the conversion result is the Hijri day of the month.
        assertEquals("" + HijriCalendar.ummalQuraCalendar(today)[1], hijriDay(todayIndex).trim());

        month.displaySpecifiedMonthYearCalendar(Calendar.FEBRUARY, 2026);
        assertEquals("February 2026", TestSupport.text(activity, R.id.textGreg));
        // The header joins two Hijri month names when a Hijri month begins inside the Gregorian
        // month.
        assertEquals("Shaaban-Ramadhan 1447H", TestSupport.text(activity, R.id.textHij));
        // 1 February 2026 is a Sunday, so it fills the first cell; 18 February is 1 Ramadhan
        assertEquals(" 1", ((TextView) TestSupport.cell(activity, "Text", 0, "")).getText().toString());
        // Because the 1st sits in cell 0, cell 17 holds the 18th day.
        assertEquals(" 1", hijriDay(17));
        month.displaySpecifiedMonthYearCalendar(Calendar.JUNE, 2026);
        // This month crosses the Hijri new year, so the header joins both Hijri years with a
        // hyphen.
        assertTrue(TestSupport.text(activity, R.id.textHij).endsWith(" 1447-1448H"));
    }

    @Test
    public void hijriCorrectionShiftsTheDays() {
        // A correction of "1" moves 1 Ramadhan one cell earlier, from cell 17 to cell 16. This is
        // written before start() so that the first build already uses it.
        CalendarUtil.storePreferenceValue(app, "days_correction", "1");
        start();
        month.displaySpecifiedMonthYearCalendar(Calendar.FEBRUARY, 2026);
        assertEquals(" 1", hijriDay(16));
    }

    @Test
    public void swipesTodayButtonAndPickerChangeTheMonth() {
        start();
        month.displaySpecifiedMonthYearCalendar(Calendar.FEBRUARY, 2026);
        // A right-to-left swipe moves forward one month. The two left-to-right swipes below go
        // back two months, from March to January.
        swipe(300, 20, 20, 25);
        assertEquals("March 2026", TestSupport.text(activity, R.id.textGreg));
        swipe(20, 20, 300, 25);
        swipe(20, 20, 300, 25);
        assertEquals("January 2026", TestSupport.text(activity, R.id.textGreg));
        String current = CalendarUtil.MONTHS[Calendar.getInstance().get(Calendar.MONTH)];
        // This swipe is almost purely vertical (about 280 px up) and returns the view to the
        // current month.
        swipe(100, 300, 105, 20);
        assertTrue(TestSupport.text(activity, R.id.textGreg).startsWith(current));

        month.displaySpecifiedMonthYearCalendar(Calendar.JULY, 2030);
        // A click on today's number returns to the current month even from a month years away.
        activity.findViewById(R.id.textToday).performClick();
        assertTrue(TestSupport.text(activity, R.id.textGreg).startsWith(current));

        activity.findViewById(R.id.textHij).performClick();
        // The click on the Hijri header opens a DatePickerDialog. It is fetched as the latest
        // dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2040, Calendar.MAY, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the positive button before the header is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("May 2040", TestSupport.text(activity, R.id.textGreg));
    }

    @Test
    public void monthsOutsideTheRangeShowTheRangeMessage() {
        start();
        month.displaySpecifiedMonthYearCalendar(Calendar.APRIL, 1937);
        // April 1937 is the earliest month allowed, so moving back shows the range toast and keeps
        // the month.
        month.displayPreviousMonthCalendar();
        assertEquals(app.getString(R.string.calendar_range_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("April 1937", TestSupport.text(activity, R.id.textGreg));

        month.displaySpecifiedMonthYearCalendar(Calendar.NOVEMBER, 2077);
        // Clearing the toasts keeps the next assertion from matching the toast shown by the
        // earlier step.
        ShadowToast.reset();
        month.displayNextMonthCalendar();
        assertEquals(app.getString(R.string.calendar_range_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("November 2077", TestSupport.text(activity, R.id.textGreg));

        // A direct jump to a month before the range leaves the shown month unchanged.
        month.displaySpecifiedMonthYearCalendar(Calendar.MARCH, 1937);
        assertEquals("November 2077", TestSupport.text(activity, R.id.textGreg));
    }

    @Test
    public void touchingADayShowsItsDetailsAndEvents() {
        start();
        month.displaySpecifiedMonthYearCalendar(Calendar.MARCH, 2026);
        // 1 March 2026 is a Sunday; 20 March, 1 Shawwal, is in cell 19
        View eid = TestSupport.cell(activity, "tableRowL", 19, "");
        long t = SystemClock.uptimeMillis();
        eid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Lets the work started by the touch finish before the details are read.
        ShadowLooper.idleMainLooper();

        // The touched cell takes the rectcellp background.
        assertEquals(R.drawable.rectcellp, shadowOf(eid.getBackground()).getCreatedFromResId());
        // The day header has the form "weekday Month day/HijriMonth day".
        assertEquals("Fri March 20/Shawwal 1", TestSupport.text(activity, R.id.PrayerTimeDayHeader));
        assertEquals(app.getString(CalendarUtil.MOON_PHASES[0]), TestSupport.text(activity, R.id.moon_phase));
        ListView events = activity.findViewById(R.id.EventScroll);
        // The row view is built directly from the adapter, so no layout pass is needed to read its
        // text.
        View row = events.getAdapter().getView(0, null, events);
        TextView text = row.findViewById(R.id.textEvent);
        assertEquals("Eid ul-Fitr:The feast at the end of Ramadhan", text.getText().toString());
        // The event's title colour is compared with the colour parsed from the same hex string.
        assertEquals(Color.parseColor("#008000"), text.getCurrentTextColor());
    }

    @Test
    public void ummAlQuraConversionAcrossMonthAndYearEnds() {
        // Each result is {0, day, month, year}. Month 9 is Ramadhan, matching
        // HijriCalendar.MONTHS[9] below.
        assertArrayEquals(new int[] {0, 1, 9, 1447}, HijriCalendar.ummalQuraCalendar(new GregorianCalendar(2026, 1, 18)));
        assertArrayEquals(new int[] {0, 1, 10, 1447}, HijriCalendar.ummalQuraCalendar(new GregorianCalendar(2026, 2, 20)));
        assertArrayEquals(new int[] {0, 10, 12, 1447}, HijriCalendar.ummalQuraCalendar(new GregorianCalendar(2026, 4, 27)));
        assertArrayEquals(new int[] {0, 1, 1, 1448}, HijriCalendar.ummalQuraCalendar(new GregorianCalendar(2026, 5, 16)));
        // The day before 1 Muharram falls in month 12 of the previous Hijri year.
        int[] yearEnd = HijriCalendar.ummalQuraCalendar(new GregorianCalendar(2026, 5, 15));
        assertEquals(12, yearEnd[2]);
        assertEquals(1447, yearEnd[3]);
        // both ends of the range the month view allows convert
        assertEquals(1356, HijriCalendar.ummalQuraCalendar(new GregorianCalendar(1937, 3, 1))[3]);
        assertEquals(1501, HijriCalendar.ummalQuraCalendar(new GregorianCalendar(2077, 10, 30))[3]);
        assertEquals("Ramadhan", HijriCalendar.MONTHS[9]);
    }

    @Test
    public void correctionCrossesTheYearWithoutChangingTheGivenDay() {
        Calendar lastDay = new GregorianCalendar(2026, 11, 31);
        // The result is shifted by 2 days, crossing into the next year, while lastDay keeps its
        // own value (checked below).
        Calendar corrected = CalendarUtil.getCorrectedCalendar(lastDay, 2);
        assertEquals(2027, corrected.get(Calendar.YEAR));
        assertEquals(2, corrected.get(Calendar.DAY_OF_MONTH));
        assertEquals(31, lastDay.get(Calendar.DAY_OF_MONTH));
    }
}
