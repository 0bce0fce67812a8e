package com.vallalix.android.pgcommon;

import android.content.Context;

/**
 * The context that the game hands over, shared by the services that have no context of their own.
 */
public class ContextHolder {
    private static volatile Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context;
    }
}
