/*
 * Checks two Zendesk SDK wrappers under Robolectric. The first test checks that the help-centre
 * wrapper turns its settings into extras on the SupportActivity intent it starts. The second
 * checks that push registration fails before the config wrapper is initialized and succeeds after.
 */
package com.drarovex.ZendeskSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.app.Game;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.support.SupportActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZendeskWrappersTest {
    @Test
    public void helpCentreOpensOnTheGivenCategories() {
        VerdeActivity activity = Game.start();
        AndroidZDKSupportActivityWrapper wrapper = new AndroidZDKSupportActivityWrapper();
        wrapper.withArticlesForCategoryIds(Arrays.asList("1", "x", "3"));
        wrapper.showContactUsButton(false);
        wrapper.show(activity);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), started.getComponent().getClassName());
        // The ids go in as strings and come out as longs; the test expects the non-numeric "x" to
        // become 0, so {"1","x","3"} gives {1, 0, 3}.
        assertArrayEquals(new long[] {1, 0, 3}, started.getLongArrayExtra(SupportActivity.EXTRA_CATEGORY_IDS));
        // The default of true means false can only come from an extra that the wrapper set.
        assertFalse(started.getBooleanExtra(SupportActivity.EXTRA_SHOW_CONTACT_US, true));
    }

    @Test
    public void pushRegistersOnlyAfterInitialize() {
        VerdeActivity activity = Game.start();
        // Logging is turned on first so that the registration outcomes reach the log that the
        // assertions read.
        Logger.setLoggable(true);
        AndroidZendeskConfigInstanceWrapper.enablePushWithDeviceID("device-1");
        AndroidZendeskConfigInstanceWrapper.initialize(activity, "https://help.example.com", "app-id", "client-id");
        AndroidZendeskConfigInstanceWrapper.enablePushWithDeviceID("device-2");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ZDKNotif");
        // One line for each push call: the call made before initialize logs an error, and the call
        // made after it logs success with its device id.
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("Couldn't register zendesk notification, Error: "));
        assertEquals("Successfully registered device: device-2", logs.get(1).msg);
    }
}
