package de.evrono.appjobber;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.evrono.appjobber";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appjobber";
  public static final int VERSION_CODE = 266;
  public static final String VERSION_NAME = "2.8.4";
}
