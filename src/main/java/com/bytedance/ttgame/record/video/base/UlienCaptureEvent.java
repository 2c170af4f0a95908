package com.bytedance.ttgame.record.video.base;

import com.bytedance.ttgame.record.video.UlienEvent;

/**
 * Events of the capture side, posted on the EventBus. Codes: 0 capture started (data: render
 * thread id), 1 capture ended (data: render thread id, describe: JSON with the settled frame
 * rate), 9 capture statistics (data: JSON with capture_fps and game_fps), 11 capture requested
 * (the render hook is armed).
 */
public class UlienCaptureEvent extends UlienEvent {
    public String data;
    public String describe;

    public UlienCaptureEvent(int code) {
        super(code);
    }

    public static UlienCaptureEvent create(int code) {
        return new UlienCaptureEvent(code);
    }

    @Override
    public String toString() {
        return "UlienCaptureEvent{code=" + code + ", data=" + data + ", describe=" + describe + "}";
    }
}
