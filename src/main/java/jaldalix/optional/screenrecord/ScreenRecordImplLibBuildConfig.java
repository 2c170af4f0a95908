/*
 * Release build constants for the implementation lib module: package name, build type, flavor and
 * version, with the code following the name's digits.
 */
package jaldalix.optional.screenrecord;

public final class ScreenRecordImplLibBuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.ttgame.tob.optional.screenrecord_impl";

  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "tob";

  public static final int VERSION_CODE = 24201;

  public static final String VERSION_NAME = "2.4.2.1";
}
