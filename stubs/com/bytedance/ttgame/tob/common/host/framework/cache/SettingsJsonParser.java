// Stand-in for the host SDK's remote settings reader
// (com.bytedance.ttgame.tob.common.host.framework.cache.SettingsJsonParser). The host keeps the
// settings it fetched as JSON text per key (putSettings); parse reads one key into a type with gson.
package com.bytedance.ttgame.tob.common.host.framework.cache;

import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SettingsJsonParser {
    private static final String TAG = "SettingsJsonParser";
    private static final Gson GSON = new Gson();
    private static final Map<String, String> settings = new ConcurrentHashMap<>();

    private SettingsJsonParser() {
    }

    /** Host side: stores the JSON settings under {@code key}; null removes them. */
    public static void putSettings(String key, String json) {
        if (json == null) {
            settings.remove(key);
        } else {
            settings.put(key, json);
        }
    }

    /** The settings under {@code settingsKey} as a {@code type}; null when the key is absent or not valid JSON. */
    public static <T> T parse(Class<T> type, String settingsKey) {
        String json = settings.get(settingsKey);
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            ALogger.w(TAG, "settings " + settingsKey + " are not valid: " + e.getMessage());
            return null;
        }
    }
}
