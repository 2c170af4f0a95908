package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video;
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService;

import java.io.File;

/**
 * Reads what the reports say about a video file.
 */
public class RecordFileUtils {

    /**
     * Returns null when the file does not exist. Reading the duration blocks on the file.
     */
    public static Video getVideoInfo(File file) {
        if (file == null) {
            return null;
        }
        return ServiceManager.getService(RecordFileManageService.class).getTargetVideo(file.getAbsolutePath());
    }
}
