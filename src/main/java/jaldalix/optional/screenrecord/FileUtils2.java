package jaldalix.optional.screenrecord;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.meituan.robust.PatchProxyResult;

import java.io.File;

public final class FileUtils2 {
    public static ChangeQuickRedirect changeQuickRedirect;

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
}
