package com.bytedance.ttgame.record.video;

import com.bytedance.ttgame.record.video.codec.UlienRecordError;
import com.bytedance.ttgame.record.video.codec.UlienRecordEvent;

import org.json.JSONException;
import org.json.JSONObject;

import jaldalix.optional.screenrecord.EventBus;

/**
 * The outcome of the video side of one recording, built from the record events and errors that
 * GLRecorder feeds it. Event 5 (first frame encoded) marks that video was written, event 4 (video
 * encoding ended, data = output file) makes it over. The first error decides the result code.
 * Once over, {@link #checkCallBackResult} posts event 200 once, which hands the result on.
 */
public class RecordResult {
    /** Result code before the result is over. */
    public static final int CODE_NOT_OVER = Integer.MIN_VALUE;
    /** Result code of an over recording that wrote no frame and reported no error. */
    public static final int CODE_NO_FRAME = -1;

    private boolean frameRecorded;
    private boolean over;
    private boolean callbackPosted;
    private String mainFilePath;
    private UlienRecordError error;
    private long durationUs;
    private long writtenBytes;

    public RecordResult() {
    }

    public synchronized void recordCaptureEventResult(int code, String data) {
        switch (code) {
            case UlienRecordEvent.FIRST_FRAME:
                frameRecorded = true;
                break;
            case UlienRecordEvent.VIDEO_ENCODE_END:
                over = true;
                if (data != null && !data.isEmpty()) {
                    mainFilePath = data;
                }
                break;
            default:
                break;
        }
    }

    /** Keeps the first error; later ones are follow-ups of it. */
    public synchronized void recordError(UlienRecordError error) {
        if (error != null && this.error == null) {
            this.error = error;
        }
    }

    /**
     * Keeps the track figures the caller knows (0 = unknown), and once the result is over, or
     * when forced, posts event 200 (once) with the outcome.
     */
    public void checkCallBackResult(boolean force, long durationUs, long writtenBytes) {
        UlienRecordEvent event;
        synchronized (this) {
            if (durationUs > 0) {
                this.durationUs = durationUs;
            }
            if (writtenBytes > 0) {
                this.writtenBytes = writtenBytes;
            }
            if (callbackPosted || !(over || force)) {
                return;
            }
            callbackPosted = true;
            over = true;
            event = UlienRecordEvent.create(UlienRecordEvent.RESULT_READY);
            event.data = toJSONObject().toString();
        }
        EventBus.getInstance().post(event);
    }

    public synchronized boolean isOver() {
        return over;
    }

    /** Over, no error, at least one frame written and an output file. */
    public synchronized boolean isSuccess() {
        return over && error == null && frameRecorded && mainFilePath != null;
    }

    public synchronized String getMainFilePath() {
        return mainFilePath;
    }

    /** 0 on success, the first error's code, {@link #CODE_NO_FRAME}, or {@link #CODE_NOT_OVER}. */
    public synchronized int getResultCode() {
        if (!over) {
            return CODE_NOT_OVER;
        }
        if (error != null) {
            return error.code;
        }
        return isSuccess() ? 0 : CODE_NO_FRAME;
    }

    public synchronized long getDurationUs() {
        return durationUs;
    }

    public synchronized long getWrittenBytes() {
        return writtenBytes;
    }

    private JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("result", getResultCode());
            json.put("path", mainFilePath);
            json.put("duration_us", durationUs);
            json.put("written_bytes", writtenBytes);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public String toString() {
        return "RecordResult" + toJSONObject();
    }
}
