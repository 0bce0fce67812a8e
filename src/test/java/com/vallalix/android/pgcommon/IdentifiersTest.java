/*
 * Tests Identifiers against the Android ID in Robolectric's secure settings and the Wi-Fi
 * connection info. For a given ID, the JSON carries that ID, a fixed 40-hex-digit android_odin,
 * and an orig_udid made of "ff" plus 32 hex digits. A second Identifiers returns the same
 * orig_udid. One ID value makes both ID getters return null. MAC addresses come back with the
 * colons removed and in lower case, and a malformed address gives null.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.app.Game;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class IdentifiersTest {
    @Test
    public void identifiersJsonHoldsTheAndroidIdItsOdinAndAStableUdid() throws Exception {
        VerdeActivity activity = Game.start();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "4f3e2d1c0b0a9988");

        JSONObject json = new JSONObject(new Identifiers(activity).getIdentifiersJson());
        assertEquals("4f3e2d1c0b0a9988", json.getString("android_id"));
        assertEquals("e0d02e44f177ce35fd0316391ed2b971b8e4d409", json.getString("android_odin"));
        String udid = json.getString("orig_udid");
        assertTrue(udid, udid.matches("ff[0-9a-f]{32}"));
        // A fresh Identifiers must report the same orig_udid as the first one.
        assertEquals(udid, new JSONObject(new Identifiers(activity).getIdentifiersJson()).getString("orig_udid"));
    }

    @Test
    public void badIdsAndMacsCountAsAbsent() {
        VerdeActivity activity = Game.start();
        // With this ID value stored, getAndroidID and getODIN both return null.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Identifiers identifiers = new Identifiers(activity);
        assertNull(identifiers.getAndroidID());
        assertNull(identifiers.getODIN());

        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The info object is installed first and then changed through its shadow, so identifiers
        // reads the same object after each change.
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        shadowOf(wifiInfo).setMacAddress("AA:BB:CC:00:11:22");
        // "AA:BB:CC:00:11:22" becomes "aabbcc001122": the colons are dropped and the letters
        // lower-cased.
        assertEquals("aabbcc001122", identifiers.getMacAddress());
        // Only five groups are given, so the address counts as absent.
        shadowOf(wifiInfo).setMacAddress("AA:BB:CC:00:11");
        assertNull(identifiers.getMacAddress());
    }
}
