package com.bytedance.ttgame.tob.optional.screenrecord.api.model;

/**
 * Video quality; the shorter video side is 360, 540 or 720 pixels.
 */
public enum RecordQuality {
    LOW,
    MEDIUM,
    HIGH
}
