/*
 * Central table of the string keys, result codes and event-type tags used to build monitoring
 * events, plus two shared elapsed-realtime marks for start and stop. The new*Event helpers create
 * a Monitor and tag it under EVENT_TYPE_KEY, and each new Monitor reads sinceStartMs and
 * sinceStopMs when it is built, so the marks must be set before an event is created for its
 * timings to mean anything. resetTimers puts both marks back to their unset value.
 */
package jaldalix.optional.screenrecord;

import android.os.SystemClock;

public final class EventConstants {
    /**
     * Result codes: zero for success, negative values for failure and cancellation.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_CANCELLED = -2;

    public static final String MESSAGE_KEY = "message";
    public static final String ERROR_STACK_KEY = "error_stack";
    public static final String GL_VERSION_KEY = "gl_version";
    public static final String GL_RENDERER_KEY = "gl_renderer";
    public static final String GL_VENDOR_KEY = "gl_vendor";
    public static final String GL_SRGB_KEY = "gl_sRGB";
    public static final String GL_FINISH_KEY = "gl_finish";
    public static final String EGL_CLIENT_VERSION_KEY = "egl_client_version";
    public static final String EGL_CORE_KEY = "egl_core";
    public static final String CODEC_NAME_KEY = "codec_name";
    public static final String CODEC_FORMAT_KEY = "codec_format";
    public static final String CAPTURE_FPS_KEY = "capture_fps";
    public static final String GAME_FPS_KEY = "game_fps";
    public static final String COMMIT_INFO_KEY = "commit_info";
    public static final String PKG_NAME_KEY = "pkg_name";
    public static final String EVENT_NAME_KEY = "event_name";
    public static final String CATEGORY_KEY = "category";
    public static final String METRICS_KEY = "metrics";
    public static final String EXTRA_KEY = "extra";
    public static final String LIBS_NAME_KEY = "libs_name";
    public static final String MEDIA_TYPE_KEY = "media_type";
    public static final String ENCODE_QUALITY_KEY = "encode_quality";
    public static final String VIDEO_KEY = "video";
    public static final String AUDIO_KEY = "audio";
    public static final String OLD_SIZE_WH_KEY = "old_size_wh";
    public static final String NEW_SIZE_WH_KEY = "new_size_wh";
    public static final String DURATION_KEY = "duration";
    public static final String API_PARAMS_KEY = "api_params";
    public static final String STATE_KEY = "state";
    public static final String EVENT_TYPE_KEY = "event_type";
    public static final String RESULT_KEY = "result";
    public static final String CODE_KEY = "code";
    public static final String DESC_KEY = "desc";
    public static final String DATA_KEY = "data";
    public static final String CAPTURE_LISTENER_KEY = "capture_listener_";
    public static final String GAME_ENGINE_KEY = "game_engine";
    public static final String GAME_RENDERER_KEY = "game_renderer";
    public static final String THREAD_NAME_KEY = "thread_name";
    public static final String START_COUNT_KEY = "start_count";
    public static final String ERROR_KEY = "error";
    public static final String FROM_KEY = "from";
    public static final String QUEUE_FRAME_COUNT_KEY = "queue_frame_count";
    public static final String HOOK_POINT_KEY = "hook_point";
    public static final String TIME_OUT_KEY = "time_out";
    public static final String SINCE_START_KEY = "since_start";
    public static final String SINCE_STOP_KEY = "since_stop";
    public static final String ENCODE_TYPE_KEY = "encode_type";
    public static final String HARDWARE_ACCEL_KEY = "hardware_accel";

    public static final String SDK_VERSION_CODE_KEY = "sdk_version_code";
    public static final String SDK_VERSION_NAME_KEY = "sdk_version_name";
    public static final String REPORT_TAG_KEY = "report_tag";

    /**
     * Values stored under EVENT_TYPE_KEY by the three factory methods below; they are private, so
     * callers pick a type only through those methods.
     */
    private static final String API_CALL_EVENT = "api_call";
    private static final String CALL_BACK_API_EVENT = "call_back_api";
    private static final String SDK_EVENT_NAME = "sdk_event";

    /**
     * Elapsed-realtime marks in milliseconds; Long.MAX_VALUE stands for not set, which makes
     * sinceStartMs give 0 and sinceStopMs give -1. Both are public and static, shared by every
     * event in the process.
     */
    public static long startElapsedMs = Long.MAX_VALUE;
    public static long stopElapsedMs = Long.MAX_VALUE;

    public static Monitor newApiCallEvent(final String name) {
        return Monitor.create(name)
                .put(EVENT_TYPE_KEY, API_CALL_EVENT);
    }

    public static Monitor newCallBackApiEvent(final String name) {
        return Monitor.create(name)
                .put(EVENT_TYPE_KEY, CALL_BACK_API_EVENT);
    }

    public static Monitor newSdkEvent(final String name) {
        return Monitor.create(name)
                .put(EVENT_TYPE_KEY, SDK_EVENT_NAME);
    }

    /**
     * Unlike the other three helpers, this returns an AnalyticsEvent with no event-type tag added.
     */
    public static AnalyticsEvent newMonitorEvent(final String name) {
        return AnalyticsEvent.create(name);
    }

    public static void resetTimers() {
        startElapsedMs = Long.MAX_VALUE;
        stopElapsedMs = Long.MAX_VALUE;
    }

    /**
     * SystemClock.elapsedRealtime counts from boot and includes deep sleep, so differences stay
     * valid when the wall clock changes.
     */
    public static long elapsedRealtimeNow() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Milliseconds since the start mark, floored at 0: with the mark unset, now minus
     * Long.MAX_VALUE is a large negative number (no overflow, since now is non-negative) and
     * becomes 0; with start at 1000 and now at 4500 it gives 3500.
     */
    public static long sinceStartMs() {
        return Math.max(elapsedRealtimeNow() - startElapsedMs, 0L);
    }

    /**
     * Like sinceStartMs but floored at -1, so an unset stop mark yields -1, which tells no stop
     * yet apart from a stop at this very millisecond (0); with stop at 2000 and now at 2300 it
     * gives 300.
     */
    public static long sinceStopMs() {
        return Math.max(elapsedRealtimeNow() - stopElapsedMs, -1L);
    }
}
