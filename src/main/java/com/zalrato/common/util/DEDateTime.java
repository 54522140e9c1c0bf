package com.zalrato.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date and time, taken when created. Text form "yyyy-MM-dd HH:mm:ss".
 */
public class DEDateTime {

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final Date dateTime;

    public DEDateTime() {
        dateTime = new Date();
    }

    public static String getCurrentTimeStamp() {
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.ROOT).format(new Date());
    }

    public String getDEDateTime() {
        return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.ROOT).format(dateTime);
    }

    /**
     * The device's time zone id, e.g. "America/Sao_Paulo".
     */
    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }
}
