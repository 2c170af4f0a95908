// Stand-in for the host SDK's app-log service interface
// (com.bytedance.ttgame.tob.common.host.base.api.applog.IAppLogService). Host side: HostAppLogService.
package com.bytedance.ttgame.tob.common.host.base.api.applog;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;

public interface IAppLogService extends IService {
    /** The device id the host's analytics assigned to this install. */
    String getDid();
}
