/*
 * Opens the settings page through the UI service and drives its switches. The free-record switch
 * sets or clears the FreeRecord strategy and shows the bubble. The HD switch is enabled only while
 * a strategy is set, and it is refused while a recording runs. Turning free recording off in the
 * middle of a recording stops it and saves the file.
 */
package jaldalix.optional.screenrecord;

import static jaldalix.optional.screenrecord.ScreensTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordUiService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.api.internal.ScreenCaptureServiceV2;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.activity.ScreenRecordActivity;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.view.SwitchButton;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService;

import example.GameActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jaldalix.plugin.screenrecord.R;

/** The settings page as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConsentedProjectionManager.class)
public class ScreenRecordSettingFragmentTest {

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void opensFromTheUiServiceAndItsSwitchesSetFreeRecordWithTheBubbleAndHdUnlessRecordingAndFreeOffSavesTheRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameActivity game = startGame();
        List<Object> opened = new ArrayList<>();
        ServiceManager.getService(IScreenRecordUiService.class)
                .openRecordSettingPage((Boolean ok, RecordException e) -> opened.add(ok));
        assertEquals(List.of(true), opened);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(ScreenRecordActivity.class.getName(), intent.getComponent().getClassName());
        ScreenRecordActivity page = Robolectric.buildActivity(ScreenRecordActivity.class, intent).setup().get();
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fl_fragment) instanceof ScreenRecordSettingFragment);

        IScreenRecordService service = ServiceManager.getService(IScreenRecordService.class);
        RecordConfigService config = ServiceManager.getService(RecordConfigService.class);
        SwitchButton free = page.findViewById(R.id.sb_free_record);
        SwitchButton hd = page.findViewById(R.id.sb_quality_record);
        assertFalse(free.isChecked());
        // With no strategy set yet, the HD switch is disabled.
        assertFalse("HD needs a strategy", hd.isEnabled());

        // One tap sets FreeRecord, checks the switch, shows the bubble on the game page and
        // enables HD.
        free.performClick();
        assertEquals(RecordStrategyType.FreeRecord, service.getRecordStrategyType());
        assertTrue(free.isChecked());
        assertTrue(service.isBubbleShown());
        assertNotNull(findText(game.getWindow().getDecorView(), app.getString(R.string.record_bubble_start)));
        assertTrue(hd.isEnabled());

        hd.performClick();
        // Without a recording running, the HD tap is accepted and the quality becomes HIGH.
        assertEquals(RecordQuality.HIGH, config.getRecordQuality().getValue());

        // A tap on the bubble starts a free recording; now HD is refused with the prompt.
        ScreenCaptureServiceV2 capture = prepareCapture();
        findText(game.getWindow().getDecorView(), app.getString(R.string.record_bubble_start)).performClick();
        assertTrue(service.isRecording());
        File recorded = consentAndCapture(game, capture);
        recordForASecond();
        // While recording, the tap is refused: the prompt toast shows, and both the switch state
        // and the quality stay HIGH.
        hd.performClick();
        assertEquals(app.getString(R.string.union_record_switch_quality_prompt), ShadowToast.getTextOfLatestToast());
        assertTrue(hd.isChecked());
        assertEquals(RecordQuality.HIGH, config.getRecordQuality().getValue());

        // Turning free recording off stops the recording and clears the strategy with no error;
        // the recording is saved, and its toast is the only one.
        int toasts = ShadowToast.shownToastCount();
        free.performClick();
        // The strategy is cleared on the tap itself, before the stop is delivered.
        assertNull(service.getRecordStrategyType());
        deliverStop(capture);
        assertFalse(service.isRecording());
        assertTrue(new File(ServiceManager.getService(RecordFileManageService.class).getArchiveDir(app), recorded.getName()).isFile());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.union_screen_record_save_success), ShadowToast.getTextOfLatestToast());

        // The back button finishes the page.
        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
    }
}
