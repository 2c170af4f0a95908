/*
 * Holds remote screen-recording feature switches, read from settings JSON under one key and mapped
 * onto fields by their serialized names. getConfig never returns null: a null parse result is
 * replaced by an instance with default values.
 */
package jaldalix.optional.screenrecord

import com.bytedance.ttgame.tob.common.host.framework.cache.SettingsJsonParser
import com.google.gson.annotations.SerializedName

/**
 * 录屏特征配置。主要是远端插件配置
 */
class RecordFeatureConfig {

    companion object {
        private const val CONFIG_KEY = "record_feature_control_config"// 录屏特征控制配置

        fun getConfig(): RecordFeatureConfig {
            val config: RecordFeatureConfig? = SettingsJsonParser.parse(
                RecordFeatureConfig::class.java,
                CONFIG_KEY
            )
            // With no parsed config, both the V1 flag and the audio auto-init flag are false, the
            // other three booleans are true, and the forced capture type is empty.
            return config ?: RecordFeatureConfig()
        }
    }

    /**
     * 是否使用第一版的 system 录屏实现
     */
    @SerializedName("system_record_v1")
    var isSystemRecordV1 = false
        /**
         * Outside code can read this flag but not assign it, so its value comes only from parsing.
         */
        private set

    /**
     * 自动调起录屏时，使用哪种录屏能力。
     * GameEngine
     * AndroidScreen
     */
    @SerializedName("force_record_capture_type")
    val forceRecordCaptureType: String? = ""

    /**
     * 自由录屏是否自动保存，而不是手动保存
     */
    @SerializedName("is_free_record_to_auto_save")
    val isFreeRecordToAutoSave = true

    /**
     * 是否允许拉起自由录屏的回调
     */
    @SerializedName("enable_free_record_callback")
    val isEnableFreeRecordCallback = true

    /**
     * 是否允许拉起音频的回调
     */
    @SerializedName("enable_audio_capture_hook")
    val isEnableAudioCaptureHook = true

    /**
     * 是否自动 init 音频管理能力
     */
    @SerializedName("auto_init_audio_hook")
    var isAutoInitAudioHook = false
        private set
}
