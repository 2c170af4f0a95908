/*
 * Logs each recording result and hands it to the wrapped callback on the main thread. When called
 * from another thread it posts the call through a handler bound to the main looper. When called on
 * the main thread it calls straight through. With no callback given, results are only logged.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate

import android.os.Handler
import android.os.Looper
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.volcengine.zeus.transform.ZeusTransformUtils

class RecordCallbackDelegate<T>(delegate: RecordCallback<T>?) : RecordCallback<T> {

    /**
     * This field shadows the constructor parameter, so both branches of onResult call the wrapped
     * callback, never the raw one passed in.
     */
    @Suppress("UNCHECKED_CAST")
    private val delegate: RecordCallback<T>? = ZeusTransformUtils.wrapperContextForParams(
        delegate,
        RecordCallback::class.java,
        "jaldalix.plugin.screenrecord"
    ) as RecordCallback<T>?
    private val handler = Handler(Looper.getMainLooper())

    override fun onResult(result: T?, throwable: RecordException?) {
        ALogger.i(TAG, "onResult result: $result, throw: $throwable")
        // Results are always delivered on the main thread
        if (Looper.myLooper() != Looper.getMainLooper() && delegate != null) {
            handler.post {
                delegate?.onResult(result, throwable)
            }
        } else {
            delegate?.onResult(result, throwable)
        }
    }

    companion object {
        private const val TAG = "Record.RecordCallbackDelegate"
    }

}
