package com.zalrato.school.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns diaryValue into student statuses. Each status value equal to diaryValue becomes a status,
 * and an empty diaryValue adds a default status flagged as blank when loaded. statusValues is
 * cleared but student statuses are not, so a repeated load appends to them.
 */
class DEMedicineActivity extends DEDiaryActivity {
    public void load(JSONObject obj) throws JSONException {
        this.id = obj.getInt("idActivity");
        String value = obj.getString("diaryValue");
        this.statusValues.clear();
        JSONArray jsonArrayActivities = obj.getJSONArray("statusValues");
        for (int j = 0; j < jsonArrayActivities.length(); j++) {

            JSONObject jStatusValue = jsonArrayActivities.getJSONObject(j);
            DEDiaryStatusValue activity = new DEDiaryStatusValue();
            activity.load(jStatusValue);
            activity.setActivity(this);
            if (activity.getValue().equals(value)) {
                DEDiaryStudentActivityStatus student = new DEDiaryStudentActivityStatus();
                student.setStatus(activity);
                student.setDiaryActivity(this);
                getStudentStatuses().add(student);
            }
            statusValues.add(activity);
        }
        if (value.isEmpty()) {
            DEDiaryStudentActivityStatus student = new DEDiaryStudentActivityStatus();
            student.setStatus(this.getDefaultStatusValue());
            student.setIsBlankWhenLoaded(true);
            student.setDiaryActivity(this);

            getStudentStatuses().add(student);
        }
    }
}
