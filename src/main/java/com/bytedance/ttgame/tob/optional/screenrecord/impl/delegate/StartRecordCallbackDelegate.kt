/*
 * Handles the result of a start-recording request. It first forwards the result to the caller's
 * callback. For an "auto" request that succeeded, it then sets the auto-recorded pref and offers
 * the save window over the game activity. Finally it reports the request's outcome. Code elsewhere
 * is expected to call setRealRecordCaptureType before the result arrives. onResult reads that
 * shared companion value once and then clears it, so it is shared by every instance.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFloatWindowService
import com.volcengine.zeus.transform.ZeusTransformUtils
import jaldalix.optional.screenrecord.RecordEventReporter
import jaldalix.optional.screenrecord.RecordPrefs

class StartRecordCallbackDelegate(
    private val type: String,
    delegate: RecordCallback<RecordResult>?
) : RecordCallback<RecordResult> {

    @Suppress("UNCHECKED_CAST")
    private val delegate: RecordCallback<RecordResult>? = ZeusTransformUtils.wrapperContextForParams(
        delegate,
        RecordCallback::class.java,
        "jaldalix.plugin.screenrecord"
    ) as RecordCallback<RecordResult>?

    override fun onResult(result: RecordResult?, throwable: RecordException?) {
        // The caller is notified before the pref, overlay and report steps run.
        delegate?.onResult(result, throwable)
        // A finished auto recording is offered in the result overlay with the auto-recorded tip.
        if (type == "auto" && result != null) {
            RecordPrefs.autoRecorded = true
            // Without a game activity no window is shown, but the pref is still set.
            ServiceManager.getService(ICoreDataService::class.java).gameActivity?.let {
                ServiceManager.getService(RecordFloatWindowService::class.java).showSaveWindow(it, result, 0, 0)
            }
        }

        val recordConfigService = ServiceManager.getService(RecordConfigService::class.java)
        // A null throwable gives 0, as does any error raised while reading subCode.
        val subCode = try {
            throwable?.subCode ?: 0
        } catch (e: Throwable) {
            0
        }
        // Fall back to the configured capture type when no real one was recorded
        val realType = realRecordCaptureType ?: recordConfigService?.recordCaptureType?.value
        // Reports both the configured and the actual capture type. Duration uses Long division, so
        // 2500 ms is reported as 2 and 999 ms as 0.
        RecordEventReporter.reportRecordRequestResult(
            type,
            recordConfigService?.recordCaptureType?.value.captureType(),
            realType.captureType(),
            if (result != null) "success" else "fail",
            throwable?.code ?: 0,
            subCode,
            (result?.duration ?: 0L) / MILLIS_PER_SECOND
        )

        // Clearing the value means a later request that never sets one falls back to the
        // configured type instead of reusing this one.
        realRecordCaptureType = null
    }

    /**
     * A null or any other type maps to "unknown".
     */
    private fun RecordCaptureType?.captureType(): String {
        return when (this) {
            RecordCaptureType.GameEngineCapture -> "hook_record"
            RecordCaptureType.AndroidScreenCapture -> "screen_record"
            else -> "unknown"
        }
    }

    companion object {

        private const val MILLIS_PER_SECOND = 1000

        private var realRecordCaptureType: RecordCaptureType? = null

        fun setRealRecordCaptureType(type: RecordCaptureType?) {
            realRecordCaptureType = type
        }

        fun getRealRecordCaptureType(): RecordCaptureType? {
            return realRecordCaptureType
        }

    }

}
