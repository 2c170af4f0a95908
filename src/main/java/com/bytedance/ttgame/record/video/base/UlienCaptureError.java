package com.bytedance.ttgame.record.video.base;

import com.bytedance.ttgame.record.video.UlienError;

/**
 * Errors of the capture side, posted on the EventBus; any of them stops the capture.
 */
public class UlienCaptureError extends UlienError {

    public UlienCaptureError(int code, String message) {
        super(code, message);
    }

    public static UlienCaptureError create(int code) {
        return new UlienCaptureError(code, code2desc(code));
    }

    public static UlienCaptureError create(int code, String message) {
        return new UlienCaptureError(code, message);
    }

    public static String code2desc(int code) {
        switch (code) {
            case 101:
                return "capture init failed";
            case 103:
                return "OpenGL ES version below 3.0";
            case 105:
                return "capture frame failed";
            case 106:
                return "no frame captured within the first-frame timeout";
            case 107:
                return "game frame rate too low to keep capturing";
            default:
                return "capture error " + code;
        }
    }
}
