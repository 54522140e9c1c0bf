/*
 * Holds one report card cycle's id and name read from JSON, and exposes the name through
 * DENamedObject, the same interface that templates and subjects implement.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.util.DENamedObject;

import org.json.JSONException;
import org.json.JSONObject;

public class DEReportCardCycle implements DENamedObject {

    String name;
    int idCycle;

    public final void load(JSONObject cycleObj) throws JSONException {
        JSONSafe jsonSafe = new JSONSafe(cycleObj);
        idCycle = jsonSafe.getInt("idCycle");
        name = jsonSafe.getString("name");
    }

    @Override
    public String getName() {
        return name;
    }

    public int getIdCycle() {
        return idCycle;
    }
}
