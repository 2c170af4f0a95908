package jaldalix.optional.screenrecord;

/**
 * What an audio encoder writes: AAC samples for a muxer, or PCM in a WAV file.
 */
public enum OutputFormat {
    AAC,
    WAV
}
