package com.bytedance.ttgame.tob.optional.screenrecord.impl.api;

import android.content.Context;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video;

import java.util.List;

/**
 * The recording folders (temp, editor, archive) and the videos in them.
 */
public interface RecordFileManageService extends IService {
    String getTempDir(Context context);

    String getEditorDir(Context context);

    String getArchiveDir(Context context);

    String generateFileName(String prefix);

    /** Null when the file does not exist. */
    Video getTargetVideo(String path);

    /** type 1 lists the archive folder, any other type the editor folder. */
    void getRecordVideos(int type, RecordCallback<List<Video>> callback);

    void deleteVideo(Video video, RecordCallback<Boolean> callback);
}
