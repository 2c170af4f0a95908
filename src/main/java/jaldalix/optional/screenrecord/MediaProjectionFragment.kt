/*
 * Asks the user for screen-capture permission by launching the given intent for a result, then
 * hands the outcome to a stored callback. On RESULT_OK the callback gets a MediaProjectData built
 * from the request code, result code and data. On any other result it gets null and a
 * userRejectMediaProjection RecordException. The fragment must be attached before the request,
 * since startActivityForResult needs a host.
 */
package jaldalix.optional.screenrecord

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException

@Deprecated(message = "2250以下热更兼容，勿用")
class MediaProjectionFragment : Fragment() {

    private var mediaProjectionCallback: RecordCallback<MediaProjectData>? = null

    fun requestMediaProjection(intent: Intent, callback: RecordCallback<MediaProjectData>) {
        // Only one callback is held, so a second request before the first result replaces the
        // earlier callback.
        mediaProjectionCallback = callback
        startActivityForResult(intent, codeMediaProjection)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes pass through without touching the callback.
        if (codeMediaProjection == requestCode) {
            val mediaProjectData = if (resultCode == Activity.RESULT_OK) {
                MediaProjectData(requestCode, resultCode, data)
            } else null

            val throwable = if (resultCode != Activity.RESULT_OK) {
                RecordException(RecordException.userRejectMediaProjection, "can't use MediaProjection")
            } else null

            mediaProjectionCallback?.onResult(mediaProjectData, throwable)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val codeMediaProjection = 1001
    }
}
