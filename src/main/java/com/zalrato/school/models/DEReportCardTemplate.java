/*
 * Holds a report card template with its subjects and a selected subject. load defaults the
 * selected subject to the first subject in the JSON, and DEReportCardParameters.getHash reads it.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.util.DENamedObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEReportCardTemplate implements DENamedObject {

    String name;
    int idTemplate;
    ArrayList<DEReportCardSubject> subjects = new ArrayList<DEReportCardSubject>();
    DEReportCardSubject selectedSubject = null;

    public final void load(JSONObject templateObj) throws JSONException {

        JSONSafe jsonSafe = new JSONSafe(templateObj);
        idTemplate = jsonSafe.getInt("idTemplate");
        name = jsonSafe.getString("name");
        // Cleared before the loop so that a reload picks the new first subject; it stays null when
        // the subjects array is empty.
        selectedSubject = null;

        JSONArray subjectsJsonArray = jsonSafe.getJSONArray("subjects");
        subjects.clear();
        for (int i = 0; i < subjectsJsonArray.length(); i++) {
            JSONObject d = subjectsJsonArray.getJSONObject(i);
            DEReportCardSubject s = new DEReportCardSubject();
            s.load(d);
            subjects.add(s);
            if (selectedSubject == null)
                selectedSubject = s;
        }
    }

    public DEReportCardSubject getSelectedSubject() {
        return selectedSubject;
    }

    public void setSelectedSubject(DEReportCardSubject selectedSubject) {
        this.selectedSubject = selectedSubject;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the live list; setSelectedSubject does not check that its argument belongs to it.
     */
    public ArrayList<DEReportCardSubject> getSubjects() {
        return subjects;
    }

    public int getIdTemplate() {
        return idTemplate;
    }

}
