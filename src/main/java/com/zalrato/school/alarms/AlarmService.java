package com.zalrato.school.alarms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import com.zalrato.common.bug.DEBug;
import com.zalrato.common.notificationDisplay.notificationDisplay;
import com.zalrato.common.preferences.DEUserPreferences;
import com.zalrato.school.R;
import com.zalrato.school.views.DEMedicinesView;

/**
 * Medicine alarm: shows a notification that opens the medicines screen and plays the alarm sound
 * in a loop. Opening that screen stops the sound.
 */
public class AlarmService {

    private static final int NOTIFICATION_ID = 7467458;

    /**
     * Kept so stopRingtone can stop the sound from any screen.
     */
    private static MediaPlayer ringtone = null;

    /**
     * Does nothing when medicine alarms were switched off after the alarm was set.
     */
    public static void onMedicineAlarm(Context context, Intent intent) {
        if (!DEUserPreferences.getBoolean(context, "enableMedicineAlarms"))
            return;

        try {
            Intent medicinesIntent = new Intent(context, DEMedicinesView.class);
            medicinesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, medicinesIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationDisplay.showNotification(context,
                    context.getString(R.string.title_medicine_record),
                    context.getString(R.string.msg_medicine_alarm),
                    R.drawable.ic_main_medicine,
                    R.drawable.ic_launcher,
                    R.color.diary_Default_Dark,
                    NOTIFICATION_ID,
                    pendingIntent, null);

            playRingtone(context);
        } catch (Exception e) {
            new DEBug(AlarmService.class.getSimpleName(), "onMedicineAlarm", e).doReportBug();
        }
    }

    /**
     * A sound already playing is stopped first, so only one alarm loops at a time.
     */
    private static void playRingtone(Context context) throws Exception {
        stopRingtone();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            player.release();
            throw e;
        }
        ringtone = player;
    }

    public static void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone.release();
            ringtone = null;
        }
    }
}
