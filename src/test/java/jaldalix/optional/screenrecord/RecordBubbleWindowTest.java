/*
 * Drives the free-record bubble on a game activity: a first tap starts a recording, a second stops
 * it, and the result is either saved straight away or offered through a result overlay, depending
 * on the feature config. A shared list collects each answer from the bubble's callback, and the
 * shared test support's reset runs after each test.
 */
package jaldalix.optional.screenrecord;

import static jaldalix.optional.screenrecord.ScreensTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.bytedance.ttgame.tob.common.host.framework.cache.SettingsJsonParser;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureServiceV2;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService;

import example.GameActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jaldalix.plugin.screenrecord.R;

/** The free-record bubble and the result overlay it offers for a manual save. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConsentedProjectionManager.class)
public class RecordBubbleWindowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One entry per callback answer, either the RecordResult or the exception, so a test can check
     * both the count and the kind.
     */
    private final List<Object> answers = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        reset();
    }

    /** Free strategy, the bubble shown for the game; returns the bubble. */
    private TextView showBubble(GameActivity game) {
        IScreenRecordService service = ServiceManager.getService(IScreenRecordService.class);
        service.setRecordStrategyType(RecordStrategyType.FreeRecord, null);
        // The free strategy must be set before the bubble is shown. The lambda stores the result
        // when there is one and the error otherwise.
        service.showRecordBubbleV2((RecordResult result, RecordException e) -> answers.add(result != null ? result : e));
        // Found by its start text on the game's decor view, so null means the bubble was not added
        // to that page.
        return findText(game.getWindow().getDecorView(), app.getString(R.string.record_bubble_start));
    }

    @Test
    public void aTapStartsAFreeRecordingWithItsRunningTimeAndTheNextStopsAndSavesIt() throws Exception {
        GameActivity game = startGame();
        ScreenCaptureServiceV2 capture = prepareCapture();
        IScreenRecordService service = ServiceManager.getService(IScreenRecordService.class);
        TextView bubble = showBubble(game);
        assertNotNull("the bubble is on the game page", bubble);

        bubble.performClick();
        File recorded = consentAndCapture(game, capture);
        recordForASecond();
        assertTrue(service.isRecording());
        assertTrue(service.getRecordDuration() >= 1000);
        // Once at least a second has been recorded, the bubble shows elapsed time as mm:ss, for
        // example 00:01, instead of its start label.
        assertTrue("the running time, not REC: " + bubble.getText(), bubble.getText().toString().matches("00:0[1-9]"));

        bubble.performClick();
        deliverStop(capture);

        assertFalse(service.isRecording());
        // After the stop, the label goes back to the start text, while the bubble itself stays
        // shown.
        assertEquals(app.getString(R.string.record_bubble_start), bubble.getText().toString());
        assertEquals(1, answers.size());
        // Exactly one answer, carrying the path of the file that was captured.
        assertEquals(recorded.getPath(), ((RecordResult) answers.get(0)).getPath());
        // Saved at once (the default feature config): moved from the temp folder to the archive.
        String archive = ServiceManager.getService(RecordFileManageService.class).getArchiveDir(app);
        assertTrue(new File(archive, recorded.getName()).isFile());
        // Moved, not copied: the temp file no longer exists.
        assertFalse(recorded.exists());
        assertTrue(service.isBubbleShown());
    }

    @Test
    public void duringAFreeRecordingTheBubbleCallsAnswerOnceAndTruly() throws Exception {
        GameActivity game = startGame();
        ScreenCaptureServiceV2 capture = prepareCapture();
        IScreenRecordService service = ServiceManager.getService(IScreenRecordService.class);
        showBubble(game).performClick();
        consentAndCapture(game, capture);

        // Asked from another thread: the refusal reaches the caller, not a success.
        List<Object> shown = new ArrayList<>();
        // Asked off the main thread while recording. The lambda stores ok on success or the error
        // code on failure, and join plus settle let the answer arrive before the check.
        Thread other = new Thread(() -> service.showRecordBubble((ok, e) -> shown.add(e == null ? ok : e.getCode())));
        other.start();
        other.join();
        settle();
        assertEquals(Collections.singletonList(RecordException.currentStateRecording), shown);

        // Hiding the bubble stops the recording; the caller hears the stop once.
        List<Boolean> hidden = new ArrayList<>();
        service.hideRecordBubble((ok, e) -> hidden.add(ok));
        settle();
        // Exactly one true answer, and the recording is stopped by the hide.
        assertEquals(Collections.singletonList(true), hidden);
        assertFalse(service.isRecording());
    }

    @Test
    public void withoutAutoSaveTheResultOverlayOffersTheRecordingAndItsSaveButtonSavesAndToasts() throws Exception {
        // Turns free-record auto-save off, so the stop shows the result overlay and leaves the
        // file in place.
        SettingsJsonParser.putSettings("record_feature_control_config", "{\"is_free_record_to_auto_save\":false}");
        GameActivity game = startGame();
        ScreenCaptureServiceV2 capture = prepareCapture();
        TextView bubble = showBubble(game);
        bubble.performClick();
        File recorded = consentAndCapture(game, capture);
        recordForASecond();
        bubble.performClick();
        deliverStop(capture);

        RecordResultView overlay = null;
        // Searches every window view for the overlay; if there are several, the last one is kept.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof RecordResultView) {
                overlay = (RecordResultView) view;
            }
        }
        assertNotNull("the result overlay is shown", overlay);
        assertSame(game, overlay.getActivity());
        assertTrue(recorded.isFile());
        // This tip is not visible after a free recording.
        assertNotEquals("no auto-recorded tip after a free recording",
                View.VISIBLE, overlay.findViewById(R.id.iv_save_tips).getVisibility());

        overlay.findViewById(R.id.iv_save_icon).performClick();
        // Lets the save and its toast run before the archive and toast checks.
        settle();

        String archive = ServiceManager.getService(RecordFileManageService.class).getArchiveDir(app);
        assertTrue(new File(archive, recorded.getName()).isFile());
        assertEquals(app.getString(R.string.union_screen_record_save_success), ShadowToast.getTextOfLatestToast());
        // No editor here: the overlay now offers the videos page.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.rl_check_tips).getVisibility());
    }
}
