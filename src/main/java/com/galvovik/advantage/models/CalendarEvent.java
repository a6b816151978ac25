/*
 * Plain holder for one calendar event's details, all kept as strings exactly as passed in, with no
 * JsonProperty names, parsing or checks.
 */
package com.galvovik.advantage.models;

public class CalendarEvent {
    public String title;
    public String description;
    public String startdate;
    public String occurrence;
    public String enddate;
    public String reminder;
    public String location;
    public String timezone;

    /**
     * Stores each argument unchanged, nulls included; date, occurrence, reminder and timezone text
     * is not checked for format.
     */
    public CalendarEvent(String _title, String _description, String _startdate, String _occurrence, String _enddate, String _reminder, String _location, String _timezone) {
        this.title = _title;
        this.description = _description;
        this.startdate = _startdate;
        this.occurrence = _occurrence;
        this.enddate = _enddate;
        this.reminder = _reminder;
        this.location = _location;
        this.timezone = _timezone;
    }
}
