package jaldalix.optional.screenrecord;

import android.view.Surface;

/**
 * An EGL window surface over an android Surface, such as a video encoder's input surface.
 */
public class WindowSurface extends RenderSurface {
    private Surface surface;
    private final boolean releaseSurface;

    /** With releaseSurface, release() also releases the Surface. */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        if (surface == null) {
            throw new IllegalArgumentException("surface is null");
        }
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = eglCore.createWindowSurface(surface);
    }

    @Override
    public void release() {
        super.release();
        if (surface != null) {
            if (releaseSurface) {
                surface.release();
            }
            surface = null;
        }
    }
}
