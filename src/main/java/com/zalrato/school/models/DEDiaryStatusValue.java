/*
 * Describes one selectable status option of a diary activity, with display name, stored value,
 * icon name and default flag. It is read from and written to JSON under the same four keys.
 * toString returns the stored value, so a status holding one of these objects serializes and tests
 * emptiness by that value.
 */
package com.zalrato.school.models;

import org.json.JSONException;
import org.json.JSONObject;

public class DEDiaryStatusValue {
    private String name = "";
    private String value = "";
    private String iconName = "";
    private boolean isDefault = false;
    /**
     * Back-reference set by DEDiaryActivity.load; save does not write it.
     */
    private DEDiaryActivity activity;


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public DEDiaryActivity getActivity() {
        return activity;
    }

    public void setActivity(DEDiaryActivity activity) {
        this.activity = activity;
    }

    public void load (JSONObject jStatusValue) throws JSONException {
        this.name = jStatusValue.getString("name");
        this.value = jStatusValue.getString("value");
        this.iconName  = jStatusValue.getString("icon");
        // All four keys are required; a missing one throws JSONException after the earlier fields
        // have already been overwritten.
        this.isDefault = jStatusValue.getBoolean("isDefault");
    }

    public String getIconName() {
        return iconName;
    }

    @Override
    public String toString() {
        return value;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void save(JSONObject jItem) throws Exception {
        jItem.put("name", this.name);
        jItem.put("value",this.value);
        jItem.put("icon",this.iconName);
        jItem.put("isDefault", this.isDefault);
    }
}
