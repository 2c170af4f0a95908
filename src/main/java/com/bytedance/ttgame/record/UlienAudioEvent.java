package com.bytedance.ttgame.record;

import com.bytedance.ttgame.record.video.UlienEvent;

/**
 * Events of the audio side. Codes: 130001 audio record started (extra: output path), 130002
 * first audio fed to the encoder.
 */
public class UlienAudioEvent extends UlienEvent {
    public Object extra;

    public UlienAudioEvent(int code, Object extra) {
        super(code);
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "UlienAudioEvent{code=" + code + ", extra=" + extra + "}";
    }
}
