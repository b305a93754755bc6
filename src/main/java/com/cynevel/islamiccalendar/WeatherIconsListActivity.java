/*
 * Lists the weather icons using the same theme selection as the weather details screen. onCreate
 * applies the theme before inflating, then fills the list view from
 * WeatherConditionUtil.getWeatherIconList through WeatherIconListAdapter.
 */
package com.cynevel.islamiccalendar;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.cynevel.islamiccalendar.weather.WeatherConditionUtil;
import com.cynevel.islamiccalendar.weather.WeatherIconListAdapter;
import com.cynevel.islamiccalendar.weather.WeatherIconListItem;

import java.util.List;

public class WeatherIconsListActivity extends AppCompatActivity {


    ListView weatherListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unknown or missing theme names keep AppTheme; setTheme runs before super.onCreate so the
        // inflated layout uses it.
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

        setTheme(resId);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.weather_icons_layout);

        setActionBarProperties();

        List<WeatherIconListItem> iconList = WeatherConditionUtil.getWeatherIconList();

        weatherListView = (ListView) findViewById(R.id.weathericons_iconList);

        // When the list is null or empty no adapter is set, and the list view stays empty.
        if(iconList!= null && iconList.size()>0) {
            WeatherIconListAdapter adapter = new WeatherIconListAdapter(this, iconList);
            weatherListView.setAdapter(adapter);
        }


    }


    private void setActionBarProperties() {


        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);


    }

}
