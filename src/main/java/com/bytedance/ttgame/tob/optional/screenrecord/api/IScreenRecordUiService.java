package com.bytedance.ttgame.tob.optional.screenrecord.api;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;

/**
 * Opens the plug-in's own pages over the game.
 */
public interface IScreenRecordUiService extends IService {
    void openRecordSettingPage(RecordCallback<Boolean> callback);

    void openVideosPage(RecordCallback<Boolean> callback);
}
