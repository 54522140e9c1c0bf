/*
 * Represents a week between two inclusive dates, together with the calendar days in it that hold
 * events. checkAndAddEvent spreads an event over each of its days inside the week, creating days
 * on demand through getDay, then sorts the days. checkAndRemoveEvent takes the event out again and
 * drops days that end up with no events. Both methods, and contains, compare dates by their DEDate
 * string text. getMonthSeparatorDate and isMonthEnd tell whether the day after the week falls in a
 * different month from the week's first day.
 */
package com.zalrato.school.models;

import com.zalrato.common.util.DEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

public class DECalendarWeek {
    DEDate fromDate;
    DEDate toDate;
    ArrayList<DECalendarDay> days = new ArrayList<>();

    public DECalendarWeek(DEDate fromDate, DEDate toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public ArrayList<DECalendarDay> getDays() {
        return days;
    }

    public DEDate getFromDate() {
        return fromDate;
    }

    public DEDate getToDate() {
        return toDate;
    }

    /**
     * Only the localized month names are compared, not the years, so the choice of format depends
     * on the two month names alone.
     */
    public String getFormatedText(Locale locale) {
        SimpleDateFormat dayDateFormat = new SimpleDateFormat("d", locale);
        SimpleDateFormat monthDateFormat = new SimpleDateFormat("MMMM", locale);

        String fromDay = dayDateFormat.format(fromDate.toCalendar().getTime());
        String fromMonth = monthDateFormat.format(fromDate.toCalendar().getTime());

        String toDay = dayDateFormat.format(toDate.toCalendar().getTime());
        String toMonth = monthDateFormat.format(toDate.toCalendar().getTime());

        if (fromMonth.equals(toMonth)) {
            // Month names are cut to at most three letters, e.g. "3 - 9 Mar" or "28 Feb - 6 Mar".
            return String.format("%s - %s %s", fromDay, toDay, fromMonth.substring(0, Math.min(3, fromMonth.length())));
        } else {
            return String.format("%s %s - %s %s", fromDay, fromMonth.substring(0, Math.min(3, fromMonth.length())), toDay, toMonth.substring(0, Math.min(3, toMonth.length())));
        }
    }

    /**
     * Returns the day after toDate, with Calendar.add rolling over month and year; for example, a
     * week ending on 31 Jan gives 1 Feb.
     */
    public DEDate getMonthSeparatorDate() {
        Calendar calendar = toDate.toCalendar();
        calendar.add(Calendar.DATE, 1);
        return new DEDate(calendar);
    }

    public boolean isMonthEnd() {
        // For a week from 25 to 31 Jan the separator is 1 Feb, so this is true. For a week from 3
        // to 9 Mar the separator is 10 Mar, so this is false.
        return this.fromDate.getMonth() != getMonthSeparatorDate().getMonth();
    }

    /**
     * Days are matched by their date string, and if several match, the last one wins. A missing
     * day is created and appended out of order, and checkAndAddEvent sorts the list afterwards.
     */
    private DECalendarDay getDay(DEDate date) {
        DECalendarDay calendarDay = null;
        for (DECalendarDay day : days) {
            if (day.date.toString().equals(date.toString()))
                calendarDay = day;
        }

        if (calendarDay == null) {
            calendarDay = new DECalendarDay(date);
            days.add(calendarDay);
        }

        return calendarDay;
    }

    /**
     * Returns the first event with this id found in any day, or null when no day holds it.
     */
    private DECalendarEvent getEventWithId(int idEvent) {
        for (DECalendarDay day : days) {
            for (DECalendarEvent event : day.getEvents()) {
                if (event.getIdEvent() == idEvent) {
                    return event;
                }
            }
        }

        return null;
    }

    /**
     * Dates are compared as DEDate strings, so this relies on that text sorting chronologically.
     * Only a week overlapping the event's dates is searched.
     */
    public void checkAndRemoveEvent(DECalendarEvent event) {
        String sDate = event.getStartDate().toString(), sEDate = event.getEndDate().toString(), sWeekFirstDate = fromDate.toString(), sWeekLastDate = toDate.toString();

        if (sEDate.compareTo(sWeekFirstDate) >= 0 && sDate.compareTo(sWeekLastDate) <= 0) {
            // The loops run backwards so that removing event j or day k does not shift entries not
            // yet visited. At most one matching event is removed per day. Any day left empty is
            // dropped, even if it never held this event.
            for (int k = days.size() - 1; k >= 0; k--) {
                DECalendarDay day = days.get(k);
                for (int j = day.getEvents().size() - 1; j >= 0; j--) {
                    if (day.getEvents().get(j).getIdEvent() == event.getIdEvent()) {
                        day.getEvents().remove(j);
                        break;
                    }
                }

                if (day.getEvents().size() == 0) {
                    days.remove(k);
                }
            }
        }
    }

    public void checkAndAddEvent(DECalendarEvent event) {
        String sDate = event.getStartDate().toString(), sEDate = event.getEndDate().toString(), sWeekFirstDate = fromDate.toString(), sWeekLastDate = toDate.toString();
        boolean dayAdded = false;

        if (sEDate.compareTo(sWeekFirstDate) >= 0 && sDate.compareTo(sWeekLastDate) <= 0) {
            // If the week already holds an event with this id, that event is refreshed through a
            // JSON round trip instead of being placed again, so the days it sits on are not
            // recomputed when its dates change.
            DECalendarEvent localEvent = getEventWithId(event.getIdEvent());

            if (localEvent == null) {
                Calendar rangeStart;

                // The range starts at the later of the event start and the week start, and the
                // loop stops at the earlier of the event end and the week end. For example, an
                // event from 5 to 12 Mar in the week 3 to 9 Mar is added to the 5th through the
                // 9th.
                if (sDate.compareTo(sWeekFirstDate) <= 0) {
                    rangeStart = fromDate.toCalendar();

                } else {
                    rangeStart = event.getStartDate().toCalendar();
                }

                Calendar rangeEnd = event.getEndDate().toCalendar(), weekEnd = toDate.toCalendar();

                while (rangeStart.getTimeInMillis() <= rangeEnd.getTimeInMillis() && rangeStart.getTimeInMillis() <= weekEnd.getTimeInMillis()) {
                    getDay(new DEDate(rangeStart)).addEvent(event);
                    dayAdded = true;
                    rangeStart.add(Calendar.DATE, 1);
                }
            } else {
                try {
                    JSONObject eventDump = new JSONObject();
                    event.save2(eventDump);
                    localEvent.load2(eventDump);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (dayAdded) {
            // Days are sorted only when new days were touched, which relies on DECalendarDay's
            // natural order.
            Collections.sort(days);
        }
    }

    public boolean contains(DEDate date) {
        String compareDate = date.toString();
        // Both ends of the range are inclusive.
        return compareDate.compareTo(fromDate.toString()) >= 0 && compareDate.compareTo(toDate.toString()) <= 0;
    }
}
