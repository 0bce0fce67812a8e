/*
 * Drives AndroidLoadingScreen through show, text change and hide. The main looper is idled after
 * each call so posted UI work runs before the checks. The shown dialog must be a LoadingScreen
 * whose text view shows the current text with a typeface set, and whose layout's first child is an
 * ImageView with a drawable loaded. Hiding must leave that same dialog no longer showing.
 */
package com.vallalix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovex.app.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidLoadingScreenTest {
    @Test
    public void showsChangesAndHidesTheLoadingText() {
        Game.start();
        AndroidLoadingScreen loadingScreen = new AndroidLoadingScreen();
        loadingScreen.showWithLoadingText("Loading");
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingScreen);
        assertTrue(dialog.isShowing());
        // The private fields progressTextView and loadingScreenLayout are read by name, so
        // renaming either field breaks this test.
        TextView text = ReflectionHelpers.getField(loadingScreen, "progressTextView");
        assertEquals("Loading", text.getText().toString());
        assertNotNull(text.getTypeface());
        LoadingScreenFrameLayout layers = ReflectionHelpers.getField(loadingScreen, "loadingScreenLayout");
        // Child 0 of the layout must be the background ImageView, with a drawable loaded.
        assertNotNull("background from the assets", ((ImageView) layers.getChildAt(0)).getDrawable());

        loadingScreen.setLoadingDescription("Almost there");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Almost there", text.getText().toString());

        // hide must dismiss the same dialog instance that show created.
        loadingScreen.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
