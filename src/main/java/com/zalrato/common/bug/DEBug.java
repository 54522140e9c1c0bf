package com.zalrato.common.bug;

import android.util.Log;

/**
 * An unexpected exception caught somewhere in the app. doReportBug writes it to the log.
 */
public class DEBug {

    private static final String TAG = "DEBug";

    private final String className;
    private final String methodName;
    private final Exception exception;

    public DEBug(String className, String methodName, Exception exception) {
        this.className = className;
        this.methodName = methodName;
        this.exception = exception;
    }

    public void doReportBug() {
        Log.e(TAG, className + "." + methodName, exception);
    }
}
