package com.bytedance.ttgame.record.video.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values of the capture library kept between captures: the frame rate and frame interval the last
 * capture settled on.
 */
public final class SPUtils {
    private static final String PREFS_NAME = "ulien_capture";
    private static final String KEY_LAST_FRAME_RATE = "last_record_frame_rate";
    private static final String KEY_LAST_FRAME_INTERVAL = "last_record_frame_interval";

    private SPUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveLastFrameRate(Context context, int frameRate) {
        prefs(context).edit().putInt(KEY_LAST_FRAME_RATE, frameRate).apply();
    }

    public static void saveLastFrameInterval(Context context, float frameIntervalMs) {
        prefs(context).edit().putFloat(KEY_LAST_FRAME_INTERVAL, frameIntervalMs).apply();
    }

    /** -1 if none was saved. */
    public static int getLastFrameRate(Context context) {
        return prefs(context).getInt(KEY_LAST_FRAME_RATE, -1);
    }

    /** -1 if none was saved. */
    public static float getLastFrameInterval(Context context) {
        return prefs(context).getFloat(KEY_LAST_FRAME_INTERVAL, -1f);
    }
}
