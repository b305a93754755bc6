/*
 * Performs the same cache-or-download weather fetch as WeatherUpdateAsyncTask, but shows the
 * result in a home-screen widget through RemoteViews. doInBackground reuses a successful
 * WeatherDetailCache entry or downloads through WeatherInfo, caching only successful downloads.
 * onPostExecute writes the rounded temperature into the widget's temperature view and then pushes
 * the change for appWidgetID.
 */
package com.cynevel.islamiccalendar.weather;

import android.appwidget.AppWidgetManager;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.cynevel.islamiccalendar.R;

import java.util.Locale;

public class WeatherWidgetUpdateAsyncTask extends AsyncTask<String, Void, WeatherDetail> {

    int appWidgetID;
    RemoteViews remoteViews;
    AppWidgetManager appWidgetManager;
    double latitude;
    double longitude;
    /**
     * Only the exact value "C" selects Celsius; any other value, including null, gives Fahrenheit.
     */
    private String unit;

    public WeatherWidgetUpdateAsyncTask(int appWidgetID, AppWidgetManager appWidgetManager, RemoteViews remoteViews, double latitude, double longitude, String unit) {
        this.remoteViews = remoteViews;
        this.latitude = latitude;
        this.longitude = longitude;
        this.appWidgetID = appWidgetID;
        this.appWidgetManager = appWidgetManager;
        this.unit = unit;
    }

    @Override
    protected WeatherDetail doInBackground(String... weatherUrls) {
        WeatherDetail weatherDetail = WeatherDetailCache.getInstance().getWeatherDetail(latitude, longitude);
        WeatherInfo weatherInfo = null;
        // A cached entry without "Success" status is treated as a miss and triggers a new
        // download.
        if (weatherDetail == null || !"Success".equals(weatherDetail.getStatus())) {
            weatherInfo = new WeatherInfo();
            weatherDetail = weatherInfo.downloadWeatherDetail(latitude, longitude);
            if (weatherDetail != null && "Success".equals(weatherDetail.getStatus())) {
                WeatherDetailCache.getInstance().putWeatherDetailInCache(latitude, longitude, weatherDetail);
            }
        }
        return weatherDetail;
    }

    @Override
    protected void onPostExecute(WeatherDetail weatherDetail) {
        try {
            // On a null or failed result the widget is left as it was.
            if (weatherDetail != null && "Success".equals(weatherDetail.getStatus())) {
                double temp = weatherDetail.getMainTempInFahrenheit();
                if ("C".equals(unit)) {
                    temp = weatherDetail.getMainTempInCelcius();
                }
                // Precision zero rounds to whole degrees, e.g. 72.6 shows as "73°". The
                // RemoteViews change shows on screen only after updateAppWidget below.
                remoteViews.setTextViewText(R.id.widget_temperature, String.format(Locale.US, "%.00f", temp) + "\u00b0");
                appWidgetManager.updateAppWidget(appWidgetID, remoteViews);
            }
        } catch (Exception e) {
            // Errors while updating the widget are ignored
        }
    }
}
