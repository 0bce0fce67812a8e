/*
 * Checks that a location listener with a delegate number set passes location updates and
 * provider-disabled events to the engine.
 */
package com.drarovex.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.drarovex.app.Game;
import com.drarovex.engine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationListenerTest {
    @Test
    public void locationChangesReachTheEngine() {
        LocationManager locationManager = (LocationManager) Game.start().getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = new LocationListener();
        listener.setDelegate(5);
        // Zero minimum time and distance let every simulated fix through; callbacks are delivered
        // on the main looper, so the test idles it after each event.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener, Looper.getMainLooper());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(64.1);
        location.setLongitude(-21.9);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // The engine receives the Location object itself, and its latitude of 64.1 is compared
        // within 1e-9.
        Location received = (Location) NativeEngine.calls("onLocationChanged").get(0)[0];
        assertEquals(64.1, received.getLatitude(), 1e-9);

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Disabling GPS gives an onProviderDisabled call whose first argument is the provider
        // name.
        assertEquals(LocationManager.GPS_PROVIDER, NativeEngine.calls("onProviderDisabled").get(0)[0]);
    }
}
