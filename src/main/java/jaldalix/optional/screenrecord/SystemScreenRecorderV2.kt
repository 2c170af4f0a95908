/*
 * Runs a screen recording through the platform media projection API and a separate capture
 * service. startRecord chains three asynchronous steps: it asks the user for projection consent
 * through SystemScreenRecorder.requestProjection, then requests audio permission (plus
 * notification permission on API 33+), then starts and binds ScreenCaptureServiceV2 with an intent
 * that carries the consent result, the capture size and the output path. Once the service is
 * bound, a result handler is registered on its binder; when the service reports back, the handler
 * delivers a RecordResult or an error to the caller, unbinds, and stops the service. stopRecord
 * only sends a stop-action intent to the same service, so its outcome also arrives through that
 * handler. The fields serviceConnection and startTime carry state from startRecord's nested
 * callbacks to later calls.
 */
package jaldalix.optional.screenrecord

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.common.host.framework.permission.IPermissionReqListener
import com.bytedance.ttgame.tob.common.host.framework.permission.PermissionController
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureServiceV2
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService
import com.volcengine.zeus.transform.ZeusTransformUtils
import android.support.v4.content.ContextCompat
import java.io.File

/**
 * One RecordParam is used for every start, and its quality decides the capture size computed in
 * buildStartIntent.
 */
class SystemScreenRecorderV2(private val param: RecordParam) : ScreenRecorder {
    /**
     * Stays null until a recording starts with audio permission granted. The result handler reads
     * it to unbind and unbinds only when it is non-null.
     */
    private var serviceConnection: ServiceConnection? = null
    /**
     * Set only once audio permission is confirmed. getRecordDuration measures from this value and
     * returns 0 while it is null.
     */
    private var startTime: Long? = null

    /**
     * Only wraps the context and logs; no state is kept.
     */
    override fun onInit(context: Context) {
        ZeusTransformUtils.wrapperContextForParams(context, Context::class.java, "jaldalix.plugin.screenrecord")
        ALogger.i(TAG, "onInit")
    }

    /**
     * Any failure along the chain reaches the caller's callback as a null result with an
     * exception. On success, the callback fires only after the service reports a finished
     * recording.
     */
    override fun startRecord(activity: Activity, callback: RecordCallback<RecordResult>) {
        val activityTarget = ZeusTransformUtils.wrapperContextForParams(activity, Activity::class.java,
                "jaldalix.plugin.screenrecord") as Activity
        val callbackTarget = ZeusTransformUtils.wrapperContextForParams(callback, RecordCallback::class.java,
                "jaldalix.plugin.screenrecord") as RecordCallback<RecordResult>
        // requestProjection shows this consent intent and reports either a MediaProjectDataWrap
        // holding the result code and data intent, or an error.
        val manager = activityTarget.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val captureIntent = manager.createScreenCaptureIntent()
        SystemScreenRecorder.requestProjection(activityTarget, captureIntent, ZeusTransformUtils.preCheckCast(object : RecordCallback<SystemScreenRecorder.MediaProjectDataWrap> {
            private val recordCallback = ZeusTransformUtils.wrapperContextForParams(callbackTarget, RecordCallback::class.java,
                    "jaldalix.plugin.screenrecord") as RecordCallback<RecordResult>
            private val recordActivity = ZeusTransformUtils.wrapperContextForParams(activityTarget, Activity::class.java,
                    "jaldalix.plugin.screenrecord") as Activity
            override fun onResult(data: SystemScreenRecorder.MediaProjectDataWrap?, error: RecordException?) {
                // When projection is refused or fails, the error is forwarded unchanged, and no
                // permission is requested and no service is started.
                if (error != null) {
                    recordCallback.onResult(null, error)
                } else {
                    // Notification permission is added only when both the app's target SDK and the
                    // running device are at API 33 or higher. For example, an app targeting 33 on
                    // a device running 32 asks only for RECORD_AUDIO.
                    val permission = if (recordActivity.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ) {
                        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        arrayOf(Manifest.permission.RECORD_AUDIO)
                    }
                    PermissionController.checkPermission(recordActivity, permission, ZeusTransformUtils.preCheckCast(object : IPermissionReqListener {
                        override fun onPermissionRequest(allGranted: Boolean, permission: Array<out String>, grantResults: IntArray) {
                            // The allGranted flag is ignored. The decision re-checks RECORD_AUDIO
                            // alone, so a denied notification permission does not stop the
                            // recording. Any exception during the check counts as not granted.
                            val hasPermission = try {
                                val result = ContextCompat.checkSelfPermission(ZeusTransformUtils.preCheckCast(recordActivity,
                                        Context::class.java, "jaldalix.plugin.screenrecord") as Context,
                                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                                ALogger.i(TAG, "checkSelfPermission hasPermission:$result")
                                result
                            } catch (e: Exception) {
                                ALogger.e(TAG, "checkSelfPermission:", e)
                                false
                            }

                            // startTime is taken before the service is started, so the reported
                            // duration includes the service's startup time.
                            if (hasPermission) {
                                startTime = System.currentTimeMillis()
                                val conn = object : ServiceConnection {
                                    override fun onServiceConnected(name: ComponentName, service: IBinder) {
                                        val serBinder = ZeusTransformUtils.wrapperContextForParams(service, IBinder::class.java,
                                                "jaldalix.plugin.screenrecord") as IBinder
                                        ALogger.i(TAG, "onServiceConnected")
                                        // Only a ScreenRecorderBinder gets the result handler. Any
                                        // other binder is just logged, and the caller's callback
                                        // is not invoked from here.
                                        if (ZeusTransformUtils.instanceOf(serBinder, ScreenCaptureServiceV2.ScreenRecorderBinder::class.java)) {
                                            (ZeusTransformUtils.preCheckCast(serBinder, ScreenCaptureServiceV2.ScreenRecorderBinder::class.java,
                                                    "jaldalix.plugin.screenrecord") as ScreenCaptureServiceV2.ScreenRecorderBinder)
                                                    .register(ZeusTransformUtils.preCheckCast(object : ScreenCaptureServiceV2.HandlerRecordResult {
                                                override fun onResult(v: ScreenCaptureServiceV2, path: String?, e: RecordException?) {
                                                    val captureService = ZeusTransformUtils.wrapperContextForParams(v,
                                                            ScreenCaptureServiceV2::class.java, "jaldalix.plugin.screenrecord") as ScreenCaptureServiceV2
                                                    // Success needs a non-null path and a null error.
                                                    // The result pairs the path with the duration that
                                                    // VideoUtils reads from that file.
                                                    if (path != null && e == null) {
                                                        VideoUtils.loadDurationAsync(File(path), ZeusTransformUtils.preCheckCast(object : VideoUtils.ResultCallback<Long> {
                                                            override fun onResult(durationMs: Long) {
                                                                recordCallback.onResult(RecordResult(path, durationMs), null)
                                                            }
                                                        }, VideoUtils.ResultCallback::class.java,
                                                                "jaldalix.plugin.screenrecord") as VideoUtils.ResultCallback<Long>)
                                                    } else {
                                                        recordCallback.onResult(null, e)
                                                    }
                                                    // This reads the field rather than the local conn
                                                    // because the field is what startRecord assigned
                                                    // after bindService.
                                                    val conn = serviceConnection
                                                    if (conn != null) {
                                                        ZeusTransformUtils.unbindService(recordActivity, conn, "jaldalix.plugin.screenrecord")
                                                    }
                                                    // The connection is released first. Then the
                                                    // foreground state is dropped, with its notification
                                                    // removed, and the service stops itself.
                                                    captureService.stopForeground(true)
                                                    captureService.stopSelf()
                                                }
                                            }, ScreenCaptureServiceV2.HandlerRecordResult::class.java,
                                                    "jaldalix.plugin.screenrecord") as ScreenCaptureServiceV2.HandlerRecordResult)
                                        } else {
                                            ALogger.e(TAG, "unknown binder")
                                        }
                                    }

                                    // A disconnect is only logged; serviceConnection keeps its
                                    // value.
                                    override fun onServiceDisconnected(name: ComponentName?) {
                                        ALogger.i(TAG, "onServiceDisconnected")
                                    }
                                }
                                // If the projection data is null, buildStartIntent writes 0 as the
                                // result code and a null intent.
                                val intent = buildStartIntent(recordActivity, param, data?.resultCode, data?.intent)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    ZeusTransformUtils.startService(recordActivity, intent, "jaldalix.plugin.screenrecord")
                                } else {
                                    ZeusTransformUtils.startService(recordActivity, intent, "jaldalix.plugin.screenrecord")
                                }
                                // The same intent both starts the service and binds to it. Binding
                                // is what exposes the binder used above to register the result
                                // handler, and BIND_AUTO_CREATE creates the service if it is not
                                // running.
                                ZeusTransformUtils.bindService(recordActivity, intent, ZeusTransformUtils.preCheckCast(conn,
                                        ServiceConnection::class.java, "jaldalix.plugin.screenrecord") as ServiceConnection,
                                        Context.BIND_AUTO_CREATE, "jaldalix.plugin.screenrecord")
                                // Assigned right after the bind call so the result handler can
                                // unbind later.
                                serviceConnection = ZeusTransformUtils.preCheckCast(conn, ServiceConnection::class.java,
                                        "jaldalix.plugin.screenrecord") as ServiceConnection
                            } else {
                                // Without RECORD_AUDIO the flow ends with userRejectRecordAudio,
                                // no service is started, and startTime is left as it was.
                                recordCallback.onResult(null, RecordException(RecordException.userRejectRecordAudio,
                                        "not audio record permission"))
                            }
                        }
                    }, IPermissionReqListener::class.java, "jaldalix.plugin.screenrecord") as IPermissionReqListener)
                }
            }
        }, RecordCallback::class.java, "jaldalix.plugin.screenrecord") as RecordCallback<SystemScreenRecorder.MediaProjectDataWrap>)
    }

    /**
     * No state is changed and nothing is unbound here. The stop action is delivered as a fresh
     * start command to the service, and the finished file comes back through the handler
     * registered in startRecord.
     */
    override fun stopRecord(activity: Activity) {
        val activityTarget = ZeusTransformUtils.wrapperContextForParams(activity, Activity::class.java,
                "jaldalix.plugin.screenrecord") as Activity
        val intent = buildStopIntent(ZeusTransformUtils.preCheckCast(activityTarget, Context::class.java,
                "jaldalix.plugin.screenrecord") as Context)
        ZeusTransformUtils.startService(activityTarget, intent, "jaldalix.plugin.screenrecord")
    }

    /**
     * Returns milliseconds since the last permitted start. For example, with startTime 1000 and a
     * current time of 4500, the result is 3500.
     */
    override fun getRecordDuration(): Long {
        startTime?.let {
            return System.currentTimeMillis() - it
        }
        return 0
    }

    /**
     * Always reports the platform screen-capture type for this recorder.
     */
    override fun getCaptureType(): RecordCaptureType {
        return RecordCaptureType.AndroidScreenCapture
    }

    /**
     * The extra keys are public so the capture service can read them, while the action values are
     * private and are matched only through isStartIntent and isStopIntent.
     */
    companion object IntentFactory {
        const val EXTRA_ACTION = "extra_action"
        const val EXTRA_MEDIA_PROJECTION_CODE = "extra_media_projection_code"
        const val EXTRA_MEDIA_PROJECTION_INTENT = "extra_media_projection_intent"
        const val EXTRA_ARGS_RECORD_WIDTH = "extra_args_record_width"
        const val EXTRA_ARGS_RECORD_HEIGHT = "extra_args_record_height"
        const val EXTRA_ARGS_RECORD_FILE_PATH = "extra_args_record_file_path"
        private const val ACTION_START = "action_start"
        private const val ACTION_STOP = "action_stop"
        private const val TAG = "Record.SystemRecoderV2"

        /**
         * Builds an explicit intent that targets ScreenCaptureServiceV2; both the start and stop
         * intents are built on it.
         */
        private fun buildBaseIntent(context: Context): Intent {
            val contextTarget = ZeusTransformUtils.wrapperContextForParams(context, Context::class.java,
                    "jaldalix.plugin.screenrecord") as Context
            return Intent(contextTarget, ScreenCaptureServiceV2::class.java)
        }

        private fun buildStartIntent(activity: Activity, param: RecordParam,
                resultCode: Int?, data: Intent?): Intent {
            val activityTarget = ZeusTransformUtils.wrapperContextForParams(activity, Activity::class.java,
                    "jaldalix.plugin.screenrecord") as Activity
            // The default display's pixel size is passed to calculateSize, which uses
            // param.quality to return a width and height pair; first becomes the width extra and
            // second the height extra.
            val metrics = DisplayMetrics()
            activityTarget.windowManager.defaultDisplay.getMetrics(metrics)
            val captureScreenSize = SystemScreenRecorder
                .calculateSize(metrics.widthPixels, metrics.heightPixels, param.quality)
            // The output path is the file manager's temp directory combined with a generated name
            // built from the "system-capture" prefix.
            val fileManager = ZeusTransformUtils.preCheckCast(ServiceManager.getService(RecordFileManageService::class.java),
                    RecordFileManageService::class.java, "jaldalix.plugin.screenrecord") as RecordFileManageService?
            val intent = buildBaseIntent(ZeusTransformUtils.preCheckCast(activityTarget, Context::class.java,
                    "jaldalix.plugin.screenrecord") as Context)
            intent.putExtra(EXTRA_ACTION, ACTION_START)
            // Falls back to 0 when no projection result code was supplied.
            intent.putExtra(EXTRA_MEDIA_PROJECTION_CODE, resultCode ?: 0)
            intent.putExtra(EXTRA_MEDIA_PROJECTION_INTENT, data)
            intent.putExtra(EXTRA_ARGS_RECORD_WIDTH,
                    captureScreenSize.first)
            intent.putExtra(EXTRA_ARGS_RECORD_HEIGHT,
                    captureScreenSize.second)
            intent.putExtra(EXTRA_ARGS_RECORD_FILE_PATH,
                    File(fileManager!!.getTempDir(ZeusTransformUtils.preCheckCast(activityTarget, Context::class.java,
                            "jaldalix.plugin.screenrecord") as Context),
                            fileManager.generateFileName("system-capture")).absolutePath)
            return intent
        }

        /**
         * Returns false when the action extra is missing or holds any value other than the start
         * action.
         */
        fun isStartIntent(i: Intent): Boolean {
            return i.hasExtra(EXTRA_ACTION)
                    && ACTION_START == i.getStringExtra(EXTRA_ACTION)
        }

        private fun buildStopIntent(context: Context): Intent {
            val contextTarget = ZeusTransformUtils.wrapperContextForParams(context, Context::class.java,
                    "jaldalix.plugin.screenrecord") as Context
            val intent = buildBaseIntent(contextTarget)
            intent.putExtra(EXTRA_ACTION, ACTION_STOP)
            return intent
        }

        /**
         * Returns false when the action extra is missing or holds any value other than the stop
         * action.
         */
        fun isStopIntent(i: Intent): Boolean {
            return i.hasExtra(EXTRA_ACTION)
                    && ACTION_STOP == i.getStringExtra(EXTRA_ACTION)
        }
    }
}
