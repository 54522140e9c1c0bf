/*
 * Models an event reminder as a number of minutes before the event, chosen from eight fixed values
 * between 15 minutes and one week. Two static helpers tie these values to a picker.
 * getRemindersTextList builds labels in index order 0 to 7, and getMinutesByIndex turns a picked
 * index back into minutes, so both must keep the same order. load and save move the id and the
 * minutes through JSON under the keys idCalendarReminder and minutes.
 */
package com.zalrato.school.models;

import android.content.Context;

import com.zalrato.school.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class DECalendarReminder {

    public static final int MINUTES_15 = 15;
    public static final int MINUTES_30 = 30;
    public static final int MINUTES_1_HOUR = 60;
    public static final int MINUTES_2_HOUR = 120;
    public static final int MINUTES_4_HOUR = 240;
    public static final int MINUTES_8_HOUR = 480;
    /**
     * 24 * 60 = 1440 minutes.
     */
    public static final int MINUTES_1_DAY = 24 * 60;
    /**
     * 7 * 24 * 60 = 10080 minutes.
     */
    public static final int MINUTES_1_WEEK = 7 * 24 * 60;
    private int idReminder;
    /**
     * A reminder built with the no-argument constructor starts at one hour, is flagged as default
     * and is not flagged as new.
     */
    private int minutes=MINUTES_1_HOUR;
    private boolean isDefault = true;
    private boolean isNew = false;

    public DECalendarReminder() {
    }

    public DECalendarReminder(int minutes) {
        this.minutes = minutes;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    /**
     * Each label comes from getMinuterTextId for the constant at the same position that
     * getMinutesByIndex returns, so list position i labels getMinutesByIndex(i).
     */
    public static ArrayList<String> getRemindersTextList(Context context) {
        ArrayList<String> reminders = new ArrayList<>();
        reminders.add(context.getResources().getString(getMinuterTextId(MINUTES_15)));
        reminders.add(context.getResources().getString(getMinuterTextId(MINUTES_30)));
        reminders.add(context.getResources().getString(getMinuterTextId(MINUTES_1_HOUR)));
        reminders.add(context.getResources().getString(getMinuterTextId(MINUTES_2_HOUR)));
        reminders.add(context.getResources().getString(getMinuterTextId(MINUTES_4_HOUR)));
        reminders.add(context.getResources().getString(getMinuterTextId(MINUTES_8_HOUR)));
        reminders.add(context.getResources().getString(getMinuterTextId(MINUTES_1_DAY)));
        reminders.add(context.getResources().getString(getMinuterTextId(MINUTES_1_WEEK)));

        return reminders;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getMinutesTextId() {
        return getMinuterTextId(this.minutes);
    }

    /**
     * Only the id and the minutes are read, so isDefault and isNew keep the values they had before
     * the load.
     */
    public void load(JSONObject reminder) throws Exception {
        idReminder = reminder.getInt("idCalendarReminder");
        minutes = reminder.getInt("minutes");
    }

    public void save(JSONObject reminder) throws Exception {
        reminder.put("idCalendarReminder", idReminder);
        reminder.put("minutes", minutes);
    }

    /**
     * Any minute count other than the eight constants, for example 45, maps to the generic
     * reminder_any text.
     */
    private static int getMinuterTextId(int minutes) {
        int text_id;
        switch(minutes) {
            case MINUTES_15:
                text_id = R.string.reminder_15_minutes;
                break;
            case MINUTES_30:
                text_id = R.string.reminder_30_minutes;
                break;
            case MINUTES_1_HOUR:
                text_id = R.string.reminder_1_hour;
                break;
            case MINUTES_2_HOUR:
                text_id = R.string.reminder_2_hour;
                break;
            case MINUTES_4_HOUR:
                text_id = R.string.reminder_4_hour;
                break;
            case MINUTES_8_HOUR:
                text_id = R.string.reminder_8_hour;
                break;
            case MINUTES_1_DAY:
                text_id = R.string.reminder_1_day;
                break;
            case MINUTES_1_WEEK:
                text_id = R.string.reminder_1_week;
                break;
            default:
                text_id = R.string.reminder_any;
        }

        return text_id;
    }

    public static int getMinutesByIndex(int index) {
        switch (index) {
            case 0:
                return MINUTES_15;
            case 1:
                return MINUTES_30;
            case 2:
                return MINUTES_1_HOUR;
            case 3:
                return MINUTES_2_HOUR;
            case 4:
                return MINUTES_4_HOUR;
            case 5:
                return MINUTES_8_HOUR;
            case 6:
                return MINUTES_1_DAY;
            case 7:
                return MINUTES_1_WEEK;
            default:
                // An index outside 0 to 7 gives 0 minutes, which getMinuterTextId then labels as
                // reminder_any.
                return 0;
        }
    }
}
