/*
 * Runs a game-frame capture session as a four-value state machine kept in an AtomicInteger.
 * startCapture moves STOP to REQUEST_START and starts the native bridge. The first texture or
 * buffer frame from a render thread then builds a GLES or Vulkan renderer and moves the state to
 * CAPTURING. Stop requests move it to REQUEST_STOP, or straight to STOP if no frame has come yet.
 * Transitions that must not interleave run under stateLock, while frame callbacks read the fields
 * without it on their fast path. Results come back through EventBus: the renderer's code-1 event
 * and posted errors complete the stop, and the shared consumer dispatcher decides when a stop is
 * real.
 */
package com.bytedance.ttgame.record.video;

import android.content.Context;
import android.graphics.Point;

import com.bytedance.ttgame.record.video.base.RendererCapture;
import com.bytedance.ttgame.record.video.base.UlienCaptureError;
import com.bytedance.ttgame.record.video.base.UlienCaptureEvent;
import com.bytedance.ttgame.record.video.share.CaptureConsumerDispatcher;
import com.bytedance.ttgame.record.video.utils.SPUtils;
import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import jaldalix.optional.screenrecord.ElapsedTimer;
import jaldalix.optional.screenrecord.EventBus;
import jaldalix.optional.screenrecord.EventConstants;
import jaldalix.optional.screenrecord.MonitorManager;
import jaldalix.optional.screenrecord.Monitor;
import jaldalix.optional.screenrecord.GlesRendererCapture;
import jaldalix.optional.screenrecord.CaptureConsumerDispatcherImpl;
import jaldalix.optional.screenrecord.VulkanRendererCapture;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * 正常不该出现的状态, 包括频繁api调用导致的凌乱的状态, 或者内部库异常
 * 应该通过事件/回调返回给使用者
 */
public class GameCaptureImpl extends GameCapture implements EventBus.Subscriber {

    private static final String TAG = "GameCaptureImpl";

    /**
     * The values are ordered so range checks work: isStopped uses <= REQUEST_STOP, pause and
     * resume need >= CAPTURING, and release stops anything >= REQUEST_START.
     */
    public static final int STATE_STOP = 0;
    public static final int STATE_REQUEST_STOP = 1;
    public static final int STATE_REQUEST_START = 2;
    public static final int STATE_CAPTURING = 3;

    /**
     * Used by scheduleFirstFrameTimeout: a setting of 0 gives 500 ms, and positive settings below
     * 100 are raised to 100. For example, 30 becomes 100 and 800 stays 800.
     */
    private static final long DEFAULT_FRAME_TIMEOUT_MS = 500;
    private static final long MIN_FRAME_TIMEOUT_MS = 100;
    private static final long STOP_TIMEOUT_MS = 5000;

    /**
     * Set only by the caller that wins STOP to REQUEST_START, and set to null on release. Frame
     * callbacks and getPackedIdealSize read it without the lock.
     */
    private CaptureConfig captureConfig;

    private final AtomicInteger captureState = new AtomicInteger(STATE_STOP);

    /**
     * Null until a frame's renderer init succeeds. Cleared by the code-1 event from the renderer's
     * own thread, by stopAtDeadline, or by release.
     */
    private RendererCapture rendererCapture = null;

    /**
     * Handed to every renderer so frames reach all registered consumers. Its emptiness also
     * decides whether an external stop really stops the session.
     */
    private final CaptureConsumerDispatcher consumerDispatcher =
            new CaptureConsumerDispatcherImpl();

    /**
     * Must be reentrant, because stopCaptureInternal already runs under it and then calls
     * runLocked again.
     */
    private final Lock stateLock = new ReentrantLock();

    private Context mContext;

    /**
     * Registers for both event types so onBusEvent receives them, then sets up monitoring. A
     * non-empty "report_tag" in the extra config is forwarded as the report tag.
     */
    public GameCaptureImpl(Context context, String appId, JSONObject globalExtraConfig) {
        this.mContext = context.getApplicationContext();
        EventBus.getInstance().register(this, UlienCaptureEvent.class);
        EventBus.getInstance().register(this, UlienCaptureError.class);

        MonitorManager.getInstance()
                .init(mContext, appId, String.valueOf(1030226),
                        "1.3.2-alpha.6", globalExtraConfig);
        if (globalExtraConfig != null) {
            String reportTag = globalExtraConfig.optString("report_tag", "");
            if (!reportTag.isEmpty()) {
                MonitorManager.getInstance().setReportTag(reportTag);
            }
        }
    }

    @Override
    public boolean isStopped() {
        // Also true in REQUEST_STOP, so a stop that is still waiting for the renderer already
        // counts as stopped.
        return captureState.get() <= STATE_REQUEST_STOP;
    }

    @Override
    public CaptureConfig getCurrentCaptureConfig() {
        // Returns a new DefaultCaptureConfigImpl wrapping the stored config on each call.
        return new DefaultCaptureConfigImpl(captureConfig);
    }

    /**
     * The lock is released in finally, even if the function throws. Boolean results unbox where
     * they are used as conditions.
     */
    private <T> T runLocked(Function<T> function) {
        try {
            stateLock.lock();
            return function.invoke();
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * A one-method supplier, so lambdas and method references such as this::removeAllConsumers can
     * run under runLocked.
     */
    public interface Function<T> {
        T invoke();
    }

    @Override
    public void startCapture(CaptureConfig config, CaptureConsumer consumer) {
        if (consumer == null) {
            return;
        }

        // If the dispatcher does not accept the consumer, the call ends before any monitor event
        // is sent.
        if (!runLocked(() -> addConsumer(consumer))) {
            return;
        }

        // Timers reset only from a full stop, so a consumer joining a live session keeps the
        // existing timing.
        if (captureState.get() == STATE_STOP) {
            EventConstants.resetTimers();
        }

        EventConstants.startElapsedMs = EventConstants.elapsedRealtimeNow();
        Monitor monitor = EventConstants.newApiCallEvent("startCapture")
                .put("state", captureState);
        // With a null config the call is still reported, but nothing starts, even though the
        // consumer stays registered.
        if (config == null) {
            monitor.flush();
            return;
        }

        // When reuseLastRecordFrameRate is set, the reuse variant gets the context, and onBusEvent
        // saves the last frame rate and interval under the same setting.
        CaptureConfig captureConfig = SettingsManager.reuseLastRecordFrameRate
                ? new ReuseCaptureConfigImpl(mContext, config)
                : new DefaultCaptureConfigImpl(config);

        monitor.put("api_params", captureConfig.toJSONObject());
        monitor.flush();

        // Only one caller wins this swap. While a session is requested, running or stopping, later
        // calls only add their consumer and report.
        if (!captureState.compareAndSet(STATE_STOP, STATE_REQUEST_START)) {
            return;
        }
        this.captureConfig = captureConfig;
        // These resets come after the swap, so a losing caller never wipes a running session's bus
        // and timers.
        EventBus.getInstance().clear();
        CaptureGlobalManager.reset();
        ElapsedTimer.reset();

        // On success, the first-frame watchdog is armed and event 11 is posted. On failure, the
        // state returns to STOP so a later call can retry.
        if (Bridge.start(this.captureConfig)) {
            scheduleFirstFrameTimeout(config);
            UlienCaptureEvent captureEvent =
                    UlienCaptureEvent.create(11);
            EventBus.getInstance().post(captureEvent);
        } else {
            captureState.set(STATE_STOP);
        }
    }

    private Boolean addConsumer(CaptureConsumer consumer) {
        UlienLog.i(TAG, "addCapture: " + consumer);
        return consumerDispatcher.addCaptureConsumer(consumer);
    }

    @Override
    public void pauseCapture() {
        // Pausing needs CAPTURING, the suspend setting, and no pause already in progress; a
        // running ElapsedTimer marks the paused period.
        if (captureState.get() < STATE_CAPTURING
                || !SettingsManager.enableSuspendRecord || ElapsedTimer.isRunning()) {
            return;
        }
        Monitor monitor = EventConstants.newApiCallEvent("pauseCapture");
        ElapsedTimer.start();
        monitor.flush();
    }

    @Override
    public void resumeCapture() {
        // The mirror of pauseCapture: resuming only ends a pause that ElapsedTimer shows as
        // running.
        if (captureState.get() < STATE_CAPTURING
                || !SettingsManager.enableSuspendRecord || !ElapsedTimer.isRunning()) {
            return;
        }
        Monitor monitor = EventConstants.newApiCallEvent("resumeCapture");
        ElapsedTimer.end();
        monitor.flush();
    }

    private void scheduleFirstFrameTimeout(CaptureConfig captureConfig) {
        // A negative setting turns the watchdog off completely.
        long timeout = SettingsManager.firstVideoFrameTimeOutMs;
        if (timeout < 0) {
            return;
        }
        Runnable firstFrameTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // no first frame within the timeout: report the native status (106 if none) and stop
                try {
                    stateLock.lock();
                    // Checked under the lock, so the watchdog cannot race with first-frame setup.
                    // Once CAPTURING or STOP is reached, it does nothing.
                    if (captureState.get() == STATE_REQUEST_START) {
                        int code = Bridge.checkVideoCaptureStatus();
                        if (code == 0) {
                            code = 106;
                        }
                        UlienCaptureError error = UlienCaptureError.create(code);
                        EventBus.getInstance().post(error);
                        // Whichever of this call and onBusEvent's handling of the posted error
                        // runs second finds no state left to change.
                        stopCaptureInternal(true, null, -1);
                    }
                } finally {
                    stateLock.unlock();
                }
            }
        };
        // For example, a setting of 0 gives 500 ms, 50 gives 100 ms, and 2000 gives 2000 ms.
        long delayMs = timeout == 0 ? DEFAULT_FRAME_TIMEOUT_MS : Math.max(timeout, MIN_FRAME_TIMEOUT_MS);
        EventBus.getInstance().postDelayed(firstFrameTimerRunnable, delayMs);
    }

    @Override
    public void stopCapture(CaptureConsumer consumer) {
        // A timeout of -1 means no deadline is scheduled; the stop then waits for the renderer's
        // code-1 event.
        stopCaptureWithTimeoutMs(consumer, -1);
    }

    @Override
    public void stopCaptureWithTimeoutMs(CaptureConsumer consumer, long timeoutInMs) {
        try {
            stateLock.lock();
            int state = captureState.get();
            // Recorded on every call, even when the call only removes one of several consumers.
            EventConstants.stopElapsedMs = EventConstants.elapsedRealtimeNow();
            EventConstants.newApiCallEvent("stopCaptureWithTimeoutMs")
                    .put("state", state).put("time_out", timeoutInMs)
                    .flush();
            stopCaptureInternal(false, consumer, timeoutInMs);

        } finally {
            stateLock.unlock();
        }
    }

    private void stopCaptureInternal(
            boolean internal, CaptureConsumer consumer, long timeoutMs) {
        UlienLog.i(TAG, "stopCaptureInternal internal: " +
                internal + ", consumer: " + consumer);
        // An external stop with a consumer removes it and returns while others remain. A null
        // consumer skips removal. An internal stop removes every consumer first.
        if (consumer != null && !internal
                && !runLocked(() -> removeConsumer(consumer))) {
            UlienLog.i(TAG, "stopCaptureInternal exist consumer, just remove");
            return;
        } else if (internal) {
            runLocked(this::removeAllConsumers);
        }

        UlienLog.i(TAG, "stopCaptureInternal try real stop capture");
        // While capturing, the renderer is only asked to stop. STOP is reached later, when the
        // code-1 event arrives in onBusEvent, or with a timeout (not -1), at its deadline.
        if (captureState.compareAndSet(STATE_CAPTURING, STATE_REQUEST_STOP)) {
            RendererCapture capture = this.rendererCapture;
            if (capture != null) {
                capture.requestStop();
                // Any value of 0 or more, including 0, schedules a deadline. The lambda holds this
                // renderer, not the field.
                if (timeoutMs >= 0) {
                    EventBus.getInstance().postDelayed(() -> runLocked(() -> stopAtDeadline(capture)), timeoutMs);
                }
            }
        } else if (captureState.compareAndSet(STATE_REQUEST_START, STATE_STOP)) {
            stopBridge();
        }
    }

    /**
     * A renderer that has not released on a frame by the stop's deadline is released here. Its
     * code-1 event carries this thread's id, not the renderer's, so the state is set here.
     */
    private Void stopAtDeadline(RendererCapture capture) {
        // The identity check keeps a deadline from an earlier session away from a newer renderer.
        // The swap fails if the code-1 event already finished the stop.
        if (this.rendererCapture == capture && captureState.compareAndSet(STATE_REQUEST_STOP, STATE_STOP)) {
            this.rendererCapture = null;
            capture.releaseImmediately();
            stopBridge();
        }
        return null;
    }

    /**
     * Returns true when no consumers remain, which tells stopCaptureInternal to go on with the
     * real stop.
     */
    private Boolean removeConsumer(CaptureConsumer consumer) {
        consumerDispatcher.removeCaptureConsumer(consumer);
        return !consumerDispatcher.existConsumer();
    }

    private Void removeAllConsumers() {
        consumerDispatcher.removeAllConsumer();
        return null;
    }

    @Override
    public void release() {
        UlienLog.e(TAG, "invoke release，at this time exist consumer: "+ consumerDispatcher.existConsumer());
        // Release is refused while any consumer is registered; callers must stop each consumer
        // first.
        if (consumerDispatcher.existConsumer()) {
            UlienLog.w(TAG, "Cancel release because capture consumer dispatcher is not empty!");
            return;
        }
        EventConstants.newApiCallEvent("release")
                .put("state", captureState)
                .flush();

        //try to stop capture
        if (captureState.get() >= STATE_REQUEST_START) {
            stopCapture(null);
        }

        rendererCapture = null;
        captureConfig = null;
        // Synchronizes on GameCapture.class, so the static instance stops referring to this
        // object.
        synchronized (GameCapture.class) {
            instance = null;
        }
        EventBus.getInstance().unregister(this);
        EventBus.getInstance().clear();
    }

    private void stopBridge() {
        // Every stop path ends the native side with argument 0.
        Bridge.stop(0);
    }

    @Override
    public void checkGameRendererType(GameTypeCallBack callBack) {
        // The callback is wrapped for the named plugin before the native renderer check receives
        // it.
        callBack = (GameTypeCallBack) ZeusTransformUtils.wrapperContextForParams(callBack, GameTypeCallBack.class, "jaldalix.plugin.screenrecord");
        EventConstants.newApiCallEvent("checkGameRendererType").flush();
        Bridge.nativeCheckGameRendererType(callBack);
    }

    @Override
    void onTextureFrame(RendererType rendererType, boolean renderCapture, boolean isInvertY,
                        int orientation, int width, int height, int stride) {
        // The fields are copied into locals so the unlocked fast path works on one consistent
        // snapshot.
        RendererCapture rendererCapture = this.rendererCapture;
        long tid = Thread.currentThread().getId();
        CaptureConfig captureConfig = this.captureConfig;
        // Double-checked setup. The cheap check runs without the lock and the state is checked
        // again under stateLock, where only REQUEST_START, which the first renderer ends, goes on,
        // so only one frame creates the renderer.
        if (rendererCapture == null && captureConfig != null
                && captureState.get() >= STATE_REQUEST_START) {
            try {
                stateLock.lock();
                if (captureState.get() != STATE_REQUEST_START) {
                    return;
                }

                EventConstants.newMonitorEvent("ulien_create_capture")
                        .putValue("game_renderer", rendererType.name)
                        .putValue("hook_point", rendererType.point)
                        .putValue("render_thread", renderCapture ? 1 : 0)
                        .flush();

                // Flag bits: 1 inverts Y, 2 marks Vulkan, 4 marks capture on the render thread.
                // For example, Vulkan, render thread and inverted gives 2|4|1 = 7, and plain GLES
                // gives 0.
                int flag = 0;
                if (rendererType == RendererType.GLES) {
                    rendererCapture = new GlesRendererCapture(this.captureConfig, tid,
                            consumerDispatcher);
                } else if (rendererType == RendererType.VULKAN) {
                    // Any other renderer type leaves the local null, so the else branch below
                    // stops the session.
                    rendererCapture = new VulkanRendererCapture(this.captureConfig, tid,
                            consumerDispatcher);
                    flag = 2;
                }
                if (renderCapture) {
                    flag |= 4;
                }
                if (isInvertY) {
                    flag |= 1;
                }
                if (rendererCapture != null && rendererCapture.init(mContext, width, height,
                        orientation, flag)) {
                    // Published before the code-0 event, whose data is the creating thread's id;
                    // onBusEvent later matches code-1 events against that id.
                    this.rendererCapture = rendererCapture;
                    UlienCaptureEvent startEvent =
                            UlienCaptureEvent.create(0);
                    startEvent.data = String.valueOf(tid);
                    EventBus.getInstance().post(startEvent);

                    // If the previous state was STOP or REQUEST_STOP, the session ended during
                    // init, so the new renderer is released at once and the state falls back to
                    // STOP.
                    if (captureState.getAndSet(STATE_CAPTURING) <= STATE_REQUEST_STOP) {
                        rendererCapture.releaseImmediately();
                        captureState.set(STATE_STOP);
                    }

                } else {
                    // A failed init or an unknown type stops the bridge without posting an error
                    // event.
                    captureState.set(STATE_STOP);
                    stopBridge();
                }
            } finally {
                stateLock.unlock();
            }

        }

        // Only the thread that built the renderer feeds it. Frames from other threads, or from a
        // renderer whose init failed, are dropped.
        if (rendererCapture != null && rendererCapture.isInitialized() &&
                rendererCapture.checkThread(tid)) {
            rendererCapture.onFrameTextureUpdate(width, height, orientation, stride);
        }
    }

    @Override
    void onBufferFrame(RendererType rendererType, boolean renderCapture, boolean isInvertY,
                       int orientation, int width, int height, int stride, ByteBuffer buffer) {
        // Same setup as onTextureFrame, but without the creation monitor event; the pixel buffer
        // goes to onFrameBufferUpdate.
        RendererCapture rendererCapture = this.rendererCapture;
        long tid = Thread.currentThread().getId();
        CaptureConfig captureConfig = this.captureConfig;
        if (rendererCapture == null && captureConfig != null
                && captureState.get() >= STATE_REQUEST_START) {
            try {
                stateLock.lock();
                if (captureState.get() != STATE_REQUEST_START) {
                    return;
                }

                // The flag bits are built exactly as in onTextureFrame.
                int flag = 0;
                if (rendererType == RendererType.GLES) {
                    rendererCapture = new GlesRendererCapture(this.captureConfig, tid,
                            consumerDispatcher);
                } else if (rendererType == RendererType.VULKAN) {
                    rendererCapture = new VulkanRendererCapture(this.captureConfig, tid,
                            consumerDispatcher);
                    flag = 2;
                }
                if (renderCapture) {
                    flag |= 4;
                }
                if (isInvertY) {
                    flag |= 1;
                }
                if (rendererCapture != null && rendererCapture.init(mContext, width, height,
                        orientation, flag)) {
                    this.rendererCapture = rendererCapture;
                    UlienCaptureEvent startEvent = UlienCaptureEvent.create(0);
                    startEvent.data = String.valueOf(tid);
                    EventBus.getInstance().post(startEvent);

                    if (captureState.getAndSet(STATE_CAPTURING) <= STATE_REQUEST_STOP) {
                        rendererCapture.releaseImmediately();
                        captureState.set(STATE_STOP);
                    }

                } else {
                    captureState.set(STATE_STOP);
                    stopBridge();
                }
            } finally {
                stateLock.unlock();
            }

        }

        if (rendererCapture != null && rendererCapture.isInitialized() &&
                rendererCapture.checkThread(tid)) {
            rendererCapture.onFrameBufferUpdate(width, height, orientation, stride, buffer);
        }
    }


    @Override
    public void onBusEvent(Object object) {
        if (object instanceof UlienCaptureEvent) {
            UlienCaptureEvent captureEvent = (UlienCaptureEvent) object;
            // Code 1 is the renderer's stop-complete event. Data that does not parse as a number
            // leaves tid at -1.
            if (captureEvent.code == 1) {
                RendererCapture capture = this.rendererCapture;
                long tid = -1;
                try {
                    tid = Long.parseLong(captureEvent.data);
                } catch (Exception ignored) {
                }
                // Only an event from the current renderer's thread sets STOP and drops the
                // renderer. The bridge is stopped either way.
                if (capture != null && capture.checkThread(tid)) {
                    captureState.set(STATE_STOP);
                    this.rendererCapture = null;
                }
                stopBridge();
                if (captureEvent.describe != null && SettingsManager.reuseLastRecordFrameRate) {
                    try {
                        JSONObject describeJson = new JSONObject(captureEvent.describe);
                        int frameRate = describeJson.optInt("last_record_frame_rate");
                        double frameInterval = describeJson.optDouble("last_record_frame_interval");

                        // The values are saved only when both are positive. Malformed JSON is
                        // ignored by the catch below.
                        if (frameInterval > 0 && frameRate > 0) {
                            SPUtils.saveLastFrameRate(mContext, frameRate);
                            SPUtils.saveLastFrameInterval(mContext, (float) frameInterval);
                        }
                    } catch (Throwable throwable) {

                    }
                }

            }

            // Every event is reported, whatever its code.
            EventConstants.newCallBackApiEvent("CaptureListenerOnEvent")
                    .put("code", captureEvent.code)
                    .put("desc", captureEvent.describe)
                    .put("data", captureEvent.data)
                    .flush();
        } else if (object instanceof UlienCaptureError) {
            UlienCaptureError error = (UlienCaptureError) object;
            // Any posted error runs an internal stop, which clears all consumers.
            stopCaptureInternal(true, null, -1);
            EventConstants.newCallBackApiEvent("CaptureListenerOnError")
                    .put("code", error.code)
                    .put("desc", error.message)
                    .flush();
        }
    }

    @Override
    long getPackedIdealSize(int wResolution, int hResolution) {
        CaptureConfig captureConfig = this.captureConfig;
        if (captureConfig != null) {
            Point targetSize = captureConfig.captureQuality().getIdealSize(wResolution, hResolution);
            // Packs x into the high 32 bits and y into the low ones: 1280x720 gives 1280<<32 | 720
            // = 5497558139600.
            return ((long) targetSize.x) << 32 | targetSize.y;
        }
        // -1 signals that no config exists, before start or after release.
        return -1;
    }
}
