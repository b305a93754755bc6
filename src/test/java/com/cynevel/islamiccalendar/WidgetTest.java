/*
 * Checks the home-screen widget through Robolectric's app-widget manager: its date line, the
 * current and next prayer time, the place, the temperature, its clicks and the layout for each
 * theme. Each addWidget call creates a new widget from WidgetProvider and reads its inflated view.
 * Tests that need a time of day move the default time zone with TestSupport.atSolarHour. The waqt
 * helper computes the expected text from the same prayer-time calculation the widget uses.
 */
package com.cynevel.islamiccalendar;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.ColorDrawable;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget, run through Robolectric's app-widget manager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Views are inflated again on every update, so a layout chosen by the provider, as in the
        // theme test, shows up in getViewFor.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @After
    public void tearDown() throws Exception {
        // Resets again after each test, so the time zone set by atSolarHour doesn't leak into
        // later tests.
        TestSupport.freshApp();
    }

    private View addWidget() {
        // The layout passed here is only the starting one; the provider replaces it according to
        // the stored theme.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout_green);
        // Lets work posted during the widget update finish before the view is read.
        ShadowLooper.idleMainLooper();
        return widgets.getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** "Waqt time" as the widget writes it, for the day offset from today and the index left after dropping sunset. */
    private String waqt(String name, int dayOffset, int index) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, dayOffset);
        // The same prayer-time calculation as the widget, for a day shifted from today.
        List<String> times = CalendarUtil.getPrayerTimes(app, SGPrayTime.newInstance(), day);
        // Removing element 4 shifts every later element down one, so the index passed in counts
        // from the shortened list.
        times.remove(4);
        return name + " " + times.get(index);
    }

    @Test
    public void showsTheDatesWaqtsCityAndTemperature() {
        TestSupport.storeLocation(app, "London, England", 51.5074, -0.1278);
        CalendarUtil.storePreferenceValue(app, "days_correction", "1");
        View widget = addWidget();
        Calendar today = Calendar.getInstance();
        int[] hijri = HijriCalendar.ummalQuraCalendar(CalendarUtil.getCorrectedCalendar(today, 1));
        // Date line: Gregorian weekday, month and day, then a line break, then the Hijri month and
        // day with the correction of 1.
        assertEquals(CalendarUtil.WEEKDAYS[today.get(Calendar.DAY_OF_WEEK) - 1] + ", " + CalendarUtil.MONTHS[today.get(Calendar.MONTH)]
                + " " + today.get(Calendar.DAY_OF_MONTH) + System.getProperty("line.separator")
                + HijriCalendar.MONTHS[hijri[2]] + " " + hijri[1], text(widget, R.id.widget_DateG));
        // Only the part of the stored name before the comma is shown.
        assertEquals("London", text(widget, R.id.widget_location));
        assertEquals("10\u00b0", text(widget, R.id.widget_temperature));
        // The current prayer name and its time in 12-hour form with am or pm.
        assertTrue(text(widget, R.id.widget_Waqt).matches("(Fajr|Dhuhr|Asr|Maghrib|Isha) \\d\\d:\\d\\d [ap]m"));

        widget.findViewById(R.id.widget_location).performClick();
        assertEquals(SliderMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Refresh sends an APPWIDGET_UPDATE broadcast aimed at WidgetProvider, checked as the last
        // broadcast sent.
        widget.findViewById(R.id.widget_location_refresh).performClick();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent refresh = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, refresh.getAction());
        assertEquals(WidgetProvider.class.getName(), refresh.getComponent().getClassName());
    }

    @Test
    public void beforeFajrTheCurrentWaqtIsLastNightsIsha() {
        // Local solar time is 2 at the equator, before Fajr, so the current time comes from the
        // previous day's list.
        TestSupport.storeLocation(app, "Quito, Ecuador", 0, TestSupport.atSolarHour(2));
        View widget = addWidget();
        assertEquals(waqt("Isha", -1, 5), text(widget, R.id.widget_Waqt));
        assertEquals(waqt("Fajr", 0, 0), text(widget, R.id.widget_Waqt2));
        assertEquals("Quito", text(widget, R.id.widget_location));
    }

    @Test
    public void afterIshaTheNextWaqtIsTomorrowsFajrAndByDayTodays() {
        // At solar hour 22, after Isha, the next prayer comes from tomorrow's list.
        TestSupport.storeLocation(app, "Quito", 0, TestSupport.atSolarHour(22));
        View widget = addWidget();
        assertEquals(waqt("Isha", 0, 5), text(widget, R.id.widget_Waqt));
        assertEquals(waqt("Fajr", 1, 0), text(widget, R.id.widget_Waqt2));

        TestSupport.storeLocation(app, "Quito", 0, TestSupport.atSolarHour(14));
        widget = addWidget();
        // At solar hour 14, Dhuhr is current and Asr is next, both from today's list.
        assertEquals(waqt("Dhuhr", 0, 2), text(widget, R.id.widget_Waqt));
        assertEquals(waqt("Asr", 0, 3), text(widget, R.id.widget_Waqt2));
    }

    @Test
    public void withoutAPlaceOrWithWeatherOffLinesStayEmpty() {
        View widget = addWidget();
        // Without a stored place, the prayer lines and the place line stay empty.
        assertEquals("", text(widget, R.id.widget_Waqt) + text(widget, R.id.widget_Waqt2) + text(widget, R.id.widget_location));
        assertEquals("", text(widget, R.id.widget_temperature));

        TestSupport.storeLocation(app, "London, England", 51.5074, -0.1278);
        CalendarUtil.isWeatherDisplayOn(app);
        CalendarUtil.storePreferenceValue(app, "weather_on_off", false);
        widget = addWidget();
        // With weather switched off, the place still shows but the temperature stays empty.
        assertEquals("London", text(widget, R.id.widget_location));
        assertEquals("", text(widget, R.id.widget_temperature));
    }

    @Test
    public void eachThemePicksItsLayout() {
        String[] themes = {"Green", "Pink", "Blue", "White", "Black", "Purple", "Gold", "Trans"};
        int[] backgrounds = {0xFF1B5E20, 0xFFAD1457, 0xFF1565C0, 0x80FFFFFF, 0x80000000, 0xFF6A1B9A, 0xFFB8860B, 0x00000000};
        for (int i = 0; i < themes.length; i++) {
            CalendarUtil.storePreferenceValue(app, "widget_theme", themes[i]);
            // Each theme gives the widget its own background colour; the theme name is the failure
            // message.
            assertEquals(themes[i], backgrounds[i], ((ColorDrawable) addWidget().getBackground()).getColor());
        }
    }
}
