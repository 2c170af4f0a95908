// Stand-in for the host SDK's start config (the type ICoreDataService.getConfig() returns): the fields
// the plug-in reads.
package com.bytedance.ttgame.tob.common.host.base.api.core;

public class SdkConfig {
    private final String appId;
    private final String screenOrientation;

    /** @param screenOrientation the game's orientation, e.g. "sensorLandscape" or "sensorPortrait" */
    public SdkConfig(String appId, String screenOrientation) {
        this.appId = appId;
        this.screenOrientation = screenOrientation;
    }

    public String getAppId() {
        return appId;
    }

    public String getScreenOrientation() {
        return screenOrientation;
    }
}
