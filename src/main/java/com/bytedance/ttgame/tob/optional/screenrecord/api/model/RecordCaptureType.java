package com.bytedance.ttgame.tob.optional.screenrecord.api.model;

/**
 * How the screen is captured: through the system screen capture (MediaProjection) or through the
 * game engine's render hook (falling back to the system capture where the hook fails).
 */
public enum RecordCaptureType {
    AndroidScreenCapture,
    GameEngineCapture
}
