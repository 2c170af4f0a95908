/*
 * Runs GameRecorder's game-engine path against a real GameActivity. setUp starts the host, opens
 * the game page, and initialises the recorder on it. tearDown releases the recorder and drains the
 * main looper, then releases GameCapture. It also sets GameRecorder.instance to null so the next
 * init builds a fresh recorder, turns the audio hook back on and clears the shadow codecs.
 * drawFrame plays the game's render thread calling Bridge.onGameFrame.
 */
package jaldalix.optional.screenrecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaFormat;
import android.os.Looper;

import com.bytedance.ttgame.audio.AudioHook;
import com.bytedance.ttgame.record.video.Bridge;
import com.bytedance.ttgame.record.video.GameCapture;
import com.bytedance.ttgame.record.video.UlienError;
import com.bytedance.ttgame.record.video.UlienEvent;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import example.GameActivity;
import example.HostExample;

/** Game-engine capture: GameRecorder records the game's frames through the render hook. */
@RunWith(RobolectricTestRunner.class)
public class GameRecorderTest {
    /**
     * The audio hook id that tearDown switches back on.
     */
    private static final int AUDIO_HOOK_ID = 1001;

    private Activity game;
    private File dir;
    /**
     * Callbacks are ignored; the tests check output files and capture state instead.
     */
    private final RecordListener listener = new RecordListener() {
        @Override
        public void onRecordResult(CombinedRecordResult result) {
        }

        @Override
        public void onEvent(UlienEvent event) {
        }

        @Override
        public void onError(UlienError error) {
        }
    };

    @Before
    public void setUp() {
        HostExample.start(RuntimeEnvironment.getApplication());
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        dir = new File(game.getCacheDir(), "inline");
        // mkdirs returns false if the folder already exists, so the assertion also checks that the
        // test starts without it.
        assertTrue(dir.mkdirs());
        assertTrue(GameRecorder.init(game));
    }

    @After
    public void tearDown() {
        GameRecorder.getInstance().release();
        shadowOf(Looper.getMainLooper()).idle();
        GameCapture.inst().release();
        // Cleared so the next test's init builds its own recorder rather than reusing this one.
        GameRecorder.instance = null;
        AudioHook.enableHook(AUDIO_HOOK_ID, true);
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void eachRecordingWritesItsOwnFileEvenAfterOneWhoseMuxerNeverStarted() throws Exception {
        // A pass-through AAC encoder with slots larger than a hook chunk, so the audio side can
        // feed the shared muxer.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        GameRecorder recorder = GameRecorder.getInstance();
        // The audio side makes the shared muxer; with no video frame it never starts.
        recorder.startRecording(config("c.mp4", MediaType.VIDEO_FIRST));
        // The test passes only if d.mp4 is also written after this first recording, whose muxer
        // never started.
        waitFor(new File(dir, "c.mp4")::exists);
        recorder.stopRecording();

        recorder.startRecording(config("d.mp4", MediaType.VIDEO_FIRST));
        waitFor(new File(dir, "d.mp4")::exists);
        recorder.stopRecording();
    }

    @Test
    public void aSecondStartBeforeTheFirstFrameIsIgnoredSoTheStopEndsTheCapture() throws Exception {
        GameRecorder recorder = GameRecorder.getInstance();
        recorder.startRecording(config("e.mp4", MediaType.VIDEO_ONLY));
        recorder.startRecording(config("f.mp4", MediaType.VIDEO_ONLY));
        recorder.stopRecording();

        // drawFrame returning false means the render hook no longer hands frames to the capture
        // after the single stop.
        assertTrue(GameCapture.inst().isStopped());
        assertFalse("the render hook is still armed", drawFrame());
    }

    private RecordConfig config(String name, MediaType type) {
        return new RecordConfig.Builder().outputPath(new File(dir, name).getPath())
                .listener(listener).mediaType(type).build();
    }

    /** The game's render thread draws a frame; true if the hook handed it to the capture. */
    public static boolean drawFrame() throws InterruptedException {
        AtomicBoolean taken = new AtomicBoolean();
        // Runs on its own named thread, and the join ensures the result is set before it is read.
        Thread render = new Thread(() -> taken.set(Bridge.onGameFrame(1280, 720)), "GameRenderThread");
        render.start();
        render.join();
        return taken.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds; the final assertTrue rechecks, so running
        // out of rounds fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
