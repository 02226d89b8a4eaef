package com.cyvarel.developerhubservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyvarel.developerhubservice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hubservice";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "2.2";
}
