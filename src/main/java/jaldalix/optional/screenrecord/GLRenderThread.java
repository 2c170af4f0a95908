package jaldalix.optional.screenrecord;

import android.opengl.EGLContext;

import com.bytedance.ttgame.record.video.CaptureConsumer;
import com.bytedance.ttgame.record.video.gl.FrameRenderingProgram;

/**
 * A capture consumer that renders the captured frames on a thread of its own (its
 * encodingHandler, a RecorderHandler named threadName) in an EGL context shared with the
 * capturing one (eglShareContext). The capture callbacks arrive on the game's render thread:
 * the start gives the shared context and the video size and rotation, each received texture goes
 * to onTextureUpdated, and the stop releases the rendering thread.
 */
public abstract class GLRenderThread implements CaptureConsumer {
    /** Bit of the capture flags: the captured image is upside down. */
    private static final int FLAG_INVERT_Y = 1;

    protected final String threadName;
    protected EGLContext eglShareContext;
    /** Made by the subclass on the first frame; released on capture stop. */
    protected volatile RecorderHandler encodingHandler;
    /** Set by the subclass once the rendering thread has been initialised. */
    protected boolean glInitialized = false;
    protected int videoWidth;
    protected int videoHeight;
    protected int videoRotation;
    private int captureFlags;
    /** Set on capture stop: frames still on their way from the game's thread are dropped. */
    private volatile boolean captureStopped = false;

    public GLRenderThread(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public void onCaptureStart(EGLContext eglContext, int textureIdOrVersion, int width,
                               int height, int rotation, int flags) {
        captureFlags = flags;
        onEglContextCreated(eglContext, width, height, rotation);
    }

    @Override
    public void onCaptureRecv(int textureId, int width, int height, int rotation) {
        if (captureStopped) {
            return;
        }
        onTextureUpdated(textureId, width, height, rotation);
    }

    /** May come more than once (stop requested, then capture released); releases once. */
    @Override
    public void onCaptureStop() {
        captureStopped = true;
        RecorderHandler handler = encodingHandler;
        if (handler != null) {
            handler.notifyGlRelease();
        }
    }

    /** The capture started in eglContext, with frames of width x height at rotation. */
    public void onEglContextCreated(EGLContext eglContext, int width, int height, int rotation) {
        eglShareContext = eglContext;
        videoWidth = width;
        videoHeight = height;
        videoRotation = rotation;
    }

    /** A captured frame in textureId of the shared context (called on the game's thread). */
    public abstract void onTextureUpdated(int textureId, int width, int height, int rotation);

    /** The program drawing frames on the rendering thread; needs its EGL context current. */
    public FrameRenderingProgram createRendererProgram() {
        return new FrameRenderingProgram((captureFlags & FLAG_INVERT_Y) != 0);
    }
}
