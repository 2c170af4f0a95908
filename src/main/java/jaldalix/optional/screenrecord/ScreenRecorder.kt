/*
 * Defines the recorder contract and a factory that picks an implementation from the record
 * parameters and remote config. The factory may first override the capture type with a forced
 * value from config. It then returns a system recorder for Android screen capture. For any other
 * capture type, it returns an inline recorder wrapped in FallbackRecorder, with a system recorder
 * built as the backup.
 */
package jaldalix.optional.screenrecord

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.impl.recorder.InlineRecorder

internal interface ScreenRecorder {
    fun onInit(context: Context)
    fun startRecord(activity: Activity, callback: RecordCallback<RecordResult>)
    fun stopRecord(activity: Activity)
    fun getRecordDuration(): Long
    fun getCaptureType(): RecordCaptureType

    companion object {
        fun createRecorder(param: RecordParam, wrapForAutoRecord: Boolean = true): ScreenRecorder {
            val defaultRecorderType = RecordFeatureConfig.getConfig().forceRecordCaptureType
            // Overrides only when the config string is non-empty and wrapping is on; an unknown
            // string such as "Other" leaves the param unchanged.
            val finalParam = if (!TextUtils.isEmpty(defaultRecorderType) && wrapForAutoRecord) {
                when {
                    TextUtils.equals(defaultRecorderType, "GameEngine") -> param.builder()
                        .setRecordCaptureType(RecordCaptureType.GameEngineCapture).build()

                    TextUtils.equals(defaultRecorderType, "AndroidScreen") -> param.builder()
                        .setRecordCaptureType(RecordCaptureType.AndroidScreenCapture).build()

                    else -> param
                }
            } else param

            when (finalParam.recordCaptureType) {
                RecordCaptureType.AndroidScreenCapture -> {
                    if (RecordFeatureConfig.getConfig().isSystemRecordV1) {
                        // 配置控制使用 system v1
                        return SystemScreenRecorder(finalParam)
                    } else {
                        // 根据接口实现情况判断使用 system v2 或者 v1
                        return try {
                            // Loads the V2 service class by name at runtime; when that class is
                            // absent, the v1 system recorder is used instead.
                            Class.forName("com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureServiceV2")
                            SystemScreenRecorderV2(finalParam)
                        } catch (e: ClassNotFoundException) {
                            SystemScreenRecorder(finalParam)
                        }
                    }
                }

                else -> {
                    val inlineRecorder = InlineRecorder(finalParam)
                    // Passing false stops the forced config from overriding again. For example,
                    // with "GameEngine" forced, the fallback would be switched back to
                    // GameEngineCapture, reach this branch again and recurse without end.
                    val fallback = createRecorder(
                        finalParam.builder().setRecordCaptureType(RecordCaptureType.AndroidScreenCapture).build(),
                        false
                    )
                    return FallbackRecorder(inlineRecorder, fallback)
                }
            }
        }
    }

}
