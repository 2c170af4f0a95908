package com.bytedance.ttgame.record.video.utils;

import java.util.Locale;

/**
 * GPU quirks that change how the capture works.
 */
public final class DeviceInfoUtils {
    /** GPUs whose drivers make a texture drawn in one context visible to another only after glFinish. */
    private static final String[] GL_FINISH_RENDERERS = {"mali", "powervr"};

    private DeviceInfoUtils() {
    }

    /** True if, on this GPU (GL_RENDERER text), the blit must end with glFinish, not glFlush. */
    public static boolean mustCallGLFinish(String glRenderer) {
        if (glRenderer == null) {
            return false;
        }
        String renderer = glRenderer.toLowerCase(Locale.ROOT);
        for (String name : GL_FINISH_RENDERERS) {
            if (renderer.contains(name)) {
                return true;
            }
        }
        return false;
    }
}
