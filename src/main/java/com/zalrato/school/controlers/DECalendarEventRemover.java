/*
 * Sends the old calendar service's remove call for one event, with the stored login and the
 * event's id. On an OK reply it marks the event completed and drops it locally; any other reply
 * leaves the event and its owner's list untouched.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.services.DEServiceStatus;
import com.zalrato.school.models.DECalendarEvent;

import org.json.JSONObject;

/**
 * Removes one stored event of the old calendar. On success the event is also taken out of its
 * owner's list, keyed by its start date.
 */
public class DECalendarEventRemover extends DEServiceCaller {

    /**
     * Not set by the constructor: setEvent must run before the call builds its input, or
     * getIdEvent is called on null.
     */
    private DECalendarEvent event;

    public DECalendarEventRemover(Activity activity) {
        super(activity, "school", "removeCalendarEvent");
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
        input.put("idEvent", event.getIdEvent());
        return input;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception {
        if (response.isResponseOk()) {
            event.setServiceStatus(DEServiceStatus.COMPLETED);
            // The start date's toString form is the key passed to the owner's removeEvent.
            event.getOwner().removeEvent(event.getStartDate().toString(), event);
        }
    }
}
