package jaldalix.optional.screenrecord;

/**
 * Builds the audio records that GameRecorderImpl hands to the audio hook: 16-bit PCM, 44100 Hz,
 * stereo.
 */
public final class AudioRecordFactory {
    public static final int SAMPLE_RATE = 44100;
    public static final int CHANNEL_COUNT = 2;
    public static final int AAC_BIT_RATE = 128000;
    /** Hook buffer of a WAV record: one second of PCM. */
    private static final int WAV_BUFFER_SIZE = SAMPLE_RATE * CHANNEL_COUNT * 2;

    private AudioRecordFactory() {
    }

    /** A record whose PCM goes as it is into the WAV file at path. */
    public static AudioRecordHandle createWavRecord(String path, BaseEncoder sink, Callback callback) {
        AudioInputEncoderConfig config = new AudioInputEncoderConfig(OutputFormat.WAV,
                SAMPLE_RATE * CHANNEL_COUNT * 16, SAMPLE_RATE, CHANNEL_COUNT, path, 0);
        return new AudioRecordHandle(config, WAV_BUFFER_SIZE, sink, callback);
    }

    /**
     * A record encoded to AAC for the muxer at path. bufferSize caps the chunks the hook delivers;
     * mode is the pts mode (0: from the bytes fed, otherwise the time each chunk arrives).
     */
    public static AudioRecordHandle createRecord(int bufferSize, int mode, String path, BaseEncoder sink,
                                                 Callback callback) {
        AudioInputEncoderConfig config = new AudioInputEncoderConfig(OutputFormat.AAC,
                AAC_BIT_RATE, SAMPLE_RATE, CHANNEL_COUNT, path, mode);
        return new AudioRecordHandle(config, bufferSize, sink, callback);
    }
}
