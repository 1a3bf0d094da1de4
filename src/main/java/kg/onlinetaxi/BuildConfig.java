package kg.onlinetaxi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kg.onlinetaxi.alfakyzylkyia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "alfakyzylkyia";
  public static final int VERSION_CODE = 117;
  public static final String VERSION_NAME = "4.5.117";
}
