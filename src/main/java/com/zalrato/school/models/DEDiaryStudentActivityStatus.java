/*
 * Holds one student's entry for a diary activity, along with read, apply-to-all and change-status
 * state. The status is either free text or a picked DEDiaryStatusValue. Blankness and clearing
 * depend on that type: text is blank when empty, and a picked value is blank when it is the
 * activity's default. getJSONStatus packs the entry into a JSON object. Setting the change status
 * to COMPLETED lowers the blank-on-load flag.
 */
package com.zalrato.school.models;

import com.zalrato.common.services.DEServiceStatus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DEDiaryStudentActivityStatus implements Comparable<DEDiaryStudentActivityStatus>{
    private DEDiaryActivity diaryActivity;
    private DEStudent student;
    /**
     * Only String and DEDiaryStatusValue are handled by isBlank and clear; a null status always
     * counts as blank.
     */
    private Object status;
    private int idLevelSubject;
    private boolean isBlankWhenLoaded;
    private boolean isRead;
    private ArrayList<DEDiaryStatusValue> pickers;
    private boolean isApplyToAll = false;

    public DEStudent getStudent() {
        return student;
    }


    public void setStudent(DEStudent student) {
        this.student = student;
    }

    public Object getStatus() {
        return status;
    }

    public void setStatus(Object status) {
        this.status = status;
    }
    private DEServiceStatus changeStatus = DEServiceStatus.UNKNOWN;

    public DEServiceStatus getChangeStatus() {
        return changeStatus;
    }

    public void setChangeStatus(DEServiceStatus changeStatus) {
        this.changeStatus = changeStatus;
        // After a completed change the entry is no longer reported as blank when loaded, so later
        // JSON carries isBlank false.
        if (changeStatus == DEServiceStatus.COMPLETED)
            isBlankWhenLoaded = false;
    }

    public int getIdLevelSubject() {
        return idLevelSubject;
    }

    public void setIdLevelSubject(int idLevelSubject) {
        this.idLevelSubject = idLevelSubject;
    }

    /**
     * Compares by reference with getDefaultStatusValue, so a picked value is blank only when it is
     * that exact object. diaryActivity must be set. If the activity has no default, the comparison
     * is against null, so any picked value counts as non-blank.
     */
    public boolean isBlank() {
        if (status != null) {
            if (status instanceof String)
                return ((String) status).isEmpty();
            else
             if (status instanceof DEDiaryStatusValue)
                 return (DEDiaryStatusValue)status == diaryActivity.getDefaultStatusValue();
        }
        return true;
    }

    /**
     * Text becomes empty and a picked value becomes the activity's default, which is null when no
     * default is flagged. A null status stays null. The change status always goes back to UNKNOWN.
     */
    public void clear() {
        if (status != null) {
            if (status instanceof String)
                status = "";
            else
                if (status instanceof DEDiaryStatusValue)
                    status = diaryActivity.getDefaultStatusValue();
        }
        changeStatus = DEServiceStatus.UNKNOWN;
    }


    /**
     * status must be non-null, and a picked value is written as its value string. idLevelSubject
     * is written only when non-zero; for example, subject 0 produces no idLevelSubject key.
     */
    public JSONObject getJSONStatus() throws JSONException {
        JSONObject res = new JSONObject();
        res.put("idActivity", diaryActivity.getId());
        res.put("statusValue", this.status.toString());
        if (this.idLevelSubject != 0)
            res.put("idLevelSubject", this.idLevelSubject);
        res.put("changeStatus", this.changeStatus);
        res.put("isBlank", this.isBlankWhenLoaded);
        res.put("isApplyToAll", this.isApplyToAll);
        return res;
    }

    public DEDiaryActivity getDiaryActivity() {
        return diaryActivity;
    }

    void setDiaryActivity(DEDiaryActivity diaryActivity) {
        this.diaryActivity = diaryActivity;
    }

    @Override
    public int compareTo(DEDiaryStudentActivityStatus activityStatus) {

        if (activityStatus.student!=null && this.student!=null)
        {
            return this.student.compareTo(activityStatus.student);
        }
        return 0;
    }

    public boolean isBlankWhenLoaded() {
        return isBlankWhenLoaded;
    }

    void setBlankWhenLoaded(boolean isBlankWhenLoaded) {
        this.isBlankWhenLoaded = isBlankWhenLoaded;
    }

    void setIsBlankWhenLoaded(boolean isBlankWhenLoaded) { this.isBlankWhenLoaded = isBlankWhenLoaded;}

    public boolean isRead() { return isRead;}

    public void setRead(boolean isRead) { this.isRead = isRead; }

    public boolean isApplyToAll() {
        return isApplyToAll;
    }

    public void setApplyToAll(boolean applyToAll) {
        isApplyToAll = applyToAll;
    }

    public ArrayList<DEDiaryStatusValue> getPickers() {
        return pickers;
    }

    public void setPickers(ArrayList<DEDiaryStatusValue> pickers) {
        this.pickers = pickers;
    }
}
