/*
 * Captures frames an app has already drawn with OpenGL ES 3 by blitting the bound read framebuffer
 * into an offscreen texture and passing that texture to a consumer dispatcher. init must run on a
 * thread with a current GL context. It checks the GL version, creates a texture and a framebuffer
 * sized by the capture quality, and signals capture start. Each onFrameTextureUpdate call resizes
 * the texture when the surface changes, lets the FPS monitor pick frames, blits, and dispatches.
 * requestStop only sets a flag, so GL objects are freed by the next frame call; release runs once,
 * and every binding change is restored afterwards.
 */
package jaldalix.optional.screenrecord;

import android.content.Context;
import android.graphics.Point;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.opengl.GLES30;

import com.bytedance.ttgame.record.video.CaptureConfig;
import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.base.RendererCapture;
import com.bytedance.ttgame.record.video.base.UlienCaptureError;
import com.bytedance.ttgame.record.video.base.UlienCaptureEvent;
import com.bytedance.ttgame.record.video.share.CaptureConsumerDispatcher;
import com.bytedance.ttgame.record.video.utils.DeviceInfoUtils;
import com.bytedance.ttgame.record.video.utils.FPSMonitor;
import com.bytedance.ttgame.record.video.utils.UlienLog;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class GlesRendererCapture implements RendererCapture {
    private static final String TAG = "GLESCapture";
    private static final int MIN_GLES_VERSION = 3;

    private CaptureConsumerDispatcher consumerDispatcher;
    private CaptureConfig captureConfig;

    /**
     * Last surface size seen, compared on every frame to detect a resize.
     */
    private int rawWidth;
    private int rawHeight;
    /**
     * Size of the capture texture as chosen by captureQuality().getIdealSize, which may differ
     * from the surface size; the blit scales into it.
     */
    private int textureWidth;
    private int textureHeight;

    /**
     * -1 means no GL object exists; release checks this before deleting and resets both ids to -1.
     */
    private int textureId = -1;
    private int frameBufferId = -1;
    private boolean sRGB;
    /**
     * Only compared in checkThread.
     */
    private long threadId;

    /**
     * Chooses glFinish over glFlush after each blit.
     */
    private boolean glFinishRequired;
    private Context mContext;
    /**
     * True only after init built a complete framebuffer; gates frame handling and whether release
     * posts the capture-ended event.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Never reset, so once released this instance stays released.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * One-int buffer reused for every GL integer query, generate and delete call in this class.
     */
    private final IntBuffer scratchBuffer = IntBuffer.allocate(1);

    private long lastTimestamp = 0L;
    private FPSMonitor fpsMonitor;

    public GlesRendererCapture(CaptureConfig captureConfig, long threadId, CaptureConsumerDispatcher consumerDispatcher) {
        this.captureConfig = captureConfig;
        this.threadId = threadId;
        this.consumerDispatcher = consumerDispatcher;
        // The monitor is given the configured capture FPS and later decides per frame, via
        // onFrameReceive, whether the frame is taken.
        this.fpsMonitor = new FPSMonitor(this.captureConfig.captureVideoFPS());
    }


    @Override
    public boolean init(Context context, int width, int height, int encodeType, int flagType) {
        mContext = context;
        rawWidth = width;
        rawHeight = height;
        // Bit 0 of flagType selects an sRGB texture; for example flagType 3 gives sRGB, flagType 2
        // gives plain RGBA.
        sRGB = (flagType & 1) != 0;
        GlContextIds.resetGlError(
                "init");

        boolean errorState = false;
        int previousFrameBuffer = -1;
        int previousTexture = -1;

        try {
            String version = GLES10.glGetString(GLES10.GL_VERSION);
            String renderer = GLES10.glGetString(GLES10.GL_RENDERER);
            String vendor = GLES10.glGetString(GLES10.GL_VENDOR);
            String parsedVersion = GlContextIds.parseGlVersion(version);
            if (parsedVersion != null) {
                version = parsedVersion;
            }
            // Stays -1 when parseGlVersion returns null or the text is not a float, so the check
            // below rejects the context with error 103.
            float versionF = -1.0f;
            try {
                if (parsedVersion != null) {
                    versionF = Float.parseFloat(parsedVersion);
                }
            } catch (Exception e) {
                // 解析失败时保持默认值 -1.0f
            }
            UlienLog.i(TAG, "Thread: " + Thread.currentThread().toString());
            UlienLog.i(TAG, "GL VERSION: " + version);
            UlienLog.i(TAG, "GPU VERSION: " + renderer);
            UlienLog.i(TAG, "GPU VENDOR: " + vendor);
            int clientVersion = GlContextIds.getEglContextClientVersion();
            UlienLog.i(TAG, "EGL Context Client Version: " + clientVersion);
            // glBlitFramebuffer needs GLES 3.0, so anything below 3 returns false here before any
            // GL object is created.
            if (versionF < MIN_GLES_VERSION) {
                this.initialized.set(false);
                EventConstants.newSdkEvent("glCaptureInit")
                        .put("gl_version", version)
                        .put("gl_renderer", renderer)
                        .put("gl_vendor", vendor)
                        .put("egl_client_version", clientVersion)
                        .flush();
                UlienCaptureError error = UlienCaptureError.create(103, UlienCaptureError.code2desc(103) + ", version=" + parsedVersion);
                EventBus.getInstance().post(error);
                return false;
            }
            // ORed, so a true value from an earlier init survives later calls.
            glFinishRequired = glFinishRequired || DeviceInfoUtils.mustCallGLFinish(renderer);
            UlienLog.i(TAG, "glFinish: " + glFinishRequired);

            //保存之前的frameBuffer
            previousFrameBuffer = GlContextIds.getInteger(GLES30.GL_FRAMEBUFFER_BINDING, scratchBuffer);
            // Capture setup expects framebuffer 0 bound; the saved binding is restored in the
            // finally block.
            if (previousFrameBuffer != 0) {
                UlienLog.e(TAG, "not default frame buffer object, GL_FRAMEBUFFER_BINDING: " + previousFrameBuffer);
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
            }
            EventConstants.newSdkEvent("glCaptureInit")
                    .put("gl_version", version)
                    .put("gl_renderer", renderer)
                    .put("gl_vendor", vendor)
                    .put("gl_sRGB", sRGB)
                    .put("gl_finish", glFinishRequired)
                    .put("egl_client_version", clientVersion)
                    .flush();

            //保存之前的纹理
            previousTexture = GlContextIds.getInteger(GLES30.GL_TEXTURE_BINDING_2D, scratchBuffer);
            //创建纹理
            this.textureId = GlContextIds.generateTexture(scratchBuffer);
            //创建FrameBuffer
            this.frameBufferId = GlContextIds.generateFramebuffer(scratchBuffer);

            // Only the internal format changes with sRGB; the upload format passed to glTexImage2D
            // stays GL_RGBA.
            int internalFormat = sRGB ? GLES30.GL_SRGB8_ALPHA8 : GLES30.GL_RGBA;

            Point textureSize = captureConfig.captureQuality().getIdealSize(width, height);
            textureWidth = textureSize.x;
            textureHeight = textureSize.y;

            UlienLog.i(TAG, "==> rawW: " + rawWidth + ", rawH: " + rawHeight + ", ==> textureW:" + textureWidth + ", textureH:" + textureHeight);
            UlienLog.i(TAG, "==> generateTexture:" + textureId + ", frameBuffer: " + frameBufferId + ", format:" + (sRGB ? "sRGB" : "RGBA"));
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
            GlContextIds.checkGlError(
                    "glBindTexture_0");
            // Null data allocates texture storage without uploading pixels.
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
            GlContextIds.checkGlError(
                    "glTexImage2D_0");
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBufferId);
            GlContextIds.checkGlError(
                    "glBindFramebuffer_0");
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, textureId, 0);
            GlContextIds.checkGlError("glFramebufferTexture2D");

            //检查FrameBuffer是否创建成功
            int fboStatus = GlContextIds.checkFramebufferStatus(GLES30.GL_FRAMEBUFFER);

            // When the framebuffer is incomplete, error 101 is posted and the GL objects are
            // released, as on an exception, so init returns false and starts no consumer.
            if (fboStatus == GLES30.GL_FRAMEBUFFER_COMPLETE) {
                this.initialized.set(true);
            } else {
                UlienCaptureError error = UlienCaptureError.create(101);
                EventBus.getInstance().post(error);
                errorState = true;
                release(RELEASE_REASON_INIT_FAILED);
            }
        } catch (Exception e) {
            UlienCaptureError error = UlienCaptureError.create(101, UlienCaptureError.code2desc(101) + ":" + e.getMessage());
            EventBus.getInstance().post(error);
            errorState = true;
            release(RELEASE_REASON_INIT_FAILED);
        } finally {
            // -1 means the binding was never queried, so nothing is restored.
            if (previousTexture != -1) {
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, previousTexture);
            }
            if (previousFrameBuffer != -1) {
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, previousFrameBuffer);
            }
        }
        // Consumers receive the current EGL context and the texture size that later onCaptureRecv
        // texture ids refer to.
        if (!errorState) {
            int clientVersion = GlContextIds.getEglContextClientVersion();
            consumerDispatcher.onCaptureStart(EGL14.eglGetCurrentContext(), clientVersion, textureWidth, textureHeight, encodeType, flagType);
            return true;
        }
        return false;
    }


    @Override
    public boolean isInitialized() {
        return initialized.get();
    }

    //截取中
    @Override
    public void onFrameTextureUpdate(int surfaceWidth, int surfaceHeight, int screenRotation, int textureId) {
        // Order matters: an uninitialized capture does nothing, a pending stop releases here on
        // the GL thread, and suspension drops the frame but keeps the GL objects.
        if (!initialized.get()) {
            return;
        }
        if (stopRequested.get()) {
            release(RELEASE_REASON_STOP_REQUESTED);
            return;
        }
        if (isSuspend()) {
            UlienLog.w(TAG, "SUSPEND! Drop current frame");
            return;
        }

        boolean errorState = false;
        boolean blit = false;

        int previousTexture = -1;
        int previousDraw = -1;
        GlContextIds.resetGlError(
                "onFrameUpdate");


        try {
            // 如果分辨率变化，则更新参数
            if (surfaceWidth != rawWidth || surfaceHeight != rawHeight) {
                UlienLog.i(TAG, "surface size changed: old=(" + rawWidth + ", " + rawHeight + "), new=(" + surfaceWidth + ", " + surfaceHeight + ")");
                EventConstants.newSdkEvent("textureSizeChange")
                        .put("old_size_wh", "(" + rawWidth + ", " + rawHeight + ")")
                        .put("new_size_wh", "(" + surfaceWidth + ", " + surfaceHeight + ")")
                        .flush();
                rawWidth = surfaceWidth;
                rawHeight = surfaceHeight;

                Point textureSize = captureConfig.captureQuality().getIdealSize(surfaceWidth, surfaceHeight);
                textureWidth = textureSize.x;
                textureHeight = textureSize.y;

                int internalFormat = sRGB ? GLES30.GL_SRGB8_ALPHA8 : GLES30.GL_RGBA;
                previousTexture = GlContextIds.getInteger(GLES30.GL_TEXTURE_BINDING_2D, scratchBuffer);
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, this.textureId);
                GlContextIds.checkGlError(
                        "glBindTexture_1");
                GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, internalFormat, textureWidth, textureHeight, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null);
                GlContextIds.checkGlError(
                        "glTexImage2D_1");
            }

            // Frames the monitor skips still get the resize above but leave blit false, so nothing
            // is dispatched for them.
            if (fpsMonitor.onFrameReceive()) {
                previousDraw = GlContextIds.getInteger(GLES30.GL_DRAW_FRAMEBUFFER_BINDING, scratchBuffer);
                GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, frameBufferId);
                GlContextIds.checkGlError(
                        "glBindFramebuffer_1");
                blit = true;

                // Copies the whole surface from the currently bound read framebuffer into the
                // whole texture, with linear filtering for scaling; a 1920x1080 surface into a
                // 960x540 texture is halved on each axis.
                GLES30.glBlitFramebuffer(0, 0, surfaceWidth, surfaceHeight, 0, 0, textureWidth, textureHeight, GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
                GlContextIds.checkGlError(
                        "glBlitFramebuffer");
                // Flushing or finishing pushes the blit to the GPU before the texture id is handed
                // to consumers.
                if (glFinishRequired) {
                    GLES30.glFinish();
                } else {
                    GLES30.glFlush();
                }
            }
        } catch (Exception e) {
            // A failure frees the GL objects with the frame-failed reason and suppresses the
            // dispatch below.
            errorState = true;
            UlienCaptureError error = UlienCaptureError.create(105, UlienCaptureError.code2desc(105) + ":" + e.getMessage());
            EventBus.getInstance().post(error);
            release(RELEASE_REASON_FRAME_FAILED);
        } finally {
            if (previousTexture != -1) {
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, previousTexture);
            }
            if (previousDraw != -1) {
                GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, previousDraw);
            }
        }

        // Dispatch happens after the app's bindings are restored, and only for a blitted frame.
        if (!errorState) {
            if (blit) {
                dispatchFrame(this.textureId, textureWidth, textureHeight, screenRotation);
            }
        }
    }


    /**
     * Does nothing; only the texture path captures frames.
     */
    @Override
    public void onFrameBufferUpdate(int bufferWidth, int bufferHeight, int rotation, int offset, ByteBuffer staticByteBuffer) {

    }


    /**
     * GL objects are not touched here; they are freed by the next onFrameTextureUpdate call, whose
     * release notifies onCaptureStop again.
     */
    @Override
    public void requestStop() {
        EventConstants.newSdkEvent("requestStop").flush();
        stopRequested.set(true);
        notifyCaptureStop();

    }

    @Override
    public void releaseImmediately() {
        // Releases on the calling thread, which then needs the GL context current for the delete
        // calls.
        if (!initialized.get()) {
            return;
        }
        stopRequested.set(true);
        release(RELEASE_REASON_IMMEDIATE);
    }

    /**
     * These values are reported as the "from" field of the releaseCapture event.
     */
    private static final int RELEASE_REASON_STOP_REQUESTED = 0;
    private static final int RELEASE_REASON_INIT_FAILED = -2;
    private static final int RELEASE_REASON_FRAME_FAILED = -1;
    private static final int RELEASE_REASON_IMMEDIATE = -3;

    private void release(int reason) {
        // Makes release run once; repeated stop, failure or immediate calls return here.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        EventConstants.newSdkEvent("releaseCapture").put("from", reason).flush();
        fpsMonitor.reportStatistics();
        if (frameBufferId != -1) {
            // The texture is detached from the framebuffer with the framebuffer bound, then the
            // previous binding is put back before deletion.
            int previousFrameBuffer = GlContextIds.getInteger(GLES30.GL_FRAMEBUFFER_BINDING, scratchBuffer);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBufferId);
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, previousFrameBuffer);

            // The scratch buffer serves as a one-element id array for the delete call.
            scratchBuffer.put(0, frameBufferId);
            GLES30.glDeleteFramebuffers(1, scratchBuffer);

            UlienLog.i(TAG, "==> unBindGLTexture: frameBuffer=" + frameBufferId);
        }

        if (textureId != -1) {
            scratchBuffer.put(0, textureId);
            GLES30.glDeleteTextures(1, scratchBuffer);
            UlienLog.i(TAG, "==> unBindGLTexture: Texture=" + textureId);
        }

        textureId = -1;
        frameBufferId = -1;

        notifyCaptureStop();

        // Only a capture that had initialized posts the ended event, carrying the releasing thread
        // id and, when enabled, the stable frame rate and interval, each omitted unless positive.
        if (initialized.get()) {
            UlienCaptureEvent captureEvent = UlienCaptureEvent.create(1);
            captureEvent.data = String.valueOf(Thread.currentThread().getId());
            if (SettingsManager.reuseLastRecordFrameRate) {
                JSONObject describe = new JSONObject();
                try {
                    int stableFps = fpsMonitor.getStableFPS();
                    float stableInterval = fpsMonitor.getStableFrameIntervalLower();
                    if (stableFps > 0) {
                        describe.put("last_record_frame_rate", stableFps);
                    }
                    if (stableInterval > 0) {
                        describe.put("last_record_frame_interval", stableInterval);
                    }
                } catch (Throwable t) {

                }
                captureEvent.describe = describe.toString();
            }
            EventBus.getInstance().post(captureEvent);
        }
        // Cleared last so the check above still sees whether init had succeeded.
        initialized.set(false);
    }

    private void notifyCaptureStop() {
        consumerDispatcher.onCaptureStop();
    }

    private void dispatchFrame(int textureId, int textureWidth, int texHeight, int screenRotation) {
        consumerDispatcher.onCaptureRecv(textureId, textureWidth, texHeight, screenRotation);
    }

    public boolean isRelease() {
        return released.get();
    }

    @Override
    public boolean checkThread(long threadId) {
        return this.threadId == threadId;
    }

    /**
     * Suspended only while the suspend setting is on and ElapsedTimer reports running.
     */
    private boolean isSuspend() {
        return SettingsManager.enableSuspendRecord && ElapsedTimer.isRunning();
    }
}
