package com.bytedance.ttgame.record.video;

/**
 * Told which renderer the game draws with, as the render hook reports it.
 */
public interface GameTypeCallBack {
    void onRendererType(RendererType rendererType);
}
