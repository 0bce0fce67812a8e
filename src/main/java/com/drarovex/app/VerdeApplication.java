package com.drarovex.app;

import android.app.Application;

/**
 * The game's Application; the running instance is what the app-wide helpers take their context
 * from.
 */
public class VerdeApplication extends Application {
    private static VerdeApplication sApplication = null;

    public static VerdeApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }
}
