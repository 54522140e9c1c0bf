/*
 * Static helpers for Firebase messaging tokens. generateToken fetches the instance ID token
 * asynchronously, saves it to preferences, and calls the listener only when a register code exists
 * and the token differs from the one saved before. deleteToken removes the instance ID on a worker
 * thread and then generates a new token. checkPlayServicesAvailability shows the Play Services
 * error dialog when one exists, or starts token generation when services are available.
 */
package com.zalrato.school.messaging;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.zalrato.common.preferences.DEUserPreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class DEMessagingUtil {

    /**
     * deleteInstanceId blocks, so it runs on a new thread; any exception is printed and the
     * regeneration step is skipped.
     */
    public static final void deleteToken(final Activity activity, final PustTokenListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    generateToken(activity, listener);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Returns at once; the work happens in the completion callback, and failures are only logged.
     */
    public static final void generateToken(final Activity activity, final PustTokenListener listener) {
        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("DEMessaging", "getInstanceId failed", task.getException());
                                return;
                            }

                            // The old token has to be read before setMessagingToken overwrites it,
                            // or the comparison below would always find them equal.
                            String oldToken = DEUserPreferences.getMessagingToken(activity);

                            // Get new Instance ID token
                            String token = task.getResult().getToken();
                            DEUserPreferences.setMessagingToken(activity.getApplicationContext(), token);

                            // The listener fires only for a logged-in user whose token actually
                            // changed, so repeated calls that return the same token do nothing.
                            if (!DEUserPreferences.getRegisterCode(activity.getApplicationContext()).isEmpty()) {
                                if (!token.equals(oldToken)) {
                                    if (listener != null)
                                        listener.OnNewToken();
                                }
                            }

                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the raw ConnectionResult code, so callers can compare it with
     * ConnectionResult.SUCCESS.
     */
    public static final int checkPlayServicesAvailability(final Activity activity) {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Request code passed with the error dialog's resolution activity, for matching its
            // result in the calling activity.
            int PLAY_SERVICES_RESOLUTION_REQUEST = 2000;
            Dialog dialog = apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);

            // No dialog is available for errors the user cannot resolve
            if (dialog != null)
                dialog.show();
        } else {

            // Token generation here passes a null listener, so it only refreshes the saved token.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    generateToken(activity, null);
                }
            }).start();

        }

        return resultCode;
    }

    /**
     * Callback that generateToken invokes after the stored token has changed for a registered
     * user.
     */
    public interface PustTokenListener {
        void OnNewToken();
    }

}
