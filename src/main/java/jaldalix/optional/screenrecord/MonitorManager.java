/*
 * Process-wide hub that collects common and extra parameters and forwards events to one or more
 * IMonitor back ends. init builds commonParams for back-end setup and fills extraParams, which
 * report merges into every event before sending it on. setMonitorImpl keeps a single back end as
 * is and wraps two or more in a MonitorGroup, and a back end added after init is initialized at
 * once. With no back end set, report does nothing.
 */
package jaldalix.optional.screenrecord;

import static jaldalix.optional.screenrecord.EventConstants.COMMIT_INFO_KEY;
import static jaldalix.optional.screenrecord.EventConstants.PKG_NAME_KEY;
import static jaldalix.optional.screenrecord.EventConstants.REPORT_TAG_KEY;
import static jaldalix.optional.screenrecord.EventConstants.SDK_VERSION_CODE_KEY;
import static jaldalix.optional.screenrecord.EventConstants.SDK_VERSION_NAME_KEY;
import static jaldalix.optional.screenrecord.EventConstants.START_COUNT_KEY;

import android.content.Context;

import com.bytedance.gamerecord.ulien.utils.IMonitor;
import com.bytedance.gamerecord.ulien.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MonitorManager {
    private static final String TAG = "MonitorManager";
    private static final String MONITOR_APP_ID = "YOUR_MONITOR_APP_ID";
    private static final String HOST_AID = "YOUR_HOST_AID";
    private static final String COMMON_LOG_EVENT_NAME = "ulien_sdk_common_log";

    /**
     * Set only at the end of init; setMonitorImpl reads it to decide whether a newly added back
     * end needs initializing now.
     */
    private boolean mInited = false;

    private IMonitor monitor;
    private String deviceId;
    private Context mAppContext;
    /**
     * Merged into every reported event and usable before init, as the map exists from
     * construction.
     */
    private Map<String, Object> extraParams = new HashMap<>();
    private Map<String, Object> commonParams;

    public static MonitorManager getInstance() {
        return Holder.INSTANCE;
    }

    public void init(final Context context, final String deviceId, final String sdkVersionCode, final String sdkVersionName, final JSONObject outParams) {
        mAppContext = context.getApplicationContext();
        this.deviceId = deviceId;
        commonParams = new HashMap<>();
        commonParams.put("device_id", deviceId);
        commonParams.put(SDK_VERSION_CODE_KEY, sdkVersionCode);
        commonParams.put(SDK_VERSION_NAME_KEY, sdkVersionName);
        // Outside parameters are added last, so they override device_id and the two version
        // entries on a key clash.
        if (outParams != null) {
            final Iterator<String> it = outParams.keys();
            while (it.hasNext()) {
                final String key = it.next();
                final Object value = outParams.opt(key);
                commonParams.put(key, value);
            }
        }

        // Falls back to HOST_AID when host_aid is missing or an empty string.
        final Object aidObj = commonParams.get("host_aid");
        if (aidObj == null || "".equals(aidObj)) {
            commonParams.put("host_aid", HOST_AID);
        }

        fillCommonInfo(context);

        if (monitor != null) {
            monitor.init(context, deviceId, MONITOR_APP_ID, commonParams);
        }

        mInited = true;
    }

    private void ensureExtraParams() {
        if (extraParams == null) {
            extraParams = new HashMap<>();
        }
    }

    /**
     * Copies the version entries from commonParams, so it must run after they are filled in init,
     * after outParams may have replaced them.
     */
    private void fillCommonInfo(final Context context) {
        final String pkgName = context.getPackageName();
        ensureExtraParams();
        extraParams.put(PKG_NAME_KEY, pkgName);
        extraParams.put(COMMIT_INFO_KEY, "HEAD-e44753c-dirty");

        if (commonParams != null) {
            extraParams.put(SDK_VERSION_CODE_KEY, commonParams.get(SDK_VERSION_CODE_KEY));
            extraParams.put(SDK_VERSION_NAME_KEY, commonParams.get(SDK_VERSION_NAME_KEY));
        }
    }

    public void setStartCount(final int count) {
        ensureExtraParams();
        extraParams.put(START_COUNT_KEY, count);
    }

    public void setReportTag(final String reportTag) {
        ensureExtraParams();
        extraParams.put(REPORT_TAG_KEY, reportTag);
    }

    public void putExtra(final String key, final Object value) {
        ensureExtraParams();
        extraParams.put(key, value);
    }

    /**
     * Merging extraParams overwrites any of the event's own parameters with the same key; the
     * event is changed in place, so reporting it twice merges again into the same map.
     */
    public void report(final Monitor event) {
        if (monitor != null && event != null) {
            event.putAll(extraParams);
            if (Logger.isDebug()) {
                Logger.d(TAG, event.toJSONObject().toString());
            }
            monitor.monitorCommonLog(COMMON_LOG_EVENT_NAME, event.toJSONObject());
        }
    }

    public void report(final AnalyticsEvent event) {
        if (monitor != null) {
            event.addCategories(extraParams);
            if (Logger.isDebug()) {
                Logger.d(TAG, event.toJSONObject().toString());
            }
            // extraParams go into the event's categories before its four parts are passed to the
            // back end.
            monitor.monitorEvent(event.getName(), event.getCategory(), event.getMetrics(), event.getExtra());
        }
    }

    public void setMonitorImpl(final IMonitor monitorImpl) {
        // The lock keeps two concurrent registrations from both seeing a single monitor and each
        // wrapping it in its own group.
        synchronized (this) {
            if (monitor == null) {
                monitor = monitorImpl;
            } else {
                // On the second registration the existing back end becomes the first member of a
                // new group, so later calls fan out to all members in order.
                if (!(monitor instanceof MonitorGroup)) {
                    final MonitorGroup group = new MonitorGroup();
                    group.add(monitor);
                    monitor = group;
                }
                ((MonitorGroup) monitor).add(monitorImpl);
            }

            // A monitor added after init() is initialized at once with the stored parameters, so
            // late registration still gets the configuration.
            if (mInited) {
                monitorImpl.init(mAppContext, deviceId, MONITOR_APP_ID, commonParams);
            }
        }
    }

    /**
     * Clears the field only when the given back end is the sole one; inside a group it is dropped
     * from the list, and the group stays even if it ends up with one or no members.
     */
    public void removeMonitor(final IMonitor monitorImpl) {
        synchronized (this) {
            if (monitor == monitorImpl) {
                monitor = null;
            } else if (monitor instanceof MonitorGroup) {
                ((MonitorGroup) monitor).remove(monitorImpl);
            }
        }
    }

    /**
     * The instance is created when Holder is first initialized, as on the first getInstance call.
     */
    public static class Holder {
        static MonitorManager INSTANCE = new MonitorManager();

        Holder() {
        }
    }

    /**
     * Fans each IMonitor call out to every registered back end in registration order, over the
     * copy-on-write list from Observers.
     */
    public static class MonitorGroup extends Observers<IMonitor> implements IMonitor {

        private MonitorGroup() {
        }

        @Override
        public void init(final Context context, final String deviceId, final String monitorAppId, final Map<String, Object> commonParams) {
            forEach(monitor -> monitor.init(context, deviceId, monitorAppId, commonParams));
        }

        @Override
        public void monitorCommonLog(final String logType, final JSONObject jsonObject) {
            forEach(monitor -> monitor.monitorCommonLog(logType, jsonObject));
        }

        @Override
        public void monitorEvent(final String logType, final JSONObject categoryJson, final JSONObject metricJson,
                                 final JSONObject extraJson) {
            forEach(monitor -> monitor.monitorEvent(logType, categoryJson, metricJson, extraJson));
        }
    }
}
