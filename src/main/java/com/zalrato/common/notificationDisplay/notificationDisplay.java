/*
 * Builds and posts system notifications and removes them all. On Android O and later it first
 * registers a high-importance channel that carries the optional custom sound. On earlier versions
 * the sound is set on the notification itself. Both paths then share the same content, icons,
 * colour and tap action.
 */
package com.zalrato.common.notificationDisplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.zalrato.school.R;

/**
 * Shows the app's system notifications and clears them.
 */
public class notificationDisplay {

    /**
     * On Android O and later, every notification posted here uses this one channel id.
     */
    private static final String CHANNEL_ID = "notifications";

    /**
     * Shows a notification that opens contentIntent when tapped. A notification with the same id
     * replaces the one shown before. sound, when given, replaces the default sound.
     */
    public static void showNotification(Context context, String title, String message, int largeIconResId,
            int smallIconResId, int colorResId, int notificationId, PendingIntent contentIntent, Uri sound) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering a channel whose id already exists only refreshes its name. Its sound
            // stays as first registered, so a sound passed on a later call does not change that
            // channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            if (sound != null) {
                channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
            // When a custom sound is given, the default-sound bit is cleared, so vibration and
            // lights stay default while setSound supplies the sound.
            builder.setDefaults(sound != null ? Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND : Notification.DEFAULT_ALL);
            if (sound != null) {
                builder.setSound(sound);
            }
        }
        // setAutoCancel removes the notification when it is tapped.
        builder.setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setSmallIcon(smallIconResId)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconResId))
                .setColor(context.getResources().getColor(colorResId))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(notificationId, builder.build());
    }

    public static void cancelNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
