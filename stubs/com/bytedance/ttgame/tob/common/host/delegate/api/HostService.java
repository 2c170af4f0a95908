// Stand-in for the host SDK's delegate service (com.bytedance.ttgame.tob.common.host.delegate.api.HostService):
// gives the plug-in the host's delegates, here the crash reporter's. Host side: HostDelegateService.
package com.bytedance.ttgame.tob.common.host.delegate.api;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;

public interface HostService extends IService {
    /** The crash reporter's delegate, or null when the host has none. */
    NpthDelegate getNpthDelegate();
}
