/*
 * Holds shared helpers for the screen record plugin: folder paths under the app-specific external
 * DCIM directory, dp-to-pixel conversion, and boolean flags. The flags come from
 * ScreenRecordAbConfig, the host orientation setting and the optional video editor service. As a
 * singleton object it caches none of them, so each read loads the config or queries the services
 * again. Every member first offers its call to PatchProxy.proxy and returns a non-null result in
 * place of its own.
 */
package jaldalix.optional.screenrecord

import android.content.Context
import android.os.Environment

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService
import com.bytedance.ttgame.tob.common.host.base.api.service.OptionalServiceManager
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.videoeditor.api.IVideoEditorService
import com.meituan.robust.ChangeQuickRedirect
import com.meituan.robust.PatchProxy
import com.volcengine.zeus.transform.ZeusTransformUtils

object ScreenRecordHelper {
    @JvmField
    var changeQuickRedirect: ChangeQuickRedirect? = null

    /**
     * Recordings go in g_screen_records under the external DCIM files folder. getTempDir nests
     * temp inside that folder, while getEditorDir uses the sibling g_screen_records_editor.
     */
    fun getScreenRecordDir(context: Context?): String {
        val result = PatchProxy.proxy(arrayOf<Any?>(context), this, changeQuickRedirect, false,
            "6dbed0f497f11bf67ba3e1d6d6c1c8a3")
        if (result != null) {
            return result.result as String
        }
        return (ZeusTransformUtils.wrapperContextForParams(context, Context::class.java, "jaldalix.plugin.screenrecord") as Context).getExternalFilesDir(
            Environment.DIRECTORY_DCIM
        )
            ?.toString() + "/g_screen_records"
    }

    fun getEditorDir(context: Context): String {
        val result = PatchProxy.proxy(arrayOf<Any?>(context), this, changeQuickRedirect, false,
            "24d92e4e8dbe7d20cc4d649e953ec4b3")
        if (result != null) {
            return result.result as String
        }
        return (ZeusTransformUtils.wrapperContextForParams(context, Context::class.java, "jaldalix.plugin.screenrecord") as Context).getExternalFilesDir(
            Environment.DIRECTORY_DCIM
        )
            ?.toString() + "/g_screen_records_editor"
    }

    fun getTempDir(context: Context): String {
        val result = PatchProxy.proxy(arrayOf<Any?>(context), this, changeQuickRedirect, false,
            "f35a0568348def77684ed6576b06991c")
        if (result != null) {
            return result.result as String
        }
        return (ZeusTransformUtils.wrapperContextForParams(context, Context::class.java, "jaldalix.plugin.screenrecord") as Context).getExternalFilesDir(
            Environment.DIRECTORY_DCIM
        )
            ?.toString() + "/g_screen_records/temp"
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 25dp at density
     * 2.625 gives 65.625 + 0.5 = 66.125, so 66 px. For negative dp values the truncation goes
     * toward zero instead.
     */
    fun dpToPx(context: Context, dpValue: Float): Int {
        val result = PatchProxy.proxy(arrayOf<Any?>(context, dpValue), this, changeQuickRedirect, false,
            "f6761c56132de1ff3371c42e1a6a21fd")
        if (result != null) {
            return result.result as Int
        }
        val scale = ZeusTransformUtils.getResources(
            ZeusTransformUtils.wrapperContextForParams(context, Context::class.java, "jaldalix.plugin.screenrecord") as Context?,
            "jaldalix.plugin.screenrecord"
        ).displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    val isRecordEnabled: Boolean
        get() {
            val result = PatchProxy.proxy(arrayOf<Any?>(), this, changeQuickRedirect, false,
                "0f506c47a5ce7f86fd84f11dd8c0bc0c")
            if (result != null) {
                return result.result as Boolean
            }
            // True only when pageStyle is exactly 1.
            return ScreenRecordAbConfig.load().pageStyle == 1
        }

    val isEditorEnabled: Boolean
        get() {
            val result = PatchProxy.proxy(arrayOf<Any?>(), this, changeQuickRedirect, false,
                "d8b1045e327df6e7eabcf9179151a9bc")
            if (result != null) {
                return result.result as Boolean
            }
            // True only when editIconStyle is exactly 1.
            return ScreenRecordAbConfig.load().editIconStyle == 1
        }

    val isSensorPortrait: Boolean
        get() {
            val result = PatchProxy.proxy(arrayOf<Any?>(), this, changeQuickRedirect, false,
                "6d917ee52406ad07a5fc900d4bff3a6a")
            if (result != null) {
                return result.result as Boolean
            }
            val screenOrientationValue =
                (ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService::class.java), ICoreDataService::class.java, "jaldalix.plugin.screenrecord") as ICoreDataService).config.screenOrientation
            // Exact string match only; a null orientation value gives false.
            return "sensorPortrait" == screenOrientationValue
        }

    val isVideoEditorAvailable: Boolean
        /**
         * 剪辑入口是否可用。
         * 1. 集成了VideoEditor。
         * 2. 且剪辑入口配置不为0。
         *
         * @return true: 可用。
         */
        get() {
            val result = PatchProxy.proxy(arrayOf<Any?>(), this, changeQuickRedirect, false,
                "a259af8f846ed3c5d71f4e236a8c2745")
            if (result != null) {
                return result.result as Boolean
            }
            // The && short-circuits, so IVideoEditorService is fetched from ServiceManager only
            // after hasService reports it is present. Both conditions must hold: the service is
            // present and videoEntranceConfig is not 0.
            return OptionalServiceManager.hasService(
                ZeusTransformUtils.preCheckCast(
                    VideoEditorTarget,
                    OptionalServiceManager.ServiceTarget::class.java,
                    "jaldalix.plugin.screenrecord"
                ) as OptionalServiceManager.ServiceTarget<*>?
            )
                    && (ZeusTransformUtils.preCheckCast(
                ServiceManager.getService(
                    IVideoEditorService::class.java
                ),
                IVideoEditorService::class.java,
                "jaldalix.plugin.screenrecord"
            ) as IVideoEditorService).videoEntranceConfig != 0
        }

    /**
     * Target given to hasService; its get returns IVideoEditorService as the class to look up.
     */
    val VideoEditorTarget =
        object : OptionalServiceManager.ServiceTarget<IVideoEditorService> {
            override fun get(): Class<IVideoEditorService> {
                return IVideoEditorService::class.java
            }
        }
}
