/*
 * Binds calendar events to list rows, each a line of text with a colour marker. Islamic events
 * show "title:description" in green with a green marker. Other events show an optional "start -
 * end" range for timed events, followed by the title, in black. Their marker takes the event
 * colour, else the calendar colour, else a resource colour. The event object is stored as the text
 * view's tag.
 */
package com.cynevel.islamiccalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynevel.islamiccalendar.calendarcontract.Event;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class EventsListAdapter extends BaseAdapter {

	private Context context; // since we implemented Baseadapter, we need context
	private List<Event> eventsListItem;

	public EventsListAdapter(Context context, List<Event> eventsListItem) {
		this.context = context;
		this.eventsListItem = eventsListItem;

	}

	@Override
	public int getCount() {
		return eventsListItem.size();
	}

	@Override
	public Object getItem(int position) {

		return eventsListItem.get(position);
	}

	@Override
	public long getItemId(int id) {

		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.calendar_list_event, null);

		}
		TextView textView = (TextView) convertView
				.findViewById(R.id.textEvent);
		View eventColorView = convertView.findViewById(R.id.calendar_event_color_rect);
		// mutate keeps this row's marker colour from leaking into other rows that share the same
		// background drawable.
		GradientDrawable drawable = (GradientDrawable)eventColorView.getBackground().mutate();
		Event event = eventsListItem.get(position);
		// Starts empty so an event with no usable times and no title ends up as blank text.
		String eventPeriod = "";
		if(event.isIslamicEvent()){
			eventPeriod = event.getTitle()+":"+event.getDescription();
			textView.setTextColor(Color.parseColor("#008000"));
			drawable.setColor(Color.parseColor("#008000"));
			
		}else{
			textView.setTextColor(Color.BLACK);
			Long startTime = event.getDtstart();
			Long endTime = event.getDtend();
			
			// A range is built only for timed events whose start and end are both present and
			// nonzero; all-day events, or ones with a missing or zero time, keep an empty period
			// and show just the title.
			if (!event.isAllDay() && startTime != null && endTime !=null && startTime != 0 && endTime != 0) {
				try{
					// The 12-hour pattern with a day-period marker turns a 14:05 start into
					// "02:05" followed by the default locale's afternoon marker.
					SimpleDateFormat dateFormat = new SimpleDateFormat(
					        "hh:mm a", Locale.getDefault());
					
					String startString = dateFormat.format(startTime);
					String endTimeString = dateFormat.format(endTime);
					eventPeriod =  startString + " - "+ endTimeString;
				}catch(IllegalArgumentException ex){
					//do nothing
				}
			}
			if(event.getTitle()!=null){
				// A colon is added only when a time range exists, so a timed event reads "09:00 AM
				// - 10:00 AM:Title" and an untimed one reads just "Title".
				if(!eventPeriod.equals("")){
					eventPeriod +=":" + event.getTitle();
				}else{
					eventPeriod = event.getTitle();
				}
			}
			// The event's own colour wins over its calendar's; if both are zero the marker gets
			// the drawable's own grey back.
			if(event.getEventColor()!=0){
				drawable.setColor(event.getEventColor());
			}else if(event.getCalendarColor()!=0){
				drawable.setColor(event.getCalendarColor());
			}else{
				drawable.setColor(context.getResources().getColor(R.color.cell_border));
			}
		}
		textView.setText(eventPeriod);
		textView.setTag(event);

		return convertView;
	}

}
