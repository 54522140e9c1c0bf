package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DECalendarEvent;

import org.json.JSONObject;

/**
 * Asks the server whether saving the edited event keeps the answers already given. isOK is false
 * when the save would reset them, and the view then asks the user before saving.
 */
public class DECalendarEventChecker extends DEServiceCaller {

    private DECalendarEvent event;
    private boolean isOK = false;

    public DECalendarEventChecker(Activity activity, DECalendarEvent event) {
        super(activity, "calendarService", "checkEvent");
        this.event = event;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject input = new JSONObject();
        input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        input.put("password", DEUserPreferences.getPassword(activity));
        JSONObject data = new JSONObject();
        event.save2(data);
        input.put("data", data);
        return input;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception {
        if (response.isResponseOk()) {
            isOK = responseObject.getJSONObject("data").getBoolean("isOK");
        }
    }

    public boolean isOK() {
        return isOK;
    }

    @Override
    protected String getServiceAddress() {
        return "https://backend.example/services/calendar/calendarService.php";
    }
}
