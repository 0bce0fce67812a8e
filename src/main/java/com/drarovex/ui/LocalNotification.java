/*
 * Holds one scheduled notification's fire time, title, text and channel, fixed at construction,
 * and converts it to and from a JSON object so that a list of them can be stored as text; only the
 * fire time is used for ordering.
 */
package com.drarovex.ui;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification that the game schedules, ordered by its fire time.
 */
public class LocalNotification implements Comparable<LocalNotification> {
    private final long mFireDateInMilli;
    private final String mTitle;
    private final String mText;
    private final String mNotificationChannelID;

    /**
     * @param fireDateInMilli epoch milliseconds at which it is due.
     * @param notificationChannelID its own channel, or null for the fallback channel.
     */
    public LocalNotification(long fireDateInMilli, String title, String text, String notificationChannelID) {
        mFireDateInMilli = fireDateInMilli;
        mTitle = title;
        mText = text;
        mNotificationChannelID = notificationChannelID;
    }

    public long getFireDateInMilli() {
        return mFireDateInMilli;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getNotificationChannelID() {
        return mNotificationChannelID;
    }

    @Override
    public int compareTo(LocalNotification other) {
        // Long.compare sorts by fire time, earliest first, and avoids the overflow that
        // subtracting two longs could cause; two notifications due in the same millisecond compare
        // equal.
        return Long.compare(mFireDateInMilli, other.mFireDateInMilli);
    }

    public JSONObject toJSON() throws JSONException {
        // org.json drops a key whose value is null, so a null channel is left out of the object.
        return new JSONObject()
                .put("fireDate", mFireDateInMilli)
                .put("title", mTitle)
                .put("text", mText)
                .put("channelID", mNotificationChannelID);
    }

    public static LocalNotification fromJSON(JSONObject json) throws JSONException {
        // fireDate is required, and getLong throws if it is missing; a missing title, text or
        // channel comes back as null, so a null channel survives the round trip.
        return new LocalNotification(json.getLong("fireDate"), json.optString("title", null),
                json.optString("text", null), json.optString("channelID", null));
    }
}
