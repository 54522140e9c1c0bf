/*
 * Asks the calendarService for removeEvent with the stored login and the event's id, and on an OK
 * reply deactivates the local event; any other reply leaves it active.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DECalendarEvent;

import org.json.JSONObject;

/**
 * Removes an event of the new calendar. On success the event is marked inactive, which tells the
 * calendar to drop it from its weeks.
 */
public class DECalendarEventRemover2 extends DEServiceCaller {

    private DECalendarEvent event;

    public DECalendarEventRemover2(Activity activity, DECalendarEvent event) {
        super(activity, "calendarService", "removeEvent");
        this.event = event;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject input = new JSONObject();
        input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        input.put("password", DEUserPreferences.getPassword(activity));
        // This service names the id idCalendarEvent, where the old calendar's remover sends
        // idEvent.
        input.put("idCalendarEvent", event.getIdEvent());
        return input;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception {
        if (response.isResponseOk()) {
            event.setActive(false);
        }
    }

    /**
     * Overrides the address the base class would use, so this call goes to the calendar service's
     * own endpoint.
     */
    @Override
    protected String getServiceAddress() {
        return "https://backend.example/services/calendar/calendarService.php";
    }
}
