package com.bytedance.ttgame.record.video;

/**
 * An error of the capture SDK, delivered to {@link GameCapture.Listener#onError}. Subclasses
 * (capture, record, audio errors) keep their own code tables.
 */
public class UlienError {
    public int code;
    public String message;

    public UlienError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", message=" + message + "}";
    }
}
