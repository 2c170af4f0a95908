package jaldalix.optional.screenrecord;

import java.io.File;

public final class WavFileUtils {
    private WavFileUtils() {
    }

    /**
     * Makes the parent folder and removes a file left at the path, so the encoder starts an empty
     * file.
     */
    public static void prepareFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileUtils.deleteFile(path);
    }
}
