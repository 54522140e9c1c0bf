package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DECalendarEvent;

import org.json.JSONObject;

/**
 * Saves an event of the new calendar. On success the event is reloaded from the stored copy the
 * server returns, so a new event takes its id before it is handed back to the calendar.
 */
public class DECalendarEventRecorder2 extends DEServiceCaller {

    private DECalendarEvent event;

    public DECalendarEventRecorder2(Activity activity, DECalendarEvent event) {
        super(activity, "calendarService", "saveEvent");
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
        // Errors such as ER82 and ER83 are handled by the view.
        if (response.isResponseOk()) {
            event.load2(responseObject.getJSONObject("data").getJSONObject("event"));
        }
    }

    @Override
    protected String getServiceAddress() {
        return "https://backend.example/services/calendar/calendarService.php";
    }
}
