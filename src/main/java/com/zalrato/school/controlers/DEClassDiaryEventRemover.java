/*
 * Asks the class diary service to remove one diary event, identified by the id of the item passed
 * in. The item is only read, and nothing is done with the response, so removing the item from
 * local lists is left to the caller.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DEClassDiaryEventItem;

import org.json.JSONObject;

public class DEClassDiaryEventRemover  extends DEServiceCaller{

    @Override
    protected String getServiceAddress() {
        return "https://backend.example/services/classDiary/classDiaryService.php";
    }

    public enum LoadMode{
        RESET,
        ADD
    }

    private LoadMode mode;
    DEClassDiaryEventItem event;
    private int idClass;

    public DEClassDiaryEventRemover(Activity activity, DEClassDiaryEventItem event){
        super(activity, "classDiaryService", "removeClassDiaryEvent");
        this.event = event;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject input = new JSONObject();
        input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        input.put("password", DEUserPreferences.getPassword(activity));
        // The id is read when the body is built, not in the constructor, so the item's id at send
        // time is the one sent.
        input.put("idClassDiaryEvent", event.getIdEvent());
        return input;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception {
    }
}
