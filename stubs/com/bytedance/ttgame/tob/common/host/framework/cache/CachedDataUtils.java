// Stand-in for the host SDK's small key-value cache
// (com.bytedance.ttgame.tob.common.host.framework.cache.CachedDataUtils): SharedPreferences of the
// app context that ICoreDataService gives.
package com.bytedance.ttgame.tob.common.host.framework.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;

public final class CachedDataUtils {
    static final String PREFS_NAME = "host_cached_data";

    private CachedDataUtils() {
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    private static SharedPreferences prefs() {
        ICoreDataService core = ServiceManager.getService(ICoreDataService.class);
        Context context = core == null ? null : core.getAppContext();
        if (context == null) {
            throw new IllegalStateException("the host has no app context yet");
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
