/*
 * Shadows GameCapture.init to return false so the engine hook cannot be set up, then asks
 * ScreenRecorder for a game-engine recorder. The test expects a FallbackRecorder that reports the
 * Android screen capture type. instrumentedPackages lets Robolectric apply the shadow to classes
 * in GameCapture's package.
 */
package jaldalix.optional.screenrecord;

import static org.junit.Assert.*;

import android.content.Context;

import com.bytedance.ttgame.record.video.GameCapture;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordParam;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordCaptureType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import example.GameActivity;
import example.HostExample;

/** A game-engine recorder falls back to the system capture when the engine hook cannot start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FallbackRecorderTest.ShadowHooklessGameCapture.class,
        instrumentedPackages = "com.bytedance.ttgame.record.video")
public class FallbackRecorderTest {

    /** A game without the engine's render hook: the capture cannot be set up. */
    @Implements(GameCapture.class)
    public static class ShadowHooklessGameCapture {
        @Implementation
        protected static boolean init(Context context) {
            // Returning false is the failed setup that sends createRecorder to the fallback.
            return false;
        }
    }

    @Test
    public void choosesTheSystemCaptureWhenTheEngineHookCannotStart() {
        HostExample.start(RuntimeEnvironment.getApplication());
        // The activity is opened after start, so the host has already recorded it as the game
        // activity when the recorder is created.
        Robolectric.buildActivity(GameActivity.class).setup();
        RecordParam param = new RecordParam.Builder()
                .setRecordCaptureType(RecordCaptureType.GameEngineCapture).build();

        ScreenRecorder recorder = ScreenRecorder.Companion.createRecorder(param, true);

        assertTrue(recorder instanceof FallbackRecorder);
        assertEquals(RecordCaptureType.AndroidScreenCapture, recorder.getCaptureType());
    }
}
