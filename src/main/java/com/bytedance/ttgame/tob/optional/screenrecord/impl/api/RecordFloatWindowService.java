/*
 * Manages two overlays on an activity: the record bubble, which answers the recording result
 * through its callback, and the save window for a finished result.
 */
package com.bytedance.ttgame.tob.optional.screenrecord.impl.api;

import android.app.Activity;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordCallback;
import com.bytedance.ttgame.tob.optional.screenrecord.api.RecordResult;

/**
 * The free-record bubble and the result (save) window shown over the game.
 */
public interface RecordFloatWindowService extends IService {
    void showRecordBubble(Activity activity, RecordCallback<RecordResult> callback);

    void hideRecordBubble();

    boolean isBubbleShown();

    /**
     * The margins place the save window from the bottom and end edges.
     */
    void showSaveWindow(Activity activity, RecordResult result, int marginBottom, int marginEnd);

    void hideSaveWindow();
}
