/*
 * Shows the app's preference screen and reacts to each change. On creation it applies the chosen
 * theme, loads the preference XML, registers itself as a change listener and refreshes the
 * summaries of the listed keys. A change may update its summary, schedule or cancel notifications,
 * or set a result code for the launching activity. Choosing the Custom alarm sound opens an audio
 * picker, and onActivityResult stores the picked path under the changed key plus _custom.
 */
package com.cynevel.islamiccalendar;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Result codes passed to setResult; only the last one set before the screen closes reaches the
     * caller.
     */
    public static int HIJRI_CORRECTION = 100;
    public static int NOTIFICATION_ON_OFF = 200;
    public static int PRAYER_METHOD = 300;
    public static int PRAYER_TIME_ON_OFF = 400;
    /**
     * Request code for the audio picker, checked again in onActivityResult.
     */
    public static int MEDIA_CHOOSE_ACTIVITY_REQ = 1000;

    // keys whose summaries are updated when the screen opens
    private static String[] LIST_PREFERENCE_KEYS = {"days_correction", "cal_method", "asr_method", "high_latitude_adjust_method",
            "Fajr_prayertime_notification_alarm_sound_type", "Fajr_prayertime_notification_before_after",
            "Dhuhr_prayertime_notification_alarm_sound_type", "Dhuhr_prayertime_notification_before_after",
            "Asr_prayertime_notification_alarm_sound_type", "Asr_prayertime_notification_before_after",
            "Maghrib_prayertime_notification_alarm_sound_type", "Maghrib_prayertime_notification_before_after",
            "Isha_prayertime_notification_alarm_sound_type", "Isha_prayertime_notification_before_after",
            "settings_dua_quran_arabic_font_size", "settings_dua_hadees_arabic_font_size",
            "settings_dua_quran_translation_font_size", "settings_dua_hadees_translation_font_size",
            "weather_unit", "windspeed_unit", "time_format", "app_theme", "widget_theme"};
    private Toolbar mActionBar;
    private NotifyService notifyService = new NotifyService();
    /**
     * Sound-type key waiting for the picker result; it is set just before the picker launches.
     */
    private String customMediaKey = null;
    private PrayerTimeNotifyService prayerTimenotifyService = new PrayerTimeNotifyService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String themeName = CalendarUtil.getPreferenceValue(this, "app_theme");
        int theme = "Pink".equals(themeName) ? R.style.AppThemePink : "Blue".equals(themeName) ? R.style.AppThemeBlue :
                "Purple".equals(themeName) ? R.style.AppThemePurple : "Gold".equals(themeName) ? R.style.AppThemeGold : R.style.AppTheme;
        setTheme(theme);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_menu);
        SharedPreferences sharedPreference = getPreferenceScreen().getSharedPreferences();
        sharedPreference.registerOnSharedPreferenceChangeListener(this);
        for (String key : LIST_PREFERENCE_KEYS) {
            CalendarUtil.updateSummary(this, sharedPreference, key);
        }
        if (mActionBar != null) {
            mActionBar.setTitle(getTitle());
            mActionBar.setTitleTextColor(Color.WHITE);
            mActionBar.setSubtitleTextColor(Color.WHITE);
        }
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // Branch order matters: keys are matched first by exact name, then by substring, and a key
        // that reaches no branch is ignored.
        if ("days_correction".equals(key)) {
            CalendarUtil.updateSummary(this, sharedPreferences, key);
            setResult(HIJRI_CORRECTION);
        } else if ("notification_on_off".equals(key)) {
            if (CalendarUtil.isTurnOffNotification(this)) {
                cancelNotification();
            } else {
                scheduleNotification();
            }
            setResult(NOTIFICATION_ON_OFF);
        } else if ("cal_method".equals(key) || "asr_method".equals(key) || "high_latitude_adjust_method".equals(key) ||
                (key.contains("prayertime_notification_alarm_sound_type") && !key.contains("prayertime_notification_alarm_sound_type_custom"))
                || key.contains("prayertime_notification_before_after")) {
            CalendarUtil.updateSummary(this, sharedPreferences, key);
            setResult(PRAYER_METHOD);
            if (key.contains("prayertime_notification_alarm_sound_type")) {
                String value = sharedPreferences.getString(key, "");
                // Picking Custom opens the system chooser for any audio content; if no activity
                // can handle it, an error toast appears and nothing is stored.
                if ("Custom".equals(value)) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/*");

                    Intent audiointent = Intent.createChooser(intent, getString(R.string.media_choose_title));
                    this.customMediaKey = key;
                    try {
                        if (getPackageManager().queryIntentActivities(audiointent, 0).size() > 0)
                            startActivityForResult(audiointent, MEDIA_CHOOSE_ACTIVITY_REQ);
                        else
                            Toast.makeText(this, R.string.media_choose_error1, Toast.LENGTH_LONG).show();
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.media_choose_error1, Toast.LENGTH_LONG).show();
                    }
                }
            }

        } else if ("prayer_time_off".equals(key)) {
            setResult(PRAYER_TIME_ON_OFF);
        } else if ("prayertime_notification_on_off".equals(key)) {
            if (CalendarUtil.isPrayerTimeNotificationTurnedOff(this)) {
                prayerTimenotifyService.cancelNotification(this);
            } else {
                prayerTimenotifyService.scheduleNotification(this, SGPrayTime.newInstance(), -1);
            }
        } else if (key.contains("font_size")) {
            CalendarUtil.updateSummary(this, sharedPreferences, key);
        } else if (key.contains("weather_unit") || key.contains("windspeed_unit") ||
                key.contains("time_format") || key.contains("app_theme") || key.contains("widget_theme")) {
            CalendarUtil.updateSummary(this, sharedPreferences, key);
        }
    }

    private void scheduleNotification() {
        notifyService.scheduleNotification(this);
    }

    public void cancelNotification() {
        notifyService.cancelNotification(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A path is resolved only when external storage can be read; a missing permission, a
        // failed resolution or no pending key all produce the error toast.
        if (requestCode == MEDIA_CHOOSE_ACTIVITY_REQ && resultCode == Activity.RESULT_OK) {
            String path = null;
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Uri uri = data.getData();
                path = FileUtils.getPath(getApplicationContext(), uri);
            }
            if (path == null || customMediaKey == null) {
                Toast.makeText(this, R.string.media_choose_error2, Toast.LENGTH_LONG).show();
            } else {
                // For example, a path picked for Fajr_prayertime_notification_alarm_sound_type is
                // stored under Fajr_prayertime_notification_alarm_sound_type_custom.
                CalendarUtil.storePreferenceValue(this, customMediaKey + "_custom", path);
                Toast.makeText(this, R.string.media_choose_success, Toast.LENGTH_LONG).show();
            }
        }
    }
}
