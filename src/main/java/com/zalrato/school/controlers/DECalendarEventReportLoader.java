/*
 * Requests a report for one calendar event from the calendar service, narrowed by a search term
 * and by which answer states to include. The constructor fixes every request value,
 * getInputServiceParameter turns them into the request body, and onServiceFinished keeps the
 * response's data object for getResult.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DECalendarEventReportLoader  extends DEServiceCaller{

    /**
     * The only constructor assigns all three flags, so these initial values are always
     * overwritten.
     */
    boolean filterConfirmed = true;
    boolean filterDeclined = false;
    boolean filterNotAnswered = false;

    int idCalendarEvent;
    String searchTerm;

    @Override
    protected String getServiceAddress() {
        return "https://backend.example/services/calendar/calendarService.php";
    }

    public DECalendarEventReportLoader(Activity activity, int idCalendarEvent, String searchTerm, boolean filterConfirmed, boolean filterDeclined, boolean filterNotAnswered){
        super(activity, "calendarService", "getReport");
        this.filterConfirmed = filterConfirmed;
        this.filterDeclined = filterDeclined;
        this.filterNotAnswered = filterNotAnswered;
        this.idCalendarEvent = idCalendarEvent;
        this.searchTerm = searchTerm;
    }

    /**
     * Maps the set flags to status names in a fixed order: confirmed, declined, pending. With no
     * flag set the array is empty; for example, only filterDeclined gives ["declined"].
     */
    protected JSONArray prepareConfirmationStatus(){
        JSONArray array = new JSONArray();
        if(filterConfirmed){
            array.put("confirmed");
        }
        if(filterDeclined){
            array.put("declined");
        }
        if(filterNotAnswered){
            array.put("pending");
        }
        return array;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject input = new JSONObject();
        input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        input.put("password", DEUserPreferences.getPassword(activity));
        input.put("idCalendarEvent", idCalendarEvent);
        input.put("searchTerm", searchTerm);
        input.put("confirmationStatus", prepareConfirmationStatus());
        return input;
    }

    /**
     * Null until a response arrives, and set back to null by a failed one.
     */
    JSONObject result;

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception {
        if(response.isResponseOk()) {
            // If the response has no data object, getJSONObject throws and result keeps its
            // previous value.
            result = responseObject.getJSONObject("data");
        }else{
            result = null;
        }
    }

    public JSONObject getResult(){
        return result;
    }
}
