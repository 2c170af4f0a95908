package jaldalix.optional.screenrecord;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.bytedance.ttgame.record.video.codec.UlienRecordError;
import com.bytedance.ttgame.record.video.gl.Frame;
import com.bytedance.ttgame.record.video.utils.IHandler;
import com.bytedance.ttgame.record.video.utils.UlienLog;

/**
 * The encoding thread of a GL recorder: a HandlerThread that runs commands in order. notifyGlInit
 * makes an EGL context shared with the capturing one (current on a 1x1 offscreen surface),
 * notifyFrameUpdated hands a frame to onFrameUpdate, notifyGlRelease releases everything and ends
 * the thread. Subclasses add their own commands in handleCmd.
 */
public abstract class RecorderHandler {
    private static final String TAG = "RecorderHandler";
    private static final int CMD_GL_INIT = 1;
    private static final int CMD_FRAME_UPDATE = 2;
    private static final int CMD_GL_RELEASE = 3;

    /** Null once released. */
    protected volatile IHandler handler;
    /** The shared EGL context, made on the first CMD_GL_INIT; null if that failed. */
    protected EglCore eglCore;
    private RenderSurface offscreenSurface;
    private final HandlerThread thread;
    private volatile boolean releaseRequested = false;
    private volatile boolean released = false;

    public RecorderHandler(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new CmdHandler(thread.getLooper(), this);
    }

    /** True while commands are accepted: started and no release asked for. */
    public boolean isReady() {
        return handler != null && !releaseRequested;
    }

    public boolean isRelease() {
        return released;
    }

    public void notifyGlInit(EGLContext sharedContext) {
        send(CMD_GL_INIT, sharedContext);
    }

    /** Frames sent after a release was asked for are dropped. */
    public void notifyFrameUpdated(Frame frame) {
        if (!releaseRequested) {
            send(CMD_FRAME_UPDATE, frame);
        }
    }

    /** Asks once for the release; it runs after the commands already sent. */
    public void notifyGlRelease() {
        synchronized (this) {
            if (releaseRequested) {
                return;
            }
            releaseRequested = true;
        }
        send(CMD_GL_RELEASE, null);
    }

    private void send(int what, Object obj) {
        IHandler h = handler;
        if (h != null) {
            h.sendCmd(IHandler.Cmd.obtain(what, 0, 0, obj));
        }
    }

    /** Runs a command on the encoding thread; true when it was one of the known commands. */
    public boolean handleCmd(IHandler.Cmd cmd) {
        switch (cmd.what) {
            case CMD_GL_INIT:
                onGlInit((EGLContext) cmd.obj);
                return true;
            case CMD_FRAME_UPDATE:
                onFrameUpdate((Frame) cmd.obj);
                return true;
            case CMD_GL_RELEASE:
                onRelease();
                return true;
            default:
                UlienLog.w(TAG, "unknown command: " + cmd);
                return false;
        }
    }

    /** Makes the shared EGL context current; a failure is posted as record error 101. */
    public void onGlInit(EGLContext sharedContext) {
        if (eglCore != null) {
            return;
        }
        try {
            eglCore = new EglCore(sharedContext);
            offscreenSurface = new RenderSurface(eglCore, 1, 1);
            offscreenSurface.makeCurrent();
        } catch (RuntimeException e) {
            UlienLog.e(TAG, "GL init failed: " + e.getMessage(), e);
            releaseGl();
            UlienRecordError error = UlienRecordError.create(UlienRecordError.EGL_INIT_FAILED);
            error.message = error.message + ": " + e.getMessage();
            EventBus.getInstance().post(error);
        }
    }

    public abstract void onFrameUpdate(Frame frame);

    /** Releases the EGL context and ends the thread once the queued commands have run. */
    public void onRelease() {
        released = true;
        releaseGl();
        handler = null;
        thread.quitSafely();
    }

    private void releaseGl() {
        if (offscreenSurface != null) {
            offscreenSurface.release();
            offscreenSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * Debug mark: a small block that moves along the bottom edge with every frame, so dropped or
     * repeated frames show in the video.
     */
    public void drawBox(long frameIndex, int width) {
        int size = Math.max(width / 16, 8);
        int slots = Math.max(width / size, 1);
        int x = (int) (frameIndex % slots) * size;
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(x, 0, size, size);
        if ((frameIndex & 1) == 0) {
            GLES20.glClearColor(1f, 0f, 0f, 1f);
        } else {
            GLES20.glClearColor(0f, 1f, 0f, 1f);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /** The IHandler of the encoding thread: each command is run by handleCmd, then recycled. */
    private static final class CmdHandler extends Handler implements IHandler {
        private final RecorderHandler owner;

        CmdHandler(Looper looper, RecorderHandler owner) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public void sendCmd(Cmd cmd) {
            sendMessage(obtainMessage(cmd.what, cmd));
        }

        @Override
        public void handleMessage(Message msg) {
            Cmd cmd = (Cmd) msg.obj;
            try {
                owner.handleCmd(cmd);
            } catch (RuntimeException e) {
                UlienLog.e(TAG, "command " + cmd.what + " failed: " + e.getMessage(), e);
            } finally {
                cmd.recycle();
            }
        }
    }
}
