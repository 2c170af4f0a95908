/*
 * Base for a recording settings screen that mirrors RecordConfigService's strategy and quality
 * LiveData into the subclass's apply methods. It does this on every change and once right after
 * the view is created. The flag properties read the current LiveData values. reportSwitchClick
 * sends toggle events, and openSettingFragment swaps in the video list screen.
 */
package jaldalix.optional.screenrecord

import android.os.Bundle
import android.view.View
import com.bytedance.ttgame.tob.common.host.framework.alog.ALogger
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.IScreenRecordService
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordConfigService
import com.volcengine.zeus.fragment.ZeusFragmentV4
import android.arch.lifecycle.Observer

abstract class RecordSettingFragment : ZeusFragmentV4() {

    /**
     * Both service properties look the service up again on every access instead of caching it.
     */
    val recordConfigService: RecordConfigService
        get() = ServiceManager.getService(RecordConfigService::class.java)
    val screenRecordService: IScreenRecordService
        get() = ServiceManager.getService(IScreenRecordService::class.java)

    val isHighQuality: Boolean
        get() {
            // A quality that has not been set yet reads as null, so isHighQuality is false until a
            // value exists.
            val recordQuality = recordConfigService.recordQuality.value
            return RecordQuality.HIGH == recordQuality
        }

    val isFreeRecord: Boolean
        get() {
            // isFreeRecord and isAutoRecord are both false while no strategy is set or another
            // type is chosen.
            val recordStrategyType = recordConfigService.recordStrategyType.value
            return RecordStrategyType.FreeRecord == recordStrategyType
        }

    val isAutoRecord: Boolean
        get() {
            val recordStrategyType = recordConfigService.recordStrategyType.value
            return RecordStrategyType.AutoRecord == recordStrategyType
        }

    val isRecording: Boolean
        get() = screenRecordService.isRecording

    abstract fun applyStrategyType(strategyType: RecordStrategyType?)

    abstract fun applyQuality(quality: RecordQuality?)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is the lifecycle owner, so updates stop when the view is destroyed and the
        // next view observes afresh.
        recordConfigService.recordStrategyType.observe(viewLifecycleOwner, object: Observer<RecordStrategyType> {
            override fun onChanged(recordStrategyType: RecordStrategyType?) {
                applyStrategyType(recordStrategyType)
            }
        })
        recordConfigService.recordQuality.observe(viewLifecycleOwner, object: Observer<RecordQuality> {
            override fun onChanged(quality: RecordQuality?) {
                applyQuality(quality)
            }
        })

        // These applies take effect at once. LiveData also delivers any set value once the view
        // starts, so the apply methods may get the same value twice and should allow it.
        applyStrategyType(recordConfigService.recordStrategyType.value)
        applyQuality(recordConfigService.recordQuality.value)
    }

    fun openSettingFragment(containerId: Int) {
        // fragmentManager is null when the fragment is not attached, and then the screen change is
        // only logged.
        if (fragmentManager != null) {
            val fragment = ScreenRecordVideosFragment()
            val bundle = Bundle().apply {
                // Tells the video list screen that it was opened from the settings screen.
                putString("enter_from", "record_setting")
            }
            fragment.arguments = bundle
            // The transaction is put on the back stack so that Back returns here.
            // commitAllowingStateLoss lets it run even after state is saved, though the change can
            // then be lost on restore.
            fragmentManager?.beginTransaction()?.replace(containerId, fragment)
                    ?.addToBackStack(null)?.commitAllowingStateLoss()
        } else {
            ALogger.e(TAG, "fragmentManager == null")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun reportSwitchClick(type: String, value: Boolean) {
        // When value is true the two state strings sent are "off" then "on", and when false they
        // are swapped. enter_from is whatever the caller put in this fragment's arguments, or
        // null.
        RecordEventReporter.reportRecordButtonClick("record_setting", arguments?.getString("enter_from"), type, if (value) "off" else "on", if (value) "on" else "off")
    }

    companion object {
        private const val TAG = "Record.SettingFragment"
    }
}
