/*
 * Owns one EGL display and one context, and makes the surfaces that draw with them. The
 * constructor fixes the display, config and context once; both surface factories use that config,
 * so surfaces must be made before release clears it. makeCurrent binds a surface and the context
 * on the calling thread, and swapBuffers and setPresentationTime then act on that surface. release
 * destroys the context but leaves the display initialised.
 */
package jaldalix.optional.screenrecord;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import com.bytedance.ttgame.record.video.utils.UlienLog;

/**
 * An EGL14 display and context, shared with another context (the game's) so its textures can be
 * drawn here. The config is recordable, so window surfaces of a video encoder's input Surface
 * work. GLES 3 is tried first, then GLES 2.
 */
public class EglCore {
    private static final String TAG = "EglCore";
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    /**
     * Stays 0 until a context is made; the constructor's loop stops once it is 3 or 2, and 0 after
     * the loop means every version failed.
     */
    private int glVersion;

    /** Throws IllegalStateException when no context can be made. */
    public EglCore(EGLContext sharedContext) {
        // A null shared context becomes EGL_NO_CONTEXT, so the new context is then made unshared
        // instead of passing null to EGL.
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL14.EGL_NO_DISPLAY) {
            throw new IllegalStateException("unable to get EGL14 display");
        }
        // eglInitialize writes the major version into version[0] and the minor into version[1];
        // neither is read afterwards.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = EGL14.EGL_NO_DISPLAY;
            throw new IllegalStateException("unable to initialize EGL14");
        }
        // Tries client version 3, then 2, and ends as soon as one context is made: a device with a
        // GLES 3 config stops after the first pass and never tries 2.
        for (int clientVersion = 3; clientVersion >= 2 && glVersion == 0; clientVersion--) {
            EGLConfig candidate = chooseConfig(clientVersion);
            if (candidate == null) {
                continue;
            }
            int[] attributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE};
            EGLContext created = EGL14.eglCreateContext(display, candidate, sharedContext,
                    attributes, 0);
            // A context counts only when it is neither null nor EGL_NO_CONTEXT and no EGL error is
            // pending; otherwise the next lower version is tried.
            if (created != null && created != EGL14.EGL_NO_CONTEXT
                    && EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                config = candidate;
                context = created;
                glVersion = clientVersion;
            }
        }
        if (glVersion == 0) {
            // The display was initialised by now, so release destroys nothing but still releases
            // the thread's EGL state before the exception leaves.
            release();
            throw new IllegalStateException("unable to create a shared EGL context");
        }
        UlienLog.i(TAG, "EGL context created, GLES " + glVersion);
    }

    private EGLConfig chooseConfig(int clientVersion) {
        int renderableType = clientVersion >= 3
                ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        // Asks for one matching config and takes the first that EGL returns; a count of 0 means
        // none matches.
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, configs.length, count, 0)
                || count[0] <= 0) {
            UlienLog.w(TAG, "no RGBA8888 recordable config for GLES " + clientVersion);
            return null;
        }
        return configs[0];
    }

    /** A window surface drawing into surface (a Surface or SurfaceTexture). */
    public EGLSurface createWindowSurface(Object surface) {
        int[] attributes = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface,
                attributes, 0);
        // checkEglError throws on any pending EGL error, so the null check below only fires when
        // EGL returned null without reporting one.
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new IllegalStateException("window surface is null");
        }
        return eglSurface;
    }

    /**
     * A pbuffer of width by height in the same config, so the context can be made current without
     * a window; RecorderHandler asks for 1 by 1.
     */
    public EGLSurface createOffscreenSurface(int width, int height) {
        int[] attributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(display, config, attributes, 0);
        checkEglError("eglCreatePbufferSurface");
        if (eglSurface == null) {
            throw new IllegalStateException("offscreen surface is null");
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface eglSurface) {
        // The surface is used for both drawing and reading; a failure throws with the EGL error
        // code in hex.
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            throw new IllegalStateException("eglMakeCurrent failed: 0x"
                    + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void makeNothingCurrent() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(display, eglSurface);
    }

    /** Tells the encoder behind a window surface the time of the next swapped frame. */
    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        // The time is in nanoseconds and the call's result is ignored.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
    }

    public int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        // If the query fails, value[0] keeps its initial 0, so 0 is returned.
        EGL14.eglQuerySurface(display, eglSurface, what, value, 0);
        return value[0];
    }

    public void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(display, eglSurface);
    }

    public void release() {
        // Skipped when the display is not set, so a second release only resets the fields.
        if (display != EGL14.EGL_NO_DISPLAY) {
            makeNothingCurrent();
            if (context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
            // The display is the process's, shared with the game: it is not terminated.
            EGL14.eglReleaseThread();
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }

    private static void checkEglError(String op) {
        // eglGetError also clears the recorded error, so each check sees only the errors since the
        // last read.
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            throw new IllegalStateException(op + ": EGL error 0x" + Integer.toHexString(error));
        }
    }
}
