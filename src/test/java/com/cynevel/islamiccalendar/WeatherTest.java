/*
 * Checks weather as seen by the user: the month view's temperature and icon, the details screen
 * and the icons list. It also checks WeatherConditionUtil's day or night icon choice and
 * WeatherDetailCache's twenty-minute expiry directly. Screens get their data through the cache, so
 * a detail stored there is reused by the next screen for the same place, and setUp clears the
 * cache before each test.
 */
package com.cynevel.islamiccalendar;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevel.islamiccalendar.weather.WeatherConditionUtil;
import com.cynevel.islamiccalendar.weather.WeatherDetail;
import com.cynevel.islamiccalendar.weather.WeatherDetailCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The month view's weather, the weather details and the icons list, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
    }

    @Test
    public void monthViewShowsTheWeatherOfTheStoredPlace() {
        TestSupport.storeLocation(app, "London, England", 51.5074, -0.1278);
        SliderMainActivity activity = TestSupport.startApp();
        // The observation for London gives 10 in Celsius, the default unit.
        assertEquals("10\u00b0", TestSupport.text(activity, R.id.weatherTemperature));
        // Whether the day or the night icon for condition 803 appears depends on the current time
        // against sunrise and sunset, so either one is accepted.
        assertTrue(Arrays.asList(app.getString(R.string.weather_icon_day_803), app.getString(R.string.weather_icon_night_803))
                .contains(TestSupport.text(activity, R.id.weatherCondIcon)));

        activity.findViewById(R.id.weatherCondIcon).performClick();
        assertEquals(WeatherDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        CalendarUtil.storePreferenceValue(app, "weather_unit", "F");
        activity = TestSupport.startApp();
        // After the unit changes to Fahrenheit, a newly launched screen shows the same 10 °C as
        // 50°.
        assertEquals("50\u00b0", TestSupport.text(activity, R.id.weatherTemperature));
    }

    @Test
    public void nothingIsFetchedWithWeatherOffOrNoPlace() {
        SliderMainActivity activity = TestSupport.startApp();
        // Without a stored place nothing is fetched, so the text stays empty and has no click
        // listener.
        assertEquals("", TestSupport.text(activity, R.id.weatherTemperature));
        assertFalse(activity.findViewById(R.id.weatherTemperature).hasOnClickListeners());

        TestSupport.storeLocation(app, "London, England", 51.5074, -0.1278);
        CalendarUtil.isWeatherDisplayOn(app);
        CalendarUtil.storePreferenceValue(app, "weather_on_off", false);
        activity = TestSupport.startApp();
        // With a place stored but weather switched off, nothing is fetched either.
        assertEquals("", TestSupport.text(activity, R.id.weatherTemperature));
        assertFalse(activity.findViewById(R.id.weatherCondIcon).hasOnClickListeners());
    }

    @Test
    public void detailsShowTheObservationInTheChosenUnits() {
        TestSupport.storeLocation(app, "London, England", 51.5074, -0.1278);
        CalendarUtil.storePreferenceValue(app, "weather_unit", "C");
        CalendarUtil.storePreferenceValue(app, "windspeed_unit", "kmph");
        WeatherDetailsActivity details = Robolectric.buildActivity(WeatherDetailsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("London, England", TestSupport.text(details, R.id.weather_location));
        assertEquals("Broken clouds", TestSupport.text(details, R.id.weather_description));
        assertEquals("10", TestSupport.text(details, R.id.weather_temperature));
        assertEquals("\u00b0C", TestSupport.text(details, R.id.weather_temperature_unit));
        assertEquals("Humidity 81%", TestSupport.text(details, R.id.weather_humidity));
        // Wind speed is rounded to whole km/h and followed by the compass direction.
        assertEquals("Wind 17 km/h WSW", TestSupport.text(details, R.id.weather_windspeed));
        assertEquals(app.getString(R.string.wi_sunrise), TestSupport.text(details, R.id.weather_sunrise_icon));
        // Sunrise and sunset are shown in 12-hour form with an am or pm suffix.
        assertTrue(TestSupport.text(details, R.id.weather_sunrise_time).endsWith(" am"));
        assertTrue(TestSupport.text(details, R.id.weather_sunset_time).endsWith(" pm"));

        // a detail fetched within 20 minutes for the place is reused
        WeatherDetail cached = WeatherDetailCache.getInstance().getWeatherDetail(51.5074, -0.1278);
        // The cached object is changed in place. The next screen shows 27 (300.15 − 273.15), so it
        // read this object instead of fetching again.
        cached.setMainTemp(300.15);
        CalendarUtil.storePreferenceValue(app, "windspeed_unit", "mph");
        details = Robolectric.buildActivity(WeatherDetailsActivity.class).setup().get();
        assertEquals("27", TestSupport.text(details, R.id.weather_temperature));
        // The wind is shown again from the same cached detail, now in mph, so units are applied
        // when displayed, not when fetched.
        assertEquals("Wind 10 mph WSW", TestSupport.text(details, R.id.weather_windspeed));
    }

    @Test
    public void anErrorAnswerShowsTheErrorMessage() {
        // Latitude 95 is out of range, and the error answer's message appears in the toast after
        // the colon.
        TestSupport.storeLocation(app, "Nowhere", 95, 0);
        Robolectric.buildActivity(WeatherDetailsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("Could not get the weather:wrong latitude", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iconsListShowsEachConditionByDayAndNight() {
        WeatherIconsListActivity icons = Robolectric.buildActivity(WeatherIconsListActivity.class).setup().get();
        ListView list = icons.findViewById(R.id.weathericons_iconList);
        // 148 rows; the row at 74 + 49 must show condition 800 with its night icon.
        assertEquals(148, list.getAdapter().getCount());
        android.view.View night = list.getAdapter().getView(74 + 49, null, list);
        assertEquals("Clear sky", ((TextView) night.findViewById(R.id.weathericons_item_condition)).getText().toString());
        assertEquals(app.getString(R.string.weather_icon_night_800), ((TextView) night.findViewById(R.id.weathericons_item_icon)).getText().toString());
    }

    @Test
    public void dayOrNightIconBySunriseAndSunset() {
        WeatherDetail detail = new WeatherDetail();
        long now = System.currentTimeMillis() / 1000;
        detail.setSysSunrise("" + (now - 3600));
        detail.setSysSunset("" + (now + 3600));
        // Sunrise an hour ago and sunset an hour ahead gives the day icon.
        assertEquals(R.string.weather_icon_day_500, WeatherConditionUtil.getWeatherIconResourceId("500", detail));
        detail.setSysSunset("" + now);
        // With sunset equal to now, the night icon is chosen, so the sunset second already counts
        // as night.
        assertEquals(R.string.weather_icon_night_500, WeatherConditionUtil.getWeatherIconResourceId("500", detail));
        // An unknown condition code gives -1 rather than an icon id.
        assertEquals(-1, WeatherConditionUtil.getWeatherIconResourceId("999", detail));
    }

    @Test
    public void cachedDetailsExpireAfterTwentyMinutes() {
        WeatherDetailCache cache = WeatherDetailCache.getInstance();
        WeatherDetail detail = new WeatherDetail();
        cache.putWeatherDetailInCache(1.2345, 2.3456, detail);
        // Lookups match at three decimals: 1.2349, 2.3459 finds the entry stored at 1.2345,
        // 2.3456, while 1.2, 2.3 does not.
        assertSame(detail, cache.getWeatherDetail(1.2349, 2.3459));
        assertNull(cache.getWeatherDetail(1.2, 2.3));

        cache.getData().clear();
        // The entry is keyed the way lookups match it: both coordinates at three decimals, joined,
        // then a colon and the time it was stored, here 21 minutes ago.
        cache.getData().put("1.2352.346:" + (System.currentTimeMillis() - 21 * 60 * 1000), detail);
        assertNull(cache.getWeatherDetail(1.2345, 2.3456));
        // The expired entry is removed from the map, not only skipped.
        assertTrue(cache.getData().isEmpty());
    }
}
