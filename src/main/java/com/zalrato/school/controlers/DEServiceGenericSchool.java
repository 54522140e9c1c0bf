package com.zalrato.school.controlers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.error.DEServiceError;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.common.services.DEServiceCaller;
import com.zalrato.common.services.DEServiceResponse;
import com.zalrato.common.views.DEWindowHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call whose subclass names the service in fillServiceParameters (serviceAddress or
 * getServiceAddress, serviceClassName, serviceMethodName) and adds its parameters to
 * serviceParameters; the login's registerCode and password are added here. The reply goes to
 * onResponseOk (the whole reply) or onResponseError, both on the UI thread. A call that gets no
 * reply reaches onResponseError with the error "Internal.Error.NoInternet".
 */
public abstract class DEServiceGenericSchool extends DEServiceCaller {

    public DEServiceGenericSchool(Activity activity) {
        super(activity, null, null);
        // Filled once, here: callers read what fillServiceParameters sets up before executing
        // (e.g. a loader's list), and call it again themselves before running the call again.
        serviceParameters = new JSONObject();
        try {
            serviceParameters.put("registerCode", DEUserPreferences.getRegisterCode(activity));
            serviceParameters.put("password", DEUserPreferences.getPassword(activity));
            fillServiceParameters();
        } catch (Exception e) {
            new DEBug(getClass().getSimpleName(), "fillServiceParameters", e).doReportBug();
        }
    }

    public abstract void fillServiceParameters() throws JSONException;

    public abstract void onResponseOk(JSONObject result) throws Exception;

    /**
     * Shows the error's localized message when it has one.
     */
    public void onResponseError(DEServiceError error) {
        DEWindowHelper.showMappedErrorMessage(error, activity, false);
    }

    @Override
    public JSONObject getInputServiceParameter() throws Exception {
        return serviceParameters;
    }

    @Override
    public void onServiceFinished(final DEServiceResponse response, final JSONObject result) throws Exception {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (response.isResponseOk()) {
                        onResponseOk(result);
                    } else {
                        onResponseError(response.getServiceError());
                    }
                } catch (Exception e) {
                    new DEBug(DEServiceGenericSchool.this.getClass().getSimpleName(), "onServiceFinished", e)
                            .doReportBug();
                }
            }
        });
    }
}
