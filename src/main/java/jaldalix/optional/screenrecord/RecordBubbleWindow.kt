package jaldalix.optional.screenrecord

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFloatWindowService
import com.volcengine.zeus.transform.ZeusTransformUtils
import jaldalix.plugin.screenrecord.R

/**
 * The free-record bubble, a small view on the activity's decor view. A tap starts a free recording
 * and shows its running time; the next tap stops it. The result goes to the record callback when
 * the feature config allows it, then is saved at once or offered in the result overlay.
 */
class RecordBubbleWindow(private val activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    private val bubble = TextView(activity)
    private var recordCallback: RecordCallback<RecordResult>? = null
    private var recording = false
    /** Counts starts, so a late result of an earlier recording leaves a newer one's state alone. */
    private var session = 0

    private val recordService: IScreenRecordService
        get() = ServiceManager.getService(IScreenRecordService::class.java)

    /** Refreshes the running time while recording. */
    private val ticker = object : Runnable {
        override fun run() {
            bubble.text = VideoUtils.formatDuration(recordService.getRecordDuration())
            handler.postDelayed(this, TICK_MS)
        }
    }

    init {
        bubble.gravity = Gravity.CENTER
        bubble.setTextColor(Color.WHITE)
        bubble.setOnClickListener { onBubbleClick() }
        showIdle()
    }

    fun currentActivity(): Activity = activity

    fun setRecordCallback(callback: RecordCallback<RecordResult>) {
        recordCallback = callback
    }

    /**
     * Hiding does not stop a recording; its result is still handled when it arrives.
     */
    fun setBubbleVisible(visible: Boolean) {
        val decorView = activity.window.decorView as ViewGroup
        if (visible && bubble.parent == null) {
            val size = ScreenRecordHelper.dpToPx(activity, 56f)
            val params = FrameLayout.LayoutParams(size, size, Gravity.END or Gravity.CENTER_VERTICAL)
            params.rightMargin = ScreenRecordHelper.dpToPx(activity, 16f)
            decorView.addView(bubble, params)
        } else if (!visible && bubble.parent != null) {
            handler.removeCallbacks(ticker)
            decorView.removeView(bubble)
        }
    }

    private fun onBubbleClick() {
        val controller = recordService as FreeRecordController
        if (!recording) {
            RecordEventReporter.reportPopballClick(RecordEventReporter.valueOff, RecordEventReporter.valueOn)
            // Set before the call: a refusal calls back at once and returns the bubble to idle.
            recording = true
            bubble.setBackgroundResource(ZeusTransformUtils.mapRes(R.drawable.record_bubble_recording, "drawable", "record_bubble_recording"))
            bubble.text = VideoUtils.formatDuration(0)
            handler.postDelayed(ticker, TICK_MS)
            val current = ++session
            controller.freeRecordStart(object : RecordCallback<RecordResult> {
                override fun onResult(result: RecordResult?, e: RecordException?) {
                    if (current == session) {
                        showIdle()
                    }
                    onRecordResult(result, e)
                }
            })
        } else {
            RecordEventReporter.reportPopballClick(RecordEventReporter.valueOn, RecordEventReporter.valueOff)
            // The recording's result arrives later through the start callback.
            controller.freeRecordStop(object : RecordCallback<Boolean> {
                override fun onResult(result: Boolean?, e: RecordException?) {
                    if (result == true) {
                        showIdle()
                    } else {
                        activity.showError(e)
                    }
                }
            })
        }
    }

    private fun onRecordResult(result: RecordResult?, e: RecordException?) {
        RecordEventReporter.reportPopballResult(
            if (result != null) RecordEventReporter.SUCCESS else RecordEventReporter.FAIL,
            result?.duration ?: 0L,
            e?.message ?: ""
        )
        val config = RecordFeatureConfig.getConfig()
        if (config.isEnableFreeRecordCallback) {
            recordCallback?.onResult(result, e)
        }
        if (result == null) {
            activity.showError(e)
        } else if (config.isFreeRecordToAutoSave) {
            recordService.saveRecord(result, object : RecordCallback<Video> {
                override fun onResult(video: Video?, e: RecordException?) {
                    // The caller that took the result may save it too; only a failure is shown.
                    if (video == null) {
                        activity.showError(e)
                    }
                }
            })
        } else {
            ServiceManager.getService(RecordFloatWindowService::class.java).showSaveWindow(activity, result, 0, 0)
        }
    }

    private fun showIdle() {
        recording = false
        handler.removeCallbacks(ticker)
        bubble.setBackgroundResource(ZeusTransformUtils.mapRes(R.drawable.record_bubble_idle, "drawable", "record_bubble_idle"))
        bubble.text = activity.getString(ZeusTransformUtils.mapRes(R.string.record_bubble_start, "string", "record_bubble_start"))
    }

    companion object {
        private const val TICK_MS = 500L
    }
}
