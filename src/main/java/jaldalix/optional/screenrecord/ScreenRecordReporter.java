/*
 * Static helpers for the result overlay's analytics events. Shows and video events go to
 * RecordEventReporter, with a null second argument or the video's name. A click builds its JSON
 * here from RecordEventReporter's keys plus the current user id, then sends it through the
 * ICoreDataService that ServiceManager returns.
 */
package jaldalix.optional.screenrecord;

import com.bytedance.ttgame.tob.common.host.base.api.core.ICoreDataService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.bytedance.ttgame.tob.optional.screenrecord.api.model.Video;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events of the result overlay. Shows and video events go through RecordEventReporter; a click
 * carries one status, so it is sent here through the same host sendLog.
 */
public class ScreenRecordReporter {

    public static void reportShow(String page, String type, String status) {
        RecordEventReporter.reportRecordButtonShow(page, null, type, status);
    }

    public static void reportClick(String page, String type, String status) {
        // The data service is looked up again on every click, and it supplies both the user id and
        // sendLog.
        ICoreDataService dataService = ServiceManager.getService(ICoreDataService.class);
        try {
            JSONObject json = new JSONObject();
            json.put(RecordEventReporter.pageNameKey, page);
            json.put(RecordEventReporter.typeKey, type);
            json.put(RecordEventReporter.statusKey, status);
            json.put(RecordEventReporter.userIdKey, dataService.getUserId());
            dataService.sendLog(RecordEventReporter.recordButtonClick, json);
        } catch (JSONException e) {
            // On a JSONException the click event is never sent; only the stack trace is printed.
            e.printStackTrace();
        }
    }

    public static void reportVideoShow(String page, Video video) {
        // A null video is reported with a null name instead of throwing.
        RecordEventReporter.reportEditButtonShow(page, video == null ? null : video.getVideoName());
    }

    public static void reportVideoClick(String page, Video video) {
        RecordEventReporter.reportEditButtonClick(page, video == null ? null : video.getVideoName());
    }
}
