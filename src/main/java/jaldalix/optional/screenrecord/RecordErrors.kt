/*
 * Turns a RecordException into a user-facing message and shows it as a toast. getErrorMessageRes
 * matches the exception's code against the known RecordException constants and returns a string
 * resource ID, using an unknown-error string for any other code. Each ID is passed through
 * ZeusTransformUtils.mapRes along with its resource type and name. showError wraps the context,
 * looks up the message and shows it with CustomToast.
 */
package jaldalix.optional.screenrecord

import android.content.Context
import com.bytedance.ttgame.tob.common.host.framework.util.CustomToast
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException
import com.volcengine.zeus.transform.ZeusTransformUtils
import jaldalix.plugin.screenrecord.R

/**
 * The first matching constant wins, and the result is whatever mapRes returns for that entry. A
 * code that matches no branch, including one added to RecordException later, gets the
 * unknown-error message instead of failing.
 */
fun RecordException.getErrorMessageRes(): Int = when (code) {
    // Each branch passes the compiled R.string ID together with the type "string" and an entry
    // name that spells the same R field. When you add or rename a message, keep all three in step.
    RecordException.userExitGamePage -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_user_exit_game, "string", "union_screen_record_error_user_exit_game")
    RecordException.recordStrategyNotMatch -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_operation_type_error, "string", "union_screen_record_error_operation_type_error")
    RecordException.userRejectMediaProjection -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_user_reject_video, "string", "union_screen_record_error_user_reject_video")
    RecordException.currentStateRecording -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_current_state_recording, "string", "union_screen_record_error_current_state_recording")
    RecordException.deviceNotSupport -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_device_not_support, "string", "union_screen_record_error_device_not_support")
    RecordException.diskSpaceNotEnough -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_disk_no_space, "string", "union_screen_record_error_disk_no_space")
    RecordException.recordDurationTooLong -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_record_duration_too_long, "string", "union_screen_record_error_record_duration_too_long")
    RecordException.activityIsNull -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_activity_is_null, "string", "union_screen_record_error_activity_is_null")
    RecordException.featureNotSupport -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_feature_not_support, "string", "union_screen_record_error_feature_not_support")
    RecordException.currentStateNotRecording -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_current_state_not_recording, "string", "union_screen_record_error_current_state_not_recording")
    RecordException.fileSaveError -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_file_save_fail, "string", "union_screen_record_error_file_save_fail")
    RecordException.captureFail -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_capture_fail, "string", "union_screen_record_error_capture_fail")
    RecordException.currentFreeWindowShown -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_window_had_shown, "string", "union_screen_record_error_window_had_shown")
    RecordException.userRejectRecordAudio -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_user_reject_audio, "string", "union_screen_record_error_user_reject_audio")
    RecordException.recordDurationTooShort -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_record_duration_too_short, "string", "union_screen_record_error_record_duration_too_short")
    RecordException.obtainVideoCoverFail -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_obtain_video_cover_fail, "string", "union_screen_record_error_obtain_video_cover_fail")
    else -> ZeusTransformUtils.mapRes(R.string.union_screen_record_error_unknown_error, "string", "union_screen_record_error_unknown_error")
}

/**
 * The receiver may be null and the call still goes ahead. When error is null nothing happens: no
 * lookup and no toast.
 */
fun Context?.showError(error: RecordException?) {
    // The context is wrapped before use. The cast is to a nullable Context, so a null receiver is
    // passed on to the toast as null.
    val context = ZeusTransformUtils.wrapperContextForParams(this, Context::class.java, "jaldalix.plugin.screenrecord") as Context?
    error?.let {
        // The toast is given the resource ID resolved above, not a text string.
        CustomToast.showToast(context, it.getErrorMessageRes())
    }
}
