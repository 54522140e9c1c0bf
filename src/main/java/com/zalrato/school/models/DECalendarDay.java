/*
 * One calendar day and the events attached to it. It gives short month, weekday and day-of-month
 * labels for a locale, and it orders days by comparing the dates' string forms.
 */
package com.zalrato.school.models;

import android.util.SparseArray;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.util.DEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DECalendarDay implements Comparable<DECalendarDay> {
    DEDate date;
    ArrayList<DECalendarEvent> events = new ArrayList<DECalendarEvent>();

    public DECalendarDay(DEDate date) {
        this.date = date;
    }

    public DEDate getDate() {
        return date;
    }

    //
    // LOAD (Server side)  //
    //
    //  {"date":"2020-02-11"},
    public void load(JSONObject json, SparseArray<DEStudent> students) throws JSONException {
        JSONSafe jsonSafe = new JSONSafe(json);
        this.date = new DEDate(jsonSafe.getString("date"));
    }

    public String getShortMonth(Locale locale) {
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("MMM", locale);
        String mon = simpleDateformat.format(date.toCalendar().getTime());
        // Keeps at most the first three characters of the locale's short month name.
        return mon.substring(0, Math.min(3, mon.length()));
    }

    public String getShortDay(Locale locale) {
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", locale);
        String day = simpleDateformat.format(date.toCalendar().getTime());
        // Keeps the first three characters of the full weekday name, so a name shorter than three
        // throws.
        return day.substring(0, 3);
    }

    public String getDayNum(Locale locale) {
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("dd", locale);
        return simpleDateformat.format(date.toCalendar().getTime());
    }

    /**
     * Writes nothing into the given object.
     */
    public void save(JSONObject json) throws JSONException {

    }

    public void addEvent(DECalendarEvent event) {
        events.add(event);
    }

    @Override
    public int compareTo(DECalendarDay another) {
        // Orders days by string comparison of DEDate.toString values, not by calendar arithmetic.
        return date.toString().compareTo(another.date.toString());
    }

    public ArrayList<DECalendarEvent> getEvents() {
        return events;
    }

}
