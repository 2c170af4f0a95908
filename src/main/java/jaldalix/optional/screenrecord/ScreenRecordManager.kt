/*
 * Runs one screen recording at a time against the host's game activity and reports its outcome
 * through a single callback. startRecord checks free storage and current state, builds a
 * ScreenRecorder wired to a duration handler, deletes the temp directory on the disk IO executor,
 * then starts the recorder on the main thread. The recorder field is the shared state: non-null
 * means recording, and it is cleared by stopRecord once a stop is handed over, or by the result
 * callback. Problems seen during recording (low disk, an hour reached, game activity stopped) are
 * stored and trigger stopRecord, and the result callback then reports that stored error. onInit
 * registers the lifecycle hook that drives onGameStopped and schedules the delayed audio pre-hook.
 */
package jaldalix.optional.screenrecord

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.delegate.api.HostService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.common.host.framework.lifecycle.ActivityLifecycleStubCallbacks
import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors
import com.bytedance.ttgame.tob.common.host.framework.util.FileUtils
import com.bytedance.ttgame.tob.framework.service.annotation.IService
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.impl.activity.ScreenRecordActivity
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService
import com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate.RecordCallbackDelegate
import com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate.StartRecordCallbackDelegate
import com.bytedance.ttgame.tob.optional.screenrecord.impl.recorder.InlineRecorder
import com.volcengine.zeus.transform.ZeusTransformUtils
import java.io.File
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

class ScreenRecordManager {
    /**
     * Non-null from the moment startRecord assigns it, before the recorder has actually started on
     * the main thread; isRecording and the one-recording guard both read it.
     */
    private var recorder: ScreenRecorder? = null
    /**
     * Set by startRecord to a closure that fails the current recording with userExitGamePage; the
     * lifecycle callback from onInit invokes it, and the result callback clears it.
     */
    private var onGameStopped: (() -> Unit)? = null
    /**
     * Used both for the delayed audio hook posts and to bring the recorder start back from the
     * disk IO thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG: String = "Record.ScreenRecordManager"
        // 1024 MB, matching the "< 1GB" messages: below it startRecord refuses, and a running
        // recording is failed unless the large-space case applied at start.
        private const val MIN_FREE_SPACE_MB = 1024
        // 10 GB; if more than this was free when recording started, the per-tick disk check is
        // skipped for that whole recording.
        private const val LARGE_FREE_SPACE_MB = 10 * 1024
        // A result with no error and a last reported duration under 1000 ms, for example 800 ms,
        // is turned into recordDurationTooShort.
        private const val MIN_DURATION_MS = 1000
        // 60 * 60 * 1000 = 3,600,000 ms; the first timer tick at or above it fails the recording
        // with recordDurationTooLong.
        private const val MAX_DURATION_MS = 60 * 60 * 1000

        // One shared manager through SingletonHolder.holder; the constructor stays public, so
        // direct ScreenRecordManager() calls would make separate managers with their own state.
        val instance: ScreenRecordManager = SingletonHolder.holder
    }

    object SingletonHolder {
        val holder = ScreenRecordManager()
    }

    val isRecording: Boolean
        get() = recorder != null

    /**
     * Needs the application context to be an Application, since it is cast to register the
     * lifecycle callback; calling it more than once registers another callback and schedules
     * another audio hook.
     */
    fun onInit(context: Context) {
        val context= ZeusTransformUtils.wrapperContextForParams(context, Context::class.java, "jaldalix.plugin.screenrecord")as Context
        val appContext =  ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(context.applicationContext, "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord") as Context
        (ZeusTransformUtils.preCheckCast(appContext, Application::class.java, "jaldalix.plugin.screenrecord") as Application).registerActivityLifecycleCallbacks(ZeusTransformUtils.preCheckCast(object : ActivityLifecycleStubCallbacks() {
            override fun onActivityStopped(activity: Activity) {
                val activity = ZeusTransformUtils.wrapperContextForParams(activity, Activity::class.java, "jaldalix.plugin.screenrecord")as Activity
                super.onActivityStopped(activity)
                // The game activity is looked up at stop time and compared by equality; when none
                // is available the stopped activity never matches, so nothing happens.
                if (activity == ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(findGameActivity(), "jaldalix.plugin.screenrecord"), Activity::class.java, "jaldalix.plugin.screenrecord") as Activity?) {
                    ALogger.i(TAG, "HomeActivity stop")
                    // Only acts while a startRecord has set the closure and no result has cleared
                    // it yet.
                    onGameStopped?.let { onStopped ->
                        ZeusTransformUtils.preCheckCast(onStopped.invoke(), Unit::class.java, "jaldalix.plugin.screenrecord") as Unit
                    }
                }
            }
        }, Application.ActivityLifecycleCallbacks::class.java, "jaldalix.plugin.screenrecord") as Application.ActivityLifecycleCallbacks)

        // Pre-hooks audio after a delay and clears the crash tag again later
        mainHandler.postDelayed(ZeusTransformUtils.preCheckCast(Runnable {
            // Runs 300000 ms (five minutes) after onInit and reads the config at that moment; when
            // enabled the tag is true from the fifth to the tenth minute, until
            // AudioPreHookDisableRunnable sets it to false.
            if (RecordFeatureConfig.getConfig().isAutoInitAudioHook) {
                InlineRecorder.initAudio()

                (ZeusTransformUtils.preCheckCast(ServiceManager.getService(HostService::class.java), HostService::class.java, "jaldalix.plugin.screenrecord") as HostService?)?.npthDelegate?.addOrReplaceTag("audio_pre_hook", java.lang.Boolean.TRUE.toString())
                mainHandler.postDelayed(ZeusTransformUtils.preCheckCast(AudioPreHookDisableRunnable, Runnable::class.java, "jaldalix.plugin.screenrecord") as Runnable, 300000)
            }
        }, Runnable::class.java, "jaldalix.plugin.screenrecord") as Runnable, 300000)
    }

    /**
     * Reports true as soon as the settings activity is started, not when it closes; without a game
     * activity it reports false with activityIsNull.
     */
    fun openRecordSettingPage(callback: RecordCallback<Boolean>) {
        val callback= ZeusTransformUtils.wrapperContextForParams(callback, RecordCallback::class.java, "jaldalix.plugin.screenrecord")as RecordCallback<Boolean>
        val activity = ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(findGameActivity(), "jaldalix.plugin.screenrecord"), Activity::class.java, "jaldalix.plugin.screenrecord") as Activity?
        if (activity != null) {
            ZeusTransformUtils.startActivity(activity, (Intent(ZeusTransformUtils.preCheckCast(activity, Context::class.java, "jaldalix.plugin.screenrecord") as Context?,
                ScreenRecordActivity::class.java)), "jaldalix.plugin.screenrecord")
            callback.onResult(true, null)
        } else {
            callback.onResult(false, RecordException(RecordException.activityIsNull, "activity is null"))
        }
    }

    fun openVideosPage(callback: RecordCallback<Boolean>) {
        val callback= ZeusTransformUtils.wrapperContextForParams(callback, RecordCallback::class.java, "jaldalix.plugin.screenrecord")as RecordCallback<Boolean>
        val activity = ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(findGameActivity(), "jaldalix.plugin.screenrecord"), Activity::class.java, "jaldalix.plugin.screenrecord") as Activity?
        if (activity != null) {
            val intent = (Intent(ZeusTransformUtils.preCheckCast(activity, Context::class.java, "jaldalix.plugin.screenrecord") as Context?,
                ScreenRecordActivity::class.java))
            // Only this opener sets open_page_type, to 1; openRecordSettingPage starts the same
            // activity without the extra.
            intent.putExtra("open_page_type", 1)
            ZeusTransformUtils.startActivity(activity, intent, "jaldalix.plugin.screenrecord")
            callback.onResult(true, null)
        } else {
            callback.onResult(false, RecordException(RecordException.activityIsNull, "activity is null"))
        }
    }

    /**
     * Early failures (no activity, low disk, already recording) answer the callback at once;
     * otherwise it hears exactly one outcome through resultCallback, and timer receives every
     * duration tick.
     */
    fun startRecord(param: RecordParam, callback: RecordCallback<RecordResult?>, timer: (Long) -> Unit) {
        val callback= ZeusTransformUtils.wrapperContextForParams(callback, RecordCallback::class.java, "jaldalix.plugin.screenrecord")as RecordCallback<RecordResult?>
        val timer= ZeusTransformUtils.wrapperContextForParams(timer, Function1::class.java, "jaldalix.plugin.screenrecord")as (Long) -> Unit
        val activity = ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(findGameActivity(), "jaldalix.plugin.screenrecord"), Activity::class.java, "jaldalix.plugin.screenrecord") as Activity?
        if (activity != null) {
            ALogger.i(
                TAG, "romSize: " + getAvailableStorageMb() + " requestSize: " +
                        MIN_FREE_SPACE_MB
            )
            // Decided once at start; getAvailableStorageMb is read again for the log and the
            // check, so the three readings may differ slightly.
            val hasLargeFreeSpace =
                getAvailableStorageMb() > LARGE_FREE_SPACE_MB
            // Disk space is checked before state, so with 900 MB free the caller gets
            // diskSpaceNotEnough even while another recording is running.
            if (getAvailableStorageMb() < MIN_FREE_SPACE_MB) {
                callback.onResult(
                    null, RecordException(
                        RecordException.diskSpaceNotEnough,
                        "disk space not enough ( < 1GB)"
                    )
                )
                return
            }

            if (recorder != null) {
                callback.onResult(
                    null, RecordException(
                        RecordException.currentStateRecording,
                        "current state is recording. please stop first."
                    )
                )
                return
            }

            // The first error raised during recording; every raiser checks it is still null, so
            // later problems are ignored and the first one is reported.
            var wrapError: RecordException? =ZeusTransformUtils.preCheckCast(null, RecordException::class.java, "jaldalix.plugin.screenrecord") as RecordException?
            var recordDuration: Long = 0
            // This start's recorder, set once it is made; a later start replaces the field.
            var started: ScreenRecorder? = null

            // Decides in order: a stored error with no recorder error is reported alongside the
            // result (disk low at 30 s gives the result plus diskSpaceNotEnough); otherwise an
            // error-free result under 1000 ms becomes recordDurationTooShort with a null result;
            // otherwise the recorder's result and error pass through unchanged.
            val resultCallback: RecordCallback<RecordResult> = ZeusTransformUtils.preCheckCast(object : RecordCallback<RecordResult> {
                override fun onResult(result: RecordResult?, e: RecordException?) {
                    if ((ZeusTransformUtils.preCheckCast(wrapError, RecordException::class.java, "jaldalix.plugin.screenrecord") as RecordException?) != null && e == null) {
                        callback.onResult(result, ZeusTransformUtils.preCheckCast(wrapError, RecordException::class.java, "jaldalix.plugin.screenrecord") as RecordException?)
                    } else if (recordDuration < MIN_DURATION_MS
                        && e == null
                    ) {
                        callback.onResult(
                            null, RecordException(
                                RecordException.recordDurationTooShort,
                                "record duration too short： $recordDuration"
                            )
                        )
                    } else {
                        callback.onResult(result, e)
                    }
                    ALogger.i(TAG, "onResult reset record to null")
                    // Cleared after this recording's result so a new start is allowed; stopRecord may
                    // already have cleared it, and a later start's recorder and hook stay.
                    if (recorder == null || recorder === started) {
                        recorder = ZeusTransformUtils.preCheckCast(null, ScreenRecorder::class.java, "jaldalix.plugin.screenrecord") as ScreenRecorder?
                        onGameStopped = ZeusTransformUtils.preCheckCast(null, Function0::class.java, "jaldalix.plugin.screenrecord") as (() -> Unit)?
                    }
                }
            }, RecordCallback::class.java, "jaldalix.plugin.screenrecord") as RecordCallback<RecordResult>

            // Stores the error, then stops through stopRecord with a RecordCallbackDelegate
            // wrapping null, so the caller learns of the problem through resultCallback
            // substituting wrapError.
            val exceptHandle: (exception: RecordException) -> Unit = ZeusTransformUtils.preCheckCast({ exception: RecordException ->
                wrapError = exception
                stopRecord(ZeusTransformUtils.preCheckCast(RecordCallbackDelegate<Boolean?>(null), RecordCallback::class.java, "jaldalix.plugin.screenrecord") as RecordCallback<Boolean>)
            }, Function1::class.java, "jaldalix.plugin.screenrecord") as (RecordException) -> Unit

            // Each tick: the disk check runs only when 10 GB or less was free at start, so
            // starting with 5000 MB and later seeing 900 MB fails the recording; then the one-hour
            // check. Ticks after an error still update recordDuration and reach timer.
            val durationHandle: (duration: Long) -> Unit = ZeusTransformUtils.preCheckCast({ duration: Long ->
                if (!hasLargeFreeSpace && getAvailableStorageMb() < MIN_FREE_SPACE_MB && (ZeusTransformUtils.preCheckCast(wrapError, RecordException::class.java, "jaldalix.plugin.screenrecord") as RecordException?) == null) {
                    exceptHandle(
                        RecordException(
                            RecordException.diskSpaceNotEnough,
                            "disk space not enough ( < 1GB)"
                        )
                    )
                }
                if (duration >= MAX_DURATION_MS && (ZeusTransformUtils.preCheckCast(wrapError, RecordException::class.java, "jaldalix.plugin.screenrecord") as RecordException?) == null) {
                    exceptHandle(
                        RecordException(
                            RecordException.recordDurationTooLong, "over one hour"
                        )
                    )
                }
                ALogger.d(TAG, "record duration: $duration")
                recordDuration = duration
                timer(duration)
            }, Function1::class.java, "jaldalix.plugin.screenrecord") as (Long) -> Unit

            // Reads the same wrapError, so leaving the game page after an earlier error does not
            // replace that error.
            onGameStopped = ZeusTransformUtils.preCheckCast({
                if ((ZeusTransformUtils.preCheckCast(wrapError, RecordException::class.java, "jaldalix.plugin.screenrecord") as RecordException?) == null) {
                    exceptHandle(RecordException(RecordException.userExitGamePage, "GameActivity had stop"))
                }
            }, Function0::class.java, "jaldalix.plugin.screenrecord") as (() -> Unit)?

            recorder = ZeusTransformUtils.preCheckCast(ScreenRecorder.createRecorder(param).withTimer(durationHandle), ScreenRecorder::class.java, "jaldalix.plugin.screenrecord") as ScreenRecorder?
            started = recorder

            // The temp directory from RecordFileManageService is deleted on the disk IO executor,
            // and the recorder only starts after that delete returns.
            AppExecutors.getInstance().diskIO().execute(ZeusTransformUtils.preCheckCast(Runnable {
                val recordFileManageService = ZeusTransformUtils.preCheckCast(ServiceManager
                    .getService(RecordFileManageService::class.java), RecordFileManageService::class.java, "jaldalix.plugin.screenrecord") as RecordFileManageService
                val coreDataService: IService = ServiceManager.getService(ICoreDataService::class.java)
                val context = ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext((ZeusTransformUtils.preCheckCast(coreDataService, ICoreDataService::class.java, "jaldalix.plugin.screenrecord") as ICoreDataService)
                    .appContext, "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord") as Context
                FileUtils.deleteFile(
                    File(
                        recordFileManageService
                            .getTempDir(context)
                    )
                )

                // Back on the main thread. If stopRecord ran in between, this start's recorder is
                // gone: nothing starts, and the caller hears the result of a recording stopped at once.
                mainHandler.post(ZeusTransformUtils.preCheckCast(Runnable {
                    if (recorder !== started) {
                        // With no tick yet, recordDuration is 0, so this reports
                        // recordDurationTooShort; if exceptHandle caused the stop, the stored
                        // error is reported instead.
                        resultCallback.onResult(null, null)
                        return@Runnable
                    }
                    // The recorder is initialised with the game activity captured at startRecord,
                    // then started with resultCallback; its capture type is passed on afterwards,
                    // possibly null.
                    recorder?.onInit(ZeusTransformUtils.preCheckCast(activity, Context::class.java, "jaldalix.plugin.screenrecord") as Context)
                    recorder?.startRecord(activity, resultCallback)
                    StartRecordCallbackDelegate.setRealRecordCaptureType(recorder?.getCaptureType())
                }, Runnable::class.java, "jaldalix.plugin.screenrecord") as Runnable)
            }, Runnable::class.java, "jaldalix.plugin.screenrecord") as Runnable)
        } else {
            callback.onResult(
                null, RecordException(
                    RecordException.activityIsNull,
                    "activity is null"
                )
            )
        }
    }

    /**
     * True means the stop was handed to the recorder, not that recording ended; the recording's
     * outcome still arrives through the callback given to startRecord.
     */
    fun stopRecord(callback: RecordCallback<Boolean>) {
        val callback= ZeusTransformUtils.wrapperContextForParams(callback, RecordCallback::class.java, "jaldalix.plugin.screenrecord")as RecordCallback<Boolean>
        // This path also answers a second stop, including one from exceptHandle after the caller
        // already stopped.
        if (!isRecording) {
            ALogger.e(TAG, "current not recording, just skip")
            callback.onResult(
                false,
                RecordException(
                    RecordException.currentStateNotRecording,
                    "current not recording, just skip"
                )
            )
            return
        }

        val activity = ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(findGameActivity(), "jaldalix.plugin.screenrecord"), Activity::class.java, "jaldalix.plugin.screenrecord") as Activity?
        if (activity != null) {
            recorder?.stopRecord(activity)
            callback.onResult(true, null)
        } else {
            callback.onResult(
                false,
                RecordException(
                    RecordException.activityIsNull,
                    "activity is null"
                )
            )
            // Not stopped, so the recording is kept for a later stop.
            return
        }
        ALogger.i(TAG, "stop reset record to null")
        // Cleared once the stop was handed over, so isRecording is then false. onGameStopped is
        // left for the result callback to clear.
        recorder = ZeusTransformUtils.preCheckCast(null, ScreenRecorder::class.java, "jaldalix.plugin.screenrecord") as ScreenRecorder?
    }

    /**
     * Asks ICoreDataService on every call, so each caller gets the game activity current at that
     * moment, or null when there is none.
     */
    private fun findGameActivity(): Activity? {
        val service: IService = ServiceManager.getService(ICoreDataService::class.java)
        return ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext((ZeusTransformUtils.preCheckCast(service, ICoreDataService::class.java, "jaldalix.plugin.screenrecord") as ICoreDataService)
            .gameActivity, "jaldalix.plugin.screenrecord"), Activity::class.java, "jaldalix.plugin.screenrecord") as Activity?
    }
}
