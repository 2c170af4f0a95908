package jaldalix.optional.screenrecord;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.ttgame.tob.common.host.framework.cache.SettingsJsonParser;
import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.PermissionFragment;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureServiceV2;

import example.GameActivity;
import example.HostExample;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The host start, waiting for the plug-in's threads, and the reset of its static state. */
final class ScreensTestSupport {
    private ScreensTestSupport() {
    }

    /** The host starts the plug-in, then the game page opens. */
    static GameActivity startGame() {
        HostExample.start(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Lets the disk thread and the main thread run until both are idle, a few rounds deep. */
    static void settle() {
        for (int i = 0; i < 6; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AppExecutors.getInstance().diskIO().execute(done::countDown);
            try {
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * What a device gives a recording: the audio grant, 4 GiB free, and the capture service, which
     * the test creates and binds as the system would (Robolectric starts no service by itself).
     */
    static ScreenCaptureServiceV2 prepareCapture() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        ScreenCaptureServiceV2 capture = Robolectric.buildService(ScreenCaptureServiceV2.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenCaptureServiceV2.class), capture.onBind(null));
        return capture;
    }

    /**
     * After a start was asked for: the user agrees on the consent screen, the system hands the
     * recorder's start command to the capture service, and the capture runs. Robolectric's media
     * recorder writes no file, so a few bytes stand where the encoder writes; returns that file.
     */
    static File consentAndCapture(Activity game, ScreenCaptureServiceV2 capture) throws IOException {
        settle();
        PermissionFragment consent = (PermissionFragment) game.getFragmentManager()
                .findFragmentByTag("osdk_screen_capture_permission_fragment");
        consent.onActivityResult(1002, Activity.RESULT_OK, new Intent());
        Intent start = nextServiceCommand(SystemScreenRecorderV2.IntentFactory::isStartIntent);
        capture.onStartCommand(start, 0, 1);
        shadowOf(capture.getThreadHandler().getLooper()).idle();
        settle();
        File output = new File(start.getStringExtra(SystemScreenRecorderV2.EXTRA_ARGS_RECORD_FILE_PATH));
        Files.write(output.toPath(), new byte[]{0, 0, 0, 24});
        return output;
    }

    /** The recorder's duration is wall-clock time: a real second passes, and the ticks run. */
    static void recordForASecond() throws InterruptedException {
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** After a stop was asked for: the system hands the stop command to the capture service. */
    static void deliverStop(ScreenCaptureServiceV2 capture) {
        capture.onStartCommand(nextServiceCommand(SystemScreenRecorderV2.IntentFactory::isStopIntent), 0, 2);
        shadowOf(capture.getThreadHandler().getLooper()).idle();
        settle();
    }

    /** The next such command; Robolectric also lists a bind's intent among the started ones. */
    private static Intent nextServiceCommand(Predicate<Intent> wanted) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !wanted.test(intent));
        if (intent == null) {
            throw new AssertionError("no such service command was sent");
        }
        return intent;
    }

    /** The first view under root showing exactly this text, or null. */
    static TextView findText(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Drops the services (and the state they hold), any recording left running and the settings. */
    static void reset() throws ReflectiveOperationException {
        settle();
        for (String name : new String[]{"byInterface", "byImplementation"}) {
            Field field = ServiceManager.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        ScreenRecordManager manager = ScreenRecordManager.Companion.getInstance();
        for (String name : new String[]{"recorder", "onGameStopped"}) {
            Field field = ScreenRecordManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(manager, null);
        }
        RecordPrefs.autoRecorded = false;
        SettingsJsonParser.putSettings("record_feature_control_config", null);
    }
}
