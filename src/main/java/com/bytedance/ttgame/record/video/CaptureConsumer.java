package com.bytedance.ttgame.record.video;

import android.opengl.EGLContext;

/**
 * Receives the captured game frames: the GL context they live in at start, then one texture per
 * captured frame, then the stop.
 */
public interface CaptureConsumer {
    void onCaptureStart(EGLContext eglContext, int textureIdOrVersion, int width, int height,
                        int rotation, int flags);

    void onCaptureRecv(int textureId, int width, int height, int rotation);

    void onCaptureStop();
}
