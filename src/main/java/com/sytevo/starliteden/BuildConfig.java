package com.sytevo.starliteden;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sytevo.starliteden";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.7.115";
  public static final int VERSION_CODE = 185;
}
