/*
 * Connects a ScreenCaptureServiceV2 to the screen recorder. When a start intent arrives, it puts
 * the service in the foreground with a notification and reads the projection result and recording
 * extras. It then gets a MediaProjection and sets up a CaptureHandler, which reports results
 * through service.onResult. The handler is stored on the service, and a later stop intent uses
 * that stored handler to stop, so a start must come before any stop. The show and hide calls share
 * one channel and one notification ID.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Looper

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.RecordHandler
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureServiceV2
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenRecordProxyService

import android.support.v4.app.NotificationCompat
import jaldalix.optional.screenrecord.CaptureHandler
import jaldalix.optional.screenrecord.SystemScreenRecorderV2
import jaldalix.optional.screenrecord.getErrorMessageRes
import jaldalix.plugin.screenrecord.R

class ScreenRecordProxyServiceImpl : ScreenRecordProxyService {
    companion object {
        private const val TAG = "Record.ProxyService"

        // 通知常量
        private const val CHANNEL = "Record.ScreenCaptureService.Channel"
        /**
         * Both startForeground and cancel in hideNotification use this ID, so hiding removes the
         * notification that showing posted.
         */
        private const val NOTIFICATION_ID = 1001
    }

    /**
     * A null exception gives the literal "NULL". Otherwise the text comes from the exception's
     * resource ID, read through the app context from ICoreDataService, so the caller needs no
     * context.
     */
    override fun formatException(exception: RecordException?): String {
        if (exception == null) return "NULL"
        val coreDataService: ICoreDataService = ServiceManager.getService(ICoreDataService::class.java)
        val ctx = coreDataService.appContext
        val messageRes = exception.getErrorMessageRes()
        return ctx.resources.getText(messageRes).toString()
    }

    /**
     * Each call returns a new CaptureHandler bound to the given looper. onStartCommand calls this
     * once for each start intent.
     */
    override fun createRecordHandler(looper: Looper): RecordHandler {
        return CaptureHandler(looper)
    }

    override fun showNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val targetSdkVersion = context.applicationContext.applicationInfo.targetSdkVersion
        // The foreground type is passed only when both the app's target SDK and the device are at
        // Q or higher. If the context is not a Service, the safe cast gives null and nothing is
        // started.
        if (targetSdkVersion >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (context as? Service)?.startForeground(
                NOTIFICATION_ID,
                buildNotification(context, notificationManager),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            )
        } else {
            (context as? Service)?.startForeground(NOTIFICATION_ID, buildNotification(context, notificationManager))
        }
    }

    override fun hideNotification(context: Context) {
        // The flag form of stopForeground is used only from N upward. On every level, the cancel
        // below still removes the notification by its ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            (context as? Service)?.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        }
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.cancel(NOTIFICATION_ID)
    }

    override fun onStartCommand(
        service: ScreenCaptureServiceV2,
        intent: Intent,
        flags: Int,
        startId: Int
    ) {
        // The action is only logged; which branch runs is decided by the SystemScreenRecorderV2
        // checks.
        val action = intent.getStringExtra("extra_action")
        ALogger.i(TAG, "onStartCommand action: $action")
        when {
            SystemScreenRecorderV2.isStartIntent(intent) -> {

                // This runs before getMediaProjection, so the service is already in the foreground
                // when the projection is requested.
                showNotification(service)
                // A missing code reads as 0 and fails the check below. A missing width or height
                // becomes -1 and is passed to setConfig unchanged, and a missing path becomes
                // empty.
                val recordCode = intent.getIntExtra("extra_media_projection_code", 0)
                val recordIntent = intent.getParcelableExtra<Intent>("extra_media_projection_intent")

                val recordWidth = intent.getIntExtra("extra_args_record_width", -1)
                val recordHeight = intent.getIntExtra("extra_args_record_height", -1)
                val filePath = intent.getStringExtra("extra_args_record_file_path") ?: ""
                // If the code or intent is missing, this branch only logs. The notification stays
                // up and service.onResult is not called.
                if (recordCode != 0 && recordIntent != null) {
                    try {
                        // If the cast fails, the let block is skipped and nothing is reported.
                        val mediaProjectionManager = service.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
                        mediaProjectionManager?.let { projectionManager ->
                            val mediaProjection: MediaProjection = projectionManager.getMediaProjection(recordCode, recordIntent)
                            // Density is taken from the system display metrics, not from the
                            // service's own resources.
                            val dpi = Resources.getSystem().displayMetrics.densityDpi
                            // The handler runs on the service's thread looper when there is one,
                            // and falls back to the main looper otherwise.
                            val looper = service.getThreadHandler()?.looper ?: Looper.getMainLooper()

                            // The steps run in order: config, then projection, then start. The
                            // handler is stored on the service afterwards so that a stop intent
                            // can find it.
                            createRecordHandler(looper).apply {
                                setConfig(recordWidth, recordHeight, dpi, filePath)
                                setMediaProject(mediaProjection)
                                startRecorder(object : RecordCallback<String> {
                                    override fun onResult(path: String?, e: RecordException?) {
                                        service.onResult(path, e)
                                    }
                                })
                                service.setHandler(this)
                            }
                        }
                    } catch (e: RuntimeException) {
                        service.onResult(null, RecordException(RecordException.otherSystemError, e.toString()))
                    }
                } else {
                    ALogger.e(TAG, "mediaProjection code: $recordCode, intent: $recordIntent")
                }
            }
            SystemScreenRecorderV2.isStopIntent(intent) -> {
                // If no handler was stored, for example a stop with no earlier start, only an
                // error is logged.
                service.getHandler()?.stopRecord() ?: ALogger.e(TAG, "handler == null")
            }
        }
    }

    private fun buildNotification(
        context: Context,
        notificationManager: NotificationManager
    ): Notification {
        // Android 26 版本以上需要注册 channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when it does not exist yet; an existing channel is left
            // as it is.
            if (notificationManager.getNotificationChannel(CHANNEL) == null) {
                val channel = NotificationChannel(
                    CHANNEL,
                    context.getString(R.string.recording),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.enableVibration(false)
                notificationManager.createNotificationChannel(channel)
            }
        }
        // An empty Intent with request code 0 backs the content PendingIntent. FLAG_IMMUTABLE is
        // required when targeting Android 12 or later.
        val launchIntent = Intent()
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The builder uses the CHANNEL ID, which is registered above on O and later.
        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL)
            .setContentTitle(context.getString(R.string.recording))
            .setSmallIcon(R.drawable.record_notification_icon)
            .setOngoing(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(contentIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setOngoing(true)
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        return notificationBuilder.build()
    }
}
