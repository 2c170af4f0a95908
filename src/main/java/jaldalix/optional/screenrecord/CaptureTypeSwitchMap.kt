package jaldalix.optional.screenrecord

import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType

/**
 * Branch index for each [RecordCaptureType], used to dispatch on the capture type.
 */
class CaptureTypeSwitchMap {

    companion object {
        @JvmField
        val `$SwitchMap$com$bytedance$ttgame$tob$optional$screenrecord$api$model$RecordCaptureType` =
                IntArray(RecordCaptureType.values().size).also {
                    // Indexed by ordinal. Any capture type not listed here keeps the value 0.
                    it[RecordCaptureType.AndroidScreenCapture.ordinal] = 1
                    it[RecordCaptureType.GameEngineCapture.ordinal] = 2
                }
    }
}
