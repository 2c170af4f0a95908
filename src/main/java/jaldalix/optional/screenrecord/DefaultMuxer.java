package jaldalix.optional.screenrecord;

import android.media.MediaFormat;

import java.io.IOException;

/**
 * The muxer a GLRecorder makes for itself when it is given no factory: a video-only file. It
 * keeps the video track's figures (duration, bytes written) after the muxer is released.
 */
public class DefaultMuxer extends MuxerWrapper {
    private MuxerWrapper.TrackInfo videoTrack;

    /** Throws the IOException of MediaMuxer when the file cannot be opened. */
    public DefaultMuxer(String path) throws IOException {
        super(path);
    }

    @Override
    public int addTrack(MediaFormat format) {
        int trackId = super.addTrack(format);
        if (trackId >= 0) {
            MuxerWrapper.TrackInfo track = tracks[trackId % tracks.length];
            if (track != null && MuxerWrapper.VIDEO_TYPE.equals(track.getType())) {
                videoTrack = track;
            }
        }
        return trackId;
    }

    /** The video track, or null before it is added. */
    public MuxerWrapper.TrackInfo getTrackInfo() {
        return videoTrack;
    }
}
