/*
 * Sends the alarm broadcast through the real receiver after storing one overdue and one future
 * notification. It checks that only the overdue one is posted, on the fallback channel, that only
 * the future one stays stored, and that the next alarm is set for it. A second test checks that a
 * created channel keeps its name and description.
 */
package com.drarovex.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.app.Game;
import com.drarovex.ui.LocalNotification;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Test
    public void dueNotificationIsPostedAndTheNextOneArmed() {
        VerdeActivity activity = Game.start();
        NotificationsManager.createNotificationChannel("general", "General", "Game news");
        NotificationsManager.setFallbackNotificationChannelID("general");
        long now = System.currentTimeMillis();
        // One hour after now, so it is not yet due when the broadcast is handled.
        long later = now + 3600000;
        // The future notification is stored first, so the stored order is not fire-time order.
        Notifications.persistNotifications(Arrays.asList(
                new LocalNotification(later, "Later", "Not yet", null),
                new LocalNotification(now - 1000, "Harvest", "Your crops are ready", null)));
        activity.sendBroadcast(new Intent(activity, NotificationsAlarmReceiver.class));
        // The broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, posted.size());
        // Both notifications have a null channel, so the posted one must use the fallback channel
        // set above.
        assertEquals("general", posted.get(0).getChannelId());
        assertEquals("Harvest", shadowOf(posted.get(0)).getContentTitle());
        assertEquals("Your crops are ready", shadowOf(posted.get(0)).getContentText());

        List<LocalNotification> pending = Notifications.getScheduledLocalNotifications();
        assertEquals(1, pending.size());
        assertEquals(later, pending.get(0).getFireDateInMilli());
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm is set for the remaining notification's fire time.
        assertEquals(later, shadowOf(alarmManager).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void createNotificationChannelMakesTheChannel() {
        VerdeActivity activity = Game.start();
        NotificationsManager.createNotificationChannel("events", "Events", "Limited-time events");
        NotificationChannel channel = ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("events");
        assertEquals("Events", channel.getName().toString());
        assertEquals("Limited-time events", channel.getDescription());
    }
}
