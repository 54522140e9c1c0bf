/*
 * Names a diary group and collects the students and activities placed in it. DEDiaryActivity.load
 * appends to the activity list, while load here reads only id and name and empties both lists.
 * Groups must therefore be loaded before their activities. The queries report medicine activities
 * and notes. A note is a non-empty status on an activity filled by a responsible. Notes can be
 * checked for one student or across the group, and the alert variants count only unread notes.
 */
package com.zalrato.school.models;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DEDiaryGroup {
    private String name = "";
    private int id;
    private ArrayList<DEStudent> students = new ArrayList<DEStudent>();
    private ArrayList<DEDiaryActivity> activities = new ArrayList<DEDiaryActivity>();

    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public ArrayList<DEStudent> getStudents() {
        return students;
    }

    public ArrayList<DEDiaryActivity> getActivities() { return activities;}


    public int getId() {
        return id;
    }


    public void setId(int id) {
        this.id = id;
    }

    /**
     * Clearing here means reloading a group drops previously attached activities and students
     * until they are added again.
     */
    public void load(JSONObject jGroup) throws JSONException {
        this.id = jGroup.getInt("idGroup");
        this.name = jGroup.getString("name");
        activities.clear();
        students.clear();
    }

    public void save(JSONObject jGroup) throws JSONException {
        jGroup.put("idGroup", id);
        jGroup.put("name", name);
    }

    /**
     * Scans the student's own status list for statuses whose activity is this exact object. A
     * status counts when its string form is non-empty, so a picked DEDiaryStatusValue counts only
     * when its value string is non-empty. A null student gives false.
     */
    public boolean hasNoteAlert(DEStudent student) {
        if (student != null)
            for (DEDiaryActivity activity : activities) {
                if (activity.isFilledByResponsible())
                    for (DEDiaryStudentActivityStatus status : student.getDiaryStatuses())
                        if (status.getDiaryActivity() == activity && !status.isRead()) {
                            Object statusObject = status.getStatus();
                            if (statusObject != null && !statusObject.toString().isEmpty())
                                return true;
                        }
            }
        return false;
    }

    public boolean hasNote(DEStudent student) {
        if (student != null)
            for (DEDiaryActivity activity : activities) {
                if (activity.isFilledByResponsible())
                    for (DEDiaryStudentActivityStatus status : student.getDiaryStatuses())
                        if (status.getDiaryActivity() == activity) {
                            Object statusObject = status.getStatus();
                            if (statusObject != null && !statusObject.toString().isEmpty())
                                return true;
                        }
            }
        return false;
    }

    /**
     * True as soon as any activity carries medicine data; a group with no activities gives false.
     */
    public boolean hasMedicine() {
        for (DEDiaryActivity activity : activities) {
            if (activity.getMedicine() != null)
                return true;
        }
        return false;
    }

    /**
     * Unlike the per-student form, this reads the statuses attached to each activity. A status
     * that sits only in a student's list is not seen here.
     */
    public boolean hasNote() {
        for (DEDiaryActivity activity : activities) {
            if (activity.isFilledByResponsible())
                for (DEDiaryStudentActivityStatus status : activity.getStudentStatuses()) {
                    Object statusObject = status.getStatus();
                    if (statusObject != null && !statusObject.toString().isEmpty())
                        return true;
                }
        }
        return false;
    }

    public boolean hasNoteAlert() {
        for (DEDiaryActivity activity : activities) {
            if (activity.isFilledByResponsible())
                for (DEDiaryStudentActivityStatus status : activity.getStudentStatuses()) {
                    Object statusObject = status.getStatus();
                    if (statusObject != null && !statusObject.toString().isEmpty() && !status.isRead())
                        return true;
                }
        }
        return false;
    }
}
