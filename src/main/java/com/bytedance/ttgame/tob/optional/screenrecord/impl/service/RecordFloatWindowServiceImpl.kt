/*
 * Shows and hides a recording bubble and a result view, each tied to the activity it was built on.
 * At most one of each is held. onInit registers application-wide activity callbacks that close
 * either window when its activity is destroyed, so this cleanup depends on onInit having run.
 * showRecordBubble keeps an existing bubble and only swaps its callback, while showSaveWindow
 * replaces any existing view.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.service

import android.app.Activity
import android.app.Application
import android.content.Context

import com.bytedance.ttgame.tob.common.host.base.api.service.AbsLifecycleService
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.common.host.framework.lifecycle.ActivityLifecycleStubCallbacks
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFloatWindowService

import jaldalix.optional.screenrecord.RecordBubbleWindow
import jaldalix.optional.screenrecord.RecordResultView

class RecordFloatWindowServiceImpl : AbsLifecycleService(), RecordFloatWindowService {

    /**
     * This field is non-null exactly while a bubble is held, and isBubbleShown reports just that.
     */
    private var recordedWindow: RecordBubbleWindow? = null
    private var floatSaveRecordWindow: RecordResultView? = null

    override fun onInit(context: Context) {
        super.onInit(context)
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(
            object : ActivityLifecycleStubCallbacks() {

                override fun onActivityDestroyed(activity: Activity) {
                    super.onActivityDestroyed(activity)
                    // Both windows are checked separately, so destroying one activity can close
                    // the bubble and the result view together.
                    if (recordedWindow?.currentActivity() == activity) {
                        hideRecordBubble()
                    }
                    if (floatSaveRecordWindow?.getActivity() == activity) {
                        hideSaveWindow()
                    }
                }
            }
        )
    }

    override fun showRecordBubble(activity: Activity?, callback: RecordCallback<RecordResult>) {
        // An existing bubble stays on the activity it was first built for; the activity argument
        // is ignored and only the callback is replaced.
        if (recordedWindow != null) {
            recordedWindow?.setRecordCallback(callback)
            return
        }
        // No bubble is created without a game activity or for a finishing one, so isBubbleShown
        // stays false and the caller hears activityIsNull.
        if (activity != null && !activity.isFinishing) {
            recordedWindow = RecordBubbleWindow(activity)
            recordedWindow?.setBubbleVisible(true)
            recordedWindow?.setRecordCallback(callback)
        } else {
            ALogger.e(TAG, "activity is null")
            callback.onResult(null, RecordException(RecordException.activityIsNull, "activity is null"))
        }
    }

    override fun hideRecordBubble() {
        if (recordedWindow != null) {
            recordedWindow?.setBubbleVisible(false)
            // Clearing the field lets the next showRecordBubble build a fresh bubble for a new
            // activity.
            recordedWindow = null
        }
    }

    override fun isBubbleShown(): Boolean {
        return recordedWindow != null
    }

    override fun showSaveWindow(
        activity: Activity,
        result: RecordResult,
        marginBottom: Int,
        marginEnd: Int
    ) {
        ALogger.i(TAG, "showSaveWindow")
        // The old view is hidden only if it reports showing; the field is then overwritten in
        // either case.
        if (floatSaveRecordWindow?.showing == true) {
            floatSaveRecordWindow?.hide()
        }
        floatSaveRecordWindow = RecordResultView(activity, result)
        // Offsets are applied before show so the view appears at its final position.
        floatSaveRecordWindow?.setOffset(marginBottom, marginEnd)
        floatSaveRecordWindow?.show()
    }

    override fun hideSaveWindow() {
        ALogger.i(TAG, "hideSaveWindow")
        // With no view held, this only logs and leaves the field null.
        floatSaveRecordWindow?.hide()
        floatSaveRecordWindow = null
    }

    companion object {
        private const val TAG = "Record.RecordFloatWindowServiceImpl"
    }

}
