/*
 * Each setting is read from SharedPreferences by enum name the first time it is asked for, then
 * kept in a StoredLiveData. Setters write the name to the preferences first and then update the
 * live data, so a reader on any thread sees the new value at once through getValue.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.service

import android.arch.lifecycle.LiveData
import android.content.Context
import android.content.SharedPreferences
import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService

/**
 * Holds the strategy, quality and capture type as live data and keeps them in the host app's
 * preferences, so they survive a restart. Defaults: no strategy, MEDIUM, AndroidScreenCapture.
 */
class RecordConfigServiceImpl : RecordConfigService {

    /**
     * Lazy, so the app context is fetched only on first use, not when the service is built.
     */
    private val prefs: SharedPreferences by lazy {
        ServiceManager.getService(ICoreDataService::class.java).appContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private val strategyType by lazy {
        // The explicit nullable type lets null be the default. For example, a stored "FreeRecord"
        // gives FreeRecord, while an unknown stored name makes valueOf fail and gives null.
        StoredLiveData<RecordStrategyType>(read<RecordStrategyType?>(KEY_STRATEGY_TYPE, null) { RecordStrategyType.valueOf(it) })
    }

    private val quality by lazy {
        StoredLiveData<RecordQuality>(read(KEY_QUALITY, RecordQuality.MEDIUM) { RecordQuality.valueOf(it) })
    }

    private val captureType by lazy {
        StoredLiveData<RecordCaptureType>(read(KEY_CAPTURE_TYPE, RecordCaptureType.AndroidScreenCapture) { RecordCaptureType.valueOf(it) })
    }

    override fun getRecordStrategyType(): LiveData<RecordStrategyType> = strategyType

    override fun getRecordQuality(): LiveData<RecordQuality> = quality

    override fun getRecordCaptureType(): LiveData<RecordCaptureType> = captureType

    /**
     * Null removes the key, so a later start reads the null default again.
     */
    override fun setRecordStrategyType(strategyType: RecordStrategyType?) {
        write(KEY_STRATEGY_TYPE, strategyType?.name)
        this.strategyType.update(strategyType)
    }

    override fun setRecordQuality(quality: RecordQuality?) {
        // Unlike the strategy, quality has no null state, so null leaves both the stored and the
        // live value as they are.
        if (quality == null) return
        write(KEY_QUALITY, quality.name)
        this.quality.update(quality)
    }

    override fun setRecordCaptureType(captureType: RecordCaptureType?) {
        if (captureType == null) return
        write(KEY_CAPTURE_TYPE, captureType.name)
        this.captureType.update(captureType)
    }

    /**
     * A missing or unknown stored name gives the default.
     */
    private fun <T> read(key: String, default: T, parse: (String) -> T): T {
        // A missing key returns the default without calling parse.
        val name = prefs.getString(key, null) ?: return default
        return try {
            parse(name)
        } catch (e: IllegalArgumentException) {
            default
        }
    }

    private fun write(key: String, name: String?) {
        val editor = prefs.edit()
        if (name == null) editor.remove(key) else editor.putString(key, name)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

    companion object {
        /**
         * Renaming the file, a key or an enum constant makes stored settings fall back to their
         * defaults.
         */
        private const val PREFS_NAME = "screen_record_config"
        private const val KEY_STRATEGY_TYPE = "record_strategy_type"
        private const val KEY_QUALITY = "record_quality"
        private const val KEY_CAPTURE_TYPE = "record_capture_type"
    }
}
