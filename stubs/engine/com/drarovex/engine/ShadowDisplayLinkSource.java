/*
 * Engine stand-in (see NativeEngine): receives DisplayLinkSource's native calls.
 */
package com.drarovex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.drarovex.displaylinksource.DisplayLinkSource", isInAndroidSdk = false)
public class ShadowDisplayLinkSource {
    @Implementation
    protected void nativeDoStart(int object) {
        NativeEngine.record("nativeDoStart", object);
    }

    @Implementation
    protected void nativeDoFrame(int object, double delta) {
        NativeEngine.record("nativeDoFrame", object, delta);
    }
}
