package com.rentatec.loja;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.rentatec.loja";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.0.19";
  // Runs here point the app at another backend with -Drentatec.api.url (and the CEP lookup with -Drentatec.cep.url).
  public static final String API_URL = System.getProperty("rentatec.api.url", "https://shop-backend.example/api/");
  public static final String CEP_URL = System.getProperty("rentatec.cep.url", "https://viacep.com.br/");
  public static final String DEV_API_URL = "http://10.0.2.2:3333/";
  public static final String PROD_API_URL = "https://shop-backend.example/api/";
}
