/*
 * Streams the device's default gyroscope readings to native code identified by an int handle. The
 * sensor manager is fetched once, at construction, from the application context. startUpdates
 * registers this listener at game rate, and each reading's x, y and z go to
 * nativeOnGyroUpdateEvent until stopUpdates unregisters it. mIsGyroActive tracks which of the two
 * last took effect.
 */
package com.drarovex.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.drarovex.app.VerdeApplication;

class Gyroscope implements SensorEventListener {

    private int mObject = 0;
    private Context mContext = null;
    private boolean mIsGyroActive = false;
    private SensorManager mSensorManager = null;

    public Gyroscope(int object) {
        super();
        mObject = object;
        mContext = VerdeApplication.getApplication();
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
    }

    private Sensor getDefaultGyro() {

        // On Froyo and earlier this returns null, the same result as a device without a gyroscope,
        // so isAvailable and startUpdates treat both cases alike.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            return null;
        }

        if(mSensorManager == null) {
            return null;
        }

        return mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    public boolean isAvailable() {
        return (getDefaultGyro() != null);
    }

    public boolean isActive() {
        return mIsGyroActive;
    }

    public void startUpdates() {

        Sensor defaultGyro = getDefaultGyro();

        if (defaultGyro == null) {
            return;
        }

        mSensorManager.registerListener(this, defaultGyro, SensorManager.SENSOR_DELAY_GAME);
        mIsGyroActive = true;
    }

    public void stopUpdates() {

        if(mSensorManager == null) {
            return;
        }

        // Removes this listener from every sensor it was registered for, and works even when
        // startUpdates registered nothing.
        mSensorManager.unregisterListener(this);
        mIsGyroActive = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float[] values = sensorEvent.values;
        nativeOnGyroUpdateEvent(mObject, values[0], values[1], values[2]);
    }

    public native void nativeOnGyroUpdateEvent(int object, float x, float y, float z);
}
