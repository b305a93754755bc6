/*
 * Builds a phone state, starts the main activity and prints what it shows. It inserts one calendar
 * and one event starting now through the content resolver, then gives the network provider a last
 * known fix before the app starts. collect gathers the visible texts in screen order, and the loop
 * in start prints texts that share a row on one line.
 */
package com.cynevel.islamiccalendar;

import android.app.Application;
import android.content.ContentValues;
import android.location.Location;
import android.location.LocationManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.CalendarProviderStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app under Robolectric, the app's host here, as a phone at
 * the given place (-Dlat, -Dlng; London by default) with one calendar event today, and prints the
 * texts the month view shows, top to bottom. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = TestSupport.freshApp();
        TestSupport.grantAll(app);

        // Registered before the inserts below, which go through the content resolver and need a
        // provider for the calendar URIs.
        CalendarProviderStub.register();
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF1565C0);
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        ContentValues event = new ContentValues();
        long start = System.currentTimeMillis();
        event.put(CalendarContract.Events.CALENDAR_ID, 1);
        event.put(CalendarContract.Events.TITLE, "Family dinner");
        event.put(CalendarContract.Events.DTSTART, start);
        // The event ends 3,600,000 ms, or one hour, after it starts.
        event.put(CalendarContract.Events.DTEND, start + 3600000);
        app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // The values come from system properties; a value that is not a number throws
        // NumberFormatException and stops the run.
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "51.5074")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lng", "-0.1278")));
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // The provider is enabled and given its fix before startApp, so both are in place when the
        // screens read the location while being created.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        SliderMainActivity activity = TestSupport.startApp();

        List<int[]> positions = new ArrayList<int[]>();
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), positions, texts);
        StringBuilder screen = new StringBuilder("\n===== " + activity.getClass().getSimpleName() + " =====\n");
        // Starting at MIN_VALUE makes the first text open a new line. Texts at (10,100), (200,100)
        // and (10,150) print as "A  B" on one line and "C" on the next.
        int lastY = Integer.MIN_VALUE;
        for (int i = 0; i < texts.size(); i++) {
            int[] p = positions.get(i);
            screen.append(p[1] == lastY ? "  " : "\n").append(texts.get(i));
            lastY = p[1];
        }
        System.out.println(screen.append("\n"));
    }

    /** The shown texts, in reading order: top to bottom, then left to right. */
    private static void collect(View view, List<int[]> positions, List<String> texts) {
        // isShown is false when this view or any ancestor is hidden, so the whole subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            int[] p = new int[2];
            view.getLocationOnScreen(p);
            int at = 0;
            // This is an insertion sort: it passes entries with a smaller y, or the same y and an
            // x no greater than this one. Equal positions therefore keep tree order, and the lists
            // stay sorted top to bottom, then left to right.
            while (at < positions.size() && (positions.get(at)[1] < p[1]
                    || (positions.get(at)[1] == p[1] && positions.get(at)[0] <= p[0]))) {
                at++;
            }
            positions.add(at, p);
            texts.add(at, ((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), positions, texts);
            }
        }
    }
}
