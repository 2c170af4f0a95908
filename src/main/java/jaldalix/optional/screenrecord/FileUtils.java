package jaldalix.optional.screenrecord;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import java.io.File;

/**
 * File checks of the game recorder.
 */
public final class FileUtils {
    public static ChangeQuickRedirect changeQuickRedirect;

    private FileUtils() {
    }

    /**
     * True only when the file existed and delete succeeded. A null path, a missing file or any
     * exception gives false.
     */
    public static boolean deleteFile(String filePath) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{filePath}, null, changeQuickRedirect, true,
                "2539c91874156571e3c5c6229427bf86");
        if (result != null) {
            return (Boolean) result.result;
        }
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        try {
            if (file.exists()) {
                return file.delete();
            }
        } catch (Exception ignored) {
        }
        return false;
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
