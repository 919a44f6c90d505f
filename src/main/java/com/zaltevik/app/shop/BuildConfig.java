package com.zaltevik.app.shop;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaltevik.app.fm.watchshop";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "FMWatchShop";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2.2";
  public static final String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";
  public static final boolean ENABLE_PREFER_DELIVERY = false;
  public static final boolean IS_DEMO = false;
  public static final boolean IS_MULTI_STORE = false;
  public static final String STORE_KEY = "YOUR_STORE_KEY";
}
