package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.record.video.gl.Frame;

/**
 * A captured frame held in a GL texture of the game's context. Frames are pooled: obtain takes
 * one (or makes one), recycle gives it back once drawn, reset empties the pool.
 */
public class TextureFrame extends Frame {
    private static final ModelPool<TextureFrame> POOL = new ModelPool<>();

    static {
        POOL.setFactory(new ModelPool.Factory<TextureFrame>() {
            @Override
            public TextureFrame create() {
                return new TextureFrame();
            }
        });
    }

    public int textureId;
    /** Presentation time of the frame (Clock.activeNanos). */
    public long timestampNs;
    /** Capture time of the first frame (elapsedRealtimeNanos), -1 on every other frame. */
    public long firstFrameTimeNs = -1L;

    private TextureFrame() {
    }

    public static TextureFrame obtain(int textureId, int width, int height, int rotation,
                                      long ptsNs) {
        TextureFrame frame;
        // Taken on the render thread and given back on the encoding thread.
        synchronized (POOL) {
            frame = POOL.acquire();
        }
        if (frame == null) {
            frame = new TextureFrame();
        }
        frame.textureId = textureId;
        frame.width = width;
        frame.height = height;
        frame.rotation = rotation;
        frame.timestampNs = ptsNs;
        frame.firstFrameTimeNs = -1L;
        return frame;
    }

    public static void recycle(TextureFrame frame) {
        if (frame == null) {
            return;
        }
        synchronized (POOL) {
            POOL.recycle(frame);
        }
    }

    public static void reset() {
        synchronized (POOL) {
            POOL.release();
        }
    }
}
