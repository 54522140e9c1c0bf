package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DECalendarEvent;

import org.json.JSONObject;

/**
 * Records one event of the old calendar for a class, or for the whole school when the class id is
 * 0. On success the event takes the id the server gave it and is no longer new.
 */
public class DECalendarEventRecorder extends DEServiceCaller {

    private DECalendarEvent event;
    private int idClass = 0;

    public DECalendarEventRecorder(Activity activity) {
        super(activity, "school", "setCalendarEvent");
    }

    public void setIdClass(int idClass) {
        this.idClass = idClass;
    }

    public void setEvent(DECalendarEvent event) {
        this.event = event;
    }

    public DECalendarEvent getEvent() {
        return event;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject input = new JSONObject();
        input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        input.put("password", DEUserPreferences.getPassword(activity));
        input.put("idClass", idClass);
        JSONObject jsonEvent = new JSONObject();
        event.save(jsonEvent);
        input.put("event", jsonEvent);
        return input;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception {
        // A failure is marked by the view, which also shows the error.
        if (response.isResponseOk()) {
            event.setIdEvent(responseObject.getJSONObject("data").getInt("idEvent"));
            event.setNew(false);
            event.setServiceStatus(DEServiceStatus.COMPLETED);
        }
    }
}
