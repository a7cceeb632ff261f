package cn.com.soltarel.duoke;

public final class BuildConfig {

  public static final String APPLICATION_ID = "cn.com.soltarel.duoke.dk.dk";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String FLAVOR = "duoke";

  public static final int VERSION_CODE = 20190402;

  public static final String VERSION_NAME = "6.1.9.4";

}
