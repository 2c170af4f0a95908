/*
 * Holds the request code, result code and result Intent of one consent request as received, so the
 * three travel together to getMediaProjection; every field is final.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.api.internal;

import android.content.Intent;

/**
 * The user's answer to the screen-capture consent request, as handed to
 * MediaProjectionManager.getMediaProjection(resultCode, intent).
 */
public class MediaProjectData {
    private final int requestCode;
    private final int resultCode;
    /**
     * Stored as the reference the caller passed, with no copy made.
     */
    private final Intent intent;

    public MediaProjectData(int requestCode, int resultCode, Intent intent) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.intent = intent;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getIntent() {
        return intent;
    }

    @Override
    public String toString() {
        return "MediaProjectData(requestCode=" + requestCode + ", resultCode=" + resultCode + ", intent=" + intent + ")";
    }
}
