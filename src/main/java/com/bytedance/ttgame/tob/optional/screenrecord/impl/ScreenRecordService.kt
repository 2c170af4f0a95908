/*
 * Implements the screen-record service by handing work to a core recording service and a
 * floating-window service, both looked up from ServiceManager. Most callbacks are wrapped in
 * RecordCallbackDelegate before they are passed on. Start and stop go through runnables that check
 * the strategy type (AutoRecord for startRecord/stopRecord, FreeRecord for
 * freeRecordStart/freeRecordStop) and run on the main thread, posted there when called from
 * another thread. Requests that would conflict are refused: the strategy cannot change while the
 * bubble is shown, and the bubble cannot be shown or parameters changed while a recording runs.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.base.api.service.AbsOptionalService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordCoreService
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFloatWindowService
import com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate.RecordCallbackDelegate
import com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate.StartRecordCallbackDelegate
import jaldalix.optional.screenrecord.FreeRecordController
import jaldalix.optional.screenrecord.ScreenRecordManager

class ScreenRecordService : AbsOptionalService(), IScreenRecordService, FreeRecordController {
    /**
     * Main-looper handler that start and stop runnables are posted to when a request arrives off
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Looked up from ServiceManager on every access rather than cached; it is internal so
     * StartRecordRunnable and StopRecordRunnable can reach it.
     */
    internal val coreService: RecordCoreService
        get() = ServiceManager.getService(RecordCoreService::class.java)

    override fun onInit(context: Context) {
        super.onInit(context)
        // Initialises the ScreenRecordManager singleton with the same context once the base class
        // init has run.
        ScreenRecordManager.instance.onInit(context)
    }

    override fun isSupportRecord(): Boolean = coreService.isSupportRecord()

    override fun isRecording(): Boolean = coreService.isRecording()

    override fun setRecordStrategyType(
        strategyType: RecordStrategyType?,
        callback: RecordCallback<Boolean>?
    ) {
        val callbackDelegate = RecordCallbackDelegate(callback)
        val recordFloatWindowService =
            ServiceManager.getService(RecordFloatWindowService::class.java)
        // A strategy change is rejected while the floating bubble is visible: the caller gets
        // false with currentFreeWindowShown, and the core service is not called.
        if (recordFloatWindowService.isBubbleShown()) {
            callbackDelegate.onResult(
                false,
                RecordException(
                    RecordException.currentFreeWindowShown,
                    "the recordWindows is showing, please invoke hideRecordBubble(...) to hide"
                )
            )
            return
        }
        coreService.setRecordStrategyType(strategyType, callbackDelegate)
    }

    override fun getRecordStrategyType(): RecordStrategyType? = coreService.getRecordOperationType()

    override fun setRecordParams(param: RecordParam, callback: RecordCallback<Boolean>?) {
        val callbackDelegate = RecordCallbackDelegate(callback)
        // Parameters cannot change during a recording. Otherwise they are applied and true is
        // reported; no check on param happens here.
        if (isRecording()) {
            callbackDelegate.onResult(
                false,
                RecordException(
                    RecordException.currentStateRecording,
                    "current recording, please stop first"
                )
            )
            return
        }
        coreService.setRecordParams(param)
        callbackDelegate.onResult(true, null)
    }

    override fun startRecord(callback: RecordCallback<RecordResult>?) {
        // The AutoRecord check runs inside StartRecordRunnable, so it sees the strategy at run
        // time. Example: called off the main thread under AutoRecord, then switched to FreeRecord
        // before the post runs, the caller gets recordStrategyNotMatch.
        internalStartRecord(
            StartRecordCallbackDelegate(
                "auto",
                RecordCallbackDelegate(callback)
            )
        ) { isAutoRecord() }
    }

    override fun saveRecord(
        result: RecordResult,
        callback: RecordCallback<Video>?
    ) {
        coreService.saveRecord(result, RecordCallbackDelegate(callback))
    }

    override fun stopRecord(callback: RecordCallback<Boolean>?) {
        ALogger.i(TAG, "stopRecord")
        // Stops only under AutoRecord; a recording in free mode is stopped through freeRecordStop.
        internalStopRecord(RecordCallbackDelegate(callback)) { isAutoRecord() }
    }

    private fun isAutoRecord(): Boolean {
        // Reads the strategy from the core service on each call, so every check sees the current
        // value.
        return getRecordStrategyType() == RecordStrategyType.AutoRecord
    }

    private fun isFreeRecord(): Boolean {
        return getRecordStrategyType() == RecordStrategyType.FreeRecord
    }

    private fun internalStartRecord(
        callback: RecordCallback<RecordResult>,
        onlyWhen: () -> Boolean
    ) {
        val startRunnable = StartRecordRunnable(this, onlyWhen, callback)
        // Off the main thread the runnable is posted and runs later. On the main thread the check
        // and the core call happen before this method returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(startRunnable)
        } else {
            startRunnable.run()
        }
    }

    private fun internalStopRecord(
        callback: RecordCallback<Boolean>,
        onlyWhen: () -> Boolean
    ) {
        val stopRunnable = StopRecordRunnable(this, onlyWhen, callback)
        // Uses the same main-thread handoff as internalStartRecord, so start and stop requests run
        // in the order they reach the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(stopRunnable)
        } else {
            stopRunnable.run()
        }
    }

    override fun getRecordVideos(callback: RecordCallback<List<Video>>) {
        coreService.getRecordVideos(RecordCallbackDelegate(callback))
    }

    override fun deleteVideo(video: Video, callback: RecordCallback<Boolean>?) {
        coreService.deleteVideo(video, RecordCallbackDelegate(callback))
    }

    override fun showRecordBubble(callback: RecordCallback<Boolean>?) {
        val bubbleResultCallback = BubbleResultCallback<Boolean>(false, callback)
        showRecordBubbleV2(bubbleResultCallback)
        // If V2 has not reported yet, this sends true. It takes V2's main-thread handoff, so an
        // error V2 posted comes first. The wrapper forwards only its first result, so the caller
        // hears once.
        RecordCallbackDelegate(bubbleResultCallback).onResult(null, null)
    }

    override fun showRecordBubbleV2(
        callback: RecordCallback<RecordResult>?
    ) {
        val gameActivity =
            ServiceManager.getService(ICoreDataService::class.java).gameActivity
        val callbackDelegate = RecordCallbackDelegate(callback)
        // The recording check comes first, so during a recording the caller gets
        // currentStateRecording even when the strategy is not FreeRecord.
        if (isRecording()) {
            callbackDelegate.onResult(
                null,
                RecordException(
                    RecordException.currentStateRecording,
                    "current state is recording. please stop first."
                )
            )
            return
        }
        // Only FreeRecord shows the bubble. Any other strategy, null included, gets a null result
        // with recordStrategyNotMatch.
        if (isFreeRecord()) {
            val recordFloatWindowService: RecordFloatWindowService =
                ServiceManager.getService(RecordFloatWindowService::class.java)
            recordFloatWindowService.showRecordBubble(
                gameActivity,
                callbackDelegate
            )
        } else {
            callbackDelegate.onResult(
                null, RecordException(
                    RecordException.recordStrategyNotMatch,
                    "current operationType=${getRecordStrategyType()} " +
                            "not support, please change to other"
                )
            )
        }

    }


    override fun hideRecordBubble(callback: RecordCallback<Boolean>?) {
        // Under any strategy but FreeRecord nothing is hidden and the caller gets false with
        // recordStrategyNotMatch.
        if (isFreeRecord()) {
            val recordFloatWindowService: RecordFloatWindowService =
                ServiceManager.getService(RecordFloatWindowService::class.java)
            recordFloatWindowService.hideRecordBubble()
            // A running recording is stopped through the free-record path, which delivers its
            // result to the same callback. Otherwise the caller hears true at once.
            if (isRecording()) {
                freeRecordStop(callback)
            } else {
                // Here and in the else branch the callback is called directly on the calling
                // thread, not through RecordCallbackDelegate.
                callback?.onResult(true, null)
            }
        } else {
            callback?.onResult(
                false, RecordException(
                    RecordException.recordStrategyNotMatch,
                    "current operationType=${getRecordStrategyType()} " +
                            "not support, please change to other"
                )
            )
        }
    }

    override fun isBubbleShown(): Boolean {
        val recordFloatWindowService: RecordFloatWindowService =
            ServiceManager.getService(RecordFloatWindowService::class.java)
        return recordFloatWindowService.isBubbleShown()
    }

    override fun getRecordDuration(): Long {
        // Reads the latest value of the current-time observable; a null value yields 0.
        val value: Long? = coreService.observeCurrentTimes().value
        return value ?: 0
    }

    override fun freeRecordStart(callback: RecordCallback<RecordResult>?) {
        // Mirrors startRecord but is gated on FreeRecord and tagged "free" instead of "auto".
        internalStartRecord(
            StartRecordCallbackDelegate(
                "free",
                RecordCallbackDelegate(callback)
            )
        ) { isFreeRecord() }
    }

    override fun freeRecordStop(callback: RecordCallback<Boolean>?) {
        ALogger.i(TAG, "freeRecordStop")
        // Also reached from hideRecordBubble when the bubble is hidden during a running free
        // recording.
        internalStopRecord(RecordCallbackDelegate(callback)) { isFreeRecord() }
    }

    companion object {
        /**
         * Tag for the ALogger entries written by stopRecord and freeRecordStop.
         */
        private const val TAG = "Record.ScreenRecordService"
    }

}
