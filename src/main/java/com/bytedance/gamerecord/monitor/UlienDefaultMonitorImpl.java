/*
 * Sets up one SDKMonitor instance for an app id and forwards log and event calls to it. init first
 * merges the hostInfo entries into the params map. It then picks the config and report URL lists:
 * the static overrides when set, otherwise one https URL built from a region domain string
 * resource plus a fixed path. It passes those lists to SDKMonitorUtils, starts the monitor, and
 * then fetches the instance by app id. The static region and URL setters are shared by every
 * instance and are read only while init runs, so call them first; until init has run, the monitor
 * calls do nothing.
 */
package com.bytedance.gamerecord.monitor;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.bytedance.framwork.core.sdkmonitor.SDKMonitor;
import com.bytedance.framwork.core.sdkmonitor.SDKMonitorUtils;
import com.bytedance.gamerecord.ulien.utils.IMonitor;
import com.bytedance.gamerecord.ulien.utils.Logger;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import jaldalix.plugin.screenrecord.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UlienDefaultMonitorImpl implements IMonitor {
    private static final String TAG = "MonitorManager";

    /**
     * Read again on every getCommonParams call, so setDeviceId after init still changes the
     * reported device_id.
     */
    String deviceId;
    /**
     * Read only inside init; setting it after init has no effect.
     */
    private JSONObject hostInfo;

    public static final int REGION_CN = 0;
    public static final int REGION_SG = 1;
    public static final int REGION_US = 2;

    private Context mContext;
    private Resources mResources;
    private Map<String, Object> extraParams;
    private SDKMonitor sdkMonitor;

    private static int sRegion = REGION_CN;
    /**
     * Null or empty means the URL is built from sRegion instead.
     */
    private static List<String> sConfigUrl, sReportUrl;

    public UlienDefaultMonitorImpl() {}

    public UlienDefaultMonitorImpl(String deviceId, JSONObject hostInfo) {
        this.deviceId = deviceId;
        this.hostInfo = hostInfo;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setHostInfo(JSONObject hostInfo) {
        this.hostInfo = hostInfo;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void init(Context context, final String defaultDeviceId, final String appId, Map<String, Object> params) {
        Context wrappedContext = (Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class,
                "jaldalix.plugin.screenrecord");
        final Map<String, Object> wrappedParams = (Map<String, Object>) ZeusTransformUtils.wrapperContextForParams(
                params, Map.class, "jaldalix.plugin.screenrecord");
        mContext = wrappedContext;
        mResources = ZeusTransformUtils.getResources(wrappedContext, "jaldalix.plugin.screenrecord");
        extraParams = wrappedParams;
        // On a key present in both, the hostInfo value overwrites the one from params.
        if (hostInfo != null) {
            for (Iterator<String> iterator = hostInfo.keys(); iterator.hasNext(); ) {
                String key = (String) ZeusTransformUtils.preCheckCast(iterator.next(), String.class,
                        "jaldalix.plugin.screenrecord");
                Object value = hostInfo.opt(key);
                extraParams.put(key, value);
            }
        }
        // Built after the merge, so the hostInfo entries are part of what initMonitor receives.
        JSONObject jsonObject = new JSONObject(extraParams);
        List<String> configUrls = getConfigUrls();
        // Only a warning: a null or empty list is still passed to SDKMonitorUtils.
        if (configUrls == null || configUrls.isEmpty()) {
            Logger.w(TAG, "monitor config url is empty!");
        }
        SDKMonitorUtils.setConfigUrl(appId, configUrls);
        List<String> reportUrls = getReportUrls();
        if (reportUrls == null || reportUrls.isEmpty()) {
            Logger.w(TAG, "monitor report url is empty!");
        }
        SDKMonitorUtils.setDefaultReportUrl(appId, reportUrls);
        SDKMonitorUtils.initMonitor(wrappedContext, appId, jsonObject, new SDKMonitor.IGetExtendParams() {
            @Override
            public Map<String, String> getCommonParams() {
                Map<String, String> commonParams = new HashMap<>();
                // Null or empty deviceId falls back to the defaultDeviceId given to init; for
                // example, deviceId "" with default "d1" sends device_id "d1".
                if (!TextUtils.isEmpty(deviceId)) {
                    commonParams.put("device_id", deviceId);
                } else {
                    commonParams.put("device_id", defaultDeviceId);
                }
                // A key missing from params yields the four-character string "null" through
                // String.valueOf, not an absent entry.
                commonParams.put("sdk_version_code", String.valueOf(wrappedParams.get("sdk_version_code")));
                commonParams.put("sdk_version_name", String.valueOf(wrappedParams.get("sdk_version_name")));
                commonParams.put("host_aid", String.valueOf(wrappedParams.get("host_aid")));
                return commonParams;
            }

            @Override
            public String getSessionId() {
                return null;
            }
        });
        // Fetched after initMonitor so it returns the instance set up for this appId; if it is
        // null, both monitor methods skip silently.
        sdkMonitor = SDKMonitorUtils.getInstance(appId);
    }

    @Override
    public void monitorCommonLog(String serviceName, JSONObject jsonObject) {
        if (sdkMonitor != null) {
            sdkMonitor.monitorCommonLog(serviceName, jsonObject);
        }
    }

    @Override
    public void monitorEvent(String service, JSONObject logTypeJsonObj, JSONObject jsonObjMetric, JSONObject jsonObjCategory) {
        if (sdkMonitor != null) {
            sdkMonitor.monitorEvent(service, logTypeJsonObj, jsonObjMetric, jsonObjCategory);
        }
    }

    private List<String> getConfigUrls() {
        if (sConfigUrl == null || sConfigUrl.isEmpty()) {
            return buildUrls("/monitor/appmonitor/v2/settings");
        }
        return sConfigUrl;
    }

    private List<String> getReportUrls() {
        if (sReportUrl == null || sReportUrl.isEmpty()) {
            return buildUrls("/monitor/collect/");
        }
        return sReportUrl;
    }

    /**
     * Any region value other than REGION_SG or REGION_US, including unknown ints, uses the CN
     * domain.
     */
    private List<String> buildUrls(String path) {
        int domainRes;
        if (sRegion == REGION_SG) {
            domainRes = ZeusTransformUtils.mapRes(R.string.ulien_monitor_impl_domain_sg, "string",
                    "ulien_monitor_impl_domain_sg");
        } else if (sRegion == REGION_US) {
            domainRes = ZeusTransformUtils.mapRes(R.string.ulien_monitor_impl_domain_us, "string",
                    "ulien_monitor_impl_domain_us");
        } else {
            domainRes = ZeusTransformUtils.mapRes(R.string.ulien_monitor_impl_domain_cn, "string",
                    "ulien_monitor_impl_domain_cn");
        }
        String domain = mResources.getString(domainRes);
        // An empty domain resource gives a null list, which init only warns about.
        if (domain == null || domain.isEmpty()) {
            return null;
        }
        return Collections.singletonList(String.format("https://%s%s", domain, path));
    }

    /**
     * One of REGION_CN, REGION_SG and REGION_US; only init calls made after this one use it.
     */
    public static void setRegion(int region) {
        sRegion = region;
    }

    @SuppressWarnings("unchecked")
    public static void setMonitorConfigUrl(List<String> urls) {
        // Replaces the whole list; passing null or an empty list makes init build the URL from the
        // region again.
        sConfigUrl = (List<String>) ZeusTransformUtils.wrapperContextForParams(urls, List.class, "jaldalix.plugin.screenrecord");
    }

    @SuppressWarnings("unchecked")
    public static void setMonitorReportUrl(List<String> urls) {
        sReportUrl = (List<String>) ZeusTransformUtils.wrapperContextForParams(urls, List.class, "jaldalix.plugin.screenrecord");
    }
}
