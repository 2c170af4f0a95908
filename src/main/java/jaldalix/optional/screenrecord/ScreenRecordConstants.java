/*
 * Shared keys and defaults for the screen-record feature, plus redDotEnabled, a mutable static
 * flag that starts true.
 */
package jaldalix.optional.screenrecord;

public class ScreenRecordConstants {
    public static boolean redDotEnabled = true;

    public static final String OPEN_PAGE_TYPE_KEY = "open_page_type";

    public static final int PAGE_TYPE_DEFAULT = 1;

    public static final String VIDEO_RED_DOT_STATUS_PREFIX = "video_red_dot_status_";
}
