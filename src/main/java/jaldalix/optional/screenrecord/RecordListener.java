package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.record.video.UlienError;
import com.bytedance.ttgame.record.video.UlienEvent;

/**
 * Told of a game recording's events, errors and, once, its result.
 */
public interface RecordListener {
    /** The recording is over: its video and audio outcome. */
    void onRecordResult(CombinedRecordResult result);

    void onEvent(UlienEvent event);

    void onError(UlienError error);
}
