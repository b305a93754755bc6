/*
 * Feeds a list of device calendars to a list view, with one checkbox row per calendar. A row is
 * checked when its calendar id appears in the comma-separated "selected_calendars" default
 * preference. The row is also tagged with that id, and its colour swatch is filled with the
 * calendar's colour.
 */
package com.cynevel.islamiccalendar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.cynevel.islamiccalendar.calendarcontract.Calendar;

import java.util.List;

public class CalendarListAdapter extends BaseAdapter {

	private Context context; // since we implemented Baseadapter, we need context
	private List<Calendar> calendarListItem;

	public CalendarListAdapter(Context context, List<Calendar> calendarListItem) {
		this.context = context;
		this.calendarListItem = calendarListItem;

	}

	@Override
	public int getCount() {
		return calendarListItem.size();
	}

	@Override
	public Object getItem(int position) {

		return calendarListItem.get(position);
	}

	/**
	 * The position itself serves as the row id, so an id stays tied to a calendar only while the
	 * list order is unchanged.
	 */
	@Override
	public long getItemId(int id) {

		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.select_calendars_list_item,
					null);

		}
		Calendar calendar = calendarListItem.get(position);
		// The preference is read again on every row bind, so a change to the saved selection shows
		// on the next redraw; for example "3,7" checks only the calendars whose ids are "3" and
		// "7".
		String[] selectedCalendarsDisplay = PreferenceManager.getDefaultSharedPreferences(context).getString("selected_calendars", "").split(",");
		boolean isChecked = false;
		if(selectedCalendarsDisplay!=null){
			for(String displayCalendar : selectedCalendarsDisplay){
				if(calendar.getId().equals(displayCalendar)){
					isChecked=true;
					break;
				}
			}
		}
		
		// list item specific object
		CheckBox calendarCheckbox = ((CheckBox) convertView
				.findViewById(R.id.calendar_item));
		calendarCheckbox.setChecked(isChecked);
		calendarCheckbox.setText(calendar.getCalendarDisplayName());
		// The tag keeps the calendar id on the checkbox, so code holding only the view can recover
		// which calendar it stands for.
		calendarCheckbox.setTag(calendar.getId());
		
		View calendarColor = convertView.findViewById(R.id.calendar_color_rect);
		// mutate gives this row its own drawable state, so colouring one swatch does not recolour
		// other rows that share the same background resource.
		GradientDrawable drawable = (GradientDrawable)calendarColor.getBackground().mutate();
		drawable.setColor(calendar.getCalendarColor());
		

		return convertView;
	}

}
