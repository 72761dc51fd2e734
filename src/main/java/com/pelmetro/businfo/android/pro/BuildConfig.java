package com.pelmetro.businfo.android.pro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  // Fields from default config.
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.pelmetro.businfo.android.pro";
  public static final int VERSION_CODE = 141;
  public static final String FLAVOR = "pro";
  public static final String VERSION_NAME = "4.0.26";
}
