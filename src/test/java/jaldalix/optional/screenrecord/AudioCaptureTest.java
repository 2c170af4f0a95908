/*
 * Drives GameRecorder's audio-only path end to end. Each recording test builds a RecordConfig
 * whose audioCodec picks the writer, feeds PCM through AudioHook.play, and then spins the main
 * looper until the listener has the expected result, events or errors. Other tests exercise
 * WavFileEncoder's states, the AudioBuffer pool, and a codec shadow that reports changed output
 * buffers first. setUp needs HostExample.start before GameRecorder.init. tearDown releases the
 * recorder, drains the looper, switches the hook back on and clears the shadow codecs and the
 * buffer pool, so no state carries into the next test.
 */
package jaldalix.optional.screenrecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;

import com.bytedance.ttgame.audio.AudioHook;
import com.bytedance.ttgame.record.UlienAudioError;
import com.bytedance.ttgame.record.video.UlienError;
import com.bytedance.ttgame.record.video.UlienEvent;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import example.HostExample;

/**
 * Audio capture: GameRecorder records the game's sound, fed by the audio hook, into a WAV
 * file (audioCodec 1) or through the AAC encoder into the muxer (3: muxer source, other: SyncAACEncoder).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {
    /**
     * The hook id passed to AudioHook.enableHook; refusedHookStart turns it off, and both setUp
     * and tearDown turn it back on.
     */
    private static final int HOOK_ID = 1001;
    /** One chunk of the hook: 1024 frames of 16-bit stereo. */
    private static final int CHUNK = 4096;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * GameRecorder.getInstance hands out one shared recorder, so tearDown's release is what keeps
     * a leftover recording from reaching the next test.
     */
    private GameRecorder recorder;
    /**
     * Collects every callback in arrival order; tests read entries by index after waitFor or idle
     * has run the main looper.
     */
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        HostExample.start(app);
        // Asserting the boolean makes a failed init fail here rather than later through calls on
        // getInstance.
        assertTrue(GameRecorder.init(app));
        recorder = GameRecorder.getInstance();
        // Another test's recorder may have left the hook switched off.
        AudioHook.enableHook(HOOK_ID, true);
    }

    @After
    public void tearDown() {
        // Release comes before idle, so completion callbacks posted to the main looper run now,
        // while this test's listener is still the one receiving them.
        recorder.release();
        idle();
        AudioHook.enableHook(HOOK_ID, true);
        // Removes the pass-through AAC encoder that some tests add with addEncoder, so later tests
        // get Robolectric's default codec again.
        ShadowMediaCodec.clearCodecs();
        // Empties the AudioBuffer pool so the pool tests start with nothing recycled.
        AudioBuffer.releasePool();
    }

    @Test
    public void wavRecordWritesThePcmFedWithAMatchingHeader() throws Exception {
        // Only the mp4 path goes into the config; with audioCodec 1 the test expects the WAV
        // beside it, with the extension swapped, as the main file path.
        File mp4 = new File(tmp.getRoot(), "rec/clip.mp4");
        File wav = new File(tmp.getRoot(), "rec/clip.wav");
        recorder.startRecording(config(mp4, MediaType.AUDIO_ONLY, 1));
        assertTrue(recorder.isRecording());

        byte[] played = pattern(CHUNK);
        AudioHook.play(played);
        // read returns an empty array until the file exists, so indexOf stays -1 until the played
        // chunk has actually been written.
        waitFor(() -> indexOf(read(wav), played) >= 0);
        recorder.stopRecording();
        waitFor(() -> !listener.results.isEmpty());

        CombinedRecordResult result = listener.results.get(0);
        assertTrue(result.isSuccess());
        assertEquals(wav.getPath(), result.getMainFilePath());
        assertEquals(130001, listener.events.get(0).code);

        // The offsets follow the canonical 44-byte little-endian WAV header: a byte rate of 44100
        // * 4 = 176400 and a block align of 4 come from 2 channels of 16-bit samples.
        byte[] bytes = read(wav);
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Everything after the header is data; for example three chunks give 12288 data bytes, a
        // 12332-byte file and 12324 in the RIFF size field at offset 4.
        int dataLength = bytes.length - 44;
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8, "US-ASCII"));
        assertEquals("data", new String(bytes, 36, 4, "US-ASCII"));
        assertEquals(36 + dataLength, header.getInt(4));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20)); // PCM
        assertEquals(2, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(44100 * 4, header.getInt(28));
        assertEquals(4, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals(dataLength, header.getInt(40));

        // The data is the PCM fed, chunk by chunk: silence, and the played chunk in one piece.
        assertEquals(0, dataLength % CHUNK);
        int at = indexOf(bytes, played);
        // The played chunk must start on a chunk boundary counted from the end of the header, so
        // it was written whole and not split across two writes.
        assertEquals(0, (at - 44) % CHUNK);
        // The played chunk is zeroed in a copy; new byte[dataLength] is all zeros, so the
        // comparison passes only if no other byte of the data is nonzero.
        byte[] rest = bytes.clone();
        Arrays.fill(rest, at, at + CHUNK, (byte) 0);
        assertArrayEquals(new byte[dataLength], Arrays.copyOfRange(rest, 44, rest.length));

        // One more looper pass checks that no second result was posted after the first.
        idle();
        assertEquals(1, listener.results.size());
        assertFalse(recorder.isRecording());
    }

    @Test
    public void aSecondStartIsIgnoredWhileAnAudioRecordRuns() {
        recorder.startRecording(config(new File(tmp.getRoot(), "first.mp4"), MediaType.AUDIO_ONLY, 1));
        recorder.startRecording(config(new File(tmp.getRoot(), "second.mp4"), MediaType.AUDIO_ONLY, 1));
        recorder.stopRecording();
        waitFor(() -> !listener.results.isEmpty());

        // A single stop ends the first recording, and second.wav must not exist, so the second
        // start was dropped rather than queued behind the first.
        assertEquals(new File(tmp.getRoot(), "first.wav").getPath(), listener.results.get(0).getMainFilePath());
        assertFalse(new File(tmp.getRoot(), "second.wav").exists());
    }

    @Test
    public void aacRecordReachesTheMuxerWhenTheCodecTakesWholeChunks() throws Exception {
        File mp4 = new File(tmp.getRoot(), "aac.mp4");
        // The pass-through encoder must be in place before the record starts;
        // startAacRecordAndPlay adds it first.
        byte[] played = startAacRecordAndPlay(mp4);
        // The muxer writes each sample as it comes, so the played chunk shows up in the file.
        waitFor(() -> indexOf(read(mp4), played) >= 0);
        recorder.stopRecording();
        waitFor(() -> !listener.results.isEmpty());

        CombinedRecordResult result = listener.results.get(0);
        assertTrue(result.isSuccess());
        assertEquals(mp4.getPath(), result.getMainFilePath());
        // The test expects 130002 as the listener's second event, with no error reported alongside
        // it.
        assertEquals(130002, listener.events.get(1).code);
        assertTrue(listener.errors.isEmpty());
    }

    @Test
    @Config(shadows = OutputBuffersChangedFirst.class)
    public void aacRecordWritesFromTheOutputBuffersTheCodecChangedTo() {
        File mp4 = new File(tmp.getRoot(), "changed.mp4");
        byte[] played = startAacRecordAndPlay(mp4);
        // Waiting for either outcome means a failure to handle the changed buffers shows up as the
        // errors assertion below instead of a timeout.
        waitFor(() -> indexOf(read(mp4), played) >= 0 || !listener.errors.isEmpty());
        recorder.stopRecording();
        waitFor(() -> !listener.results.isEmpty());

        assertTrue(listener.errors.isEmpty());
        assertTrue(listener.results.get(0).isSuccess());
    }

    @Test
    public void muxerSourceStopsAtRobolectricsSmallInputSlots() {
        // Robolectric's default codec has 512-byte input slots; the first 4096-byte chunk
        // overflows one and ends the encoder thread with 130010.
        File mp4 = new File(tmp.getRoot(), "source.mp4");
        // No chunk is played here; waiting for the result alone is enough, because the error ends
        // the recording and yields an unsuccessful result.
        recorder.startRecording(config(mp4, MediaType.AUDIO_ONLY, 3));
        waitFor(() -> !listener.results.isEmpty());

        assertEquals(1, listener.errors.size());
        assertTrue(listener.errors.get(0) instanceof UlienAudioError);
        assertEquals(130010, listener.errors.get(0).code);
        CombinedRecordResult result = listener.results.get(0);
        assertFalse(result.isSuccess());
        // The encoder's error code is carried into the audio side of the combined result.
        assertEquals(130010, result.audioResult.code);
        assertFalse(recorder.isRecording());
    }

    @Test
    public void refusedHookStartGivesTheAudioErrorAndAnUnsuccessfulResult() {
        // Every hook switched off: the hook refuses with 104.
        AudioHook.enableHook(HOOK_ID, false);
        recorder.startRecording(config(new File(tmp.getRoot(), "refused.mp4"), MediaType.AUDIO_ONLY, 1));
        // One idle is enough: the test expects the refusal's error and result to be posted already
        // when startRecording returns.
        idle();

        assertEquals(1, listener.errors.size());
        assertEquals(104, listener.errors.get(0).code);
        assertEquals(1, listener.results.size());
        assertFalse(listener.results.get(0).isSuccess());
        assertEquals(104, listener.results.get(0).audioResult.code);
        assertFalse(recorder.isRecording());
    }

    @Test
    public void encoderStatesDropEarlyDataStopOnceAndEndAnErrorWithOneCompletion() throws Exception {
        CountingCallback callback = new CountingCallback();
        WavFileEncoder encoder = new WavFileEncoder();

        // Before prepare: encode drops the buffer back to the pool, stop does nothing.
        AudioBuffer.releasePool();
        // The pool was just emptied, so this buffer is newly made.
        AudioBuffer early = AudioBuffer.obtain(new byte[8], 8, 0);
        encoder.encode(early);
        encoder.stop(false);
        assertFalse(encoder.isPrepared());
        // Getting the same object back shows that encode before prepare recycled the buffer into
        // the pool.
        assertSame(early, AudioBuffer.obtain(new byte[8], 8, 0));

        // Stopped twice: one completion.
        File wav = new File(tmp.getRoot(), "twice.wav");
        encoder.prepare(new AudioInputEncoderConfig(OutputFormat.WAV, 0, 44100, 2, wav.getPath(), 0), callback);
        encoder.stop(false);
        encoder.stop(false);
        waitFor(() -> !callback.calls.isEmpty());
        assertEquals(Arrays.asList("complete true " + wav.getPath()), callback.calls);
        // 44 bytes is the header alone, since nothing was encoded between prepare and stop.
        assertEquals(44, wav.length());

        // A file that cannot be opened: the error, then one unsuccessful completion.
        CountingCallback failing = new CountingCallback();
        WavFileEncoder broken = new WavFileEncoder();
        // The output path is the temporary directory itself, which cannot be opened as a file.
        broken.prepare(new AudioInputEncoderConfig(OutputFormat.WAV, 0, 44100, 2, tmp.getRoot().getPath(), 0), failing);
        waitFor(() -> failing.calls.size() == 2);
        // EOS and stop after the error must add no calls; the sleep gives a worker thread time to
        // post any stray callback before idle runs it.
        broken.encode(AudioBuffer.EOS);
        broken.stop(false);
        Thread.sleep(50);
        idle();
        assertEquals(Arrays.asList("error 130005", "complete false "), failing.calls);
        assertEquals(BaseEncoder.State.ERROR, broken.state);
        // The first encoder's callback still holds its single call, so the broken encoder reported
        // only to its own callback.
        assertEquals(1, callback.calls.size());
    }

    @Test
    public void audioBuffersAreReusedFromThePool() {
        AudioBuffer.releasePool();
        // The buffer keeps an 8-byte array, which is why the 4-byte request below fits it and the
        // 16-byte one does not.
        AudioBuffer first = AudioBuffer.obtain(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, 8, 10);
        AudioBuffer.recycle(first);

        // A pooled buffer large enough is reused with the new bytes.
        AudioBuffer reused = AudioBuffer.obtain(new byte[]{9, 9, 9, 9}, 4, 20);
        assertSame(first, reused);
        assertEquals(4, reused.size);
        assertEquals(20, reused.presentationTimeUs);
        assertArrayEquals(new byte[]{9, 9, 9, 9}, Arrays.copyOf(reused.data, 4));
        AudioBuffer.recycle(reused);

        // Too small for 16 bytes: a new buffer, the pooled one stays for the next call.
        AudioBuffer bigger = AudioBuffer.obtain(new byte[16], 16, 30);
        assertNotSame(first, bigger);
        assertEquals(16, bigger.data.length);
        // first stayed pooled when bigger was made fresh, and 2 bytes fit its 8-byte array.
        assertSame(first, AudioBuffer.obtain(new byte[2], 2, 40));

        // EOS never enters the pool.
        AudioBuffer.recycle(AudioBuffer.EOS);
        // first was taken at the line above and not returned, so the pool is empty apart from the
        // ignored EOS, and obtain must make a new buffer.
        assertNotSame(AudioBuffer.EOS, AudioBuffer.obtain(new byte[2], 2, 50));
    }

    /**
     * Starts an AAC record through a pass-through codec whose input slots hold a whole chunk of
     * the hook, then plays a chunk.
     */
    private byte[] startAacRecordAndPlay(File mp4) {
        // Both sizes are 16384, above the 4096-byte chunk, and the lambda copies input to output
        // unchanged, so the played bytes reach the mp4 as they were fed.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        // audioCodec 0 is neither 1 nor 3, so the class comment's SyncAACEncoder branch is taken.
        recorder.startRecording(config(mp4, MediaType.AUDIO_ONLY, 0));
        byte[] played = pattern(CHUNK);
        AudioHook.play(played);
        return played;
    }

    private RecordConfig config(File out, MediaType mediaType, int audioCodec) {
        RecordConfig config = new RecordConfig.Builder()
                .outputPath(out.getPath())
                .mediaType(mediaType)
                .listener(listener)
                .build();
        // Set after build: 1 gives the WAV writer, 3 the muxer source, and any other value the AAC
        // encoder.
        config.audioCodec = audioCodec;
        return config;
    }

    private static byte[] pattern(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Bytes run from 1 to 127 and never hit zero, so the chunk cannot be mistaken for the
            // zero bytes around it; i = 126 gives 127 and i = 127 wraps back to 1.
            bytes[i] = (byte) (i % 127 + 1);
        }
        return bytes;
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return new byte[0]; // not there yet
        }
    }

    private static int indexOf(byte[] bytes, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (bytes[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (where encoder callbacks arrive) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 seconds; the condition is checked after each idle, so it can still
        // pass on the last round before fail.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than a silent exit from the loop.
                throw new AssertionError(e);
            }
        }
    }

    private static final class RecordingListener implements RecordListener {
        final List<CombinedRecordResult> results = new ArrayList<>();
        final List<UlienEvent> events = new ArrayList<>();
        final List<UlienError> errors = new ArrayList<>();

        @Override
        public void onRecordResult(CombinedRecordResult result) {
            results.add(result);
        }

        @Override
        public void onEvent(UlienEvent event) {
            events.add(event);
        }

        @Override
        public void onError(UlienError error) {
            errors.add(error);
        }
    }

    /**
     * Records completions and errors as strings so one list equality checks both their order and
     * count; with an empty path a completion ends in a space, as the broken encoder's expected
     * entry shows.
     */
    private static final class CountingCallback implements Callback {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onEvent(int event, Object object) {
        }

        @Override
        public void onComplete(boolean successful, String filePath) {
            calls.add("complete " + successful + " " + filePath);
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            calls.add("error " + errorCode);
        }
    }

    /** A codec that, as older devices do, first reports that its output buffers changed. */
    @Implements(MediaCodec.class)
    public static class OutputBuffersChangedFirst extends ShadowMediaCodec {
        /**
         * Set by the first dequeue; until then getBuffers hands out no output buffers.
         */
        private boolean changed;

        @Override
        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            // The first dequeue reports INFO_OUTPUT_BUFFERS_CHANGED once, and later calls go to
            // the default shadow.
            if (!changed) {
                changed = true;
                return MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED;
            }
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }

        /** The output buffers from before the change are gone. */
        @Override
        @Implementation
        protected ByteBuffer[] getBuffers(boolean input) {
            // Before the change the output array is empty, so only code that fetches the buffers
            // again after the change can write a sample.
            return input || changed ? super.getBuffers(input) : new ByteBuffer[0];
        }
    }
}
