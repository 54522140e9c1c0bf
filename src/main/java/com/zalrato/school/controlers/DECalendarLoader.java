/*
 * Loads calendar data for a date range into a DESchool that the loader creates itself.
 * setParameters must run before the request body is built, because it captures the stored
 * credentials and the range. A successful response's data object goes to loadCalendar, and the
 * filled school is read through getSchool.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.util.DEDate;
import com.zalrato.school.models.DESchool;

import org.json.JSONObject;

public class DECalendarLoader  extends DEServiceCaller{

    private DESchool school = new DESchool();

    private String registerCode;
    private String password;
    private DEDate fromDate;
    private DEDate toDate;

    public DECalendarLoader(Activity activity ){
        super(activity, "school", "getCalendar");
    }

    /**
     * Credentials are read here, at call time, so a password stored later is only sent after
     * setParameters runs again.
     */
    public void setParameters(DEDate fromDate, DEDate toDate ){
        registerCode = DEUserPreferences.getRegisterCode(activity);
        password = DEUserPreferences.getPassword(activity);
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception{
        JSONObject input = new JSONObject();
        input.put("registerCode", registerCode);
        input.put("password", password);
        // fromDate and toDate are null until setParameters runs, so building the body before then
        // throws a NullPointerException.
        input.put("fromDate", fromDate.toString());
        input.put("toDate", toDate.toString());
        return input;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception {
        if(response.isResponseOk()) {
            school.loadCalendar(responseObject.getJSONObject("data"));
        }
    }

    public DESchool getSchool(){
        return school;
    }


}
