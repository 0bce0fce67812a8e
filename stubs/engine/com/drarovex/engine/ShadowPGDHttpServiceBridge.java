/*
 * Engine stand-in (see NativeEngine): receives PGDHttpServiceBridge's native call.
 */
package com.drarovex.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.vallalix.android.pgcommon.PGDHttpServiceBridge", isInAndroidSdk = false)
public class ShadowPGDHttpServiceBridge {
    @Implementation
    protected static void notifyResponsesAvailable() {
        NativeEngine.record("notifyResponsesAvailable");
    }
}
