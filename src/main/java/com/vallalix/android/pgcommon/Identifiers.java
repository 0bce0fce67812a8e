/*
 * Gathers device and account identifiers from several platform sources and reports them as one
 * JSON string for the context given to the constructor. Most getters return a filtered ID, or null
 * if the source is missing, yields a rejected placeholder value, or throws. The Google Play
 * advertising ID is fetched once, by reflection, on a background thread started by
 * loadGooglePlayAdvertisingId, and kept in a static field. tryWaitForGooglePlayAdvertisingId
 * blocks until that thread notifies or a timeout ends, so loading should start before any JSON is
 * built. The android_id is stored in activity preferences on first read, so later calls return
 * that first value.
 */
package com.vallalix.android.pgcommon;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.drarovex.activity.VerdeActivity;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Class that provides access to various forms of device identifiers.
 */
public class Identifiers {
    /**
     * Encapsulates the ID and "limit ad tracking" fields from Google Play services.
     */
    public static class AdvertisingId {
        /**
         * Shared value meaning no ID is known: the id is null and tracking is off; callers can
         * still call getId() on it without a null check.
         */
        public static final AdvertisingId NULL = new AdvertisingId(null, false);

        private final String id;
        private final boolean trackingEnabled;

        public AdvertisingId(String id, boolean trackingEnabled) {
            this.id = id;
            this.trackingEnabled = trackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isTrackingEnabled() {
            return trackingEnabled;
        }

        @Override
        public String toString() {
            // Prints the ID and tracking state, for example an ID "abc" with tracking on gives
            // "abc (tracking on)".
            return String.format("%s (tracking %s)",
                                 id,
                                 (trackingEnabled ? "on" : "off"));
        }
    }

    private static final String LOG_TAG = "Identifiers";
    private static final String OLD_ANDROID_ID_KEY = "old_android_id";
    public static final String FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME = "aid";
    public static final Uri FACEBOOK_ATTRIBUTION_ID_CONTENT_URI = Uri.parse(
            "content://com.facebook.katana.provider.AttributionIdProvider");

    /**
     * Threads that want the ID wait and are notified on this lock, while ADVERTISING_ID_SPAWN_LOCK
     * guards the fetch thread reference so that at most one fetch runs at a time.
     */
    private static final Object ADVERTISING_ID_WAIT_LOCK = new Object();
    private static final Object ADVERTISING_ID_SPAWN_LOCK = new Object();
    /**
     * Stays null until the fetch thread stores its result; the fetch never stores null, so after
     * one fetch this is always set, even if it failed.
     */
    private static AdvertisingId googlePlayAdvertisingId;
    // This variable is wrapped in ADVERTISING_ID_SPAWN_LOCK.
    private static Thread advertisingIdFetchThread = null;

    /*
     * Instance Data
     */
    private Context context;
    /**
     * Created lazily by getUserPreferences; stays null if the constructor throws, and the next
     * call tries again.
     */
    private UserPreferences userPreferences;

    public Identifiers(Context context) {
        super();
        this.context = context;
    }

    /*
     * @return The unique identifiers for this device as JSON.
     */
    public String getIdentifiersJson() {
        // safeAdd drops null values, so each identifier that cannot be read is simply absent, not
        // stored as a null entry.
        JSONObject json = new JSONObject();
        safeAdd(json,"imei", getIMEI());
        // Waits up to one second for the advertising ID; on the main thread it does not wait and
        // uses whatever is loaded.
        safeAdd(json,"asid", tryWaitForGooglePlayAdvertisingId(1000).getId());
        safeAdd(json,"mac_address", getMacAddress());
        safeAdd(json,"android_odin", getODIN());
        safeAdd(json,"android_serial", getAndroidSerial());
        safeAdd(json,"android_id", getAndroidID());
        safeAdd(json,"orig_udid", UDID.getUDID());
        // android_odin above calls getAndroidID again and hashes it, so both keys are present or
        // absent together.
        safeAdd(json, "fb_attribution_id", getFacebookAttributionId());

        // With no identifiers found the result is null, not "{}".
        return (json.length() > 0 ? json.toString() : null);
    }

    /*
     * @return The unique identifier for this android device aka android_id.
     */
    public String getAndroidID() {
        // Only from Android O onward is the advertising ID considered as a substitute for
        // android_id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With the QA tool installed, the advertising ID is used instead
            try {
                // If this package is not installed, getPackageInfo throws, the catch swallows it,
                // and the code falls through to the stored android_id.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.vallalix.android.qatool", 0);

                if (packageInfo != null) {
                    // Does not wait for the fetch; if the ID is not loaded yet the result is null
                    // and the normal android_id path is used.
                    String advertisingId = getGooglePlayAdvertisingId().getId();
                    if (advertisingId != null) {
                        return "a/" + advertisingId;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        try {
            // Any failure here, such as no current activity from VerdeActivity, is caught below
            // and yields null.
            final SharedPreferences preferences = VerdeActivity.getActivity().getPreferences(Context.MODE_PRIVATE);
            String androidId = preferences.getString(OLD_ANDROID_ID_KEY, null);
            // Only the first read goes to Settings.Secure; the filtered value is saved under
            // OLD_ANDROID_ID_KEY and returned on later calls.
            if (androidId == null) {
                androidId = simpleIdFilter(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(OLD_ANDROID_ID_KEY, androidId);
                editor.apply();
            }
            return androidId;
        } catch (Throwable e) {
            PGLog.logf(LOG_TAG, "getAndroidID() -- %s", e);
            return null;
        }
    }

    /**
     * Puts a value only when non-null; exceptions from put are ignored so one bad value cannot
     * stop the others.
     */
    private void safeAdd(JSONObject json, String name, String val) {
        if (val != null) {
            try {
                json.put(name, val);
            } catch (Throwable ignore) {}
        }
    }

    /**
     * @return The Advertising ID. If this has not been fetched yet, this is AdvertisingId.NULL.
     */
    public static AdvertisingId getGooglePlayAdvertisingId() {
        // Returns the NULL value rather than null, so callers may call getId() directly.
        if (googlePlayAdvertisingId == null ) {
            PGLog.log(LOG_TAG, "ERROR: Advertising ID requested before fetched.  getGooglePlayAdvertisingId()");
            return AdvertisingId.NULL;
        }
        return googlePlayAdvertisingId;
    }

    /**
     * @return The advertising ID. If we have not fetched this already we will
     * wait a period of time before delivering what we have.
     */
    public static AdvertisingId tryWaitForGooglePlayAdvertisingId(long timeoutMillis) {
        // A zero or negative timeout returns the current value at once; the main thread is also
        // refused a wait so it is not blocked.
        if (timeoutMillis <= 0) {
            return getGooglePlayAdvertisingId();
        } else if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            PGLog.log(LOG_TAG, "tryWaitForGooglePlayAdvertisingId() Can't wait on main thread for Google Play Advertising ID");
            return getGooglePlayAdvertisingId();
        }
        final long start = System.currentTimeMillis();
        try {
            synchronized (ADVERTISING_ID_WAIT_LOCK) {
                // Waits only when a fetch thread exists and no ID is stored; if loading was never
                // started this returns at once with NULL.
                if (advertisingIdFetchThread != null && googlePlayAdvertisingId == null) {
                    ADVERTISING_ID_WAIT_LOCK.wait(timeoutMillis);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it, and gives up with NULL.
            Thread.currentThread().interrupt();
            return AdvertisingId.NULL;
        }
        // Set when the fetch finished within the timeout, or already set before the wait.
        if (googlePlayAdvertisingId != null) {
            PGLog.logf(LOG_TAG, "tryWaitForGooglePlayAdvertisingId()"
                    + " Waited for %s ms before finding Google Play Advertising ID",
                    System.currentTimeMillis() - start);
            return googlePlayAdvertisingId;
        }
        PGLog.logf(LOG_TAG, "tryWaitForGooglePlayAdvertisingId()"
                + " Waited for %s ms without finding Google Play Advertising ID",
                System.currentTimeMillis() - start);
        return AdvertisingId.NULL;
    }

    /**
     * Starts fetching the advertising ID on a background thread, if it is not
     * already loaded or being fetched.
     */
    public static void loadGooglePlayAdvertisingId(final Context context) {
        // A null context only logs; no fetch starts, so later waits return NULL at once.
        if (context == null) {
            PGLog.log(LOG_TAG, "ERROR: Context is null in loadGooglePlayAdvertisingId");
        } else if (googlePlayAdvertisingId == null) {
            // The outer null check is outside the lock; the thread check inside it keeps two
            // callers from each starting a fetch.
            synchronized (ADVERTISING_ID_SPAWN_LOCK) {
                if (advertisingIdFetchThread == null) {
                    advertisingIdFetchThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The field is written before notifyAll, so a woken waiter sees
                                // the value.
                                googlePlayAdvertisingId =
                                        _getGooglePlayAdvertisingId(context);
                                // notifyAll wakes every waiting caller, not just one.
                                synchronized (ADVERTISING_ID_WAIT_LOCK) {
                                    ADVERTISING_ID_WAIT_LOCK.notifyAll();
                                }
                                PGLog.logf(LOG_TAG, "Loaded Google Play AdvertisingId: %s",
                                        googlePlayAdvertisingId);
                            } finally {
                                // Clearing the reference in finally lets a later load call start a
                                // new thread even if this run threw.
                                synchronized (ADVERTISING_ID_SPAWN_LOCK) {
                                    advertisingIdFetchThread = null;
                                }
                            }
                        }
                    };
                    advertisingIdFetchThread.start();
                }
            }
        }
    }

    /**
     * @param context Any valid context
     * @return an AdvertisingId with a null ID if this attempt is unsuccessful
     */
    @SuppressWarnings("unchecked")
    private static AdvertisingId _getGooglePlayAdvertisingId(final Context context) {
        final long start = System.currentTimeMillis();
        try {
            // Reflection lets this compile and run without Google Play services; if the class is
            // absent, the exception is caught and a null ID is returned.
            Object advertisingIdClientProxy =
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                            .getMethod("getAdvertisingIdInfo", Context.class)
                            .invoke(null, context);
            Class adClientInfoClass = advertisingIdClientProxy.getClass();
            // advertisingIdClientProxy is the Google Play object AdInfo
            Method getIdMethod = adClientInfoClass.getMethod("getId");
            Method isLimitAdTrackingEnabledMethod = adClientInfoClass.getMethod("isLimitAdTrackingEnabled");

            // Try to find the advertising id.
            final String advertisingId = (String) getIdMethod.invoke(advertisingIdClientProxy);
            // The library reports limit ad tracking, so the flag is negated: a limit value of true
            // gives trackingEnabled false.
            final boolean isTrackingEnabled = !(boolean) isLimitAdTrackingEnabledMethod.invoke(advertisingIdClientProxy);

            return new AdvertisingId(advertisingId, isTrackingEnabled);

        } catch (Throwable e) {
            PGLog.logx(LOG_TAG, "_getGooglePlayAdvertisingId", e);
        } finally {
            final long took = System.currentTimeMillis() - start;
            PGLog.logf(LOG_TAG, "_getGooglePlayAdvertisingId took %s ms", took);
        }
        // Reached only after an exception; a null ID with tracking off matches the NULL value.
        return new AdvertisingId(null, false);
    }

    public String getAndroidSerial() {
        try {
            // Build.SERIAL is read only from Gingerbread onward; older devices give null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                return simpleIdFilter(Build.SERIAL);
            }
        } catch (Throwable e) {
            PGLog.logf(LOG_TAG, "getAndroidSerial() -- %s", e);
        }
        return null;
    }

    public String getMacAddress() {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = null == wifiManager ? null : wifiManager.getConnectionInfo();
            // A WifiManager or WifiInfo that is missing gives null, and the address must pass both
            // filters.
            return wInfo == null ? null : simpleIdFilter(macFilter(wInfo.getMacAddress()));
        } catch (Throwable e) {
            PGLog.logf(LOG_TAG, "getMacAddress() -- %s", e);
        }
        return null;
    }

    /**
     * Lowercases and strips colons, then accepts only 12 hex digits, for example
     * "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff"; anything else gives null.
     */
    private String macFilter(String macAddress) {
        if (macAddress == null) {
            return null;
        }
        // Canonicalize before filter
        String canonicalMacAddr = macAddress.toLowerCase()
          .replace(":","");
        // Recognize valid MAC; it is possible for the MAC to be obscured though
        if (!canonicalMacAddr.matches("[0-9a-f]{12}")) {
            return null;
        }
        return canonicalMacAddr;
    }

    /**
     * Hashes the text with SHA-1 and returns 40 lowercase hex digits, or null for null input or a
     * digest error.
     */
    private String SHA1(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 encodes each char as one byte, so text.length() equals the byte count.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] sha1hash = md.digest();
            return convertToHex(sha1hash);
        } catch (Exception e) {
            PGLog.logx(LOG_TAG, "Error generating generating SHA-1", e);
        }
        return null;
    }

    public String getODIN() {
        return SHA1(getAndroidID());
    }

    /**
     * Writes two hex digits per byte, high nibble first, so a 20-byte digest gives 40 characters.
     */
    private String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // The mask keeps only the high nibble even after sign extension: byte 0xA3 (-93) gives
            // 0xA, written as 'a', then the low nibble 3, so "a3".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // Runs twice per byte: two_halfs is 0 on the first check (continue) and 1 on the
            // second (stop).
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9)) {
                    buf.append((char) ('0' + halfbyte));
                } else {
                    buf.append((char) ('a' + (halfbyte - 10)));
                }
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public String getIMEI() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager == null ? null : simpleIdFilter(
                    telephonyManager.getDeviceId());
        } catch (Throwable e) {
            PGLog.logf(LOG_TAG, "getIMEI() -- %s", e);
        }
        return null;
    }

    public String getGoogleAccountID() {
        try {
            PackageManager pm = context.getPackageManager();
            // Without the GET_ACCOUNTS permission, returns null before the account lookup.
            if (pm.checkPermission("android.permission.GET_ACCOUNTS",
                    context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            AccountManager accountManager = AccountManager.get(context);
            if (accountManager == null) {
                return null;
            }
            // Only the first Google account is used; with none the method falls through to null.
            Account[] accounts = accountManager.getAccountsByType("com.google");
            if (accounts.length != 0) {
                // A name-based UUID is derived from the account name, so the same name always
                // gives the same uppercase ID.
                UUID id = UUID.nameUUIDFromBytes(accounts[0].name.getBytes());
                return id.toString().toUpperCase();
            }
        } catch (Throwable e) {
            PGLog.logf(LOG_TAG, "getGoogleAccountID() -- %s", e);
        }
        return null;
    }

    /**
     * Maps placeholder values to null, matched case-insensitively: "null", "unknown", the two
     * listed hex strings, or a string made only of zeros.
     */
    private String simpleIdFilter(String fetchedId) {
        if (fetchedId == null
                || fetchedId.toLowerCase().matches(
                        "(null|unknown|9774d56d682e549c|0123456789abcdef|0*)")) {
            return null;
        } else {
            return fetchedId;
        }
    }

    /**
     * Returns null if construction fails; callers rely on their own catch for the resulting
     * NullPointerException.
     */
    private UserPreferences getUserPreferences() {
        if (userPreferences == null) {
            try {
                userPreferences = new UserPreferences(context);
            } catch (Throwable e) {
                PGLog.logf(LOG_TAG, "new UserPreferences(context) -- %s", e);
            }
        }
        return userPreferences;
    }

    public String getSavedUDID() {
        try {
            // A null preferences object throws here, and the catch turns it into null.
            return getUserPreferences().getGeneratedUDID();
        } catch (Throwable e) {
            PGLog.logf(LOG_TAG, "getSavedUDID -- %s", e);
        }
        return null;
    }

    public String getGeneratedUDID() {
        try {
            // The result is "ff" followed by 32 hex digits of a random UUID, 34 characters in all,
            // and is saved before it is returned.
            String udid = "ff" + UUID.randomUUID().toString().replace("-", "");
            getUserPreferences().setGeneratedUDID(udid);
            return udid;
        } catch (Throwable e) {
            PGLog.log(LOG_TAG, "getGeneratedUDID -- " + e);
        }
        return null;
    }

    /**
     * @return The facebook attribution ID, or null if cannot be found
     */
    public String getFacebookAttributionId() {
        // Only the first row's aid column is read; a null cursor, which happens when no provider
        // answers the URI, or an empty result gives null.
        try {
            String[] projection = new String[]{FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME};
            Cursor cursor = context.getContentResolver().query(
                    FACEBOOK_ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(
                        FACEBOOK_ATTRIBUTION_ID_COLUMN_NAME));
            }
            return null;
        } catch (Throwable t) {
            PGLog.log(LOG_TAG, "getFacebookAttributionId -- " + t);
        }
        return null;
    }
}
