package com.zalrato.common.JSON;

import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a JSONObject without failing on missing values: a missing key or a JSON null gives "",
 * 0, false, an empty array or an empty object.
 */
public class JSONSafe {

    private final JSONObject json;

    public JSONSafe(JSONObject json) {
        this.json = (json != null) ? json : new JSONObject();
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public String getString(String key) throws JSONException {
        if (json.isNull(key)) {
            return "";
        }
        return json.getString(key);
    }

    public int getInt(String key) throws JSONException {
        return json.optInt(key, 0);
    }

    /**
     * Accepts true/false, 1/0 and "true"/"false".
     */
    public boolean getBoolean(String key) throws JSONException {
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            return "true".equalsIgnoreCase((String) value) || "1".equals(value);
        }
        return false;
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        return (array != null) ? array : new JSONArray();
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        JSONObject object = json.optJSONObject(key);
        return (object != null) ? object : new JSONObject();
    }

    public JSONSafe getJSONSafeObject(String key) throws JSONException {
        return new JSONSafe(getJSONObject(key));
    }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" date-time; null when missing or not in that form.
     */
    public Timestamp getTimestamp(String key) throws JSONException {
        String value = getString(key);
        try {
            return Timestamp.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
