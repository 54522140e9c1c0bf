/*
 * Sends a password change to the school service and, once it succeeds, stores the new password in
 * the user preferences so later requests authenticate with it.
 */
package com.zalrato.school.controlers;

import android.app.Activity;

import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;

import org.json.JSONObject;

public class DEChangePassRecorder  extends DEServiceCaller {

    /**
     * Sent exactly as set, so setNewPassword has to be called before the request body is built.
     */
    private String newPassword = "";

    public DEChangePassRecorder(Activity activity){
        super(activity, "school", "changePassword");
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        JSONObject input = new JSONObject();
        input.put("registerCode", DEUserPreferences.getRegisterCode(activity));
        input.put("password", DEUserPreferences.getPassword(activity));
        input.put("newPassword", newPassword);
        return input;
    }

    @Override
    public void onServiceFinished(DEServiceResponse response, JSONObject responseObject) throws Exception {
        if(response.isResponseOk()) {
            // On failure the preferences keep the old password, so the old password stays in use
            // for later requests.
            DEUserPreferences.setPassword(activity, newPassword);
        }
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
