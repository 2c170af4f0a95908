package jaldalix.optional.screenrecord;

/**
 * State shared between the recording flow and the result overlay for this process.
 */
public class RecordPrefs {
    /**
     * Set when an auto recording has just finished; the next result overlay shows the
     * auto-recorded tip and clears it.
     */
    public static boolean autoRecorded = false;
}
