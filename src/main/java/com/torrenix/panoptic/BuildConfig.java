package com.torrenix.panoptic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torrenix.panoptic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "";
  public static final String BACKEND_URL = "http://backend.example";

  public static final String HELP_URL = "http://docs.example/help";

  public static final Boolean FAKE_ACCOUNT = false;
  public static final Boolean FAKE_IAB = false;
}
