/*
 * Builds the home-screen widget for each instance of this provider on every update. For each
 * widget id it picks a layout from the "widget_theme" preference and writes the Gregorian and
 * Hijri dates. It then fills the current and next prayer times through getNextTwoWaqts and, when
 * weather display is on, hands the RemoteViews to WeatherWidgetUpdateAsyncTask. Finally it
 * attaches a refresh broadcast and a SliderMainActivity launch intent to the views and pushes them
 * with updateAppWidget.
 */
package com.cynevel.islamiccalendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cynevel.islamiccalendar.weather.WeatherWidgetUpdateAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Get all ids
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // Ids come from getAppWidgetIds rather than the appWidgetIds argument, so every widget of
        // this provider is rebuilt even when only some were requested.
        for (int widgetId : allWidgetIds) {
            // A null or unknown theme name keeps the green layout.
            String theme = CalendarUtil.getPreferenceValue(context, "widget_theme");
            int layoutId = R.layout.widget_layout_green;

            if ("Pink".equals(theme)) {
                layoutId = R.layout.widget_layout_pink;
            } else if ("Blue".equals(theme)) {
                layoutId = R.layout.widget_layout_blue;
            } else if ("White".equals(theme)) {
                layoutId = R.layout.widget_layout_trans_white;
            } else if ("Black".equals(theme)) {
                layoutId = R.layout.widget_layout_trans_black;
            }else if ("Purple".equals(theme)) {
                layoutId = R.layout.widget_layout_purple;
            }else if ("Gold".equals(theme)) {
                layoutId = R.layout.widget_layout_gold;
            }else if ("Trans".equals(theme)) {
                layoutId = R.layout.widget_layout_trans;
            }

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);

            Calendar currDate = Calendar.getInstance();
            // DAY_OF_WEEK is 1-based and MONTH is 0-based, which is why only the weekday is offset
            // by 1 when indexing the name arrays.
            int weekday = currDate.get(Calendar.DAY_OF_WEEK);
            String localizedWeekday = CalendarUtil.getLocalizedDayName(CalendarUtil.WEEKDAYS[weekday - 1], context);
            String localizedMonth = CalendarUtil.getLocalizedGregorianMonthName(CalendarUtil.MONTHS[currDate.get(Calendar.MONTH)], context);
            String gregorianDate = localizedWeekday + context.getString(R.string.comma) + " " + localizedMonth + " " + currDate.get(Calendar.DAY_OF_MONTH);

            // The Hijri date is computed from the Gregorian date shifted by the stored day
            // correction. In the returned array, index 2 is used as the month index into
            // HijriCalendar.MONTHS and index 1 as the day number.
            Calendar cal = CalendarUtil.getCorrectedCalendar(currDate, CalendarUtil.getDaysToCorrect(context));
            int[] hijrahDateArray = HijriCalendar.ummalQuraCalendar(cal);
            String hijrahMonthStr = CalendarUtil.getLocalizedHijriMonthName(HijriCalendar.MONTHS[hijrahDateArray[2]], context);
            String hijrahDate = hijrahMonthStr + " " + hijrahDateArray[1];

            // Both dates share one text view, separated by the platform line separator.
            remoteViews.setTextViewText(R.id.widget_DateG, gregorianDate + System.getProperty("line.separator") + hijrahDate);

            // Display current and next waqt details

            StringBuffer currentWaqt = new StringBuffer("");
            StringBuffer nextWaqt = new StringBuffer("");
            String city = "";

            // Prayer times, city and weather all need a stored location; without one these views
            // get empty strings.
            if (CalendarUtil.isLocationInitialized(context)) {
                city = CalendarUtil.getLocation(context);
                // Only the part before the first comma is shown, so "Dubai, UAE" becomes "Dubai".
                if (city.indexOf(",") != -1) {
                    city = city.substring(0, city.indexOf(","));
                }
                getNextTwoWaqts(context, currDate, currentWaqt, nextWaqt);

                double latitude = CalendarUtil.getLatitude(context);
                double longitude = CalendarUtil.getLongitude(context);

                // The weather task receives this widget's id, manager and RemoteViews; when
                // weather display is off, the temperature text is cleared instead.
                if(CalendarUtil.isWeatherDisplayOn(context)) {
                    String weatherUnit = CalendarUtil.getPreferenceValue(context, "weather_unit");
                    WeatherWidgetUpdateAsyncTask weatherTask = new WeatherWidgetUpdateAsyncTask(widgetId, appWidgetManager, remoteViews, latitude, longitude, weatherUnit);
                    weatherTask.execute();
                } else {
                   remoteViews.setTextViewText(R.id.widget_temperature, "");
                }
            }

            remoteViews.setTextViewText(R.id.widget_Waqt, currentWaqt);
            remoteViews.setTextViewText(R.id.widget_Waqt2, nextWaqt);
            remoteViews.setTextViewText(R.id.widget_location, city);

            // Tapping the refresh view broadcasts ACTION_APPWIDGET_UPDATE back to this provider,
            // which runs onUpdate again. Request code 0 with FLAG_UPDATE_CURRENT means one
            // PendingIntent is shared across widgets, and its extras are replaced each time.
            Intent intentUpdate = new Intent(context, WidgetProvider.class);
            intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

           PendingIntent pendingIntentUpdate= PendingIntent.getBroadcast(context, 0, intentUpdate,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.widget_location_refresh, pendingIntentUpdate);



            // All the other listed views open SliderMainActivity.
            final Intent launchCalendar = new Intent(context, SliderMainActivity.class);
            final PendingIntent calendarPendingIntent = PendingIntent.getActivity(context, 0,
                    launchCalendar, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.widget_DateG, calendarPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_location, calendarPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_temperature, calendarPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_Waqt, calendarPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_Waqt2, calendarPendingIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }


    /**
     * Appends the localized name and time of the current and next prayer to the two buffers. They
     * stay empty when fewer than 7 times come back or no index before now is found. Entry 4 is
     * removed before indexing, so later entries shift down by one and a 7-entry list keeps indices
     * 0 to 5.
     */
    private void getNextTwoWaqts(Context context, Calendar currDate, StringBuffer currentWaqt, StringBuffer nextWaqt) {

        ArrayList<String> prayerTimes = CalendarUtil.getPrayerTimes(context, SGPrayTime.newInstance(), currDate, CalendarUtil.getPreferenceValue(context, "time_format"));
        if (prayerTimes != null && prayerTimes.size() >= 7) {
            prayerTimes.remove(4);
            PrayerTimeHolder prayerTimeHolder = CalendarUtil.getPrayerTimeHolder(prayerTimes, CalendarUtil.getPreferenceValue(context, "time_format"));
            int waqtIndexBeforeNow = prayerTimeHolder.getWaqtIndexBeforeNow();

            if (waqtIndexBeforeNow != -1) {
                currentWaqt.append(CalendarUtil.getLocalizedWaqtName(prayerTimeHolder.getCurrentWaqt(), context));
                currentWaqt.append(" ");
                // Index 6 is handled as the time before today's first entry. The current time then
                // comes from yesterday's entry 5 and the next from today's entry 0, with today's
                // entry 5 as the fallback when yesterday's list is too short.
                if (waqtIndexBeforeNow == 6) {
                    Calendar p_cal = Calendar.getInstance();
                    p_cal.add(Calendar.DATE, -1);
                    ArrayList<String> yesterday_prayerTimes = CalendarUtil.getPrayerTimes(context, SGPrayTime.newInstance(), p_cal, CalendarUtil.getPreferenceValue(context, "time_format"));
                    if (yesterday_prayerTimes != null && yesterday_prayerTimes.size() >= 7) {
                        // The same removal keeps yesterday's indices aligned with today's.
                        yesterday_prayerTimes.remove(4);
                        currentWaqt.append(CalendarUtil.getLocalizedTime(yesterday_prayerTimes.get(5), context));
                    } else {
                        currentWaqt.append(CalendarUtil.getLocalizedTime(prayerTimes.get(5), context));
                    }

                } else {
                    currentWaqt.append(CalendarUtil.getLocalizedTime(prayerTimes.get(waqtIndexBeforeNow), context));
                }
                nextWaqt.append(CalendarUtil.getLocalizedWaqtName(prayerTimeHolder.getNextWaqt(), context));
                nextWaqt.append(" ");
                if (waqtIndexBeforeNow == 6) {
                    nextWaqt.append(CalendarUtil.getLocalizedTime(prayerTimes.get(0), context));
                } else if (waqtIndexBeforeNow == 5) {
                    Calendar n_cal = Calendar.getInstance();
                    n_cal.add(Calendar.DATE, 1);
                    ArrayList<String> tmrw_prayerTimes = CalendarUtil.getPrayerTimes(context, SGPrayTime.newInstance(), n_cal, CalendarUtil.getPreferenceValue(context, "time_format"));
                    if (tmrw_prayerTimes != null && tmrw_prayerTimes.size() >= 7) {
                        tmrw_prayerTimes.remove(4);
                        nextWaqt.append(CalendarUtil.getLocalizedTime(tmrw_prayerTimes.get(0), context));
                    } else {
                        nextWaqt.append(CalendarUtil.getLocalizedTime(prayerTimes.get(0), context));
                    }

                } else {
                    // For indices 0 to 4 the next time is simply the following entry.
                    nextWaqt.append(CalendarUtil.getLocalizedTime(prayerTimes.get(waqtIndexBeforeNow + 1), context));
                }
            }
        }

    }

}
