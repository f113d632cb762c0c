package com.meldevio.connect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meldevio.connect";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 30567;
  public static final String VERSION_NAME = "1.2.2";
  public static final String DOCUMENTS_AUTHORITY = "com.meldevio.connect.documents";
  public static final String FILES_AUTHORITY = "com.meldevio.connect.files";
}
