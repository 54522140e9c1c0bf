package com.zalrato.school.views;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;

/**
 * Cordova plugin "DEPushNotification": the embedded page calls its action "setNotificationCallBack"
 * once, and DEEmbedUI5 then sends every push to that callback while the page is open.
 */
public class DEPushNotificationPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
        if (!action.equals("setNotificationCallBack")) {
            return false;
        }
        ((DEEmbedUI5) cordova.getActivity()).setNotificationCallBackContext(callbackContext);
        return true;
    }
}
