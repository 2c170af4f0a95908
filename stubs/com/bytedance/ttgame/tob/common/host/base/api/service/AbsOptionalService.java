// Stand-in for the host SDK's base of optional modules' entry services
// (com.bytedance.ttgame.tob.common.host.base.api.service.AbsOptionalService). The host calls onInit
// on each at SDK start; subclasses call super first.
package com.bytedance.ttgame.tob.common.host.base.api.service;

import android.content.Context;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;

public abstract class AbsOptionalService implements IService {
    private Context initContext;

    public void onInit(Context context) {
        initContext = context;
    }

    /** The context onInit was given, or null while onInit has not run. */
    public Context getInitContext() {
        return initContext;
    }
}
