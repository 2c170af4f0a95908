/*
 * Robolectric tests of how GLRecorder turns UlienRecordEvent and UlienRecordError posts on the
 * shared EventBus into one RecordResult for its listener. startedRecorder builds a recorder whose
 * listener collects results and errors into the test's lists, calls onCaptureStart, and checks
 * that it is recording. post pushes a coded event carrying a data string. The cases are a success
 * after a first frame, a failure from the first error or from no frame, and an encoder setup
 * failure that must reach onError.
 */
package com.bytedance.ttgame.record.video.gl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Looper;

import com.bytedance.ttgame.record.video.GameCapture;

import com.bytedance.ttgame.record.video.RecordResult;
import com.bytedance.ttgame.record.video.UlienError;
import com.bytedance.ttgame.record.video.UlienEvent;
import com.bytedance.ttgame.record.video.codec.UlienRecordError;
import com.bytedance.ttgame.record.video.codec.UlienRecordEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jaldalix.optional.screenrecord.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The video RecordResult's outcome, from the record events and errors GLRecorder feeds it. */
@RunWith(RobolectricTestRunner.class)
public class GLRecorderResultTest {
    private final List<RecordResult> results = new ArrayList<>();
    private final List<UlienError> errors = new ArrayList<>();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encodedFramesThenTheEncodersEndMakeASuccessHandedOnOnce() {
        GLRecorder recorder = startedRecorder();
        // A first frame alone yields no result yet; a result needs the end event that follows.
        post(UlienRecordEvent.FIRST_FRAME, "1");
        assertTrue(results.isEmpty());
        post(UlienRecordEvent.VIDEO_ENCODE_END, "/rec/v.mp4");
        // The second end event checks that the result is handed on only once.
        post(UlienRecordEvent.VIDEO_ENCODE_END, "/rec/v.mp4");

        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
        assertEquals(0, results.get(0).getResultCode());
        // The success's main file path is the data string of the end event.
        assertEquals("/rec/v.mp4", results.get(0).getMainFilePath());
        assertFalse(recorder.isRecording());
    }

    @Test
    public void theFirstErrorOrNoEncodedFrameMakesAFailure() {
        // The bus holds the recorder weakly: keep each one until its result is in.
        GLRecorder failed = startedRecorder();
        post(UlienRecordEvent.FIRST_FRAME, "1");
        // Two errors arrive, and the result carries the first one, ENCODE_FAILED, not the later
        // muxer error.
        EventBus.getInstance().post(UlienRecordError.create(UlienRecordError.ENCODE_FAILED));
        EventBus.getInstance().post(UlienRecordError.create(UlienRecordError.RELEASE_MUXER_FAILED));
        post(UlienRecordEvent.VIDEO_ENCODE_END, "/rec/v.mp4");
        // This second recorder gets an end event with no FIRST_FRAME before it, so its result is
        // CODE_NO_FRAME at index 1.
        GLRecorder empty = startedRecorder();
        post(UlienRecordEvent.VIDEO_ENCODE_END, "/rec/v.mp4");

        assertFalse(failed.isRecording() || empty.isRecording());
        assertFalse(results.get(0).isSuccess());
        assertEquals(UlienRecordError.ENCODE_FAILED, results.get(0).getResultCode());
        assertFalse(results.get(1).isSuccess());
        assertEquals(RecordResult.CODE_NO_FRAME, results.get(1).getResultCode());
    }

    @Test
    public void anEncoderThatCannotBeSetUpIsAnErrorForTheListener() throws Exception {
        // Robolectric's codec gives no input surface, so the first frame's encoder setup fails.
        GameCapture capture = GameCapture.create(RuntimeEnvironment.getApplication());
        // This recorder has a real temp file and the current EGL context, so its first frame goes
        // on to set up the encoder.
        GLRecorder recorder = startedRecorder(new File(tmp.getRoot(), "v.mp4").getPath(), EGL14.eglGetCurrentContext());
        recorder.onCaptureRecv(1, 1280, 720, 0);

        // Polls up to 500 times at 10 ms, about five seconds, and idles the main looper each time
        // so that a posted error reaches the listener.
        for (int i = 0; i < 500 && errors.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stop and release come before the assertions, so they run even when an assertion then
        // fails.
        recorder.onCaptureStop();
        capture.release();
        assertFalse("no error reached the listener", errors.isEmpty());
        assertEquals(UlienRecordError.ENCODE_FAILED, errors.get(0).code);
    }

    private GLRecorder startedRecorder() {
        return startedRecorder("/rec/v.mp4", null);
    }

    /** A recorder whose capture has started. */
    private GLRecorder startedRecorder(String path, EGLContext context) {
        // The path supplier returns the given path for each call, and the third constructor
        // argument is null in every test here.
        GLRecorder recorder = new GLRecorder(() -> path, new GLRecorder.Listener() {
            @Override
            public void onResult(RecordResult result) {
                results.add(result);
            }

            @Override
            public void onEvent(UlienEvent event) {
            }

            @Override
            public void onError(UlienError error) {
                errors.add(error);
            }
        }, null);
        // Texture 3 at 1280x720 with rotation and flags 0. The context is null for the tests that
        // only post events.
        recorder.onCaptureStart(context, 3, 1280, 720, 0, 0);
        assertTrue(recorder.isRecording());
        return recorder;
    }

    private static void post(int code, String data) {
        UlienRecordEvent event = UlienRecordEvent.create(code);
        // The data string is what becomes the main file path on VIDEO_ENCODE_END, and it is "1" on
        // FIRST_FRAME.
        event.data = data;
        EventBus.getInstance().post(event);
    }
}
