package com.zenvemex.iyc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvemex.iyc.malaga";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "malaga";
  public static final int VERSION_CODE = 148;
  public static final String VERSION_NAME = "3.0.148";
}
