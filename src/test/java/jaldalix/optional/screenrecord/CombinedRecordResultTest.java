/*
 * Builds CombinedRecordResult values by hand, setting the video and audio results directly. It
 * checks which side's success and file path count for each media type, and how isOver follows the
 * finished flags and each side's result.
 */
package jaldalix.optional.screenrecord;

import static org.junit.Assert.*;

import com.bytedance.ttgame.record.video.RecordResult;
import com.bytedance.ttgame.record.video.codec.UlienRecordEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CombinedRecordResult: which side's outcome counts, per media type, and when it is over. */
@RunWith(RobolectricTestRunner.class)
public class CombinedRecordResultTest {

    @Test
    public void theMediaTypeDecidesWhichSideCountsAndTheFinishedSideWhenItIsOver() {
        // Under VIDEO_FIRST the video decides the outcome, so a failed audio side still leaves
        // success and the video's path.
        CombinedRecordResult videoFirst = result(MediaType.VIDEO_FIRST, video(true), audio(false));
        assertTrue(videoFirst.isSuccess());
        assertEquals("/rec/v.mp4", videoFirst.getMainFilePath());
        // VIDEO_ONLY with no frames written fails even though the audio side succeeded.
        assertFalse(result(MediaType.VIDEO_ONLY, video(false), audio(true)).isSuccess());
        CombinedRecordResult audioOnly = result(MediaType.AUDIO_ONLY, null, audio(true));
        assertTrue(audioOnly.isSuccess());
        assertEquals("/rec/a.wav", audioOnly.getMainFilePath());

        audioOnly.audioFinished = true;
        assertTrue(audioOnly.isOver());
        // With the audio result no longer over, audioFinished alone does not make the record over.
        audioOnly.audioResult.over = false;
        assertFalse(audioOnly.isOver());
        CombinedRecordResult videoSide = result(MediaType.VIDEO_FIRST, video(true), null);
        videoSide.videoFinished = true;
        assertTrue(videoSide.isOver());
        // Both sides finished: the video must be over and an audio result there.
        videoSide.audioFinished = true;
        // audioResult is still null here, so once the audio side is finished the record is not
        // over.
        assertFalse(videoSide.isOver());
        videoSide.audioResult = audio(false);
        assertTrue(videoSide.isOver());
    }

    private static CombinedRecordResult result(MediaType type, RecordResult video,
                                               CombinedRecordResult.AudioRecordResult audio) {
        CombinedRecordResult result = new CombinedRecordResult(
                new RecordConfig.Builder().outputPath("/rec/v.mp4").mediaType(type).build());
        result.videoResult = video;
        result.audioResult = audio;
        return result;
    }

    /** A video side that ended, having written frames into /rec/v.mp4 or none. */
    private static RecordResult video(boolean framesWritten) {
        RecordResult video = new RecordResult();
        if (framesWritten) {
            // The FIRST_FRAME event is the only difference between the two video sides, and only
            // the one with it counts as a success.
            video.recordCaptureEventResult(UlienRecordEvent.FIRST_FRAME, "1");
        }
        video.recordCaptureEventResult(UlienRecordEvent.VIDEO_ENCODE_END, "/rec/v.mp4");
        return video;
    }

    private static CombinedRecordResult.AudioRecordResult audio(boolean success) {
        CombinedRecordResult.AudioRecordResult audio =
                new CombinedRecordResult.AudioRecordResult(success, success ? "/rec/a.wav" : "");
        audio.over = true;
        return audio;
    }
}
