package com.bytedance.ttgame.record.video;

/**
 * Switches of the capture SDK.
 */
public final class SettingsManager {
    /** Start a capture at the frame rate the previous capture settled on (kept by SPUtils). */
    public static boolean reuseLastRecordFrameRate = false;
    /** Let pauseCapture/resumeCapture drop frames while paused. */
    public static boolean enableSuspendRecord = true;
    /** Time allowed for the first frame after start: 0 means 500 ms, a negative value no limit. */
    public static long firstVideoFrameTimeOutMs = 0;
    /** Interval of the capture-fps statistics event: 0 means 5000 ms, a negative value none. */
    public static long VideoStatisticsCbIntervalMs = 0;

    private SettingsManager() {
    }
}
