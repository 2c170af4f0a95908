/*
 * Feeds texture frames from a render thread into a CaptureConsumerDispatcher for one capture
 * session. init must run first: it marks the capture initialized, records this object as the
 * static instance and tells the dispatcher to start with the current EGL context. Each
 * onFrameTextureUpdate then dispatches the frame, drops it while recording is suspended, or
 * releases the capture once a stop was requested. releaseCapture is the single teardown path and
 * runs its body at most once, after which frames are ignored. The initialized, released and
 * stopRequested flags are atomics shared between these calls.
 */
package jaldalix.optional.screenrecord;

import android.content.Context;
import android.opengl.EGL14;

import com.bytedance.ttgame.record.video.CaptureConfig;
import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.record.video.base.RendererCapture;
import com.bytedance.ttgame.record.video.base.UlienCaptureEvent;
import com.bytedance.ttgame.record.video.share.CaptureConsumerDispatcher;
import com.bytedance.ttgame.record.video.utils.FPSMonitor;
import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VulkanRendererCapture implements RendererCapture {
    /**
     * Reason codes handed to releaseCapture, which reports the value it gets under "from" in the
     * release event.
     */
    private static final int CODE_NONE = 0;
    private static final int CODE_RELEASE_IMMEDIATELY = -3;
    private static final int CODE_STOP = -2;
    private static final int CODE_UNKNOWN = -1;
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Points at the most recently initialized capture. The weak reference lets that object be
     * collected, after which canReceiveFrame stops throttling.
     */
    private static WeakReference<VulkanRendererCapture> instance = null;
    private static final String TAG = "VulkanCapture";
    private CaptureConfig captureConfig;
    private CaptureConsumerDispatcher dispatcher;
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private Context mContext;
    private FPSMonitor fpsMonitor;
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private long threadId;

    public VulkanRendererCapture(CaptureConfig config, long threadId, CaptureConsumerDispatcher captureConsumerDispatcher) {
        this.captureConfig = (CaptureConfig) ZeusTransformUtils.wrapperContextForParams(config, CaptureConfig.class, "jaldalix.plugin.screenrecord");
        this.threadId = threadId;
        this.dispatcher = (CaptureConsumerDispatcher) ZeusTransformUtils.wrapperContextForParams(captureConsumerDispatcher, CaptureConsumerDispatcher.class, "jaldalix.plugin.screenrecord");
        // The monitor is sized from the configured capture FPS and backs both canReceiveFrame and
        // the statistics reported on release.
        this.fpsMonitor = new FPSMonitor(this.captureConfig.captureVideoFPS());
    }

    @Override
    public boolean init(Context context, int width, int height, int encodeType, int flags) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{context, new Integer(width), new Integer(height), new Integer(encodeType), new Integer(flags)}, this, changeQuickRedirect, false, "54413a745c521f2c1363bd41adaa2529");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        this.mContext = (Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
        EventConstants.newSdkEvent("vkCaptureInit").flush();
        // Set before the dispatcher starts, so canReceiveFrame sees this capture's monitor by the
        // first frame.
        instance = new WeakReference<>(this);
        this.initialized.set(true);
        int textureId = GlContextIds.getTextureId();
        // EGL14.eglGetCurrentContext reads the calling thread's current context, or EGL_NO_CONTEXT
        // when none is current, so the context consumers receive depends on which thread calls
        // init.
        this.dispatcher.onCaptureStart(EGL14.eglGetCurrentContext(), textureId, width, height, encodeType, flags);
        return true;
    }

    @Override
    public boolean isInitialized() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "11f2d835d4862ce9dd70a3265877a48c");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        return this.initialized.get();
    }

    @Override
    public void onFrameTextureUpdate(int width, int height, int rotation, int textureId) {
        if (PatchProxy.proxy(new Object[]{new Integer(width), new Integer(height), new Integer(rotation), new Integer(textureId)}, this, changeQuickRedirect, false, "3cf3375a32cad3c96f081165e8d83991") != null) {
            return;
        }
        // Frames before init or after release are ignored. A pending stop is checked before
        // suspension, so teardown happens on the first frame after requestStop even while
        // suspended, and that frame is not dispatched.
        if (this.initialized.get()) {
            if (this.stopRequested.get()) {
                releaseCapture(CODE_NONE);
            } else if (isSuspend()) {
                UlienLog.w(TAG, "SUSPEND! Drop current frame");
            } else {
                dispatchFrame(textureId, width, height, rotation);
            }
        }
    }

    /**
     * Byte-buffer frames are ignored; only texture frames reach consumers.
     */
    @Override
    public void onFrameBufferUpdate(int width, int height, int rotation, int stride, ByteBuffer buffer) {
    }

    @Override
    public void requestStop() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "ff39c83052040c08c741e342da1f65be") != null) {
            return;
        }
        EventConstants.newSdkEvent("requestStop").flush();
        // The flag only arms teardown, which runs on the next frame or in releaseImmediately.
        // Consumers are stopped right away, so they get onCaptureStop now and again when
        // releaseCapture calls stopDispatcher.
        this.stopRequested.set(true);
        stopDispatcher();
    }

    @Override
    public void releaseImmediately() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "ae6f279336692b7006c76f7d6b06e934") != null) {
            return;
        }
        // Does nothing before init or after release; otherwise it tears down on the calling thread
        // instead of waiting for a frame.
        if (this.initialized.get()) {
            this.stopRequested.set(true);
            releaseCapture(CODE_RELEASE_IMMEDIATELY);
        }
    }

    private void releaseCapture(int reason) {
        if (PatchProxy.proxy(new Object[]{new Integer(reason)}, this, changeQuickRedirect, false, "efd76424e5a3f3436e9aeaf827631ea7") != null) {
            return;
        }
        // compareAndSet lets only the first caller through, and released is never reset, so after
        // a later init on the same object this body cannot run again.
        if (this.released.compareAndSet(false, true)) {
            EventConstants.newSdkEvent("releaseCapture").put("from", reason).flush();
            this.fpsMonitor.reportStatistics();
            stopDispatcher();
            // The event carries the releasing thread's id as text and is posted only when the
            // capture was still initialized.
            if (this.initialized.get()) {
                UlienCaptureEvent captureEvent = UlienCaptureEvent.create(1);
                captureEvent.data = String.valueOf(Thread.currentThread().getId());
                EventBus.getInstance().post(captureEvent);
            }
            // Cleared last, so onFrameTextureUpdate ignores every later frame.
            this.initialized.set(false);
        }
    }

    private void stopDispatcher() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "b5e38c5c481be42d0ee51c5d3a9b35fd") != null) {
            return;
        }
        this.dispatcher.onCaptureStop();
    }

    private void dispatchFrame(int textureId, int width, int height, int rotation) {
        if (PatchProxy.proxy(new Object[]{new Integer(textureId), new Integer(width), new Integer(height), new Integer(rotation)}, this, changeQuickRedirect, false, "0c0ba6a858a9161d6f185688ad8301d1") != null) {
            return;
        }
        this.dispatcher.onCaptureRecv(textureId, width, height, rotation);
    }

    public boolean isRelease() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "d8e4cf94afbf39eb967f850c72ffe394");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        return this.released.get();
    }

    /**
     * Compares with the id given to the constructor, not with the current thread's id.
     */
    @Override
    public boolean checkThread(long threadId) {
        return this.threadId == threadId;
    }

    public static boolean canReceiveFrame() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, "d662e6b7da7d1aca2f317d71304357c3");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        WeakReference<VulkanRendererCapture> weakReference = instance;
        VulkanRendererCapture vulkanRendererCapture = null;
        if (weakReference != null) {
            vulkanRendererCapture = weakReference.get();
            vulkanRendererCapture = (VulkanRendererCapture) ZeusTransformUtils.preCheckCast(vulkanRendererCapture, VulkanRendererCapture.class, "jaldalix.plugin.screenrecord");
        }
        // With no initialized capture, or once it has been collected, frames are never throttled;
        // otherwise the capture's FPSMonitor decides. The reference is not cleared on release, so
        // a released capture still answers while it is reachable.
        if (vulkanRendererCapture == null) {
            return true;
        }
        return vulkanRendererCapture.fpsMonitor.onFrameReceive();
    }

    private boolean isSuspend() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "b02bd6a4e3942767e1c4c24e8a4a183c");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        // Frames are dropped only when the global enableSuspendRecord setting is on and an
        // ElapsedTimer is running.
        return SettingsManager.enableSuspendRecord && ElapsedTimer.isRunning();
    }
}
