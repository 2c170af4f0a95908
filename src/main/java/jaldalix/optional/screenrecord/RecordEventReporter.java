/*
 * Sends screen-recording analytics events through the host's core data service. Each static method
 * looks up ICoreDataService anew with ServiceManager, checks it through
 * ZeusTransformUtils.preCheckCast with the plugin name "jaldalix.plugin.screenrecord", and builds a
 * fresh JSONObject from its arguments plus the current user id. It then calls sendLog with one of
 * the event-name constants. The constants hold three kinds of string: event names, JSON field
 * keys, and field values. No state is shared between calls, and no call order is required. A
 * JSONException only prints a stack trace, so the event is dropped and the caller never learns of
 * it.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.volcengine.zeus.transform.ZeusTransformUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordEventReporter {

    /**
     * Event-name constants like this one are the first argument of sendLog. Changing a value
     * changes the event name that every receiver of the log sees, not just a label in this class.
     */
    public static final String publishSdkPageShow = "publish_sdk_page_show";

    /**
     * 出码功能 埋点上报
     */
    public static final String recordButtonShow = "record_button_show";
    public static final String recordButtonClick = "record_button_click";
    /** 出码功能权限弹窗结果 */
    public static final String recordRequestResult = "record_request_result";
    /**
     * Lower-case outcome strings that a caller can pass as a status or result argument.
     */
    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";
    /** 录制浮球button点击事件 */
    public static final String recordPopballClick = "record_popball_click";
    /** 录制结果上报 */
    public static final String recordPopballResult = "record_popball_result";
    /** 点击播放录制的视频 */
    public static final String recordedVideoPlay = "recorded_video_play";
    /**
     * Event name sent by reportMyVideoButtonClick.
     */
    public static final String myVideoButtonClick = "my_video_button_click";

    /**
     * 智能出码
     * 智能出码通知部分上报
     */
    /** 智能出码通知栏展示 */
    public static final String autoVideoNoticeShow = "auto_video_notice_show";
    /**
     * Sent by reportAutoVideoNoticeClick with the same payload shape as the notice-show event.
     */
    public static final String autoVideoNoticeClick = "auto_video_notice_click";

    /** 视频编辑页按钮展示 */
    public static final String editButtonShow = "edit_button_show";
    /** 视频编辑按钮点击 */
    public static final String editButtonClick = "edit_button_click";

    // 出码信息
    public static final String pageNameKey = "page_name";
    /**
     * The *Key constants are JSON field names. Several methods share one key, so a key's value
     * decides the field name in every event that uses it.
     */
    public static final String enterFromKey = "enter_from";
    public static final String videoAmountKey = "video_amount";
    public static final String userIdKey = "user_id";
    /**
     * Under this key, reportRecordButtonShow and reportRecordButtonClick record the kind of
     * recording, for example valueAutoRecorded or valueVideoEdit.
     */
    public static final String typeKey = "type";
    // 自动出码过程
    public static final String valueAutoRecorded = "auto_recorded"; // 自动录制
    public static final String valueVideoEdit = "video_edit"; // 视频编辑
    public static final String valueVideoCheck = "video_check";  // 视频检查
    public static final String valueSave = "save"; // 保存
    /**
     * These two keys are written only by reportRecordRequestResult, which stores the capture type
     * that was asked for next to the one actually used.
     */
    public static final String requestCaptureTypeKey = "request_capture_type";
    public static final String captureTypeKey = "capture_type";

    // 浮球点击
    public static final String fromStatusKey = "from_status";
    /**
     * fromStatus and toStatus describe a state change, one before and one after, in both button
     * clicks and floating-ball clicks.
     */
    public static final String toStatusKey = "to_status";
    // 录制结果上报
    public static final String resultKey = "result";
    // 视频长度
    public static final String durationKey = "duration";
    // 录制弹窗返回码
    public static final String reasonKey = "reason";
    /**
     * reportRecordRequestResult writes reason and sub_code as JSON numbers. reportPopballResult
     * writes a String error message under the same reason key, so a reader of reason must accept
     * either type.
     */
    public static final String subCodeKey = "sub_code";

    // 点击录制的视频
    public static final String videoNameKey = "video_name";
    // 是否第一次弹窗
    public static final String ifFirstNoticeKey = "if_first_notice";
    // 视频编辑页编辑按钮点击
    public static final String fromVideoNameKey = "from_video_name";
    /** 出码中心 */
    public static final String recordSetting = "record_setting";
    /** 视频管理页list */
    public static final String videoManageList = "video_manage_list";

    /** 开关 */
    public static final String modeMain = "main"; // 主开关
    /**
     * Mode values that callers can pass as the type argument of the button events.
     */
    public static final String modeFree = "free"; // 自由模式
    /** 视频质量：高清 */
    public static final String qualityHighDefinition = "high_definition";
    /** 智能出码*/
    public static final String modeAuto = "auto";
    /** 开关设置：开启、关闭、取消 */
    public static final String valueOn = "on";
    /**
     * Values for the status, fromStatus and toStatus arguments. For example, a user turning a
     * switch on gives fromStatus valueOff and toStatus valueOn.
     */
    public static final String valueOff = "off";
    public static final String valueCancel = "cancel";
    public static final String valueAdmit = "admit";
    public static final String valueMemory = "memory";
    public static final String valueCover = "cover";
    public static final String valueTime = "time";
    public static final String valueOther = "other";
    public static final String valueGameResult = "game_result";
    /** 客户端参数名，对应于开/关 、error/success */
    public static final String statusKey = "status";

    /**
     * amount is written as a JSON number under video_amount. pageName and enterFrom go in as
     * given.
     */
    public static void reportPublishPageShow(String pageName, String enterFrom, int amount) {
        // The service is fetched on every call rather than cached, so each event uses whatever
        // service ServiceManager returns at that moment.
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        // Only JSON building and sendLog are inside the try. A JSONException abandons the whole
        // event, and nothing is rethrown or returned.
        try {
            JSONObject json = new JSONObject();
            json.put(pageNameKey, pageName);
            json.put(enterFromKey, enterFrom);
            json.put(videoAmountKey, amount);
            // The user id is read at send time, so an event carries the id current when it is
            // reported, not when the user acted.
            json.put(userIdKey, dataService.getUserId());
            dataService.sendLog(publishSdkPageShow, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reports that a record switch was shown, with its current status, for example valueOn or
     * valueOff.
     */
    public static void reportRecordButtonShow(String pageName, String enterFrom, String type, String status) {
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject json = new JSONObject();
            json.put(pageNameKey, pageName); // 页面名称
            json.put(enterFromKey, enterFrom); // 进入来源
            json.put(typeKey, type); // 出码类型：自动录制、视频剪辑
            json.put(statusKey, status); // 客户端参数名，对应于开/关
            json.put(userIdKey, dataService.getUserId());
            dataService.sendLog(recordButtonShow, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Unlike the show event, the click event carries the switch state before and after the click
     * instead of one status.
     */
    public static void reportRecordButtonClick(String pageName, String enterFrom, String type, String fromStatus, String toStatus) {
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject json = new JSONObject();
            json.put(pageNameKey, pageName); // 页面名称
            json.put(enterFromKey, enterFrom); // 进入来源
            json.put(typeKey, type); // 出码类型：自动录制、视频剪辑
            json.put(fromStatusKey, fromStatus); // 客户端参数名，对应于开/关/cancel/admit
            json.put(toStatusKey, toStatus);
            json.put(userIdKey, dataService.getUserId());
            dataService.sendLog(recordButtonClick, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The parameter order differs from the field order in the JSON, so callers must match
     * arguments by position in this signature. reason, subCode and duration go in as JSON numbers.
     */
    public static void reportRecordRequestResult(String type, String requestCaptureType, String captureType, String status, int reason, int subCode, long duration) {
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject json = new JSONObject();
            json.put(typeKey, type);
            json.put(statusKey, status);
            // The same status string is written twice, under status and under result. A payload
            // with status "fail" therefore also has result "fail".
            json.put(resultKey, status);
            json.put(reasonKey, reason);
            json.put(subCodeKey, subCode);
            json.put(durationKey, duration);
            json.put(userIdKey, dataService.getUserId());
            json.put(requestCaptureTypeKey, requestCaptureType);
            json.put(captureTypeKey, captureType);
            dataService.sendLog(recordRequestResult, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Smallest payload among the page events: only the page name, the entry source and the user
     * id.
     */
    public static void reportMyVideoButtonClick(String pageName, String enterFrom) {
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject json = new JSONObject();
            json.put(pageNameKey, pageName); // 页面名称
            json.put(enterFromKey, enterFrom); // 进入来源
            json.put(userIdKey, dataService.getUserId());
            dataService.sendLog(myVideoButtonClick, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Floating-ball click, with no page or entry fields, only the two states and the user id.
     */
    public static void reportPopballClick(String fromStatus, String toStatus) {
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject json = new JSONObject();
            json.put(fromStatusKey, fromStatus); // 禁用/可录制
            json.put(toStatusKey, toStatus); // 开始录制/停止录制
            json.put(userIdKey, dataService.getUserId());
            dataService.sendLog(recordPopballClick, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reports the outcome of a floating-ball recording, with its duration and an error message.
     */
    public static void reportPopballResult(String result, long duration, String errMsg) {
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject json = new JSONObject();
            json.put(resultKey, result); // 结果
            // The duration is stored as text here, so 15000 becomes "15000", whereas
            // reportRecordRequestResult stores its duration as a number.
            json.put(durationKey, String.valueOf(duration)); // 视频时长
            // errMsg goes under the reason key, so a message string shares that field with the
            // integer reason codes of reportRecordRequestResult.
            json.put(reasonKey, errMsg);
            json.put(userIdKey, dataService.getUserId());
            dataService.sendLog(recordPopballResult, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 点击播放录制的视频
     * 参数：视频名称
     */
    public static void reportRecordedVideoPlay(String videoName) {
        // Only the video name and user id are sent, so the event does not say which page started
        // playback.
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject json = new JSONObject();
            json.put(videoNameKey, videoName);
            json.put(userIdKey, dataService.getUserId());
            dataService.sendLog(recordedVideoPlay, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知栏弹窗展示事件
     */
    public static void reportAutoVideoNoticeShow(String pageName, String type, String ifFirstNotice) {
        // Notice show and notice click build identical payloads and differ only in the event name
        // passed to sendLog.
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject json = new JSONObject();
            json.put(pageNameKey, pageName);
            json.put(typeKey, type);
            json.put(ifFirstNoticeKey, ifFirstNotice);
            json.put(userIdKey, dataService.getUserId());
            // ifFirstNotice is passed through as a String, not a boolean, so the sent value is
            // whatever text the caller supplies.
            dataService.sendLog(autoVideoNoticeShow, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知栏弹窗点击事件
     */
    public static void reportAutoVideoNoticeClick(String pageName, String type, String ifFirstNotice) {
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject json = new JSONObject();
            json.put(pageNameKey, pageName);
            json.put(typeKey, type);
            json.put(ifFirstNoticeKey, ifFirstNotice);
            json.put(userIdKey, dataService.getUserId());
            dataService.sendLog(autoVideoNoticeClick, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 视频编辑页 编辑图标 展示事件
     */
    public static void reportEditButtonShow(String pageName, String fromVideoName) {
        // Edit-button show and click share this payload shape: page name, source video name and
        // user id.
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject json = new JSONObject();
            json.put(pageNameKey, pageName);
            json.put(fromVideoNameKey, fromVideoName);
            json.put(userIdKey, dataService.getUserId());
            dataService.sendLog(editButtonShow, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 视频编辑页 编辑图标 点击事件
     */
    public static void reportEditButtonClick(String pageName, String fromVideoName) {
        ICoreDataService dataService = (ICoreDataService) ZeusTransformUtils.preCheckCast(ServiceManager.getService(ICoreDataService.class), ICoreDataService.class, "jaldalix.plugin.screenrecord");
        try {
            JSONObject json = new JSONObject();
            json.put(pageNameKey, pageName);
            json.put(fromVideoNameKey, fromVideoName);
            json.put(userIdKey, dataService.getUserId());
            // Same fields as reportEditButtonShow, sent under the click event name.
            dataService.sendLog(editButtonClick, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
