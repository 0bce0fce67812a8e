/*
 * Stand-in for the Zendesk Android SDK's logger (the SDK is served by no registry here): only what
 * the game's wrappers call.
 */
package com.zendesk.logger;

import android.util.Log;

public class Logger {
    private static volatile boolean loggable = false;

    public static void setLoggable(boolean loggable) {
        Logger.loggable = loggable;
    }

    /**
     * Fills the message's %s with args and writes it to android.util.Log while loggable.
     */
    public static void d(String tag, String message, Object... args) {
        if (loggable) {
            Log.d(tag, String.format(message, args));
        }
    }

    public static void e(String tag, String message, Object... args) {
        if (loggable) {
            Log.e(tag, String.format(message, args));
        }
    }
}
