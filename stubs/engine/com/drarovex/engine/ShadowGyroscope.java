/*
 * Engine stand-in (see NativeEngine): receives Gyroscope's native calls.
 */
package com.drarovex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.drarovex.sensor.Gyroscope", isInAndroidSdk = false)
public class ShadowGyroscope {
    @Implementation
    protected void nativeOnGyroUpdateEvent(int object, float x, float y, float z) {
        NativeEngine.record("nativeOnGyroUpdateEvent", object, x, y, z);
    }
}
