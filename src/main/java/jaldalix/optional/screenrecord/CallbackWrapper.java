/*
 * Adapts a record listener so its result is handed to an executor rather than run on the caller's
 * thread. onResult packs the path and error into a ResultRunnable, which later calls the stored
 * listener.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.tob.common.host.framework.network.AppExecutors;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;
import com.volcengine.zeus.transform.ZeusTransformUtils;

public class CallbackWrapper implements RecordCallback<String> {

    public static ChangeQuickRedirect changeQuickRedirect;
    final RecordCallback listener;
    final CaptureHandler captureHandler;

    public CallbackWrapper(CaptureHandler captureHandler, RecordCallback listener) {
        // The listener that is stored is the one returned by the Zeus wrapper, not the argument
        // itself.
        RecordCallback wrappedListener = (RecordCallback) ZeusTransformUtils.wrapperContextForParams(listener,
                RecordCallback.class, "jaldalix.plugin.screenrecord");
        this.captureHandler = captureHandler;
        this.listener = wrappedListener;
    }

    @Override
    public void onResult(String resultValue, RecordException exception) {
        if (PatchProxy.proxy(new Object[]{resultValue, exception}, this, changeQuickRedirect, false,
                "481412a84f8ed38ed1d854ce1104f68e") != null) {
            return;
        }
        // Returns at once. The listener runs later on the executor from mainThread(), with the
        // same path and error.
        AppExecutors.getInstance().mainThread().execute(new ResultRunnable(this, resultValue, exception));
    }
}
