package com.bytedance.ttgame.record.video;

/**
 * An event of the capture SDK, delivered to {@link GameCapture.Listener#onEvent}. Subclasses
 * (capture, record, audio events) carry their own extra data.
 */
public class UlienEvent {
    public int code;

    public UlienEvent(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + "}";
    }
}
