/*
 * Reads one presence status, with its id, name, icon and whether it counts as present, from its
 * JSON object.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;

import org.json.JSONException;
import org.json.JSONObject;

public class DEClassDiaryPresenceStatus {
    int id;
    String name;
    String icon;
    boolean isPresence;

    public void load(JSONObject jStatus) throws JSONException {
        JSONSafe data = new JSONSafe(jStatus);
        id = data.getInt("idPresenceStatus");
        name = data.getString("name");
        icon = data.getString("icon");
        // Only the integer 1 counts as present; 0 or any other value gives false.
        isPresence = (data.getInt("isPresence") == 1);
    }

    public int getId() {
        return id;
    }
    public String getName() { return name; }
    public boolean isPresence() { return isPresence; }
}
