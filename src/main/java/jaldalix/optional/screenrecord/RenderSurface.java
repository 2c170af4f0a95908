package jaldalix.optional.screenrecord;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL surface of an EglCore that GL draws into. This one is an offscreen (pbuffer) surface,
 * which lets the context be current before any window surface exists.
 */
public class RenderSurface {
    protected final EglCore eglCore;
    protected EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    protected RenderSurface(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    public RenderSurface(EglCore eglCore, int width, int height) {
        this(eglCore);
        eglSurface = eglCore.createOffscreenSurface(width, height);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public int getWidth() {
        return eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
    }

    /** The time of the frame drawn next, in nanoseconds. */
    public void setPresentationTime(long ns) {
        eglCore.setPresentationTime(eglSurface, ns);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void release() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
    }
}
