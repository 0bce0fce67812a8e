package com.drarovex.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.drarovex.app.VerdeApplication;
import com.drarovex.ui.LocalNotification;
import com.vallalix.android.pgcommon.PGLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The scheduled local notifications, kept in the app's private preferences. State is guarded by
 * Notifications.class.
 */
public class Notifications {
    private static final String TAG = "Notifications";
    private static final String PREFERENCES_NAME = "LocalNotifications";
    private static final String SCHEDULED_KEY = "scheduled";
    private static int sNextNotificationID = 1;

    private static SharedPreferences getPreferences() {
        return VerdeApplication.getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return The pending notifications as last persisted; empty when there are none.
     */
    public static synchronized List<LocalNotification> getScheduledLocalNotifications() {
        List<LocalNotification> notifications = new ArrayList<LocalNotification>();
        try {
            JSONArray array = new JSONArray(getPreferences().getString(SCHEDULED_KEY, "[]"));
            for (int i = 0; i < array.length(); ++i) {
                notifications.add(LocalNotification.fromJSON(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            PGLog.logx(TAG, "getScheduledLocalNotifications", e);
        }
        return notifications;
    }

    /**
     * Stores the list in place of the last one.
     */
    public static synchronized void persistNotifications(List<LocalNotification> notifications) {
        JSONArray array = new JSONArray();
        try {
            for (LocalNotification notification : notifications) {
                array.put(notification.toJSON());
            }
        } catch (JSONException e) {
            PGLog.logx(TAG, "persistNotifications", e);
            return;
        }
        getPreferences().edit().putString(SCHEDULED_KEY, array.toString()).commit();
    }

    /**
     * Posts the notification to the status bar, on its own channel or on the fallback one.
     * The alarm path passes inForeground false: the game is not what the player is looking at.
     */
    public static void postLocalNotification(LocalNotification notification, boolean inForeground) {
        Context context = VerdeApplication.getApplication();
        String channelID = notification.getNotificationChannelID();
        if (channelID == null) {
            channelID = NotificationsManager.fallbackNotificationChannelID;
        }
        Notification posted = new Notification.Builder(context, channelID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getText())
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationID;
        synchronized (Notifications.class) {
            notificationID = sNextNotificationID++;
        }
        notificationManager.notify(notificationID, posted);
    }
}
