/*
 * Answers, per config.mediaType, whether a recording succeeded, which file is its main output and
 * whether it is over. The fields are package-private and have no setters here, so other classes in
 * the package fill them as each side finishes. The videoFinished and audioFinished flags steer
 * isOver. A non-null result from PatchProxy.proxy replaces a method's own answer.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.record.video.RecordResult;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

/**
 * Collects the video and audio outcomes of one recording. config.mediaType decides which of them
 * counts.
 */
public class CombinedRecordResult {
    public static ChangeQuickRedirect changeQuickRedirect;
    RecordConfig config;
    boolean videoFinished = false;
    RecordResult videoResult = null;
    boolean audioFinished = false;
    AudioRecordResult audioResult = null;

    public static class AudioRecordResult {
        public static ChangeQuickRedirect changeQuickRedirect;
        /**
         * Read through isOver; this class never sets it, so it stays false unless set elsewhere in
         * the package.
         */
        boolean over;
        boolean success;
        String filePath;
        /**
         * Starts at Integer.MIN_VALUE, and no code in this class changes it.
         */
        int code = Integer.MIN_VALUE;

        public AudioRecordResult(boolean success, String filePath) {
            this.success = success;
            this.filePath = filePath;
        }

        boolean isOver() {
            return over;
        }
    }

    public CombinedRecordResult(RecordConfig config) {
        this.config = config;
    }

    public RecordConfig getConfig() {
        return config;
    }

    public boolean isSuccess() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "9e99e45547cd00b20f46df1be3e92228");
        if (proxy != null) {
            return (Boolean) proxy.result;
        }
        // Video types look only at the video result. For VIDEO_ONLY with a successful videoResult
        // and a null audioResult, this returns true.
        if (config.mediaType == MediaType.VIDEO_FIRST || config.mediaType == MediaType.VIDEO_ONLY) {
            return isVideoSuccess();
        }
        if (config.mediaType == MediaType.AUDIO_ONLY) {
            return isAudioSuccess();
        }
        // Any other mediaType, null included, needs both sides to succeed, so one missing result
        // makes it false.
        return isVideoSuccess() && isAudioSuccess();
    }

    public boolean isVideoSuccess() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "1048837178e2fdc0fb8eb4605918135d");
        if (proxy != null) {
            return (Boolean) proxy.result;
        }
        return videoResult != null && videoResult.isSuccess();
    }

    public boolean isAudioSuccess() {
        return audioResult != null && audioResult.success;
    }

    public String getMainFilePath() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "2e6ad46a0467dafee57a95e54c989aff");
        if (proxy != null) {
            return (String) proxy.result;
        }
        if (config.mediaType == MediaType.VIDEO_FIRST || config.mediaType == MediaType.VIDEO_ONLY) {
            return getVideoFilePath();
        }
        if (config.mediaType == MediaType.AUDIO_ONLY) {
            return getAudioFilePath();
        }
        // Other media types have no single main file, so null comes back even when both paths
        // exist.
        return null;
    }

    public String getVideoFilePath() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "dfa3b615cf6f37f3bdfb2c86986ce221");
        if (proxy != null) {
            return (String) proxy.result;
        }
        if (videoResult != null) {
            return videoResult.getMainFilePath();
        }
        return null;
    }

    public String getAudioFilePath() {
        if (audioResult != null) {
            return audioResult.filePath;
        }
        return null;
    }

    boolean isOver() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "6da42d609283d315750276501bbad9ea");
        if (proxy != null) {
            return (Boolean) proxy.result;
        }
        // When exactly one side has finished, that side's own result must exist and report over.
        if (!videoFinished && audioFinished) {
            return audioResult != null && audioResult.isOver();
        } else if (videoFinished && !audioFinished) {
            return videoResult != null && videoResult.isOver();
        } else {
            // When both sides or neither have finished, the video result must be over and an audio
            // result merely present; its over flag is not read. Example: both flags false, video
            // over and audio non-null gives true.
            return videoResult != null && videoResult.isOver() && audioResult != null;
        }
    }
}
