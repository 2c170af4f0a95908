/*
 * A second OptionalServiceManager target for IPlayerService; the videos fragment passes it to
 * getService to receive the player instance.
 */
package jaldalix.optional.screenrecord

import com.bytedance.ttgame.tob.common.host.base.api.service.OptionalServiceManager
import com.bytedance.ttgame.tob.optional.player.api.IPlayerService

object PlayerServiceTargetAlt : OptionalServiceManager.ServiceTarget<IPlayerService> {
    override fun `get`(): Class<IPlayerService> {
        return IPlayerService::class.java
    }
}
