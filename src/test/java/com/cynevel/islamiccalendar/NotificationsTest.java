/*
 * Exercises the two alarm-driven notifiers, NotifyService for Hijri events and
 * PrayerTimeNotifyService for prayer times, together with the boot receivers they switch on and
 * off. Tests schedule through a service and read the alarm back from ShadowAlarmManager. They then
 * fire the alarm or call onReceive directly, and inspect the posted notification and its channel.
 * The Hijri date that counts as tomorrow is steered by writing the days_correction preference, and
 * prayer times come from a location stored through TestSupport. Scheduling enables a receiver and
 * cancelling disables it. A boot broadcast reschedules only the alarms whose preferences are on.
 */
package com.cynevel.islamiccalendar;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Hijri event and prayer time notifications, and their boot receivers. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        // The shadow lets tests list, peek at and fire the alarms that the services set.
        alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.freshApp();
    }

    private int enabledState(Class<?> receiver) {
        // Reads the state the services gave the receiver component, either enabled or disabled.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
    }

    /** Sets the Hijri correction so that tomorrow counts as the next given Hijri day and month. */
    private void makeTomorrow(int hijriDay, int hijriMonth) {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        int shift = 0;
        // HijrahDate follows the Umm al-Qura calendar. The loop counts days forward from tomorrow
        // until the date has the wanted day and month. For example, if tomorrow is 8 Muharram and
        // the target is 10 Muharram, shift ends at 2. The search ends within one Hijri year for
        // the day and month pairs used here.
        while (HijrahDate.from(tomorrow.plusDays(shift)).get(ChronoField.DAY_OF_MONTH) != hijriDay
                || HijrahDate.from(tomorrow.plusDays(shift)).get(ChronoField.MONTH_OF_YEAR) != hijriMonth) {
            shift++;
        }
        // The count is stored as a string, the form the correction preference takes elsewhere in
        // these tests.
        CalendarUtil.storePreferenceValue(app, "days_correction", "" + shift);
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        // Firing only queues the broadcast; idling the looper delivers it to the receiver.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dailyAlarmPostsTomorrowsIslamicEvent() throws Exception {
        new NotifyService().scheduleNotification(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The daily event alarm is set for 19:00 local time and repeats every day.
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(BootReceiver.class));

        // The target is 10 Muharram. Firing the alarm then reads the corrected date and posts the
        // Ashura notice.
        makeTomorrow(10, 1);
        fire(alarm);
        // The notification is posted under the R.string.alarm_service id.
        Notification posted = shadowOf(notifications).getNotification(R.string.alarm_service);
        assertEquals("Day of Ashura", shadowOf(posted).getContentTitle());
        assertEquals("Tenth day of Muharram, a day of fasting", shadowOf(posted).getContentText());
        // Tapping the notification opens SliderMainActivity.
        assertEquals(SliderMainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        new NotifyService().cancelNotification(app);
        // Cancelling removes the repeating alarm and disables the boot receiver.
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(BootReceiver.class));
    }

    @Test
    public void newMonthIsNotifiedAndOrdinaryDaysAreNot() {
        makeTomorrow(2, 7);
        // Calls onReceive directly, as a fired alarm would, without scheduling anything.
        new NotifyService().onReceive(app, new Intent(app, NotifyService.class));
        // 2 Rajab holds no event, so nothing is posted.
        assertEquals(0, shadowOf(notifications).size());

        makeTomorrow(1, 7);
        new NotifyService().onReceive(app, new Intent(app, NotifyService.class));
        // A first day of a month posts "<month> begins tomorrow".
        assertEquals("Rajab begins tomorrow", shadowOf(shadowOf(notifications).getNotification(R.string.alarm_service)).getContentTitle());
    }

    @Test
    public void bootReschedulesTheAlarmsThatAreOn() {
        TestSupport.storeLocation(app, "Equator", 0, TestSupport.atSolarHour(10));
        // With both switches off, the boot broadcast schedules nothing.
        CalendarUtil.storePreferenceValue(app, "notification_on_off", false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(0, alarms.getScheduledAlarms().size());

        CalendarUtil.storePreferenceValue(app, "notification_on_off", true);
        CalendarUtil.storePreferenceValue(app, "prayertime_notification_on_off", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // With both switches on, one boot schedules the daily event alarm and a prayer alarm.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The next alarm to fire is the prayer alarm for entry 2 of the times list, the Dhuhr
        // entry used elsewhere in this file.
        assertEquals(2, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent()
                .getIntExtra("com.cynevel.islamiccalendar.notification_waqt_index", -1));
    }

    /**
     * Minutes since local midnight. For example, 13:05 gives 785.
     */
    private int localMinutes(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * Parses one entry of today's 12-hour times list. For example, "01:02 pm" gives 782. A "-----"
     * entry would throw ParseException.
     */
    private int todaysTime(int index) throws Exception {
        List<String> times = CalendarUtil.getPrayerTimes(app, SGPrayTime.newInstance(), Calendar.getInstance());
        Calendar c = Calendar.getInstance();
        c.setTime(new SimpleDateFormat("hh:mm a", Locale.US).parse(times.get(index)));
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    @Test
    public void prayerAlarmNotifiesTheNextWaqtWithItsSoundThenChains() throws Exception {
        TestSupport.storeLocation(app, "Equator", 0, TestSupport.atSolarHour(10));
        CalendarUtil.storePreferenceValue(app, "prayertime_notification_on_off", true);
        // "-15" sets the Dhuhr alarm 15 minutes before Dhuhr.
        CalendarUtil.storePreferenceValue(app, "Dhuhr_prayertime_notification_before_after", "-15");
        CalendarUtil.storePreferenceValue(app, "Dhuhr_prayertime_notification_alarm_sound_type", "ShortAdhan");
        new PrayerTimeNotifyService().scheduleNotification(app, SGPrayTime.newInstance(), -1);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The prayer alarm may fire while the device is idle.
        assertTrue(alarm.allowWhileIdle);
        // For example, if Dhuhr is 12:10 (730 minutes), the alarm is due at 715.
        assertEquals(todaysTime(2) - 15, localMinutes(alarm.triggerAtTime));
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Dhuhr prayer time", sent.getStringExtra("com.cynevel.islamiccalendar.notification_message"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(PrayerTimeBootReceiver.class));

        fire(alarm);
        Notification posted = shadowOf(notifications).getNotification(R.string.alarm_service_prayer_time);
        assertEquals("Prayer time", shadowOf(posted).getContentTitle());
        assertEquals("Dhuhr prayer time", shadowOf(posted).getContentText());
        Uri sound = notifications.getNotificationChannel(posted.getChannelId()).getSound();
        // The channel sound URI ends in a raw resource id, which resolves back to the resource
        // name.
        assertEquals("shortadhan", app.getResources().getResourceEntryName(Integer.parseInt(sound.getLastPathSegment())));
        Intent next = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        // Firing the Dhuhr alarm (entry 2) chains the next alarm for entry 3.
        assertEquals(3, next.getIntExtra("com.cynevel.islamiccalendar.notification_waqt_index", -1));

        // Cancelling clears the chained alarm and disables PrayerTimeBootReceiver.
        new PrayerTimeNotifyService().cancelNotification(app);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(PrayerTimeBootReceiver.class));
    }

    @Test
    public void fajrOffsetCanCountFromSunrise() throws Exception {
        TestSupport.storeLocation(app, "Equator", 0, TestSupport.atSolarHour(2));
        CalendarUtil.storePreferenceValue(app, "prayertime_notification_on_off", true);
        // A "Sunrise" suffix counts the Fajr offset from sunrise (entry 1) instead of from Fajr
        // (entry 0).
        CalendarUtil.storePreferenceValue(app, "Fajr_prayertime_notification_before_after", "-20Sunrise");
        new PrayerTimeNotifyService().scheduleNotification(app, SGPrayTime.newInstance(), -1);
        assertEquals(todaysTime(1) - 20, localMinutes(alarms.peekNextScheduledAlarm().triggerAtTime));

        CalendarUtil.storePreferenceValue(app, "Fajr_prayertime_notification_before_after", "5");
        new PrayerTimeNotifyService().scheduleNotification(app, SGPrayTime.newInstance(), -1);
        // A plain "5" sets the alarm 5 minutes after Fajr itself.
        assertEquals(todaysTime(0) + 5, localMinutes(alarms.peekNextScheduledAlarm().triggerAtTime));
    }

    private Uri soundFor(String choice) {
        CalendarUtil.storePreferenceValue(app, "Asr_prayertime_notification_alarm_sound_type", choice);
        // Delivers an Asr alarm (entry 3) straight to onReceive and returns the sound of the
        // channel the notification was posted on.
        Intent alarm = new Intent(app, PrayerTimeNotifyService.class)
                .putExtra("com.cynevel.islamiccalendar.notification_message", "Asr prayer time")
                .putExtra("com.cynevel.islamiccalendar.notification_waqt_index", 3);
        new PrayerTimeNotifyService().onReceive(app, alarm);
        Notification posted = shadowOf(notifications).getNotification(R.string.alarm_service_prayer_time);
        return notifications.getNotificationChannel(posted.getChannelId()).getSound();
    }

    @Test
    public void eachSoundChoiceResolves() throws Exception {
        TestSupport.storeLocation(app, "Equator", 0, TestSupport.atSolarHour(10));
        CalendarUtil.storePreferenceValue(app, "prayertime_notification_on_off", true);
        String[][] raw = {{"FullAdhan", "fulladhan"}, {"ShortAdhan", "shortadhan"}, {"MakkahAdhan", "makkahadhan"},
                {"MakkahFajrAdhanDua", "makkahfajradhandua"}, {"MakkahAdhanDua", "makkahadhandua"}};
        for (String[] choice : raw) {
            int id = Integer.parseInt(soundFor(choice[0]).getLastPathSegment());
            assertEquals(choice[1], app.getResources().getResourceEntryName(id));
            assertEquals("raw", app.getResources().getResourceTypeName(id));
            // Opening and closing the stream checks that the resource id points at a readable raw
            // file.
            app.getResources().openRawResource(id).close();
        }
        // "Notification" uses the system default notification sound.
        assertEquals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, soundFor("Notification"));
        CalendarUtil.storePreferenceValue(app, "Asr_prayertime_notification_alarm_sound_type_custom", "/sdcard/adhan.mp3");
        // "Custom" uses the path stored under the _custom preference as the sound URI.
        assertEquals("/sdcard/adhan.mp3", soundFor("Custom").toString());
        // "Disable" posts on a channel that has no sound.
        assertNull(soundFor("Disable"));
        // a sound chosen again reuses its channel
        soundFor("ShortAdhan");
        // Eight distinct choices were tried, and the count stays at eight after ShortAdhan is
        // chosen again.
        assertEquals(8, notifications.getNotificationChannels().size());
    }

    @Test
    public void turnedOffPostsNothingAndStopsTheChain() {
        TestSupport.storeLocation(app, "Equator", 0, TestSupport.atSolarHour(10));
        // The prayer switch is never turned on here. The receiver therefore posts nothing and does
        // not schedule the next alarm.
        new PrayerTimeNotifyService().onReceive(app, new Intent(app, PrayerTimeNotifyService.class));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
