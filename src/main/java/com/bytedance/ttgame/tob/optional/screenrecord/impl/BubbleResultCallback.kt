/*
 * Turns a RecordResult callback into a Boolean callback that forwards at most one result: the
 * first result reports true when no exception came and false otherwise. Later results are dropped,
 * and so is every result if isCallBacked starts as true.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl

import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult

class BubbleResultCallback<T>(
    private var isCallBacked: Boolean,
    private val callback: RecordCallback<Boolean>?
) : RecordCallback<RecordResult> {
    override fun onResult(result: RecordResult?, e: RecordException?) {
        if (!isCallBacked) {
            isCallBacked = true
            callback?.onResult(e == null, e)
        }
    }
}
