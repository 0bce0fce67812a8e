package com.vallalix.android.pgcommon;

/**
 * Tells the game's native side about JsonHttpService.
 */
public class PGDHttpServiceBridge {
    /**
     * Response files are ready to be read under JsonHttpService/Responses.
     */
    public static native void notifyResponsesAvailable();
}
