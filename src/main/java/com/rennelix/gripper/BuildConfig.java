package com.rennelix.gripper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rennelix.gripper";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "1.0.10";
  public static final String BASE_URL = System.getProperty("gripper.baseUrl", "https://www.parcel-service.example/webservicem");
  public static final boolean LOGGING_ENABLED = false;
}
