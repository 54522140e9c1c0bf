/*
 * Holds the choices for a report card request (the classes, templates and cycles) plus the
 * currently selected one of each. load fills the three lists and then selects by the ids in the
 * payload, so the selectors must run after the lists exist. getHash folds the selected template,
 * cycle and class, and the template's selected subject, into one key string.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEReportCardParameters {

    ArrayList<DEClass> classes = new ArrayList<DEClass>();
    ArrayList<DEReportCardCycle> cycles = new ArrayList<DEReportCardCycle>();
    ArrayList<DEReportCardTemplate> templates = new ArrayList<DEReportCardTemplate>();
    DEClass selectedClass;
    DEReportCardTemplate selectedTemplate;
    DEReportCardCycle selectedCycle;

    /**
     * For template 3, cycle 2, class 7 and subject 5 it yields "template:3, cycle:2, class:7,
     * subject:5". The subject comes from the selected template, which DEReportCardTemplate.load
     * sets to its first subject.
     */
    public String getHash() {
        return String.format("template:%d, cycle:%d, class:%d, subject:%d",
                selectedTemplate.idTemplate,
                selectedCycle.idCycle,
                selectedClass.idClass,
                selectedTemplate.selectedSubject.idSubject);
    }

    /**
     * Picks the first class with this id; when none matches, the previous selection stays, and
     * before any match it remains null.
     */
    public void selectClassById(int idClass) {
        for (DEClass c : classes) {
            if (c.idClass == idClass) {
                selectedClass = c;
                break;
            }
        }
    }

    /**
     * Same rule as selectClassById: the first match wins, and no match keeps the current template.
     */
    public void selectTemplateById(int idTemplate) {
        for (DEReportCardTemplate t : templates) {
            if (t.idTemplate == idTemplate) {
                selectedTemplate = t;
                break;
            }
        }
    }

    /**
     * Same rule as selectClassById: the first match wins, and no match keeps the current cycle.
     */
    public void selectCycleById(int idCycle) {
        for (DEReportCardCycle c : cycles) {
            if (c.idCycle == idCycle) {
                selectedCycle = c;
                break;
            }
        }
    }

    /**
     * The getters return the live lists, so changes made by callers affect later selections by id.
     */
    public ArrayList<DEClass> getClasses() {
        return classes;
    }

    public ArrayList<DEReportCardCycle> getCycles() {
        return cycles;
    }

    public ArrayList<DEReportCardTemplate> getTemplates() {
        return templates;
    }

    public DEClass getSelectedClass() {
        return selectedClass;
    }

    public DEReportCardTemplate getSelectedTemplate() {
        return selectedTemplate;
    }

    public DEReportCardCycle getSelectedCycle() {
        return selectedCycle;
    }

    /**
     * The setters accept any object, including null or one that is not in the lists.
     */
    public void setSelectedClass(DEClass selectedClass) {
        this.selectedClass = selectedClass;
    }

    public void setSelectedTemplate(DEReportCardTemplate selectedTemplate) {
        this.selectedTemplate = selectedTemplate;
    }

    public void setSelectedCycle(DEReportCardCycle selectedCycle) {
        this.selectedCycle = selectedCycle;
    }

    public final void load(JSONObject jsonObject) throws JSONException {

        JSONSafe jsonSafe = new JSONSafe(jsonObject);
        JSONArray classesJsonArray = jsonSafe.getJSONArray("classes");
        // Each list is cleared before filling, so a second load replaces the lists rather than
        // appending to them.
        classes.clear();
        for (int i = 0; i < classesJsonArray.length(); i++) {
            JSONObject classObj = classesJsonArray.getJSONObject(i);
            DEClass dineClass = new DEClass();
            dineClass.loadNameAndId(classObj);
            classes.add(dineClass);
        }

        JSONArray templatesJsonArray = jsonSafe.getJSONArray("templates");
        templates.clear();
        for (int i = 0; i < templatesJsonArray.length(); i++) {
            JSONObject templateObj = templatesJsonArray.getJSONObject(i);
            DEReportCardTemplate d = new DEReportCardTemplate();
            d.load(templateObj);
            templates.add(d);
        }

        JSONArray cyclesJsonArray = jsonSafe.getJSONArray("cycles");
        cycles.clear();
        for (int i = 0; i < cyclesJsonArray.length(); i++) {
            JSONObject d = cyclesJsonArray.getJSONObject(i);
            DEReportCardCycle c = new DEReportCardCycle();
            c.load(d);
            cycles.add(c);
        }

        selectClassById(jsonSafe.getInt("selectedClassId"));
        selectTemplateById(jsonSafe.getInt("selectedTemplateId"));
        selectCycleById(jsonSafe.getInt("selectedCycleId"));

    }

}
