package com.bytedance.ttgame.record.video;

import com.bytedance.ttgame.record.video.codec.Quality;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fixed capture config. Missing parts default to {@link Quality#Middle} and
 * {@link VFrameRate#GAME_ORIGINAL}.
 */
public class DefaultCaptureConfigImpl implements CaptureConfig {
    private final Quality quality;
    private final VFrameRate frameRate;

    public DefaultCaptureConfigImpl(Quality quality, VFrameRate frameRate) {
        this.quality = quality != null ? quality : Quality.Middle;
        this.frameRate = frameRate != null ? frameRate : VFrameRate.GAME_ORIGINAL;
    }

    /** A copy of the given config's values; null gives the defaults. */
    public DefaultCaptureConfigImpl(CaptureConfig config) {
        this(config != null ? config.captureQuality() : null,
                config != null ? config.captureVideoFPS() : null);
    }

    @Override
    public Quality captureQuality() {
        return quality;
    }

    @Override
    public VFrameRate captureVideoFPS() {
        return frameRate;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("quality", quality.name());
            json.put("fps", frameRate.expectCaptureFPS);
            json.put("fps_amplitude", (double) frameRate.upAmplitude);
            json.put("game_fps", frameRate.expectGameFps);
            json.put("frame_interval", (double) frameRate.getExpectCaptureFrameInterval());
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
