/*
 * Starts and stops free recording, reporting a RecordResult on start and a Boolean on stop through
 * optional callbacks.
 */
package jaldalix.optional.screenrecord

import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult

interface FreeRecordController {
    fun freeRecordStart(callback: RecordCallback<RecordResult>?)
    fun freeRecordStop(callback: RecordCallback<Boolean>?)
}
