package com.zaldero.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.zaldero.app.v040";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final boolean PREMIUM_QA_ENABLED = false;
  public static final boolean PREMIUM_RESTRICTIONS_ENABLED = false;
  public static final boolean RESET_DATA_ON_UPDATE = false;
  public static final String VERSION_NAME = "0.4.0";
  public static final int VERSION_CODE = 4;
}
