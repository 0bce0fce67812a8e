package com.s7.android.iceland;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.s7.android.iceland";
    public static final String BUILD_TYPE = "distribution";
    public static final String FLAVOR = "armv7";
    public static final int VERSION_CODE = 180001;
    public static final String VERSION_NAME = "1.80+gn";
}
