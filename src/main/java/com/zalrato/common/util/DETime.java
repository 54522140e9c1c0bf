/*
 * Holds an hour and a minute, plus a second used only for the full text form. The time is parsed
 * from or formatted to colon-separated text and compared by hour and minute alone. No field is
 * range-checked.
 */
package com.zalrato.common.util;

import java.util.Calendar;
import java.util.Locale;

/**
 * A time of day. Text form "HH:mm"; "HH:mm:ss" is read too.
 */
public class DETime {

    private int hour;
    private int minute;
    // Kept only for getStringFormatFull.
    private int second;

    /**
     * The current time.
     */
    public DETime() {
        this(Calendar.getInstance());
    }

    /**
     * Reads "HH:mm" or "HH:mm:ss". Text that is not a time gives 00:00.
     */
    public DETime(String time) {
        try {
            // A null or malformed time throws inside the try and is caught. So "12:xx" gives 00:00
            // rather than 12:00, and "9" gives 09:00.
            String[] parts = time.trim().split(":");
            hour = Integer.parseInt(parts[0].trim());
            if (parts.length > 1)
                minute = Integer.parseInt(parts[1].trim());
            if (parts.length > 2)
                second = Integer.parseInt(parts[2].trim());
        } catch (Exception e) {
            hour = 0;
            minute = 0;
            second = 0;
        }
    }

    public DETime(Calendar calendar) {
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * Today at hour:minute:00.
     */
    public Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so out-of-range values roll over: hour 25 becomes 01:00
        // of the next day.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public String getStringFormat() {
        return String.format(Locale.ROOT, "%02d:%02d", hour, minute);
    }

    public String getStringFormatFull() {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", hour, minute, second);
    }

    @Override
    public String toString() {
        return getStringFormat();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof DETime))
            return false;
        DETime time = (DETime) object;
        // Seconds are ignored, so 10:15:05 equals 10:15:40.
        return hour == time.hour && minute == time.minute;
    }

    @Override
    public int hashCode() {
        // Minutes since midnight, so 12:30 gives 750. It is built from the same fields as equals,
        // so equal times hash alike.
        return hour * 60 + minute;
    }
}
