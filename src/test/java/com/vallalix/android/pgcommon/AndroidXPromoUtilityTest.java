/*
 * Checks that AndroidXPromoUtility finds and starts another game by package name. The test
 * registers one activity for a package in Robolectric's package manager and expects
 * isApplicationInstalled to be true and launchApplication to start that component. An unregistered
 * package reports false and starts no activity.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.app.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidXPromoUtilityTest {
    @Test
    public void installedGameIsReportedAndLaunched() throws Exception {
        VerdeActivity activity = Game.start();
        ComponentName otherGame = new ComponentName("com.s7.android.reykjavik", "com.s7.android.reykjavik.Main");
        // The activity is registered with a MAIN/LAUNCHER filter, the entry that launchApplication
        // is expected to start.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(otherGame);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(otherGame, launcher);

        assertTrue(AndroidXPromoUtility.isApplicationInstalled("com.s7.android.reykjavik"));
        AndroidXPromoUtility.launchApplication("com.s7.android.reykjavik");
        assertEquals(otherGame, shadowOf(activity).getNextStartedActivity().getComponent());
        assertFalse(AndroidXPromoUtility.isApplicationInstalled("com.s7.android.absent"));
        AndroidXPromoUtility.launchApplication("com.s7.android.absent");
        // Null means that no activity start was recorded for the absent package.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
