/*
 * Sends getTrips to the geoLocationService with the stored register code and password and the
 * class and gate ids nested under data. On a successful reply it rebuilds the arrival list from
 * the trips array and reads both sound flags. Callers read the results through the getters once
 * the call has finished. After a failed reply, the arrivals and flags from the last success, or
 * the empty and false starting values, stay as they were.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.school.models.DEArrival;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the trips arriving at school for the chosen classes and gates (empty lists mean all),
 * together with the sound settings of the arrivals screen.
 */
public class DEArrivalsLoader extends DEServiceCaller {

    private ArrayList<Integer> classIds;
    private ArrayList<Integer> gateIds;
    private ArrayList<DEArrival> arrivals = new ArrayList<>();
    /**
     * Both flags stay false until a successful reply sets them.
     */
    private boolean displaySoundButton = false;
    private boolean soundOn = false;

    public DEArrivalsLoader(Activity activity, ArrayList<Integer> classIds, ArrayList<Integer> gateIds) {
        super(activity, "geoLocationService", "getTrips");
        this.classIds = classIds;
        this.gateIds = gateIds;
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject result = new JSONObject();

        result.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        result.put("password", DEUserPreferences.getPassword(activity));
        JSONObject data = new JSONObject();
        JSONArray classes = new JSONArray();
        // Each id is unboxed with intValue, so a null entry in either list throws while the
        // request is built.
        for (Integer id : classIds)
            classes.put(id.intValue());
        data.put("classes", classes);
        JSONArray gates = new JSONArray();
        for (Integer id : gateIds)
            gates.put(id.intValue());
        data.put("gates", gates);
        result.put("data", data);

        return result;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject output) throws Exception {
        if (response.isResponseOk()) {
            JSONObject data = output.getJSONObject("data");
            // Cleared before parsing, so each successful reply replaces the list rather than
            // adding to earlier trips.
            arrivals.clear();
            JSONArray trips = data.getJSONArray("trips");
            for (int i = 0; i < trips.length(); i++) {
                DEArrival arrival = new DEArrival();
                arrival.load(trips.getJSONObject(i));
                arrivals.add(arrival);
            }
            // getBoolean throws when either key is missing, and by then the arrival list has
            // already been replaced.
            displaySoundButton = data.getBoolean("displaySoundButton");
            soundOn = data.getBoolean("isSoundOn");
        }
    }

    public ArrayList<DEArrival> getArrivals() {
        return arrivals;
    }

    public boolean isDisplaySoundButton() {
        return displaySoundButton;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    @Override
    protected String getServiceAddress() {
        return "https://service-host.example/services/arrivingAtSchool/geoLocationService.php";
    }
}
