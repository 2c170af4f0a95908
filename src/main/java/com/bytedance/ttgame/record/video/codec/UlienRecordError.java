package com.bytedance.ttgame.record.video.codec;

import com.bytedance.ttgame.record.video.UlienError;

/**
 * An error of the video recording side (EGL, renderer program, encoder, muxer, output file),
 * posted on the EventBus and handed to the recorder's listener.
 */
public class UlienRecordError extends UlienError {
    /** The encoding thread could not create its EGL context shared with the game's. */
    public static final int EGL_INIT_FAILED = 101;
    /** The program drawing captured frames into the encoder did not build. */
    public static final int PROGRAM_INVALID = 102;
    /** The video encoder failed to be set up, or failed while encoding or draining. */
    public static final int ENCODE_FAILED = 304;
    /** The muxer for the output file could not be created. */
    public static final int CREATE_MUXER_FAILED = 306;
    /** Stopping or releasing the muxer failed. */
    public static final int RELEASE_MUXER_FAILED = 307;
    /** The output path is empty, its folder cannot be made, or the file already exists. */
    public static final int INVALID_FILE_PATH = 500;

    public UlienRecordError(int code, String message) {
        super(code, message);
    }

    public static UlienRecordError create(int code) {
        return new UlienRecordError(code, code2desc(code));
    }

    public static String code2desc(int code) {
        switch (code) {
            case EGL_INIT_FAILED:
                return "create shared EGL context failed";
            case PROGRAM_INVALID:
                return "frame rendering program invalid";
            case ENCODE_FAILED:
                return "video encoding failed";
            case CREATE_MUXER_FAILED:
                return "create muxer failed";
            case RELEASE_MUXER_FAILED:
                return "release muxer failed";
            case INVALID_FILE_PATH:
                return "invalid file path, or file exists";
            default:
                return "record error " + code;
        }
    }
}
