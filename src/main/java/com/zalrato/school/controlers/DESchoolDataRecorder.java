/*
 * Saves a school's data through the "school" service's "setSchoolData" operation and reports
 * progress on the school's own service status. The constructor marks the school as executing.
 * getInputServiceParameter then builds the request from the stored register code and password,
 * plus the school's serialized fields. onServiceFinished turns the status into completed or error.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DESchoolDataRecorder extends DEServiceCaller {

    private DESchool school = null;

    public DESchoolDataRecorder(Activity activity, DESchool school) {
        super(activity, "school", "setSchoolData");
        // The status is set before the field is stored, so a null school fails here with a
        // NullPointerException.
        school.setServiceStatus(DEServiceStatus.EXCECUTING);
        this.school = school;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject result = new JSONObject();
        result.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        result.put("password", DEUserPreferences.getPassword(activity));
        JSONObject data = new JSONObject();
        // saveSchoolData fills the fresh object in place, and that object is then nested under
        // "data".
        school.saveSchoolData(data);
        result.put("data", data);
        return result;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject output) throws Exception {
        if (response.isResponseOk())
            school.setServiceStatus(DEServiceStatus.COMPLETED);
        else
            school.setServiceStatus(DEServiceStatus.ERROR);
    }

    public DESchool getSchool() {
        return school;
    }


}
