/*
 * Requests the class list from the class diary service using only the stored credentials. On
 * success it passes the response's data array to the given DEClassDiaryMain through loadList.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DEClassDiaryMain;

import org.json.JSONArray;
import org.json.JSONObject;

public class DEClassDiaryListLoader  extends DEServiceCaller{

    @Override
    protected String getServiceAddress() {
        return "https://backend.example/services/classDiary/classDiaryService.php";
    }

    private DEClassDiaryMain classDiary;

    public DEClassDiaryListLoader(Activity activity, DEClassDiaryMain classDiary){
        super(activity, "classDiaryService", "getTeacherClasses");
        this.classDiary = classDiary;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject input = new JSONObject();
        input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        input.put("password", DEUserPreferences.getPassword(activity));
        return input;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception {
        if (response.isResponseOk()) {
            // Here data must be a JSON array; if it is missing or an object, getJSONArray throws
            // before loadList runs. After a failed response loadList is not called, so the model
            // keeps its previous list.
            JSONArray array = responseObject.getJSONArray("data");
            classDiary.loadList(array);
        }
    }
}
