// Stand-in for the host SDK's public entry (com.bytedance.ttgame.tob.common.host.api.GBCommonSDK):
// its service lookup is the one of ServiceManager.
package com.bytedance.ttgame.tob.common.host.api;

import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;

public final class GBCommonSDK {
    private GBCommonSDK() {
    }

    public static <T> T getService(Class<T> type) {
        return ServiceManager.getService(type);
    }
}
