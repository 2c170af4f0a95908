/*
 * Starts the consent activity from a fragment and turns its activity result into a single
 * RecordCallback answer: MediaProjectData on RESULT_OK, userRejectMediaProjection otherwise.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.api.internal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordException;

/**
 * Headless fragment that launches the system screen-capture consent screen and reports the
 * answer: the consent data on RESULT_OK, userRejectMediaProjection otherwise.
 */
public class PermissionFragment extends Fragment {
    private static final int CODE_MEDIA_PROJECTION = 1002;

    private RecordCallback<MediaProjectData> callback;

    public void requestMediaProjection(Intent intent, RecordCallback<MediaProjectData> callback) {
        // Only the latest request's callback is kept.
        this.callback = callback;
        startActivityForResult(intent, CODE_MEDIA_PROJECTION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or arriving with no pending callback, are ignored.
        if (requestCode != CODE_MEDIA_PROJECTION || callback == null) {
            return;
        }
        RecordCallback<MediaProjectData> current = callback;
        // Cleared before the call so each request is answered at most once, and a new request made
        // from inside the callback keeps its own callback.
        callback = null;
        // Any other result, including a cancelled screen, reports userRejectMediaProjection and
        // drops the returned data.
        if (resultCode == Activity.RESULT_OK) {
            current.onResult(new MediaProjectData(requestCode, resultCode, data), null);
        } else {
            current.onResult(null, new RecordException(RecordException.userRejectMediaProjection,
                    "can't use MediaProjection"));
        }
    }
}
