package com.zalrato.school.alarms;

import com.zalrato.school.jobIntentAlarms.JobAlarmReceiver;

/**
 * Receiver of the medicine alarms below API 29. It does the same as JobAlarmReceiver.
 */
public class AlarmReceiver extends JobAlarmReceiver {
}
