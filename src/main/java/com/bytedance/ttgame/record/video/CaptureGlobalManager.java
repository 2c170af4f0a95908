package com.bytedance.ttgame.record.video;

/**
 * State shared by the capture and the encoders of one capture session.
 */
public final class CaptureGlobalManager {
    private static volatile long lastVideoCapturedFramePTS = -1L;

    private CaptureGlobalManager() {
    }

    /** Presentation time (ns) of the last video frame handed to the encoder. */
    public static void recordLastVideoCapturedFramePTS(long ptsNs) {
        lastVideoCapturedFramePTS = ptsNs;
    }

    public static void reset() {
        lastVideoCapturedFramePTS = -1L;
    }
}
