/*
 * Fetches weather for one coordinate on a background thread and shows the temperature and a
 * condition glyph in two text views. doInBackground checks the shared WeatherDetailCache first. It
 * downloads through WeatherInfo only when no successful entry exists, and caches only successful
 * downloads. onPostExecute then runs on the UI thread with that result and either fills the views
 * or clears their click listeners.
 */
package com.cynevel.islamiccalendar.weather;

import android.os.AsyncTask;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class WeatherUpdateAsyncTask extends AsyncTask<String, Void, WeatherDetail> {

    TextView weatherTemperature;
    TextView weatherCondIcon;
    double latitude;
    double longitude;
    /**
     * Only the exact value "C" selects Celsius; any other value, including null, gives Fahrenheit.
     */
    private String unit;

    public WeatherUpdateAsyncTask(TextView weatherTemperature, TextView weatherCondIcon, double latitude, double longitude, String unit) {
        this.weatherTemperature = weatherTemperature;
        this.weatherCondIcon = weatherCondIcon;
        this.latitude = latitude;
        this.longitude = longitude;
        this.unit = unit;
    }

    @Override
    protected WeatherDetail doInBackground(String... weatherUrls) {
        WeatherDetail weatherDetail = WeatherDetailCache.getInstance().getWeatherDetail(latitude, longitude);

        WeatherInfo weatherInfo = null;
        // A cached entry whose status is not "Success" counts as a miss, so a stored failure never
        // prevents a fresh download.
        if (weatherDetail == null || !"Success".equals(weatherDetail.getStatus())) {
            weatherInfo = new WeatherInfo();
            weatherDetail = weatherInfo.downloadWeatherDetail(latitude, longitude);
            // Null or failed downloads are not cached but are still returned, and onPostExecute
            // deals with them.
            if (weatherDetail != null && "Success".equals(weatherDetail.getStatus())) {
                WeatherDetailCache.getInstance().putWeatherDetailInCache(latitude, longitude, weatherDetail);
            }
        }
        return weatherDetail;
    }

    @Override
    protected void onPostExecute(WeatherDetail weatherDetail) {
        try {
            if (weatherDetail != null && "Success".equals(weatherDetail.getStatus())) {
                double temp = weatherDetail.getMainTempInFahrenheit();
                if("C".equals(unit)){
                    temp = weatherDetail.getMainTempInCelcius();
                }
                // Precision zero rounds to a whole number, so 72.6 becomes "73°"; Locale.US fixes
                // the number format regardless of device locale.
                weatherTemperature.setText(String.format(Locale.US, "%.00f", temp) + "\u00b0");

                List<WeatherCondition> weatherConditions = weatherDetail.getWeatherCondition();
                if (weatherConditions != null && !weatherConditions.isEmpty()) {
                    // Only the first condition picks the icon. setText(int) treats the value as a
                    // string resource id, and -1 means no match, so the old text stays.
                    WeatherCondition weatherCondition = weatherConditions.get(0);
                    int icon = WeatherConditionUtil.getWeatherIconResourceId(weatherCondition.getWeatherId(), weatherDetail);
                    if (icon != -1) {
                        weatherCondIcon.setText(icon);
                    }
                }
            } else{
                // With no successful detail, both views lose their click listeners.
                weatherTemperature.setOnClickListener(null);
                weatherCondIcon.setOnClickListener(null);
            }
        } catch (Exception e){
            // Errors while updating the views are ignored
        }
    }
}
