package com.bytedance.ttgame.record.video.codec;

import com.bytedance.ttgame.record.video.UlienEvent;

/**
 * An event of the video recording side (encoder, muxer), posted on the EventBus and handed to the
 * recorder's listener. {@link #data} carries the event's value as text.
 */
public class UlienRecordEvent extends UlienEvent {
    /** The video encoder drained its end of stream and was released; data = the output file. */
    public static final int VIDEO_ENCODE_END = 4;
    /** The first frame was drawn into the encoder; data = its capture time (elapsed ns). */
    public static final int FIRST_FRAME = 5;
    /** The video result is complete and goes to the listener; data = the outcome as JSON. */
    public static final int RESULT_READY = 200;

    public String data;

    public UlienRecordEvent(int code) {
        super(code);
    }

    public static UlienRecordEvent create(int code) {
        return new UlienRecordEvent(code);
    }

    public static String code2desc(int code) {
        switch (code) {
            case VIDEO_ENCODE_END:
                return "video encoding finished";
            case FIRST_FRAME:
                return "first video frame recorded";
            case RESULT_READY:
                return "video record result ready";
            default:
                return "record event " + code;
        }
    }

    @Override
    public String toString() {
        return "UlienRecordEvent{code=" + code + ", desc=" + code2desc(code) + ", data=" + data + "}";
    }
}
