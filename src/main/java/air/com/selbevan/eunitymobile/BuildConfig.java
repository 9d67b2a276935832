package air.com.selbevan.eunitymobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "air.com.selbevan.eunitymobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20230134;
  public static final String VERSION_NAME = "2023.1.34";
}
