package sage.sagepeople;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "sage.sagepeople";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5828;
  public static final String VERSION_NAME = "1.5.0";
}
