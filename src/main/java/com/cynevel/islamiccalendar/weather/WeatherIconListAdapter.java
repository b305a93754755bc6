/*
 * Backs an Android list with WeatherIconListItem rows, such as the list from
 * WeatherConditionUtil.getWeatherIconList, showing each item's description and icon as text in a
 * bundled weather icon font. The list passed in is held by reference, so getCount and getView see
 * later changes made to it.
 */
package com.cynevel.islamiccalendar.weather;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynevel.islamiccalendar.R;

import java.util.List;

public class WeatherIconListAdapter extends BaseAdapter {

	private Context context;
	private List<WeatherIconListItem> weatherIconListItems;
	
	public WeatherIconListAdapter(Context context, List<WeatherIconListItem> weatherIconListItems) {
		this.context = context;
		this.weatherIconListItems = weatherIconListItems;
    }

    @Override
    public int getCount() {
        return weatherIconListItems.size();
    }

    @Override
    public Object getItem(int position) {
        return weatherIconListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    // Reuses a recycled row when the list supplies one and inflates the layout only otherwise.
	    if (convertView == null) {
	        LayoutInflater mInflater = (LayoutInflater)
	        		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = mInflater.inflate(R.layout.weather_icons_list_item, null);
	    }
	    
    	TextView txtConditionDesc = (TextView)convertView.findViewById(R.id.weathericons_item_condition);
        TextView txtConditionIcon = (TextView)convertView.findViewById(R.id.weathericons_item_icon);
        
    	// Both text views use the icon font because the icon resource is a glyph string; the font
    	// is loaded from assets again on each getView call.
    	Typeface weatherFont = Typeface.createFromAsset(context.getAssets(), "fonts/weathericons.ttf");
    	txtConditionIcon.setTypeface(weatherFont);
    	txtConditionDesc.setTypeface(weatherFont);
        
    	txtConditionDesc.setText(context.getString(weatherIconListItems.get(position).getConditionName()));
    	txtConditionIcon.setText(context.getString(weatherIconListItems.get(position).getConditionIcon()));
        
	    return convertView;
	}
}
