/*
 * Carries one record outcome, a path and an error, from CallbackWrapper to the executor; run hands
 * both unchanged to the wrapper's listener.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;
import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;

public class ResultRunnable implements Runnable {

    public static ChangeQuickRedirect changeQuickRedirect;
    final CallbackWrapper wrapper;
    final String resultValue;
    final RecordException exception;

    ResultRunnable(CallbackWrapper wrapper, String resultValue, RecordException exception) {
        this.wrapper = wrapper;
        this.resultValue = resultValue;
        this.exception = exception;
    }

    @Override
    public void run() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "147c1febee57654d9338c61bec273636")
                != null) {
            return;
        }
        // The listener is read from the wrapper at run time. A success has a path and a null
        // error; a failure has the reverse.
        wrapper.listener.onResult(resultValue, exception);
    }
}
