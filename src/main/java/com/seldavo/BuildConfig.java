package com.seldavo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.seldavo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "2.37.2";
  public static final String APP_NAME = "示例应用";
  public static final String APP_WACHAT_APPID = "YOUR_WECHAT_APP_ID";
  public static final String APP_IOS_VERSION = "2.37.1";
  public static final String APP_IOS_BUNDLE_VERSION = "1";
  public static final String APP_ANDROID_CODE_VERSION = "101";
  public static final String APP_ANDROID_VERSION = "2.37.2";
  public static final String URL_ENT = "pro";
  public static final String APP_SUFFIX = "";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final String NODE_ENV = "production";
}
