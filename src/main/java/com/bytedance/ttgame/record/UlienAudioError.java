package com.bytedance.ttgame.record;

import com.bytedance.ttgame.record.video.UlienError;

/**
 * Errors of the audio side: the audio hook refusing to start, or an encoder error (130005
 * prepare failed, 130010 the encoder thread failed).
 */
public class UlienAudioError extends UlienError {

    public UlienAudioError(int code, String message) {
        super(code, message);
    }
}
