package com.valsalia.android;

public final class BuildConfig {
   public static final String APPLICATION_ID = "com.valsalia.android";
   public static final String BUILD_COMMIT = "245ba18f";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final int VERSION_CODE = 26;
   public static final String VERSION_NAME = "0.16.7";
}
