/*
 * Checks two refusals by the screen-record UI and service. With the host started but no game
 * activity, each page and bubble request answers activityIsNull. While a recording runs, both
 * bubble calls answer currentStateRecording and no bubble appears. Every callback's outcome goes
 * into answers in call order, and tearDown resets the shared static state between tests.
 */
package jaldalix.optional.screenrecord;

import static jaldalix.optional.screenrecord.ScreensTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordUiService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType;

import example.GameActivity;
import example.HostExample;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jaldalix.plugin.screenrecord.R;

/** What the screens refuse: no game page to show them on, and a second bubble while recording. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRefusalsTest {
    private final List<Object> answers = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // reset() clears the static service maps, the manager's recorder and the settings, so a
        // recording left running here cannot leak into the next test.
        reset();
    }

    private void answer(Object result, RecordException e) {
        // Stores the exception's code when there is one, else the result, so callbacks of
        // different types compare in one list.
        answers.add(e != null ? e.getCode() : result);
    }

    @Test
    public void withoutAGameActivityNoPageOrBubbleOpens() {
        // Only the host starts; no GameActivity is built, which is the condition under test.
        HostExample.start(RuntimeEnvironment.getApplication());
        IScreenRecordUiService ui = ServiceManager.getService(IScreenRecordUiService.class);
        IScreenRecordService service = ServiceManager.getService(IScreenRecordService.class);
        service.setRecordStrategyType(RecordStrategyType.FreeRecord, null);

        ui.openRecordSettingPage(this::answer);
        ui.openVideosPage(this::answer);
        service.showRecordBubbleV2((RecordResult r, RecordException e) -> answer(r, e));
        service.showRecordBubble(this::answer);

        // Compared right away, without settle(), so each refusal must be answered during its call:
        // four calls, four codes.
        assertEquals(List.of(RecordException.activityIsNull, RecordException.activityIsNull,
                RecordException.activityIsNull, RecordException.activityIsNull), answers);
        assertFalse(service.isBubbleShown());
    }

    @Test
    public void whileRecordingTheBubbleIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        GameActivity game = startGame();
        IScreenRecordService service = ServiceManager.getService(IScreenRecordService.class);
        service.setRecordStrategyType(RecordStrategyType.AutoRecord, null);
        // Registers 1<<20 free blocks, 4 GiB at the shadow's 4096-byte block size, so the start is
        // not refused for space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        service.startRecord(null);
        assertTrue(service.isRecording());
        // Switching to FreeRecord leaves the running recording as the only ground for refusing the
        // bubble.
        service.setRecordStrategyType(RecordStrategyType.FreeRecord, null);

        service.showRecordBubbleV2((RecordResult r, RecordException e) -> answer(r, e));
        service.showRecordBubble(this::answer);

        assertEquals(List.of(RecordException.currentStateRecording, RecordException.currentStateRecording), answers);
        assertFalse(service.isBubbleShown());
        // Also checks the window itself: no view shows the bubble's start label.
        assertNull(findText(game.getWindow().getDecorView(), app.getString(R.string.record_bubble_start)));
    }
}
