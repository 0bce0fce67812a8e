/*
 * Engine stand-in (see NativeEngine): receives LocationListener's native callbacks.
 */
package com.drarovex.engine;

import android.location.Location;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.drarovex.utils.LocationListener", isInAndroidSdk = false)
public class ShadowLocationListener {
    /**
     * Robolectric runs this instead of the listener's own method body, so that body is skipped.
     */
    @Implementation
    protected void onLocationChanged(Location location) {
        NativeEngine.record("onLocationChanged", location);
    }

    @Implementation
    protected void onProviderDisabled(String provider) {
        NativeEngine.record("onProviderDisabled", provider);
    }

    @Implementation
    protected void onProviderEnabled(String provider) {
        NativeEngine.record("onProviderEnabled", provider);
    }

    @Implementation
    protected void onStatusChanged(String provider, int status, Bundle extras) {
        NativeEngine.record("onStatusChanged", provider, status, extras);
    }
}
