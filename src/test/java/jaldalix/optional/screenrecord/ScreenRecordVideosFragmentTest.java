/*
 * Checks the saved-videos page and how VideoUtils reads a clip's length. The page lists archived
 * files newest first, with a red dot on unplayed items. A tap clears the dot and opens a viewer
 * intent through a file provider. Returning from the back stack must not double the list's
 * refreshes. The length is read from the metadata retriever first and from a MediaPlayer as the
 * fallback, and the file and any player are closed either way.
 */
package jaldalix.optional.screenrecord;

import static jaldalix.optional.screenrecord.ScreensTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordUiService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.activity.ScreenRecordActivity;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.viewmodel.GameVideoViewModel;

import example.GameActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.arch.lifecycle.ViewModelProviders;

import jaldalix.plugin.screenrecord.R;

/** The videos page as a user drives it. */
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
        // Of the two files, newer has the larger number in its name and is written second. It is
        // expected at position 0.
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
        // Lets the asynchronous video load finish before the list is read.
        settle();

        RecyclerView grid = page.findViewById(R.id.rc_videos);
        assertEquals(2, grid.getAdapter().getItemCount());
        View first = grid.findViewHolderForAdapterPosition(0).itemView;
        View second = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(VideoUtils.getFileDateText(newer), ((TextView) first.findViewById(R.id.tv_record_time)).getText().toString());
        assertEquals(VideoUtils.getFileDateText(older), ((TextView) second.findViewById(R.id.tv_record_time)).getText().toString());
        // Unplayed items show the red dot.
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_reddot).getVisibility());

        first.performClick();
        // Runs the main-looper work posted by the click, so the rebound item and the started
        // viewer can be checked.
        shadowOf(Looper.getMainLooper()).idle();

        View played = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.GONE, played.findViewById(R.id.iv_reddot).getVisibility());
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/*", viewer.getType());
        Uri uri = viewer.getData();
        // Shared through the plugin's file provider, and the URI's last segment is the file name.
        assertEquals("jaldalix.plugin.screenrecord.osdkcommon.fileprovider", uri.getAuthority());
        assertEquals(newer.getName(), uri.getLastPathSegment());
        assertEquals(View.VISIBLE,
                grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_reddot).getVisibility());

        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void comingBackFromTheBackStackRefreshesTheListOncePerChange() throws Exception {
        GameActivity game = startGame();
        ServiceManager.getService(IScreenRecordUiService.class).openVideosPage((Boolean ok, RecordException e) -> { });
        ScreenRecordActivity page = Robolectric.buildActivity(ScreenRecordActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        settle();
        FragmentManager fragments = page.getSupportFragmentManager();
        fragments.beginTransaction().replace(R.id.fl_fragment, new Fragment()).addToBackStack(null).commit();
        fragments.executePendingTransactions();
        fragments.popBackStackImmediate();
        // Replacing the videos fragment and popping it back brings the fragment's view back. The
        // count below checks that this return leaves just one refresh per load.
        settle();

        // A one-element array so the anonymous observer can increment the count.
        int[] refreshes = {0};
        ((RecyclerView) page.findViewById(R.id.rc_videos)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        refreshes[0]++;
                    }
                });
        ViewModelProviders.of(page).get(GameVideoViewModel.class).loadVideos(1);
        settle();
        // One loadVideos call gives exactly one onChanged.
        assertEquals(1, refreshes[0]);
    }

    @Test
    public void readingALengthClosesTheFileAndReleasesThePlayerOfEitherFallback() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip_1700000000000.mp4");
        Files.write(clip.toPath(), new byte[]{1});
        List<FileDescriptor> read = new ArrayList<>();
        // Maps each file descriptor to the data-source key clip and keeps it, so the test can
        // later check that the descriptor was closed.
        DataSource.setFileDescriptorTransform((FileDescriptor fd, long offset) -> {
            read.add(fd);
            return "clip";
        });
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps each created player's shadow, so the test can check how many were made and that
        // each was released.
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        // The player fallback reports a length of 2500 ms for the clip's path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2500, 0));

        // The metadata has the length: the player is not needed.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        // Metadata says 1500, so that is the result: the descriptor is closed and no player is
        // created.
        assertEquals(1500, VideoUtils.getVideoDuration(clip));
        assertFalse(read.get(0).valid());
        assertTrue(players.isEmpty());

        // No length in the metadata, then a metadata reader that throws: the player reads it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("clip"), MediaMetadataRetriever.METADATA_KEY_DURATION, "");
        // An empty duration falls back to the player, giving 2500. A retriever that throws falls
        // back the same way.
        assertEquals(2500, VideoUtils.getVideoDuration(clip));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("clip"), new IllegalArgumentException("unreadable"));
        assertEquals(2500, VideoUtils.getVideoDuration(clip));
        // One player per fallback, so two, and each has reached END.
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
        // The third descriptor, from the call where the retriever threw, is closed too.
        assertFalse(read.get(2).valid());
    }
}
