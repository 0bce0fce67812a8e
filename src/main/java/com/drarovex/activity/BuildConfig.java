package com.drarovex.activity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.drarovex.activity";
  public static final String BUILD_TYPE = "distribution";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
