package com.cynevel.islamiccalendar;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynevel.islamiccalendar.places.PlacesDataCache;
import com.cynevel.islamiccalendar.weather.WeatherDetailCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubs.PlacesStub;
import stubs.WeatherStub;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a fresh app state with the stand-ins, a stored place, the clock's place. */
final class TestSupport {

    private static final TimeZone ORIGINAL_ZONE = TimeZone.getDefault();

    private TestSupport() {
    }

    /** Call first in each test: stand-ins up, background tasks run at once, process state cleared. */
    static Application freshApp() throws Exception {
        WeatherStub.start();
        PlacesStub.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TimeZone.setDefault(ORIGINAL_ZONE);
        ApplicationAttributes.newInstance().setLocationInitialized(false);
        WeatherDetailCache.getInstance().getData().clear();
        PlacesDataCache.getInstance().getPlacesDataCache().clear();
        return RuntimeEnvironment.getApplication();
    }

    static void grantAll(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CALENDAR, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static void storeLocation(Context context, String name, double latitude, double longitude) {
        CalendarUtil.setLocation(context, name, name);
        CalendarUtil.setLatitude(context, latitude);
        CalendarUtil.setLongitude(context, longitude);
        CalendarUtil.setLocationInitialized(context, true);
    }

    /**
     * Sets the default time zone to the local mean time of the returned longitude, where the sun
     * now stands at the given hour of its day.
     */
    static double atSolarHour(double hour) {
        double utcHours = (System.currentTimeMillis() % 86400000L) / 3600000.0;
        double longitude = 15 * (hour - utcHours);
        longitude = longitude - 360 * Math.floor((longitude + 180) / 360);
        TimeZone.setDefault(new SimpleTimeZone((int) Math.round(longitude / 15 * 3600000), "LMT"));
        return longitude;
    }

    /** A fix from the provider at the place, taken now. */
    static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Makes another app's activity answer the intent. */
    static void handle(Context context, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "OtherActivity";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static SliderMainActivity startApp() {
        SliderMainActivity activity = Robolectric.buildActivity(SliderMainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The view of the month grid's cell at the index (0 is the top left), by its id's prefix and suffix. */
    static View cell(Activity activity, String prefix, int index, String suffix) {
        return activity.findViewById(activity.getResources().getIdentifier(
                prefix + (index / 7 + 2) + (index % 7 + 1) + suffix, "id", activity.getPackageName()));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** All texts under a view, depth first, joined by "|". */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
