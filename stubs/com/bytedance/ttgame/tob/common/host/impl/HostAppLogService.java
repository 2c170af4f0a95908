// Stand-in for the host SDK's own app-log service (the host's IAppLogService implementation): the
// device id is made once per install (a random UUID) and kept in the app's preferences, as an
// analytics SDK keeps the id it was assigned.
package com.bytedance.ttgame.tob.common.host.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.ttgame.tob.common.host.base.api.applog.IAppLogService;
import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;

import java.util.UUID;

public class HostAppLogService implements IAppLogService {
    private static final String PREFS_NAME = "host_app_log";
    private static final String KEY_DID = "did";

    /** The install's device id, or null while the host has no app context. */
    @Override
    public synchronized String getDid() {
        ICoreDataService core = ServiceManager.getService(ICoreDataService.class);
        Context context = core == null ? null : core.getAppContext();
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String did = prefs.getString(KEY_DID, null);
        if (did == null) {
            did = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DID, did).apply();
        }
        return did;
    }
}
