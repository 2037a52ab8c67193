package com.fenlaria.guaji;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sy7955.hlsgz.quicksdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "quicksdk";
  public static final int VERSION_CODE = 10200;
  public static final String VERSION_NAME = "1.2.0";
  public static final boolean OVER_LAYOUT = true;
}
