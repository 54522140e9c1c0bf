/*
 * Sends setArrivingAlarms to the geoLocationService with the stored register code and password and
 * the wanted sound state nested under data, at the same address the arrivals loader uses.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

/**
 * Turns the arrival sound on or off for this user. Nothing is read from the reply.
 */
public class DEArrivingAlarmsEnable extends DEServiceCaller {

    /**
     * Fixed at construction, so switching to the other state needs a new instance.
     */
    private boolean isSoundOn;

    public DEArrivingAlarmsEnable(Activity activity, boolean isSoundOn) {
        super(activity, "geoLocationService", "setArrivingAlarms");
        this.isSoundOn = isSoundOn;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject result = new JSONObject();

        result.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        result.put("password", DEUserPreferences.getPassword(activity));
        JSONObject data = new JSONObject();
        data.put("isSoundOn", isSoundOn);
        result.put("data", data);

        return result;
    }

    /**
     * Left empty, so the reply changes no state held here, whether it succeeds or fails.
     */
    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject output) throws Exception {
    }

    @Override
    protected String getServiceAddress() {
        return "https://service-host.example/services/arrivingAtSchool/geoLocationService.php";
    }
}
