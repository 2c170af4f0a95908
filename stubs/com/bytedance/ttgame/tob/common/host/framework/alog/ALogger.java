// Stand-in for the host SDK's logger (com.bytedance.ttgame.tob.common.host.framework.alog.ALogger):
// writes to android.util.Log.
package com.bytedance.ttgame.tob.common.host.framework.alog;

import android.util.Log;

public final class ALogger {
    private ALogger() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
