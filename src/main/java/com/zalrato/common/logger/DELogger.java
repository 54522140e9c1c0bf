package com.zalrato.common.logger;

import android.util.Log;

/**
 * Information messages written to the log, tagged with the class name.
 */
public class DELogger {

    public static void info(String className, String methodName, String... messages) {
        StringBuilder text = new StringBuilder(methodName);
        for (String message : messages) {
            text.append(" ").append(message);
        }
        Log.i(className, text.toString());
    }

    public static void infoBegin(String className, String methodName) {
        Log.i(className, methodName + " begin");
    }
}
