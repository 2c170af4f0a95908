// Stand-in for the video player module's service interface
// (com.bytedance.ttgame.tob.optional.player.api.IPlayerService). Type only: the module is not
// installed, so the registry names no implementation.
package com.bytedance.ttgame.tob.optional.player.api;

import android.app.Activity;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;

public interface IPlayerService extends IService {
    void playVideo(Activity activity, String videoName, String videoPath, String editorDir);
}
