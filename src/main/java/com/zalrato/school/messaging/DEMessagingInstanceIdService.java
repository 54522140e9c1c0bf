/*
 * Firebase messaging service that handles token refreshes. On each new token it stores the token
 * in user preferences and logs it. If a register code is saved and an activity is registered as
 * the push receiver, it then starts a background login with the stored credentials.
 */
package com.zalrato.school.messaging;

import android.app.Activity;

import com.zalrato.common.logger.DELogger;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.school.controlers.DELoginValidate;
import com.google.firebase.messaging.FirebaseMessagingService;

public class DEMessagingInstanceIdService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String refreshedToken) {
        // The token is stored before the worker thread starts, so the login that runs later can
        // read it from preferences.
        DEUserPreferences.setMessagingToken(getApplication().getApplicationContext(), refreshedToken);
        DELogger.info(getClass().getSimpleName(), "onTokenRefresh", "Refreshed token: " + refreshedToken);

        // The login runs on a separate thread, which keeps the service callback from waiting on
        // it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (!DEUserPreferences.getRegisterCode(getApplicationContext()).isEmpty()) {
                    // The login needs an Activity, so it only runs while some screen has set
                    // itself as DEMessagingService.currentReceiver; that receiver must be an
                    // Activity or the cast fails.
                    if (DEMessagingService.currentReceiver != null) {
                        DELoginValidate login = new DELoginValidate((Activity) DEMessagingService.currentReceiver);
                        login.setLoginDetails(DEUserPreferences.getRegisterCode(getApplicationContext()),
                                DEUserPreferences.getPassword(getApplicationContext()));
                        login.doCallService();
                    }
                }
            }
        }).start();
    }

}
