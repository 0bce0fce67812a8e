/*
 * Holds the app-wide fallback channel ID and creates Android notification channels through the
 * system NotificationManager, which it obtains from the application context.
 */
package com.drarovex.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.drarovex.app.VerdeApplication;

public class NotificationsManager {
    /**
     * NotificationChannelID for notifications from push notifications or local notifications
     * which don't specify their own NotificationChannelID
     */
    public static String fallbackNotificationChannelID;

    public static void setFallbackNotificationChannelID(String notificationChannelID) {
        // The ID is only stored here. Setting it does not create the channel;
        // createNotificationChannel has to do that.
        fallbackNotificationChannelID = notificationChannelID;
    }

    public static void createNotificationChannel(String notificationChannelID,
                                                 String notificationChannelName,
                                                 String notificationChannelDescription){
        // NotificationChannel is only on api 26 and up
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) VerdeApplication.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Default importance lets notifications on this channel make sound without showing as
        // heads-up pop-ups.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(notificationChannelID,
                notificationChannelName, importance);
        notificationChannel.setShowBadge(true);
        notificationChannel.setDescription(notificationChannelDescription);
        // Registering an ID that already exists does not duplicate the channel. Android keeps one
        // channel per ID and keeps the user's importance setting for it.
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
