// Stand-in for the video editor module's service interface
// (com.bytedance.ttgame.tob.optional.videoeditor.api.IVideoEditorService). Type only: the module is
// not installed, so the registry names no implementation.
package com.bytedance.ttgame.tob.optional.videoeditor.api;

import android.content.Context;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;

public interface IVideoEditorService extends IService {
    /** 0 when the editor entrance is off. */
    int getVideoEntranceConfig();

    void startVideoEditor(Context context, String videoPath, String editorDir, String enterFrom);
}
