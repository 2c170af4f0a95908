/*
 * Robolectric tests of the screen recording plug-in through IScreenRecordService, started as the
 * example host starts it. setUp starts the host and a GameActivity, grants 20 GB of free space
 * plus the audio and notification permissions, binds a ScreenCaptureServiceV2 and selects
 * AutoRecord. tearDown stops any recording, destroys the capture services, and resets the config,
 * the auto-record flag and the feature settings. Calls are followed by settle, which runs the disk
 * executor and live loopers, replaces a self-stopped capture service and delivers start commands.
 * elapse moves the clock the recording timer reads.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.common.host.framework.cache.SettingsJsonParser;
import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors;
import com.bytedance.ttgame.tob.common.host.impl.HostCoreDataService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.PermissionFragment;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureServiceV2;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFloatWindowService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.service.RecordConfigServiceImpl;

import example.GameActivity;
import example.HostExample;
import jaldalix.optional.screenrecord.CaptureHandler;
import jaldalix.optional.screenrecord.RecordPrefs;
import jaldalix.optional.screenrecord.ScreenRecordManager;
import jaldalix.optional.screenrecord.SystemScreenRecorderV2;
import jaldalix.plugin.screenrecord.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screen recording through IScreenRecordService as the example host's start joins it (strategy,
 * params, auto recording, saving, listing, deleting, duration, notification), then its error
 * paths. The recorder's own package is instrumented so that its
 * System.currentTimeMillis follows Robolectric's clock: durations (and the one-hour limit) are
 * reached by moving that clock, not by waiting. The user's consent is given through the plug-in's
 * PermissionFragment, the projection comes from ShadowProjectionManager, and the MediaRecorder and
 * virtual display are Robolectric's: its MediaRecorder writes no file, so a recording's result names
 * a file in the temp folder that is not there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenRecordServiceTest.ShadowProjectionManager.class,
        instrumentedPackages = "jaldalix.optional.screenrecord")
public class ScreenRecordServiceTest {
    /**
     * The tag under which the plug-in adds its PermissionFragment to the game activity; consent()
     * finds the fragment by it.
     */
    private static final String CONSENT_FRAGMENT = "osdk_screen_capture_permission_fragment";
    /**
     * The request code the fragment's onActivityResult is answered with.
     */
    private static final int CONSENT_REQUEST = 1002;

    /**
     * Robolectric's MediaProjectionManager answers no projection; after the user's consent this one
     * answers a real MediaProjection over a stand-in system side (IMediaProjection).
     */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // Any answer other than RESULT_OK with data yields no projection, which is how a
            // refused consent plays out.
            if (resultCode != Activity.RESULT_OK || resultData == null) {
                return null;
            }
            IMediaProjection system = (IMediaProjection) Proxy.newProxyInstance(
                    IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                    (proxy, method, args) -> {
                        // The proxy answers only by method name: a new Binder for asBinder, and
                        // applyVirtualDisplayFlags hands back the flags it was given.
                        switch (method.getName()) {
                            case "asBinder":
                                return new Binder();
                            case "applyVirtualDisplayFlags":
                                return args[0];
                            default:
                                Class<?> type = method.getReturnType();
                                // Every other method returns true if it returns boolean, 0 if it
                                // returns int, and null otherwise.
                                return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                        }
                    });
            return new MediaProjection(RuntimeEnvironment.getApplication(), system);
        }
    }

    /** A MediaRecorder whose stop fails, as a device's does when stopped before it encoded anything. */
    @Implements(MediaRecorder.class)
    public static class ShadowFailingStopRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    /** Keeps what a callback was answered, and how often. */
    static final class Answer<T> implements RecordCallback<T> {
        /**
         * calls lets a test check that a callback was answered exactly once, or not at all.
         */
        int calls;
        T result;
        RecordException error;

        @Override
        public void onResult(T result, RecordException error) {
            calls++;
            this.result = result;
            this.error = error;
        }

        int code() {
            // 0 when answered without an error, otherwise the RecordException code.
            return error == null ? 0 : error.getCode();
        }
    }

    private Application app;
    private ActivityController<GameActivity> game;
    private IScreenRecordService service;
    private ServiceController<ScreenCaptureServiceV2> captureController;
    private ScreenCaptureServiceV2 capture;
    private ServiceController<ScreenCaptureService> firstCaptureController;
    /**
     * An identity set, so each Intent object is delivered once even when Robolectric lists it
     * again, while equal but distinct intents each count.
     */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Start intents handed to the V2 capture service, in order; tests read extras from the first.
     */
    private final List<Intent> startCommands = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostExample.start(app);
        game = Robolectric.buildActivity(GameActivity.class).setup();
        service = ServiceManager.getService(IScreenRecordService.class);
        // 20 GB is the default; tests lower it to reach the free-space checks.
        setFreeSpaceMb(20 * 1024);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // The capture service is created and made bindable before any start.
        createCaptureService();
        // AutoRecord is the strategy every start here runs under; the wrong-state test shows that
        // FreeRecord refuses a start.
        service.setRecordStrategyType(RecordStrategyType.AutoRecord, null);
    }

    /**
     * The capture service as the system runs it: created, bound through its binder, handed each
     * start command and destroyed once it stopped itself (see settle()).
     */
    private void createCaptureService() {
        captureController = Robolectric.buildService(ScreenCaptureServiceV2.class).create();
        capture = captureController.get();
        // Robolectric hands this binder to anything that binds the V2 component, so the plug-in
        // reaches this exact instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenCaptureServiceV2.class), capture.onBind(new Intent()));
    }

    /** Destroys it and waits for its thread to end, so settle() never idles a quitting looper. */
    private void destroyCaptureService() {
        // The thread is taken from the service before destroy, so the join below waits on the
        // thread that destroy ends.
        Thread thread = capture.getThreadHandler().getLooper().getThread();
        captureController.destroy();
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        if (service.isRecording()) {
            // Stopped through the manager with a throwaway callback, so a recording a test left
            // running does not carry into the next test.
            ScreenRecordManager.Companion.getInstance().stopRecord(new Answer<>());
            settle();
        }
        destroyCaptureService();
        if (firstCaptureController != null) {
            firstCaptureController.destroy();
        }
        RecordFloatWindowService windows = ServiceManager.getService(RecordFloatWindowService.class);
        windows.hideRecordBubble();
        windows.hideSaveWindow();
        RecordConfigService config = ServiceManager.getService(RecordConfigService.class);
        // The shared config is set back to no strategy, MEDIUM quality and Android screen capture
        // for the next test.
        config.setRecordStrategyType(null);
        config.setRecordQuality(RecordQuality.MEDIUM);
        config.setRecordCaptureType(RecordCaptureType.AndroidScreenCapture);
        // Cleared so the next test's auto recording is treated as not yet done.
        RecordPrefs.autoRecorded = false;
        // Clears the feature switch the first-recorder test sets.
        SettingsJsonParser.putSettings("record_feature_control_config", null);
    }

    // ---- the service's calls ----

    @Test
    public void strategyIsSetReadBackAndKeptForTheNextStart() {
        Answer<Boolean> set = new Answer<>();
        service.setRecordStrategyType(RecordStrategyType.FreeRecord, set);

        assertEquals(Boolean.TRUE, set.result);
        assertEquals(RecordStrategyType.FreeRecord, service.getRecordStrategyType());
        // A null strategy clears the stored value.
        service.setRecordStrategyType(null, set);
        assertNull(service.getRecordStrategyType());

        // Kept in the host preferences: the config service of a later start reads it back. (Each
        // test has its own application, so both services here are made for this one.)
        new RecordConfigServiceImpl().setRecordStrategyType(RecordStrategyType.AutoRecord);
        assertEquals(RecordStrategyType.AutoRecord, new RecordConfigServiceImpl().getRecordStrategyType().getValue());
    }

    @Test
    public void paramsReachTheRecordingAndAreRefusedWhileRecording() {
        assertTrue(service.isSupportRecord());
        Answer<Boolean> params = new Answer<>();
        // Quality changes are accepted while nothing is recording.
        service.setRecordParams(new RecordParam.Builder().setQuality(RecordQuality.HIGH).build(), params);
        assertEquals(Boolean.TRUE, params.result);

        startRecording();
        // HIGH records the shorter (portrait) side at 720 pixels.
        assertEquals(720, startCommands.get(0).getIntExtra(SystemScreenRecorderV2.EXTRA_ARGS_RECORD_WIDTH, 0));

        // A change while recording is refused with currentStateRecording, and the stored quality
        // stays HIGH.
        service.setRecordParams(new RecordParam.Builder().setQuality(RecordQuality.LOW).build(), params);
        assertEquals(Boolean.FALSE, params.result);
        assertEquals(RecordException.currentStateRecording, params.code());
        assertEquals(RecordQuality.HIGH,
                ServiceManager.getService(RecordConfigService.class).getRecordQuality().getValue());
    }

    @Test
    public void autoRecordingStartedAndStoppedGivesItsFileInTheTempFolder() {
        Answer<RecordResult> recording = startRecording();
        assertTrue(service.isRecording());
        // 1.5 s clears the one-second minimum, so the stop gives a result instead of
        // recordDurationTooShort.
        elapse(1500);

        Answer<Boolean> stop = stopRecording();

        assertEquals(Boolean.TRUE, stop.result);
        assertEquals(1, recording.calls);
        assertNull(recording.error);
        File recorded = new File(recording.result.getPath());
        // The result's file lies directly in the file manager's temp folder.
        assertEquals(new File(fileManager().getTempDir(app)), recorded.getParentFile());
        assertFalse(service.isRecording());
        // Robolectric's MediaRecorder writes no file, so the length read from it is 0.
        assertFalse(recorded.exists());
        assertEquals(0, recording.result.getDuration());
    }

    @Test
    public void savingMovesTheRecordingIntoTheArchiveAndListsIt() throws IOException {
        // A small file named the way a recording is named, written into the temp folder.
        File recorded = recordedFile();

        // Saving a 1500 ms result moves its file into the archive folder.
        Video video = save(new RecordResult(recorded.getPath(), 1500)).result;

        assertNotNull(video);
        File archived = new File(video.getVideoPath());
        // The archived file keeps its name, and the temp copy is gone.
        assertEquals(new File(fileManager().getArchiveDir(app), recorded.getName()), archived);
        assertTrue(archived.isFile());
        assertFalse(recorded.exists());
        // The listing now holds exactly this video.
        assertEquals(Collections.singletonList(video.getVideoPath()), listedPaths());

        // A result whose file is gone cannot be saved.
        Answer<Video> missing = save(new RecordResult(new File(recorded.getParent(), "gone_1.mp4").getPath(), 1500));
        assertNull(missing.result);
        assertEquals(RecordException.fileSaveError, missing.code());
    }

    @Test
    public void deletingASavedVideoRemovesItsFile() throws IOException {
        Video video = save(new RecordResult(recordedFile().getPath(), 1500)).result;

        Answer<Boolean> deleted = new Answer<>();
        // settle lets the deletion's queued work run before the answer is read.
        service.deleteVideo(video, deleted);
        settle();

        assertEquals(Boolean.TRUE, deleted.result);
        assertFalse(new File(video.getVideoPath()).exists());
        assertTrue(listedPaths().isEmpty());
    }

    @Test
    public void durationGrowsWhileRecordingAndReturnsToZero() {
        assertEquals(0, service.getRecordDuration());
        startRecording();

        elapse(500);
        // The duration follows the clock moved since the start: 500, then 500 + 1000 = 1500.
        assertEquals(500, service.getRecordDuration());
        elapse(1000);
        assertEquals(1500, service.getRecordDuration());

        stopRecording();
        // Once stopped, the duration reads 0 again.
        assertEquals(0, service.getRecordDuration());
    }

    @Test
    public void captureServiceShowsItsNotificationWhileRecording() {
        startRecording();

        ScreenCaptureServiceV2 recordingService = capture;
        // The last foreground notification is titled with the plug-in's recording string.
        Notification shown = shadowOf(recordingService).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals(app.getString(R.string.recording), shown.extras.getString(Notification.EXTRA_TITLE));
        // The service runs in the foreground with the media projection type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, recordingService.getForegroundServiceType());
        assertFalse(shadowOf(recordingService).isForegroundStopped());

        stopRecording();
        // Stopping takes the service out of the foreground and makes it stop itself, and settle
        // answers that by creating a fresh service.
        assertTrue(shadowOf(recordingService).isForegroundStopped());
        assertTrue(shadowOf(recordingService).isStoppedBySelf());
    }

    @Test
    public void firstSystemRecorderRecordsWhenTheFeatureConfigAsksForIt() {
        // The system_record_v1 switch makes a start record through the first ScreenCaptureService
        // instead of V2.
        SettingsJsonParser.putSettings("record_feature_control_config", "{\"system_record_v1\":true}");
        // Built and bound the same way as V2, and destroyed in tearDown.
        firstCaptureController = Robolectric.buildService(ScreenCaptureService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenCaptureService.class),
                firstCaptureController.get().onBind(new Intent()));

        Answer<RecordResult> recording = startRecording();
        elapse(1500);
        stopRecording();

        // No start command reached V2, so the recording went through the first service.
        assertTrue(startCommands.isEmpty());
        assertNull(recording.error);
        assertEquals(new File(fileManager().getTempDir(app)), new File(recording.result.getPath()).getParentFile());
    }

    // ---- error paths ----

    @Test
    public void startIsRefusedWithoutGameActivityOrFreeSpace() {
        setFreeSpaceMb(1023);
        // 1023 MB is below the free space a start needs, unlike setUp's 20 GB.
        assertEquals(RecordException.diskSpaceNotEnough, start().code());

        // With the game activity destroyed, a start is refused with activityIsNull before any
        // recording begins.
        game.pause().stop().destroy();
        assertEquals(RecordException.activityIsNull, start().code());
        assertFalse(service.isRecording());
    }

    @Test
    public void recordingStopsWhenFreeSpaceRunsOutOnTheWay() {
        // 5 GB is enough to start. Dropping to 512 MB makes the next 500 ms timer tick end the
        // recording.
        setFreeSpaceMb(5 * 1024);
        Answer<RecordResult> recording = startRecording();

        setFreeSpaceMb(512);
        elapse(500);
        settle();

        assertEquals(RecordException.diskSpaceNotEnough, recording.code());
        assertFalse(service.isRecording());
    }

    @Test
    public void startAndStopAreRefusedInTheWrongState() {
        Answer<Boolean> stop = new Answer<>();
        // A stop with nothing recording answers false with currentStateNotRecording.
        service.stopRecord(stop);
        assertEquals(Boolean.FALSE, stop.result);
        assertEquals(RecordException.currentStateNotRecording, stop.code());

        Answer<RecordResult> first = startRecording();
        // A second start while recording is refused, and the running recording's callback stays
        // unanswered.
        assertEquals(RecordException.currentStateRecording, start().code());
        assertEquals(0, first.calls);
        assertTrue(service.isRecording());
        elapse(1500);
        stopRecording();
        assertNull(first.error);

        Answer<Boolean> strategy = new Answer<>();
        // Under FreeRecord, both start and stop are refused as not matching the strategy.
        service.setRecordStrategyType(RecordStrategyType.FreeRecord, strategy);
        assertEquals(RecordException.recordStrategyNotMatch, start().code());
        service.stopRecord(stop);
        assertEquals(RecordException.recordStrategyNotMatch, stop.code());

        Answer<Boolean> bubble = new Answer<>();
        service.showRecordBubble(bubble);
        assertEquals(Boolean.TRUE, bubble.result);
        // While the bubble is shown, switching back to AutoRecord is refused and FreeRecord stays.
        service.setRecordStrategyType(RecordStrategyType.AutoRecord, strategy);
        assertEquals(Boolean.FALSE, strategy.result);
        assertEquals(RecordException.currentFreeWindowShown, strategy.code());
        assertEquals(RecordStrategyType.FreeRecord, service.getRecordStrategyType());
    }

    @Test
    public void refusedConsentOrAudioPermissionEndsTheStart() {
        Answer<RecordResult> refused = start();
        // Cancelling on the consent screen ends the start with userRejectMediaProjection.
        consent(Activity.RESULT_CANCELED);
        assertEquals(RecordException.userRejectMediaProjection, refused.code());
        assertFalse(service.isRecording());

        // With audio denied, the start fails after consent and before any start command reaches
        // the capture service.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Answer<RecordResult> noAudio = startRecording();
        assertEquals(RecordException.userRejectRecordAudio, noAudio.code());
        assertTrue(startCommands.isEmpty());
        assertFalse(service.isRecording());
    }

    @Test
    public void recordingUnderASecondOrReachingAnHourFails() {
        Answer<RecordResult> tooShort = startRecording();
        // 500 ms is under the one-second minimum, so the stop gives no result and
        // recordDurationTooShort.
        elapse(500);
        stopRecording();
        assertNull(tooShort.result);
        assertEquals(RecordException.recordDurationTooShort, tooShort.code());

        Answer<RecordResult> tooLong = startRecording();
        // The clock jumps a full hour in one step. settle then runs what is due, and the recording
        // ends as too long.
        ShadowSystemClock.advanceBy(3_600_000, TimeUnit.MILLISECONDS);
        settle();
        assertEquals(RecordException.recordDurationTooLong, tooLong.code());
        assertFalse(service.isRecording());
    }

    @Test
    public void eachRecordingEndsOnceWhenStoppedBeforeItStartsAfterANewStartOrWithoutTheGame() {
        // Stopped while the temp folder is still being emptied: the caller still hears an outcome.
        Answer<RecordResult> stoppedAtOnce = new Answer<>();
        // Stopped before consent, while the temp folder is still being emptied; the start's
        // callback still hears exactly once.
        service.startRecord(stoppedAtOnce);
        stopRecording();
        assertEquals(1, stoppedAtOnce.calls);
        assertEquals(RecordException.recordDurationTooShort, stoppedAtOnce.code());

        // The next start comes before the stopped recording's result: that result leaves it alone.
        Answer<RecordResult> first = startRecording();
        elapse(1500);
        // This stop's answer is not waited for, and the second start follows before the first
        // recording's result is handled.
        service.stopRecord(new Answer<>());
        Answer<RecordResult> second = startRecording();
        // The first recording got its single answer, yet the second is still running, so that
        // result did not end it.
        assertEquals(1, first.calls);
        assertTrue(service.isRecording());
        elapse(1500);

        // A stop without the game activity keeps the recording for a later stop.
        HostCoreDataService core = (HostCoreDataService) ServiceManager.getService(ICoreDataService.class);
        // Without the game activity the stop is refused with activityIsNull, and the recording
        // keeps going.
        core.setGameActivity(null);
        assertEquals(RecordException.activityIsNull, stopRecording().code());
        assertTrue(service.isRecording());
        core.setGameActivity(game.get());
        // With the activity back, the same recording stops and answers its start once without an
        // error.
        assertEquals(Boolean.TRUE, stopRecording().result);
        assertEquals(1, second.calls);
        assertNull(second.error);
    }

    @Test
    public void leavingTheGamePageEndsTheRecording() {
        Answer<RecordResult> recording = startRecording();
        elapse(1500);

        // Pausing and stopping the game activity ends the recording with userExitGamePage.
        game.pause().stop();
        settle();

        assertEquals(RecordException.userExitGamePage, recording.code());
        assertFalse(service.isRecording());
    }

    @Test
    public void captureHandlerRefusesASecondStartAndReleasesTheRecorderOfAFailedStart() {
        // A handler on the main looper with a 720x1080 size. Its start creates a MediaRecorder,
        // which is read back by reflection.
        CaptureHandler handler = captureHandler(720, 1080);
        handler.startRecorder(new Answer<>());
        settle();
        MediaRecorder first = recorderOf(handler);
        Answer<String> again = new Answer<>();
        // A second start on the same handler is refused with currentStateRecording.
        handler.startRecorder(again);
        settle();
        assertEquals(RecordException.currentStateRecording, again.code());
        handler.stopRecord();
        settle();
        // After the stop, the first recorder is in the released state.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());

        // Missing size extras arrive as -1: the display cannot be made, and the start fails.
        CaptureHandler noSize = captureHandler(-1, -1);
        Answer<String> failed = new Answer<>();
        noSize.startRecorder(failed);
        settle();
        // The start with no size fails with mediaEncodeError, and its recorder is still released.
        assertEquals(RecordException.mediaEncodeError, failed.code());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorderOf(noSize)).getState());
    }

    @Test
    @Config(shadows = ShadowFailingStopRecorder.class)
    public void captureHandlerReportsAFailedStopAndStillReleasesTheRecorder() {
        CaptureHandler handler = captureHandler(720, 1080);
        Answer<String> recording = new Answer<>();
        handler.startRecorder(recording);
        settle();
        handler.stopRecord();
        settle();

        // The failed stop leaves the start's callback with no path and mediaEncodeError, yet the
        // recorder reaches the released state.
        assertNull(recording.result);
        assertEquals(RecordException.mediaEncodeError, recording.code());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorderOf(handler)).getState());
    }

    // ---- helpers ----

    /** A capture handler on the main looper, set up as the capture service sets it up after consent. */
    private CaptureHandler captureHandler(int width, int height) {
        CaptureHandler handler = new CaptureHandler(Looper.getMainLooper());
        handler.setConfig(width, height, 320, new File(fileManager().getTempDir(app), "handler.mp4").getPath());
        MediaProjectionManager projections = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // RESULT_OK with an Intent makes ShadowProjectionManager return a working projection.
        handler.setMediaProject(projections.getMediaProjection(Activity.RESULT_OK, new Intent()));
        return handler;
    }

    private static MediaRecorder recorderOf(CaptureHandler handler) {
        // Reads the handler's private mediaRecorder field by name, so these tests depend on that
        // field name.
        return ReflectionHelpers.getField(handler, "mediaRecorder");
    }

    /** Asks for an auto recording; the consent request is then waiting. */
    private Answer<RecordResult> start() {
        Answer<RecordResult> answer = new Answer<>();
        service.startRecord(answer);
        // settle lets the start run until the consent fragment is waiting.
        settle();
        return answer;
    }

    /** Asks for an auto recording and gives the user's consent. */
    private Answer<RecordResult> startRecording() {
        Answer<RecordResult> answer = start();
        consent(Activity.RESULT_OK);
        return answer;
    }

    private Answer<Boolean> stopRecording() {
        Answer<Boolean> stop = new Answer<>();
        service.stopRecord(stop);
        settle();
        return stop;
    }

    /** The user's answer on the system consent screen the plug-in opened. */
    private void consent(int resultCode) {
        // Finds the fragment the start added and answers it directly, as the system consent
        // screen's result would arrive.
        PermissionFragment fragment = (PermissionFragment) game.get().getFragmentManager().findFragmentByTag(CONSENT_FRAGMENT);
        fragment.onActivityResult(CONSENT_REQUEST, resultCode, new Intent());
        settle();
    }

    private Answer<Video> save(RecordResult result) {
        Answer<Video> saved = new Answer<>();
        service.saveRecord(result, saved);
        settle();
        return saved;
    }

    private List<String> listedPaths() {
        Answer<List<Video>> listed = new Answer<>();
        service.getRecordVideos(listed);
        settle();
        List<String> paths = new ArrayList<>();
        for (Video video : listed.result) {
            paths.add(video.getVideoPath());
        }
        return paths;
    }

    /** A recorded file in the temp folder, named as the recorder names it (the encoder's part). */
    private File recordedFile() throws IOException {
        // Named through the file manager with the system-capture prefix, as a recording is named.
        File file = new File(fileManager().getTempDir(app), fileManager().generateFileName("system-capture"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        return file;
    }

    private RecordFileManageService fileManager() {
        return ServiceManager.getService(RecordFileManageService.class);
    }

    private void setFreeSpaceMb(int mb) {
        // Free space is given as a block count: mb times the blocks in one MB. Total, free and
        // available are all set to that count.
        int blocks = mb * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    }

    /** Moves Robolectric's clock on; the recording's timer ticks every 500 ms on the way. */
    private void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs what is due on the disk thread, the main thread and the capture services' threads, and
     * hands each start command to the capture service, until all is quiet.
     */
    private void settle() {
        // Eight rounds let work that queues more work across the disk, main and service threads
        // run through, since each round drains only what is ready.
        for (int round = 0; round < 8; round++) {
            CountDownLatch disk = new CountDownLatch(1);
            // Waiting for a marker task on the disk executor gives the disk tasks queued before it
            // their turn.
            AppExecutors.getInstance().diskIO().execute(disk::countDown);
            try {
                assertTrue(disk.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only loopers whose threads are alive are idled.
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // A capture service that stopped itself is replaced by a new one, which then receives
            // the next commands.
            if (shadowOf(capture).isStoppedBySelf()) {
                destroyCaptureService();
                createCaptureService();
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists a bound intent among the started ones as well: one command each.
                boolean toCapture = ScreenCaptureServiceV2.class.getName().equals(started.getComponent().getClassName());
                // delivered.add returns false for an intent already handed over, so each intent
                // reaches onStartCommand once.
                if (toCapture && delivered.add(started)) {
                    if (SystemScreenRecorderV2.IntentFactory.isStartIntent(started)) {
                        startCommands.add(started);
                    }
                    // The start id is the number of intents delivered so far.
                    capture.onStartCommand(started, 0, delivered.size());
                }
            }
        }
    }
}
