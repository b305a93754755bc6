/*
 * Shows one month as a grid of Gregorian days with Hijri day numbers, event markers, an events
 * list, and a prayer-time panel for the chosen day, and keeps the stored location that prayer
 * times and weather depend on. onActivityCreated registers for location fixes and calls
 * populateMainView, which wires listeners, clears the grid and draws it through displayCalendar.
 * currentDisplayedCal is the shared state: swipes, the date picker, the today button and returning
 * activities change or null it, then call refreshView before displayCalendar so old text, markers
 * and highlights are cleared first. Location arrives from the listener, a background task, a city
 * search or the recent-locations list; each path stores it through CalendarUtil, reschedules
 * prayer notifications and redraws.
 */
package com.cynevel.islamiccalendar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.cynevel.islamiccalendar.calendarcontract.Event;
import com.cynevel.islamiccalendar.weather.WeatherUpdateAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MainFragment extends Fragment implements LocationListener {

    private static boolean DEBUG_ON;


    /**
     * Request codes for startActivityForResult, compared in onActivityResult. Every value in both
     * groups is distinct, which a new code must keep so a returning result reaches the right
     * branch.
     */
    private static final int MENU_SETTINGS = 1;
    private static final int DEVICE_SETTINGS = 2;
    private static final int MENU_CALENDAR_NEW_EVENT = 9;
    private static final int MENU_CALENDAR_VIEW_EVENT = 10;
    private static final int MENU_WEATHER_DETAILS = 13;

    /**
     * For these codes onActivityResult only redraws through showUserSettings.
     */
    private static final int MENU_SHARE = 3;
    private static final int MENU_QIBLAH = 4;
    private static final int MENU_RATE = 5;
    private static final int MENU_QURANDUA = 6;
    private static final int MENU_HADEESDUA = 8;
    private static final int MENU_HELP = 7;

    /**
     * Thirty-five cell ids, five rows of seven, in row order. Index = row * 7 + weekday, with
     * weekday 0 for Sunday. textHijIds and tableRowLayouts are read with the same index, so the
     * three arrays must keep the same length and order.
     */
    private static final int textGregIds[] = {
            R.id.Text21,R.id.Text22,R.id.Text23,R.id.Text24,R.id.Text25,R.id.Text26,R.id.Text27,
            R.id.Text31,R.id.Text32,R.id.Text33,R.id.Text34,R.id.Text35,R.id.Text36,R.id.Text37,
            R.id.Text41,R.id.Text42,R.id.Text43,R.id.Text44,R.id.Text45,R.id.Text46,R.id.Text47,
            R.id.Text51,R.id.Text52,R.id.Text53,R.id.Text54,R.id.Text55,R.id.Text56,R.id.Text57,
            R.id.Text61,R.id.Text62,R.id.Text63,R.id.Text64,R.id.Text65,R.id.Text66,R.id.Text67
    };
    /**
     * Hijri day views, one per cell, at the same index as the Gregorian view of that cell.
     */
    private static final int textHijIds[] = {
            R.id.Text21a,R.id.Text22a,R.id.Text23a,R.id.Text24a,R.id.Text25a,R.id.Text26a,R.id.Text27a,
            R.id.Text31a,R.id.Text32a,R.id.Text33a,R.id.Text34a,R.id.Text35a,R.id.Text36a,R.id.Text37a,
            R.id.Text41a,R.id.Text42a,R.id.Text43a,R.id.Text44a,R.id.Text45a,R.id.Text46a,R.id.Text47a,
            R.id.Text51a,R.id.Text52a,R.id.Text53a,R.id.Text54a,R.id.Text55a,R.id.Text56a,R.id.Text57a,
            R.id.Text61a,R.id.Text62a,R.id.Text63a,R.id.Text64a,R.id.Text65a,R.id.Text66a,R.id.Text67a
    };

    /**
     * Cell containers. Each must hold two TableRows: child 0 takes the top event marker and child
     * 1 the Hijri-holiday marker, as addEventMarkers and refreshCalendarCells expect.
     */
    private static final int tableRowLayouts[] = {
            R.id.tableRowL21, R.id.tableRowL22,R.id.tableRowL23,R.id.tableRowL24,R.id.tableRowL25,R.id.tableRowL26,R.id.tableRowL27,
            R.id.tableRowL31, R.id.tableRowL32,R.id.tableRowL33,R.id.tableRowL34,R.id.tableRowL35,R.id.tableRowL36,R.id.tableRowL37,
            R.id.tableRowL41, R.id.tableRowL42,R.id.tableRowL43,R.id.tableRowL44,R.id.tableRowL45,R.id.tableRowL46,R.id.tableRowL47,
            R.id.tableRowL51, R.id.tableRowL52,R.id.tableRowL53,R.id.tableRowL54,R.id.tableRowL55,R.id.tableRowL56,R.id.tableRowL57,
            R.id.tableRowL61, R.id.tableRowL62,R.id.tableRowL63,R.id.tableRowL64,R.id.tableRowL65,R.id.tableRowL66,R.id.tableRowL67
    };

    /**
     * Six prayer-time views, filled in order from the prayer list once entry 4 has been removed.
     * Index i here and in textPrayerWaqt is the same prayer, which the current-waqt highlight
     * relies on.
     */
    private static final int textPrayerTime[] = {
            R.id.Text12pr,R.id.Text22pr,R.id.Text32pr,
            R.id.Text42pr,R.id.Text52pr,R.id.Text62pr
    };
    /**
     * Prayer-name cells paired by index with textPrayerTime.
     */
    private static final int textPrayerWaqt[] = {
            R.id.Text11pr,R.id.Text21pr,R.id.Text31pr,
            R.id.Text41pr,R.id.Text51pr,R.id.Text61pr
    };

    public static String SINGAPORE	= "Singapore";
    /**
     * Two-letter country codes in the form Address.getCountryCode returns.
     */
    public static String COUNTRY_CODE_SINGAPORE	= "SG";
    public static String COUNTRY_CODE_SAUDI	= "SA";
    public static String COUNTRY_CODE_UAE   = "AE";
    public static String COUNTRY_CODE_BAHRAIN = "BH";
    public static String COUNTRY_CODE_KUWAIT    = "KW";
    public static String COUNTRY_CODE_OMAN  = "OM";
    public static String COUNTRY_CODE_QATAR = "QA";
    public static String COUNTRY_CODE_YEMEN = "YE";
    public static String COUNTRY_CODE_JORDAN    = "JO";
    public static String COUNTRY_CODE_TURKEY    = "TR";
    public static String COUNTRY_CODE_US	= "US";
    public static String COUNTRY_CODE_CANADA = "CA";
    public static String COUNTRY_CODE_PAKISTAN = "PK";
    public static String COUNTRY_CODE_INDIA = "IN";
    public static String COUNTRY_CODE_BANGLADESH = "BD";
    public static String COUNTRY_CODE_IRAN = "IR";
    public static String SINGAPORE_CALC_METHOD = "MUIS";
    /**
     * Month bounds are zero-based Calendar.MONTH values, so 3 is April. Navigation stops before
     * April 1937: displayPreviousMonthCalendar refuses at year 1937 month 3.
     */
    private static int MIN_MONTH_RANGE = 3,MIN_YEAR_RANGE = 1937;


    /**
     * Upper bound: month 10 is November. displayNextMonthCalendar refuses at year 2077 month 10,
     * so November 2077 is the last month shown.
     */
    private static int MAX_MONTH_RANGE = 10,MAX_YEAR_RANGE = 2077;

    /**
     * Null means "show the month containing now"; displayCalendar then clones the current time.
     * After each draw it holds the 1st of the displayed month, with the time of day kept from the
     * clone. The picker and prev/next code read it, so they must not run before the first draw.
     */
    private Calendar currentDisplayedCal = null;
    /**
     * Read again from preferences before every Hijri conversion through getCorrectedCalendar.
     */
    private int daysToCorrect = 0;
    String locationDebug ="";

    /**
     * Provider event instances for the displayed month. Reloaded only when READ_CALENDAR is
     * granted; otherwise the earlier value, possibly null, stays.
     */
    private List<Event> monthlyEvents;
    /**
     * Cell highlighted last. highLightCell uses it to restore that cell's background, and
     * startNewEvent takes its time as the default start. displayCalendar resets it to null.
     */
    private CellHolder previousCellHolder;

    /**
     * Passed to CalendarUtil.reScheduleNotification whenever the stored location changes.
     */
    private PrayerTimeNotifyService prayerTimeNotifyService = new PrayerTimeNotifyService();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.calendar_activity_main,container,false);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Updates are requested only when fine location is granted. Otherwise locationManager
        // stays null, onResume and onPause skip it, and initializeLocation may create it later.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // get location manager
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            // request updates every 10 min., min 1 meter moved
            locationManager.requestLocationUpdates(
                    getLocationProvider(locationManager), 600000, 1,
                    this);
        }
        // Runs here rather than in onCreateView because populateMainView finds views through
        // getActivity(), which must already contain this fragment's layout.
        populateMainView(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }



    /**
     * Returns NETWORK_PROVIDER whenever it is enabled, and GPS_PROVIDER in every other case. For
     * example, both disabled still yields GPS_PROVIDER, and requestLocationUpdates then gets a
     * disabled provider.
     */
    String getLocationProvider(LocationManager manager) {
        // get the enabled providers
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        String locationProvider = LocationManager.GPS_PROVIDER;


        // prefer the network provider when it is enabled
        if (network == true) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        }
        return locationProvider;
    }

    // run criteria to find best location provider
    Criteria getLocationCriteriera() {
        // Asks for fine accuracy at low power, with speed but without altitude or bearing, and no
        // provider that may cost money.
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        return criteria;
    }


    @Override
    public void onResume () {
        super.onResume();

        // Re-registers what onPause removed, so fixes arrive only while the fragment is resumed.
        // Nothing happens if the manager was never created.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager != null) {
                locationManager.requestLocationUpdates(
                        getLocationProvider(locationManager), 600000, 1, this);
            }
        }
        // The redraw picks up preference changes made elsewhere, such as the Hijri correction or a
        // hidden prayer section. The weather task is started again.
        showUserSettings();
        refreshWeatherDetails();
    }

    @Override
    public void onPause () {
        super.onPause();
        // removeUpdates takes the same listener object that was registered, this fragment.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager!=null) {
                locationManager.removeUpdates(this);
            }
        }

    }
    // location listener methods
    public void onLocationChanged(Location loc) {

        // A fix is reverse-geocoded into up to two addresses. A display string and a long form are
        // built from them, and everything is stored unless the long form matches the stored one.
        if (loc != null) {
            Context context = getActivity();
            // getActivity() is null while the fragment is detached. Returning here keeps the later
            // CalendarUtil calls from getting a null context.
            if (context == null) {
                return;
            }

            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = null;
            // An IOException, for example with no network, leaves addresses null, so the
            // coordinate-only branch below is taken.
            try {
                addresses = geoCoder.getFromLocation(
                        latitude, longitude, 2);
            } catch (IOException e) {
                // nothing to do, just proceed
            }

            String addr = "", locLong = "";
            String countryCode = null;
            // With no address, a location the user already has is kept rather than replaced by
            // bare coordinates. Only the first fix ever stores the CalendarUtil.getLocationStr
            // text.
            if (addresses == null || addresses.size() <= 0) {
                if (CalendarUtil.isLocationInitialized(context)) {
                    // try not to overwrite the lat, long if location is already
                    // set by user
                    return;
                }
                addr = CalendarUtil.getLocationStr(latitude, longitude,
                        context);
                locLong = addr;
            } else {
                // City falls back in order: locality of the first address, then locality of the
                // second if one exists, then the admin area of the first.
                Address adr = addresses.get(0);
                String city = adr.getLocality();
                String country = adr.getCountryName();
                countryCode = adr.getCountryCode();

                // With no country name, the country code stands in.
                if (country == null) {
                    country = countryCode;
                }
                String area = adr.getAdminArea();
                if (city == null) {
                    // use a higher granularity, as backup
                    city = addresses.size() > 1 ? addresses.get(1).getLocality()
                            : null;
                    if (city == null) {
                        city = area;
                    }
                }
                addr = CalendarUtil.getLocationString(latitude, longitude,
                        city, area, country, context);
                locLong = CalendarUtil.getLocationStringLong(latitude,
                        longitude, city, area, country, context);

            }

            // A repeated fix at the same place changes nothing. Prefs are not rewritten and
            // notifications are not rescheduled, which happens every ten minutes otherwise.
            if(locLong.equals(CalendarUtil.getLocationLong(context))){
                return;
            }

            // Order: recent-list entry, display strings, coordinates, initialized flag, then
            // defaults derived from addr and countryCode, and finally notifications. countryCode
            // is null when geocoding returned nothing.
            CalendarUtil.storeRecentLocations(context, addr, locLong,
                    latitude, longitude);

            CalendarUtil.setLocation(context, addr, locLong);
            CalendarUtil.setLatitude(context, latitude);
            CalendarUtil.setLongitude(context, longitude);
            CalendarUtil.setLocationInitialized(context, true);
            CalendarUtil.defaultCalculationMethod(context, addr, countryCode);
            CalendarUtil.defaultPrayerTimeNotification(context);
            CalendarUtil.reScheduleNotification(context, prayerTimeNotifyService);
            // refresh location
            TextView locView = (TextView) getActivity().findViewById(
                    R.id.PrayerTimeLocationHeader);
            // Only the header is refreshed here; the prayer times below keep their earlier values
            // until the next redraw.
            locView.setText(CalendarUtil.getLocation(getActivity()));
        }
    }

    /**
     * Required by LocationListener and left empty. A provider switched on later is only picked up
     * at the next onResume, through getLocationProvider.
     */
    public void onProviderDisabled(String provider) {


    }

    public void onProviderEnabled(String provider) {

    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    private void initWeatherIconFont() {
        // Both views get the weather-icon font from assets. Text set on them later, the moon-phase
        // string and the condition icon, is drawn with its glyphs.
        final TextView moonPhaseIconTextView = (TextView) getActivity().findViewById(R.id.moon_phase);
        final TextView weatherCondIconTextView = (TextView) getActivity().findViewById(R.id.weatherCondIcon);
        Typeface weatherFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/weathericons.ttf");
        moonPhaseIconTextView.setTypeface(weatherFont);
        weatherCondIconTextView.setTypeface(weatherFont);
    }

    private void populateMainView(Bundle savedInstanceState) {
        // Order matters: the font before any text, the grid cleared before listeners and drawing.
        // The location task runs asynchronously, so the first draw uses whatever location is
        // already stored.
        super.onCreate(savedInstanceState);
        initWeatherIconFont();
        forceMenuActionOverFlowButton();
        refreshView();
        setListeners();

        boolean hasLocation = ApplicationAttributes.newInstance()
                .isLocationInitialized();

        if(!hasLocation){
            // true means startup mode: no progress dialog, no delay, and on failure
            // alertLocationSettings instead of a toast.
            LocationUpdateTask task = new LocationUpdateTask(getActivity(), true);
            task.execute();
        }

        displayCalendar();
        refreshWeatherDetails();
    }

    private void refreshWeatherDetails() {
        // Taps on either weather view open the details screen. The listeners are removed again in
        // the else branch, so tapping works only when a fetch can run.
        final TextView weatherTemperatureTextView = (TextView) getActivity().findViewById(R.id.weatherTemperature);
        final TextView weatherCondIconTextView = (TextView) getActivity().findViewById(R.id.weatherCondIcon);
        weatherTemperatureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeatherDetails();
            }
        });
        weatherCondIconTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWeatherDetails();
            }
        });


        boolean locationIsInitialized = CalendarUtil.isLocationInitialized(getActivity());

        boolean weatherDisplayOn = CalendarUtil.isWeatherDisplayOn(getActivity());

        // A fetch needs a stored location and the weather display preference switched on.
        if (locationIsInitialized && weatherDisplayOn) {
            if (weatherTemperatureTextView != null && weatherCondIconTextView != null) {
                final String weatherUnit = CalendarUtil.getPreferenceValue(getActivity(), "weather_unit");
                // The task gets both views to fill, the stored coordinates and the unit
                // preference.
                WeatherUpdateAsyncTask weatherUpdateAsyncTask = new WeatherUpdateAsyncTask(weatherTemperatureTextView, weatherCondIconTextView, CalendarUtil.getLatitude(getActivity()), CalendarUtil.getLongitude(getActivity()), weatherUnit);
                weatherUpdateAsyncTask.execute();
            }
        } else {
            weatherTemperatureTextView.setOnClickListener(null);
            weatherCondIconTextView.setOnClickListener(null);
        }
    }

    /**
     * Resets every cell: default background, no CellHolder tag, no touch listener, marker views
     * after child 0 removed, and both day numbers emptied. Cells that displayCalendar does not
     * visit for the new month stay blank and inert.
     */
    private void refreshCalendarCells(){
        for (int i:tableRowLayouts) {
            TableLayout table = (TableLayout)getActivity().findViewById(i);
            table.setBackgroundResource(R.drawable.rectcell);
            // Clearing the tag and listener keeps a leftover cell from reporting a day of the
            // previous month when touched.
            table.setTag(null);
            table.setOnTouchListener(null);
            TableRow topRow = (TableRow)table.getChildAt(0);
            TableRow bottomRow = (TableRow)table.getChildAt(1);
            if(bottomRow.getChildCount()>1){
                for (int j = 1; j < bottomRow.getChildCount(); j++) {
                    bottomRow.removeViewAt(j);
                }
            }
            if(topRow.getChildCount()>1){
                for (int j = 1; j < topRow.getChildCount(); j++) {
                    topRow.removeViewAt(j);
                }
            }
        }
        for (int i:textGregIds) {
            TextView tv = (TextView) getActivity().findViewById(i);
            tv.setText("");
        }
        for (int i:textHijIds) {
            TextView tv = (TextView) getActivity().findViewById(i);
            tv.setText("");
        }
    }
    private void refreshEventsDisplay() {
        // A null adapter empties the list until displayEvents sets a new one.
        eventListView = (ListView) getActivity().findViewById(R.id.EventScroll);
        eventListView.setAdapter(null);
    }
    private void refreshPrayerTimeDisplayCells(){
        // Clears the current-waqt highlight set by displayPrayerTimes, so it does not carry over
        // to another day.
        for (int i:textPrayerTime) {
            TextView prayerTime = (TextView) getActivity().findViewById(i);
            prayerTime.setBackgroundResource(R.drawable.rectcell);
        }
        for (int i:textPrayerWaqt) {
            TextView prayerWaqt = (TextView) getActivity().findViewById(i);
            prayerWaqt.setBackgroundResource(R.drawable.rectcell);
        }
    }
    private void setListeners() {

        // Swipes on the grid: right shows the previous month, left the next, and up or down return
        // to the current month.
        final View globalParent = getActivity().findViewById(R.id.tableLayout1);
        globalParent.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {

            public void onSwipeTop() {
                displayCurrentMonthCalendar();
            }
            public void onSwipeRight() {
                displayPreviousMonthCalendar();
            }
            public void onSwipeLeft() {
                displayNextMonthCalendar();
            }
            public void onSwipeBottom() {
                displayCurrentMonthCalendar();
            }

        });

        TextView textGreg = (TextView) getActivity().findViewById(
                R.id.textGreg);
        // Both month headers open the same month/year picker.
        textGreg.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                customDatePicker().show();
            }
        });
        getActivity().findViewById(R.id.textHij).setOnClickListener(
                new View.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View v) {
                        customDatePicker().show();
                    }
                });
        Button tb =  (Button)getActivity().findViewById(R.id.textToday);
        tb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTodayClicked(v);
            }
        });
    }

    private void showWeatherDetails() {
        // onActivityResult has no branch for this code; onResume redraws when the screen returns.
        Intent i = new Intent(getActivity(), WeatherDetailsActivity.class);
        startActivityForResult(i, MENU_WEATHER_DETAILS);
    }

    private void refreshView(){
        // Each redraw path calls this before displayCalendar, because displayCalendar only
        // overwrites the cells of days in the new month.
        refreshCalendarCells();
        refreshEventsDisplay();
        refreshPrayerTimeDisplayCells();
    }
    // the callback received when the user "sets" the date in the dialog
    private int mYear,mMonth,mDay;
    protected void updateDate(){
        // Goes through the range check, so a picked month outside April 1937 to November 2077 only
        // shows a toast.
        displaySpecifiedMonthYearCalendar(mMonth,mYear);
    }
    private DatePickerDialog.OnDateSetListener mDateSetListner =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateDate();
                }
            };
    /**
     * The picker opens on the displayed month. Through reflection, the private day spinner inside
     * the dialog's DatePicker is hidden so only month and year can be chosen. If a field name is
     * missing the loops match nothing, and any reflection exception is swallowed, so the dialog
     * still opens with the day field visible.
     */
    private DatePickerDialog customDatePicker(){

        // currentDisplayedCal is the 1st after every draw, so mDay is 1 here.
        mYear = currentDisplayedCal.get(Calendar.YEAR);
        mMonth = currentDisplayedCal.get(Calendar.MONTH);
        mDay = currentDisplayedCal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dpd = new DatePickerDialog(getActivity(),mDateSetListner, mYear, mMonth, mDay);
        try {
            Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();
            for (Field datePickerDialogField : datePickerDialogFields) {
                if (datePickerDialogField.getName().equals("mDatePicker")) {
                    datePickerDialogField.setAccessible(true);
                    DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);
                    // Fields are read from the declared DatePicker type of the dialog field, not
                    // from the runtime class of the picker.
                    Field datePickerFields[] = datePickerDialogField.getType().getDeclaredFields();
                    for (Field datePickerField : datePickerFields) {
                        if ("mDayPicker".equals(datePickerField.getName()) || "mDaySpinner".equals(datePickerField.getName())) {
                            datePickerField.setAccessible(true);
                            Object dayPicker = datePickerField.get(datePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        catch(Exception ex){
        }
        return dpd;
    }
    // calendar display methods
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    void displayNextMonthCalendar(){

        // At year 2077 month 10 the toast shows and the month stays. Below that, Calendar.add
        // rolls the year, so December plus one gives January of the next year.
        int year = currentDisplayedCal.get(Calendar.YEAR);
        int month = currentDisplayedCal.get(Calendar.MONTH);

        if((year>MAX_YEAR_RANGE)
                ||((year==MAX_YEAR_RANGE)&&(month>=MAX_MONTH_RANGE))){
            Toast.makeText(getActivity()
                    , R.string.calendar_range_msg
                    , Toast.LENGTH_LONG).show();
            return;
        }
        currentDisplayedCal.add(Calendar.MONTH, 1);
        refreshView();
        displayCalendar();
    }

    /**
     * month is zero-based. Setting MONTH before YEAR is safe because the day is already 1, so no
     * day overflows into the following month.
     */
    void displaySpecifiedMonthYearCalendar(int month, int year) {
        if((year<MIN_YEAR_RANGE)
                ||((year==MIN_YEAR_RANGE)&&(month<MIN_MONTH_RANGE))
                ||(year>MAX_YEAR_RANGE)
                ||((year==MAX_YEAR_RANGE)&&(month>MAX_MONTH_RANGE)))

            Toast.makeText(getActivity()
                    , R.string.calendar_range_msg
                    , Toast.LENGTH_LONG).show();
        else {
            currentDisplayedCal.set(Calendar.MONTH, month);
            currentDisplayedCal.set(Calendar.YEAR, year);
            refreshView();
            displayCalendar();
        }
    }

    public void onTodayClicked(View view){
        displayCurrentMonthCalendar();
    }
    void displayCurrentMonthCalendar(){
        // Null makes displayCalendar rebuild from the current time.
        currentDisplayedCal = null;
        refreshView();
        displayCalendar();
    }

    void displayPreviousMonthCalendar(){
        // At year 1937 month 3 the toast shows; otherwise one month back, with January going to
        // December of the previous year.
        int year = currentDisplayedCal.get(Calendar.YEAR);
        int month = currentDisplayedCal.get(Calendar.MONTH);
        if((year<MIN_YEAR_RANGE)
                ||((year==MIN_YEAR_RANGE)&&(month<=MIN_MONTH_RANGE))) {
            Toast.makeText(getActivity()
                    , R.string.calendar_range_msg
                    , Toast.LENGTH_LONG).show();
            return;
        }
        currentDisplayedCal.add(Calendar.MONTH, -1);
        previousCellHolder = null;
        refreshView();
        displayCalendar();
    }

    /**
     * Walks currentDisplayedCal one day at a time from the 1st until it reaches the next month's
     * 1st. Each day fills the cell at index DAY_OF_WEEK(1st) - 1 plus the day offset, wrapping
     * from 35 to 0. Example: a 31-day month starting on Saturday puts day 1 at index 6 and day 30
     * at index 35, which wraps to 0, and day 31 at index 1. Afterwards the calendar steps back to
     * the 1st, and the detail panel shows today or the 1st.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    void displayCalendar() {

        Calendar cal = Calendar.getInstance();
        CellHolder todaysCellHolder = null;
        if(currentDisplayedCal==null) {
            currentDisplayedCal = (Calendar)cal.clone();
        }
        // Reset so the highLightCell call at the end does not restore a background in a cell from
        // the previous layout.
        previousCellHolder = null;
        int month = currentDisplayedCal.get(Calendar.MONTH);
        int year = currentDisplayedCal.get(Calendar.YEAR);

        TextView tv = (TextView) getActivity().findViewById(R.id.textGreg);
        TextView textHij = (TextView) getActivity().findViewById(R.id.textHij);
        Button tb =  (Button)getActivity().findViewById(R.id.textToday);
        // The button always shows today's day number, whatever month is displayed.
        tb.setText(""+cal.get(Calendar.DAY_OF_MONTH));
        tv.setText(CalendarUtil.getLocalizedGregorianMonthName(CalendarUtil.MONTHS[month],getActivity()) + " " + year);
        // The bitwise & evaluates both comparisons; for booleans the result equals &&.
        boolean isCurrentMonth = cal.get(Calendar.MONTH) == currentDisplayedCal.get(Calendar.MONTH)
                & cal.get(Calendar.YEAR) == currentDisplayedCal.get(Calendar.YEAR);
        if(isCurrentMonth) {
            tv.setTypeface(null, Typeface.BOLD);
            textHij.setTypeface(null, Typeface.BOLD);
        }
        else{
            tv.setTypeface(null, Typeface.NORMAL);
            textHij.setTypeface(null, Typeface.NORMAL);
        }

        // The 1st is set before cloning. startCal is midnight of the 1st and serves as the start
        // of the month's event query.
        currentDisplayedCal.set(Calendar.DAY_OF_MONTH, 1);
        // reset time to 00:00:00
        Calendar startCal = (Calendar)currentDisplayedCal.clone();
        startCal.set(Calendar.HOUR_OF_DAY,0);
        startCal.set(Calendar.MINUTE,0);
        startCal.set(Calendar.SECOND,0);
        startCal.set(Calendar.MILLISECOND,0);
        // Events load only on API 14 or later with READ_CALENDAR granted.
        boolean importGrantedAndroidJB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        if (importGrantedAndroidJB) {
            CalendarUtil.loadCalendars(getActivity());
            monthlyEvents = CalendarUtil.loadMonthlyEventInstances(startCal,
                    getActivity());

        }


        // DAY_OF_WEEK is 1 for Sunday, so a month starting on Sunday begins in cell 0.
        int cellIndex = currentDisplayedCal.get(Calendar.DAY_OF_WEEK) -1 ;
        String hijDaysStr = "",hijMonths = "";
        TableLayout table;
        do {
            // populate gregorian date
            tv = (TextView)getActivity().findViewById(textGregIds[cellIndex]);
            int gregdayOfMonth = currentDisplayedCal.get(Calendar.DAY_OF_MONTH);
            // Single digits get a leading space, so 5 shows as " 5" and lines up with two-digit
            // days.
            if(gregdayOfMonth<10) {
                tv.setText(" "+gregdayOfMonth);
            }
            else{
                tv.setText(""+gregdayOfMonth);
            }

            // populate hijri date
            tv = (TextView)getActivity().findViewById(textHijIds[cellIndex]);
            // The date is shifted by the user's day correction before conversion. This loop reads
            // index 1 of the result as the Hijri day, index 2 as the index into
            // HijriCalendar.MONTHS, and index 3 as the value listed in the header before the H
            // suffix.
            Calendar correctedCal = getCorrectedCalendar(currentDisplayedCal);
            int hijiVal[] = HijriCalendar.ummalQuraCalendar(correctedCal);
            int hijriDayOfMonth = hijiVal[1];
            if(hijriDayOfMonth<10) {
                tv.setText(" "+hijriDayOfMonth);
            }
            else {
                tv.setText(""+ hijriDayOfMonth);
            }
            // Events for the day are chosen from Hijri day and month plus the Gregorian date, out
            // of monthlyEvents.
            List<Event> dayEvents = CalendarUtil.getEvents(hijiVal[1], hijiVal[2],
                    currentDisplayedCal,monthlyEvents,getActivity());

            table = (TableLayout)getActivity().findViewById(tableRowLayouts[cellIndex]);
            addEventMarkers(dayEvents, table);
            // The CellHolder travels as the cell's tag, and the touch listener reads it back. Each
            // cell gets a fresh holder on every draw.
            CellHolder cellHolder = new CellHolder();
            cellHolder.setCellIndex(cellIndex);
            // The 1st of the month is the default detail day, so months other than the current one
            // open on the 1st's prayer times and events.
            if (gregdayOfMonth == 1) {
                todaysCellHolder = cellHolder;
            }
            if(dayEvents!=null && dayEvents.size()>0) {

                cellHolder.setEvents(dayEvents);
            }

            // Today's cell gets the highlighted background and becomes the detail day, replacing
            // the 1st.
            if((cal.get(Calendar.DAY_OF_MONTH) == currentDisplayedCal.get(Calendar.DAY_OF_MONTH))
                    & (cal.get(Calendar.MONTH) == currentDisplayedCal.get(Calendar.MONTH))
                    & (cal.get(Calendar.YEAR) == currentDisplayedCal.get(Calendar.YEAR))){
                table.setBackgroundResource(R.drawable.rectcellhighlightchoc);
                cellHolder.setCurrentDate(true);
                todaysCellHolder = cellHolder;
            }
            cellHolder.setGregorianDayOfMonth(gregdayOfMonth);
            cellHolder.setHijriDayOfMonth(hijriDayOfMonth);
            cellHolder.setHijriMonth(hijiVal[2]);
            // The day's time in millis. It carries the time of day the calendar was cloned at, and
            // startNewEvent uses it as the event start.
            cellHolder.setTime(currentDisplayedCal.getTimeInMillis());
            table.setTag(cellHolder);
            // add event listener
            table.setOnTouchListener(new View.OnTouchListener() {

                // Returning false leaves the touch unconsumed, so the swipe listener on the
                // enclosing grid still receives the gesture.
                public boolean onTouch(View view, MotionEvent event) {
                    // highlight the selected date and show its details
                    CellHolder cellHolder = (CellHolder)view.getTag();
                    highLightCell(cellHolder);
                    displayEvents(cellHolder.getEvents());

                    displayPrayerTimes(cellHolder.getGregorianDayOfMonth(), cellHolder.getHijriDayOfMonth(), cellHolder.getHijriMonth(), cellHolder.isCurrentDate());

                    return false;
                }
            });
            //populate hijiri calendar header
            if("".equals(hijDaysStr))
                hijDaysStr += hijiVal[3];
            else if((hijiVal[2] == 1)&!(hijDaysStr.equals(""+hijiVal[3])) &&(!hijDaysStr.contains("-")))
                hijDaysStr +="-"+hijiVal[3];
            // Month names: the first day's Hijri month, then another "-Name" on each Hijri day 1.
            // A Gregorian month spanning two Hijri months gives "A-B".
            if("".equals(hijMonths))
                hijMonths += CalendarUtil.getLocalizedHijriMonthName(HijriCalendar.MONTHS[hijiVal[2]],getActivity());
            else if(hijiVal[1] == 1)
                hijMonths +="-"+CalendarUtil.getLocalizedHijriMonthName(HijriCalendar.MONTHS[hijiVal[2]],getActivity());

            // The loop ends on reaching the next month's 1st; the wrap keeps the index within the
            // 35 cells.
            currentDisplayedCal.add(Calendar.DAY_OF_YEAR,1);
            cellIndex++;
            if(cellIndex==35)
                cellIndex = 0;
        } while (currentDisplayedCal.get(Calendar.DAY_OF_MONTH) != 1);

        //to get the header correct
        textHij.setText(hijMonths+" "+hijDaysStr+getString(R.string.H));
        // Steps back to the 1st of the displayed month, which navigation, the picker and
        // displayPrayerTimes read.
        currentDisplayedCal.add(Calendar.MONTH,-1);
        displayPrayerTimes(todaysCellHolder.getGregorianDayOfMonth(), todaysCellHolder.getHijriDayOfMonth(), todaysCellHolder.getHijriMonth(), todaysCellHolder.isCurrentDate());
        displayEvents(todaysCellHolder.getEvents());
        highLightCell(todaysCellHolder);
    }

    /**
     * Gives the chosen cell the pressed-style background, keeping the today variant for today, and
     * returns the previously chosen cell to its plain or today background. Choosing the same cell
     * twice restores nothing.
     */
    public void highLightCell(CellHolder cellHolder) {
        View table = getActivity().findViewById(tableRowLayouts[cellHolder.getCellIndex()]);
        if (cellHolder.isCurrentDate()) {
            table.setBackgroundResource(R.drawable.rectcellhighlightchocp);
        } else {
            table.setBackgroundResource(R.drawable.rectcellp);
        }
        if(previousCellHolder!=null && (previousCellHolder.getCellIndex() != cellHolder.getCellIndex())){
            View prevTable = getActivity().findViewById(tableRowLayouts[previousCellHolder.getCellIndex()]);

            if (previousCellHolder.isCurrentDate()) {
                prevTable.setBackgroundResource(R.drawable.rectcellhighlightchoc);
            } else {
                prevTable.setBackgroundResource(R.drawable.rectcell);
            }
        }
        previousCellHolder = cellHolder;
    }

    private void addEventMarkers(List<Event> dayEvents, TableLayout table) {
        TableRow titleRow = (TableRow)table.getChildAt(0);
        TableRow hjRow = (TableRow)table.getChildAt(1);
        final float scale = this.getActivity().getResources().getDisplayMetrics().density;
        // Markers are 20 by 7 dp, rounded to pixels. At density 2.0 that is 40 px by 14 px: 40.5
        // and 14.5 truncate down.
        int pixels = (int) (20 * scale + 0.5f);
        int pixels7 = (int) (7 * scale + 0.5f);
        // Every draw inserts a blank view at index 1 of both rows, after the extra children have
        // been removed. It is colored only when a matching event exists, so each marker slot keeps
        // a fixed size.
        View holiday= new View(this.getActivity());
        if(hjRow.getChildCount()>1) {
            for (int j = 1; j < hjRow.getChildCount(); j++) {
                hjRow.removeViewAt(j);
            }
        }
        hjRow.addView(holiday, 1);
        TableRow.LayoutParams params2 = new TableRow.LayoutParams(pixels, pixels7);
        params2.gravity = Gravity.CENTER;
        holiday.setLayoutParams(params2);

        View event= new View(this.getActivity());
        if(titleRow.getChildCount()>1) {
            for (int j = 1; j < titleRow.getChildCount(); j++) {
                titleRow.removeViewAt(j);
            }
        }
        titleRow.addView(event, 1);
        TableRow.LayoutParams params = new TableRow.LayoutParams(pixels, pixels7);
        params.gravity = Gravity.CENTER;
        event.setLayoutParams(params);

        // The first Islamic event colors the holiday marker. The first other event colors the top
        // marker with its own color, else its calendar's color, else the drawable's default.
        if(dayEvents!=null && dayEvents.size()>0) {
            Event hj = null,dbEvent = null;
            for (Event ev:dayEvents) {
                if(ev.isIslamicEvent()){
                    hj = ev;
                    break;
                }
            }
            for (Event ev:dayEvents) {
                if(!ev.isIslamicEvent()){
                    dbEvent = ev;
                    break;
                }
            }

            if(hj!=null){
                // mutate() gives this view its own drawable state, so setting the color does not
                // recolor other views that use the same drawable resource.
                holiday.setBackgroundResource(R.drawable.calendar_event_color_rectcell);
                ((GradientDrawable)holiday.getBackground().mutate()).setColor(Color.parseColor("#008000"));//green for holiday
            }
            if(dbEvent!=null){
                event.setBackgroundResource(R.drawable.calendar_event_color_rectcell);
                // Also mutated so each cell's marker color is independent of the others.
                GradientDrawable gd = (GradientDrawable)event.getBackground().mutate();
                if(dbEvent.getEventColor()!=0) {
                    gd.setColor(dbEvent.getEventColor());
                }else if(dbEvent.getCalendarColor()!=0){
                    gd.setColor(dbEvent.getCalendarColor());
                }
            }
        }
    }
    /**
     * hijriDayOfMonth selects MOON_PHASES[day - 1], so day 1 reads entry 0. It must be at least 1
     * and within that array's length.
     */
    private void displayPrayerTimes(int gregorianDayOfMonth,
                                    int hijriDayOfMonth, int hijriMonth, boolean showCurrentWaqt) {
        TextView dateHeader = (TextView) getActivity().findViewById(R.id.PrayerTimeDayHeader);
        TextView moonPhase = (TextView) getActivity().findViewById(R.id.moon_phase);
        moonPhase.setText(getActivity().getString(CalendarUtil.MOON_PHASES[hijriDayOfMonth - 1]));
        TextView locationHeader = (TextView) getActivity().findViewById(R.id.PrayerTimeLocationHeader);
        View parent = getActivity().findViewById(R.id.PrayerTimeDetails);
        Calendar cal;

        String time_format = CalendarUtil.getPreferenceValue(getActivity(),
                "time_format");
        // currentDisplayedCal is the 1st of the displayed month whenever this runs, so setting the
        // day gives the chosen date in that month.
        if (currentDisplayedCal != null) {

            cal = (Calendar) currentDisplayedCal.clone();
            cal.set(Calendar.DAY_OF_MONTH, gregorianDayOfMonth);

        } else {
            cal = Calendar.getInstance();
        }
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK - 1 indexes WEEKDAYS starting from Sunday. The header reads as weekday,
        // Gregorian month and day, a slash, then Hijri month and day.
        String dateHeaderText = CalendarUtil.getLocalizedDayName(CalendarUtil.WEEKDAYS[dow - 1], getActivity());
        dateHeaderText += " " + CalendarUtil.getLocalizedGregorianMonthName(CalendarUtil.MONTHS[cal.get(Calendar.MONTH)],getActivity()) + " " + (gregorianDayOfMonth) + "/" + CalendarUtil.getLocalizedHijriMonthName(HijriCalendar.MONTHS[hijriMonth],getActivity()) + " "
                + hijriDayOfMonth;

        dateHeader.setText(dateHeaderText);
        if (showCurrentWaqt) {
            dateHeader.setTypeface(null, Typeface.BOLD);
        } else {
            dateHeader.setTypeface(null, Typeface.NORMAL);
        }
        boolean hidePrayerTime = CalendarUtil
                .isPrayerTimeSectionHidden(getActivity());
        // When the section is hidden, the location header stays visible only if a location exists,
        // and no prayer times are computed.
        if (hidePrayerTime) {
            if (!CalendarUtil.isLocationInitialized(getActivity())) {
                locationHeader.setVisibility(View.GONE);
            }
            parent.setVisibility(View.GONE);
            return;
        } else {
            // show location
            locationHeader.setVisibility(View.VISIBLE);
            parent.setVisibility(View.VISIBLE);
        }

        locationHeader.setText(CalendarUtil.getLocation(getActivity()));
        // Tapping the location header opens the menu to detect, search or pick a recent location.
        locationHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchLocationUpdateDialog();
            }
        });
        // Without a stored location the panel is visible but the times are not filled in.
        if (CalendarUtil.isLocationInitialized(getActivity())) {

            SGPrayTime pt = SGPrayTime.newInstance();
            ArrayList<String> prayerTms = CalendarUtil.getPrayerTimes(
                    getActivity(), pt, cal, time_format);
            // At least seven times are needed. Removing entry 4 leaves six for the six views: from
            // seven entries, 0, 1, 2, 3, 5 and 6 are shown in that order.
            if (prayerTms == null || prayerTms.size() < 7){
                return;
            }
            prayerTms.remove(4);
            Iterator<String> it = prayerTms.iterator();
            for (int prayTmView : textPrayerTime) {
                TextView tv = (TextView) getActivity().findViewById(prayTmView);
                String tv_time = it.next();

                // A parent tagged "layout-small" drops the am/pm suffix, so "5:30 am" shows as
                // "5:30". Other layouts get the localized time.
                if(parent.getTag()!=null && "layout-small".equals(parent.getTag())){
                    if(tv_time.contains(" am") || tv_time.contains(" pm")){
                        tv_time = tv_time.substring(0,tv_time.indexOf(" "));
                    }
                    tv.setText(tv_time);
                }else{
                    tv.setText(CalendarUtil.getLocalizedTime(tv_time, getActivity()));
                }

            }

            if(showCurrentWaqt){
                // The current-waqt index refers to the six-entry list after the removal, and -1
                // means none. Earlier highlights are not cleared in this branch; refreshView
                // clears them before each redraw.
                int curWaqtIndx = CalendarUtil.getPrayerTimeHolder(prayerTms, time_format).getCurrentWaqtIndex();
                if(curWaqtIndx!=-1){
                    int prayTmIds = textPrayerTime[curWaqtIndx];
                    int prayingnIds = textPrayerWaqt[curWaqtIndx];
                    TextView tvTime = (TextView) getActivity().findViewById(
                            prayTmIds);
                    TextView tvWaqt = (TextView) getActivity().findViewById(
                            prayingnIds);
                    tvTime.setBackgroundResource(R.drawable.rectcellhighlightchoc);
                    tvWaqt.setBackgroundResource(R.drawable.rectcellhighlightchoc);
                }

            }
            else{
                // On any day other than today, all prayer cells return to the plain background.
                for (int prayTmView : textPrayerTime) {
                    TextView tvTime = (TextView) getActivity().findViewById(
                            prayTmView);
                    tvTime.setBackgroundResource(R.drawable.rectcell);
                }
                for (int prayingnIds : textPrayerWaqt) {
                    TextView tvWaqt = (TextView) getActivity().findViewById(
                            prayingnIds);
                    tvWaqt.setBackgroundResource(R.drawable.rectcell);
                }

            }


        }
    }
    ListView eventListView;
    /**
     * A null or empty list sets a null adapter, which empties the view. On click the Event is read
     * from the tag of the row's second child. Only events with an id that are not read-only open
     * the provider's viewer.
     */
    public void displayEvents(List<Event> events){
        eventListView = (ListView) getActivity().findViewById(R.id.EventScroll);
        EventsListAdapter eventAdapter = null;
        if(events!=null && events.size()>0) {
            eventAdapter = new EventsListAdapter(getActivity(),events);
        }
        eventListView.setAdapter(eventAdapter);
        AdapterView.OnItemClickListener eventItemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinearLayout ll = (LinearLayout)view;
                TextView tv = (TextView)ll.getChildAt(1);
                Event event = (Event)tv.getTag();
                if (event.getId() != null && !event.isReadOnly()) {
                    viewEvent(event);
                }
            }
        };
        eventListView.setOnItemClickListener(eventItemClickListener);
    }
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void viewEvent(Event event) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
        builder.appendPath(event.getId());
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getDtstart());
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getDtend());
        intent.setData(builder.build());
        final PackageManager packageManager = getActivity()
                .getPackageManager();
        List<?> list = packageManager.queryIntentActivities(intent,
                0);

        if(list.size()>0){
            startActivityForResult(intent,MENU_CALENDAR_VIEW_EVENT);
        }else{
            // don't allow edit event if no apps to support
            return;
        }
    }
    /**
     * Created in onActivityCreated when permission is granted, or lazily by initializeLocation.
     */
    LocationManager locationManager=null;
    String locationProvider = null;
    /**
     * Item 0 detects the device location, 1 searches by city name, and 2 lists recent locations.
     * The order of R.array.LocationUpdateMenu must match these indexes.
     */
    public void launchLocationUpdateDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.update_location_title).setItems(
                R.array.LocationUpdateMenu,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            LocationUpdateTask task = new LocationUpdateTask(getActivity(), false);
                            task.execute();

                        } else if (which == 1) {
                            launchSearchLocationDialog();
                        } else if (which == 2) {
                            final String[] recentLocations = CalendarUtil
                                    .getRecentLocationsLong(getActivity());
                            if (recentLocations != null) {
                                AlertDialog.Builder adb = new AlertDialog.Builder(
                                        getActivity());
                                adb.setTitle(R.string.recent_locations_title)
                                        .setItems(recentLocations,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {

                                                        // updateLocation reports whether anything changed;
                                                        // only then are notifications rescheduled and the
                                                        // screen and weather redrawn.
                                                        String addr = recentLocations[which];
                                                        boolean changed = CalendarUtil
                                                                .updateLocation(
                                                                        getActivity(),
                                                                        which,
                                                                        addr);
                                                        if (changed) {

                                                            CalendarUtil
                                                                    .reScheduleNotification(
                                                                            getActivity(),
                                                                            prayerTimeNotifyService);
                                                            showUserSettings();
                                                            refreshWeatherDetails();
                                                        }
                                                    }

                                                });
                                adb.show();
                            } else {
                                // A null recent list shows a toast instead of an empty dialog.
                                Toast.makeText(
                                        getActivity(),
                                        R.string.no_recent_locations_found,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                });
        adb.show();

    }

    private void launchSearchLocationDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.search_by_city_name_title);
        alert.setMessage(R.string.city_name_msg);

        // The typed city text goes to the search task as params[0]; it is not checked, so an empty
        // string is searched too.
        final EditText input = new EditText(getActivity());
        alert.setView(input);

        alert.setPositiveButton(R.string.search_by_city_name_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                LocationSearchUpdateTask task = new LocationSearchUpdateTask(getActivity());
                task.execute(value);

            }
        });

        alert.setNegativeButton(R.string.search_by_city_name_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }
    /**
     * Runs initializeLocation off the main thread because geocoding can block. User-started runs
     * show a cancelable progress dialog and wait two seconds first; startup runs show no dialog
     * and do not wait.
     */
    class LocationUpdateTask extends AsyncTask<String, Void, Boolean> {
        ProgressDialog ringProgressDialog;
        boolean onCreateCall = false;
        public LocationUpdateTask(Context context, boolean onCreateCall) {
            super();
            this.onCreateCall = onCreateCall;
            if(!onCreateCall) {
                ringProgressDialog = new ProgressDialog(context);
                ringProgressDialog.setCancelable(true);
                ringProgressDialog.setMessage(getString(R.string.updating_location));
                ringProgressDialog.setIndeterminate(true);
            }
        }
        @Override
        protected void onPreExecute() {
            if(!onCreateCall && ringProgressDialog!=null)
                ringProgressDialog.show();
        }
        @Override
        protected Boolean doInBackground(String... params) {
            if(!onCreateCall)
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    //nothing to worry about
                }
            boolean result = initializeLocation();
            return result;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // On success the screen and weather are redrawn. A startup failure with no stored
            // location opens the location-settings prompt; any other failure shows a toast.
            if (result) {
                showUserSettings();
                refreshWeatherDetails();
            } else {
                if(onCreateCall && !CalendarUtil.isLocationInitialized(getActivity())){
                    alertLocationSettings();
                }else{
                    Toast.makeText(getActivity(), R.string.could_not_update_location, Toast.LENGTH_LONG)
                            .show();
                }
            }
            if(!onCreateCall && ringProgressDialog!=null)
                ringProgressDialog.dismiss();
        }
    }
    /**
     * Stores a city-search result. Address.getLatitude and getLongitude throw
     * IllegalStateException when no coordinates are set, which returns false. Unlike the
     * no-argument overload, it does not reset the calculation method or notification defaults.
     */
    private boolean initializeLocation(android.location.Address address) {
        boolean succ = false;
        try{
            double latitude = address.getLatitude();
            double longitude = address.getLongitude();
            String addr = CalendarUtil.getLocationString(latitude, longitude,
                    address.getLocality(), address.getAdminArea(),
                    address.getCountryName(), getActivity());
            String locLong = CalendarUtil.getLocationStringLong(latitude,
                    longitude, address.getLocality(), address.getAdminArea(),
                    address.getCountryName(), getActivity());

            CalendarUtil.storeRecentLocations(getActivity(), addr, locLong,
                    latitude, longitude);

            CalendarUtil.setLocation(getActivity(), addr, locLong);
            CalendarUtil.setLatitude(getActivity(), latitude);
            CalendarUtil.setLongitude(getActivity(), longitude);
            CalendarUtil.setLocationInitialized(getActivity(), true);
            CalendarUtil
                    .reScheduleNotification(getActivity(), prayerTimeNotifyService);
            succ = true;
        }catch (IllegalStateException e){
            succ = false;
        }

        return succ;
    }
    /**
     * Uses the last known location, network first then GPS, and never asks for a fresh fix.
     * Returns false without a context, without permission, without a manager, or when no location
     * is known. Unlike onLocationChanged, it overwrites an existing location even with coordinates
     * only and does not skip an unchanged place.
     */
    private boolean initializeLocation() {
        boolean succ = false;
        Context context = getActivity();

        if (context == null) {
            return succ;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return succ;
        }
        if (locationManager == null) {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);

            if (locationManager == null) {
                return succ;
            }
        }

        boolean gps_enabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Location loc = null;
        if (network_enabled == true) {
            loc = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        // GPS is consulted only when the network provider is off or has no cached fix.
        if (gps_enabled == true && loc == null) {
            loc = locationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }


        // With no cached fix anywhere, the method returns false and LocationUpdateTask reports
        // failure.
        if (loc != null) {

            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            Geocoder geoCoder;

            geoCoder = new Geocoder(context, Locale.getDefault());

            List<Address> addresses = null;
            try {
                addresses = geoCoder.getFromLocation(
                        latitude, longitude, 2);
            } catch (IOException e) {
                // nothing to do, just proceed
            }

            String addr = "", locLong = "";
            String countryCode = null;
            if (addresses == null || addresses.size() <= 0) {

                addr = CalendarUtil.getLocationStr(latitude, longitude,
                        context);
                locLong = addr;
            } else {
                Address adr = addresses.get(0);
                String city = adr.getLocality();
                String country = adr.getCountryName();
                countryCode = adr.getCountryCode();

                if (country == null) {
                    country = countryCode;
                }
                String area = adr.getAdminArea();
                if (city == null) {
                    // use a higher granularity, as backup
                    city = addresses.size() > 1 ? addresses.get(1).getLocality()
                            : null;
                    if (city == null) {
                        city = area;
                    }
                }
                addr = CalendarUtil.getLocationString(latitude, longitude,
                        city, area, country, context);
                locLong = CalendarUtil.getLocationStringLong(latitude,
                        longitude, city, area, country, context);

            }
            // Same storage order as onLocationChanged: recent list, strings, coordinates, flag,
            // derived defaults, then notifications.
            CalendarUtil.storeRecentLocations(context, addr, locLong,
                    latitude, longitude);
            CalendarUtil.setLocation(context, addr, locLong);
            CalendarUtil.setLatitude(context, latitude);
            CalendarUtil.setLongitude(context, longitude);
            CalendarUtil.setLocationInitialized(context, true);
            CalendarUtil.defaultCalculationMethod(context, addr, countryCode);
            CalendarUtil.defaultPrayerTimeNotification(context);
            CalendarUtil.reScheduleNotification(context, prayerTimeNotifyService);
            succ = true;
        }

        return succ;
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);

        // Settings results redraw only for the four listed response codes.
        if (request == MENU_SETTINGS) {
            if (response == Settings.HIJRI_CORRECTION) {
                showUserSettings();
            } else if (response == Settings.NOTIFICATION_ON_OFF) {
                showUserSettings();
            } else if (response == Settings.PRAYER_METHOD) {
                showUserSettings();
            } else if (response == Settings.PRAYER_TIME_ON_OFF) {
                showUserSettings();
            }
        } else if (request == DEVICE_SETTINGS) {
            // On return from the system location settings, detection is tried again with the
            // progress dialog.
            LocationUpdateTask task = new LocationUpdateTask(getActivity(), false);
            task.execute();
        } else if (request == MENU_SHARE) {
            showUserSettings();
        } else if (request == MENU_QIBLAH) {
            showUserSettings();
        } else if (request == MENU_QURANDUA || request == MENU_HADEESDUA) {
            showUserSettings();
        } else if (request == MENU_HELP) {
            showUserSettings();
        } else if (request == MENU_RATE) {
            showUserSettings();
        }


    }


    /**
     * Redraws the grid and the detail panel for the displayed month.
     */
    private void showUserSettings() {
        refreshView();
        displayCalendar();
    }

    private void showDebugDialog(String location) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Debug info");
        alert.setMessage(location);

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    public void setDaysToCorrect() {
        // Read from preferences on every call. displayCalendar converts once per day, so a 31-day
        // month reads it 31 times.
        daysToCorrect = CalendarUtil.getDaysToCorrect(getActivity());
    }

    private Calendar getCorrectedCalendar(Calendar cal) {
        setDaysToCorrect();
        return (CalendarUtil.getCorrectedCalendar(cal, daysToCorrect));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the new-event item is handled here. Other items go to the base implementation,
        // which returns false.
        switch (item.getItemId()) {

            case R.id.menu_calendar_new_event:
                this.startNewEvent();
                return true;
            // We have handled the item.
        }

        // We have not done anything. Call the parent method.
        return super.onOptionsItemSelected(item);
    }
    /*
     * create a new event
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void startNewEvent() {
        // CalendarContract requires API 14, so older versions return without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_INSERT,
                CalendarContract.Events.CONTENT_URI);

        final PackageManager packageManager = getActivity()
                .getPackageManager();
        List<?> list = packageManager.queryIntentActivities(intent,
                0);

        // The insert screen opens only if some app handles it. The start defaults to the
        // highlighted cell's time and the end to one hour later: 60 * 60000 = 3,600,000 ms.
        if (list.size() > 0) {
            if (previousCellHolder != null) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, previousCellHolder.getTime());
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, previousCellHolder
                        .getTime() + 60 * 60000);
            }
            startActivityForResult(intent, MENU_CALENDAR_NEW_EVENT);
        } else {
            Toast.makeText(getActivity(), R.string.no_calendars_found,
                    Toast.LENGTH_LONG).show();
        }
    }
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates nothing; it only removes the calendar items on versions below API 14.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && menu != null){
            if(menu.findItem(R.id.menu_select_calendars) != null)
                menu.removeItem(R.id.menu_select_calendars);
            if(menu.findItem(R.id.menu_calendar_new_event) != null)
                menu.removeItem(R.id.menu_calendar_new_event);
        }
    }
    /*
     * search for city by name and present the results to the user, or a
     * failure message if nothing was found
     */
    class LocationSearchUpdateTask extends
            AsyncTask<String, Void, List<Address>> {
        /**
         * The progress dialog is built in the constructor, so the task must be created on the main
         * thread with a live context.
         */
        ProgressDialog ringProgressDialog;

        public LocationSearchUpdateTask(Context context) {
            super();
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
        protected List<Address> doInBackground(String... params) {

            try {
                // Waits two seconds before searching, keeping the dialog up at least that long.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                //nothing to worry about
            }

            List<Address> result = CalendarUtil.searchAddress(getActivity(),
                    params[0]);
            return result;
        }

        @Override
        protected void onPostExecute(List<Address> result) {
            // Runs on the main thread; the dialog is dismissed before results or the not-found
            // toast appear.
            ringProgressDialog.dismiss();
            searchCityByNameResults(result);
        }

    }
    /**
     * The chosen label index is also used to read result, so getAddressStrArray must return one
     * string per address in the same order.
     */
    private void searchCityByNameResults(final List<Address> result) {
        if (result == null || result.size() <= 0) {
            Toast.makeText(getActivity(),
                    getString(R.string.could_not_find_city),
                    Toast.LENGTH_LONG).show();
            return;
        }

        final String[] addresses = CalendarUtil.getAddressStrArray(result);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.choose_location_title).setItems(addresses,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The success or failure toast names the chosen label either way.
                        Address addrs = result.get(which);
                        boolean updated = initializeLocation(addrs);
                        if (updated) {
                            showUserSettings();
                            refreshWeatherDetails();
                        }
                        String ret = updated ? getString(R.string.location_updated_to)
                                + addresses[which]
                                : getString(R.string.could_not_update_location_to)
                                + addresses[which];
                        Toast.makeText(getActivity(), ret,
                                Toast.LENGTH_LONG).show();
                    }

                });
        adb.show();
    }
    /**
     * Prompts only when the prayer section is shown and no location is stored. OK opens the system
     * location settings under DEVICE_SETTINGS, so onActivityResult retries detection on return.
     */
    private void alertLocationSettings() {
        boolean hidePrayerTime = CalendarUtil.isPrayerTimeSectionHidden(getActivity());
        if(!hidePrayerTime) {
            boolean locationUpdated = CalendarUtil.isLocationInitialized(getActivity());

            if (!locationUpdated) {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.error_location_title);
                alert.setMessage(R.string.error_location);
                alert.setPositiveButton(R.string.error_location_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                        final PackageManager packageManager = getActivity()
                                .getPackageManager();
                        List<?> list = packageManager.queryIntentActivities(intent,
                                0);

                        // Opens the settings only if some activity can handle that intent.
                        if(list.size() >0){
                            startActivityForResult(intent, DEVICE_SETTINGS);
                        }

                    }
                });

                alert.setNegativeButton(R.string.error_location_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                // Without this explicit call, the created dialog does not
                // come up
                alert.show();
            }

        }
    }

    /**
     * Sets the ViewConfiguration field sHasPermanentMenuKey to false through reflection, so the
     * action bar shows an overflow button even on devices with a hardware menu key. If the field
     * is missing or access fails, the exception is ignored.
     */
    private void forceMenuActionOverFlowButton() {
        try {
            ViewConfiguration config = ViewConfiguration.get(getActivity());
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void setActionBarProperties() {
        // The cast requires the host activity to be an AppCompatActivity.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();

        appCompatActivity.getSupportActionBar();
    }



}
