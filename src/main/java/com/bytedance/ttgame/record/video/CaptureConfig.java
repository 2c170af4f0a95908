package com.bytedance.ttgame.record.video;

import com.bytedance.ttgame.record.video.codec.Quality;

import org.json.JSONObject;

/**
 * What a capture is asked for: the picture size (quality) and the frame rate.
 */
public interface CaptureConfig {
    Quality captureQuality();

    VFrameRate captureVideoFPS();

    JSONObject toJSONObject();
}
