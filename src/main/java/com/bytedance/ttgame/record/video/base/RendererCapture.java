package com.bytedance.ttgame.record.video.base;

import android.content.Context;

import java.nio.ByteBuffer;

/**
 * Captures the frames of one renderer on the game's render thread and hands them to the
 * consumers.
 */
public interface RendererCapture {
    /** Sets up on the render thread; false if this renderer cannot be captured. */
    boolean init(Context context, int width, int height, int encodeType, int flags);

    boolean isInitialized();

    void onFrameTextureUpdate(int width, int height, int rotation, int textureId);

    void onFrameBufferUpdate(int width, int height, int rotation, int stride, ByteBuffer buffer);

    /** Asks for a stop; the release follows on the render thread. */
    void requestStop();

    /** Releases on the calling thread. */
    void releaseImmediately();

    /** True if the capture belongs to the given render thread. */
    boolean checkThread(long threadId);
}
