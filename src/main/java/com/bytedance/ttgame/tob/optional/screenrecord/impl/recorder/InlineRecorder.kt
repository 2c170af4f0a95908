/*
 * Records the game screen through the engine-side GameRecorder into a temp file, adding audio when
 * the audio hook initialises and falling back to video only when it does not. startRecord
 * initialises the video hook, wraps the caller's callback in RunOnceRecordCallback and calls
 * startCapture, which starts a session whose CaptureListener turns the library's result or error
 * into a RecordResult or RecordException. The listener and the recorder share captureSession,
 * callback and lastError: onError records lastError, and onRecordResult then reports failure even
 * if the output looks successful. An error with RESTART_ERROR_CODE during an audio recording
 * restarts capture as VIDEO_ONLY with the same wrapped callback, and stopRecord schedules a
 * fallback error that only reaches the caller if nothing came first.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.recorder

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bytedance.gamerecord.ulien.utils.Logger
import com.bytedance.ttgame.audio.AudioHook
import com.bytedance.ttgame.record.video.GameCapture
import com.bytedance.ttgame.record.video.UlienError
import com.bytedance.ttgame.record.video.UlienEvent
import com.bytedance.ttgame.record.video.codec.Quality
import com.bytedance.ttgame.record.video.utils.UlienLog
import com.bytedance.ttgame.tob.common.host.base.api.applog.IAppLogService
import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService
import jaldalix.optional.screenrecord.CombinedRecordResult
import jaldalix.optional.screenrecord.GameRecorder
import jaldalix.optional.screenrecord.MediaType
import jaldalix.optional.screenrecord.RecordConfig
import jaldalix.optional.screenrecord.RecordFeatureConfig
import jaldalix.optional.screenrecord.RecordListener
import jaldalix.optional.screenrecord.ScreenRecorder
import jaldalix.optional.screenrecord.VideoUtils
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * Inline侧录制能力全部由该类提供
 */
class InlineRecorder(private val param: RecordParam) : ScreenRecorder {

    /**
     * Bound to the main looper; used only to post the delayed fallback result in stopRecord.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set before startRecording is called; becomes null after stopRecord, or when
     * GameRecorder.getInstance returns null.
     */
    private var captureSession: GameRecorder? = null
    /**
     * Wall-clock milliseconds at the last successful startRecording call; it stays null until a
     * session starts, and stopRecord does not clear it.
     */
    private var startTime: Long? = null
    /**
     * The callback of the latest startCapture, which stopRecord reads for its fallback; after
     * startRecord it is a RunOnceRecordCallback.
     */
    private var callback: RecordCallback<RecordResult>? = null
    /**
     * Reset in startCapture and written by CaptureListener.onError for errors that do not trigger
     * a restart.
     */
    private var lastError: UlienError? = null

    init {
        // The audio hook's enable flag is set here, whenever a recorder is built and before any
        // startRecord.
        initAudio()
    }

    fun getParam(): RecordParam {
        return param
    }

    /**
     * Read fresh on each access and used only by initVideoHook, so the video hook binds to the
     * game activity while the audio hook uses the activity given to startRecord.
     */
    private val activity: Activity
        get() {
            // This throws if the game activity is null.
            return ServiceManager.getService(ICoreDataService::class.java)
                .getGameActivity()
        }


    /**
     * Returns GameRecorder.init's result as is; debug flags are only switched on here, never off.
     */
    fun initVideoHook(): Boolean {
        val debugMode = ServiceManager.getService(ICoreDataService::class.java).isDebugMode
        if (debugMode) {
            GameCapture.setDebugMode(true)
            UlienLog.setDebug(true)
        }
        val videoHookResult = GameRecorder.init(activity)
        ALogger.i(TAG, "videoHookResult: $videoHookResult, debug:$debugMode")
        return videoHookResult
    }

    private fun initAudioHook(activity: Activity): Boolean {
        // A status of 0 counts as success; any other code counts as failure.
        val code = AudioHook.init(activity)
        if (code != 0) {
            return false
        }
        return true
    }

    override fun onInit(context: Context) {
        GameRecorder.setDeviceId(ServiceManager.getService(IAppLogService::class.java).did)

        val hostInfo = JSONObject()
        // If a put throws, the keys added before it stay, and the partial object is still passed
        // to setHostInfo.
        try {
            hostInfo.put("orientation", ServiceManager.getService(ICoreDataService::class.java).getConfig().screenOrientation)
            hostInfo.put("host_aid", ServiceManager.getService(ICoreDataService::class.java).getConfig().appId)
            hostInfo.put("from", "osdk")
        } catch (e: JSONException) {
        }
        GameRecorder.setHostInfo(hostInfo)
    }

    override fun startRecord(activity: Activity, callback: RecordCallback<RecordResult>) {
        // The debug flags and GameRecorder.init run on every start. If the hook fails, the
        // caller is told to switch the capture type and the callback is used unwrapped.
        if (initVideoHook()) {
            // For example, AudioHook.init returning 0 gives VIDEO_FIRST, while any other status
            // gives VIDEO_ONLY so the recording goes ahead without audio.
            val mediaType = if (initAudioHook(activity)) MediaType.VIDEO_FIRST else MediaType.VIDEO_ONLY
            startCapture(activity, RunOnceRecordCallback(callback), mediaType)
        } else {
            callback.onResult(null, RecordException(RecordException.captureFail, "capture fail, please change CaptureType to Other"))
        }
    }

    /**
     * Also called by CaptureListener for the VIDEO_ONLY restart, with the already wrapped
     * callback, so a restart keeps the same run-once guard.
     */
    private fun startCapture(
        activity: Activity,
        callback: RecordCallback<RecordResult>,
        mediaType: MediaType
    ) {
        // The old session is stopped before the new one starts; its listener still holds the old
        // callback.
        if (captureSession != null) {
            ALogger.e(TAG, "release last record")
            captureSession?.stopRecording()
        }

        this.callback = callback
        // An error of an earlier recording does not count against this one.
        lastError = null

        ALogger.i(TAG, "mediaType: $mediaType, callback: $callback")

        val fileService = ServiceManager.getService(RecordFileManageService::class.java)
        val session = GameRecorder.getInstance()
        captureSession = session
        if (session != null) {
            // The file sits in the service's temp dir for this activity, named by generateFileName
            // from the "inline-capture" prefix.
            val outputFile = File(
                fileService.getTempDir(activity),
                fileService.generateFileName("inline-capture")
            )
            session.startRecording(
                RecordConfig.Builder()
                    .outputPath(outputFile.absolutePath)
                    .quality(param.quality.convertQuality())
                    .listener(
                        CaptureListener(
                            this,
                            fileService, activity,
                            callback,
                            mediaType
                        )
                    )
                    .mediaType(mediaType)
                    .build()
            )
            startTime = System.currentTimeMillis()
        } else {
            // With no instance, the caller gets captureFail at once, and startTime keeps its
            // earlier value.
            callback.onResult(null, RecordException(RecordException.captureFail, "capture session is null"))
        }
    }


    override fun stopRecord(activity: Activity) {
        // Stopping is expected to produce onRecordResult; the delayed error below is a fallback
        // for when no result arrives.
        captureSession?.stopRecording()
        ALogger.i(TAG, "stopRecorder: $captureSession")
        captureSession = null
        // The stopped recording's callback, read now: a start within the delay replaces the field.
        val stoppedCallback = callback
        // Runs on the main thread after 1000 ms; behind RunOnceRecordCallback it is dropped if a
        // result or error already reached the caller.
        mainHandler.postDelayed(Runnable {
            stoppedCallback?.onResult(
                null, RecordException(
                    RecordException.otherError, -1, "not result after stop"
                )
            )
        }, 1000)
    }

    override fun getRecordDuration(): Long {
        // For example, a start at 10000 ms read at 12500 ms gives 2500; before any start it gives
        // 0.
        val startTime = startTime ?: return 0
        return System.currentTimeMillis() - startTime
    }

    override fun getCaptureType(): RecordCaptureType {
        return RecordCaptureType.GameEngineCapture
    }

    /**
     * Bound to one session's callback and mediaType; stays with that session's callback even after
     * a later start replaces the recorder's field.
     */
    class CaptureListener(
        private val recorder: InlineRecorder,
        private val fileService: RecordFileManageService,
        private val activity: Activity,
        private val callback: RecordCallback<RecordResult>,
        private val mediaType: MediaType
    ) : RecordListener {

        override fun onRecordResult(output: CombinedRecordResult?) {
            ALogger.i(TAG, "onRecordResult[${output?.isSuccess}]: ${output?.mainFilePath}")

            // Success needs a non-null output, isSuccess, and no error recorded by onError for
            // this recording.
            if (output != null && output.isSuccess && recorder.lastError == null) {
                val mainFilePath = output.mainFilePath
                // The result is delivered only after the duration has loaded asynchronously, as
                // RecordResult(path, duration).
                VideoUtils.loadDurationAsync(
                    File(mainFilePath),
                    object : VideoUtils.ResultCallback<Long> {
                        override fun onResult(result: Long) {
                            val recordResult = RecordResult(mainFilePath, result)
                            callback.onResult(recordResult, null)
                        }
                    })
            } else {
                // With no recorded error the code is 0; for example, a null output gives code 0
                // and a message ending in "null".
                val errorCode = recorder.lastError?.code ?: 0
                callback.onResult(
                    null,
                    RecordException(
                        RecordException.otherError,
                        errorCode,
                        "capture result error, ${recorder.lastError?.message}"
                    )
                )
            }
        }

        override fun onEvent(event: UlienEvent?) {
            // Events are only logged and do not change state.
            ALogger.i(TAG, "event: ${event?.code}")
        }

        override fun onError(error: UlienError?) {
            ALogger.e(TAG, "Error code: ${error?.code} , message: ${error?.message}")

            // For example, error 104 during VIDEO_FIRST restarts as VIDEO_ONLY without telling the
            // caller, while 104 during VIDEO_ONLY takes the error path, so this restart happens at
            // most once in a chain.
            if (error != null && error.code == RESTART_ERROR_CODE && mediaType != MediaType.VIDEO_ONLY
            ) {
                ALogger.e(TAG, "restart record by VIDEO_ONLY")
                recorder.startCapture(activity, callback, MediaType.VIDEO_ONLY)
            } else {
                // Recorded so that an onRecordResult that may follow also reports failure.
                recorder.lastError = error
                val errorCode = recorder.lastError?.code ?: 0
                val errorMsg = recorder.lastError?.message
                callback.onResult(
                    null,
                    RecordException(RecordException.otherError, errorCode,
                        "${recorder.lastError?.code}, capture record error, ${errorMsg}")
                )
                // The caller has its failure and will not stop this recording: end the session
                // here, so its other part (the game's audio, say) does not run on.
                recorder.captureSession?.stopRecording()
            }
        }
    }

    /**
     * Passes only the first onResult to the delegate and logs later ones; the volatile flag lets
     * repeat calls skip the lock, and the check inside the lock stops two threads from both
     * delivering.
     */
    class RunOnceRecordCallback(private val delegate: RecordCallback<RecordResult>) :
        RecordCallback<RecordResult> {

        @Volatile
        private var hasRun = false

        override fun onResult(result: RecordResult?, throwable: RecordException?) {
            if (!hasRun) {
                synchronized(this) {
                    if (!hasRun) {
                        ALogger.d(
                            TAG,
                            "run onResult from: ${Thread.currentThread().stackTrace.firstOrNull()}"
                        )
                        delegate.onResult(result, throwable)
                        // The flag is set only after the delegate returns.
                        hasRun = true
                    }
                }
            } else {
                // Repeat calls, such as the stop fallback arriving after a real result, are only
                // logged.
                ALogger.e(TAG, "已经运行过回调: ${Thread.currentThread().stackTrace.firstOrNull()}")
            }
        }
    }

    companion object {
        private const val TAG = "Record.InlineRecorder"
        /**
         * Id passed to AudioHook.enableHook in initAudio.
         */
        private const val AUDIO_HOOK_ID = 1001
        /**
         * Error code for which CaptureListener restarts an audio recording as VIDEO_ONLY.
         */
        private const val RESTART_ERROR_CODE = 104

        /**
         * The when is exhaustive over RecordQuality, so adding a quality makes this fail to
         * compile until it is mapped.
         */
        private fun RecordQuality.convertQuality(): Quality {
            return when (this) {
                RecordQuality.LOW -> Quality.Low
                RecordQuality.MEDIUM -> Quality.Middle
                RecordQuality.HIGH -> Quality.High
            }
        }

        /**
         * Takes the enable flag from RecordFeatureConfig, and turns on AudioHook debugging only in
         * the host's debug mode.
         */
        fun initAudio() {
            val debugMode = ServiceManager.getService(ICoreDataService::class.java).isDebugMode
            if (debugMode) {
                AudioHook.setDebug(true)
            }
            AudioHook.enableHook(AUDIO_HOOK_ID, RecordFeatureConfig.getConfig().isEnableAudioCaptureHook)
            ALogger.i(
                TAG,
                "initInlineAudio: ${RecordFeatureConfig.getConfig()
                    .isEnableAudioCaptureHook}, debug: $debugMode"
            )
        }

        /**
         * Runs once when the class is first initialised, so logging is routed before any
         * instance's init block calls initAudio.
         */
        init {
            // Route the capture library's logs into ALogger
            Logger.setLogger(object : Logger.ILogger {
                // Each override passes a null tag or message on as an empty string and returns 0.
                override fun v(tag: String?, msg: String?): Int {
                    ALogger.v(tag ?: "", msg ?: "")
                    return 0
                }

                override fun d(tag: String?, msg: String?): Int {
                    ALogger.d(tag ?: "", msg ?: "")
                    return 0
                }

                override fun i(tag: String?, msg: String?): Int {
                    ALogger.i(tag ?: "", msg ?: "")
                    return 0
                }

                override fun w(tag: String?, msg: String?): Int {
                    ALogger.w(tag ?: "", msg ?: "")
                    return 0
                }

                override fun e(tag: String?, msg: String?): Int {
                    ALogger.e(tag ?: "", msg ?: "")
                    return 0
                }

                override fun e(tag: String?, msg: String?, tr: Throwable?): Int {
                    ALogger.e(tag ?: "", msg ?: "", tr)
                    return 0
                }
            })

            ALogger.i(TAG, "InlineRecorder.setLogger")
        }
    }
}
