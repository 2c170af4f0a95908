// Stand-in for the monitoring client (com.bytedance.framwork.core.sdkmonitor.SDKMonitor): one instance
// per monitor app id. It keeps its configuration (URLs, header, common-params source) and every log
// and event it is given in memory, each with the common params it would be sent with; it sends nothing.
package com.bytedance.framwork.core.sdkmonitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SDKMonitor {

    /** The host side's source of the params sent with every record. */
    public interface IGetExtendParams {
        Map<String, String> getCommonParams();

        String getSessionId();
    }

    /** One log or event as it was given, with the common params of that moment. */
    public static final class Record {
        /** "common_log" or "event". */
        public final String kind;
        public final String name;
        /** The log of monitorCommonLog; null for an event. */
        public final JSONObject log;
        public final JSONObject category;
        public final JSONObject metric;
        public final JSONObject extra;
        public final Map<String, String> commonParams;

        Record(String kind, String name, JSONObject log, JSONObject category, JSONObject metric, JSONObject extra,
               Map<String, String> commonParams) {
            this.kind = kind;
            this.name = name;
            this.log = log;
            this.category = category;
            this.metric = metric;
            this.extra = extra;
            this.commonParams = commonParams;
        }
    }

    private boolean initialized;
    private Context context;
    private JSONObject header;
    private IGetExtendParams extendParams;
    private List<String> configUrls;
    private List<String> reportUrls;
    private final List<Record> records = new ArrayList<>();

    synchronized void init(Context context, JSONObject header, IGetExtendParams extendParams) {
        this.initialized = true;
        this.context = context;
        this.header = header;
        this.extendParams = extendParams;
    }

    synchronized void setConfigUrls(List<String> urls) {
        configUrls = urls;
    }

    synchronized void setReportUrls(List<String> urls) {
        reportUrls = urls;
    }

    public void monitorCommonLog(String logType, JSONObject log) {
        add(new Record("common_log", logType, log, null, null, null, commonParams()));
    }

    public void monitorEvent(String serviceName, JSONObject category, JSONObject metric, JSONObject extra) {
        add(new Record("event", serviceName, null, category, metric, extra, commonParams()));
    }

    private synchronized void add(Record record) {
        records.add(record);
    }

    private Map<String, String> commonParams() {
        IGetExtendParams source;
        synchronized (this) {
            source = extendParams;
        }
        return source == null ? Collections.emptyMap() : source.getCommonParams();
    }

    /** Whether SDKMonitorUtils.initMonitor ran for this app id. */
    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized Context getContext() {
        return context;
    }

    public synchronized JSONObject getHeader() {
        return header;
    }

    public synchronized IGetExtendParams getExtendParams() {
        return extendParams;
    }

    public synchronized List<String> getConfigUrls() {
        return configUrls;
    }

    public synchronized List<String> getReportUrls() {
        return reportUrls;
    }

    /** A copy of everything given so far, oldest first. */
    public synchronized List<Record> getRecords() {
        return new ArrayList<>(records);
    }
}
