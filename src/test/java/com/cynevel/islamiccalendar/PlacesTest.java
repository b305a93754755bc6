/*
 * Drives the nearby places screen, opened as drawer item 4 of SliderMainActivity. The tests use
 * its location search dialogs, its place type and radius spinners and its search button. Results
 * are read from the placeslist adapter, and errors from the latest alert dialog message. Searches
 * run as async tasks whose answers reach the main looper, so each step idles the looper before
 * asserting. Answers are kept in the PlacesDataCache singleton under a key of location, radius and
 * type followed by a time in milliseconds.
 */
package com.cynevel.islamiccalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynevel.islamiccalendar.places.PlacesDataCache;
import com.cynevel.islamiccalendar.places.PlacesList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Nearby places, against the places stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    private Application app;
    private SliderMainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.freshApp();
    }

    private ActivityController<SliderMainActivity> openPlaces() {
        // setup() takes the activity through create, start and resume before the drawer is
        // clicked.
        ActivityController<SliderMainActivity> controller = Robolectric.buildActivity(SliderMainActivity.class).setup();
        activity = controller.get();
        // Drawer position 4 opens the places screen, which starts its first search at once.
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(4);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private void searchCity(String name) {
        activity.findViewById(R.id.places_location_search).performClick();
        // Item 0 of the location chooser asks for a city name; item 1 lists recent locations.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText(name);
        // Confirming the name starts a city lookup whose matches arrive after the looper is idled.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Type 0 is mosques and type 1 gives the eateries below. Radius position 2 produces the 5000.0
     * metres seen in the cache key.
     */
    private void search(int type, int radius) {
        ((Spinner) activity.findViewById(R.id.spinnerPlaceType)).setSelection(type);
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(radius);
        activity.findViewById(R.id.placesSearch).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String row(int position, int id) {
        ListView list = activity.findViewById(R.id.placeslist);
        // Builds a fresh row view from the adapter so its fields can be read without a layout
        // pass.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void findsPlacesAroundTheStoredLocationNearestFirst() {
        TestSupport.grantAll(app);
        TestSupport.storeLocation(app, "London, England", 51.5074, -0.1278);
        openPlaces();
        // the first search runs at once, for mosques within 1 km
        assertEquals(app.getString(R.string.nearby_mosque_notfound), latestMessage());

        search(0, 2);
        ListView list = activity.findViewById(R.id.placeslist);
        // Three mosques lie within 5 km, and the rows are ordered by distance, nearest first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Riverside Prayer Hall", row(0, R.id.place_name));
        assertEquals("Central Masjid", row(1, R.id.place_name));
        assertEquals("Al-Noor Mosque", row(2, R.id.place_name));
        assertEquals("12 Brick Lane, London", row(2, R.id.place_address));
        TextView links = list.getAdapter().getView(2, null, list).findViewById(R.id.place_direction);
        // The line holds a distance in km with two decimals, the phone number, and three link
        // labels.
        assertTrue(links.getText().toString().matches("4\\.\\d\\d km \\+44 20 7946 0101 Website Directions Map"));
        URLSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), URLSpan.class);
        // The first span is the place's website. The second is a directions link from the stored
        // location to the place.
        assertEquals("http://al-noor.example.org", spans[0].getURL());
        assertEquals("https://www.google.com/maps/dir/51.5074,-0.1278/51.5155,-0.071", spans[1].getURL());

        search(1, 2);
        assertEquals("Halal Corner Cafe", row(0, R.id.place_name));
        assertEquals("Saffron Kitchen", row(1, R.id.place_name));
    }

    @Test
    public void aRepeatedSearchIsServedFromTheCacheUntilItExpires() {
        TestSupport.grantAll(app);
        TestSupport.storeLocation(app, "London, England", 51.5074, -0.1278);
        openPlaces();
        search(0, 2);
        Map<String, PlacesList> cache = PlacesDataCache.getInstance().getPlacesDataCache();
        // The latitude and longitude are rounded to three decimals, so -0.1278 becomes -0.128. The
        // radius in metres and the type follow.
        String key = "51.507-0.1285000.0&types=mosque:";
        String stored = null;
        // The full key ends with a time, so it is found by its prefix.
        for (String k : cache.keySet()) {
            stored = k.startsWith(key) ? k : stored;
        }
        // The renamed first cached result shows at row 2 because the list is reordered nearest
        // first. Seeing it proves the second search was served from the cache.
        cache.get(stored).results.get(0).name = "Cached Hall";
        search(0, 2);
        assertEquals("Cached Hall", row(2, R.id.place_name));

        // Re-keying the entry as stored five hours ago makes it count as expired, so the next
        // search fetches again.
        cache.put(key + (System.currentTimeMillis() - 5 * 3600 * 1000L), cache.remove(stored));
        search(0, 2);
        assertEquals("Riverside Prayer Hall", row(0, R.id.place_name));
        // The new answer is stored beside the aged entry rather than replacing it.
        assertEquals(2, cache.size());
    }

    @Test
    public void searchesAroundACityPickedByNameOrFromRecentLocations() {
        TestSupport.grantAll(app);
        openPlaces();
        // With no stored location and no fix, the location error is shown.
        assertEquals(app.getString(R.string.error_location), latestMessage());
        searchCity("Birmingham");
        ShadowLooper.idleMainLooper();
        AlertDialog matches = ShadowAlertDialog.getLatestAlertDialog();
        // The city name gives two matches; picking one makes it the search location.
        assertEquals(2, shadowOf(matches).getItems().length);
        shadowOf(matches).clickOnItem(0);
        assertEquals("Birmingham, England", TestSupport.text(activity, R.id.places_location_search));
        search(0, 4);
        // Even at radius position 4, nothing is found around the picked city.
        assertEquals(app.getString(R.string.nearby_mosque_notfound), latestMessage());

        CalendarUtil.storeRecentLocations(app, "London, England", "London, England, United Kingdom", 51.5074, -0.1278);
        activity.findViewById(R.id.places_location_search).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog recent = ShadowAlertDialog.getLatestAlertDialog();
        // The earlier picked city is item 0 of the recent list and London is item 1.
        assertEquals("Birmingham, England, United Kingdom", shadowOf(recent).getItems()[0].toString());
        shadowOf(recent).clickOnItem(1);
        search(0, 2);
        assertEquals("Riverside Prayer Hall", row(0, R.id.place_name));
    }

    @Test
    public void noLocationAndErrorAnswersAreShown() {
        openPlaces();
        assertEquals(app.getString(R.string.error_location), latestMessage());

        // without the location permission the stored location is searched
        TestSupport.storeLocation(app, "Nowhere", 95, 0);
        openPlaces();
        // Latitude 95 is out of range, so the answer's status is appended to the error message.
        assertEquals(app.getString(R.string.nearby_mosque_error) + "INVALID_REQUEST", latestMessage());
    }

    @Test
    public void locationTurnedOnInTheSettingsUnblocksTheSearch() {
        TestSupport.grantAll(app);
        openPlaces();
        TestSupport.handle(app, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's positive button opens the location settings screen for a result.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());

        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, TestSupport.fix(LocationManager.NETWORK_PROVIDER, 51.5074, -0.1278));
        // The result comes back cancelled, yet the network provider now has a fix, so the next
        // search can run.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        search(0, 2);
        assertEquals("Riverside Prayer Hall", row(0, R.id.place_name));
    }

    @Test
    public void searchesStillRunningStopWhenTheScreenGoes() {
        TestSupport.grantAll(app);
        TestSupport.storeLocation(app, "London, England", 51.5074, -0.1278);
        ActivityController<SliderMainActivity> controller = openPlaces();
        List<Runnable> background = new ArrayList<>();
        // Collects the async tasks instead of running them, so they can be run after the activity
        // is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        searchCity("Birmingham");
        ShadowLooper.idleMainLooper();
        // One progress dialog belongs to the city lookup and the other to the places search.
        Dialog searching = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.placesSearch).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // both searches finish after the screen has gone
        controller.pause().stop().destroy();
        background.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        // Both progress dialogs are dismissed even though their tasks finished after destroy.
        assertFalse(loading.isShowing());
        assertFalse(searching.isShowing());
    }
}
