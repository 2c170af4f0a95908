// Stand-in for the host SDK's base of services that live as long as the SDK
// (com.bytedance.ttgame.tob.common.host.base.api.service.AbsLifecycleService). The host calls onInit
// on each at SDK start; subclasses call super first.
package com.bytedance.ttgame.tob.common.host.base.api.service;

import android.content.Context;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;

public abstract class AbsLifecycleService implements IService {
    private Context initContext;

    public void onInit(Context context) {
        initContext = context;
    }

    /** The context onInit was given, or null while onInit has not run. */
    public Context getInitContext() {
        return initContext;
    }
}
