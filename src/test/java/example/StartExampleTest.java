/*
 * Checks under Robolectric that the example host's start gives each plug-in service interface the
 * plug-in's own implementation class. It also checks that a second lookup returns the same
 * instance, and that onInit ran with the application on the services that take one.
 * HostExample.start runs first, so the later ServiceManager lookups see the services it loaded and
 * initialised. The game activity is built only after start, so the lifecycle callback that start
 * registers is the only path by which the core data service learns of it.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.common.host.base.api.service.AbsLifecycleService;
import com.bytedance.ttgame.tob.common.host.base.api.service.AbsOptionalService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordUiService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenRecordProxyService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.ScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordCoreService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFloatWindowService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.service.RecordConfigServiceImpl;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.service.RecordCoreServiceImpl;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.service.RecordFileManageServiceImpl;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.service.RecordFloatWindowServiceImpl;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.service.ScreenRecordProxyServiceImpl;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.service.ScreenRecordUiServiceImpl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: runs the example host's part at SDK start and prints what the plug-in did. */
@RunWith(RobolectricTestRunner.class)
public class StartExampleTest {

    @Test
    public void hostStartHandsOutThePluginsOwnServicesAndRunsTheirOnInit() {
        // Robolectric's application is the context that start passes to onInit, which is why the
        // getInitContext checks below can compare against it with assertSame.
        Application app = RuntimeEnvironment.getApplication();

        List<String> lines = HostExample.start(app);

        // start adds one line per PLUGIN_SERVICES entry whatever happens, including a null lookup,
        // so this count alone would not catch a missing service; the per-interface checks below
        // do.
        assertEquals(HostExample.PLUGIN_SERVICES.size(), lines.size());
        // LinkedHashMap keeps insertion order, so the interfaces are checked, and any failure is
        // named, in the same order as PLUGIN_SERVICES.
        Map<Class<?>, Class<?>> own = new LinkedHashMap<>();
        own.put(IScreenRecordService.class, ScreenRecordService.class);
        own.put(IScreenRecordUiService.class, ScreenRecordUiServiceImpl.class);
        own.put(RecordCoreService.class, RecordCoreServiceImpl.class);
        own.put(RecordConfigService.class, RecordConfigServiceImpl.class);
        own.put(RecordFileManageService.class, RecordFileManageServiceImpl.class);
        own.put(RecordFloatWindowService.class, RecordFloatWindowServiceImpl.class);
        own.put(ScreenRecordProxyService.class, ScreenRecordProxyServiceImpl.class);
        for (Map.Entry<Class<?>, Class<?>> entry : own.entrySet()) {
            Object service = ServiceManager.getService(entry.getKey());
            assertNotNull(entry.getKey().getSimpleName(), service);
            assertSame(entry.getKey().getSimpleName(), entry.getValue(), service.getClass());
            // A second lookup must return the very object checked above, so the instance that
            // start initialised is the one every later caller receives.
            assertSame(entry.getKey().getSimpleName(), service, ServiceManager.getService(entry.getKey()));
        }
        // onInit ran, with the app context, on each service that takes one.
        assertSame(app, ((AbsOptionalService) ServiceManager.getService(IScreenRecordService.class)).getInitContext());
        // IScreenRecordService is read as AbsOptionalService and these two as AbsLifecycleService,
        // matching the two onInit branches in start; a service of the other base type would throw
        // ClassCastException here and fail the test.
        assertSame(app, ((AbsLifecycleService) ServiceManager.getService(RecordFileManageService.class)).getInitContext());
        assertSame(app, ((AbsLifecycleService) ServiceManager.getService(RecordFloatWindowService.class)).getInitContext());

        // The game page opens after the start; the host hands it to the plug-in as the game activity.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // setup runs onCreate, which fires the onActivityCreated callback registered in start; the
        // callback stores the activity only because it is a GameActivity.
        assertSame(game, ServiceManager.getService(ICoreDataService.class).getGameActivity());
        System.out.println("[start] game activity: " + game.getClass().getName());
    }
}
