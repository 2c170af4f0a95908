/*
 * Sets the host tag "audio_pre_hook" to "false" through HostService's npthDelegate; the ?. chain
 * skips the call when the service or delegate is null, and ScreenRecordManager posts this five
 * minutes after setting the tag to true.
 */
package jaldalix.optional.screenrecord

import com.bytedance.ttgame.tob.common.host.delegate.api.HostService
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.volcengine.zeus.transform.ZeusTransformUtils

object AudioPreHookDisableRunnable : Runnable {
    override fun run() {
        (ZeusTransformUtils.preCheckCast(ServiceManager.getService(HostService::class.java), HostService::class.java, "jaldalix.plugin.screenrecord") as HostService?)?.npthDelegate?.addOrReplaceTag("audio_pre_hook", "false")
    }
}
