// Stand-in for the host SDK's own core data service (the host's ICoreDataService implementation).
// The host fills it at SDK start (app context, config, user, debug flag) and keeps the game activity
// current; each event sent through sendLog is kept in memory, in order, instead of going to the
// host's analytics.
package com.bytedance.ttgame.tob.common.host.impl;

import android.app.Activity;
import android.content.Context;

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.common.host.base.api.core.SdkConfig;
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HostCoreDataService implements ICoreDataService {
    private static final String TAG = "HostCoreDataService";

    /** One event given to sendLog. */
    public static final class SentLog {
        public final String event;
        public final JSONObject params;

        SentLog(String event, JSONObject params) {
            this.event = event;
            this.params = params;
        }
    }

    private volatile Context appContext;
    private volatile Activity gameActivity;
    private volatile boolean debugMode;
    private volatile SdkConfig config;
    private volatile String userId;
    private final List<SentLog> sentLogs = new ArrayList<>();

    @Override
    public Context getAppContext() {
        return appContext;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public Activity getGameActivity() {
        return gameActivity;
    }

    public void setGameActivity(Activity gameActivity) {
        this.gameActivity = gameActivity;
    }

    @Override
    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public SdkConfig getConfig() {
        return config;
    }

    public void setConfig(SdkConfig config) {
        this.config = config;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void sendLog(String event, JSONObject params) {
        synchronized (sentLogs) {
            sentLogs.add(new SentLog(event, params));
        }
        if (debugMode) {
            ALogger.d(TAG, event + " " + params);
        }
    }

    /** A copy of the events sent so far, oldest first. */
    public List<SentLog> getSentLogs() {
        synchronized (sentLogs) {
            return new ArrayList<>(sentLogs);
        }
    }
}
