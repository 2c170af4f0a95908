/*
 * Static entry point for the recorder. init must succeed first, because getInstance only creates a
 * GameRecorderImpl once an application context is stored, and it returns null before then.
 * setDeviceId and setHostInfo only reach the monitor if they are called before the first
 * getInstance. The implementation's constructor reads those static fields once.
 */
package jaldalix.optional.screenrecord;

import android.content.Context;

import com.bytedance.ttgame.audio.AudioHook;
import com.bytedance.ttgame.record.video.GameCapture;
import com.bytedance.ttgame.record.video.utils.UlienLog;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import org.json.JSONObject;

public abstract class GameRecorder {
    private static final String TAG = "GameRecorder";
    private static Context appContext;
    protected static String deviceId;
    protected static JSONObject hostInfo;
    protected static GameRecorderImpl instance;

    /**
     * Initializes game capture with the application context; the audio hook is
     * initialized only when that succeeds.
     */
    public static boolean init(Context context) {
        context = (Context) ZeusTransformUtils.wrapperContextForParams(context, Context.class, "jaldalix.plugin.screenrecord");
        // If wrapping gives null, init returns false and leaves appContext as it was.
        if (context == null) {
            return false;
        }

        appContext = (Context) ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(context.getApplicationContext(), "jaldalix.plugin.screenrecord"), Context.class, "jaldalix.plugin.screenrecord");
        boolean result  = GameCapture.init(appContext);
        if (result) {
            final int ret = AudioHook.init(appContext);
            // The audio hook's return code is only logged and never changes the value init
            // returns.
            UlienLog.e(TAG, "Audio hook init result=" + ret);
        }

        return result;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Synchronized, so concurrent first calls create just one instance. Once created, the same
     * object is returned for every later call.
     */
    public static synchronized GameRecorder getInstance() {
        if (appContext != null && null == instance) {
            instance = new GameRecorderImpl();
        }

        return instance;
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    public static void setHostInfo(JSONObject host) {
        hostInfo = host;
    }

    public abstract void startRecording(RecordConfig config);

    public abstract void pauseRecording();

    public abstract void resumeRecording();

    public abstract void stopRecording();

    public abstract boolean isRecording();

    public abstract void release();
}
