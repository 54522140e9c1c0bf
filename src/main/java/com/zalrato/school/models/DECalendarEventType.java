/*
 * Holds one calendar event type read from JSON. load fills the id, icon id, name and the internal
 * and anniversary flags, and builds an Options object only when the JSON has an "options" entry.
 * Either load or the four-argument constructor must run before the getters return meaningful
 * values. getOptions returns null when no options were present, and it is always null after the
 * four-argument constructor.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONObject;

public class DECalendarEventType {
    private int idCalendarType;
    private String idCalendarIcon;
    private String name;
    private Options options;
    private boolean isInternal;
    private boolean isAnniversary;

    public DECalendarEventType() {

    }

    public DECalendarEventType(int idCalendarType, String name, boolean isInternal, boolean isAnniversary) {
        this.idCalendarType = idCalendarType;
        this.name = name;
        this.isInternal = isInternal;
        this.isAnniversary = isAnniversary;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Top-level fields go through JSONSafe, but the nested options object uses plain org.json
     * getBoolean, so a missing isAllDay or isConfirmationRequired inside it makes load throw.
     */
    public void load(JSONObject json) throws Exception {
        JSONSafe eventType = new JSONSafe(json);
        idCalendarType = eventType.getInt("idCalendarType");
        idCalendarIcon = eventType.getString("idCalendarIcon");
        name = eventType.getString("name");
        isInternal = eventType.getBoolean("isInternal");
        isAnniversary = eventType.getBoolean("isAnniversary");
        if (eventType.has("options")) {
            JSONObject jsonOptions = eventType.getJSONObject("options");
            options = new Options();
            options.isAllDay = jsonOptions.getBoolean("isAllDay");
            options.isConfirmationRequired = jsonOptions.getBoolean("isConfirmationRequired");
        } else {
            // Clearing here means a reload without options drops options kept from an earlier
            // load, so getOptions reflects only the latest JSON.
            options = null;
        }
    }

    public String getName() {
        return name;
    }

    public int getIdCalendarType() {
        return idCalendarType;
    }

    public String getIdCalendarIcon() {
        return idCalendarIcon;
    }

    public boolean isInternal() {
        return isInternal;
    }

    public boolean isAnniversary() {
        return isAnniversary;
    }

    /**
     * This is a non-static inner class, so each instance belongs to an enclosing event type; load
     * sets its public fields directly.
     */
    public class Options {
        public boolean isAllDay;
        public boolean isConfirmationRequired;
    }
}
