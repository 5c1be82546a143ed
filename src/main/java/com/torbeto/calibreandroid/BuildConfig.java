package com.torbeto.calibreandroid;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.torbeto.calibreandroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 413;
  public static final String VERSION_NAME = "5.4.4.21";
  public static final boolean isBetaRelease = false;
  public static final String storeURL = "https://play.google.com/store/apps/details?id=com.torbeto.calibreandroid";
  public static final boolean limitBooksInDb = false;
  public static final String flavorName = "Full GP Flavor";
}
