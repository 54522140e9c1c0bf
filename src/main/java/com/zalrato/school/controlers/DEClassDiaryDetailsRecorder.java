/*
 * Saves the diary details of one DEClassDiaryClassSubject to the class diary service. The object
 * writes its own fields into a nested data object that is sent next to the credentials. The
 * response is ignored, so nothing local changes whether the save succeeds or not.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DEClassDiaryClassSubject;

import org.json.JSONObject;

public class DEClassDiaryDetailsRecorder  extends DEServiceCaller{

    @Override
    protected String getServiceAddress() {
        return "https://backend.example/services/classDiary/classDiaryService.php";
    }

    private DEClassDiaryClassSubject classSubject;

    public DEClassDiaryDetailsRecorder(Activity activity, DEClassDiaryClassSubject classSubject){
        super(activity, "classDiaryService", "saveClassDiary");
        this.classSubject = classSubject;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject input = new JSONObject();
        input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        input.put("password", DEUserPreferences.getPassword(activity));

        JSONObject data = new JSONObject();
        // saveDetails fills this empty object in place, and its keys are whatever the model
        // writes.
        classSubject.saveDetails(data);

        input.put("data", data);
        return input;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception {
    }
}
