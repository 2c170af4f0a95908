/*
 * Helpers for the mp4 recordings kept in one directory. They list the files, read a video's length
 * in milliseconds, and get a file's time from a millisecond timestamp in its name, falling back to
 * the file's modified time. They also format lengths as minutes and seconds and open a file in an
 * external viewer through a FileProvider content URI. Reading a length blocks, so
 * loadDurationAsync runs getVideoDuration on the disk IO executor and delivers the result on the
 * main thread.
 */
package jaldalix.optional.screenrecord;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger;
import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 视频工具类
 */
public class VideoUtils {
    private static final String TAG = "Record.VideoUtils";
    private static final long MILLIS_PER_SECOND = 1000L;

    /**
     * The caller's callback is wrapped twice by wrapperContextForParams. runCallback is the object
     * finally invoked, and onResult always runs on the main-thread executor.
     */
    public static void loadDurationAsync(final File file, final ResultCallback<Long> resultCallback) {
        ResultCallback<Long> callback = (ResultCallback<Long>) ZeusTransformUtils.wrapperContextForParams(resultCallback, ResultCallback.class, "jaldalix.plugin.screenrecord");
        final ResultCallback<Long> runCallback = (ResultCallback<Long>) ZeusTransformUtils.wrapperContextForParams(callback, ResultCallback.class, "jaldalix.plugin.screenrecord");
        AppExecutors.getInstance().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                // This blocking read runs on the diskIO thread. A missing, empty or unreadable
                // file yields 0, not an error, so the callback always fires.
                final long duration = getVideoDuration(file);
                AppExecutors.getInstance().mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        runCallback.onResult(duration);
                    }
                });
            }
        });
    }

    /**
     * Returns the length in milliseconds, or 0 when the file is missing, is empty, or no reader
     * can parse it. MediaMetadataRetriever is tried first. MediaPlayer is used when the metadata
     * is empty, is not positive, or when the retriever throws.
     */
    public static long getVideoDuration(File file) {
        long millis = 0;
        if (file.exists() && file.length() != 0) {
            try {
                final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                String duration_str;
                try (FileInputStream inputStream = new FileInputStream(file.getAbsolutePath())) {
                    mediaMetadataRetriever.setDataSource(inputStream.getFD());
                    duration_str = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } finally {
                    mediaMetadataRetriever.release();
                }
                // A non-numeric duration string makes parseLong throw NumberFormatException, a
                // RuntimeException, which sends control to the MediaPlayer fallback in the catch
                // block.
                millis = !TextUtils.isEmpty(duration_str) ? Long.parseLong(duration_str) : 0;
                if (TextUtils.isEmpty(duration_str) || millis <= 0) {//部分机型解析失败
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(file.getAbsolutePath());
                        // prepare is synchronous, so the thread blocks until the file is parsed.
                        // This is why callers use loadDurationAsync from the UI.
                        mediaPlayer.prepare();
                        millis = mediaPlayer.getDuration();
                    } finally {
                        mediaPlayer.release();
                    }
                }
            } catch (RuntimeException | IOException e) {
                try {
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(file.getAbsolutePath());
                        mediaPlayer.prepare();
                        millis = mediaPlayer.getDuration();
                    } finally {
                        mediaPlayer.release();
                    }
                } catch (RuntimeException | IOException exception) {
                    ALogger.e(TAG, "getVideoDuration", exception);
                }
            }
            // Any non-positive result, such as -1, is reported as 0, so callers only ever see 0 or
            // a positive length.
            return millis <= 0 ? 0 : millis;
        }
        return 0;
    }

    /**
     * Returns null when the file does not exist, "unknown" when its name holds no parsable
     * timestamp, and otherwise text like "2023/01/05 14:30".
     */
    public static String getFileDateText(File file) {
        if (!file.exists()) return null;
        String name = formatFileDate(file.getName());
        return name == null ? "unknown" : name;
    }

    /**
     * The timestamp in the name takes priority over lastModified, so copying or touching a file
     * does not change its order. A missing file gives 0.
     */
    public static long getFileTimeMillis(File file) {
        if (!file.exists()) return 0;
        Date date = parseFileDate(file.getName());
        if (date == null) {
            return file.lastModified();
        }
        return date.getTime();
    }

    /**
     * Never returns null: an empty path, a missing directory or an unreadable listing gives an
     * empty list. Order follows File.listFiles, which is unspecified.
     */
    public static List<File> listVideoFiles(String path) {
        if (TextUtils.isEmpty(path)) return new ArrayList<>();
        File dir = new File(path);
        if (!dir.exists()) return new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) return new ArrayList<>();
        List<File> result = new ArrayList<>();
        for (final File file : files) {
            // The suffix test is case-sensitive and has no dot, so "a.MP4" is skipped while a name
            // ending in "xmp4" is kept.
            if (file.isFile() && file.getName().endsWith("mp4")) {
                result.add(new File(file.getAbsolutePath()));
            }
        }
        return result;
    }

    /**
     * Seconds are truncated and minutes are not wrapped into hours. For example, 125000 ms gives
     * 125 s, which is 2 min 5 s, shown as "02:05", and 3725000 ms gives "62:05".
     */
    public static String formatDuration(long videoDuration) {
        long second = videoDuration / MILLIS_PER_SECOND;
        long minute = second / 60;
        second %= 60;
        return (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second);
    }

    private static String formatFileDate(String fileName) {
        // A new formatter is made on every call, so no SimpleDateFormat instance is shared between
        // threads. It uses the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);
        Date date = parseFileDate(fileName);
        return date != null ? simpleDateFormat.format(date) : null;
    }

    // 由文件名称获取日期
    private static Date parseFileDate(String fileName) {
        try {
            // The text between the last '_' and the first '.' is read as epoch milliseconds, so
            // "clip_12345.mp4" gives 12345. A name with no '.', a '.' before the last '_', or
            // non-digits makes this throw, and the catch returns null.
            String time = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.indexOf("."));
            return new Date(Long.parseLong(time));
        } catch (Exception e) {
            ALogger.e(TAG, "parseDate: " + fileName, e);
            return null;
        }
    }

    /**
     * 播放视频
     * @param path 视频绝对路径
     */
    public static void openVideoFile(String path, Context context) {
        // Returns without doing anything when the wrapped context is null.
        Context applicationContext = (Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
        if (applicationContext == null) return;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(path);
        try {
            // The authority is the host package name plus ".osdkcommon.fileprovider". Any
            // exception from building the URI or starting the activity is caught and printed, so
            // nothing opens and the caller is not told.
            Uri uri = FileProvider.getUriForFile(applicationContext, applicationContext.getPackageName() + ".osdkcommon.fileprovider", file);
            // NEW_TASK lets the activity start from a context that is not an Activity. The
            // read-grant flag lets the receiving player open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "video/*");
            ZeusTransformUtils.startActivity(applicationContext, intent, "jaldalix.plugin.screenrecord");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single-method result callback. loadDurationAsync invokes it on the main thread with the
     * duration in milliseconds.
     */
    public interface ResultCallback<T> {
        void onResult(T t);
    }
}
