/*
 * Runs start-up end to end. It launches the activity and checks that the loading screen's dialog
 * is showing with the given text. It then runs a display-link source until the engine has recorded
 * at least three frames, and stops it. Engine calls are read back through NativeEngine.calls,
 * which lists each call's arguments by method name.
 */
package com.drarovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.displaylinksource.DisplayLinkSource;
import com.drarovex.engine.NativeEngine;
import com.vallalix.ui.AndroidLoadingScreen;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start: VerdeActivity launched as Android does, then the engine's start-up calls.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() throws Exception {
        VerdeActivity activity = Game.start();
        System.out.println("Activity started: " + activity.getClass().getName()
                + " in " + VerdeApplication.getApplication().getPackageName());

        AndroidLoadingScreen loadingScreen = new AndroidLoadingScreen();
        loadingScreen.showWithLoadingText("Loading the islands...");
        // The looper is idled so that any work the loading screen posted to the main thread has
        // run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // progressTextView is a private field, so it is read by reflection.
        TextView text = ReflectionHelpers.getField(loadingScreen, "progressTextView");
        System.out.println("Loading screen showing: " + ShadowDialog.getLatestDialog().isShowing()
                + ", text: " + text.getText());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Loading the islands...", text.getText().toString());

        DisplayLinkSource displayLink = new DisplayLinkSource(7);
        displayLink.start();
        Game.await("frames", () -> NativeEngine.calls("nativeDoFrame").size() >= 3);
        // invalidate asks the thread to end, and join waits up to five seconds for it, so no
        // frames are added while the calls are read.
        displayLink.invalidate();
        displayLink.join(5000);
        System.out.println("Engine received nativeDoStart" + Arrays.toString(NativeEngine.calls("nativeDoStart").get(0))
                + " and " + NativeEngine.calls("nativeDoFrame").size() + " frames, the second "
                + Arrays.toString(NativeEngine.calls("nativeDoFrame").get(1)) + " (object, delta in s)");
        // The first argument of nativeDoStart is the number the source was built with, here 7.
        assertEquals(7, NativeEngine.calls("nativeDoStart").get(0)[0]);
    }
}
