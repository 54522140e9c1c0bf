/*
 * Turns a report card JSON payload into column groups and students, then flattens them into one
 * mixed list for display. load builds the groups first, then the students, whose student groups
 * resolve groups through getGroupById, and then the display list. checkChanges reads the record
 * status of each student group and value, confirmRecord advances it, and saveStudentsItems writes
 * every student back to JSON.
 */
package com.zalrato.school.models;

import com.zalrato.common.JSON.JSONSafe;
import com.zalrato.common.services.DEServiceStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEReportCard {

    ArrayList<DEReportCardGroup> groups = new ArrayList<DEReportCardGroup>();
    ArrayList<DEStudent> students = new ArrayList<DEStudent>();
    ArrayList<Object> displayList = new ArrayList<Object>();

    public ArrayList<Object> getDisplayList() {
        return displayList;
    }

    /**
     * Lays rows out group by group: the group, then for each student the student, its value for
     * each item of the group, and the student group when showRelease is set. With groups of 3 and
     * 1 items and 2 students, 1+2*(1+3) plus 1+2*(1+1) gives 14 entries, or 18 with release rows.
     */
    private void buildDisplayList(boolean showRelease){

        displayList.clear();
        for (DEReportCardGroup g : groups){
            displayList.add(g);
            for (DEStudent s : students){
                displayList.add(s);
                DEReportCardStudentGroup sg = s.studentGroupForGroup(g);
                for (DEReportCardItem i : g.items){
                    DEReportCardValue v = sg.getValueForItem(i);
                    displayList.add(v);
                }
                if (showRelease)
                    displayList.add(sg);
            }
        }

    }

    /**
     * Scans every entry without stopping early; the result is true when at least one entry is
     * EXCECUTING, and false otherwise or when there are no students.
     */
    public boolean checkChanges(){

        boolean hasChanges = false;
        for (DEStudent s : students){
            for (DEReportCardStudentGroup ruleGroup : s.getReportCardGroups()){

                if (ruleGroup.recordStatus == DEServiceStatus.EXCECUTING)
                    hasChanges = true;

                for (DEReportCardValue ruleValue : ruleGroup.values){
                    if (ruleValue.recordStatus == DEServiceStatus.EXCECUTING)
                        hasChanges = true;
                }
            }
        }
        return hasChanges;
    }

    /**
     * Only EXCECUTING moves to COMPLETED; UNKNOWN and ERROR entries keep their status.
     */
    public void confirmRecord(){

        for (DEStudent s : students){
            for (DEReportCardStudentGroup ruleGroup : s.getReportCardGroups()){

                if (ruleGroup.recordStatus == DEServiceStatus.EXCECUTING)
                    ruleGroup.recordStatus = DEServiceStatus.COMPLETED;

                for (DEReportCardValue ruleValue : ruleGroup.values){
                    if (ruleValue.recordStatus == DEServiceStatus.EXCECUTING)
                    ruleValue.recordStatus = DEServiceStatus.COMPLETED;
                }
            }
        }
    }


    public final void saveStudentsItems(JSONObject studentItems) throws JSONException{

        JSONArray items = new JSONArray();
        for (DEStudent s : students){
            JSONObject studentObj = new JSONObject();
            s.saveReportCardItems(studentObj);
            items.put(studentObj);
        }
        studentItems.put("items", items);

    }

    public final void load(JSONObject reportCardObj) throws JSONException {

        JSONSafe jsonSafe = new JSONSafe(reportCardObj);

        JSONArray columns = jsonSafe.getJSONArray("columns");
        groups.clear();
        boolean showRelease = false;

        // Each column carries one item; a column whose idGroup already has a group only adds its
        // item to that group.
        for (int i = 0; i < columns.length(); i++){

            JSONObject columnObj = columns.getJSONObject(i);
            DEReportCardGroup group = getGroupById(columnObj.getInt("idGroup"));

            if (columnObj.getString("tabId").equals("release"))
                showRelease = true; //should add release to display

            if (group != null) {
                group.loadItem(columnObj);
            }else{
                DEReportCardGroup g = new DEReportCardGroup();
                g.load(columnObj);
                // Column 0 is parsed but dropped, so getGroupById never finds its group.
                if (i > 0) //do not add first column group
                    groups.add(g);
            }
        }

        JSONArray items = jsonSafe.getJSONArray("items");
        students.clear();
        // Students come after the groups because their student groups look up idGroup in this
        // report card.
        for (int i = 0; i < items.length(); i++){
            JSONObject itemObj = items.getJSONObject(i);
            DEStudent s = new DEStudent();
            s.loadReportCard(itemObj, this);
            students.add(s);
        }

        buildDisplayList(showRelease);
    }

    public DEReportCardGroup getGroupById(int idGroup){
        for (DEReportCardGroup g : groups){
            if (g.idGroup == idGroup)
                return g;
        }
        return null;
    }
}
