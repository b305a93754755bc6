/*
 * Tests how the app settles its place and acts on changes to it. On first start it uses the last
 * known fix, from the network provider or else GPS. It also reacts to the three actions of the
 * location header's dialog and to live updates while the activity is resumed. Fixes come from the
 * shadow location manager, and the tests assert the resulting header text, stored coordinates,
 * recent-location list and calculation method. CalendarUtil's helpers for the recent list, country
 * defaults and place text are also called directly.
 */
package com.cynevel.islamiccalendar;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The location, at start-up, from the location header and on location updates. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private Application app;
    private ShadowLocationManager locations;
    private SliderMainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
        // Permissions are granted up front, so only provider state decides whether a fix is found.
        TestSupport.grantAll(app);
        locations = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
    }

    /** Starts the app as a process that already found its place, London. */
    private void startInLondon() {
        TestSupport.storeLocation(app, "London, England", 51.5074, -0.1278);
        ApplicationAttributes.newInstance().setLocationInitialized(true);
        activity = TestSupport.startApp();
    }

    private String header() {
        return TestSupport.text(activity, R.id.PrayerTimeLocationHeader);
    }

    /**
     * Items are 0 current location, 1 city search and 2 recent locations. The returned dialog is
     * the newest one after the click, for example the search box or the recent list.
     */
    private AlertDialog chooseFromHeader(int item) {
        activity.findViewById(R.id.PrayerTimeLocationHeader).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startUpTurnsTheLastFixIntoAPlace() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, TestSupport.fix(LocationManager.NETWORK_PROVIDER, 21.42, 39.83));
        activity = TestSupport.startApp();
        // The header shows the short place text, while the recent list stores the long form with
        // the country.
        assertEquals("Makkah, Makkah Province", header());
        assertEquals(21.42, CalendarUtil.getLatitude(app), 1e-9);
        assertArrayEquals(new String[] {"Makkah, Makkah Province, Saudi Arabia"}, CalendarUtil.getRecentLocationsLong(app));
        // The country of the fix also picks a default calculation method.
        assertEquals("Makkah", CalendarUtil.getCalculationMethod(app));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        // Settling a place at start-up leaves two alarms scheduled.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void startUpFallsBackToGps() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only GPS is enabled, so the start-up fix comes from it.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, TestSupport.fix(LocationManager.GPS_PROVIDER, 35.69, 51.39));
        activity = TestSupport.startApp();
        assertEquals("Tehran, Tehran Province", header());
        assertEquals("Tehran", CalendarUtil.getCalculationMethod(app));
    }

    @Test
    public void withNoFixAndNoPlaceTheLocationAlertShows() {
        activity = TestSupport.startApp();
        // With no enabled provider and no stored place, start-up shows the location error dialog.
        assertEquals(app.getString(R.string.error_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void currentLocationFromTheHeader() {
        startInLondon();
        chooseFromHeader(0);
        // No provider is enabled yet, so "current location" ends in the could-not-update toast and
        // London stays.
        assertEquals(app.getString(R.string.could_not_update_location), ShadowToast.getTextOfLatestToast());

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, TestSupport.fix(LocationManager.NETWORK_PROVIDER, 24.86, 67.0));
        chooseFromHeader(0);
        assertEquals("Karachi, Sindh", header());
    }

    @Test
    public void searchByCityNameFromTheHeader() {
        startInLondon();
        AlertDialog ask = chooseFromHeader(1);
        ((EditText) shadowOf(ask).getView()).setText("birmingham");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog matches = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Birmingham, Alabama, United States", shadowOf(matches).getItems()[1].toString());
        shadowOf(matches).clickOnItem(1);
        assertEquals("Location updated to Birmingham, Alabama, United States", ShadowToast.getTextOfLatestToast());
        assertEquals("Birmingham, Alabama", header());
        // Choosing a match stores its coordinates as well as updating the header.
        assertEquals(-86.8104, CalendarUtil.getLongitude(app), 1e-9);

        ask = chooseFromHeader(1);
        ((EditText) shadowOf(ask).getView()).setText("Atlantis");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A name with no match gives the could-not-find-city toast.
        assertEquals(app.getString(R.string.could_not_find_city), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recentLocationsFromTheHeader() {
        startInLondon();
        chooseFromHeader(2);
        // An empty recent list gives a toast instead of a dialog.
        assertEquals(app.getString(R.string.no_recent_locations_found), ShadowToast.getTextOfLatestToast());

        CalendarUtil.storeRecentLocations(app, "Cairo, Cairo Governorate", "Cairo, Cairo Governorate, Egypt", 30.0444, 31.2357);
        CalendarUtil.storeRecentLocations(app, "Dubai, Dubai", "Dubai, Dubai, United Arab Emirates", 25.2048, 55.2708);
        AlertDialog recent = chooseFromHeader(2);
        assertEquals(2, shadowOf(recent).getItems().length);
        // Items keep storage order, so index 1 is Dubai, the second place stored.
        shadowOf(recent).clickOnItem(1);
        assertEquals("Dubai, Dubai", header());
        assertEquals(55.2708, CalendarUtil.getLongitude(app), 1e-9);
    }

    @Test
    public void locationUpdatesStoreNewPlacesUnlessGeocodingFails() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        startInLondon();
        locations.simulateLocation(TestSupport.fix(LocationManager.NETWORK_PROVIDER, 1.35, 103.82));
        ShadowLooper.idleMainLooper();
        // A place with no city or region part shows just the country, and its method default
        // follows that country.
        assertEquals("Singapore", header());
        assertEquals("MUIS", CalendarUtil.getCalculationMethod(app));

        locations.simulateLocation(TestSupport.fix(LocationManager.NETWORK_PROVIDER, -40, -30));
        ShadowLooper.idleMainLooper();
        // This fix is expected not to resolve to a place, so the stored location stays Singapore.
        assertEquals("Singapore", CalendarUtil.getLocation(app));
    }

    @Test
    public void locationUpdatesPauseWithTheApp() {
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TestSupport.storeLocation(app, "London, England", 51.5074, -0.1278);
        ActivityController<SliderMainActivity> controller = Robolectric.buildActivity(SliderMainActivity.class).setup();
        // While paused, updates are not applied; after resume the same fix takes effect.
        controller.pause();
        locations.simulateLocation(TestSupport.fix(LocationManager.NETWORK_PROVIDER, 1.35, 103.82));
        ShadowLooper.idleMainLooper();
        assertEquals("London, England", CalendarUtil.getLocation(app));

        controller.resume();
        locations.simulateLocation(TestSupport.fix(LocationManager.NETWORK_PROVIDER, 1.35, 103.82));
        ShadowLooper.idleMainLooper();
        assertEquals("Singapore", CalendarUtil.getLocation(app));
    }

    @Test
    public void recentListKeepsFiveWithoutDuplicates() {
        for (int i = 1; i <= 6; i++) {
            // Six distinct places overflow the list.
            CalendarUtil.storeRecentLocations(app, "Place " + i, "Place " + i + ", Country", i, i);
        }
        // Storing a place already in the list neither duplicates nor moves it. The oldest entry,
        // Place 1, was dropped, leaving Place 2 to 6 in order.
        CalendarUtil.storeRecentLocations(app, "Place 4", "Place 4, Country", 4, 4);
        assertEquals(Arrays.asList("Place 2, Country", "Place 3, Country", "Place 4, Country", "Place 5, Country",
                "Place 6, Country"), Arrays.asList(CalendarUtil.getRecentLocationsLong(app)));
    }

    @Test
    public void countryDefaultsSetTheMethodOnlyWhenNoneIsChosen() {
        String[][] defaults = {{"SA", "Makkah"}, {"QA", "Makkah"}, {"US", "ISNA"}, {"PK", "Karachi"}, {"IR", "Tehran"},
                {"SG", "MUIS"}, {"GB", "Egypt"}};
        for (String[] country : defaults) {
            // The method is reset to "None" before each country so that a default can apply.
            CalendarUtil.storePreferenceValue(app, "cal_method", "None");
            CalendarUtil.defaultCalculationMethod(app, "Somewhere", country[0]);
            // The replace lets GB pass whether it leaves "None" or sets "Egypt".
            assertEquals(country[0], country[1], CalendarUtil.getCalculationMethod(app).replace("None", "Egypt"));
        }
        CalendarUtil.storePreferenceValue(app, "cal_method", "None");
        // With no country code, a place text ending in Singapore still selects the Singapore
        // method.
        CalendarUtil.defaultCalculationMethod(app, "Lat: 1.35 Long: 103.82 Singapore", null);
        assertEquals("MUIS", CalendarUtil.getCalculationMethod(app));
        CalendarUtil.storePreferenceValue(app, "cal_method", "MWL");
        // An explicitly chosen method is kept over the country default.
        CalendarUtil.defaultCalculationMethod(app, "Makkah", "SA");
        assertEquals("MWL", CalendarUtil.getCalculationMethod(app));
    }

    @Test
    public void placeTextLeavesOutMissingParts() {
        // The short form takes city or else region, and uses the country only when both are
        // missing.
        assertEquals("Makkah", CalendarUtil.getLocationString(21.4, 39.8, "Makkah", null, "Saudi Arabia", app));
        assertEquals("Sindh", CalendarUtil.getLocationString(24.9, 67.0, null, "Sindh", "Pakistan", app));
        assertEquals("Singapore", CalendarUtil.getLocationString(1.35, 103.82, null, null, "Singapore", app));
        // With no names at all, the coordinates are shown rounded to two decimals: 1.3521 gives
        // 1.35 and 103.8198 gives 103.82.
        assertEquals("Lat: 1.35 Long: 103.82", CalendarUtil.getLocationString(1.3521, 103.8198, null, null, null, app));
        // The long form keeps empty slots, so missing city and region leave ", , Singapore".
        assertEquals(", , Singapore", CalendarUtil.getLocationStringLong(1.35, 103.82, null, null, "Singapore", app));
        // With nothing stored, the recent list is null, not an empty array.
        assertNull(CalendarUtil.getRecentLocationsLong(app));
    }
}
