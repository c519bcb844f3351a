package com.ixlerel.mergedefense;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixlerel.mergedefense";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 438;
  public static final String VERSION_NAME = "1.8.1";
}
