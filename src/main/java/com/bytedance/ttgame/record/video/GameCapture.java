package com.bytedance.ttgame.record.video;

import android.content.Context;

import com.bytedance.gamerecord.ulien.utils.Logger;

import java.nio.ByteBuffer;

/**
 * Captures the frames the game draws, through the engine's render hook ({@link Bridge}), and hands
 * them to {@link CaptureConsumer}s. One shared instance: {@link #create} makes it, {@link #inst}
 * returns it, and its {@link #release} clears it.
 */
public abstract class GameCapture {

    /** The shared capture; set by create, cleared by release (both under GameCapture.class). */
    protected static GameCapture instance;

    private static Context appContext;

    /** Keeps the application context; false without a context. */
    public static boolean init(Context context) {
        if (context == null) {
            return false;
        }
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        return true;
    }

    /** The shared capture, made on the first call. */
    public static GameCapture create(Context context) {
        synchronized (GameCapture.class) {
            if (instance == null) {
                Context ctx = context != null ? context : appContext;
                instance = new GameCaptureImpl(ctx, null, null);
            }
            return instance;
        }
    }

    /** The shared capture, or null before create or after release. */
    public static GameCapture inst() {
        synchronized (GameCapture.class) {
            return instance;
        }
    }

    /** Debug mode of the capture library: its monitor events are logged and frames are marked. */
    public static void setDebugMode(boolean debug) {
        Logger.setDebug(debug);
    }

    public interface Listener {
        void onEvent(UlienEvent event);

        void onError(UlienError error);
    }

    public abstract boolean isStopped();

    public abstract CaptureConfig getCurrentCaptureConfig();

    public abstract void startCapture(CaptureConfig config, CaptureConsumer consumer);

    public abstract void pauseCapture();

    public abstract void resumeCapture();

    public abstract void stopCapture(CaptureConsumer consumer);

    public abstract void stopCaptureWithTimeoutMs(CaptureConsumer consumer, long timeoutMs);

    public abstract void release();

    public abstract void checkGameRendererType(GameTypeCallBack callBack);

    /** A frame the game drew into its current GL framebuffer (called on the render thread). */
    abstract void onTextureFrame(RendererType rendererType, boolean renderCapture,
                                 boolean isInvertY, int orientation, int width, int height,
                                 int stride);

    /** A frame handed over as pixels (called on the render thread). */
    abstract void onBufferFrame(RendererType rendererType, boolean renderCapture,
                                boolean isInvertY, int orientation, int width, int height,
                                int stride, ByteBuffer buffer);

    /** The capture size for a surface size: width in the high 32 bits, height in the low. */
    abstract long getPackedIdealSize(int width, int height);
}
