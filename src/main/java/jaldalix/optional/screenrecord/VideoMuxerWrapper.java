package jaldalix.optional.screenrecord;

/**
 * A muxer for a recording with video: it starts only once the video track exists, so no sample
 * is written into a file without its video track.
 */
public class VideoMuxerWrapper extends MuxerWrapper {
    /** The video track once added; kept after release for its duration and size. */
    protected MuxerWrapper.TrackInfo videoTrack;

    public VideoMuxerWrapper(String path) {
        super(path);
    }

    @Override
    public boolean isReady() {
        for (MuxerWrapper.TrackInfo track : tracks) {
            if (track != null && MuxerWrapper.VIDEO_TYPE.equals(track.getType())) {
                videoTrack = track;
                return true;
            }
        }
        return false;
    }
}
