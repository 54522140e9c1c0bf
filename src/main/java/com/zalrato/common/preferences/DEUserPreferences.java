/*
 * Reads and writes the user's login data, messaging tokens and settings as key-value pairs in one
 * private SharedPreferences file, through static methods that each take a Context. Getters return
 * a default when a key is absent: empty text, false, or true for notifications. Every write goes
 * through apply, which updates the in-memory values at once and saves to disk in the background.
 */
package com.zalrato.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings and login, kept in the app's SharedPreferences.
 */
public class DEUserPreferences {

    private static final String PREFERENCES_NAME = "userPreferences";

    /**
     * These are keys inside the file. The generic getters and setters accept any key, so a
     * caller-chosen key equal to one of these reads or overwrites that value.
     */
    private static final String REGISTER_CODE = "registerCode";
    private static final String PASSWORD = "password";
    private static final String MESSAGING_TOKEN = "messagingToken";
    private static final String OLD_MESSAGING_TOKEN = "oldMessagingToken";
    private static final String NO_COMMIT = "noCommit";
    private static final String SCHOOL_NAME = "schoolName";
    private static final String REQUEST_TYPE = "requestType";
    private static final String SHOW_NOTIFICATIONS = "showNotifications";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getRegisterCode(Context context) {
        return getPreferences(context).getString(REGISTER_CODE, "");
    }

    public static void setRegisterCode(Context context, String registerCode) {
        setString(context, REGISTER_CODE, registerCode);
    }

    public static String getPassword(Context context) {
        return getPreferences(context).getString(PASSWORD, "");
    }

    public static void setPassword(Context context, String password) {
        setString(context, PASSWORD, password);
    }

    public static String getMessagingToken(Context context) {
        return getPreferences(context).getString(MESSAGING_TOKEN, "");
    }

    /**
     * The token being replaced becomes the old token, so the next login can ask to remove it.
     */
    public static void setMessagingToken(Context context, String token) {
        // The current token is read before the edit is applied, and both keys are written in one
        // edit. Storing "B" over "A" leaves old "A" and current "B", and storing the same token
        // again makes the two equal.
        getPreferences(context).edit()
                .putString(OLD_MESSAGING_TOKEN, getMessagingToken(context))
                .putString(MESSAGING_TOKEN, token)
                .apply();
    }

    public static String getOldMessagingToken(Context context) {
        return getPreferences(context).getString(OLD_MESSAGING_TOKEN, "");
    }

    public static Boolean getNoCommit(Context context) {
        // Wraps the stored primitive, so the result is never null; it is false when the key is
        // unset.
        return Boolean.valueOf(getPreferences(context).getBoolean(NO_COMMIT, false));
    }

    public static void setNoCommit(Context context, boolean noCommit) {
        setBoolean(context, NO_COMMIT, noCommit);
    }

    /**
     * A file-name-safe token of the school name, used to keep each school's cache files apart.
     */
    public static String getSchoolHash(Context context) {
        String schoolName = getPreferences(context).getString(SCHOOL_NAME, "");
        // hashCode may be negative, and toHexString prints it unsigned, so a hash of -1 gives
        // "ffffffff" with no minus sign. Different names with equal hashes share a token.
        return Integer.toHexString(schoolName.hashCode());
    }

    public static void setSchoolName(Context context, String schoolName) {
        setString(context, SCHOOL_NAME, schoolName);
    }

    public static void setRequestType(Context context, String requestType) {
        setString(context, REQUEST_TYPE, requestType);
    }

    public static boolean getShowNotifications(Context context) {
        // Notifications count as enabled until false is stored.
        return getBoolean(context, SHOW_NOTIFICATIONS, true);
    }

    public static void setShowNotifications(Context context, boolean show) {
        setBoolean(context, SHOW_NOTIFICATIONS, show);
    }

    public static boolean hasSetting(Context context, String key) {
        // Tells an absent key apart from one stored with the default value, which the getters
        // cannot do.
        return getPreferences(context).contains(key);
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        // A key stored under another type makes SharedPreferences throw ClassCastException.
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
}
