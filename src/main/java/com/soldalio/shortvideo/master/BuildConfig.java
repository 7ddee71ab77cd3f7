package com.soldalio.shortvideo.master;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.soldalio.shortvideo.master";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "market";
  public static final int VERSION_CODE = 1000000;
  public static final String VERSION_NAME = "1.0.0";
}
