/*
 * Routes every ScreenRecorder call to one recorder picked on first use: the inline recorder when
 * its video hook initializes, otherwise the supplied fallback. The pick is stored in a field, so
 * later calls reuse it and the hook is not tried again.
 */
package jaldalix.optional.screenrecord

import android.app.Activity
import android.content.Context
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.impl.recorder.InlineRecorder

/**
 * 结合音视频 Hook 能力的 Recorder；如果 Hook 插件改造失败，降级到 System 默认录屏
 */
internal class FallbackRecorder(
    private val inlineRecorder: InlineRecorder,
    private val fallback: ScreenRecorder
) : ScreenRecorder {

    private var cachedRecorder: ScreenRecorder? = null

    /**
     * Both candidates are non-null, so after the first call this never returns null and the null
     * branches in the callers below are not reached.
     */
    private fun resolveRecorder(): ScreenRecorder? {
        if (cachedRecorder == null) {
            // A false result from initVideoHook chooses the fallback for the rest of this object's
            // life.
            cachedRecorder = if (inlineRecorder.initVideoHook()) {
                inlineRecorder
            } else {
                fallback
            }
        }
        return cachedRecorder
    }

    override fun onInit(context: Context) {
        resolveRecorder()?.onInit(context)
    }

    override fun startRecord(activity: Activity, callback: RecordCallback<RecordResult>) {
        resolveRecorder()?.startRecord(activity, callback)
    }

    override fun stopRecord(activity: Activity) {
        resolveRecorder()?.stopRecord(activity)
    }

    override fun getRecordDuration(): Long {
        return resolveRecorder()?.getRecordDuration() ?: 0
    }

    override fun getCaptureType(): RecordCaptureType {
        return resolveRecorder()?.getCaptureType()
            ?: RecordCaptureType.AndroidScreenCapture
    }
}
