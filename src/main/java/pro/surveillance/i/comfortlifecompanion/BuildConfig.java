package pro.surveillance.i.comfortlifecompanion;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "pro.surveillance.i.comfortlifecompanion";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "acme";
  public static final int VERSION_CODE = 190;
  public static final String VERSION_NAME = "0.1.0";
}
