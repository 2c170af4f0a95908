/*
 * Checks that MuxerWrapper drops samples written before it starts and samples whose timestamp is
 * earlier than the track's last written one, and that it refuses new tracks once started.
 */
package jaldalix.optional.screenrecord;

import static org.junit.Assert.*;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MuxerWrapper writes a track's samples only while started and only in presentation order. */
@RunWith(RobolectricTestRunner.class)
public class MuxerWrapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dropsSamplesBeforeStartAndThoseOlderThanTheTracksLast() throws Exception {
        File out = tmp.newFile("v.mp4");
        MuxerWrapper muxer = new MuxerWrapper(out.getPath());
        int track = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720));

        // Written before ensureStarted, so this sample never reaches the file.
        write(muxer, track, 1, 0);
        assertTrue(muxer.ensureStarted());
        write(muxer, track, 2, 0);
        write(muxer, track, 3, 33_000);
        // Trace: 2 at 0 µs is kept and 3 at 33000 is kept. 4 at 32000 is older than 33000 and is
        // dropped. 5 at 33000 equals the last timestamp and is kept. That gives 3 samples of 2
        // bytes, so 6 bytes.
        write(muxer, track, 4, 32_000);
        write(muxer, track, 5, 33_000);
        assertEquals(6, muxer.tracks[track].getWrittenBytes());
        // Once started, a new track is refused with -1.
        assertEquals(-1, muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)));

        muxer.stopAndRelease();
        assertTrue(muxer.isReleased());
        // After release, the muxer cannot be started again.
        assertFalse(muxer.ensureStarted());
        assertArrayEquals(new byte[]{2, 2, 3, 3, 5, 5}, Files.readAllBytes(out.toPath()));
    }

    /** A two-byte sample of the given value at ptsUs. */
    private static void write(MuxerWrapper muxer, int track, int value, long ptsUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, size 2 (the whole wrapped array), flags 0.
        info.set(0, 2, ptsUs, 0);
        muxer.writeSampleData(track, ByteBuffer.wrap(new byte[]{(byte) value, (byte) value}), info);
    }
}
