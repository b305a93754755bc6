/*
 * Mutable bean for one calendar event, with plain getters and setters that neither check nor
 * convert their input. The only derived value is isReadOnly, which compares the stored access
 * level with the calendar provider's respond-access constant, so setAccessLevel must be called
 * before that answer means anything.
 */
package com.cynevel.islamiccalendar.calendarcontract;

import android.provider.CalendarContract;

public class Event {
    private String id;
    private String calendarId;
    /**
     * Start and end are boxed Longs, so they stay null until set, while the primitive fields below
     * default to 0 or false.
     */
    private Long dtstart;
    private String eventTimezone;
    private String description;
    private String title;
    private Long dtend;
    private boolean allDay;
    /**
     * Both colors are plain ints and stay 0 until set.
     */
    private int calendarColor;
    private int eventColor;
    private boolean islamicEvent;

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public int getCalendarColor() {
        return calendarColor;
    }

    public void setCalendarColor(int calendarColor) {
        this.calendarColor = calendarColor;
    }

    public int getEventColor() {
        return eventColor;
    }

    public void setEventColor(int eventColor) {
        this.eventColor = eventColor;
    }

    public boolean isIslamicEvent() {
        return islamicEvent;
    }

    public void setIslamicEvent(boolean islamicEvent) {
        this.islamicEvent = islamicEvent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public Long getDtstart() {
        return dtstart;
    }

    public void setDtstart(Long dtstart) {
        this.dtstart = dtstart;
    }

    public String getEventTimezone() {
        return eventTimezone;
    }

    public void setEventTimezone(String eventTimezone) {
        this.eventTimezone = eventTimezone;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getDtend() {
        return dtend;
    }

    public void setDtend(Long dtend) {
        this.dtend = dtend;
    }

    // Access levels below 300 (respond-only) cannot edit the event
    public boolean isReadOnly() {
        return accessLevel < CalendarContract.Calendars.CAL_ACCESS_RESPOND;
    }

    /**
     * Defaults to 0, which is below CAL_ACCESS_RESPOND, so a new Event reports read-only until
     * setAccessLevel gives it at least that level. A level equal to the constant counts as
     * editable because the test is strictly less-than.
     */
    private int accessLevel;

    public int getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }
}
