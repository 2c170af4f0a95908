/*
 * Carries out a stop request: if the condition holds at run time, the core service stops recording
 * and reports to the callback; otherwise the callback receives a null result and a
 * recordStrategyNotMatch exception.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl

import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException

class StopRecordRunnable
constructor(
    private val service: ScreenRecordService,
    private val condition: () -> Boolean,
    private val recordCallback: RecordCallback<Boolean>
) : Runnable {

    override fun run() {
        if (condition()) {
            service.coreService.stopRecord(recordCallback)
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
