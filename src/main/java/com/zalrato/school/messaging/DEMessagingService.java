/*
 * Receives Firebase data messages and turns them into app actions. A positive "command" and an
 * optional JSON "parameters" string are read from the payload. If a screen has registered itself
 * in the static currentReceiver, the command is delivered to it on its UI thread, and arrival
 * commands also show a toast. Otherwise, if the user allows notifications, doNotify builds a
 * system notification that opens the login screen. It inherits the token-refresh handling from
 * DEMessagingInstanceIdService.
 */
package com.zalrato.school.messaging;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import com.zalrato.common.notificationDisplay.notificationDisplay;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.school.R;
import com.zalrato.school.models.DEArrival;
import com.zalrato.school.views.DELoginView;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DEMessagingService extends DEMessagingInstanceIdService {
    /**
     * Static slot that a foreground screen sets to receive pushes and clears when it leaves. Every
     * use casts it to Activity, so only Activity implementations can be stored here.
     */
    public static DEPushCallback currentReceiver;

    public DEMessagingService() {
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        try {
            Map<String, String> data = remoteMessage.getData();
            if (data == null)
                return;

            String message = data.get("message");
            final JSONObject parameters;
            // A malformed "parameters" string throws JSONException, which the outer catch logs,
            // and the message is dropped.
            String parametersStr = data.get("parameters");
            if (parametersStr != null)
                parameters = new JSONObject(parametersStr);
            else
                parameters = null;

            String commandStr = data.get("command");
            final int command;
            // A missing or empty command becomes 0. A non-numeric command throws
            // NumberFormatException, which the JSONException catch does not handle.
            if (commandStr != null && !commandStr.isEmpty())
                command = Integer.parseInt(commandStr);
            else
                command = 0;

            // Messages without a positive command are ignored, so a payload carrying only text is
            // never shown.
            if (command <= 0)
                return;

            // The receiver is copied to a local before the Activity cast so that runOnUiThread
            // uses a non-null reference.
            final DEPushCallback receiver = currentReceiver;
            if (receiver != null) {
                ((Activity) receiver).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The static field is checked again on the UI thread because the screen
                        // may have cleared it after the Runnable was posted.
                        if (currentReceiver != null) {
                            // Arrival pushes show the toast and horn before the receiver gets the
                            // same command and parameters.
                            if (command == DEPushCallback.COMMAND_ARRIVING) {
                                DEArrival.showArrivalToast((Activity) currentReceiver, parameters);
                            }

                            currentReceiver.onPushNotification(command, parameters);
                        }
                    }
                });
            }else {
                // With no screen in the foreground, a notification is posted only when the user's
                // notification preference is enabled.
                if (DEUserPreferences.getShowNotifications(this)) {
                    doNotify(command, message, parameters);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    private void doNotify(int command, String message, JSONObject parameters) {
        try {
            String registerCode = DEUserPreferences.getRegisterCode(this);
            // Notifications are skipped when no register code is saved.
            if (registerCode == null || registerCode.isEmpty())
                return;

            if (command == DEPushCallback.COMMAND_ARRIVING && parameters != null) {
                // For arrivals, the pushed text is replaced by a localized message built from the
                // parameters. The horn plays only if that message is non-empty, and an empty
                // result (for example a "reload" subCommand) stops the method at the next check.
                message = DEArrival.prepareArrivingMessage(this, parameters);
                if (message != null && !message.isEmpty()) {
                    DEArrival.playArrivingSound(this);
                }
            }

            if (message == null || message.isEmpty())
                return;

            int priority = 7467457;
            String title = getResources().getString(R.string.new_notification);
            int idImage = R.drawable.ic_notification_image;
            int smallIcon = R.drawable.ic_launcher;
            int color = R.color.diary_Default_Dark;

            // A launcher MAIN intent aimed at DELoginView, wrapped with FLAG_UPDATE_CURRENT and
            // request code 0. Tapping any of these notifications therefore reuses one
            // PendingIntent and opens the login screen.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setComponent(new ComponentName(this.getPackageName(), DELoginView.class.getName()));
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationDisplay.showNotification(this,
                    title,
                    message,
                    idImage,
                    smallIcon,
                    color,
                    priority,
                    pendingIntent, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
