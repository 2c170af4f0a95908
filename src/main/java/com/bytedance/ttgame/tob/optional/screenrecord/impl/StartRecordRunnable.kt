/*
 * Carries out a start request for ScreenRecordService: if the condition holds, the core service
 * starts recording and reports to the callback; otherwise the callback receives a null result and
 * a recordStrategyNotMatch exception.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl

import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult

class StartRecordRunnable
constructor(
    private val service: ScreenRecordService,
    private val condition: () -> Boolean,
    private val recordCallback: RecordCallback<RecordResult>
) : Runnable {

    override fun run() {
        // Evaluated when run, which may come after a post to the main thread.
        if (condition()) {
            service.coreService.startRecord(recordCallback)
        } else {
            recordCallback.onResult(
                null,
                RecordException(
                    RecordException.recordStrategyNotMatch,
                    "current operationType=${service.getRecordStrategyType()} not support, please change to other"
                )
            )
        }
    }

}
