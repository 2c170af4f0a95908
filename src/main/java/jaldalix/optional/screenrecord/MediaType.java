package jaldalix.optional.screenrecord;

/**
 * What a game recording captures.
 */
public enum MediaType {
    /** Video with the game's audio in one file; the video side decides the outcome. */
    VIDEO_FIRST,
    /** Video alone. */
    VIDEO_ONLY,
    /** The game's audio alone. */
    AUDIO_ONLY
}
