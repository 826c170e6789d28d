package com.cysadex.cp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.att.um.androidvmv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ATT";
  public static final int VERSION_CODE = 284;
  public static final String VERSION_NAME = "3.0.0.46";
}
