// Stand-in for the host SDK's core data service interface
// (com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService): the app context, the game
// activity, the SDK config and user, and the host's event log. Host side: HostCoreDataService.
package com.bytedance.ttgame.tob.common.host.base.api.core;

import android.app.Activity;
import android.content.Context;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;

import org.json.JSONObject;

public interface ICoreDataService extends IService {
    Context getAppContext();

    /** The game's activity, or null while there is none. */
    Activity getGameActivity();

    boolean isDebugMode();

    /** The SDK config the game started the host with, or null before that. */
    SdkConfig getConfig();

    String getUserId();

    /** Sends one analytics event through the host's event log. */
    void sendLog(String event, JSONObject params);
}
