package com.common.sdk.analytics;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.common.sdk.analytics";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ColorPhone";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3";
  public static final int CLIENT_ID = 75;
  public static final String PKGNAME = "blocker.call.wallpaper.screen.caller.ringtones.callercolor";
  public static final String SERVER_URL_POST_CHANNEL = "https://analysis.example/app_api.php";
  public static final String MD5_KEY = "MD5_KEY_PLACEHOLDER";
  public static final boolean SEND_FLURRY = false;
}
