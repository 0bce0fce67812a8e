/*
 * Receives Android location updates and provider changes, all handled by native methods. The int
 * delegate stored here is a handle that can be set and read back, and it starts at 0.
 */
package com.drarovex.utils;

import android.location.Location;
import android.os.Bundle;

public class LocationListener implements android.location.LocationListener {

    private int mDelegate = 0;

    public int getDelegate() {
        return mDelegate;
    }

    public void setDelegate(int delegate) {
        mDelegate = delegate;
    }

    @Override
    public native void onLocationChanged(Location location);

    @Override
    public native void onProviderDisabled(String provider);

    @Override
    public native void onProviderEnabled(String provider);

    @Override
    public native void onStatusChanged(String provider, int status, Bundle extras);
}
