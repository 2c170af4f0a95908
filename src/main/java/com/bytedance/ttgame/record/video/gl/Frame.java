package com.bytedance.ttgame.record.video.gl;

/**
 * A captured frame handed to the encoding thread: its size and the screen rotation it was taken
 * at. Subclasses say where the pixels are (TextureFrame: a GL texture).
 */
public abstract class Frame {
    public int width;
    public int height;
    public int rotation;
}
