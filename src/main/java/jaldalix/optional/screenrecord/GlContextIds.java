package jaldalix.optional.screenrecord;

import android.opengl.EGL14;
import android.opengl.GLES20;

import com.bytedance.ttgame.record.video.utils.UlienLog;

import java.nio.IntBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GL helpers for the current context of the calling thread: object ids, queries and error checks.
 */
public final class GlContextIds {
    private static final String TAG = "GlContextIds";
    /** "OpenGL ES 3.2 V@...", "OpenGL ES-CM 1.1", ...: the major.minor after "OpenGL ES". */
    private static final Pattern GL_VERSION = Pattern.compile("OpenGL ES(?:-[A-Z]+)?\\s+(\\d+\\.\\d+)");

    private GlContextIds() {
    }

    /** "3.2" from a GL_VERSION text, or null if it holds no OpenGL ES version. */
    public static String parseGlVersion(String glVersion) {
        if (glVersion == null) {
            return null;
        }
        Matcher matcher = GL_VERSION.matcher(glVersion);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The client version (2, 3) of the current EGL context; 0 if there is none. */
    public static int getEglContextClientVersion() {
        int[] value = new int[1];
        if (!EGL14.eglQueryContext(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentContext(),
                EGL14.EGL_CONTEXT_CLIENT_VERSION, value, 0)) {
            return 0;
        }
        return value[0];
    }

    public static int getInteger(int pname, IntBuffer scratch) {
        GLES20.glGetIntegerv(pname, scratch);
        return scratch.get(0);
    }

    /** The texture bound to GL_TEXTURE_2D in the current context. */
    public static int getTextureId() {
        int[] value = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, value, 0);
        return value[0];
    }

    /** A new 2D texture, left bound, with linear filtering and edge clamping. */
    public static int generateTexture(IntBuffer scratch) {
        GLES20.glGenTextures(1, scratch);
        int textureId = scratch.get(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textureId;
    }

    public static int generateFramebuffer(IntBuffer scratch) {
        GLES20.glGenFramebuffers(1, scratch);
        return scratch.get(0);
    }

    public static int checkFramebufferStatus(int target) {
        return GLES20.glCheckFramebufferStatus(target);
    }

    /** Throws if a GL error is pending after the given operation. */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            UlienLog.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    /** Clears errors left pending by earlier GL calls, so later checks see only their own. */
    public static void resetGlError(String where) {
        int error;
        int count = 0;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR && count++ < 16) {
            UlienLog.w(TAG, where + ": pending glError 0x" + Integer.toHexString(error));
        }
    }
}
