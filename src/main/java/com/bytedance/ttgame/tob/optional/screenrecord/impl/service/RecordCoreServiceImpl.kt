package com.bytedance.ttgame.tob.optional.screenrecord.impl.service

import android.arch.lifecycle.LiveData
import android.os.Build
import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordCoreService
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService
import jaldalix.optional.screenrecord.ScreenRecordManager
import java.io.File

/**
 * Strategy and params live in RecordConfigService; recordings run through ScreenRecordManager;
 * files are handled by RecordFileManageService.
 */
class RecordCoreServiceImpl : RecordCoreService {

    private val currentTimes = StoredLiveData<Long>(null)

    private val configService: RecordConfigService
        get() = ServiceManager.getService(RecordConfigService::class.java)

    private val fileManageService: RecordFileManageService
        get() = ServiceManager.getService(RecordFileManageService::class.java)

    /**
     * The system screen capture (MediaProjection) exists from Android 5.0.
     */
    override fun isSupportRecord(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    override fun isRecording(): Boolean = ScreenRecordManager.instance.isRecording

    override fun setRecordStrategyType(strategyType: RecordStrategyType?, callback: RecordCallback<Boolean>) {
        configService.setRecordStrategyType(strategyType)
        callback.onResult(true, null)
    }

    override fun getRecordOperationType(): RecordStrategyType? = configService.recordStrategyType.value

    override fun setRecordParams(param: RecordParam) {
        configService.setRecordQuality(param.quality)
        configService.setRecordCaptureType(param.recordCaptureType)
    }

    /**
     * Records with the configured quality and capture type. The duration starts at 0 and is
     * published at every timer tick until the result arrives.
     */
    override fun startRecord(callback: RecordCallback<RecordResult>) {
        if (!isSupportRecord()) {
            callback.onResult(null, RecordException(RecordException.deviceNotSupport, "device not support"))
            return
        }
        val config = configService
        val param = RecordParam.Builder()
            .setQuality(config.recordQuality.value)
            .setRecordCaptureType(config.recordCaptureType.value)
            .build()
        // A start refused because a recording runs must not touch that recording's duration.
        val ownsTimes = !isRecording()
        if (ownsTimes) {
            currentTimes.update(0L)
        }
        ScreenRecordManager.instance.startRecord(param, object : RecordCallback<RecordResult?> {
            override fun onResult(result: RecordResult?, e: RecordException?) {
                if (ownsTimes) {
                    currentTimes.update(0L)
                }
                callback.onResult(result, e)
            }
        }) { duration -> currentTimes.update(duration) }
    }

    override fun stopRecord(callback: RecordCallback<Boolean>) {
        ScreenRecordManager.instance.stopRecord(callback)
    }

    /**
     * Moves the recorded file from the temp folder into the archive folder (same file name) on the
     * disk IO thread and answers the saved video; a missing file or a failed move is fileSaveError.
     */
    override fun saveRecord(result: RecordResult, callback: RecordCallback<Video>) {
        AppExecutors.getInstance().diskIO().execute {
            val path = result.path
            val source = if (path.isNullOrEmpty()) null else File(path)
            if (source == null) {
                callback.onResult(null, RecordException(RecordException.fileSaveError, "record file not found: $path"))
                return@execute
            }
            val context = ServiceManager.getService(ICoreDataService::class.java).appContext
            val target = File(fileManageService.getArchiveDir(context), source.name)
            // A result saved before (the bubble and its caller may both save it) answers its video.
            if (!source.exists() && target.isFile) {
                callback.onResult(fileManageService.getTargetVideo(target.absolutePath), null)
                return@execute
            }
            if (!source.isFile) {
                callback.onResult(null, RecordException(RecordException.fileSaveError, "record file not found: $path"))
                return@execute
            }
            val video = if (move(source, target)) fileManageService.getTargetVideo(target.absolutePath) else null
            if (video != null) {
                callback.onResult(video, null)
            } else {
                callback.onResult(null, RecordException(RecordException.fileSaveError, "save record fail: $path"))
            }
        }
    }

    /**
     * The temp folder lies inside the archive folder, on one file system, so a rename is the move.
     */
    private fun move(source: File, target: File): Boolean =
        source.absolutePath == target.absolutePath || source.renameTo(target)

    override fun getRecordVideos(callback: RecordCallback<List<Video>>) {
        fileManageService.getRecordVideos(ARCHIVE_VIDEOS, callback)
    }

    override fun deleteVideo(video: Video, callback: RecordCallback<Boolean>) {
        fileManageService.deleteVideo(video, callback)
    }

    override fun observeCurrentTimes(): LiveData<Long> = currentTimes

    companion object {
        /**
         * RecordFileManageService.getRecordVideos type for the archive folder, where saveRecord puts
         * videos.
         */
        private const val ARCHIVE_VIDEOS = 1
    }
}
