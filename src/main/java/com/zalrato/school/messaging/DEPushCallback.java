/*
 * Callback that screens implement to receive push commands, plus the integer command codes that
 * DEMessagingService reads from the "command" field.
 */
package com.zalrato.school.messaging;

import org.json.JSONObject;

public interface DEPushCallback {
    void onPushNotification(int command, JSONObject parameters);

    static final int COMMAND_DIARY = 1;
    static final int COMMAND_NOTIFICACTION = 2;
    static final int COMMAND_CALENDAR = 3;
    static final int COMMAND_ARRIVING = 4;
    static final int COMMAND_MURAL = 5;
    static final int COMMAND_MEDICINE = 6;
}
