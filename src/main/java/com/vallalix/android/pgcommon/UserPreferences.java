/*
 * Reads and writes one string, the generated UDID, in a private preferences file opened from the
 * context given to the constructor.
 */
package com.vallalix.android.pgcommon;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept for the user in the app's shared preferences.
 */
public class UserPreferences {
    private static final String PREFERENCES_NAME = "UserPreferences";
    private static final String GENERATED_UDID_KEY = "generated_udid";

    private final SharedPreferences preferences;

    public UserPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getGeneratedUDID() {
        // Returns null until a value has been set.
        return preferences.getString(GENERATED_UDID_KEY, null);
    }

    public void setGeneratedUDID(String udid) {
        // apply writes to disk in the background, and an immediate read sees the new value from
        // memory.
        preferences.edit().putString(GENERATED_UDID_KEY, udid).apply();
    }
}
