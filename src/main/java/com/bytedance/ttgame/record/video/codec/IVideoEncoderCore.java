package com.bytedance.ttgame.record.video.codec;

import android.view.Surface;

import java.io.IOException;

import jaldalix.optional.screenrecord.MuxerWrapper;

/**
 * An H.264 video encoder fed through an input Surface: frames drawn into the surface are encoded
 * and their samples written into a MuxerWrapper.
 */
public interface IVideoEncoderCore {

    /**
     * Creates and starts the encoder. fps 0 or less (a capture at the game's own rate) encodes at
     * 30 fps nominal; the real timing comes from each frame's presentation time.
     */
    static IVideoEncoderCore create(MuxerWrapper muxer, Quality quality, int width, int height,
                                    int fps) throws IOException {
        return new VideoEncoderCore(muxer, quality, width, height, fps);
    }

    /** The surface to draw frames into (through an EGL window surface). */
    Surface getInputSurface();

    /**
     * Writes every encoded sample that is ready into the muxer. With endOfStream, the input ends
     * first, the encoder is drained to its end, released, and the end is posted as
     * {@link UlienRecordEvent#VIDEO_ENCODE_END}; later calls do nothing.
     */
    void drainEncoder(boolean endOfStream);
}
