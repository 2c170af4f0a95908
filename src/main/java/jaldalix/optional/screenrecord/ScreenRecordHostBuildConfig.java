/*
 * Release build constants for the host app: application id, build type, flavor and version, with
 * the version code following the version name's digits.
 */
package jaldalix.optional.screenrecord;

public final class ScreenRecordHostBuildConfig {
  public static final String APPLICATION_ID = "com.bytedance.ttgame.tob.zeus.screenrecord.host";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String FLAVOR = "tob";

  public static final int VERSION_CODE = 24201;

  public static final String VERSION_NAME = "2.4.2.1";
}
