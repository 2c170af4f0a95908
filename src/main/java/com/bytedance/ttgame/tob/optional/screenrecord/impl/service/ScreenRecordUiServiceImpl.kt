/*
 * Both methods forward to the ScreenRecordManager singleton and pass the caller's callback on
 * wrapped in a RecordCallbackDelegate.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.service

import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordUiService
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate.RecordCallbackDelegate
import jaldalix.optional.screenrecord.ScreenRecordManager

/**
 * Opens the settings and videos pages over the game activity. A null callback is allowed.
 */
class ScreenRecordUiServiceImpl : IScreenRecordUiService {

    override fun openRecordSettingPage(callback: RecordCallback<Boolean>?) {
        // The delegate is built even for a null callback, so the manager receives a non-null
        // callback object.
        ScreenRecordManager.instance.openRecordSettingPage(RecordCallbackDelegate(callback))
    }

    override fun openVideosPage(callback: RecordCallback<Boolean>?) {
        ScreenRecordManager.instance.openVideosPage(RecordCallbackDelegate(callback))
    }
}
