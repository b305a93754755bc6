/*
 * Lists the device calendars with checkboxes and records which ones are chosen. The theme follows
 * the app_theme preference. Calendars are queried only when READ_CALENDAR is granted, and a toast
 * appears when none are available. Checkbox clicks update a comma-separated list of calendar ids
 * stored under selected_calendars.
 */
package com.cynevel.islamiccalendar;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.cynevel.islamiccalendar.calendarcontract.Calendar;

import java.util.List;

public class SelectCalendarsActivity extends AppCompatActivity {
    ListView calendarListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String themeName = CalendarUtil.getPreferenceValue(this, "app_theme");
        // Theme names other than the four handled, including a missing value, fall back to
        // AppTheme; setTheme has to run before super.onCreate to take effect.
        int theme = "Pink".equals(themeName) ? R.style.AppThemePink : "Blue".equals(themeName) ? R.style.AppThemeBlue :
                "Purple".equals(themeName) ? R.style.AppThemePurple : "Gold".equals(themeName) ? R.style.AppThemeGold : R.style.AppTheme;
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_calendars_layout);
        setActionBarProperties();
        List<Calendar> calendars = null;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            calendars = CalendarUtil.getAllCalendars(this);
        }
        calendarListView = (ListView) findViewById(R.id.select_calendars_list);
        if (calendars != null && calendars.size() > 0) {
            CalendarListAdapter caladapter = new CalendarListAdapter(this, calendars);
            calendarListView.setAdapter(caladapter);
        } else {
            Toast.makeText(this, R.string.no_calendars_found, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Each checkbox tag holds its calendar id as a String. Checking appends ",id" when the id is
     * absent, e.g. "" becomes ",7". Unchecking rebuilds the list without that id or blank entries,
     * e.g. removing 7 from ",7,9" gives "9,". Both forms split back into the same ids apart from
     * empty entries.
     */
    public void onCheckboxClicked(View view) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String selectedCalendarsStr = sp.getString("selected_calendars", "");
        String selectedCalendarsArr[] = selectedCalendarsStr.split(",");
        String checkboxTag = (String) view.getTag();
        boolean calConfigured = false;
        if (selectedCalendarsArr != null) {
            for (String calId : selectedCalendarsArr) {
                // Compares whole tokens, so id 1 does not match 11.
                if (checkboxTag.equals(calId)) {
                    calConfigured = true;
                    break;
                }
            }
        }
        if (((CheckBox) view).isChecked()) {
            if (!calConfigured) {
                CalendarUtil.storePreferenceValue(this, "selected_calendars", selectedCalendarsStr + "," + checkboxTag);
            }
        } else {
            if (calConfigured) {
                String newselectedCalendars = "";
                for (String calStr : selectedCalendarsArr) {
                    if (calStr != null && !"".equals(calStr.trim())) {
                        if (!checkboxTag.equals(calStr)) {
                            newselectedCalendars = newselectedCalendars + calStr + ",";
                        }
                    }
                }
                CalendarUtil.storePreferenceValue(this, "selected_calendars", newselectedCalendars);
            }
        }
    }

    private void setActionBarProperties() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
