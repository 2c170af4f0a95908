/*
 * Tests of the screen-record service when it records through the game engine's own capture rather
 * than the system screen capture, run under Robolectric. setUp starts the host, builds the game
 * activity, fakes storage and an AAC encoder, and fetches the service. Each test sets the strategy
 * and capture type, starts a recording, and calls settle() so the disk executor and main looper
 * finish the queued work before the asserts. Singletons, settings and the service's configuration
 * outlive each test, so tearDown stops and releases them and restores the defaults.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.recorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import com.bytedance.ttgame.record.video.GameCapture;
import com.bytedance.ttgame.record.video.RendererType;
import com.bytedance.ttgame.record.video.SettingsManager;
import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.common.host.framework.cache.SettingsJsonParser;
import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jaldalix.optional.screenrecord.GameRecorder;
import jaldalix.optional.screenrecord.GameRecorderTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import example.GameActivity;
import example.HostExample;

/**
 * Auto recording through the game-engine capture (RecordCaptureType.GameEngineCapture): the
 * service records through InlineRecorder, which drives GameRecorder and the engine's render hook.
 */
@RunWith(RobolectricTestRunner.class)
public class GameEngineRecordTest {
    /**
     * Shared service whose record parameters and strategy persist after the test, which is why
     * tearDown resets both.
     */
    private IScreenRecordService service;

    @Before
    public void setUp() {
        HostExample.start(RuntimeEnvironment.getApplication());
        // setup() drives the activity through create, start and resume, so a game activity exists
        // before the service is used.
        Robolectric.buildActivity(GameActivity.class).setup();
        // Gives the data directory a shadow file system with 600,000 of its 1,000,000 blocks free
        // and available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 600_000, 600_000);
        // An AAC encoder for the game's audio, recorded beside the video.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        service = ServiceManager.getService(IScreenRecordService.class);
    }

    @After
    public void tearDown() throws Exception {
        // Stops only a recording that is still running, with no callback to notify.
        if (service.isRecording()) {
            service.stopRecord(null);
        }
        // getInstance may return null when the test never built a recorder.
        GameRecorder recorder = GameRecorder.getInstance();
        if (recorder != null) {
            recorder.release();
        }
        // Lets the work queued by the stop and release run before the capture itself is released.
        settle();
        if (GameCapture.inst() != null) {
            GameCapture.inst().release();
        }
        // Clears the singleton through reflection so the next test cannot reach this test's
        // released recorder.
        ReflectionHelpers.setStaticField(GameRecorder.class, "instance", null);
        ShadowMediaCodec.clearCodecs();
        // Undoes the -1 that the third test sets.
        SettingsManager.firstVideoFrameTimeOutMs = 0;
        // Removes the audio-hook switch that the second test sets.
        SettingsJsonParser.putSettings("record_feature_control_config", null);
        // The config service outlives this test: later ones record through the system capture.
        service.setRecordParams(new RecordParam.Builder()
                .setRecordCaptureType(RecordCaptureType.AndroidScreenCapture).build(), null);
        service.setRecordStrategyType(null, null);
    }

    @Test
    public void recordingStartsTheHookAndTheFirstFrameEndsInTheRendererErrorUnderRobolectric() throws Exception {
        service.setRecordStrategyType(RecordStrategyType.AutoRecord, null);
        service.setRecordParams(new RecordParam.Builder()
                .setRecordCaptureType(RecordCaptureType.GameEngineCapture).build(), null);
        List<RecordException> failures = new ArrayList<>();
        // Feeder threads from earlier tests may still be alive, so the test compares counts
        // instead of expecting zero.
        int feedersBefore = audioHookFeeders();

        // A success adds null and a failure adds its exception, so the list's size counts every
        // callback call.
        service.startRecord((result, e) -> failures.add(result == null ? e : null));
        settle();

        // The render hook is armed and waits for the game's first frame.
        assertTrue(service.isRecording());
        assertFalse(GameCapture.inst().isStopped());
        AtomicReference<RendererType> type = new AtomicReference<>();
        // The assertion below expects the callback to have run by the time this call returns.
        GameCapture.inst().checkGameRendererType(type::set);
        assertSame(RendererType.GLES, type.get());

        // The game draws a frame: it reaches the capture, whose GLES renderer capture reads no GL
        // version under Robolectric and fails with capture error 103; the caller is told.
        assertTrue(GameRecorderTest.drawFrame());
        settle();
        assertEquals(1, failures.size());
        assertEquals(RecordException.otherError, failures.get(0).getCode());
        assertEquals(103, failures.get(0).getSubCode());
        assertFalse(service.isRecording());
        assertFalse("the hook is disarmed", GameRecorderTest.drawFrame());
        // The failed recording's audio part stops with it.
        assertEquals(feedersBefore, audioHookFeeders());
    }

    @Test
    public void anAudioHookSwitchedOffRestartsTheRecordingAsVideoOnly() throws Exception {
        SettingsJsonParser.putSettings("record_feature_control_config", "{\"enable_audio_capture_hook\":false}");
        service.setRecordStrategyType(RecordStrategyType.AutoRecord, null);
        service.setRecordParams(new RecordParam.Builder()
                .setRecordCaptureType(RecordCaptureType.GameEngineCapture).build(), null);
        List<Object> answers = new ArrayList<>();
        int feedersBefore = audioHookFeeders();

        // Both a result and an exception are recorded, so an empty list means the callback was
        // never called.
        service.startRecord((result, e) -> answers.add(result != null ? result : e));
        settle();

        // The hook refuses with 104: the caller is not told, the capture goes on without audio.
        assertTrue(answers.isEmpty());
        assertTrue(service.isRecording());
        assertFalse(GameCapture.inst().isStopped());
        // An unchanged count shows that no audio feeder thread was started while the hook was off.
        assertEquals(feedersBefore, audioHookFeeders());
    }

    @Test
    public void aRecordingStartedWithinASecondOfAStopHearsNothingOfTheStoppedOne() throws Exception {
        // No first-frame timeout: the game draws no frame here, and neither recording ends by itself.
        SettingsManager.firstVideoFrameTimeOutMs = -1;
        Activity game = ServiceManager.getService(ICoreDataService.class).getGameActivity();
        // Drives InlineRecorder directly with default parameters, without going through the
        // service.
        InlineRecorder recorder = new InlineRecorder(new RecordParam.Builder().build());
        List<RecordException> first = new ArrayList<>();
        List<RecordException> second = new ArrayList<>();

        // Start, stop and start run back to back with no idling, so the work from all three is
        // still queued when the looper runs.
        recorder.startRecord(game, (result, e) -> first.add(e));
        recorder.stopRecord(game);
        recorder.startRecord(game, (result, e) -> second.add(e));
        // Moves the main looper's clock forward one second and runs the tasks due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();

        // The stopped recording answers exactly once, and the new one, still running, never
        // answers.
        assertEquals(1, first.size());
        assertTrue(second.isEmpty());
    }

    /** Lets the disk thread and the main thread finish what they were given. */
    private static void settle() throws InterruptedException {
        // Each round waits up to 5 seconds for a marker task on the disk executor, failing the
        // test if it doesn't run, then drains the main looper. Three rounds let work that the two
        // threads hand back and forth finish up to that depth.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AppExecutors.getInstance().diskIO().execute(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int audioHookFeeders() {
        int feeders = 0;
        // Scans every live thread in the JVM, so threads left by other tests count as well.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AudioHook-feeder") && thread.isAlive()) {
                feeders++;
            }
        }
        return feeders;
    }
}
