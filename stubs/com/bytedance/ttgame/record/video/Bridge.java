// Stand-in for the bridge to the game engine's native render hook (a renderer is not rebuilt):
// it arms and disarms capture, reports status and the renderer type (GLES), and hands the game's
// frames to GameCapture when the host calls onGameFrame on its render thread after drawing a frame.
package com.bytedance.ttgame.record.video;

public final class Bridge {
    private static volatile boolean armed;

    private Bridge() {
    }

    /** Arms capture: from now on the game's frames go to GameCapture. */
    public static boolean start(CaptureConfig config) {
        armed = true;
        return true;
    }

    /** Disarms capture. */
    public static void stop(int reason) {
        armed = false;
    }

    /** The hook's own failure code, 0 if none; the stand-in hook has no failure of its own. */
    public static int checkVideoCaptureStatus() {
        return 0;
    }

    public static void nativeCheckGameRendererType(GameTypeCallBack callBack) {
        if (callBack != null) {
            callBack.onRendererType(RendererType.GLES);
        }
    }

    /**
     * The game drew a frame of the given size into the current GL framebuffer (call on the render
     * thread, with its GL context current). Handed to GameCapture while armed.
     *
     * @return true if the frame went to GameCapture
     */
    public static boolean onGameFrame(int width, int height) {
        GameCapture capture = GameCapture.inst();
        if (!armed || capture == null) {
            return false;
        }
        capture.onTextureFrame(RendererType.GLES, true, false, 0, width, height, 0);
        return true;
    }
}
