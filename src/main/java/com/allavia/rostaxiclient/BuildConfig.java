package com.allavia.rostaxiclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.allavia.rostaxiclient";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final long TIMESTAMP = 1490706842910L;
  public static final String TAG = "RosTaxiClient";
  public static final boolean DBG = false;
}
