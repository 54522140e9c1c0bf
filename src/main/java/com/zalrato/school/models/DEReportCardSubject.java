/*
 * Holds one report card subject's id and name read from JSON and exposes the name through
 * DENamedObject; DEReportCardParameters.getHash reads idSubject from a template's selected
 * subject.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.util.DENamedObject;

import org.json.JSONException;
import org.json.JSONObject;

public class DEReportCardSubject implements DENamedObject {

    String name;
    int idSubject;

    public final void load(JSONObject subjectObj) throws JSONException {
        JSONSafe jsonSafe = new JSONSafe(subjectObj);
        idSubject = jsonSafe.getInt("idSubject");
        name = jsonSafe.getString("name");
    }

    public int getIdSubject() {
        return idSubject;
    }

    @Override
    public String getName() {
        return name;
    }
}
