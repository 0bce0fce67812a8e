/*
 * Tests XGameSyncService, which keeps each mapping's internal and external file in step. The tests
 * write small versioned files on either side, trigger a sync, idle the main looper and compare the
 * bytes. The newer timestamp wins and a missing side is filled from the other. A version-2 file is
 * not copied, and a trigger that names only an unmapped file changes nothing. After syncing, the
 * service broadcasts ACTION_TRIGGER with the external paths it wrote.
 */
package com.vallalix.android.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.app.Game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XGameSyncServiceTest {
    private VerdeActivity activity;
    /**
     * Mapping 0 and mapping 1 of the service's list.
     */
    private XGameSyncService.SyncMapping keychain;
    private XGameSyncService.SyncMapping pasteboard;

    @Before
    public void startGame() {
        activity = Game.start();
        // The mappings are kept for the process; each test has its own storage.
        ReflectionHelpers.setStaticField(XGameSyncService.class, "syncMappings", null);
        keychain = XGameSyncService.getSyncMappings().get(0);
        pasteboard = XGameSyncService.getSyncMappings().get(1);
    }

    /**
     * File layout used here: one version byte, then the decimal timestamp and the signature, each
     * preceded by a one-byte length. For example, version 1, timestamp 200 and "inside" give 1, 3,
     * "200", 6, "inside", which is 12 bytes. Lengths over 255 would wrap, because write(int) keeps
     * only the low byte. The bytes are returned so that callers can compare them.
     */
    private static byte[] write(String path, int version, long timestamp, String signature) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(version);
        for (String part : new String[] {String.valueOf(timestamp), signature}) {
            out.write(part.length());
            out.write(part.getBytes(UTF_8));
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), out.toByteArray());
        return out.toByteArray();
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * Idling after the trigger lets the service's main-thread work finish before the asserts.
     */
    private void sync(Runnable trigger) {
        trigger.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newerCopyWinsAndMissingSideIsRestored() throws Exception {
        // The internal keychain (200) is newer than the external one (100), so the external copy
        // must be overwritten; the pasteboard exists only outside, so it must be copied in.
        byte[] newerKeychain = write(keychain.internalPath, 1, 200, "inside");
        write(keychain.externalPath, 1, 100, "outside");
        byte[] externalPasteboard = write(pasteboard.externalPath, 1, 50, "board");
        sync(XGameSyncService::triggerSelf);

        assertArrayEquals(newerKeychain, read(keychain.externalPath));
        assertArrayEquals(externalPasteboard, read(pasteboard.internalPath));
        // The broadcast that carries EXTRA_FILES lists only the keychain's external path; the
        // pasteboard's internal copy, though written, is not in it.
        Intent told = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> intent.hasExtra(XGameSyncService.EXTRA_FILES)).findFirst().get();
        assertEquals(XGameSyncService.ACTION_TRIGGER, told.getAction());
        assertArrayEquals(new String[] {keychain.externalPath}, told.getStringArrayExtra(XGameSyncService.EXTRA_FILES));
    }

    @Test
    public void unknownVersionsAndUnmappedFilesAreLeftAlone() throws Exception {
        // The keychain is written with version 2, which the next sync must not copy; the
        // pasteboard uses version 1.
        write(keychain.internalPath, 2, 300, "v2");
        write(pasteboard.internalPath, 1, 300, "board");
        // A trigger that names only an unmapped file must copy nothing, not even the valid
        // pasteboard.
        sync(() -> activity.sendBroadcast(new Intent(XGameSyncService.ACTION_TRIGGER)
                .putExtra(XGameSyncService.EXTRA_FILES, new String[] {"/sdcard/elsewhere.bin"})));
        assertFalse(new File(pasteboard.externalPath).exists());

        // A self trigger copies the pasteboard out but still leaves the version-2 keychain alone.
        sync(XGameSyncService::triggerSelf);
        assertTrue(new File(pasteboard.externalPath).exists());
        assertFalse(new File(keychain.externalPath).exists());
    }
}
