/*
 * Broadcast receiver that passes each intent it receives, with its context, straight to
 * AlarmService.onMedicineAlarm and does nothing else.
 */
package com.zalrato.school.jobIntentAlarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrato.school.alarms.AlarmService;

public class JobAlarmReceiver extends BroadcastReceiver {
    public JobAlarmReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        AlarmService.onMedicineAlarm(context, intent);
    }
}
