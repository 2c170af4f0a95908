package jaldalix.optional.screenrecord;

import java.io.File;

/**
 * File checks of the game recorder.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * True when a new file can be written at path: the path is not empty, no recording is there
     * yet (an empty file is the one the shared muxer has just opened for the audio), and its folder
     * exists or is made now.
     */
    public static boolean isValidPath(String path) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        File file = new File(path);
        if (file.exists() && file.length() > 0) {
            return false;
        }
        File parent = file.getAbsoluteFile().getParentFile();
        return parent != null && (parent.isDirectory() || parent.mkdirs());
    }
}
