package com.rentatec.loja;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.rentatec.loja";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.0.19";
  public static final String API_URL = "https://shop-backend.example/api/";
  public static final String DEV_API_URL = "http://10.0.2.2:3333/";
  public static final String PROD_API_URL = "https://shop-backend.example/api/";
}
