package com.zalrato.school;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalrato.school.fundamental";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fundamental";
  public static final int VERSION_CODE = 4040;
  public static final String VERSION_NAME = "4.0.40 Fundamental";
}
