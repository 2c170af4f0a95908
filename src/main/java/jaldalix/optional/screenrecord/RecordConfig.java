package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.record.video.CaptureConfig;
import com.bytedance.ttgame.record.video.DefaultCaptureConfigImpl;
import com.bytedance.ttgame.record.video.VFrameRate;
import com.bytedance.ttgame.record.video.codec.Quality;

/**
 * What one game recording does: the output file, the media recorded, the capture quality and
 * frame rate, the audio codec and who is told the result.
 */
public class RecordConfig {
    public String filePath;
    public MediaType mediaType = MediaType.VIDEO_FIRST;
    public CaptureConfig captureConfig = new DefaultCaptureConfigImpl(null, null);
    /** 1: WAV file beside the output (same name, ".wav"); 3: muxer audio source; else AAC. */
    public int audioCodec = 0;
    /** 1: VIDEO_FIRST writes through the plain video muxer instead of syncing with audio. */
    public int muxerMode = 0;
    public RecordListener listener;

    public int getMuxerMode() {
        return muxerMode;
    }

    /** The media type to record; VIDEO_FIRST when none is set. */
    public MediaType resolveMediaType() {
        return mediaType != null ? mediaType : MediaType.VIDEO_FIRST;
    }

    public static class Builder {
        private String outputPath;
        private Quality quality = Quality.Middle;
        private RecordListener listener;
        private MediaType mediaType = MediaType.VIDEO_FIRST;

        public Builder() {
        }

        public Builder outputPath(String path) {
            this.outputPath = path;
            return this;
        }

        public Builder quality(Quality quality) {
            this.quality = quality;
            return this;
        }

        public Builder listener(RecordListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        /** The capture runs at the game's own frame rate. */
        public RecordConfig build() {
            RecordConfig config = new RecordConfig();
            config.filePath = outputPath;
            config.mediaType = mediaType;
            config.mediaType = config.resolveMediaType();
            config.captureConfig = new DefaultCaptureConfigImpl(quality, VFrameRate.GAME_ORIGINAL);
            config.listener = listener;
            return config;
        }
    }
}
