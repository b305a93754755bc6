/*
 * Finds places of a chosen kind near a location and lists them with distance, contact and
 * directions links. The centre point comes from the device's last known position, the location
 * saved in the calendar settings, a recent location or a city-name search; it is held in the
 * latitude and longitude fields. A search runs in LoadPlaces. That task reads the two spinners,
 * checks the shared PlacesDataCache and only fetches from GooglePlaces when it finds no fresh
 * entry. It then builds PlacesListItem rows on the UI thread. City lookups run in
 * LocationSearchUpdateTask, and onDestroy cancels both tasks.
 */
package com.cynevel.islamiccalendar.places;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cynevel.islamiccalendar.CalendarUtil;
import com.cynevel.islamiccalendar.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlacesFragment extends Fragment {
    public static String KEY_ADDRESS = "address";

    public static String KEY_NAME = "name";

    public static String KEY_DISTANCE = "distance";

    public static String KEY_VICINITY = "vicinity";

    public static String KEY_REFERENCE = "reference";

    public static String KEY_MAP = "map";

    /**
     * Cache lifetime in minutes. doInBackground multiplies it by 60*1000, so 4*60 gives 240
     * minutes, and an entry stored more than four hours ago is fetched again. Once the shared
     * cache holds more than MAX_CACHE_PLACES entries, it is emptied whole before the next lookup.
     */
    private static final long PLACES_DATA_CACHE_TIMEOUT = 4 * 60;
    private static final long MAX_CACHE_PLACES= 500;

    // Connection detector
    ConnectionDetector cd;

    Boolean isInternetPresent = false;

    // Alert Dialog Manager
    AlertDialogManager alert = new AlertDialogManager();



    // Google Places
    GooglePlaces googlePlaces;

    // Places List
    PlacesList nearPlaces;



    // ListItems data
    ArrayList<HashMap<String, String>> placesListItems = new ArrayList<HashMap<String, String>>();


    /**
     * The search centre. It is written by initializeLocation, by a recent-location pick and by a
     * city-search pick. LoadPlaces reads it on its background thread for the request, the cache
     * key, the distances and the directions links.
     */
    double latitude = 0;

    double longitude = 0;

    // radius meters
    double radius = 1000;

    /**
     * The selected positions of these spinners index radiusValues, placeTypes and keywordValues
     * directly, so the spinner resource arrays must keep the same order as those arrays.
     */
    Spinner radiusSpinner = null;
    Spinner placeTypeSpinner = null;

    Bundle savedInstanceState = null;
    String[] radiusValues = null;
    String[] keywordValues = null;
    /**
     * populatePlaces checks this flag: while it is false, the location alert is shown instead of a
     * search. Every successful location source sets it to true.
     */
    boolean locationInitialized = false;

    ImageButton searchButton = null;

    /**
     * Each entry is appended unchanged to the places request, chosen by the place-type spinner
     * position. The placetype_array resource must therefore list its choices in this order and
     * have no more than these four.
     */
    public String placeTypes[]= {"&types=mosque", "&types=cafe|restaurant|meal_delivery|meal_takeaway",
                    "&types=grocery_or_supermarket|store|department_store", "&types=school|university"};

    /**
     * Set to the spinner positions used by the last completed search; -1 until the first one
     * finishes.
     */
    int currentPlaceTypeSpinnerIndex=-1;
    int currentRadiusSpinnerIndex=-1;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Not attached here, because the fragment manager adds the returned view to the container
        // itself.
        View places = inflater.inflate(R.layout.places_layout,
                        container, false);
        return places;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup finds its views through the activity, so it runs here, once this fragment's layout
        // is part of the activity's view tree; a search starts straight away if a location is
        // known.
        this.savedInstanceState = savedInstanceState;
        populatePlacesView(savedInstanceState);
        // Without this call, onCreateOptionsMenu below is never invoked for this fragment.
        setHasOptionsMenu(true);
    }



    /**
     * Shown when no location source gave coordinates. OK opens the device location settings, and
     * Cancel only closes the dialog.
     */
    private void alertLocationNotInitialized() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.error_location_title);
        alertDialogBuilder.setMessage(R.string.error_location);
        alertDialogBuilder.setPositiveButton(R.string.error_location_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Launching the settings of the device to show locations settings
                Intent callGPSSettingIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The settings screen is opened only if some activity can handle the intent, which
                // avoids a failed launch. Starting it from the fragment sends the return to this
                // fragment's onActivityResult.
                if (getActivity().getPackageManager().queryIntentActivities(callGPSSettingIntent, 0).size() > 0) {
                    startActivityForResult(callGPSSettingIntent,DEVICE_SETTINGS);
                }

            }
        });
        alertDialogBuilder.setNegativeButton(R.string.error_location_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }


    /**
     * Request code that ties the return from the location settings screen to the re-check in
     * onActivityResult.
     */
    private static final int DEVICE_SETTINGS = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The location settings screen gives no result, so the location is looked up again on
        // the way back.
        if (requestCode == DEVICE_SETTINGS) {
            // Only the location is refreshed here; no search is started, so the user presses the
            // search button again.
            locationInitialized = initializeLocation();
        }
    }

    /**
     * Returns true once latitude and longitude hold a usable centre, and false when neither a
     * device location nor a saved calendar location exists. Only last known fixes are read and no
     * new fix is requested, so the result may be old or missing.
     */
    private boolean initializeLocation() {
        // Without fine location permission no provider is asked, and the location chosen in the
        // calendar settings is used.
        boolean permitted = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(
                Context.LOCATION_SERVICE);
        // getting GPS status
        boolean isGPSEnabled = permitted && locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        boolean isNetworkEnabled = permitted && locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Location location = null;
        // The network provider's last fix is tried first; GPS is asked only when that gave
        // nothing.
        if (isNetworkEnabled) {
            location = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        }

        if (isGPSEnabled && (location == null)){

            location = locationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);

        }

        // A saved calendar location takes the place of a missing device fix; the fields are left
        // unchanged when false is returned.
        if (location == null) {
            // location not found try selected location
            if (CalendarUtil.isLocationInitialized(getActivity())) {
                // get values from Calendar Utility
                latitude = CalendarUtil.getLatitude(getActivity());
                longitude = CalendarUtil.getLongitude(getActivity());
            } else {
                return false;
            }
        } else {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        return true;
    }

    private void populatePlaceTypeSpinner() {
        placeTypeSpinner = (Spinner) getActivity().findViewById(R.id.spinnerPlaceType);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                        R.array.placetype_array,
                        android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        placeTypeSpinner.setAdapter(adapter);
        // Picking a type does nothing by itself; LoadPlaces reads the current position only when a
        // search runs.
        placeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Links the two controls: tapping the location text offers new ways to set the centre, and the
     * image button runs a search with the current spinner values.
     */
    private void setSearchListener(){
        TextView searchLocation =
                        (TextView) getActivity().findViewById(R.id.places_location_search);
        searchLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchLocationSearchDialog();
            }
        });
        searchButton =(ImageButton) getActivity().findViewById(R.id.placesSearch);
        searchButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                populatePlaces();
            }
        });
    }

    /**
     * Item 0 of LocationSearchMenu opens the city-name search and item 1 the recent-location list,
     * so that resource array must keep this order.
     */
    public void launchLocationSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_location_title)
                        .setItems(R.array.LocationSearchMenu, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                if (0 == which) {
                                    launchSearchLocationDialog();
                                } else if (1 == which) {
                                    // A null list means no recent locations are stored, and a
                                    // toast is shown instead of the dialog.
                                    final String[] list = CalendarUtil.getRecentLocationsLong(getActivity());
                                    if (list != null) {

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(R.string.recent_locations_title)
                                                        .setItems(list, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The 'which' argument contains the index position
                                                                // of the selected item
                                                                String recentLocation = list[which];
                                                                setLocationFromRecentLocations(getActivity(), which, recentLocation);

                                                            }
                                                        });
                                        builder.show();
                                    } else {
                                        Toast.makeText(getActivity(),
                                                        R.string.no_recent_locations_found,
                                                        Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });

        // show the dialog
        builder.show();
    }

    /**
     * The stored keys are numbered from 1, so list index 0 reads "loc_latitude1" and
     * "loc_longitude1". Coordinates are stored as the raw long bits of a double and turned back
     * with longBitsToDouble. The new centre is only shown, and no search starts.
     */
    public void setLocationFromRecentLocations(Context context, int which, String recentLocation) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int key = which+1;
        settings.getString("loc_location"+key, "");
        latitude = Double.longBitsToDouble(settings.getLong("loc_latitude"+key,0));
        longitude = Double.longBitsToDouble(settings.getLong("loc_longitude"+key,0));
        locationInitialized = true;

        TextView locationView =
                        (TextView) getActivity().findViewById(R.id.places_location_search);
        locationView.setText(recentLocation);
    }

    /**
     * Asks for a city name and hands it to LocationSearchUpdateTask, whose results reach
     * searchCityByNameResults.
     */
    private void launchSearchLocationDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(R.string.search_by_city_name_title);
        alert.setMessage(R.string.city_name_msg);

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        alert.setView(input);

        // if OK clicked
        alert.setPositiveButton(R.string.search_by_city_name_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = input.getText();
                String locationName = value.toString();
                // The task is kept in a field so that onDestroy can cancel it and close its
                // dialog.
                locationSearchUpdateTask = new LocationSearchUpdateTask(getActivity());
                locationSearchUpdateTask.execute(new String[]{locationName});
            }
        });

        // if Cancel clicked
        alert.setNegativeButton(R.string.search_by_city_name_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
            }
        });
        alert.show();
    }



    /**
     * Same pattern as the place-type spinner; radius_array supplies the labels and
     * radius_array_values the matching kilometre counts read by LoadPlaces.
     */
    private void populateRadiusspinner() {
        radiusSpinner = (Spinner) getActivity().findViewById(R.id.spinner);
         ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                        R.array.radius_array,
                        android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
         adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        radiusSpinner.setAdapter(adapter);
        // Changing the radius does not search by itself; the value is read when LoadPlaces runs.
        radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * A null or empty list, as when geocoding found nothing, gives a toast. Otherwise the user
     * picks one address, which becomes the centre and is added to the recent locations.
     */
    private void searchCityByNameResults(final List<Address> addressList) {
        if (addressList!= null && addressList.size() > 0 ) {
            String[] addressStrArray = CalendarUtil.getAddressStrArray(addressList);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.choose_location_title)
                            .setItems(addressStrArray, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Address address = addressList.get(which);
                                    latitude = address.getLatitude();
                                    longitude = address.getLongitude();
                                    locationInitialized = true;
                                    // Both strings are built from the same address parts: the
                                    // short one is shown in the location view, and both are passed
                                    // to storeRecentLocations.
                                    String locationSearch = CalendarUtil.getLocationString(latitude,longitude, address.getLocality(), address.getAdminArea(), address.getCountryName(),getActivity());
                                    String locationSearchLong = CalendarUtil.getLocationStringLong(latitude,longitude, address.getLocality(), address.getAdminArea(), address.getCountryName(),getActivity());
                                    CalendarUtil.storeRecentLocations(getActivity(),locationSearch,locationSearchLong,latitude,longitude);
                                    TextView locationView =
                                                    (TextView) getActivity().findViewById(R.id.places_location_search);
                                    locationView.setText(locationSearch);
                                }
                            });
            // show the dialog
            builder.show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.could_not_find_city), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the value arrays first, because LoadPlaces indexes them by spinner position. Then
     * listeners, spinners and list view are bound, and the location is resolved before the first
     * search.
     */
    private void populatePlacesView(@Nullable Bundle savedInstanceState) {
        radiusValues = getResources()
                        .getStringArray(R.array.radius_array_values);
        keywordValues = getResources()
                        .getStringArray(R.array.search_key_words);

        setSearchListener();

        populateRadiusspinner();

        populatePlaceTypeSpinner();
        // Listview Data
        lv = (ListView) getActivity().findViewById(R.id.placeslist);


        TextView info_link =
                        (TextView) getActivity().findViewById(R.id.map_marker_info);

        // Makes the links inside the info text open when tapped instead of showing as plain text.
        info_link.setMovementMethod(LinkMovementMethod.getInstance());

        locationInitialized = initializeLocation();
        populatePlaces();

    }

    /**
     * An AsyncTask can run only once, so each search creates a new LoadPlaces. The field keeps
     * only the latest, which is the one onDestroy cancels.
     */
    private void populatePlaces() {
        if (!locationInitialized) {
            // show alert message for location is not initialized
            alertLocationNotInitialized();
        } else {
            // calling background Async task to load Google Places
            // After getting places from Google all the data is shown in listview
            loadPlaces = new LoadPlaces();
            loadPlaces.execute();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the calendar-only entries from the options menu while this screen is shown; each
        // is checked first, so a menu without them is left alone.
        if (null != menu) {
            if (null != menu.findItem(R.id.menu_select_calendars)) {
                menu.removeItem(R.id.menu_select_calendars);
            }
            if (null != menu.findItem(R.id.menu_calendar_new_event)) {
                menu.removeItem(R.id.menu_calendar_new_event);
            }
        }
    }

    /**
     * Background Async Task to Load Google places
     * */
    class LoadPlaces extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            // The dialog cannot be dismissed by the user and stays until onPostExecute or
            // onDestroy closes it.
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getString(R.string.nearby_mosque_loading));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * getting Places JSON
         * */
        protected String doInBackground(String... args) {
            // creating Places class object
            googlePlaces = new GooglePlaces();

            // Get the types value from the spinner
             String types = placeTypes[placeTypeSpinner.getSelectedItemPosition()];
             // Keywords come from a resource array parallel to placeTypes, and an empty or missing
             // keyword adds no keyword parameter. Both reads use the spinner from this background
             // thread.
             String keyword = keywordValues[placeTypeSpinner.getSelectedItemPosition()];
            if (null != keyword && !"".equals(keyword)) {
                types+="&keyword="+keyword;
            }

            // Get the radius value from the spinner
            radius = Integer.parseInt(radiusValues[radiusSpinner.getSelectedItemPosition()])*1000;

            // cache keys are location, radius and types followed by the time they were stored
            long nowMillis = System.currentTimeMillis();
            // The radius value is kilometres times 1000, so "5" becomes 5000.0 metres. For
            // latitude 21.4225, longitude 39.8262, radius 5000.0 and the mosque type, the prefix
            // is "21.42339.8265000.0&types=mosque:". Stored keys add the storage time in
            // milliseconds after the colon, so positions within about a thousandth of a degree
            // share entries.
            String keyToSearch =String.format(Locale.US, "%.03f", latitude)+String.format(Locale.US, "%.03f", longitude)+radius+types+":";
            boolean oldRecordFound = false;
            String oldKey = null;
            Map<String, PlacesList> placesDataCache = PlacesDataCache.getInstance().getPlacesDataCache();
            // Clearing everything keeps the shared map bounded without tracking which entries are
            // oldest.
            if (placesDataCache.size()> MAX_CACHE_PLACES ) {
                placesDataCache.clear();
            }
            // Every key is scanned because the time suffix makes an exact lookup impossible; only
            // keys with the same location, radius and types match.
            for (String key : placesDataCache.keySet()) {
                if (key.startsWith(keyToSearch)) {
                    // The time is the text after the first colon, which is the one that ends the
                    // prefix.
                    String oldTimeVal = key.substring(key.indexOf(":") +1);
                    long oldTime =Long.parseLong(oldTimeVal);
                    // An expired match is not used. Its key is remembered so that it can be
                    // replaced once a new fetch succeeds.
                    if ((nowMillis-oldTime) > PLACES_DATA_CACHE_TIMEOUT *60*1000) {
                        oldKey = key;
                        continue;
                    }
                    // A fresh cached result is used, and the short pause keeps the loading dialog
                    // visible instead of flashing.
                    nearPlaces = placesDataCache.get(key);
                    // sleep for 1 second to show loading message
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        //Do nothing;
                    }
                    oldRecordFound= true;
                }
            }

            // Without a fresh cache hit the places service is asked. An IOException leaves
            // nearPlaces as it was, and onPostExecute then reports from whatever it holds.
            if (!oldRecordFound) {
                try {
                    nearPlaces = googlePlaces.searchJsonRaw(
                            latitude, longitude, radius, types);
                } catch (IOException e) {
                    // Nothing to do here
                }
                // Removing oldKey drops the expired entry for this search; a null oldKey leaves
                // the map unchanged. The new result is stored under the prefix plus the current
                // time.
                if (nearPlaces!= null) {
                    placesDataCache.remove(oldKey);
                    placesDataCache.put(keyToSearch+nowMillis, nearPlaces);
                }
            }

            // onPostExecute works from the nearPlaces field, not from this string.
            return "sucess";
        }



        /**
         * After completing background task Dismiss the progress dialog
         * and show the data in UI
         * **/
        protected void onPostExecute(String result) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            // Builds the list rows and chooses the outcome from the status field of the fetched or
            // cached result.
            getActivity().runOnUiThread(new Runnable() {
                /**
                 * Updating parsed Places into LISTVIEW
                 * */
                @Override
                public void run() {
                    // A null status means no result list is held, and it leads to the generic
                    // error branch below.
                    String status = nearPlaces !=null?nearPlaces.status:null;
                    // Check for all possible status
                    if ("OK".equals(status)) {
                        // Successfully got places details

                        if (nearPlaces.results != null) {

                            ArrayList<PlacesListItem> placesListArray = new ArrayList<PlacesListItem>();

                            // loop through each place
                            for (Place nearPlace : nearPlaces.results) {
                                // creating a new Places List bean
                                PlacesListItem placesListItemBean = new PlacesListItem();

                                placesListItemBean.setName(nearPlace.name);
                                placesListItemBean.setAddress(nearPlace.formatted_address);

                                // These coordinates feed both the distance and the directions
                                // link.
                                double nearPlaceLong = nearPlace.geometry.location.lng;
                                double nearPlaceLat = nearPlace.geometry.location.lat;

                                placesListItemBean.setReference(nearPlace.reference);

                                // get distance value

                                double distance = distFrom(latitude,longitude,nearPlace.geometry.location.lat,nearPlace.geometry.location.lng);
                                // The numeric distance is kept beside the text, so rows can be
                                // compared by value rather than by formatted string.
                                placesListItemBean.setNumericDistance(distance);
                                // Two decimals in US format, so 1.2345 km shows as "1.23" followed
                                // by the localized unit word.
                                String distStr = String.format(Locale.US, "%.02f", distance) + " " + getString(R.string.mosqueKM);
                                placesListItemBean.setDistance(distStr);

                                // contact details
                                String details = distStr;

                                // Phone, website and extra link are added only when the place
                                // carries them, while distance and directions are always present.
                                if (nearPlace.formatted_phone_number != null) {
                                    details += " " + nearPlace.formatted_phone_number;
                                }

                                if (nearPlace.website != null) {
                                    // The row detail is HTML anchor markup. The website's text
                                    // comes from a string resource, and the address is the place's
                                    // own value.
                                    String websiteStr ="<a href=\""+nearPlace.website+"\">"+getActivity().getString(R.string.mosqueWebsite)+"</a>";
                                    details += " " + websiteStr;
                                }

                                // directions link from the current location to the place
                                String maplink ="<a href=\"" +
                                                "https://www.google.com/maps/dir/"+latitude+","+longitude+"/"+nearPlaceLat+","+nearPlaceLong
                                                +"\">"+getActivity().getString(R.string.mosqueDirectionLink)+"</a>";

                                // The directions link runs from the current search centre to the
                                // place, using both coordinate pairs as decimal text.
                                details += " " + maplink;
                                if (nearPlace.url != null) {
                                    details += " " + "<a href=\"" + nearPlace.url+"\">" +getActivity().getString(R.string.mosquegpluslink)+"</a>";
                                }


                                // Each row's detail text holds distance, optional phone, links and
                                // directions, in that order.
                                placesListItemBean.setDirection(details);
                                placesListArray.add(placesListItemBean);
                            }
                            // sort array
                            Collections.sort(placesListArray);
                            // list adapter
                            PlacesListAdapter adapter = new PlacesListAdapter(getActivity(), placesListArray);

                            // Adding data into listview
                            lv.setAdapter(adapter);

                        }

                    }
                    else if ("ZERO_RESULTS".equals(status)) {
                        // Zero results found
                        alert.showAlertDialog(getActivity(), getActivity().getString(R.string.menu_mosque),
                                        getActivity().getString(R.string.nearby_mosque_notfound), false);

                        // Clearing the adapter removes rows from an earlier search, so the list
                        // and the alert agree.
                        lv.setAdapter(null);
                    }
                    else if(status!= null){
                        // Error in fetching the places
                        // Show alert message
                        alert.showAlertDialog(getActivity(), getActivity().getString(R.string.menu_mosque),
                                        getActivity().getString(R.string.nearby_mosque_error)+status, false);
                        // The service's status text is appended to the error message.
                        lv.setAdapter(null);
                    }else{
                        // Reached when no result list is held.
                        alert.showAlertDialog(getActivity(), getActivity().getString(R.string.menu_mosque),
                                        getActivity().getString(R.string.nearby_mosque_error_other), false);
                        lv.setAdapter(null);
                    }
                }
            });
            // Stores the positions this search used; this runs after the row update is posted.
            currentRadiusSpinnerIndex= radiusSpinner.getSelectedItemPosition();
            currentPlaceTypeSpinnerIndex= placeTypeSpinner.getSelectedItemPosition();
        }

        /**
         * Haversine great-circle distance in kilometres on a sphere of radius 6371 km. For two
         * points one degree of latitude apart on the same meridian, a = sin²(0.5°) ≈ 7.615e-5.
         * Then c ≈ 0.017453 radians, and the result is about 111.19 km.
         */
        private double distFrom(double latFrom, double lngFrom, double latTo, double lngTo) {
            double latDiff = Math.toRadians(latTo-latFrom);
            double lngDiff = Math.toRadians(lngTo-lngFrom);
            double sinLat = Math.sin(latDiff/2);
            double sinLng = Math.sin(lngDiff/2);
            double a = Math.pow(sinLat,2)
                            + Math.pow(sinLng,2)*
                                            Math.cos(Math.toRadians(latFrom))*
                                            Math.cos(Math.toRadians(latTo));
            double c = 2* Math.atan2(Math.sqrt(a),Math.sqrt(1-a));
            double realGCD = 6371*c; // Kilometers
            return realGCD;  // returns distance in Kilometers
        }

        private double truncate(double d, int decimal){
            double multiplier = Math.pow(10, decimal);
            double wholeVal = (int) d;
            double fractionVal = (int) ((d - wholeVal)*multiplier);
            double finalVal = wholeVal + fractionVal/multiplier;
            return finalVal;
        }

    }



    // ListView
    ListView lv;
    /**
     * Created in LoadPlaces.onPreExecute and dismissed in onPostExecute or onDestroy.
     */
    ProgressDialog pDialog;
    LoadPlaces loadPlaces;
    /**
     * Holds the latest city lookup so that onDestroy can cancel it and close its dialog.
     */
    LocationSearchUpdateTask locationSearchUpdateTask;

    /**
     * A search still running would finish on a screen that is gone, so it is cancelled with its
     * dialog here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadPlaces != null) {
            loadPlaces.cancel(true);
            pDialog.dismiss();
        }
        if (locationSearchUpdateTask != null) {
            locationSearchUpdateTask.cancel(true);
            // The ring dialog is created in the task's constructor, so it exists as soon as the
            // task field is set.
            locationSearchUpdateTask.ringProgressDialog.dismiss();
        }
    }

    /**
     * Geocodes one city name off the UI thread while a cancelable spinner dialog is shown, then
     * passes the list of matches to searchCityByNameResults.
     */
    class LocationSearchUpdateTask extends AsyncTask<String, Void, List<Address>> {
        ProgressDialog ringProgressDialog;

        public LocationSearchUpdateTask(Context context) {
            // Built here rather than in onPreExecute so that the dialog already exists for
            // onDestroy when the task is assigned.
            ringProgressDialog = new ProgressDialog(context);
            ringProgressDialog.setCancelable(true);
            ringProgressDialog.setMessage(getString(R.string.search_by_city_name_title)+ "...");
            ringProgressDialog.setIndeterminate(true);
        }

        @Override
        protected void onPreExecute() {
            ringProgressDialog.show();
        }

        @Override
        protected List<Address> doInBackground(String... strings) {
            // Only the first argument is used; launchSearchLocationDialog always passes one name.
            String locationName = strings[0];
            try {
                // sleep for 2 seconds so the dialog remains open
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // Do nothing
            }

            // The lookup runs on the background thread; a null or empty result is handled by
            // searchCityByNameResults with a toast.
            return CalendarUtil.searchAddress(getActivity(), locationName);
        }

        /**
         * show the found addresses for selection
         */
        @Override
        protected void onPostExecute(final List<Address> addressList) {
            // The dialog closes before the result dialog opens, so the two never overlap.
            ringProgressDialog.dismiss();
            searchCityByNameResults(addressList);
        }
    }

}
