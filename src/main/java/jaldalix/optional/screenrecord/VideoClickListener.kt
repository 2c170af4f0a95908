/*
 * Handles clicks on one video cell by passing the position captured at bind time to the adapter's
 * onItemClick. It keeps the wrapped context and the Video it was built with, but onClick uses only
 * the position. The click is first offered to PatchProxy.proxy and skipped when that returns
 * non-null.
 */
package jaldalix.optional.screenrecord

import android.content.Context
import android.view.View

import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy
import com.volcengine.zeus.transform.ZeusTransformUtils

class VideoClickListener internal constructor(
    private val adapter: RecordVideoAdapter,
    private val position: Int,
    context: Context?,
    private val video: Video
) : View.OnClickListener {
    private val context: Context?

    init {
        this.context = ZeusTransformUtils.wrapperContextForParams(context, Context::class.java, "jaldalix.plugin.screenrecord") as Context?
    }

    override fun onClick(v: View) {
        if (PatchProxy.proxy(arrayOf<Any?>(v), this, changeQuickRedirect, false,
                "7230353af6e26255b87f980a943d5fd6") != null) {
            return
        }
        adapter.onItemClick(position)
    }

    companion object {
        @JvmField
        var changeQuickRedirect: ChangeQuickRedirect? = null
    }
}
