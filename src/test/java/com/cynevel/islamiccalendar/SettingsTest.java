/*
 * Checks the settings screen, opened by Robolectric through openSettings, from its preference
 * summaries to the effects each change has. Changes are made directly on the ListPreference and
 * CheckBoxPreference objects. Each one is then checked by its summary text, by the result code the
 * screen sets, by alarms scheduled with the AlarmManager, by toasts, or by what SliderMainActivity
 * draws once the result is handed back. setUp resets the shared app state before every test, so
 * preferences written in one test don't reach the next.
 */
package com.cynevel.islamiccalendar;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.util.TypedValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and what each preference drives. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Keys of the ListPreferences whose summary must end, after its first colon, with the entry
     * now chosen. A missing key makes list() return null, and the loop then fails on getSummary().
     */
    private static final String[] LISTS = {"days_correction", "cal_method", "asr_method", "high_latitude_adjust_method",
            "Fajr_prayertime_notification_alarm_sound_type", "Fajr_prayertime_notification_before_after",
            "Dhuhr_prayertime_notification_alarm_sound_type", "Dhuhr_prayertime_notification_before_after",
            "Asr_prayertime_notification_alarm_sound_type", "Asr_prayertime_notification_before_after",
            "Maghrib_prayertime_notification_alarm_sound_type", "Maghrib_prayertime_notification_before_after",
            "Isha_prayertime_notification_alarm_sound_type", "Isha_prayertime_notification_before_after",
            "settings_dua_quran_arabic_font_size", "settings_dua_hadees_arabic_font_size",
            "settings_dua_quran_translation_font_size", "settings_dua_hadees_translation_font_size",
            "weather_unit", "windspeed_unit", "time_format", "app_theme", "widget_theme"};

    private Application app;

    /**
     * freshApp clears the caches, the location flag and the default time zone, which the tests
     * below set for themselves.
     */
    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
    }

    private static Settings openSettings(Intent intent) {
        // setup() runs create, start and resume, so the preferences exist and their summaries are
        // filled before the caller reads them.
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    private static ListPreference list(Settings settings, String key) {
        // The cast fails if the key names a preference that is not a ListPreference.
        return (ListPreference) settings.findPreference(key);
    }

    /**
     * Sends a setting change all the way back to the month view. The main screen's result request
     * is captured, Settings is built from that same intent, and its result code and intent are
     * handed back through receiveResult.
     */
    @Test
    public void aChangedSettingRedrawsTheMonthView() {
        SliderMainActivity main = TestSupport.startApp();
        ShadowActivity shadowMain = shadowOf(main);
        shadowMain.clickMenuItem(R.id.menu_settings);
        Intent request = shadowMain.getNextStartedActivityForResult().intent;

        Settings settings = openSettings(request);
        list(settings, "days_correction").setValue("-1");
        // The summary follows the new value at once, as "Days:" followed by the chosen entry.
        assertEquals("Days:-1", list(settings, "days_correction").getSummary().toString());
        settings.finish();
        shadowMain.receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // Idling the looper lets the redraw posted in answer to the result run before the header
        // is read.
        ShadowLooper.idleMainLooper();
        // Element 1 of the Hijri array for today, shifted by the -1 correction, is the number the
        // day header must end with.
        int corrected = HijriCalendar.ummalQuraCalendar(CalendarUtil.getCorrectedCalendar(Calendar.getInstance(), -1))[1];
        assertTrue(TestSupport.text(main, R.id.PrayerTimeDayHeader).endsWith(" " + corrected));
    }

    @Test
    public void everyListShowsItsEntryAndEachChangeSetsItsResult() {
        Settings settings = openSettings(new Intent());
        for (String key : LISTS) {
            ListPreference preference = list(settings, key);
            String summary = preference.getSummary().toString();
            // When the summary has no colon, indexOf returns -1 and the whole summary is compared.
            // The key is the failure message, so a failure names the preference.
            assertEquals(key, summary.substring(summary.indexOf(':') + 1), preference.getEntry().toString());
        }
        list(settings, "cal_method").setValue("MWL");
        assertEquals("Method:Muslim World League", list(settings, "cal_method").getSummary().toString());
        // Each change sets the result code, so every assertion checks the code from the change
        // just before it.
        assertEquals(Settings.PRAYER_METHOD, shadowOf(settings).getResultCode());
        list(settings, "weather_unit").setValue("F");
        assertEquals("Unit:Fahrenheit", list(settings, "weather_unit").getSummary().toString());
        ((CheckBoxPreference) settings.findPreference("prayer_time_off")).setChecked(true);
        assertEquals(Settings.PRAYER_TIME_ON_OFF, shadowOf(settings).getResultCode());
        list(settings, "days_correction").setValue("1");
        assertEquals(Settings.HIJRI_CORRECTION, shadowOf(settings).getResultCode());
    }

    @Test
    public void notificationSwitchesScheduleAndCancelTheirAlarms() {
        // The equator at a longitude whose local solar time is now 10 o'clock, so prayer times
        // later today still exist to be scheduled.
        TestSupport.storeLocation(app, "Equator", 0, TestSupport.atSolarHour(10));
        Settings settings = openSettings(new Intent());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        ((CheckBoxPreference) settings.findPreference("prayertime_notification_on_off")).setChecked(true);
        // Turning prayer-time notifications on schedules one alarm.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ((CheckBoxPreference) settings.findPreference("notification_on_off")).setChecked(false);
        assertEquals(Settings.NOTIFICATION_ON_OFF, shadowOf(settings).getResultCode());
        ((CheckBoxPreference) settings.findPreference("notification_on_off")).setChecked(true);
        // Turning the daily notification back on adds a second alarm next to the prayer-time one.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        ((CheckBoxPreference) settings.findPreference("prayertime_notification_on_off")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("notification_on_off")).setChecked(false);
        // With both switches off, no alarm is left and the boot receiver is disabled, so nothing
        // is rescheduled at boot.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, PrayerTimeBootReceiver.class)));
    }

    @Test
    public void customSoundIsChosenAndStoredOrRefused() {
        Settings settings = openSettings(new Intent());
        list(settings, "Fajr_prayertime_notification_alarm_sound_type").setValue("Custom");
        // With no app able to answer a content pick, choosing Custom only shows the first error
        // toast.
        assertEquals(app.getString(R.string.media_choose_error1), ShadowToast.getTextOfLatestToast());

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
        // Registers an answering activity for the chooser intent, so the next Custom choice can
        // start a picker.
        TestSupport.handle(app, Intent.createChooser(pick, "x"));
        list(settings, "Isha_prayertime_notification_alarm_sound_type").setValue("Custom");
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        // The picker is started for a result under MEDIA_CHOOSE_ACTIVITY_REQ, which is the code
        // the returned result is matched against.
        assertEquals(Settings.MEDIA_CHOOSE_ACTIVITY_REQ, chooser.requestCode);
        Intent picked = new Intent().setData(Uri.parse("file:///sdcard/Music/adhan.mp3"));

        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        // Without READ_EXTERNAL_STORAGE, a picked file is refused with the second error toast.
        assertEquals(app.getString(R.string.media_choose_error2), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        assertEquals(app.getString(R.string.media_choose_success), ShadowToast.getTextOfLatestToast());
        // Once the permission is granted, the URI's path is stored and can be read back with 5,
        // the index that returns the Isha sound set above.
        assertEquals("/sdcard/Music/adhan.mp3",
                CalendarUtil.getPrayerTimeNotificationAlarmSoundTypeCustom(app, 5));
    }

    @Test
    public void appThemeColoursEveryScreen() {
        // The theme is stored before any screen is built, because each screen below reads it when
        // it is created.
        CalendarUtil.storePreferenceValue(app, "app_theme", "Pink");
        Activity[] screens = {TestSupport.startApp(), openSettings(new Intent()),
                Robolectric.buildActivity(WeatherDetailsActivity.class).setup().get(),
                Robolectric.buildActivity(SelectCalendarsActivity.class).setup().get(),
                Robolectric.buildActivity(WeatherIconsListActivity.class).setup().get()};
        for (Activity screen : screens) {
            TypedValue primary = new TypedValue();
            // With resolveRefs true, data holds the final colour value, so it can be compared with
            // the pink colour resource. The class name in the message names the screen that fails.
            screen.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
            assertEquals(screen.getClass().getName(), app.getColor(R.color.pink), primary.data);
        }
    }
}
