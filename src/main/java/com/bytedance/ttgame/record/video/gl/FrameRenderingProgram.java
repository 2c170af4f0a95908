/*
 * Draws a captured GL texture over the whole current EGL draw surface with a two-attribute GLES 2
 * program, and counts how many drawn frames read back as all zero. The constructor compiles and
 * links the shaders, so it and every later call need the same GLES 2 context current on the
 * calling thread; checkProgram tells whether the build worked. Each drawFrame sizes the viewport
 * from the surface, builds the texture matrix from the frame's rotation and flipY, draws a
 * four-vertex strip and may then sample the middle row. reportEmptyFrameTest logs and sends the
 * running totals, which are never reset.
 */
package com.bytedance.ttgame.record.video.gl;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.bytedance.ttgame.record.video.utils.UlienLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jaldalix.optional.screenrecord.EventConstants;
import jaldalix.optional.screenrecord.TextureFrame;

/**
 * A GLES 2 program that draws a captured texture over the whole current surface (the encoder's
 * input), turned by the frame's rotation and flipped when the capture is upside down. It also
 * checks a few of the drawn frames for being empty (every pixel of the middle row 0) and reports
 * the count.
 */
public class FrameRenderingProgram {
    private static final String TAG = "FrameRenderingProgram";

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTexCoord;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = aPosition;\n"
                    + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
                    + "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform sampler2D sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                    + "}\n";

    /** A triangle strip over the whole viewport. */
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Pairs vertex for vertex with POSITIONS, so with an identity matrix the texture's (0,0)
     * corner lands on the surface's bottom-left.
     */
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /** Frames checked for emptiness: the 1st, then every EMPTY_TEST_INTERVAL-th, at most MAX. */
    private static final int EMPTY_TEST_INTERVAL = 30;
    /**
     * With drawnFrames counted from 1, (drawnFrames - 1) % 30 == 0 picks frames 1, 31, 61, 91 and
     * 121, after which testedFrames reaches 5 and testing stops.
     */
    private static final int MAX_EMPTY_TESTS = 5;

    private final boolean flipY;
    private final FloatBuffer positionBuffer = floatBuffer(POSITIONS);
    private final FloatBuffer texCoordBuffer = floatBuffer(TEX_COORDS);
    private final float[] texMatrix = new float[16];
    /**
     * One-element out array shared by checkProgram and currentSurfaceSize; each reads it right
     * after the GL call fills it, so calls must not interleave across threads.
     */
    private final int[] scratch = new int[1];
    private int program;
    /**
     * Locations stay -1 when the program failed to build; drawFrame returns before using them in
     * that case.
     */
    private int aPosition = -1;
    private int aTexCoord = -1;
    private int uTexMatrix = -1;
    private int uTexture = -1;

    private long drawnFrames = 0;
    private int testedFrames = 0;
    private int emptyFrames = 0;
    /**
     * Direct buffer for one RGBA row of the surface, replaced only when a wider surface needs more
     * than its capacity and reused otherwise.
     */
    private ByteBuffer pixelRow;

    public FrameRenderingProgram(boolean flipY) {
        this.flipY = flipY;
        // createProgram returns 0 on any shader, create or link failure, which leaves every
        // location at -1.
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (program != 0) {
            aPosition = GLES20.glGetAttribLocation(program, "aPosition");
            aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
            uTexture = GLES20.glGetUniformLocation(program, "sTexture");
        }
    }

    /** True when the program was built and linked. */
    public boolean checkProgram() {
        if (program == 0) {
            return false;
        }
        // Asks GL for the link status again rather than relying on program != 0 alone.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, scratch, 0);
        return scratch[0] == GLES20.GL_TRUE;
    }

    /** Draws a TextureFrame over the current surface; other frames are not drawn. */
    public void drawFrame(Frame frame) {
        // Frames other than TextureFrame, and any call after a failed build, return without
        // touching GL state or the counters.
        if (program == 0 || !(frame instanceof TextureFrame)) {
            return;
        }
        TextureFrame textureFrame = (TextureFrame) frame;
        // A failed query leaves 0 in scratch, giving a zero viewport that draws nothing and a
        // skipped empty test.
        int surfaceWidth = currentSurfaceSize(EGL14.EGL_WIDTH);
        int surfaceHeight = currentSurfaceSize(EGL14.EGL_HEIGHT);

        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        // Clearing first leaves opaque black wherever the strip does not reach and removes the
        // previous frame's content.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureFrame.textureId);
        // Filtering is set on the frame's texture at every draw, so sampling does not depend on
        // how the texture was last configured.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glUniform1i(uTexture, 0);

        // Turn the texture coordinates about the middle of the texture, then flip if needed.
        Matrix.setIdentityM(texMatrix, 0);
        // Matrix calls post-multiply, so on a coordinate they act in reverse: shift by -0.5, flip,
        // rotate by rotation degrees, shift back by 0.5. Example: corner (0,0) with rotation 90
        // becomes (-0.5,-0.5), then (0.5,-0.5), then (1,0), so the bottom-left vertex samples
        // texture coordinate (1,0).
        Matrix.translateM(texMatrix, 0, 0.5f, 0.5f, 0f);
        if (frame.rotation != 0) {
            Matrix.rotateM(texMatrix, 0, frame.rotation, 0f, 0f, 1f);
        }
        if (flipY) {
            // Negates y after centring, so t=0 and t=1 swap: with rotation 0, corner (0,0) samples
            // (0,1).
            Matrix.scaleM(texMatrix, 0, 1f, -1f, 1f);
        }
        Matrix.translateM(texMatrix, 0, -0.5f, -0.5f, 0f);
        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0);

        GLES20.glEnableVertexAttribArray(aPosition);
        // Stride 8 is two floats of 4 bytes each, matching the two-component vertices in the
        // buffers.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 8, positionBuffer);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        // Four vertices in strip order make two triangles covering the viewport from -1 to 1 on
        // both axes.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);
        // Unbinding the texture and program afterwards leaves none of this program's state bound
        // for other GL code sharing the context.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);

        drawnFrames++;
        // drawnFrames is already incremented, so the minus 1 makes the very first drawn frame a
        // tested one.
        if (testedFrames < MAX_EMPTY_TESTS && (drawnFrames - 1) % EMPTY_TEST_INTERVAL == 0) {
            testEmptyFrame(surfaceWidth, surfaceHeight);
        }
    }

    /** Reports how many frames were drawn, tested and found empty. */
    public void reportEmptyFrameTest() {
        // Totals are cumulative since construction; a second call reports the same counts plus any
        // frames drawn in between.
        UlienLog.i(TAG, "empty frame test: drawn=" + drawnFrames + ", tested=" + testedFrames
                + ", empty=" + emptyFrames);
        EventConstants.newSdkEvent("emptyFrameTest")
                .put("drawn_count", drawnFrames)
                .put("test_count", testedFrames)
                .put("empty_count", emptyFrames)
                .flush();
    }

    /**
     * Runs right after the draw in drawFrame, so glReadPixels sees the pixels just drawn into the
     * current surface.
     */
    private void testEmptyFrame(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Four bytes per pixel, one unsigned byte per RGBA channel: a 720-wide surface needs 2880
        // bytes.
        if (pixelRow == null || pixelRow.capacity() < width * 4) {
            pixelRow = ByteBuffer.allocateDirect(width * 4).order(ByteOrder.nativeOrder());
        }
        // clear() resets the position to 0 so glReadPixels writes from the buffer's start.
        pixelRow.clear();
        // GL counts rows from the bottom; for a height of 1280 this reads row 640.
        GLES20.glReadPixels(0, height / 2, width, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                pixelRow);
        // Only reads that happened are counted, so a zero-size surface uses no test slot.
        testedFrames++;
        boolean empty = true;
        // A frame is empty only when all four channels of every pixel in the row are 0; the first
        // nonzero byte ends the scan.
        for (int i = 0; i < width * 4; i++) {
            if (pixelRow.get(i) != 0) {
                empty = false;
                break;
            }
        }
        if (empty) {
            emptyFrames++;
        }
    }

    private int currentSurfaceSize(int what) {
        scratch[0] = 0;
        // Queries the draw surface of whatever context is current on this thread, so the viewport
        // follows that surface, not the frame's width and height.
        EGL14.eglQuerySurface(EGL14.eglGetCurrentDisplay(),
                EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW), what, scratch, 0);
        return scratch[0];
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // A 0 from loadShader means create or compile failed and the error is already logged.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            UlienLog.e(TAG, "glCreateProgram failed");
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Freed with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On a link failure the program is deleted and 0 returned, which the constructor treats as
        // no program.
        if (status[0] != GLES20.GL_TRUE) {
            UlienLog.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            UlienLog.e(TAG, "glCreateShader failed: " + type);
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // GL reports a failed compile as status 0; the shader is deleted so only compiled shaders
        // are returned.
        if (compiled[0] == 0) {
            UlienLog.e(TAG, "compile shader " + type + " failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // position(0) rewinds after put so glVertexAttribPointer reads from the first float;
        // direct native-order storage lets GL read the memory as it is.
        buffer.put(values).position(0);
        return buffer;
    }
}
