package com.bytedance.ttgame.record.video;

/**
 * The frame rate a capture aims at. FPSMonitor takes a frame only when at least
 * 1000 / (expectCaptureFPS + upAmplitude) ms passed since the last one taken.
 */
public final class VFrameRate {
    /** Capture every frame the game draws; 0 is no rate of its own. */
    public static final VFrameRate GAME_ORIGINAL = new VFrameRate(0, 0f, 0);

    /** Captured frames per second wanted; also the encoder's frame rate. */
    public final int expectCaptureFPS;
    /** Slack in fps added to the wanted rate, so frame jitter does not push the rate below it. */
    public final float upAmplitude;
    /** The game's own frame rate if known (> 0); the dynamic rate keeps the game near it. */
    public final int expectGameFps;
    private final float expectCaptureFrameInterval;

    public VFrameRate(int expectCaptureFPS, float upAmplitude, int expectGameFps) {
        this(expectCaptureFPS, upAmplitude, expectGameFps, -1f);
    }

    VFrameRate(int expectCaptureFPS, float upAmplitude, int expectGameFps,
               float expectCaptureFrameInterval) {
        this.expectCaptureFPS = expectCaptureFPS;
        this.upAmplitude = upAmplitude;
        this.expectGameFps = expectGameFps;
        this.expectCaptureFrameInterval = expectCaptureFrameInterval;
    }

    /** Minimum gap (ms) between captured frames known to give expectCaptureFPS; -1 if none. */
    public float getExpectCaptureFrameInterval() {
        return expectCaptureFrameInterval;
    }

    @Override
    public String toString() {
        return "VFrameRate{fps=" + expectCaptureFPS + ", upAmplitude=" + upAmplitude
                + ", gameFps=" + expectGameFps + ", interval=" + expectCaptureFrameInterval + "}";
    }
}
