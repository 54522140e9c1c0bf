/*
 * Asks the "geoLocationService" to hide one trip through its "hideTrip" operation, identified by
 * the id given at construction. The request nests the trip id under "data", beside the stored
 * credentials. The response does not change any local state.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

public class DETripRemover extends DEServiceCaller {

    /**
     * Fixed at construction and sent unchanged as data.idTrip.
     */
    private int idTrip = 0;

    public DETripRemover(Activity activity, int idTrip) {
        super(activity, "geoLocationService", "hideTrip");
        this.idTrip = idTrip;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject result = new JSONObject();

        result.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        result.put("password", DEUserPreferences.getPassword(activity));
        JSONObject data = new JSONObject();
        data.put("idTrip", idTrip);
        result.put("data", data);

        return result;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject output) throws Exception {
        // Whatever the response, nothing here is updated, so callers see no local change after
        // hiding a trip.
        response.isResponseOk();
    }

    @Override
    protected String getServiceAddress() {
        return "https://service-host.example/services/arrivingAtSchool/geoLocationService.php";
    }

}
