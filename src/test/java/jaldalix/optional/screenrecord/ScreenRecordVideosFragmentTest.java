package jaldalix.optional.screenrecord;

import static jaldalix.optional.screenrecord.ScreensTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordUiService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.activity.ScreenRecordActivity;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService;

import example.GameActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jaldalix.plugin.screenrecord.R;

/** The videos page (job 10) as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordVideosFragmentTest {

    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void listsSavedVideosNewestFirstAndATapClearsTheRedDotAndOpensTheViewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameActivity game = startGame();
        String archive = ServiceManager.getService(RecordFileManageService.class).getArchiveDir(app);
        File older = new File(archive, "system-capture_1700000000000.mp4");
        File newer = new File(archive, "system-capture_1700000600000.mp4");
        Files.write(older.toPath(), new byte[]{1});
        Files.write(newer.toPath(), new byte[]{2});

        List<Object> opened = new ArrayList<>();
        ServiceManager.getService(IScreenRecordUiService.class)
                .openVideosPage((Boolean ok, RecordException e) -> opened.add(ok));
        assertEquals(List.of(true), opened);
        Intent intent = shadowOf(game).getNextStartedActivity();
        ScreenRecordActivity page = Robolectric.buildActivity(ScreenRecordActivity.class, intent).setup().get();
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.fl_fragment) instanceof ScreenRecordVideosFragment);
        settle();

        RecyclerView grid = page.findViewById(R.id.rc_videos);
        assertEquals(2, grid.getAdapter().getItemCount());
        View first = grid.findViewHolderForAdapterPosition(0).itemView;
        View second = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(VideoUtils.getFileDateText(newer), ((TextView) first.findViewById(R.id.tv_record_time)).getText().toString());
        assertEquals(VideoUtils.getFileDateText(older), ((TextView) second.findViewById(R.id.tv_record_time)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_reddot).getVisibility());

        first.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View played = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.GONE, played.findViewById(R.id.iv_reddot).getVisibility());
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/*", viewer.getType());
        Uri uri = viewer.getData();
        assertEquals("jaldalix.plugin.screenrecord.osdkcommon.fileprovider", uri.getAuthority());
        assertEquals(newer.getName(), uri.getLastPathSegment());
        assertEquals(View.VISIBLE,
                grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_reddot).getVisibility());

        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
    }
}
