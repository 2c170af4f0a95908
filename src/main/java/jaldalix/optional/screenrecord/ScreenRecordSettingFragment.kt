/*
 * A settings screen for screen recording, with three switches (free recording, auto recording and
 * high quality), a back button and a "my videos" button. Two ScreenRecordHelper flags pick the
 * layout. Each switch listener first reports the click. The free and auto listeners then hide the
 * recording bubble if it is shown, and only after that ask screenRecordService to change the
 * strategy type; a failure shows the error instead. applyStrategyType and applyQuality set the
 * switches from the isAutoRecord, isFreeRecord and isHighQuality state. Every resource id is
 * looked up through ZeusTransformUtils.mapRes with its type and name, and listeners and contexts
 * are passed through preCheckCast or wrapperContext with the package string
 * "jaldalix.plugin.screenrecord".
 */
package jaldalix.optional.screenrecord

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bytedance.ttgame.tob.common.host.framework.util.CustomToast
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordQuality
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.RecordStrategyType
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video
import com.bytedance.ttgame.tob.optional.screenrecord.impl.api.RecordFloatWindowService
import com.bytedance.ttgame.tob.optional.screenrecord.impl.view.SwitchButton
import com.volcengine.zeus.transform.HostPartUtils
import com.volcengine.zeus.transform.ZeusTransformUtils

import jaldalix.plugin.screenrecord.R

/**
 * Extends RecordSettingFragment, which provides the services, the recording state flags,
 * openSettingFragment and reportSwitchClick used below; this class adds the views and the switch
 * behaviour.
 */
class ScreenRecordSettingFragment : RecordSettingFragment() {

    companion object {
        /**
         * Alpha for the quality row while no recording strategy is set, so the row reads as
         * unavailable.
         */
        private const val DIM_ALPHA = 0.5f
        /**
         * Alpha for the quality row once a strategy type is set.
         */
        private const val FULL_ALPHA = 1f
    }

    /**
     * Chooses one of four layouts from two flags. isRecordEnabled picks the "setting" or
     * "new_setting" family, and isSensorPortrait picks portrait or the "_land" variant. For
     * example, isRecordEnabled false and isSensorPortrait true inflates
     * union_layout_screen_record_new_setting. Every branch inflates with attachToRoot false, so
     * the fragment manager attaches the view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Both flags are read at each view creation, so a recreated view can switch to another
        // layout family if the helper's state has changed.
        return if (ScreenRecordHelper.isRecordEnabled) {
            if(ScreenRecordHelper.isSensorPortrait){
                ZeusTransformUtils.inflate(
                    inflater,
                    ZeusTransformUtils.mapRes(
                        R.layout.union_layout_screen_record_setting,
                        "layout",
                        "union_layout_screen_record_setting"
                    ), container, false, "jaldalix.plugin.screenrecord"
                )
            }else{
                ZeusTransformUtils.inflate(
                    inflater,
                    ZeusTransformUtils.mapRes(
                        R.layout.union_layout_screen_record_setting_land,
                        "layout",
                        "union_layout_screen_record_setting_land"
                    ), container, false, "jaldalix.plugin.screenrecord"
                )
            }



        } else {
            if(ScreenRecordHelper.isSensorPortrait){
                ZeusTransformUtils.inflate(
                    inflater,
                    ZeusTransformUtils.mapRes(
                        R.layout.union_layout_screen_record_new_setting,
                        "layout",
                        "union_layout_screen_record_new_setting"
                    ), container, false, "jaldalix.plugin.screenrecord"
                )
            }else{
                ZeusTransformUtils.inflate(
                    inflater,
                    ZeusTransformUtils.mapRes(
                        R.layout.union_layout_screen_record_new_setting_land,
                        "layout",
                        "union_layout_screen_record_new_setting_land"
                    ), container, false, "jaldalix.plugin.screenrecord"
                )
            }

        }

    }

    /**
     * Listeners are bound here rather than in onCreateView because the bind methods read the
     * fragment's view property, which is only set once onCreateView has returned. Called any
     * earlier, their safe calls would silently bind nothing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindFreeRecordSwitch()
        bindAutoRecordSwitch()
        bindQualitySwitch()
        requireView().findViewById<ImageView>(
            ZeusTransformUtils.mapRes(
                R.id.iv_back,
                "id",
                "iv_back"
            )
        )
            .setOnClickListener(ZeusTransformUtils.preCheckCast(object : View.OnClickListener {
                // Closes the whole hosting activity, not just this fragment. If no activity is
                // found, the safe call makes the tap do nothing.
                override fun onClick(v: View?) {
                    HostPartUtils.getFragmentActivity(
                        this@ScreenRecordSettingFragment,
                        "jaldalix.plugin.screenrecord"
                    )?.finish()
                }

            }, View.OnClickListener::class.java, "jaldalix.plugin.screenrecord"))

        requireView().findViewById<ImageView>(
            ZeusTransformUtils.mapRes(
                R.id.iv_my_videos,
                "id",
                "iv_my_videos"
            )
        )
            .setOnClickListener(ZeusTransformUtils.preCheckCast(object : View.OnClickListener {
                // "record_setting" names this screen as the source in the analytics event sent
                // after the my-videos fragment is opened.
                override fun onClick(v: View?) {
                    val source = "record_setting"
                    // Places the next fragment into the fl_fragment container inside this layout.
                    openSettingFragment(
                        ZeusTransformUtils.mapRes(
                            R.id.fl_fragment,
                            "id",
                            "fl_fragment"
                        )
                    )

                    // enter_from comes from the fragment arguments and is passed as null when
                    // there are no arguments or no such key.
                    RecordEventReporter.reportMyVideoButtonClick(source, arguments?.getString("enter_from"))
                }
            }, View.OnClickListener::class.java, "jaldalix.plugin.screenrecord"))
    }

    override fun applyStrategyType(type: RecordStrategyType?) {
        // The switch states come from isAutoRecord and isFreeRecord, not from the type
        // argument.
        view
            ?.findViewById<SwitchButton>(ZeusTransformUtils.mapRes(R.id.sb_auto_record, "id", "sb_auto_record"))?.setChecked(isAutoRecord)
        view
            ?.findViewById<SwitchButton>(ZeusTransformUtils.mapRes(R.id.sb_free_record, "id", "sb_free_record"))?.setChecked(
            isFreeRecord
        )

        // The quality row is dimmed whenever no strategy is active. For example, type null gives
        // alpha 0.5 and type AutoRecord gives 1.0.
        view
            ?.findViewById<RelativeLayout>(ZeusTransformUtils.mapRes(R.id.rl_quality_record, "id", "rl_quality_record"))?.setAlpha(
            if (type == null) DIM_ALPHA else FULL_ALPHA
        )
        // Quality can only be toggled while auto or free recording is set. With a null type the
        // switch is disabled as well as dimmed.
        view
            ?.findViewById<SwitchButton>(ZeusTransformUtils.mapRes(R.id.sb_quality_record, "id", "sb_quality_record"))?.setEnable(type != null)
    }

    /**
     * Like applyStrategyType, this ignores its argument and shows the isHighQuality state instead.
     */
    override fun applyQuality(quality: RecordQuality?) {
        view
            ?.findViewById<SwitchButton>(ZeusTransformUtils.mapRes(R.id.sb_quality_record, "id", "sb_quality_record"))?.setChecked(
            isHighQuality
        )
    }

    /**
     * The quality change is stored straight away through recordConfigService, unlike the strategy
     * switches, which go through the bubble and callback flow.
     */
    private fun bindQualitySwitch() {
        view
            ?.findViewById<SwitchButton>(ZeusTransformUtils.mapRes(R.id.sb_quality_record, "id", "sb_quality_record"))
            ?.setOnCheckedChangeListener(ZeusTransformUtils.preCheckCast(object : SwitchButton.OnCheckedChangeListener {
                override fun onCheckedChanged(isChecked: Boolean) {
                    // The click is reported even when the change is rejected below, so the
                    // analytics see the attempt and not the result.
                    reportSwitchClick("high_definition", isChecked)

                    // Quality cannot change during a recording. The switch is flipped back to its
                    // previous position and a prompt toast explains why.
                    if (isRecording) {
                        view
                            ?.findViewById<SwitchButton>(ZeusTransformUtils.mapRes(R.id.sb_quality_record, "id", "sb_quality_record"))
                            ?.setChecked(!isChecked)
                        CustomToast.showToast(
                            ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(context,
                                "jaldalix.plugin.screenrecord"),
                                Context::class.java,
                                "jaldalix.plugin.screenrecord"),
                            ZeusTransformUtils.mapRes(
                                R.string.union_record_switch_quality_prompt,
                                "string",
                                "union_record_switch_quality_prompt"
                            )
                        )
                    } else {
                        // On maps to HIGH and off to MEDIUM. This call takes no callback, so there
                        // is no revert path here.
                        recordConfigService.setRecordQuality(if (isChecked) RecordQuality.HIGH else RecordQuality.MEDIUM)
                    }
                }
            }, SwitchButton.OnCheckedChangeListener::class.java, "jaldalix.plugin.screenrecord"))
    }

    /**
     * Attaches the auto-record listener to sb_auto_record, if the view and the switch exist.
     */
    private fun bindAutoRecordSwitch() {
        view
            ?.findViewById<SwitchButton>(ZeusTransformUtils.mapRes(R.id.sb_auto_record, "id", "sb_auto_record"))
            ?.setOnCheckedChangeListener(ZeusTransformUtils.preCheckCast(AutoRecordSwitchListener(),
                SwitchButton.OnCheckedChangeListener::class.java, "jaldalix.plugin.screenrecord"))
    }

    /**
     * On each toggle, the strategy change is wrapped in a Runnable. If the floating record bubble
     * is showing, the bubble is hidden first and the runnable runs only after hiding succeeds;
     * otherwise it runs at once.
     */
    inner class AutoRecordSwitchListener : SwitchButton.OnCheckedChangeListener {
        override fun onCheckedChanged(isChecked: Boolean) {
            reportSwitchClick("auto", isChecked)
            val run: Runnable = ZeusTransformUtils.preCheckCast(ApplyAutoRecordTask(isChecked),
                Runnable::class.java, "jaldalix.plugin.screenrecord")
            // The bubble state is read from RecordFloatWindowService through ServiceManager on
            // every toggle, not cached, so the check reflects the bubble at the moment of the
            // click.
            if (ZeusTransformUtils.preCheckCast(ServiceManager.getService(RecordFloatWindowService::class.java),
                    RecordFloatWindowService::class.java, "jaldalix.plugin.screenrecord").isBubbleShown) {
                // The wrapped copy is the one run later from the asynchronous hide callback; the
                // direct path below runs the unwrapped one.
                val wrappedRun = ZeusTransformUtils.wrapperContextForParams(run, Runnable::class.java, "jaldalix.plugin.screenrecord")
                screenRecordService.hideRecordBubble(ZeusTransformUtils.preCheckCast(object : RecordCallback<Boolean?> {
                    override fun onResult(
                        result: Boolean?,
                        e: RecordException?
                    ) {
                        // A null or false result counts as failure. Only the error is shown, the
                        // strategy task never runs, and the switch stays where the user left it.
                        if (result != true) {
                            ZeusTransformUtils.preCheckCast<Context>(ZeusTransformUtils.wrapperContext(context,
                                "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord").showError(e)
                        } else {
                            wrappedRun.run()
                        }
                    }
                }, RecordCallback::class.java, "jaldalix.plugin.screenrecord"))
            } else {
                run.run()
            }
        }

        /**
         * 更新自动录制策略，失败时恢复开关状态
         */
        inner class ApplyAutoRecordTask(val enabled: Boolean) : Runnable {
            /**
             * Sends the new strategy to screenRecordService and waits for the callback to confirm
             * it.
             */
            override fun run() {
                // Turning the switch on requests AutoRecord. Turning it off sends null, which
                // clears the strategy rather than selecting another one.
                screenRecordService.setRecordStrategyType(
                    if (enabled) RecordStrategyType.AutoRecord else null,
                    ZeusTransformUtils.preCheckCast(
                        object : RecordCallback<Boolean?> {
                            override fun onResult(
                                result: Boolean?,
                                e: RecordException?
                            ) {
                                // On failure the switch is set back to !enabled so it matches the
                                // strategy that is still in force. For example, enabling fails and
                                // the switch returns to off.
                                if (result != true) {
                                    ZeusTransformUtils.preCheckCast<Context>(ZeusTransformUtils.wrapperContext(
                                        context,
                                        "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord").showError(e)

                                    // The outer fragment's view is used because this code runs
                                    // inside an anonymous callback. If the view has been destroyed
                                    // by then, the safe call skips the revert.
                                    ZeusTransformUtils.preCheckCast(
                                        this@ScreenRecordSettingFragment.view
                                            ?.findViewById<SwitchButton>(
                                                ZeusTransformUtils.mapRes(
                                                    R.id.sb_auto_record,
                                                    "id",
                                                    "sb_auto_record"
                                                )
                                            ), SwitchButton::class.java, "jaldalix.plugin.screenrecord"
                                    )?.setChecked(!enabled)
                                }
                            }
                        },
                        RecordCallback::class.java, "jaldalix.plugin.screenrecord"
                    )
                )
            }
        }
    }

    /**
     * Attaches the free-record listener to sb_free_record, if the view and the switch exist.
     */
    private fun bindFreeRecordSwitch() {
        view?.findViewById<SwitchButton>(
            ZeusTransformUtils.mapRes(
                R.id.sb_free_record,
                "id",
                "sb_free_record"
            )
        )
            ?.setOnCheckedChangeListener(
                ZeusTransformUtils.preCheckCast(FreeRecordSwitchListener(),
                    SwitchButton.OnCheckedChangeListener::class.java, "jaldalix.plugin.screenrecord")
            )
    }

    /**
     * Same hide-then-apply flow as the auto-record listener, but it runs ApplyFreeRecordTask,
     * which can go on to show the bubble and save a recording.
     */
    inner class FreeRecordSwitchListener : SwitchButton.OnCheckedChangeListener {
        override fun onCheckedChanged(isChecked: Boolean) {
            // Reported before any service call, so it records the attempt whether or not the
            // change later succeeds.
            reportSwitchClick("free", isChecked)
            val run: Runnable = ZeusTransformUtils.preCheckCast(ApplyFreeRecordTask(isChecked),
                Runnable::class.java, "jaldalix.plugin.screenrecord")
            // When the bubble is not shown there is nothing to hide, and the task runs
            // synchronously in the else branch.
            if (ZeusTransformUtils.preCheckCast(ServiceManager.getService(RecordFloatWindowService::class.java),
                    RecordFloatWindowService::class.java, "jaldalix.plugin.screenrecord")
                    .isBubbleShown
            ) {
                val wrappedRun = ZeusTransformUtils.wrapperContextForParams(run, Runnable::class.java,"jaldalix.plugin.screenrecord")
                screenRecordService.hideRecordBubble(ZeusTransformUtils.preCheckCast(object : RecordCallback<Boolean?> {
                    override fun onResult(
                        result: Boolean?,
                        e: RecordException?
                    ) {
                        // On a failed hide the error is shown and free recording is left as it
                        // was.
                        if (result != true) {
                            ZeusTransformUtils.preCheckCast<Context>(ZeusTransformUtils.wrapperContext(context, "jaldalix.plugin.screenrecord")
                                , Context::class.java, "jaldalix.plugin.screenrecord").showError(e)
                        } else {
                            wrappedRun.run()
                        }
                    }
                }, RecordCallback::class.java, "jaldalix.plugin.screenrecord",))
            } else {
                run.run()
            }
        }

        /**
         * 更新自由录制策略，成功后展示或隐藏录制气泡
         */
        inner class ApplyFreeRecordTask(val enabled: Boolean) : Runnable {
            /**
             * Each step only starts after the one before it succeeds: set the strategy, show the
             * bubble, then save what it produces.
             */
            override fun run() {
                screenRecordService.setRecordStrategyType(
                    if (enabled) RecordStrategyType.FreeRecord else null,
                    ZeusTransformUtils.preCheckCast(object : RecordCallback<Boolean?> {
                        override fun onResult(
                            result: Boolean?,
                            e: RecordException?
                        ) {
                            // Unlike the auto task, a failure here only shows the error and does
                            // not set the switch back.
                            if (result != true) {
                                ZeusTransformUtils.preCheckCast<Context>(ZeusTransformUtils.wrapperContext(
                                    context,
                                    "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord").showError(e)
                            } else {
                                // The bubble is shown only after the strategy update succeeds.
                                // Turning free recording off needs no hide here: the bubble was
                                // hidden before the strategy could change.
                                if (enabled) {
                                    // The callback gets a RecordResult when the bubble produces
                                    // one. A null result is handled as an error with the exception
                                    // passed alongside it.
                                    screenRecordService.showRecordBubbleV2(ZeusTransformUtils.preCheckCast(
                                        object : RecordCallback<RecordResult?> {
                                            override fun onResult(
                                                result: RecordResult?,
                                                e: RecordException?
                                            ) {
                                                if (result != null) {
                                                    // Each non-null result is saved at once through
                                                    // saveRecord, with no further user step.
                                                    screenRecordService.saveRecord(result, ZeusTransformUtils.preCheckCast(object : RecordCallback<Video?> {
                                                        override fun onResult(
                                                            result: Video?,
                                                            e: RecordException?
                                                        ) {
                                                            // A non-null Video means the save worked and a
                                                            // success toast is shown; null falls through to the
                                                            // error display with e.
                                                            if (result != null) {
                                                                CustomToast.showToast(ZeusTransformUtils.preCheckCast(ZeusTransformUtils.wrapperContext(
                                                                    context,
                                                                    "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord"),
                                                                    ZeusTransformUtils.mapRes(
                                                                        R.string.union_screen_record_save_success,
                                                                        "string",
                                                                        "union_screen_record_save_success"
                                                                    )
                                                                )
                                                            } else {
                                                                ZeusTransformUtils.preCheckCast<Context>(ZeusTransformUtils.wrapperContext(
                                                                    context,
                                                                    "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord").showError(e)
                                                            }
                                                        }
                                                    }, RecordCallback::class.java, "jaldalix.plugin.screenrecord"))
                                                } else {
                                                    // Reached when the bubble call returns no result; e
                                                    // may explain why and is passed to showError.
                                                    ZeusTransformUtils.preCheckCast<Context>(ZeusTransformUtils.wrapperContext(context,
                                                        "jaldalix.plugin.screenrecord"), Context::class.java, "jaldalix.plugin.screenrecord").showError(e)
                                                }
                                            }
                                        },
                                        RecordCallback::class.java, "jaldalix.plugin.screenrecord"
                                    ))
                                }
                            }
                        }
                    }, RecordCallback::class.java, "jaldalix.plugin.screenrecord")
                )
            }
        }
    }

    /**
     * Each time the screen resumes, one page-show event is sent, followed by one on/off event for
     * each of the three switches in order: free, high definition, auto.
     */
    override fun onResume() {
        super.onResume()
        // The trailing 0 is passed as given to reportPublishPageShow, together with this screen's
        // source name and enter_from.
        RecordEventReporter.reportPublishPageShow("record_setting", arguments?.getString("enter_from"), 0)

        // Plain let is used, not ?.let, so the block runs even when the view or switch is missing.
        // In that case "off" is reported. For example, with no view, all three switches are
        // reported "off".
        view?.findViewById<SwitchButton>(
            ZeusTransformUtils.mapRes(R.id.sb_free_record, "id", "sb_free_record")
        ).let {
            if (it != null && it.isChecked) {
                RecordEventReporter.reportRecordButtonShow(
                    "record_setting",
                    arguments?.getString("enter_from"),
                    "free",
                    "on"
                )
            } else {
                RecordEventReporter.reportRecordButtonShow(
                    "record_setting",
                    arguments?.getString("enter_from"),
                    "free",
                    "off"
                )
            }
        }

        // Reports the quality switch under the "high_definition" name, the same key used when its
        // click is reported.
        view?.findViewById<SwitchButton>(
            ZeusTransformUtils.mapRes(R.id.sb_quality_record, "id", "sb_quality_record")
        ).let {
            if (it != null && it.isChecked) {
                RecordEventReporter.reportRecordButtonShow(
                    "record_setting",
                    arguments?.getString("enter_from"),
                    "high_definition",
                    "on"
                )
            } else {
                RecordEventReporter.reportRecordButtonShow(
                    "record_setting",
                    arguments?.getString("enter_from"),
                    "high_definition",
                    "off"
                )
            }
        }

        // Reports the auto switch under "auto", matching the key used in AutoRecordSwitchListener.
        view?.findViewById<SwitchButton>(
            ZeusTransformUtils.mapRes(R.id.sb_auto_record, "id", "sb_auto_record")
        ).let {
            if (it != null && it.isChecked) {
                RecordEventReporter.reportRecordButtonShow(
                    "record_setting",
                    arguments?.getString("enter_from"),
                    "auto",
                    "on"
                )
            } else {
                RecordEventReporter.reportRecordButtonShow(
                    "record_setting",
                    arguments?.getString("enter_from"),
                    "auto",
                    "off"
                )
            }
        }
    }

    /**
     * Adds nothing beyond the base class. The listeners bound in onViewCreated go away with the
     * old view, and a new view gets fresh ones.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
