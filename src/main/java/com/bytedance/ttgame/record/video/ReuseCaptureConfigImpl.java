package com.bytedance.ttgame.record.video;

import android.content.Context;

import com.bytedance.ttgame.record.video.utils.SPUtils;

/**
 * A config that starts at the frame rate and frame interval the previous capture settled on
 * (saved by SPUtils when it ended), as long as that rate is within the one asked for. Otherwise,
 * or at the game's original rate, it is the given config.
 */
public class ReuseCaptureConfigImpl extends DefaultCaptureConfigImpl {

    public ReuseCaptureConfigImpl(Context context, CaptureConfig config) {
        super(config != null ? config.captureQuality() : null, reuse(context, config));
    }

    private static VFrameRate reuse(Context context, CaptureConfig config) {
        VFrameRate asked = config != null ? config.captureVideoFPS() : null;
        if (asked == null || asked.expectCaptureFPS == VFrameRate.GAME_ORIGINAL.expectCaptureFPS) {
            return asked;
        }
        int lastRate = SPUtils.getLastFrameRate(context);
        float lastInterval = SPUtils.getLastFrameInterval(context);
        if (lastRate <= 0 || lastInterval <= 0 || lastRate > asked.expectCaptureFPS) {
            return asked;
        }
        return new VFrameRate(lastRate, asked.upAmplitude, asked.expectGameFps, lastInterval);
    }
}
