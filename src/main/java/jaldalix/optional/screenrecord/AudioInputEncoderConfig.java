package jaldalix.optional.screenrecord;

/**
 * The config of an audio record fed by the audio hook. ptsMode 0 stamps each chunk from the bytes
 * fed so far (see AudioInputConfigurable.computePresentationTimeUs); any other value keeps the
 * time the hook delivered the chunk.
 */
public class AudioInputEncoderConfig extends AudioEncoderConfig {
    private final int ptsMode;

    public AudioInputEncoderConfig(OutputFormat format, int bitRate, int sampleRate, int channelCount,
                                   String outputPath, int ptsMode) {
        super(format, bitRate, sampleRate, channelCount, outputPath);
        this.ptsMode = ptsMode;
    }

    public int getPtsMode() {
        return ptsMode;
    }
}
