/*
 * Holds one device calendar's columns, filled one field at a time through setters. Only the id,
 * the display name and the colour can be read back; the other six fields are written and kept but
 * have no getter.
 */
package com.cynevel.islamiccalendar.calendarcontract;

/**
 * Plain holder for one device calendar, as read from CalendarContract.Calendars.
 */
public class Calendar {
    private String id;
    private String calendarDisplayName;
    private String name;
    /**
     * Holds the provider's integer flag (0 or 1) as it is, not converted to a boolean.
     */
    private int visible;
    private int calendarColor;
    private String accountName;
    private String accountType;
    private String calendarTimezone;
    private int accessLevel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCalendarDisplayName() {
        return calendarDisplayName;
    }

    public void setCalendarDisplayName(String calendarDisplayName) {
        this.calendarDisplayName = calendarDisplayName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public int getCalendarColor() {
        return calendarColor;
    }

    public void setCalendarColor(int calendarColor) {
        this.calendarColor = calendarColor;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setCalendarTimezone(String calendarTimezone) {
        this.calendarTimezone = calendarTimezone;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }
}
