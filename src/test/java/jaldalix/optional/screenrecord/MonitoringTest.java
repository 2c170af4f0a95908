/*
 * Checks the path that monitoring events take from the recorder. Events built by EventConstants
 * are flushed through the MonitorManager singleton to each registered IMonitor, with the manager's
 * common extras merged in. The recorder's own UlienDefaultMonitorImpl forwards them to an
 * SDKMonitor client, whose stored records the tests read back. Other tests cover how the default
 * monitor sets up its client, how a record-request result reaches the host's sendLog, and how
 * Logger fans lines out to added loggers. The manager, the clients looked up by app id and
 * Logger's static logger outlive each test, so setUp snapshots what the tests change and tearDown
 * puts it back.
 */
package jaldalix.optional.screenrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.bytedance.framwork.core.sdkmonitor.SDKMonitor;
import com.bytedance.framwork.core.sdkmonitor.SDKMonitorUtils;
import com.bytedance.gamerecord.monitor.UlienDefaultMonitorImpl;
import com.bytedance.gamerecord.ulien.utils.IMonitor;
import com.bytedance.gamerecord.ulien.utils.Logger;
import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.common.host.impl.HostCoreDataService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.delegate.StartRecordCallbackDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import example.HostExample;

/**
 * Monitoring and analytics: MonitorManager fans events out to its IMonitors (the recorder
 * registers UlienDefaultMonitorImpl, which hands them to the monitoring client), RecordEventReporter
 * sends through the host's sendLog, Logger routes to added loggers.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    /**
     * App id used to look up, through SDKMonitorUtils.getInstance, the client that the recorder's
     * own monitor reports to. The tests only read its record list, before and after their own
     * flushes.
     */
    private static final String CLIENT_APP_ID = "YOUR_MONITOR_APP_ID";

    private Application app;
    /**
     * The same singleton the recorder flushes through, so extras set on it here would leak into
     * every later test unless tearDown restores them.
     */
    private final MonitorManager manager = MonitorManager.getInstance();
    /**
     * A monitor added after the manager was initialised. tearDown removes it so that events from
     * later tests don't keep piling into its lists.
     */
    private final RecordingMonitor late = new RecordingMonitor();
    private Map<String, Object> savedExtras;
    private Object savedLogger;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostExample.start(app);
        // Init must come before getInstance. Creating the instance is what registers the
        // recorder's monitor and initialises the manager, and the client checks in the tests
        // depend on both.
        GameRecorder.init(app);
        // The recorder registers its monitor; its capture runs MonitorManager.init.
        GameRecorder.getInstance();
        // Copied into a new map because the tests call putExtra on the live map. A plain reference
        // would change along with it, and tearDown would restore the altered map.
        savedExtras = new HashMap<>(ReflectionHelpers.<Map<String, Object>>getField(manager, "extraParams"));
        // Logger.setLogger adds to what this static field holds, so writing the saved value back
        // in tearDown drops the loggers a test added.
        savedLogger = ReflectionHelpers.getStaticField(Logger.class, "sLogger");
    }

    @After
    public void tearDown() {
        manager.removeMonitor(late);
        ReflectionHelpers.setField(manager, "extraParams", savedExtras);
        ReflectionHelpers.setStaticField(Logger.class, "sLogger", savedLogger);
        // Undoes the backdated start time set below, so since_start in later tests starts from a
        // clean timer state.
        EventConstants.resetTimers();
        // Clears the static real-capture override set by the record-request test. Otherwise later
        // results would report that capture type.
        StartRecordCallbackDelegate.Companion.setRealRecordCaptureType(null);
    }

    @Test
    public void flushedEventsReachEveryMonitorWithTheCommonExtras() throws Exception {
        // Added after init: initialised at once with the stored parameters.
        manager.setMonitorImpl(late);
        // A monitor added late gets exactly one init call, straight away, with the stored
        // parameters, including the SDK version code and name.
        assertEquals(1, late.inits.size());
        assertEquals("1030226", late.inits.get(0).get("sdk_version_code"));
        assertEquals("1.3.2-alpha.6", late.inits.get(0).get("sdk_version_name"));

        manager.setStartCount(3);
        manager.setReportTag("tag-a");
        manager.putExtra("scene", "lobby");
        // Backdates the start by 5000 ms, so since_start in both flushed events must be at least
        // 5000. since_stop stays -1 because this test never sets a stop time.
        EventConstants.startElapsedMs = EventConstants.elapsedRealtimeNow() - 5000;
        SDKMonitor client = SDKMonitorUtils.getInstance(CLIENT_APP_ID);
        // Record count before the flush, so only the records added from here on are searched.
        int before = client.getRecords().size();

        // An SDK event goes to monitorCommonLog under the type ulien_sdk_common_log. Its JSON
        // holds the event's own fields plus start_count, report_tag, the scene extra, the package
        // name and the version code from the manager.
        EventConstants.newSdkEvent("probe").put("value", 7).flush();
        assertEquals(1, late.logs.size());
        JSONObject log = late.logs.get(0);
        assertEquals("ulien_sdk_common_log", late.logTypes.get(0));
        assertEquals("probe", log.get("event_name"));
        assertEquals("sdk_event", log.get("event_type"));
        assertEquals(7, log.get("value"));
        assertEquals(3, log.get("start_count"));
        assertEquals("tag-a", log.get("report_tag"));
        assertEquals("lobby", log.get("scene"));
        assertEquals(app.getPackageName(), log.get("pkg_name"));
        assertEquals("1030226", log.get("sdk_version_code"));
        assertTrue(log.getLong("since_start") >= 5000);
        assertEquals(-1L, log.getLong("since_stop"));

        // A monitor event goes to monitorEvent instead. The enum value lands in the category as
        // its name, AUDIO_ONLY, next to report_tag. The putLong value lands in the metric as a
        // Long, 30L, next to the timers.
        EventConstants.newMonitorEvent("metric").put("media_type", MediaType.AUDIO_ONLY).putLong("fps", 30).flush();
        assertEquals("metric", late.eventNames.get(0));
        assertEquals("AUDIO_ONLY", late.categories.get(0).get("media_type"));
        assertEquals("tag-a", late.categories.get(0).get("report_tag"));
        JSONObject metric = late.metrics.get(0);
        assertEquals(30L, metric.get("fps"));
        assertTrue(metric.getLong("since_start") >= 5000);
        assertEquals(-1L, metric.getLong("since_stop"));

        // The recorder's own monitor handed both to the monitoring client.
        // (other tests' recorders may still report in the background, so the records are searched)
        List<SDKMonitor.Record> records = client.getRecords().subList(before, client.getRecords().size());
        // Compared by identity: the very JSONObject that reached the late monitor is the one the
        // recorder's monitor stored in the client.
        assertTrue(records.stream().anyMatch(r -> r.log == log));
        assertTrue(records.stream().anyMatch(r -> "metric".equals(r.name)
                && "AUDIO_ONLY".equals(r.category.opt("media_type"))));
    }

    @Test
    public void aRemovedMonitorHearsNoMoreEvents() {
        manager.setMonitorImpl(late);
        // Added and then removed at once, so the flushes below must not reach it, while the
        // recorder's monitor still must.
        manager.removeMonitor(late);
        SDKMonitor client = SDKMonitorUtils.getInstance(CLIENT_APP_ID);
        int before = client.getRecords().size();

        EventConstants.newSdkEvent("after_remove").flush();
        EventConstants.newMonitorEvent("after_remove").flush();
        assertTrue(late.logs.isEmpty());
        assertTrue(late.eventNames.isEmpty());
        // The recorder's own monitor still hands both on (other tests' recorders may have left
        // monitors of their own, so at least both).
        assertTrue(client.getRecords().subList(before, client.getRecords().size()).stream()
                .filter(r -> "after_remove".equals(r.name) || (r.log != null && "after_remove".equals(r.log.opt("event_name"))))
                .count() >= 2);
    }

    @Test
    public void defaultMonitorInitialisesTheClientWithTheDeviceIdFallbackAndTheRegionUrls() throws Exception {
        // hostInfo becomes the client's header. Its host_aid also wins in the common params:
        // params say YOUR_HOST_AID, yet common host_aid reads example-game.
        JSONObject hostInfo = new JSONObject().put("from", "osdk").put("host_aid", "example-game");
        // Built with null as its first argument, so the device id passed to init, fallback-device,
        // is the one that appears in the common params.
        UlienDefaultMonitorImpl monitor = new UlienDefaultMonitorImpl(null, hostInfo);
        Map<String, Object> params = new HashMap<>();
        params.put("sdk_version_code", "1030226");
        params.put("sdk_version_name", "1.3.2-alpha.6");
        params.put("host_aid", "YOUR_HOST_AID");
        monitor.init(app, "fallback-device", "audiomon-app", params);

        SDKMonitor client = SDKMonitorUtils.getInstance("audiomon-app");
        assertTrue(client.isInitialized());
        // With the default region, each URL list holds a single localhost endpoint: the settings
        // path for config and the collect path for reports.
        assertEquals(Collections.singletonList("https://localhost/monitor/appmonitor/v2/settings"), client.getConfigUrls());
        assertEquals(Collections.singletonList("https://localhost/monitor/collect/"), client.getReportUrls());
        assertEquals("osdk", client.getHeader().get("from"));
        assertEquals("example-game", client.getHeader().get("host_aid"));
        Map<String, String> common = client.getExtendParams().getCommonParams();
        assertEquals("fallback-device", common.get("device_id"));
        assertEquals("1030226", common.get("sdk_version_code"));
        assertEquals("example-game", common.get("host_aid"));

        // A device id set later wins over the fallback for later reports.
        monitor.setDeviceId("did-1");
        // Sent after setDeviceId, so the record's common params carry did-1 rather than
        // fallback-device. The audiomon-app client is used only here, so this is its first record.
        monitor.monitorCommonLog("probe", new JSONObject().put("k", 1));
        SDKMonitor.Record record = client.getRecords().get(0);
        assertEquals("probe", record.name);
        assertEquals(1, record.log.get("k"));
        assertEquals("did-1", record.commonParams.get("device_id"));
    }

    @Test
    public void aRegionSetBeforeInitPicksThatRegionsDomain() {
        Resources base = app.getResources();
        // The three domains are all localhost here, so each one reads as its resource name.
        Context named = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return getResourceEntryName(id);
                    }
                };
            }
        };
        // The region is static. The finally block puts REGION_CN back even if init throws, so
        // other tests keep the default domain.
        UlienDefaultMonitorImpl.setRegion(UlienDefaultMonitorImpl.REGION_SG);
        try {
            new UlienDefaultMonitorImpl().init(named, "device", "sg-app", new HashMap<>());
        } finally {
            UlienDefaultMonitorImpl.setRegion(UlienDefaultMonitorImpl.REGION_CN);
        }
        assertEquals(Collections.singletonList("https://ulien_monitor_impl_domain_sg/monitor/collect/"),
                SDKMonitorUtils.getInstance("sg-app").getReportUrls());
    }

    @Test
    public void recordRequestResultReachesTheHostSendLogWithTheUserId() throws Exception {
        RecordConfigService config = ServiceManager.getService(RecordConfigService.class);
        // Saved so the finally block can restore the shared config service's capture type for
        // later tests.
        RecordCaptureType savedType = config.getRecordCaptureType().getValue();
        HostCoreDataService host = (HostCoreDataService) ServiceManager.getService(ICoreDataService.class);
        // Sent-log count before the call. Exactly one new entry, at this index, is expected.
        int before = host.getSentLogs().size();
        try {
            config.setRecordCaptureType(RecordCaptureType.AndroidScreenCapture);
            // The requested type and the real type differ on purpose. The sent log reports the
            // request as screen_record and the real capture as hook_record.
            StartRecordCallbackDelegate.Companion.setRealRecordCaptureType(RecordCaptureType.GameEngineCapture);
            new StartRecordCallbackDelegate("free", null)
                    .onResult(null, new RecordException(RecordException.diskSpaceNotEnough, 4, "no space"));
        } finally {
            config.setRecordCaptureType(savedType);
        }

        List<HostCoreDataService.SentLog> logs = host.getSentLogs();
        assertEquals(before + 1, logs.size());
        HostCoreDataService.SentLog sent = logs.get(before);
        assertEquals("record_request_result", sent.event);
        assertEquals("free", sent.params.get("type"));
        assertEquals("fail", sent.params.get("status"));
        assertEquals("fail", sent.params.get("result"));
        assertEquals(RecordException.diskSpaceNotEnough, sent.params.get("reason"));
        assertEquals(4, sent.params.get("sub_code"));
        assertEquals(0L, sent.params.get("duration"));
        assertEquals("screen_record", sent.params.get("request_capture_type"));
        assertEquals("hook_record", sent.params.get("capture_type"));
        // The user id is supplied by the host started in setUp, not by the delegate.
        assertEquals("example-user", sent.params.get("user_id"));
    }

    @Test
    public void addedLoggersHearEachLevelUntilRemoved() {
        RecordingLogger first = new RecordingLogger();
        RecordingLogger second = new RecordingLogger();
        Logger.setLogger(first);
        // Both loggers stay registered, so each line below reaches both, in call order.
        Logger.setLogger(second);

        Logger.v("T", "1");
        Logger.d("T", "2");
        Logger.i("T", "3");
        Logger.w("T", "4");
        Logger.e("T", "5");
        Logger.e("T", "6", new IllegalStateException("boom"));
        // Logger wraps the tag as GameREC[T]. The three-argument error call appends the
        // throwable's message after a space.
        List<String> expected = Arrays.asList("v GameREC[T] 1", "d GameREC[T] 2", "i GameREC[T] 3",
                "w GameREC[T] 4", "e GameREC[T] 5", "e GameREC[T] 6 boom");
        assertEquals(expected, first.lines);
        assertEquals(expected, second.lines);

        Logger.removeLogger(first);
        // dRaw passes its tag through unwrapped. Only the second logger hears it, as its seventh
        // line, while the removed first logger stays at six.
        Logger.dRaw("raw", "7");
        assertEquals(6, first.lines.size());
        assertEquals("d raw 7", second.lines.get(6));
    }

    /**
     * Records each IMonitor call's arguments in parallel lists, in call order, so a test can read
     * the n-th event across several lists at the same index.
     */
    private static final class RecordingMonitor implements IMonitor {
        final List<Map<String, Object>> inits = new ArrayList<>();
        final List<String> logTypes = new ArrayList<>();
        final List<JSONObject> logs = new ArrayList<>();
        final List<String> eventNames = new ArrayList<>();
        final List<JSONObject> categories = new ArrayList<>();
        final List<JSONObject> metrics = new ArrayList<>();

        @Override
        public void init(Context context, String deviceId, String appId, Map<String, Object> params) {
            inits.add(params);
        }

        @Override
        public void monitorCommonLog(String logType, JSONObject json) {
            logTypes.add(logType);
            logs.add(json);
        }

        @Override
        public void monitorEvent(String logType, JSONObject category, JSONObject metric, JSONObject extra) {
            eventNames.add(logType);
            categories.add(category);
            metrics.add(metric);
        }
    }

    private static final class RecordingLogger implements Logger.ILogger {
        final List<String> lines = new ArrayList<>();

        /**
         * Keeps only this test's two tags, formatted as level, tag and message joined by spaces.
         * It always returns 0, which every level method passes on.
         */
        private int add(String level, String tag, String message) {
            // Only this test's tags: other threads may log meanwhile.
            if (tag.equals("GameREC[T]") || tag.equals("raw")) {
                lines.add(level + " " + tag + " " + message);
            }
            return 0;
        }

        @Override
        public int v(String tag, String message) {
            return add("v", tag, message);
        }

        @Override
        public int d(String tag, String message) {
            return add("d", tag, message);
        }

        @Override
        public int i(String tag, String message) {
            return add("i", tag, message);
        }

        @Override
        public int w(String tag, String message) {
            return add("w", tag, message);
        }

        @Override
        public int e(String tag, String message) {
            return add("e", tag, message);
        }

        @Override
        public int e(String tag, String message, Throwable throwable) {
            // The throwable is reduced to its message, so boom ends up at the end of the line.
            return add("e", tag, message + " " + throwable.getMessage());
        }
    }
}
