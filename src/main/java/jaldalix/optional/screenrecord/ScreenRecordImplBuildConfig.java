/*
 * Release build constants for the implementation library: package name, build type, flavor and
 * version, with a version code separate from the name.
 */
package jaldalix.optional.screenrecord;

public final class ScreenRecordImplBuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.ttgame.tob.optional.screenrecord.impl";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "tob";

  public static final int VERSION_CODE = 10000;

  public static final String VERSION_NAME = "2.4.2.1";
}
