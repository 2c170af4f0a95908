// Stand-in for the monitoring client's entry (com.bytedance.framwork.core.sdkmonitor.SDKMonitorUtils):
// configures and hands out the one SDKMonitor of each monitor app id. Nothing is sent.
package com.bytedance.framwork.core.sdkmonitor;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class SDKMonitorUtils {
    private static final Map<String, SDKMonitor> monitors = new HashMap<>();

    private SDKMonitorUtils() {
    }

    public static void setConfigUrl(String appId, List<String> urls) {
        getInstance(appId).setConfigUrls(urls);
    }

    public static void setDefaultReportUrl(String appId, List<String> urls) {
        getInstance(appId).setReportUrls(urls);
    }

    public static void initMonitor(Context context, String appId, JSONObject header,
                                   SDKMonitor.IGetExtendParams params) {
        getInstance(appId).init(context, header, params);
    }

    /** The monitor of {@code appId}, made on first use. */
    public static synchronized SDKMonitor getInstance(String appId) {
        SDKMonitor monitor = monitors.get(appId);
        if (monitor == null) {
            monitor = new SDKMonitor();
            monitors.put(appId, monitor);
        }
        return monitor;
    }
}
