/*
 * Checks the gyroscope wrapper against Robolectric's sensor manager. With a gyroscope added, the
 * wrapper reports itself available, registers on startUpdates, passes each reading to the engine
 * with its number in front, and unregisters on stopUpdates. With no gyroscope, it stays inactive
 * and registers nothing.
 */
package com.drarovex.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.drarovex.app.Game;
import com.drarovex.app.VerdeApplication;
import com.drarovex.engine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GyroscopeTest {
    private static SensorManager sensorManager() {
        return (SensorManager) VerdeApplication.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    @Test
    public void readingsReachTheEngine() {
        Game.start();
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // The test's sensor manager has no gyroscope until one is added, as the second test shows,
        // so one is added before the wrapper is built.
        shadowOf(sensorManager()).addSensor(gyro);
        Gyroscope gyroscope = new Gyroscope(9);
        assertTrue(gyroscope.isAvailable());
        gyroscope.startUpdates();
        assertTrue(gyroscope.isActive());

        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyro).setValues(new float[] {0.5f, -1f, 2f}).build());
        // The values 0.5, -1 and 2 arrive as floats after the 9 given to the constructor.
        assertArrayEquals(new Object[] {9, 0.5f, -1f, 2f}, NativeEngine.calls("nativeOnGyroUpdateEvent").get(0));

        gyroscope.stopUpdates();
        // The wrapper itself is the registered listener, so hasListener on it shows that it was
        // unregistered.
        assertFalse(shadowOf(sensorManager()).hasListener(gyroscope));
    }

    @Test
    public void withoutAGyroscopeNothingRegisters() {
        Game.start();
        Gyroscope gyroscope = new Gyroscope(9);
        assertFalse(gyroscope.isAvailable());
        gyroscope.startUpdates();
        assertFalse(gyroscope.isActive());
        assertFalse(shadowOf(sensorManager()).hasListener(gyroscope));
    }
}
