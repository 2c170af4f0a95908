/*
 * Wraps another ScreenRecorder and adds a periodic callback that reports the current recording
 * duration while a recording is under way. Every ScreenRecorder method is forwarded to the
 * delegate, with its arguments first passed through ZeusTransformUtils.wrapperContextForParams.
 * startRecord starts a ticker on the main looper before forwarding. The ticker is stopped only
 * when the delegate delivers a result through the intercepting callback.
 */
package jaldalix.optional.screenrecord

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.volcengine.zeus.transform.ZeusTransformUtils

/**
 * 录屏委托类
 *
 * @param delegate 基础录屏实现
 * @param timer 计时器回调
 */
internal class TimedScreenRecorder(delegate: ScreenRecorder, timer: (Long) -> Unit) : ScreenRecorder {
    companion object {
        /**
         * Ticks are 500 ms apart, and the first one comes 500 ms after startRecord. So the timer
         * sees the duration about twice a second.
         */
        private const val TICK_INTERVAL_MS = 500L
    }

    private val delegate = ZeusTransformUtils.wrapperContextForParams(
        delegate, ScreenRecorder::class.java, "jaldalix.plugin.screenrecord"
    ) as ScreenRecorder
    private val timer = ZeusTransformUtils.wrapperContextForParams(
        timer, Function1::class.java, "jaldalix.plugin.screenrecord"
    ) as (Long) -> Unit
    /**
     * Bound to the main looper, so the timer lambda always runs on the main thread, whichever
     * thread started recording.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onInit(context: Context) = delegate.onInit(
        ZeusTransformUtils.wrapperContextForParams(context, Context::class.java, "jaldalix.plugin.screenrecord") as Context
    )

    override fun startRecord(
        activity: Activity,
        callback: RecordCallback<RecordResult>
    ) {
        // The ticker is started before forwarding. If the delegate reports a result synchronously
        // inside startRecord, stopTimer still removes the tick that was just posted.
        startTimer()
        val recordCallback = ZeusTransformUtils.wrapperContextForParams(
            callback, RecordCallback::class.java, "jaldalix.plugin.screenrecord"
        ) as RecordCallback<RecordResult>
        delegate.startRecord(
            activity = ZeusTransformUtils.wrapperContextForParams(
                activity, Activity::class.java, "jaldalix.plugin.screenrecord"
            ) as Activity,
            callback = object : RecordCallback<RecordResult> {
                // The caller's callback gets the result and exception unchanged before ticking
                // stops.
                override fun onResult(result: RecordResult?, e: RecordException?) {
                    recordCallback.onResult(result, e)
                    stopTimer()
                }
            }
        )
    }

    private fun startTimer() {
        // Each run reports the delegate's duration and then re-posts itself, so ticking goes on
        // until stopTimer clears the handler.
        val runnable = object : Runnable {
            override fun run() {
                timer(getRecordDuration())
                handler.postDelayed(this, TICK_INTERVAL_MS)
            }
        }
        handler.postDelayed(runnable, TICK_INTERVAL_MS)
    }

    private fun stopTimer() {
        // A null token removes every pending callback and message on this handler. The handler
        // belongs to this instance only, so a single call also clears chains left by repeated
        // startRecord calls.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * This does not stop the ticker itself. Ticking ends only when the delegate calls back with a
     * result.
     */
    override fun stopRecord(activity: Activity) = delegate.stopRecord(
        ZeusTransformUtils.wrapperContextForParams(activity, Activity::class.java, "jaldalix.plugin.screenrecord") as Activity
    )

    /**
     * The ticker reads the duration through this method, so the timer receives exactly the
     * delegate's value.
     */
    override fun getRecordDuration(): Long = delegate.getRecordDuration()

    override fun getCaptureType(): RecordCaptureType = delegate.getCaptureType()
}
