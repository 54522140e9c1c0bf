/*
 * Diary activity built from one medicine JSON entry. It rebuilds the list of status values, and
 * turns each value equal to "diaryValue" into a student status linked back to this activity. When
 * diaryValue is empty, it adds a blank-marked status that uses the default status value instead.
 */
package com.zalrato.school.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DEMedicineActivity extends DEDiaryActivity {
    public void load(JSONObject obj) throws JSONException {
        this.id = obj.getInt("idActivity");
        String value = obj.getString("diaryValue");
        // Only statusValues is cleared; student statuses are appended on each load, so repeated
        // loads add more of them.
        this.statusValues.clear();
        JSONArray jsonStatusValues = obj.getJSONArray("statusValues");
        for (int j = 0; j < jsonStatusValues.length(); j++) {

            JSONObject jStatusValue = jsonStatusValues.getJSONObject(j);
            DEDiaryStatusValue statusValue = new DEDiaryStatusValue();
            statusValue.load(jStatusValue);
            statusValue.setActivity(this);
            // Every value equal to diaryValue becomes a student status, so a list with two equal
            // values gives two student statuses.
            if (statusValue.getValue().equals(value)) {
                DEDiaryStudentActivityStatus studentStatus = new DEDiaryStudentActivityStatus();
                studentStatus.setStatus(statusValue);
                studentStatus.setDiaryActivity(this);
                getStudentStatuses().add(studentStatus);
            }
            statusValues.add(statusValue);
        }
        // An empty diaryValue adds a status built from getDefaultStatusValue and flagged as blank
        // when loaded.
        if (value.isEmpty()) {
            DEDiaryStudentActivityStatus studentStatus = new DEDiaryStudentActivityStatus();
            studentStatus.setStatus(this.getDefaultStatusValue());
            studentStatus.setIsBlankWhenLoaded(true);
            studentStatus.setDiaryActivity(this);

            getStudentStatuses().add(studentStatus);
        }
    }
}
