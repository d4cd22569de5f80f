package hu.valterix.valterix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hu.valterix.valterix";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 179;
  public static final String VERSION_NAME = "2.0.69";
}
