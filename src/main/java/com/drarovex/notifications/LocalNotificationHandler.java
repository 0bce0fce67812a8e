/*
 * Handles the alarm broadcast for scheduled local notifications while holding the Notifications
 * class lock. It posts every notification whose fire time has passed and keeps the rest. It then
 * arms one alarm for the first remaining notification in sorted order and saves the remaining list
 * as the new schedule.
 */
package com.drarovex.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.drarovex.ui.LocalNotification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class LocalNotificationHandler {

    private static String TAG = "LocalNotificationHandler";

    protected static void handleIntent(Context context, Intent intent) {
        List<LocalNotification> notifications = Notifications.getScheduledLocalNotifications();
        List<LocalNotification> futureNotifications = new ArrayList<LocalNotification>();

        synchronized (Notifications.class) {
            long now = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
            for (LocalNotification notification : notifications) {
                // Times are compared in epoch milliseconds. With now at 1000, a notification due
                // at 500 is posted and one due at 2000 is kept.
                if (now >= notification.getFireDateInMilli()) {
                    Notifications.postLocalNotification(notification, false);
                } else {
                    futureNotifications.add(notification);
                }
            }

            if (futureNotifications.size() > 0) {
                Collections.sort(futureNotifications);
                LocalNotification notif = futureNotifications.get(0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent receiverIntent = new Intent(context, NotificationsAlarmReceiver.class);
                // The same receiver intent and request code 0 yield the same PendingIntent, so
                // setting this alarm replaces any earlier one rather than adding a second.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, 0);
                alarmManager.set(AlarmManager.RTC_WAKEUP, notif.getFireDateInMilli(), pendingIntent);
            }

            Notifications.persistNotifications(futureNotifications);
        }
    }
}
