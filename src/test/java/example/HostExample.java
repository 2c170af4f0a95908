package example;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.common.host.base.api.core.SdkConfig;
import com.bytedance.ttgame.tob.common.host.base.api.service.AbsLifecycleService;
import com.bytedance.ttgame.tob.common.host.base.api.service.AbsOptionalService;
import com.bytedance.ttgame.tob.common.host.framework.lifecycle.ActivityLifecycleStubCallbacks;
import com.bytedance.ttgame.tob.common.host.impl.HostCoreDataService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordUiService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenRecordProxyService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordCoreService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFloatWindowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The host SDK's part at SDK start, and no more (the host SDK itself is not served). A game calls
 * {@link #start} from its Application's onCreate: the host fills its core data service (app context,
 * config, user), keeps the game activity current as it comes and goes, has ServiceManager load the
 * plug-in's services from the plug-in's registry (META-INF/services) and calls onInit on each that
 * takes one, as the host does.
 */
public final class HostExample {
    static final String APP_ID = "example-game";
    static final String USER_ID = "example-user";

    /** The plug-in's service interfaces, in the order the host initialises them. */
    public static final List<Class<?>> PLUGIN_SERVICES = Collections.unmodifiableList(Arrays.asList(
            IScreenRecordService.class,
            IScreenRecordUiService.class,
            RecordCoreService.class,
            RecordConfigService.class,
            RecordFileManageService.class,
            RecordFloatWindowService.class,
            ScreenRecordProxyService.class));

    private HostExample() {
    }

    /** Runs the host's start and returns the lines it printed, one per plug-in service. */
    public static List<String> start(Application app) {
        final HostCoreDataService core = (HostCoreDataService) ServiceManager.getService(ICoreDataService.class);
        core.setAppContext(app);
        core.setConfig(new SdkConfig(APP_ID, "sensorLandscape"));
        core.setUserId(USER_ID);
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleStubCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof GameActivity) {
                    core.setGameActivity(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (core.getGameActivity() == activity) {
                    core.setGameActivity(null);
                }
            }
        });

        List<String> lines = new ArrayList<>();
        for (Class<?> type : PLUGIN_SERVICES) {
            Object service = ServiceManager.getService(type);
            String what;
            if (service == null) {
                what = "no implementation registered";
            } else if (service instanceof AbsOptionalService) {
                ((AbsOptionalService) service).onInit(app);
                what = service.getClass().getName() + ": onInit(context) ran";
            } else if (service instanceof AbsLifecycleService) {
                ((AbsLifecycleService) service).onInit(app);
                what = service.getClass().getName() + ": onInit(context) ran";
            } else {
                what = service.getClass().getName() + ": loaded (takes no onInit)";
            }
            String line = "[start] " + type.getSimpleName() + " -> " + what;
            System.out.println(line);
            lines.add(line);
        }
        return lines;
    }
}
