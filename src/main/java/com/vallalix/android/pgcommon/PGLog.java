/*
 * Thin wrappers over android.util.Log: plain and formatted messages are logged at info level, and
 * messages with a throwable at warning level.
 */
package com.vallalix.android.pgcommon;

import android.util.Log;

public class PGLog {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logf(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void logx(String tag, String msg, Throwable throwable) {
        Log.w(tag, msg, throwable);
    }
}
