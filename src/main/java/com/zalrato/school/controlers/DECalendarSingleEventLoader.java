/*
 * Fetches one calendar event and the list of available event types from the calendar service. The
 * event passed in is both the request key and the target: a successful response is loaded into
 * that same object through load2. The types replace the contents of eventTypes, and both are read
 * back through the getters.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DECalendarEvent;
import com.zalrato.school.models.DECalendarEventType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DECalendarSingleEventLoader  extends DEServiceCaller{

    DECalendarEvent event;
    /**
     * Empty until a successful response arrives, and cleared and refilled on each one.
     */
    ArrayList<DECalendarEventType> eventTypes = new ArrayList<>();

    public DECalendarSingleEventLoader(Activity activity, DECalendarEvent event){
        super(activity, "calendarService", "getEvent");
        this.event = event;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject input = new JSONObject();
        input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        input.put("password", DEUserPreferences.getPassword(activity));
        // An id of 0 is sent as the string "new" instead of a number.
        if(event.getIdEvent() == 0){
            input.put("idCalendarEvent", "new");
        }else {
            input.put("idCalendarEvent", event.getIdEvent());
        }
        return input;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception {
        if(response.isResponseOk()) {
            // The response needs both data.event and data.types. The event is loaded first, so if
            // types is missing the event is already updated when getJSONArray throws.
            event.load2(responseObject.getJSONObject("data").getJSONObject("event"));
            loadEventTypes(responseObject.getJSONObject("data").getJSONArray("types"));
        }
    }

    public ArrayList<DECalendarEventType> getEventTypes() {
        return eventTypes;
    }

    private void loadEventTypes(JSONArray types) throws Exception{
        eventTypes.clear();
        for(int i = 0; i < types.length(); i++){
            JSONObject type = types.getJSONObject(i);
            DECalendarEventType et = new DECalendarEventType();
            et.load(type);
            eventTypes.add(et);
        }
    }

    public DECalendarEvent getEvent(){
        return event;
    }

    @Override
    protected String getServiceAddress() {
        return "https://backend.example/services/calendar/calendarService.php";
    }
}
