/*
 * Makes sure the recording directories exist, builds timestamped file names and turns video files
 * on disk into Video records. getRecordVideos does its work on the disk IO executor. It picks the
 * archive or editor directory, lists its video files and builds a Video for each through
 * getTargetVideo. It then sorts them newest first and calls back on that executor thread.
 * deleteVideo hands a DeleteVideoTask to the same executor, so listing and deleting both stay off
 * the caller's thread.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.service

import android.content.Context

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.base.api.service.AbsLifecycleService
import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFileManageService

import jaldalix.optional.screenrecord.ScreenRecordHelper
import jaldalix.optional.screenrecord.VideoUtils

import java.io.File
import java.util.Calendar
import java.util.Date

class RecordFileManageServiceImpl : AbsLifecycleService(), RecordFileManageService {

    /**
     * 获取录屏临时目录
     */
    override fun getTempDir(context: Context): String {
        //创建临时目录文件夹
        return makeSureExist(ScreenRecordHelper.getTempDir(context))
    }

    /**
     * 获取录屏编辑目录
     */
    override fun getEditorDir(context: Context): String {
        //创建编辑目录文件夹
        return makeSureExist(ScreenRecordHelper.getEditorDir(context))
    }

    /**
     * 获取录屏存档目录
     */
    override fun getArchiveDir(context: Context): String {
        return makeSureExist(ScreenRecordHelper.getScreenRecordDir(context))
    }

    /**
     * 检查文件夹是否存在，不存在则创建
     */
    private fun makeSureExist(dir: String): String {
        // The same string it was given is returned, so callers get the path whether the directory
        // already existed or was just created here.
        val file = File(dir)
        if (!file.exists()) {
            file.mkdirs()
        }
        return dir
    }

    /**
     * 生成唯一文件名称
     */
    override fun generateFileName(prefix: String): String {
        // The name is the prefix, an underscore and the current epoch milliseconds; for example,
        // prefix "rec" at time 1234 gives "rec_1234.mp4".
        val date: Date = Calendar.getInstance().getTime()
        return "${prefix}_${date.time}.mp4"
    }

    /**
     * Returns null for a path with no file; otherwise duration, record time and date text come
     * from VideoUtils, and size comes from the file length.
     */
    override fun getTargetVideo(path: String): Video? {
        val targetFile = File(path)
        if (!targetFile.exists()) {
            return null
        }
        val duration = VideoUtils.getVideoDuration(targetFile)
        val recordTime = VideoUtils.getFileTimeMillis(targetFile)
        val recordDate = VideoUtils.getFileDateText(targetFile)
        return Video(recordTime, duration, targetFile.absolutePath, recordDate, targetFile.length())
    }

    private object RecordTimeComparator : Comparator<Video> {
        override fun compare(o1: Video, o2: Video): Int {
            return compareRecordTime(o1, o2)
        }

        /**
         * Orders by recordTime descending: for recordTimes 300 and 100, o2 < o1 gives -1, so the
         * video at 300 sorts before the one at 100.
         */
        private fun compareRecordTime(o1: Video, o2: Video): Int {
            return when {
                o2.recordTime < o1.recordTime -> -1
                o2.recordTime == o1.recordTime -> 0
                else -> 1
            }
        }
    }

    override fun getRecordVideos(type: Int, callback: RecordCallback<List<Video>>) {
        AppExecutors.getInstance().diskIO().execute(Runnable {
            // 1：存档目录，其余：编辑目录
            val files = if (type == 1) {
                // getArchiveDir and getEditorDir also create the directory if it is missing, so
                // listing starts from an existing folder.
                VideoUtils.listVideoFiles(getArchiveDir(ServiceManager.getService(ICoreDataService::class.java).appContext))
            } else {
                VideoUtils.listVideoFiles(getEditorDir(ServiceManager.getService(ICoreDataService::class.java).appContext))
            }

            val videos = mutableListOf<Video>()
            files.forEach { file ->
                val targetVideo = getTargetVideo(file.absolutePath)
                // A file that disappears between listing and reading yields null and is left out,
                // not reported as an error.
                if (targetVideo != null) {
                    videos.add(targetVideo)
                }
            }
            videos.sortWith(RecordTimeComparator)
            // The error argument is always null here, and an empty directory yields an empty list.
            callback.onResult(videos, null)
        })
    }

    override fun deleteVideo(video: Video, callback: RecordCallback<Boolean>) {
        AppExecutors.getInstance().diskIO()
            .execute(DeleteVideoTask(video, callback))
    }
}
