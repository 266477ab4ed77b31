package com.galvivo.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.galvivo.core";
  public static final String BUILD_TYPE = "release";
  public static final int LIBRARY_VERSION_CODE = 240400;
  public static final String LIBRARY_VERSION_NAME = "24.4.0";
  public static final String SDK_BUILD_TIME = "202410111528";
  public static final String SDK_V1_VERSION_NAME = "1.24.4.0";
  public static final String SDK_C2S_VERSION_NAME = "C2S.24.4.0";
  public static final String SDK_VERSION_NAME = "4.24.4.0";
  public static final String SDK_VERSION_TRACK = "Release";
}
