/*
 * Represents one diary activity with its status options, optional medicine data and per-student
 * statuses, read from and written to JSON. load rebuilds the status values and points each one
 * back to this activity. It then registers the activity in its group on the given class, unless it
 * is a medicine activity and medicines are excluded. This means the class's diary groups must
 * already exist. Helper lookups return the default status value or the one matching a stored
 * string. importStudentStatus swaps in statuses held by another copy of the same student.
 */
package com.zalrato.school.models;

import com.zalrato.common.util.DETime;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DEDiaryActivity {
    private String name;
    protected int id; // idActivity
    private String statusType;
    private int idGroup;
    private DEDiaryGroup group;
    private DEMedicine medicine = null;
    /**
     * Each entry points back to this activity, and load replaces the whole list.
     */
    ArrayList<DEDiaryStatusValue> statusValues = new ArrayList<DEDiaryStatusValue>();
    /**
     * Filled from outside this class; load empties it, so statuses have to be attached again after
     * every load.
     */
    private ArrayList<DEDiaryStudentActivityStatus> studentStatuses = new ArrayList<DEDiaryStudentActivityStatus>();
    private DETime time = null;
    private boolean isFilledByResponsible = false;
    private boolean isPresence = false;
    private boolean isAbsence = false;
    private boolean isOpen = false;

    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public int getId() {
        return id;
    }


    public void setId(int id) {
        this.id = id;
    }

    public String getStatusType() {
        return statusType;
    }

    public DEDiaryGroup getGroup() {
        return group;
    }

    private void setGroup(DEDiaryGroup group) {
        this.group = group;
    }

    public void load(JSONObject jActivity, DEClass diaryClass, boolean includeMedicines) throws JSONException {
        this.id = jActivity.getInt("idActivity");
        this.name = jActivity.getString("name");
        this.statusType = jActivity.getString("statusType");
        this.idGroup = jActivity.getInt("idGroup");
        this.time = new DETime(jActivity.getString("time"));
        // The four optional flags become false when their key is absent. By contrast, idActivity,
        // name, statusType, idGroup, time and statusValues are required, and a missing one makes
        // the org.json getter throw JSONException.
        this.isFilledByResponsible = jActivity.has("isFilledByResponsible") && jActivity.getBoolean("isFilledByResponsible");
        this.isPresence = jActivity.has("isPresence") && jActivity.getBoolean("isPresence");
        this.isOpen = jActivity.has("isOpen") && jActivity.getBoolean("isOpen");
        this.isAbsence = jActivity.has("isAbsence") && jActivity.getBoolean("isAbsence");
        // Reloading without medicineData drops any medicine kept from an earlier load.
        if (jActivity.has("medicineData")) {
            medicine = new DEMedicine();
            medicine.load(jActivity.getJSONObject("medicineData"));
        } else {
            medicine = null;
        }
        statusValues.clear();
        JSONArray jaStatusValues = jActivity.getJSONArray("statusValues");
        for (int i = 0; i < jaStatusValues.length(); ++i) {
            JSONObject jStatusValue = jaStatusValues.getJSONObject(i);
            DEDiaryStatusValue statusValue = new DEDiaryStatusValue();
            statusValue.load(jStatusValue);
            statusValue.setActivity(this);
            this.statusValues.add(statusValue);
        }
        // Plain activities are always attached to their group; medicine activities are attached
        // only when includeMedicines is true. The group looked up by idGroup must be non-null,
        // because the activity is appended to its list.
        if (includeMedicines || medicine == null) {
            DEDiaryGroup listGroup = diaryClass.getDiaryGroups().get(this.idGroup);
            setGroup(listGroup);
            listGroup.getActivities().add(this);
        }
        studentStatuses.clear();
    }

    public ArrayList<DEDiaryStatusValue> getStatusValues() {
        return statusValues;
    }

    public ArrayList<DEDiaryStudentActivityStatus> getStudentStatuses() {
        return studentStatuses;
    }

    /**
     * Linear scan that returns the first entry flagged as default, or null when none is flagged.
     * DEDiaryStudentActivityStatus relies on this to judge blankness and to clear a picked status.
     */
    DEDiaryStatusValue getDefaultStatusValue() {
        int statusValueCount = statusValues.size();
        for (int i = 0; i < statusValueCount; ++i) {
            DEDiaryStatusValue value = statusValues.get(i);
            if (value.isDefault())
                return value;
        }
        return null;
    }

    /**
     * Matches on the stored value string, not the display name, and the first hit wins. It returns
     * null when nothing matches, including when statusValue is null.
     */
    DEDiaryStatusValue getStatusValueForValue(String statusValue) {
        int statusValueCount = statusValues.size();
        for (int i = 0; i < statusValueCount; ++i) {
            DEDiaryStatusValue value = statusValues.get(i);
            if (value.getValue().equals(statusValue))
                return value;
        }
        return null;
    }


    /**
     * Writes the same keys load reads, so a saved activity can be loaded again. medicineData
     * appears only when medicine is set. The group object and student statuses are not written.
     */
    public void save(JSONObject jItem) throws Exception {
        jItem.put("idActivity", this.id);
        jItem.put("name", this.name);
        jItem.put("statusType", this.statusType);
        jItem.put("idGroup", this.idGroup);
        jItem.put("time", this.time.toString());
        jItem.put("isFilledByResponsible", isFilledByResponsible);
        jItem.put("isPresence", isPresence);
        jItem.put("isOpen", isOpen);
        jItem.put("isAbsence", isAbsence);
        if (medicine != null) {
            JSONObject jMedicine = new JSONObject();
            this.medicine.save(jMedicine);
            jItem.put("medicineData", jMedicine);
        }
        JSONArray jStatusValues = new JSONArray();
        int statusValueCount = this.statusValues.size();
        for (int i = 0; i < statusValueCount; ++i) {
            DEDiaryStatusValue statusValue = this.statusValues.get(i);
            JSONObject jStatusValue = new JSONObject();
            statusValue.save(jStatusValue);
            jStatusValues.put(jStatusValue);
        }
        jItem.put("statusValues", jStatusValues);
    }

    public DEMedicine getMedicine() {
        return medicine;
    }

    public DETime getTime() { return time; }

    public boolean isFilledByResponsible() { return isFilledByResponsible; }

    public boolean isPresence() {
        return isPresence;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isAbsence() {
        return isAbsence;
    }

    // Replaces statuses of another instance of the same student with the imported student's matching statuses.
    void importStudentStatus(DEStudent importedStudent) {
        int studentStatusCount = studentStatuses.size();
        for (int i = studentStatusCount - 1; i >= 0; --i) {
            DEDiaryStudentActivityStatus status = studentStatuses.get(i);
            if (status != null) {
                DEStudent student = status.getStudent();
                // Targets statuses owned by a different object with the same student id; statuses
                // already owned by importedStudent are left as they are.
                if (student != null && student != importedStudent && student.getId() == importedStudent.getId()) {
                    for (DEDiaryStudentActivityStatus importedStatus : importedStudent.getDiaryStatuses()) {
                        // A replacement must match both this activity's id and the status's level
                        // subject, so each per-subject slot gets its own counterpart. The first
                        // match wins, and the imported status object itself is placed in this
                        // list.
                        if (importedStatus.getDiaryActivity().getId() == getId() && importedStatus.getIdLevelSubject() == status.getIdLevelSubject()) {
                            studentStatuses.set(i, importedStatus);
                            break;
                        }
                    }
                }
            }
        }
    }
}
