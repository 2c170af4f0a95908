/*
 * Records the device screen through Android's MediaProjection, with a bound ScreenCaptureService
 * doing the encoding. onInit starts and binds that service, and onServiceConnected sends it the
 * video size, density and output path. startRecord asks for screen-capture consent through a
 * headless fragment, turns the result into a MediaProjection, checks the audio permission and then
 * starts the service. The service's completion callback returns the file path with its duration.
 * startTime is shared between startRecord, the completion callback and getRecordDuration, and
 * stopRecord stops the service and unbinds from it.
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

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.common.host.framework.permission.IPermissionReqListener
import com.bytedance.ttgame.tob.common.host.framework.permission.PermissionController
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.MediaProjectData
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.PermissionFragment
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureService
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService

import android.support.v4.content.ContextCompat

import java.io.File
import kotlin.math.max
import kotlin.math.min

class SystemScreenRecorder(private val param: RecordParam) : ScreenRecorder {

    /**
     * Set only in onServiceConnected, so every call made through it is skipped until the bind that
     * onInit requested has completed.
     */
    private var captureService: ScreenCaptureService? = null

    /**
     * Wall-clock start in milliseconds while a recording runs; it is null before the first start
     * and after the service reports completion.
     */
    private var startTime: Long? = null

    /**
     * Kept from onInit so that stopRecord can stop the same service it started.
     */
    private var serviceIntent: Intent? = null


    private val serviceConnection = object : ServiceConnection {
        // Runs once the bind from onInit completes; it configures the service before any recording
        // can start.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            ALogger.i(TAG, "onServiceConnected")
            // The size comes from the game activity's default display, not from the activity later
            // passed to startRecord.
            val metrics = DisplayMetrics()
            homeActivity.windowManager.defaultDisplay.getMetrics(metrics)
            captureService = (service as ScreenCaptureService.ScreenCaptureBinder).recordService
            val widthPixels = metrics.widthPixels
            val heightPixels = metrics.heightPixels
            // calculateSize already orients its result to the screen; the max/min below also force
            // the longer side onto the screen's longer axis, and a square screen gets min first.
            val result = calculateSize(widthPixels, heightPixels, param.quality)
            // Output goes to the temp directory under a freshly generated name based on
            // "system-capture", so every connection gets its own file path.
            captureService?.setConfig(
                if (metrics.widthPixels > metrics.heightPixels) max(
                    result.first,
                    result.second
                ) else min(result.first, result.second), if (metrics.widthPixels > metrics.heightPixels) min(
                    result.first,
                    result.second
                ) else max(result.first, result.second),
                metrics.densityDpi,
                File(
                    fileManager.getTempDir(homeActivity),
                    fileManager.generateFileName("system-capture")
                ).absolutePath
            )
        }

        override fun onServiceDisconnected(name: ComponentName) {
            ALogger.i(TAG, "onServiceDisconnected")
        }
    }

    /**
     * Looked up again on each access rather than cached, so it always reflects the activity that
     * the core data service holds at that moment.
     */
    private val homeActivity: Activity
        get() = ServiceManager.getService(ICoreDataService::class.java).gameActivity

    private val fileManager: RecordFileManageService
        get() = ServiceManager.getService(RecordFileManageService::class.java)

    companion object {
        private const val TAG = "Record.SystemRecorder"
        // Target length in pixels of the video's shorter side for each quality level; any quality
        // other than HIGH or MEDIUM falls to LOW_SIDE.
        private const val HIGH_SIDE = 720

        private const val MEDIUM_SIDE = 540

        private const val LOW_SIDE = 360

        /**
         * 计算录屏分辨率
         * 采用等比缩放，以相对短边为标准，视频的短边和长边的尺寸比例和屏幕相同
         */
        fun calculateSize(
            screenWidth: Int,
            screenHeight: Int,
            quality: RecordQuality
        ): Pair<Int, Int> {

            // Portrait 1080x1920 at MEDIUM: minEdge 540, zoom 540/1080 = 0.5, height 1920*0.5 =
            // 960, width 540, giving (540, 960).
            val minEdge = when (quality) {
                RecordQuality.HIGH -> HIGH_SIDE
                RecordQuality.MEDIUM -> MEDIUM_SIDE
                else -> LOW_SIDE
            }
            // The scale always comes from the screen's shorter side; a square screen takes the
            // else branch and scales by height.
            val zoomFactor = if (screenWidth < screenHeight) {
                minEdge / screenWidth.toDouble()
            } else {
                minEdge / screenHeight.toDouble()
            }
            // A square screen also takes the scaled branch here, so 1000x1000 at HIGH gives
            // 1000*0.72 = 720 on both sides.
            val finalHeight = if (screenHeight >= screenWidth) {
                (screenHeight * zoomFactor).toInt()
            } else {
                minEdge
            }
            // toInt truncates, so the scaled side can come out a pixel short when the product is
            // not exact.
            val finalWidth = if (screenWidth < screenHeight) {
                minEdge
            } else {
                (screenWidth * zoomFactor).toInt()
            }
            // Width comes first, matching how onServiceConnected reads result.first and
            // result.second.
            return finalWidth to finalHeight
        }

        // Reuses the fragment already attached under its tag, so repeated requests never stack up
        // duplicate fragments.
        private fun getFallbackFragment(activity: Activity): MediaProjectionFragment {
            val fragmentManager = activity.fragmentManager
            var projectionFragment =
                (fragmentManager.findFragmentByTag("osdk_screen_capture_permission_fragment_v2")) as MediaProjectionFragment?
            if (projectionFragment == null) {
                // Each fragment class gets its own tag, so the cast on lookup always meets the
                // class that was added under that tag.
                projectionFragment = MediaProjectionFragment()
                fragmentManager
                    .beginTransaction()
                    .add(projectionFragment, "osdk_screen_capture_permission_fragment_v2")
                    .commitAllowingStateLoss()
                // Runs the add at once so the fragment is attached before requestMediaProjection
                // is called on it.
                fragmentManager.executePendingTransactions()
            }
            // Returns a fragment that is attached either way, whether it was found or newly added.
            return projectionFragment
        }

        // Same find-or-add pattern as getFallbackFragment, but for PermissionFragment under its
        // own tag.
        private fun getPermissionFragment(activity: Activity): PermissionFragment {
            val fragmentManager = activity.fragmentManager
            var projectionFragment =
                (fragmentManager.findFragmentByTag("osdk_screen_capture_permission_fragment")) as PermissionFragment?
            if (projectionFragment == null) {
                projectionFragment = PermissionFragment()
                fragmentManager
                    .beginTransaction()
                    .add(projectionFragment, "osdk_screen_capture_permission_fragment")
                    .commitAllowingStateLoss()
                fragmentManager.executePendingTransactions()
            }
            return projectionFragment
        }

        // Turns either fragment's result into a MediaProjectDataWrap, so callers deal with a
        // single result type.
        fun requestProjection(activity: Activity, captureIntent: Intent, callback: RecordCallback<MediaProjectDataWrap>) {
            // A destroyed activity or fragment manager cannot host the fragment, so the else
            // branch reports an error at once.
            if (!activity.isDestroyed && !activity.fragmentManager.isDestroyed) {
                try {
                    // Probes for PermissionFragment by name; if it is absent, the throw moves the
                    // request to the fallback fragment.
                    Class.forName("com.bytedance.ttgame.tob.optional.screenrecord.api.internal.PermissionFragment")
                    // Any Throwable thrown while getting or calling this fragment also lands in
                    // the catch below and retries with the fallback.
                    getPermissionFragment(activity).requestMediaProjection(captureIntent, object : RecordCallback<MediaProjectData> {
                        override fun onResult(data: MediaProjectData?, e: RecordException?) {
                            if (e != null) {
                                callback.onResult(null, e)
                            } else {
                                // Missing data becomes codes of 0 and a null intent, which
                                // startRecord then rejects as otherSystemError.
                                callback.onResult(MediaProjectDataWrap(
                                    data?.requestCode ?: 0,
                                    data?.resultCode ?: 0,
                                    data?.intent
                                ), null)
                            }
                        }
                    })
                } catch (e: Throwable) {
                    // 找不到 PermissionFragment 时改用备用 Fragment 申请录屏
                    ALogger.i(TAG, "can't find class PermissionFragment", e)
                    // The fallback path keeps the same mapping and reports through the same caller
                    // callback as the primary path.
                    getFallbackFragment(activity).requestMediaProjection(captureIntent, object : RecordCallback<jaldalix.optional.screenrecord.MediaProjectData> {
                        override fun onResult(data: jaldalix.optional.screenrecord.MediaProjectData?, e: RecordException?) {
                            if (e != null) {
                                callback.onResult(null, e)
                            } else {
                                callback.onResult(MediaProjectDataWrap(
                                    data?.requestCode ?: 0,
                                    data?.resultCode ?: 0,
                                    data?.intent
                                ), null)
                            }
                        }
                    })
                }
            } else {
                ALogger.e(
                    TAG,
                    "activity is destroyed: ${activity.isDestroyed}, fragmentManager is destroyed: ${activity.fragmentManager.isDestroyed}"
                )
                // Reported under userRejectMediaProjection with a code of -1.
                callback.onResult(
                    null,
                    RecordException(
                        RecordException.userRejectMediaProjection,
                        -1,
                        "homeActivity is Destroy?"
                    )
                )
            }
        }
    }

    /**
     * Must run before startRecord: recording only works once captureService has been set by the
     * connection this starts.
     */
    override fun onInit(context: Context) {
        val serviceIntent = Intent(context, ScreenCaptureService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
        // BIND_AUTO_CREATE creates the service if it is not already running; captureService is
        // filled in asynchronously later.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)

        this.serviceIntent = serviceIntent
    }

    /**
     * Reports its result through callback, with an error when any step fails or a RecordResult
     * holding the path and duration when the service finishes.
     */
    override fun startRecord(activity: Activity, callback: RecordCallback<RecordResult>) {
        val projectionManager =
            activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // This intent brings up the system consent screen that the fragment launches.
        val captureIntent = projectionManager.createScreenCaptureIntent()
        requestProjection(activity, captureIntent, object :
            RecordCallback<MediaProjectDataWrap> {
            override fun onResult(data: MediaProjectDataWrap?, e: RecordException?) {
                if (e != null) {
                    callback.onResult(null, e)
                } else {
                    // These are null only when data itself is null; an error that is non-null
                    // always returns before this point.
                    val resultCode = data?.resultCode
                    val captureData = data?.intent
                    if (resultCode == null || captureData == null) {
                        callback.onResult(
                            null,
                            RecordException(RecordException.otherSystemError, "other exception")
                        )
                        return
                    }
                    // getMediaProjection may throw; any Throwable is treated the same as a null
                    // result.
                    val mediaProjection = try {
                        projectionManager.getMediaProjection(resultCode, captureData)
                    } catch (thr: Throwable) {
                        null
                    }
                    if (mediaProjection == null) {
                        callback.onResult(
                            null,
                            RecordException(RecordException.otherSystemError, "can't get MediaProjection")
                        )
                        return
                    }

                    // POST_NOTIFICATIONS is added only when both the app's target SDK and the
                    // device are at API 33 or later.
                    val permissions = if (activity.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ) {
                        arrayOf(
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.POST_NOTIFICATIONS
                        )
                    } else {
                        arrayOf(Manifest.permission.RECORD_AUDIO)
                    }
                    PermissionController.checkPermission(
                        activity,
                        permissions,
                        object : IPermissionReqListener {
                            // Ignores allGranted and rechecks only RECORD_AUDIO, so a denied
                            // notification permission does not block recording.
                            override fun onPermissionRequest(
                                allGranted: Boolean,
                                permissions: Array<out String>,
                                grantResults: IntArray
                            ) {
                                // Stays false if checkSelfPermission throws, and that case is
                                // reported as a rejection of audio recording.
                                var hasPermission = false
                                try {
                                    hasPermission = ContextCompat.checkSelfPermission(
                                        activity,
                                        Manifest.permission.RECORD_AUDIO
                                    ) == PackageManager.PERMISSION_GRANTED
                                    ALogger.i(TAG, "checkSelfPermission hasPermission:$hasPermission")
                                } catch (e: Exception) {
                                    ALogger.e(TAG, "checkSelfPermission:", e)
                                }

                                if (hasPermission) {
                                    // The projection has to reach the service before startRecord,
                                    // which records from it.
                                    captureService?.setMediaProject(mediaProjection)
                                    captureService?.startRecord(object : RecordCallback<String> {
                                        override fun onResult(result: String?, e: RecordException?) {
                                            // A null path with no error still goes to the caller,
                                            // with both arguments null.
                                            if (e != null || result == null) {
                                                callback.onResult(null, e)
                                            } else {
                                                // The duration is read from the finished file
                                                // asynchronously, and the caller is called back only
                                                // after it has loaded.
                                                VideoUtils.loadDurationAsync(
                                                    File(result),
                                                    object : VideoUtils.ResultCallback<Long> {
                                                        override fun onResult(value: Long) {
                                                            callback.onResult(
                                                                RecordResult(result, value),
                                                                null
                                                            )
                                                        }
                                                    })
                                            }
                                            // Clears the start time whether the recording finished
                                            // or failed, so getRecordDuration goes back to 0.
                                            startTime = null
                                        }
                                    })
                                    // Set after the start request, and before the completion
                                    // callback has a chance to clear it.
                                    startTime = System.currentTimeMillis()
                                    ALogger.i(TAG, "start record time: $startTime")
                                } else {
                                    callback.onResult(
                                        null,
                                        RecordException(RecordException.userRejectRecordAudio, "not audio record permission")
                                    )
                                }
                            }
                        })
                }
            }
        })
    }


    /**
     * Stops the active recording first; the service then delivers its result through the callback
     * that startRecord registered.
     */
    override fun stopRecord(activity: Activity) {
        captureService?.stopRecord()
        // runCatching swallows any failure from unbinding or stopping, so stopRecord itself never
        // throws from these calls.
        kotlin.runCatching {
            activity.unbindService(serviceConnection)
            if (serviceIntent != null) {
                activity.stopService(serviceIntent)
            }
        }
    }

    /**
     * Reports the time since startTime; for example, a start at 10,000 ms and a call at 12,500 ms
     * give 2,500.
     */
    override fun getRecordDuration(): Long {
        return if (startTime != null) {
            System.currentTimeMillis() - startTime!!
        } else {
            0
        }
    }

    override fun getCaptureType(): RecordCaptureType {
        return RecordCaptureType.AndroidScreenCapture
    }

    /**
     * Holds the fields shared by both fragments' result types, so one callback type can carry
     * either.
     */
    data class MediaProjectDataWrap(val requestCode: Int, val resultCode: Int, val intent: Intent?)
}
