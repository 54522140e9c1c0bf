/*
 * Cordova activity that loads the web app, optionally opening a named view through the URL
 * fragment, and forwards push notifications to the page. While resumed it is DEMessagingService's
 * current receiver, and it gives that slot up on pause. Each notification is wrapped in a JSON
 * object holding command and parameters, then delivered on the UI thread through the callback
 * context stored by setNotificationCallBackContext.
 */
package com.zalrato.school.views;

import android.os.Bundle;

import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.messaging.DEPushCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class DEEmbedUI5 extends CordovaActivity implements DEPushCallback
{
    /**
     * Page callback that receives notifications; until it is set, notifications are dropped.
     */
    CallbackContext notificationCallBackContext;

    public void setNotificationCallBackContext(CallbackContext context)
    {
        notificationCallBackContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            // Starting in the background sends the task behind other apps, but the page is still
            // loaded.
            if ( extras.getBoolean("cdvStartInBackground", false) )
            {
                moveTaskToBack(true);
            }

            String initialView = extras.getString("initialView");

            // A non-empty initialView is appended to launchUrl after '#', so the page opens on
            // that view.
            if (initialView != null && !initialView.isEmpty())
                launchUrl = launchUrl + "#" + initialView;

            DEMessagingService.currentReceiver = this;
        }

        loadUrl(launchUrl);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Clears the receiver only if it is still this activity, so another receiver registered
        // since is kept.
        if ( DEMessagingService.currentReceiver == this )
            DEMessagingService.currentReceiver = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        DEMessagingService.currentReceiver = this;
    }

    @Override
    public void onPushNotification(final int command, final JSONObject parameters)
    {
        try
        {
            final JSONObject notificationJSON = new JSONObject();
            notificationJSON.put("command", command);
            notificationJSON.put("parameters",parameters);

            // Delivery is posted to the UI thread, and the callback is read when the runnable
            // runs, so a context set in the meantime is used.
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, notificationJSON);
                    // Keeping the callback lets the same page callback receive later
                    // notifications.
                    result.setKeepCallback(true);
                    CallbackContext context = notificationCallBackContext;
                    if ( context != null )
                        context.sendPluginResult( result );
                }
            });

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
