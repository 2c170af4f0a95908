/*
 * Carries a failure code, an optional lower-level sub-code and a message for a failed recording
 * request; the constants name codes 1 through 19, and getCode returns whatever the thrower passed.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.api;

/**
 * Why a recording request failed. {@link #getCode()} is one of the constants below; 0 is never a
 * failure code. {@link #getSubCode()} carries a lower-level code where one is known.
 */
public class RecordException extends Exception {
    public static final int featureNotSupport = 1;
    public static final int deviceNotSupport = 2;
    public static final int activityIsNull = 3;
    public static final int currentStateRecording = 4;
    public static final int currentStateNotRecording = 5;
    public static final int recordStrategyNotMatch = 6;
    public static final int currentFreeWindowShown = 7;
    public static final int diskSpaceNotEnough = 8;
    public static final int userRejectMediaProjection = 9;
    public static final int userRejectRecordAudio = 10;
    public static final int userExitGamePage = 11;
    public static final int recordDurationTooShort = 12;
    public static final int recordDurationTooLong = 13;
    public static final int captureFail = 14;
    public static final int mediaEncodeError = 15;
    public static final int fileSaveError = 16;
    public static final int obtainVideoCoverFail = 17;
    public static final int otherSystemError = 18;
    public static final int otherError = 19;

    /**
     * Set once in the constructor; nothing checks that it is one of the constants above.
     */
    private final int code;
    private final int subCode;

    public RecordException(int code, String message) {
        // Without a lower-level code, subCode is 0, which getSubCode then returns.
        this(code, 0, message);
    }

    public RecordException(int code, int subCode, String message) {
        super(message);
        this.code = code;
        this.subCode = subCode;
    }

    public int getCode() {
        return code;
    }

    public int getSubCode() {
        return subCode;
    }

    @Override
    public String toString() {
        // Shows code, subCode and message together so a logged exception carries all three.
        return "RecordException{code=" + code + ", subCode=" + subCode + ", message=" + getMessage() + "}";
    }
}
