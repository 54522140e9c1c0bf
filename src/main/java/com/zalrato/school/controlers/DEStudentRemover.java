/*
 * Deletes a student through the "school" service's "deleteStudent" operation. Only after the
 * server confirms does it remove the student from the school's student collection. The constructor
 * marks the student as executing, and onServiceFinished ends with completed or error.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DESchool;
import com.zalrato.school.models.DEStudent;

import org.json.JSONObject;

public class DEStudentRemover extends DEServiceCaller {

    private DESchool school = null;
    private DEStudent student = null;

    public DEStudentRemover(Activity activity, DEStudent student, DESchool school) {
        super(activity, "school", "deleteStudent");
        student.setServiceStatus(DEServiceStatus.EXCECUTING);
        this.student = student;
        this.school = school;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject result = new JSONObject();
        result.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        result.put("password", DEUserPreferences.getPassword(activity));
        // Unlike the other school calls, the id goes at the top level of the request and not under
        // "data".
        result.put("idStudent", student.getId());
        return result;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject output) throws Exception {
        if (response.isResponseOk()) {
            // The local entry is removed by id only on success. On failure the student stays
            // listed, with error status.
            school.getStudents().delete(student.getId());
            student.setServiceStatus(DEServiceStatus.COMPLETED);
        }
        else
            student.setServiceStatus(DEServiceStatus.ERROR);
    }

    public DEStudent getStudent() {
        return student;
    }

}
