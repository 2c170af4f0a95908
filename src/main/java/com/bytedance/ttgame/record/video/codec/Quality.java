package com.bytedance.ttgame.record.video.codec;

import android.graphics.Point;

/**
 * Picture quality of a capture, given as the length of the video's shorter side; the same levels
 * as the system capture (360, 540, 720).
 */
public enum Quality {
    Low(360),
    Middle(540),
    High(720);

    private final int shortSide;

    Quality(int shortSide) {
        this.shortSide = shortSide;
    }

    /**
     * The capture size for a surface size: scaled so the shorter side is at most this quality's
     * side, keeping the aspect ratio, never enlarged, both sides even (the encoder needs it).
     * For example High turns 2560x1440 into 1280x720 and leaves 1280x720 as it is.
     */
    public Point getIdealSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return new Point(Math.max(width, 0), Math.max(height, 0));
        }
        int minSide = Math.min(width, height);
        double scale = minSide > shortSide ? (double) shortSide / minSide : 1.0;
        int w = (int) Math.round(width * scale) & ~1;
        int h = (int) Math.round(height * scale) & ~1;
        return new Point(Math.max(w, 2), Math.max(h, 2));
    }
}
