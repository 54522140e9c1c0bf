package com.zalrato.common.util;

import android.content.Context;
import android.widget.DatePicker;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A calendar date without time. The month is zero-based, as in Calendar. Text form "yyyyMMdd";
 * "yyyy-MM-dd" (and any text starting with such a date) is read too.
 */
public class DEDate {

    private int year;
    private int month;
    private int day;

    /**
     * Today.
     */
    public DEDate() {
        this(Calendar.getInstance());
    }

    /**
     * Reads the first eight digits of the text as yyyyMMdd. Text without them gives today.
     */
    public DEDate(String date) {
        this();
        if (date != null) {
            String digits = date.replaceAll("[^0-9]", "");
            if (digits.length() >= 8) {
                year = Integer.parseInt(digits.substring(0, 4));
                month = Integer.parseInt(digits.substring(4, 6)) - 1;
                day = Integer.parseInt(digits.substring(6, 8));
            }
        }
    }

    public DEDate(Calendar calendar) {
        setCalendar(calendar);
    }

    public DEDate(DatePicker datePicker) {
        year = datePicker.getYear();
        month = datePicker.getMonth();
        day = datePicker.getDayOfMonth();
    }

    public DEDate(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        setCalendar(calendar);
    }

    private void setCalendar(Calendar calendar) {
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * A new Calendar at 00:00 of this date.
     */
    public Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    // "dd/MM/yyyy"
    public String getDateFormat() {
        return String.format(Locale.ROOT, "%02d/%02d/%04d", day, month + 1, year);
    }

    // "dd/MM/yy"
    public String getDateFormatShort() {
        return String.format(Locale.ROOT, "%02d/%02d/%02d", day, month + 1, year % 100);
    }

    // "dd/MM"
    public String getDateFormatTiny() {
        return String.format(Locale.ROOT, "%02d/%02d", day, month + 1);
    }

    /**
     * The date in the device's date format.
     */
    public String getDateFormatLocale(Context context) {
        return android.text.format.DateFormat.getDateFormat(context).format(toCalendar().getTime());
    }

    /**
     * Reads text in the device's date format (as given by getDateFormatLocale). Text that does not
     * parse leaves the date unchanged.
     */
    public void setDateFormatLocale(Context context, String date) {
        try {
            Date parsed = android.text.format.DateFormat.getDateFormat(context).parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsed);
            setCalendar(calendar);
        } catch (ParseException e) {
        }
    }

    /**
     * This date at the given time, "yyyy-MM-dd HH:mm:00".
     */
    public String getTimestamp(DETime time) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d:00", year, month + 1, day, time.getHour(), time.getMinute());
    }

    // "yyyyMMdd"
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%04d%02d%02d", year, month + 1, day);
    }
}
