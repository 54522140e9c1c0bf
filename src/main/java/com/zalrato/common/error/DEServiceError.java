package com.zalrato.common.error;

import android.content.Context;

/**
 * Error of a service call: the code and message of the reply, or an internal code such as
 * "Internal.Error.NoInternet". An error is mapped when the resources hold a localized message for
 * its code, in the string named "service_error_" followed by the code with every character other
 * than a letter, digit or underscore turned into an underscore (e.g. service_error_ER33).
 */
public class DEServiceError {

    private static final String MESSAGE_PREFIX = "service_error_";

    private final String code;
    private final String message;
    private final int messageId;

    public DEServiceError(String code, String message, Context context) {
        this.code = code;
        this.message = message;
        String name = MESSAGE_PREFIX + code.replaceAll("[^A-Za-z0-9_]", "_");
        this.messageId = context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isErrorMapped() {
        return messageId != 0;
    }

    /**
     * The localized message of a mapped error; for another error, the message of the reply.
     */
    public String getMappedErrorMessage(Context context) {
        if (isErrorMapped()) {
            return context.getString(messageId);
        }
        return message;
    }
}
