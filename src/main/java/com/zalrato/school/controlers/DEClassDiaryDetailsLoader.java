/*
 * Loads the diary details for one class, subject and date into the DEClassDiaryClassSubject it was
 * given. The request is built from that object's ids and date, and the response fills the same
 * object in place.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DEClassDiaryClassSubject;

import org.json.JSONObject;

public class DEClassDiaryDetailsLoader  extends DEServiceCaller{

    @Override
    protected String getServiceAddress() {
        return "https://backend.example/services/classDiary/classDiaryService.php";
    }

    private DEClassDiaryClassSubject classSubject;

    public DEClassDiaryDetailsLoader(Activity activity, DEClassDiaryClassSubject classSubject){
        super(activity, "classDiaryService", "getClassDiary");
        this.classSubject = classSubject;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject input = new JSONObject();
        input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        input.put("password", DEUserPreferences.getPassword(activity));
        input.put("idClass", classSubject.getIdClass());
        input.put("idSubject", classSubject.getIdSubject());
        input.put("currentDate", classSubject.getDate().toString());
        input.put("onwardBackward", 0);
        return input;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception {
        // Details are cleared before the outcome is checked, so a failed response, or one without
        // data, leaves the object with no details rather than stale ones.
        classSubject.clearDetails();
        if(response.isResponseOk()) {
            if(responseObject.has("data")) {
                JSONObject data = responseObject.getJSONObject("data");
                classSubject.loadDetails(data);
            }
        }
    }
}
