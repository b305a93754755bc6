/*
 * Plain value holder for one cell of a month view. It carries the Gregorian day, the Hijri day and
 * month, whether the cell is the current date, its event list and event key, a time value and the
 * cell's index. It has no logic of its own: other code fills it through the setters and reads it
 * back through the getters, and every field starts at Java's default until set.
 */
package com.cynevel.islamiccalendar;

import com.cynevel.islamiccalendar.calendarcontract.Event;

import java.util.List;

public class CellHolder {

	private int gregorianDayOfMonth;

	private int hijriDayOfMonth;

	private int hijriMonth;

	private boolean isCurrentDate;

	private List<Event> events;

	private String eventKey;

	private long time;
	
	private int cellIndex;


	public List<Event> getEvents() {
		return events;
	}

	public void setEvents(List<Event> events) {
		this.events = events;
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public int getGregorianDayOfMonth() {
		return gregorianDayOfMonth;
	}

	public void setGregorianDayOfMonth(int gregorianDayOfMonth) {
		this.gregorianDayOfMonth = gregorianDayOfMonth;
	}

	public int getHijriDayOfMonth() {
		return hijriDayOfMonth;
	}

	public void setHijriDayOfMonth(int hijriDayOfMonth) {
		this.hijriDayOfMonth = hijriDayOfMonth;
	}

	public int getHijriMonth() {
		return hijriMonth;
	}

	public void setHijriMonth(int hijriMonth) {
		this.hijriMonth = hijriMonth;
	}

	public boolean isCurrentDate() {
		return isCurrentDate;
	}

	public void setCurrentDate(boolean isCurrentDate) {
		this.isCurrentDate = isCurrentDate;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getCellIndex() {
		return cellIndex;
	}

	public void setCellIndex(int cellIndex) {
		this.cellIndex = cellIndex;
	}
}
