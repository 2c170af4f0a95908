package com.bytedance.ttgame.record.video.utils;

import com.bytedance.gamerecord.ulien.utils.Logger;

/**
 * Log of the capture library, written through {@link Logger} (so the loggers the host adds there
 * receive it).
 */
public final class UlienLog {
    private static volatile boolean debug = false;

    private UlienLog() {
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    /** Mark each encoded frame with a moving block, in the capture library's debug mode. */
    public static boolean showFlashBlock() {
        return Logger.isDebug();
    }

    public static void d(String tag, String msg) {
        Logger.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Logger.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Logger.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Logger.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Logger.e(tag, msg, throwable);
    }
}
