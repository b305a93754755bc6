/*
 * Reads the saved theme and builds the drawer list from a string array whose positions selectItem
 * maps to screens. On a fresh start it shows the first screen. It then asks for any location,
 * calendar or storage permission not yet granted, and sets the daily notification unless that is
 * turned off. A granted permission recreates the activity, which repeats these steps. The options
 * menu opens calendar selection or Settings.
 */
package com.cynevel.islamiccalendar;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cynevel.islamiccalendar.places.PlacesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: hosts the month view and the other screens, picked from a navigation drawer.
 */
public class SliderMainActivity extends AppCompatActivity {

    /**
     * MainFragment redraws when a result with this request code comes back from Settings.
     */
    private static final int MENU_SETTINGS = 1;
    private static final int PERMISSIONS_REQUEST = 1;

    /**
     * Each permission is checked on its own, and only the ones not yet granted are asked for, all
     * in one request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CALENDAR,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private String[] drawerItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the views use it.
        String themeName = CalendarUtil.getPreferenceValue(this, "app_theme");
        // The names are exact and case-sensitive. The literal comes first, so an unset (null)
        // preference falls through to R.style.AppTheme, as does any other value.
        int theme = "Pink".equals(themeName) ? R.style.AppThemePink : "Blue".equals(themeName) ? R.style.AppThemeBlue :
                "Purple".equals(themeName) ? R.style.AppThemePurple : "Gold".equals(themeName) ? R.style.AppThemeGold : R.style.AppTheme;
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider_main);

        // Positions in this array are the cases of selectItem (0 for the month view, 1 to 5 for
        // the other screens), and the same array supplies the action bar title.
        drawerItems = getResources().getStringArray(R.array.drawer_items);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, drawerItems));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Listening to the drawer lets the toggle's home icon follow each open and close;
        // syncState in onPostCreate sets its first state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On a recreate, the fragment manager restores the shown screen from the saved state;
        // calling selectItem here would replace it with the month view.
        if (savedInstanceState == null) {
            selectItem(0);
        }
        // Runs on every create, including after recreate(), and then asks only for the permissions
        // still missing at that point.
        requestMissingPermissions();
        if (!CalendarUtil.isTurnOffNotification(this)) {
            new NotifyService().scheduleNotification(this);
        }
    }

    private void requestMissingPermissions() {
        List<String> missing = new ArrayList<String>();
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One granted permission is enough to recreate. When all are denied, or the request is
        // cancelled with an empty result array, the activity stays as it is.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                // the screens read the location and the calendars as they are created
                recreate();
                return;
            }
        }
    }

    /**
     * Any position other than 1 to 5 shows MainFragment. The position must still fall inside
     * drawerItems, because the title is read from that array.
     */
    private void selectItem(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                fragment = new QiblahFragment();
                break;
            case 2:
                fragment = new QuranDuaFragment();
                break;
            case 3:
                fragment = new HadeesDuaFragment();
                break;
            case 4:
                fragment = new PlacesFragment();
                break;
            case 5:
                fragment = new HelpFragment();
                break;
            default:
                fragment = new MainFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        drawerList.setItemChecked(position, true);
        setTitle(drawerItems[position]);
        drawerLayout.closeDrawer(drawerList);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle sees the home button first, so that tap opens or closes the drawer instead of
        // reaching the switch.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_select_calendars:
                startActivity(new Intent(this, SelectCalendarsActivity.class));
                return true;
            case R.id.menu_settings:
                // started by the shown screen, so the month view gets the result
                getSupportFragmentManager().findFragmentById(R.id.content_frame)
                        .startActivityForResult(new Intent(this, Settings.class), MENU_SETTINGS);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
