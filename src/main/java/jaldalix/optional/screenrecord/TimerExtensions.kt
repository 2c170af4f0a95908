/*
 * Lets any ScreenRecorder be wrapped in a TimedScreenRecorder through withTimer. Both the recorder
 * and the timer lambda are wrapped with ZeusTransformUtils before construction.
 */
package jaldalix.optional.screenrecord

import com.volcengine.zeus.transform.ZeusTransformUtils

internal fun ScreenRecorder.withTimer(timer: (Long) -> Unit): TimedScreenRecorder = TimedScreenRecorder(
    ZeusTransformUtils.wrapperContextForParams(this, ScreenRecorder::class.java, "jaldalix.plugin.screenrecord") as ScreenRecorder,
    ZeusTransformUtils.wrapperContextForParams(timer, Function1::class.java, "jaldalix.plugin.screenrecord") as (Long) -> Unit
)
