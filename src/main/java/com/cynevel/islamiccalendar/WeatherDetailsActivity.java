/*
 * Shows the current weather for the saved location on a themed screen. onCreate applies the theme,
 * binds the views and gives the icon views the weather font. It then either reuses a successful
 * cached WeatherDetail or starts WeatherDetailsUpdateAsyncTask. That task downloads the detail and
 * the first condition's icon image off the main thread and caches the result on success. Both
 * paths end in refreshWeatherDetails, which fills the views or shows an error toast, and which
 * reads the "weather_unit" and "windspeed_unit" preferences each time it runs.
 */
package com.cynevel.islamiccalendar;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.cynevel.islamiccalendar.weather.WeatherCondition;
import com.cynevel.islamiccalendar.weather.WeatherConditionUtil;
import com.cynevel.islamiccalendar.weather.WeatherDetail;
import com.cynevel.islamiccalendar.weather.WeatherDetailCache;
import com.cynevel.islamiccalendar.weather.WeatherInfo;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WeatherDetailsActivity extends AppCompatActivity {


    /**
     * Request code passed to startActivityForResult when the weather icon list is opened.
     */
    private static int MENU_WEATHER_ICONS_LIST = 1;


    /**
     * Views bound in onCreate after setContentView and written by refreshWeatherDetails; they are
     * null before those lookups run.
     */
    TextView location;
    TextView dayTime;
    TextView weatherDescription;
    TextView weatherTemperature;
    TextView weatherTemperatureUnit;
    TextView weatherHumidity;
    TextView weatherWindSpeed;
    TextView sunriseTime;
    TextView sunsetTime;
    /**
     * These three views show glyphs from the bundled weather icon font rather than plain text,
     * which is why onCreate sets their typeface.
     */
    TextView weatherIcon;
    TextView sunriseIcon;
    TextView sunsetIcon;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any value other than the four names below, including null, keeps the default AppTheme.
        String theme = CalendarUtil.getPreferenceValue(this, "app_theme");
        int resId = R.style.AppTheme;

        if ("Pink".equals(theme)) {
            resId = R.style.AppThemePink;
        } else if ("Blue".equals(theme)) {
            resId = R.style.AppThemeBlue;
        } else if ("Purple".equals(theme)) {
            resId = R.style.AppThemePurple;
        }else if ("Gold".equals(theme)) {
            resId = R.style.AppThemeGold;
        }

        // The theme is set before super.onCreate and setContentView so that the inflated layout is
        // styled with it.
        setTheme(resId);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.weather_details_layout);

        setActionBarProperties();

        location = (TextView) findViewById(R.id.weather_location);
        dayTime = (TextView) findViewById(R.id.weather_datetime);
        weatherDescription = (TextView) findViewById(R.id.weather_description);
        weatherTemperature = (TextView) findViewById(R.id.weather_temperature);
        weatherTemperatureUnit = (TextView) findViewById(R.id.weather_temperature_unit);
        weatherHumidity = (TextView) findViewById(R.id.weather_humidity);
        weatherWindSpeed = (TextView) findViewById(R.id.weather_windspeed);
        sunriseTime = (TextView) findViewById(R.id.weather_sunrise_time);
        sunsetTime = (TextView) findViewById(R.id.weather_sunset_time);
        weatherIcon = (TextView) findViewById(R.id.weather_condicon);
        sunriseIcon = (TextView) findViewById(R.id.weather_sunrise_icon);
        sunsetIcon = (TextView) findViewById(R.id.weather_sunset_icon);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/weathericons.ttf");
        weatherIcon.setTypeface(font);
        sunriseIcon.setTypeface(font);
        sunsetIcon.setTypeface(font);

        location.setText(CalendarUtil.getLocationLong(WeatherDetailsActivity.this));

        // Without a stored location nothing is loaded and only the location text is filled.
        if (CalendarUtil.isLocationInitialized(WeatherDetailsActivity.this)) {
            double latitude = CalendarUtil.getLatitude(WeatherDetailsActivity.this);
            double longitude = CalendarUtil.getLongitude(WeatherDetailsActivity.this);
            WeatherDetail detail = WeatherDetailCache.getInstance().getWeatherDetail(latitude,longitude);
            // A cached entry is reused only when its status is "Success"; a missing or failed
            // entry triggers a fresh download.
            if (detail != null && "Success".equals(detail.getStatus())) {
                refreshWeatherDetails(detail);
            } else {
                WeatherDetailsUpdateAsyncTask weatherTask = new WeatherDetailsUpdateAsyncTask(latitude, longitude);
                weatherTask.execute();
            }
        }

    }

    /**
     * Runs the download on a background thread, and because it is an inner class its onPostExecute
     * can call the activity's refreshWeatherDetails on the main thread.
     */
    class WeatherDetailsUpdateAsyncTask extends AsyncTask<String, Void, WeatherDetail> {

        double latitude;
        double longitude;

        public WeatherDetailsUpdateAsyncTask(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;

        }

        @Override
        protected WeatherDetail doInBackground(String... params) {
            WeatherInfo info = new WeatherInfo();
            WeatherDetail weatherDetail = info.downloadWeatherDetail(latitude, longitude);
            // Only a successful detail is given icon data and cached; a null or failed result is
            // still returned so that onPostExecute shows the error toast.
            if (weatherDetail != null && "Success".equals(weatherDetail.getStatus())) {
                List<WeatherCondition> conList = weatherDetail.getWeatherCondition();
                if (conList != null && !conList.isEmpty()) {
                    WeatherCondition condition = conList.get(0);
                    // Only the first condition gets image data, matching refreshWeatherDetails,
                    // which also reads only the first condition.
                    condition.setWeatherIconData(info.getImage(condition.getWeatherIcon()));
                }
                WeatherDetailCache.getInstance().putWeatherDetailInCache(latitude, longitude, weatherDetail);
            }
            return weatherDetail;
        }

        @Override
        protected void onPostExecute(WeatherDetail weatherDetail) {
            // Exceptions thrown while filling the views are caught here, for example a
            // NumberFormatException from a malformed timestamp, and nothing further is shown for
            // them.
            try {
                refreshWeatherDetails(weatherDetail);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Fills every view from a detail whose status is "Success". Anything else, including null,
     * shows a long toast with the error string, followed by ":" and the detail's message when
     * there is one.
     */
    private void refreshWeatherDetails(WeatherDetail weatherDetail) {
        if (weatherDetail != null && "Success".equals(weatherDetail.getStatus())) {
            Calendar cal = Calendar.getInstance();
            // getDt holds seconds as a string, and multiplying by 1000 gives milliseconds, so "60"
            // becomes 60000; without a value the calendar keeps the current device time.
            if (weatherDetail.getDt() != null) {
                long timeinMs = Long.parseLong(weatherDetail.getDt()) * 1000L;
                cal.setTimeInMillis(timeinMs);
            }

            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives a 0-based index into
            // CalendarUtil.WEEKDAYS.
            int weekday = cal.get(Calendar.DAY_OF_WEEK);
            String localizedWeekday = CalendarUtil.getLocalizedDayName(CalendarUtil.WEEKDAYS[weekday - 1], WeatherDetailsActivity.this);
            String timeStr = getTimeString(cal);

            dayTime.setText(localizedWeekday + " " + CalendarUtil.getLocalizedTime(timeStr, WeatherDetailsActivity.this));


            // The sunrise and sunset blocks reuse and overwrite cal, so the day and time above
            // must be read first; a missing value leaves its icon and time views unchanged.
            if (weatherDetail.getSysSunrise() != null) {
                sunriseIcon.setText(getString(R.string.wi_sunrise));
                long timeinMs = Long.parseLong(weatherDetail.getSysSunrise()) * 1000L;
                cal.setTimeInMillis(timeinMs);
                String tStr = getTimeString(cal);
                sunriseTime.setText(tStr);
            }

            if (weatherDetail.getSysSunset() != null) {
                sunsetIcon.setText(getString(R.string.wi_sunset));
                long timeinMs = Long.parseLong(weatherDetail.getSysSunset()) * 1000L;
                cal.setTimeInMillis(timeinMs);
                String tStr = getTimeString(cal);
                sunsetTime.setText(tStr);
            }


            double temperature;
            String weatherTemperatureUnitStr;
            // Only the exact value "C" selects Celsius; any other value, or none, falls back to
            // Fahrenheit.
            if ("C".equals(CalendarUtil.getPreferenceValue(WeatherDetailsActivity.this, "weather_unit"))) {
                temperature = weatherDetail.getMainTempInCelcius();
                weatherTemperatureUnitStr = getString(R.string.weather_unit_celsius);
            } else {
                temperature = weatherDetail.getMainTempInFahrenheit();
                weatherTemperatureUnitStr = getString(R.string.weather_unit_fahrenheit);
            }

            // "%.00f" has zero precision, so the value is rounded to a whole number and 23.6
            // becomes "24"; Locale.US fixes the digits and format regardless of the device locale.
            weatherTemperature.setText("" + String.format(Locale.US, "%.00f", temperature));
            weatherTemperatureUnit.setText(weatherTemperatureUnitStr);

            double humidity = weatherDetail.getMainHumidity();
            weatherHumidity.setText(getString(R.string.humidity) + " " + String.format(Locale.US, "%.00f", humidity) + "%");

            double windspeed;
            String windspeedStr;

            // Only the exact value "kmph" selects km/h; anything else shows mph.
            if ("kmph".equals(CalendarUtil.getPreferenceValue(WeatherDetailsActivity.this, "windspeed_unit"))) {
                windspeed = weatherDetail.getWindSpeedInKMPH();
                windspeedStr = getString(R.string.wind_speed_kmph);
            } else {
                windspeed = weatherDetail.getWindSpeedInMPH();
                windspeedStr = getString(R.string.wind_speed_mph);
            }
            // CalendarUtil turns the wind degrees into a string resource id, and that text is
            // appended after the speed and unit.
            String windDirectionDegToText = getString(CalendarUtil.degToDirectionTextResId(weatherDetail.getWindDeg()));


            weatherWindSpeed.setText(getString(R.string.wind_speed) + " " + String.format(Locale.US, "%.00f", windspeed) + " " + windspeedStr + " " + windDirectionDegToText);


            List<WeatherCondition> conList = weatherDetail.getWeatherCondition();
            if (conList != null && !conList.isEmpty()) {
                WeatherCondition condition = conList.get(0);
                int weatherIconResourceId = WeatherConditionUtil.getWeatherIconResourceId(condition.getWeatherId(), weatherDetail);
                // -1 means there is no resource for this weather id, and the view then keeps the
                // text it already had.
                if (weatherIconResourceId != -1) {
                    weatherIcon.setText(weatherIconResourceId);
                }

                int weatherDescIconResourceId = WeatherConditionUtil.getDescriptionResourceId(condition.getWeatherId());
                if (weatherDescIconResourceId != -1) {
                    weatherDescription.setText(weatherDescIconResourceId);
                }
            }
        } else {
            String error = "";
            if (weatherDetail != null && weatherDetail.getMessage() != null) {
                error = ":" + weatherDetail.getMessage();
            }
            Toast.makeText(WeatherDetailsActivity.this, getString(R.string.weather_details_error) + error, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The Calendar carries the default time zone, so the times are shown in device local time.
     */
    private String getTimeString(Calendar cal) {
        // Calendar.HOUR is 0..11 and is paired with AM_PM below, with hour 0 shown as 12. For
        // example, 13:05 gives "1:05  pm", with two spaces because the literal already starts
        // with one.
        int hours = cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR);
        int mins = cal.get(Calendar.MINUTE);
        String minutesStr = mins < 10 ? "0" + mins : mins + "";

        return hours + ":" + minutesStr + " " + (cal.get(Calendar.AM_PM) == 0 ? " am" : " pm");
    }


    private void setActionBarProperties() {


        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void showWeatherIconsList() {
        Intent weatherIconList = new Intent(this, WeatherIconsListActivity.class);
        startActivityForResult(weatherIconList, MENU_WEATHER_ICONS_LIST);
    }
}
