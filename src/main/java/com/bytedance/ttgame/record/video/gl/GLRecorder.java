/*
 * Turns GL textures into an encoded, muxed video file and reports the recording's progress.
 * onTextureUpdated stamps each texture with a clock PTS and hands it to EncodingHandler. On the
 * first ready frame, the handler runs GL init and then builds the muxer, encoder and encoder input
 * surface on its own thread. After that it draws every frame into the encoder and drains it. Bus
 * events come back through a static dispatcher into recordResult and the listener, and
 * RESULT_READY hands the result over and clears it.
 */
package com.bytedance.ttgame.record.video.gl;

import android.opengl.EGLContext;
import android.os.SystemClock;

import com.bytedance.ttgame.record.video.CaptureConfig;
import com.bytedance.ttgame.record.video.CaptureGlobalManager;
import com.bytedance.ttgame.record.video.GameCapture;
import com.bytedance.ttgame.record.video.RecordResult;
import com.bytedance.ttgame.record.video.base.UlienCaptureError;
import com.bytedance.ttgame.record.video.codec.IVideoEncoderCore;
import com.bytedance.ttgame.record.video.codec.Quality;
import com.bytedance.ttgame.record.video.codec.UlienRecordError;
import com.bytedance.ttgame.record.video.codec.UlienRecordEvent;
import com.bytedance.ttgame.record.video.utils.IHandler;
import com.bytedance.ttgame.record.video.utils.UlienLog;

import jaldalix.optional.screenrecord.Clock;
import jaldalix.optional.screenrecord.DefaultMuxer;
import jaldalix.optional.screenrecord.EventBus;
import jaldalix.optional.screenrecord.EventConstants;
import jaldalix.optional.screenrecord.FileUtils;
import jaldalix.optional.screenrecord.GLRenderThread;
import jaldalix.optional.screenrecord.MuxerWrapper;
import jaldalix.optional.screenrecord.RecorderHandler;
import jaldalix.optional.screenrecord.RenderSurface;
import jaldalix.optional.screenrecord.TextureFrame;
import jaldalix.optional.screenrecord.WindowSurface;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * GL 录制线程
 * 负责转发录制事件，并把纹理帧交给编码线程
 *  */
public class GLRecorder extends GLRenderThread {

    private static final String TAG = "GLRecorder";
    /**
     * Shared by every instance, and bindRecorder replaces its weak reference, so bus events reach
     * only the recorder bound most recently.
     */
    private static final EventDispatcher eventDispatcher = new EventDispatcher();
    /**
     * Set by the first frame that passes the readiness check, so only that frame carries a real
     * first-frame time; later frames carry -1.
     */
    private boolean firstFrameCaptured = false;
    /**
     * Assigned by createMuxer on the encoding thread; dispatchRecordEvent reads it to stop the
     * muxer and to read track info.
     */
    private MuxerWrapper muxer;
    private Listener listener;
    private Config config;
    private MuxerWrapper.MuxerFactory muxerFactory;
    /**
     * Non-null from EGL context creation until a RESULT_READY event hands it to the listener,
     * which is what isRecording reports.
     */
    private RecordResult recordResult;
    /**
     * Written once in setupEncoder; while it stays null, onFrameUpdate draws nothing and only
     * recycles frames.
     */
    private IVideoEncoderCore videoEncoder;

    /**
     * Registers nothing on the bus, so capture errors are not forwarded to the listener; with
     * muxerFactory left null, createMuxer uses DefaultMuxer.
     */
    public GLRecorder(Config config, Listener listener) {
        super("Ulien_GL_Recorder_Thread");
        this.config = config;
        this.listener = listener;
    }

    /**
     * The factory may be null, in which case createMuxer falls back to DefaultMuxer.
     */
    public GLRecorder(Config config, Listener listener, MuxerWrapper.MuxerFactory factory) {
        super("Ulien_GL_Recorder_Thread");
        this.config = config;
        this.listener = listener;
        this.muxerFactory = factory;
        // The capture's errors (no first frame, renderer init failed) can come before any frame
        // reaches this recorder, so its listener hears them from the start.
        EventBus.getInstance().register(eventDispatcher, UlienCaptureError.class);
        eventDispatcher.bindRecorder(this);
    }

    @Override
    public void onEglContextCreated(EGLContext eglContext, int width, int height, int rotation) {

        // Subscribes to encoder events and errors before the superclass sets up the context, and
        // points the shared dispatcher at this instance.
        EventBus.getInstance().register(eventDispatcher, UlienRecordEvent.class);
        EventBus.getInstance().register(eventDispatcher, UlienRecordError.class);
        eventDispatcher.bindRecorder(this);

        super.onEglContextCreated(eglContext, width, height, rotation);
        // A fresh RecordResult per context marks recording as started; events that arrive before
        // this are only passed to the listener.
        recordResult = new RecordResult();
    }

    @Override
    public void onTextureUpdated(int textureId, int width, int height, int rotation) {

        // Frames that arrive before the shared context exists are dropped with a log.
        if (eglShareContext == null) {
            UlienLog.e(TAG, "eglShareContext is null");
            return;
        }
        // Returns false until the encoding handler is ready, and those frames are dropped rather
        // than queued.
        if (checkRendererReady(eglShareContext)) {
            // The same clock value is recorded globally as the last captured PTS and stored as
            // timestampNs, which later becomes the encoder presentation time.
            long ptsNS = Clock.activeNanos();
            CaptureGlobalManager.recordLastVideoCapturedFramePTS(ptsNS);
            long firstFrameAtNS = -1L;
            if (!firstFrameCaptured) {
                firstFrameCaptured = true;
                // Wall-clock time taken separately from the PTS; EncodingHandler posts it as the
                // FIRST_FRAME event data.
                firstFrameAtNS = SystemClock.elapsedRealtimeNanos();
            }
            TextureFrame textureFrame = TextureFrame.obtain(textureId, width, height, rotation, ptsNS);
            textureFrame.timestampNs = ptsNS;
            textureFrame.firstFrameTimeNs = firstFrameAtNS;
            encodingHandler.notifyFrameUpdated(textureFrame);

        }
    }

    /**
     * Creates the handler lazily on the first frame. Once it reports ready, glInitialized makes GL
     * init and encoder creation happen exactly once. GL init is sent first, and setupEncoder does
     * nothing while eglCore is null.
     */
    private boolean checkRendererReady(EGLContext eglContext) {
        if (encodingHandler == null) {
            encodingHandler = new EncodingHandler(this);
        }
        boolean ready = encodingHandler.isReady();
        // 初始化一次
        if (ready && !glInitialized) {
            glInitialized = true;

            encodingHandler.notifyGlInit(eglContext);
            ((EncodingHandler) encodingHandler).notifyCreateVideoEncoder(videoWidth, videoHeight,videoRotation,
                    config.getFilePath());

        }
        return ready;
    }

    public boolean isRecording() {
        return recordResult != null;
    }

    public Config getConfig() {
        return config;
    }

    /**
     * 把事件总线上的事件转发给绑定的 GLRecorder
     * */
    public static class EventDispatcher implements EventBus.Subscriber  {
        WeakReference<GLRecorder> recorderRef;

        EventDispatcher() {}

        @Override
        public void onBusEvent(Object event) {
            // An event is silently dropped if the recorder was collected or never bound.
            GLRecorder recorder = recorderRef != null ? recorderRef.get() : null;
            if (recorder != null) {
                if (event instanceof UlienRecordEvent) {
                    recorder.dispatchRecordEvent((UlienRecordEvent) event);
                } else if (event instanceof UlienRecordError) {
                    recorder.dispatchRecordError((UlienRecordError) event);
                } else if (event instanceof UlienCaptureError && recorder.listener != null) {
                    recorder.listener.onError((UlienCaptureError) event);
                }
            }
        }

        void bindRecorder(GLRecorder recorder) {
            recorderRef = new WeakReference<>(recorder);
        }
    }

    /**
     * Each event is first logged into recordResult, then acted on by its code, then checked
     * against muxer progress, and finally passed to the listener.
     */
    private void dispatchRecordEvent(UlienRecordEvent recordEvent) {
        if (recordResult != null) {
            recordResult.recordCaptureEventResult(recordEvent.code, recordEvent.data);
        }
        switch (recordEvent.code) {
            case UlienRecordEvent.VIDEO_ENCODE_END:
                // The muxer stops only once recordResult reports the recording is over. A stop
                // failure is stored in the result as RELEASE_MUXER_FAILED instead of being posted
                // to the bus.
                if (recordResult != null && recordResult.isOver() && muxer != null) {
                    try {
                        muxer.stopAndRelease();
                    } catch (Exception e) {
                        UlienLog.e(TAG, e.getMessage(), e);
                        EventConstants.newSdkEvent("ulien_release_muxer_error")
                                .put("message", e.getMessage())
                                .flush();
                        UlienRecordError errorEvent = UlienRecordError.create(UlienRecordError.RELEASE_MUXER_FAILED);
                        recordResult.recordError(errorEvent);
                    }
                }
                break;
            case UlienRecordEvent.RESULT_READY:
                // Delivers the result once and clears it, so later events skip the recordResult
                // steps and isRecording turns false.
                if (recordResult != null && listener != null) {
                    listener.onResult(recordResult);
                    recordResult = null;
                }
                break;
        }
        if (recordResult != null) {
            // Only DefaultMuxer exposes track info; a factory-made muxer of another type reports a
            // duration and size of 0.
            MuxerWrapper.TrackInfo trackInfo = muxer instanceof DefaultMuxer
                    ? ((DefaultMuxer) muxer).getTrackInfo()
                    : null;
            long durationUS = (trackInfo != null) ? trackInfo.getDurationUs() : 0;
            long writtenSize = (trackInfo != null) ? trackInfo.getWrittenBytes() : 0;
            recordResult.checkCallBackResult(false, durationUS, writtenSize);
        }
        if (listener != null) {
            listener.onEvent(recordEvent);
        }
    }

    /**
     * An error is stored in recordResult while one exists and goes to the listener whenever a
     * listener is set.
     */
    private void dispatchRecordError(UlienRecordError recordError) {
        if (recordResult != null) {
            recordResult.recordError(recordError);
        }
        if (listener != null) {
            listener.onError(recordError);
        }
    }

    /**
     * If the path is invalid or creation throws IOException, posts an error on the bus and returns
     * null, leaving the muxer field unchanged.
     */
    private MuxerWrapper createMuxer(String filePath) {

        if (!FileUtils.isValidPath(filePath)) {
            UlienLog.i(TAG, "Invalid file path, or file has existed: " + filePath);
            UlienRecordError error = UlienRecordError.create(UlienRecordError.INVALID_FILE_PATH);
            error.message = UlienRecordError.code2desc(error.code) + ": " + filePath;
            EventBus.getInstance().post(error);
            return null;
        }
        MuxerWrapper muxerWrapper = null;
        try {
            if (muxerFactory != null) {
                muxerWrapper = muxerFactory.create(filePath);
            } else {
                muxerWrapper = new DefaultMuxer(filePath);
            }
            // Stored so that dispatchRecordEvent can stop it after VIDEO_ENCODE_END.
            muxer = muxerWrapper;
            UlienLog.i(TAG, "create MuxerWrapper success");
        } catch (IOException e) {
            UlienLog.e(TAG, e.getMessage(), e);
            EventBus.getInstance().post(UlienRecordError.create(UlienRecordError.CREATE_MUXER_FAILED));
        }

        return muxerWrapper;
    }

    /**
     * Takes the recorder's thread name and owns the encoder-side GL state: the input surface, the
     * frame program and its own first-frame flag.
     */
    public static class EncodingHandler extends RecorderHandler {

        private static final int CMD_CREATE_VIDEO_ENCODER = 10001;

        /**
         * Held weakly so the handler does not keep the recorder alive; each use checks for a
         * collected recorder.
         */
        private final WeakReference<GLRecorder> mRef;
        private FrameRenderingProgram frameRenderer;
        /** 用于视频编码的 Surface */
        private RenderSurface inputSurface;
        private boolean firstFrameCaptured = false;
        /**
         * Advances only while the flash-block debug overlay is on, and is passed to drawBox.
         */
        private long frameCounter = 0;

        public EncodingHandler(GLRecorder recorder) {
            super(recorder.threadName);
            mRef = new WeakReference<>(recorder);
        }

        public void notifyCreateVideoEncoder(int videoWidth, int videoHeight,int rotation, String path) {
            // If the inner handler is null, the command is dropped and no encoder is ever created.
            if (handler != null) {
                // 宽高打包进 arg1：高 16 位为宽，低 16 位为高
                IHandler.Cmd cmd = IHandler.Cmd.obtain(CMD_CREATE_VIDEO_ENCODER,
                        videoWidth << 16 | (videoHeight & 0xffff),
                        rotation, path);
                handler.sendCmd(cmd);
            }
        }

        @Override
        public void notifyGlRelease() {
            EventConstants.newSdkEvent("notifyGlRelease").flush();
            super.notifyGlRelease();
        }

        @Override
        public boolean handleCmd(IHandler.Cmd cmd) {
            switch (cmd.what) {
                case CMD_CREATE_VIDEO_ENCODER:
                    // Example: 1280x720 packs to 83886800; (83886800 >> 16) & 0xffff = 1280 and
                    // 83886800 & 0xffff = 720. Each dimension must fit in 16 bits.
                    setupEncoder((cmd.arg1 >> 16) & 0xffff, cmd.arg1 & 0xffff,cmd.arg2,(String) cmd.obj);
                    break;
                default:
                    super.handleCmd(cmd);
                    break;
            }
            // Reports the command as handled for every code, including those passed to the
            // superclass.
            return true;
        }

        private void setupEncoder(int width, int height,int rotation, String path) {
            GLRecorder recorder = mRef != null ? mRef.get() : null;

            // Only the first successful call builds an encoder; once videoEncoder is set, later
            // calls do nothing.
            if (recorder != null && recorder.videoEncoder == null) {
                CaptureConfig captureConfig = GameCapture.inst().getCurrentCaptureConfig();
                Quality quality = captureConfig.captureQuality();
                int displayFPS = captureConfig.captureVideoFPS().expectCaptureFPS;

                if (eglCore != null) {
                    try {
                        MuxerWrapper muxerWrapper = recorder.createMuxer(path);

                        // For rotation 90 or 270, width and height swap, so a 1280x720 texture
                        // gets a 720x1280 encoder.
                        if (rotation == 90 ||rotation == 270) {
                            recorder.videoEncoder = IVideoEncoderCore.create(
                                    muxerWrapper, quality, height, width, displayFPS);
                        } else {
                            recorder.videoEncoder = IVideoEncoderCore.create(
                                    muxerWrapper, quality, width, height, displayFPS);
                        }

                        // The encoder's input surface is wrapped as an EGL window surface and made
                        // current, so the program created next and every later drawFrame render
                        // into the encoder.
                        inputSurface = new WindowSurface(eglCore, recorder.videoEncoder.getInputSurface(), true);
                        inputSurface.makeCurrent();
                        frameRenderer = recorder.createRendererProgram();
                        // An invalid program is only reported; frameRenderer stays set and frames
                        // are still drawn with it.
                        if (!frameRenderer.checkProgram()) {
                            UlienRecordError error = UlienRecordError.create(UlienRecordError.PROGRAM_INVALID);
                            EventBus.getInstance().post(error);
                        }
                    } catch (Exception e) {
                        // A failed setup is posted as error 304, so the listener hears of it.
                        e.printStackTrace();
                        UlienRecordError error = UlienRecordError.create(UlienRecordError.ENCODE_FAILED);
                        error.message = error.message + ": " + e.getMessage();
                        EventBus.getInstance().post(error);
                    }
                }
            }
        }

        @Override
        public void onGlInit(EGLContext eglContext) {
            super.onGlInit(eglContext);
        }

        @Override
        public void onFrameUpdate(Frame frame) {
            // Frames that arrive after release are ignored and not recycled.
            if (isRelease()) {
                return;
            }
            if (frame instanceof TextureFrame) {
                UlienRecordEvent capturedFrameEvent = null;
                // The event is built here but posted only if this frame is drawn; if the encoder
                // is not ready yet, the flag is already set and no FIRST_FRAME event follows.
                if (!firstFrameCaptured) {
                    firstFrameCaptured = true;
                    long timeNS = ((TextureFrame) frame).firstFrameTimeNs;
                    capturedFrameEvent = UlienRecordEvent.create(UlienRecordEvent.FIRST_FRAME);
                    capturedFrameEvent.data = String.valueOf(timeNS);
                    UlienLog.d(TAG, "Capture first frame on encoding thread");
                }

                GLRecorder recorder = mRef.get();
                IVideoEncoderCore video = recorder != null ? recorder.videoEncoder : null;
                if (video != null && frameRenderer != null) {
                    frameRenderer.drawFrame(frame);

                    if (UlienLog.showFlashBlock()) {

                        drawBox(frameCounter++, inputSurface.getWidth());
                    }
                    long pts = ((TextureFrame) frame).timestampNs;
                    if (capturedFrameEvent != null) {
                        EventBus.getInstance().post(capturedFrameEvent);
                    }

                    // The PTS must be set before swapBuffers to become this frame's encoder
                    // timestamp, and drainEncoder(false) then pulls whatever output is ready.
                    inputSurface.setPresentationTime(pts);
                    inputSurface.swapBuffers();
                    try {
                        video.drainEncoder(false);
                    } catch (Exception e) {
                        UlienRecordError error = UlienRecordError.create(UlienRecordError.ENCODE_FAILED);
                        EventBus.getInstance().post(error);
                        EventConstants.newSdkEvent("encodingError")
                                .put("message", e.getMessage())
                                .flush();
                        UlienLog.e(TAG, e.getMessage(), e);
                    }
                }
                // Recycled whether or not it was drawn.
                TextureFrame.recycle((TextureFrame) frame);
            }
        }

        @Override
        public void onRelease() {
            UlienLog.d(TAG, "onRelease");
            GLRecorder recorder = mRef.get();
            IVideoEncoderCore video = recorder != null ? recorder.videoEncoder : null;
            if (video != null) {
                video.drainEncoder(true);
            }

            if (frameRenderer != null) {
                frameRenderer.reportEmptyFrameTest();
            }
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }

            super.onRelease();

            TextureFrame.reset();
        }
    }

    /**
     * Supplies the output path, read when encoder creation is requested.
     */
    public interface Config {
        String getFilePath();
    }

    /**
     * Adds onResult, which receives each RecordResult once, on RESULT_READY.
     */
    public interface Listener extends GameCapture.Listener {
        void onResult(RecordResult result);
    }
}
