/*
 * Runs audio encoding on a private handler thread so callers never block on the codec. prepare
 * starts the thread and posts a prepare message, encode posts each buffer as an encode message,
 * and stop posts a stop message either in turn or at the front of the queue. The message handler
 * calls the subclass hooks onPrepare, encodeData and onStop on that one thread, in queue order.
 * The volatile state is shared between callers and the handler thread and gates each entry point.
 * Callbacks pass through a dispatcher that moves them to the main thread and lets completion reach
 * the client only once.
 */
package jaldalix.optional.screenrecord;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.bytedance.gamerecord.ulien.utils.Logger;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * the audio encoder base
 *
 */
public abstract class BaseEncoder implements Encoder {
    public static final String TAG = "BaseEncoder";
    /**
     * Message codes that MessageHandler maps to the matching subclass hook.
     */
    protected static final int MSG_PREPARE = 0x01;
    protected static final int MSG_STOP = 0x02;
    protected static final int MSG_ENCODE = 0x03;
    public static ChangeQuickRedirect changeQuickRedirect;

    protected boolean enabled = true;
    /**
     * Starts STOPPED; prepare and stop write it under the object lock, and subclass hooks and the
     * uncaught handler write it on the handler thread.
     */
    protected volatile State state = State.STOPPED;
    protected AudioEncoderConfig config;
    protected Handler handler;
    protected Callback callback;
    protected HandlerThread handlerThread;
    protected volatile boolean running;

    /**
     * Declaration order matters: isPrepared, isEncoding, prepare and encode compare ordinals, so
     * ERROR < STOPPED < PREPARE < ENCODING < STOPPING.
     */
    public enum State {
        /** 错误状态 */
        ERROR,

        /** 停止状态 */
        STOPPED,

        /** 准备完成 */
        PREPARE,

        /** 编码状态 */
        ENCODING,

        /** 停止过程中 */
        STOPPING;

        public static ChangeQuickRedirect changeQuickRedirect;
    }

    public boolean isPrepared() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "70f89d588a37aa7963ea65ae8fa051fa");
        if (result != null) {
            return (Boolean) result.result;
        }
        // True for PREPARE, ENCODING and STOPPING, since STOPPING is declared last; false for
        // STOPPED and ERROR.
        return state.compareTo(State.PREPARE) >= 0;
    }

    public boolean isEncoding() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                "8e5262b4a82f5b18b50b53b167bc0d12");
        if (result != null) {
            return (Boolean) result.result;
        }
        // True for ENCODING and STOPPING.
        return state.compareTo(State.ENCODING) >= 0;
    }

    /**
     * Set while the audio record feeds this encoder; the record stops passing data once it is
     * cleared.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Synchronized with stop, so the state checks and thread setup of the two never interleave.
     */
    @Override
    public synchronized void prepare(AudioEncoderConfig config, Callback callback) {
        if (PatchProxy.proxy(new Object[]{config, callback}, this, changeQuickRedirect, false,
                "8fccbee5dc2ac4cdfa41ba601724726d") != null) {
            return;
        }
        callback = (Callback) ZeusTransformUtils.wrapperContextForParams(callback, Callback.class, "jaldalix.plugin.screenrecord");
        // Returns when already prepared, encoding or stopping, so a second call does not start
        // another thread; from STOPPED or ERROR a new thread and handler replace the old
        // references.
        if (state.compareTo(State.PREPARE) >= 0) {
            return;
        }
        Logger.d(TAG, "prepare() called with: config = [" + config + "], callback = [" + callback + "]");

        this.config = config;

        // The client callback is wrapped so each notification goes through the dispatcher's thread
        // hop and once-only completion.
        this.callback = new CallbackDispatcher(this, callback);
        // Named after the runtime subclass, for example SyncAACEncoder-HandlerThread.
        handlerThread = new HandlerThread(this.getClass().getSimpleName() + "-HandlerThread");
        //该线程需要捕获异常，上报对应的异常信息
        handlerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public static ChangeQuickRedirect changeQuickRedirect;

            // Runs on the handler thread when a hook throws; it moves the encoder to ERROR and
            // reports the failure, which the dispatcher follows with a failed completion.
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (PatchProxy.proxy(new Object[]{t, e}, this, changeQuickRedirect, false,
                        "b97a64e4774e79cc17d967c9075d21f0") != null) {
                    return;
                }
                e.printStackTrace();
                Logger.e(TAG, t.getName() + " mEncoderThread error: ", e);
                state = State.ERROR;
                notifyError(130010, e.getMessage());
            }
        });
        handlerThread.start();
        // getLooper waits until the started thread has its looper, so the handler is bound to the
        // new thread.
        handler = new MessageHandler(handlerThread.getLooper());
        // This is set before MSG_PREPARE is posted. onPrepare may then move the state to ENCODING
        // or ERROR on the handler thread.
        state = State.PREPARE;
        handler.sendEmptyMessage(MSG_PREPARE);
    }

    /**
     * Acts only from PREPARE or ENCODING; in any other state, including a repeat call while
     * STOPPING, it returns without posting.
     */
    @Override
    public final synchronized void stop(boolean immediately) {
        if (PatchProxy.proxy(new Object[]{new Byte(immediately ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect,
                false, "effd5ed6d503117316be45857bc16748") != null) {
            return;
        }
        Logger.d(TAG, "stop() called, immediately: " + immediately + ", state=" + state);
        if (state != State.PREPARE && state != State.ENCODING) {
            return;
        }

        state = State.STOPPING;
        if (handler != null) {
            if (immediately) {
                // A queued prepare is dropped and MSG_STOP jumps the queue. Buffers not yet encoded
                // then reach encodeData after onStop, which recycles them without encoding.
                handler.removeMessages(MSG_PREPARE);
                handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MSG_STOP));
            } else {
                // The stop message queues behind buffers already posted, so those are encoded
                // before onStop.
                handler.sendMessage(handler.obtainMessage(MSG_STOP));
            }
        }
    }

    /**
     * These notify helpers forward to the dispatcher and do nothing before prepare has set the
     * callback.
     */
    public final void notifyComplete(boolean successful, String filePath) {
        if (PatchProxy.proxy(new Object[]{new Byte(successful ? (byte) 1 : (byte) 0), filePath}, this,
                changeQuickRedirect, false, "10560b63a935c2ce03f97a9acd0979d2") != null) {
            return;
        }
        if (callback != null) {
            callback.onComplete(successful, filePath);
        }
    }

    public final void notifyError(int errorCode, String errorMsg) {
        if (PatchProxy.proxy(new Object[]{new Integer(errorCode), errorMsg}, this, changeQuickRedirect, false,
                "5affd8f5e87185c9704b2d4e0ce298d1") != null) {
            return;
        }
        if (callback != null) {
            callback.onError(errorCode, errorMsg);
        }
    }

    public final void notifyEvent(int event, Object data) {
        if (PatchProxy.proxy(new Object[]{new Integer(event), data}, this, changeQuickRedirect, false,
                "5de03dd6145f47339bd2c3d8f49f1640") != null) {
            return;
        }
        if (callback != null) {
            callback.onEvent(event, data);
        }
    }

    /**
     * Ownership of the buffer passes to encodeData on the handler thread, or the buffer goes
     * straight back to the pool when dropped here.
     */
    @Override
    public final void encode(AudioBuffer audioBuffer) {
        if (PatchProxy.proxy(new Object[]{audioBuffer}, this, changeQuickRedirect, false,
                "f0c7bec43ea32791c0127539482d6755") != null) {
            return;
        }
        // Posts while PREPARE, ENCODING or STOPPING, so buffers sent after a normal stop queue
        // behind MSG_STOP; in STOPPED or ERROR the buffer is recycled at once.
        if (state.compareTo(State.PREPARE) >= 0) {
            handler.obtainMessage(MSG_ENCODE, audioBuffer).sendToTarget();
        } else {
            AudioBuffer.recycle(audioBuffer);
            Logger.d(TAG, "encode: drop audio, not call prepare or has been stop");
        }
    }

    /**
     * Subclass hooks, each called only on the handler thread by MessageHandler.
     */
    public abstract void onPrepare();

    public abstract void onStop();

    public abstract void encodeData(AudioBuffer audioBuffer);

    //region callback dispatcher
    public static class CallbackDispatcher implements Callback {
        public static ChangeQuickRedirect changeQuickRedirect;
        /**
         * Used to move a callback onto the main thread when it fires on another thread.
         */
        private final Handler mMainHandler;
        private final WeakReference<BaseEncoder> encoderRef;
        private final Callback delegate;
        /**
         * Set by the first onComplete, so later completions are dropped, including the one that
         * each onError adds.
         */
        private final AtomicBoolean finished = new AtomicBoolean(false);

        public CallbackDispatcher(BaseEncoder baseEncoder, Callback callback) {
            callback = (Callback) ZeusTransformUtils.wrapperContextForParams(callback, Callback.class, "jaldalix.plugin.screenrecord");
            delegate = callback;
            encoderRef = new WeakReference<>(baseEncoder);
            mMainHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void onComplete(final boolean successful, final String filePath) {
            if (PatchProxy.proxy(new Object[]{new Byte(successful ? (byte) 1 : (byte) 0), filePath}, this,
                    changeQuickRedirect, false, "8110e0d2617ae6d47b213dddc5b812b7") != null) {
                return;
            }
            // compareAndSet lets exactly one call through even if two threads complete at once.
            if (finished.compareAndSet(false, true)) {
                if (delegate != null) {
                    // On the main thread the delegate is called directly; on any other thread the
                    // call is posted and runs later.
                    if (isMainThread()) {
                        delegate.onComplete(successful, filePath);
                    } else {
                        mMainHandler.post(new Runnable() {
                            public static ChangeQuickRedirect changeQuickRedirect;

                            @Override
                            public void run() {
                                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                                        "372268279373c0e38d077c6c54fcb9ed") != null) {
                                    return;
                                }
                                delegate.onComplete(successful, filePath);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onError(final int errorCode, final String msg) {
            if (PatchProxy.proxy(new Object[]{new Integer(errorCode), msg}, this, changeQuickRedirect, false,
                    "3d81abead7785ce8f6fec79f081dd9fc") != null) {
                return;
            }
            if (delegate != null) {
                if (isMainThread()) {
                    delegate.onError(errorCode, msg);
                } else {
                    mMainHandler.post(new Runnable() {
                        public static ChangeQuickRedirect changeQuickRedirect;

                        @Override
                        public void run() {
                            if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                                    "c5f62f7d720c0adfdc686a39f9a4f5c3") != null) {
                                return;
                            }
                            delegate.onError(errorCode, msg);
                        }
                    });
                }
            }

            // Every error also ends the run: the delegate sees onError and then, unless something
            // completed earlier, onComplete(false, "").
            onComplete(false, "");
        }

        @Override
        public void onEvent(final int event, final Object data) {
            if (PatchProxy.proxy(new Object[]{new Integer(event), data}, this, changeQuickRedirect, false,
                    "6ed48688cca7e19348783b9dc70b5fff") != null) {
                return;
            }
            // Events are not gated by finished and can still reach the delegate after completion.
            if (delegate != null) {
                if (isMainThread()) {
                    delegate.onEvent(event, data);
                } else {
                    mMainHandler.post(new Runnable() {
                        public static ChangeQuickRedirect changeQuickRedirect;

                        @Override
                        public void run() {
                            if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                                    "0c16e5988ee4f541f38a9ec748d48e4a") != null) {
                                return;
                            }
                            delegate.onEvent(event, data);
                        }
                    });
                }
            }
        }

        boolean isMainThread() {
            PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false,
                    "fc8be6526b16e7a9fa626fbac0f19d1d");
            if (result != null) {
                return (Boolean) result.result;
            }
            // Compares threads rather than loopers, so it is true only on the process main thread.
            return (Thread.currentThread().equals(Looper.getMainLooper().getThread()));
        }
    }
    //endregion

    public class MessageHandler extends Handler {
        public static ChangeQuickRedirect changeQuickRedirect;

        /**
         * Built on the handler thread's looper, so handleMessage runs there.
         */
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (PatchProxy.proxy(new Object[]{msg}, this, changeQuickRedirect, false,
                    "43f5ab936f3cb3978d162952b36fbc03") != null) {
                return;
            }
            // Unknown codes are ignored, and an exception thrown by a hook reaches the uncaught
            // handler set in prepare.
            switch (msg.what) {
                case MSG_PREPARE: {
                    onPrepare();
                    break;
                }
                case MSG_ENCODE: {
                    encodeData((AudioBuffer) ZeusTransformUtils.preCheckCast(msg.obj, AudioBuffer.class, "jaldalix.plugin.screenrecord"));
                    break;
                }
                case MSG_STOP: {
                    onStop();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
