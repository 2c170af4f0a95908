package jaldalix.optional.screenrecord;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.bytedance.gamerecord.ulien.utils.Logger;

/**
 * The AAC side of an audio record: builds the AAC MediaCodec from the config and gets the muxer it
 * writes into (given, made by a factory, or opened at an output path). Subclasses start the codec
 * and feed it. In audio-only mode this encoder owns the muxer and stops it when encoding ends;
 * otherwise the video recorder stops the shared muxer.
 */
public abstract class AudioInputConfigurable extends BaseEncoder {
    private static final String TAG = "AudioInputConfigurable";
    private static final int BYTES_PER_SAMPLE = 2;

    protected MediaCodec mediaCodec;
    protected MuxerWrapper muxer;
    protected boolean outputEos;
    protected int audioTrack = -1;
    /** PCM bytes queued to the codec so far; the base of computePresentationTimeUs. */
    protected long totalBytes;

    private final MuxerWrapper.MuxerFactory muxerFactory;
    private final String outputPath;
    private volatile boolean audioOnly;
    private boolean finished;

    public AudioInputConfigurable() {
        this(null, null, null);
    }

    public AudioInputConfigurable(MuxerWrapper muxer) {
        this(muxer, null, null);
    }

    public AudioInputConfigurable(MuxerWrapper.MuxerFactory muxerFactory) {
        this(null, muxerFactory, null);
    }

    public AudioInputConfigurable(String outputPath) {
        this(null, null, outputPath);
    }

    private AudioInputConfigurable(MuxerWrapper muxer, MuxerWrapper.MuxerFactory muxerFactory, String outputPath) {
        this.muxer = muxer;
        this.muxerFactory = muxerFactory;
        this.outputPath = outputPath;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    /**
     * Gets the muxer and creates and configures the codec; the subclass starts it. A failure
     * escapes to the encoder thread's handler, which reports error 130010 and ends the record.
     */
    @Override
    public void onPrepare() {
        totalBytes = 0;
        outputEos = false;
        audioTrack = -1;
        finished = false;
        if (muxer == null) {
            String path = outputPath != null ? outputPath : config.getOutputPath();
            muxer = muxerFactory != null ? muxerFactory.create(path) : new MuxerWrapper(path);
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                config.getSampleRate(), config.getChannelCount());
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.getBitRate());
        try {
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            releaseCodec();
            throw new IllegalStateException("create audio encoder failed: " + e.getMessage(), e);
        }
        Logger.d(TAG, "audio encoder configured: " + format);
    }

    /**
     * The time of the next chunk from the PCM fed so far: for example, 176400 bytes of 44100 Hz
     * stereo 16-bit PCM give 1000000 us.
     */
    public long computePresentationTimeUs() {
        long bytesPerSecond = (long) config.getSampleRate() * config.getChannelCount() * BYTES_PER_SAMPLE;
        if (bytesPerSecond <= 0) {
            return 0;
        }
        return totalBytes * 1000000L / bytesPerSecond;
    }

    /**
     * Ends the record once: in audio-only mode stops the muxer (the file holds audio only if the
     * muxer had started), then reports completion with the muxer's path.
     */
    public void onEncodeFinished(boolean success) {
        if (finished) {
            return;
        }
        finished = true;
        String path = muxer != null ? muxer.getPath() : config.getOutputPath();
        if (audioOnly && muxer != null) {
            success = success && muxer.isStarted();
            try {
                muxer.stopAndRelease();
            } catch (Exception e) {
                Logger.e(TAG, "stop muxer failed", e);
                success = false;
            }
        }
        Logger.d(TAG, "encode finished, success: " + success + ", path: " + path);
        notifyComplete(success, path);
    }

    /**
     * Runs after stop(): a record stopped before the codec reached end of stream (stop(true) drops
     * the queued EOS) finishes with what the muxer already holds; then the codec and the encoder
     * thread are released.
     */
    @Override
    public void onStop() {
        onEncodeFinished(true);
        releaseCodec();
        state = State.STOPPED;
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }

    private void releaseCodec() {
        if (mediaCodec == null) {
            return;
        }
        try {
            mediaCodec.stop();
        } catch (Exception e) {
            // not started, or already stopped
        }
        try {
            mediaCodec.release();
        } catch (Exception e) {
            Logger.e(TAG, "release audio encoder failed", e);
        }
        mediaCodec = null;
    }
}
