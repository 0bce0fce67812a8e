package com.vallalix.android.pgcommon;

public class UDID {
    /**
     * @return The device's original UDID: the saved one, or the first time a new one, saved.
     */
    public static String getUDID() {
        Identifiers identifiers = new Identifiers(ContextHolder.getContext());
        String udid = identifiers.getSavedUDID();
        if (udid == null) {
            udid = identifiers.getGeneratedUDID();
        }
        return udid;
    }
}
