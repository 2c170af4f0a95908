package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video;

import java.io.File;

/**
 * Reads what the reports say about a video file.
 */
public class RecordFileUtils {

    /**
     * Returns null when the file does not exist. Reading the duration blocks on the file.
     */
    public static Video getVideoInfo(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        return new Video(VideoUtils.getFileTimeMillis(file), VideoUtils.getVideoDuration(file),
                file.getAbsolutePath(), VideoUtils.getFileDateText(file), file.length());
    }
}
