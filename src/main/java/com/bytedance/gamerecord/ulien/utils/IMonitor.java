package com.bytedance.gamerecord.ulien.utils;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * A monitoring backend that MonitorManager reports to: it is initialised once with the device id,
 * the monitor app id and the common params, then receives common logs and analytics events.
 */
public interface IMonitor {
    void init(Context context, String deviceId, String appId, Map<String, Object> params);

    void monitorCommonLog(String logType, JSONObject json);

    void monitorEvent(String logType, JSONObject category, JSONObject metric, JSONObject extra);
}
