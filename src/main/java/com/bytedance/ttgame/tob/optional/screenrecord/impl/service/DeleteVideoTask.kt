package com.bytedance.ttgame.tob.optional.screenrecord.impl.service

import com.bytedance.ttgame.tob.common.host.framework.util.FileUtils
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video

import java.io.File

internal class DeleteVideoTask(
    private val video: Video,
    private val callback: RecordCallback<Boolean>
) : Runnable {

    /**
     * Runs on the disk IO thread. The callback receives whether the file is gone.
     */
    override fun run() {
        callback.onResult(FileUtils.deleteFile(File(video.videoPath)), null)
    }

}
