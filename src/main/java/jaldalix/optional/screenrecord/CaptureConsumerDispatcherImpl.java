/*
 * Fans one capture stream out to a changing set of consumers. The capture source calls
 * onCaptureStart, then onCaptureRecv for each frame, then onCaptureStop, and the dispatcher
 * forwards each call to every ConsumerWrapper in the current list. The list is copy-on-write: add
 * and remove build a new ArrayList, publish it as an unmodifiable list and never touch a published
 * list again, so a loop already iterating keeps its snapshot. Start parameters are cached so that
 * a consumer joining mid-capture is started lazily before its first frame. In every method a
 * non-null result from PatchProxy.proxy ends the call before the body runs, and the boolean
 * methods return that result's value.
 */
package jaldalix.optional.screenrecord;

import android.opengl.EGLContext;

import com.bytedance.ttgame.record.video.CaptureConsumer;
import com.bytedance.ttgame.record.video.share.CaptureConsumerDispatcher;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CaptureConsumerDispatcherImpl implements CaptureConsumerDispatcher {
    public static ChangeQuickRedirect changeQuickRedirect;
    private static final String TAG = "CaptureConsumerDispatcherImpl";
    /**
     * Only ever replaced, never changed in place; when it is empty, existConsumer is false and
     * frames reach no one.
     */
    private List<ConsumerWrapper> consumers = new ArrayList<>();
    /**
     * Cached by onCaptureStart for late starts in onCaptureRecv. Before the first onCaptureStart
     * these are null and zero, and a frame arriving then starts new consumers with those values.
     */
    private EGLContext eglContext;
    private int flags;
    private int height;
    private int textureId;
    private int width;

    /**
     * Pairs a consumer with a started flag so the dispatcher can tell which consumers still need
     * onCaptureStart.
     */
    public static class ConsumerWrapper implements CaptureConsumer {
        public static ChangeQuickRedirect changeQuickRedirect;
        private final CaptureConsumer consumer;
        /**
         * Set only after the inner onCaptureStart returns, so if that call throws, the flag stays
         * false and the next frame tries the start again. Nothing clears it, so after
         * onCaptureStop the lazy start no longer fires for this wrapper; a new session reaches it
         * through the dispatcher's onCaptureStart.
         */
        private final AtomicBoolean started;

        ConsumerWrapper(CaptureConsumer consumer) {
            this.started = new AtomicBoolean(false);
            this.consumer = (CaptureConsumer) ZeusTransformUtils.wrapperContextForParams(consumer, CaptureConsumer.class, "jaldalix.plugin.screenrecord");
        }

        @Override
        public void onCaptureStart(EGLContext eglContext, int textureId, int width, int height, int rotation, int flags) {
            if (PatchProxy.proxy(new Object[]{eglContext, new Integer(textureId), new Integer(width), new Integer(height), new Integer(rotation), new Integer(flags)}, this, changeQuickRedirect, false, "a76c33310ed0de78ed4ad2a752b31970") != null) {
                return;
            }
            this.consumer.onCaptureStart(eglContext, textureId, width, height, rotation, flags);
            this.started.set(true);
        }

        @Override
        public void onCaptureRecv(int textureId, int width, int height, int rotation) {
            if (PatchProxy.proxy(new Object[]{new Integer(textureId), new Integer(width), new Integer(height), new Integer(rotation)}, this, changeQuickRedirect, false, "73d3e35bd2436bcfa89132344a9d7112") != null) {
                return;
            }
            this.consumer.onCaptureRecv(textureId, width, height, rotation);
        }

        @Override
        public void onCaptureStop() {
            if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "b8c926b07fa6a5e64768e57396bf74f5") != null) {
                return;
            }
            this.consumer.onCaptureStop();
        }
    }

    public CaptureConsumerDispatcherImpl() {
    }

    @Override
    public boolean addCaptureConsumer(CaptureConsumer captureConsumer) {
        // Returns true when the consumer was appended and false when an entry already holds the
        // same reference. In the false case the contents stay the same, though a fresh list object
        // is still published.
        boolean added = true;
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{captureConsumer}, this, changeQuickRedirect, false, "3fccf7c5d45755bac383401b5dddf861");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        CaptureConsumer wrappedConsumer = (CaptureConsumer) ZeusTransformUtils.wrapperContextForParams(captureConsumer, CaptureConsumer.class, "jaldalix.plugin.screenrecord");
        CaptureConsumerDispatcherImpl.ConsumerWrapper existing = null;
        // Working copy, because the published list is unmodifiable and may be in use by a dispatch
        // loop.
        List<CaptureConsumerDispatcherImpl.ConsumerWrapper> newConsumers = new ArrayList<>(this.consumers);
        for (CaptureConsumerDispatcherImpl.ConsumerWrapper wrapper : newConsumers) {
            wrapper = (CaptureConsumerDispatcherImpl.ConsumerWrapper) ZeusTransformUtils.preCheckCast(wrapper, CaptureConsumerDispatcherImpl.ConsumerWrapper.class, "jaldalix.plugin.screenrecord");
            // Matching is by reference identity, not equals, against the consumer each wrapper
            // stored when it was built.
            if (wrapper.consumer == wrappedConsumer) {
                existing = wrapper;
                added = false;
            }
        }
        if (existing == null) {
            // New consumers go to the end, so dispatch order follows registration order.
            newConsumers.add(new ConsumerWrapper(wrappedConsumer));
        }
        this.consumers = Collections.unmodifiableList(newConsumers);
        return added;
    }

    @Override
    public boolean removeCaptureConsumer(CaptureConsumer captureConsumer) {
        boolean removed = false;
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{captureConsumer}, this, changeQuickRedirect, false, "90b611207ce2b408085bd6872b2f8480");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        // Uses the same identity lookup as addCaptureConsumer, against each wrapper's stored
        // consumer.
        CaptureConsumer wrappedConsumer = (CaptureConsumer) ZeusTransformUtils.wrapperContextForParams(captureConsumer, CaptureConsumer.class, "jaldalix.plugin.screenrecord");
        CaptureConsumerDispatcherImpl.ConsumerWrapper existing = null;
        List<CaptureConsumerDispatcherImpl.ConsumerWrapper> newConsumers = new ArrayList<>(this.consumers);
        for (CaptureConsumerDispatcherImpl.ConsumerWrapper wrapper : newConsumers) {
            wrapper = (CaptureConsumerDispatcherImpl.ConsumerWrapper) ZeusTransformUtils.preCheckCast(wrapper, CaptureConsumerDispatcherImpl.ConsumerWrapper.class, "jaldalix.plugin.screenrecord");
            if (wrapper.consumer == wrappedConsumer) {
                removed = true;
                existing = wrapper;
            }
        }
        // The list without the consumer is published before it gets onCaptureStop, so frames
        // dispatched from then on skip it. When the consumer is absent, the call returns false
        // and the list keeps the same entries.
        if (existing != null) {
            newConsumers.remove(existing);
        }
        this.consumers = Collections.unmodifiableList(newConsumers);
        if (existing != null) {
            existing.onCaptureStop();
        }
        return removed;
    }

    @Override
    public void removeAllConsumer() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "f34817e13d3ec917365115173e9b117d") != null) {
            return;
        }
        // The list is replaced by an empty immutable one first, then every consumer it held is
        // stopped. Later adds copy it into a new ArrayList, so the immutability does not block them.
        List<CaptureConsumerDispatcherImpl.ConsumerWrapper> removed = this.consumers;
        this.consumers = Collections.emptyList();
        for (CaptureConsumerDispatcherImpl.ConsumerWrapper consumerWrapper : removed) {
            ((CaptureConsumerDispatcherImpl.ConsumerWrapper) ZeusTransformUtils.preCheckCast(consumerWrapper, CaptureConsumerDispatcherImpl.ConsumerWrapper.class, "jaldalix.plugin.screenrecord")).onCaptureStop();
        }
    }

    /**
     * Reads whichever list is current, so an add or remove right afterwards can change the answer.
     */
    @Override
    public boolean existConsumer() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "4824a5d177f46c603831d20e84ddd1b4");
        if (proxy != null) {
            return ((Boolean) proxy.result).booleanValue();
        }
        return !this.consumers.isEmpty();
    }

    @Override
    public void onCaptureStart(EGLContext eglContext, int textureId, int width, int height, int rotation, int flags) {
        if (PatchProxy.proxy(new Object[]{eglContext, new Integer(textureId), new Integer(width), new Integer(height), new Integer(rotation), new Integer(flags)}, this, changeQuickRedirect, false, "0aa7d844a888b426c5adccbf54bd8a80") != null) {
            return;
        }
        // Start parameters are cached for consumers added after capture started. rotation is not
        // kept, so a late start receives the frame's rotation in its place.
        this.eglContext = eglContext;
        this.flags = flags;
        this.width = width;
        this.height = height;
        this.textureId = textureId;
        // Calling through the wrapper marks each consumer started, so onCaptureRecv will not start
        // it a second time.
        for (CaptureConsumerDispatcherImpl.ConsumerWrapper consumerWrapper : this.consumers) {
            ((CaptureConsumer) ZeusTransformUtils.preCheckCast(consumerWrapper, CaptureConsumer.class, "jaldalix.plugin.screenrecord")).onCaptureStart(eglContext, textureId, width, height, rotation, flags);
        }
    }

    @Override
    public void onCaptureRecv(int textureId, int width, int height, int rotation) {
        if (PatchProxy.proxy(new Object[]{new Integer(textureId), new Integer(width), new Integer(height), new Integer(rotation)}, this, changeQuickRedirect, false, "a3ce5c99edb7ae312d1555d62a27a26a") != null) {
            return;
        }
        // Iterates the list that was published when the loop began; a consumer added during the
        // loop waits for the next frame.
        for (CaptureConsumerDispatcherImpl.ConsumerWrapper consumerWrapper : this.consumers) {
            CaptureConsumerDispatcherImpl.ConsumerWrapper wrapper = (CaptureConsumerDispatcherImpl.ConsumerWrapper) ZeusTransformUtils.preCheckCast(consumerWrapper, CaptureConsumerDispatcherImpl.ConsumerWrapper.class, "jaldalix.plugin.screenrecord");
            // Consumers added after capture started are started lazily on their first frame
            if (!wrapper.started.get()) {
                // The late start uses the cached textureId, width and height from the start call,
                // while the onCaptureRecv right after gets this frame's values.
                wrapper.onCaptureStart(this.eglContext, this.textureId, this.width, this.height, rotation, this.flags);
            }
            wrapper.onCaptureRecv(textureId, width, height, rotation);
        }
    }

    @Override
    public void onCaptureStop() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "e023a37f4d32b23d3c40dcda9cf93a41") != null) {
            return;
        }
        // Stops consumers but keeps them in the list with their started flags set, so they stay
        // registered for a later onCaptureStart.
        for (CaptureConsumerDispatcherImpl.ConsumerWrapper consumerWrapper : this.consumers) {
            ((CaptureConsumer) ZeusTransformUtils.preCheckCast(consumerWrapper, CaptureConsumer.class, "jaldalix.plugin.screenrecord")).onCaptureStop();
        }
    }
}
