package com.drarovex.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the local-notification alarm, and the game's broadcast after it persisted its list.
 */
public class NotificationsAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocalNotificationHandler.handleIntent(context, intent);
    }
}
