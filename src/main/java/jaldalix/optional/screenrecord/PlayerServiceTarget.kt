/*
 * Names IPlayerService as an OptionalServiceManager target; the videos fragment passes it to
 * hasService to check whether a player exists.
 */
package jaldalix.optional.screenrecord

import com.bytedance.ttgame.tob.common.host.base.api.service.OptionalServiceManager
import com.bytedance.ttgame.tob.optional.player.api.IPlayerService

object PlayerServiceTarget : OptionalServiceManager.ServiceTarget<IPlayerService> {
    override fun `get`(): Class<IPlayerService> {
        return IPlayerService::class.java
    }
}
