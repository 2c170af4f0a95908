/*
 * Decides when the muxer may start. It reports ready once both a video track and an audio track
 * are registered, or once a video track alone has waited for the timeout. The wait is measured on
 * the elapsed-realtime clock from the first isReady call that saw a video track.
 */
package jaldalix.optional.screenrecord;

import android.os.SystemClock;

import com.bytedance.ttgame.record.video.utils.UlienLog;

public class AvSyncMuxerWrapper extends VideoMuxerWrapper {
    private static final String TAG = "AVSyncMuxerWrapper";

    protected MuxerWrapper.TrackInfo audioTrack;
    /**
     * The wait is in milliseconds. If video appears at a call at time 1000 and audio never comes,
     * calls return false until one at 1200 or later, which returns true.
     */
    private long readyTimeoutMs = 200;
    private long videoReadyTimeMs = 0L;

    public AvSyncMuxerWrapper(String output) {
        super(output);
    }

    @Override
    public boolean isReady() {
        long current = SystemClock.elapsedRealtime();
        boolean hasVideo = false;
        boolean hasAudio = false;

        for (MuxerWrapper.TrackInfo track : tracks) {
            if (track != null) {
                if (track.getType().equals("video")) {
                    hasVideo = true;
                    this.videoTrack = track;
                    // remember when the video track first became ready
                    if (this.videoReadyTimeMs == 0L) {
                        this.videoReadyTimeMs = current;
                    }
                }

                if (track.getType().equals("audio")) {
                    hasAudio = true;
                    this.audioTrack = track;
               }
            }
        }

        if (hasVideo && !hasAudio) {
            // When the timeout passes, hasAudio is set to true only so that the return value
            // becomes true; audioTrack stays unset.
            if (current - videoReadyTimeMs >= readyTimeoutMs) {
                UlienLog.w(TAG, "Ignore audio track, because waiting timeout.");
                hasAudio = true;
            }
        } else if (hasVideo && hasAudio) {
            UlienLog.w(TAG, "video track and audio track ready");
        }

        return hasVideo && hasAudio;
    }
}
