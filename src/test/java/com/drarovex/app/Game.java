package com.drarovex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.engine.NativeEngine;
import com.vallalix.android.pgcommon.AndroidXPromoUtility;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The app's start as Android and the engine do it, for the tests.
 */
public class Game {
    /**
     * Launches VerdeActivity as Android does and hands it to the shared context holder, as the
     * engine does first.
     */
    public static VerdeActivity start() {
        NativeEngine.clear();
        // Alarms go off when the clock passes them, as on a device.
        ShadowAlarmManager.setAutoSchedule(true);
        VerdeActivity activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
        AndroidXPromoUtility.setContext(activity);
        return activity;
    }

    /**
     * Runs the main looper, with the clock moving on, until the condition holds; fails after twenty seconds.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The app's clock moves on 50 ms each round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
