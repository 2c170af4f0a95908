package com.bytedance.ttgame.record.video;

/**
 * The game's renderer and the call the render hook captures frames at.
 */
public final class RendererType {
    public static final RendererType GLES = new RendererType("gles", "eglSwapBuffers");
    public static final RendererType VULKAN = new RendererType("vulkan", "vkQueuePresentKHR");

    public final String name;
    public final String point;

    private RendererType(String name, String point) {
        this.name = name;
        this.point = point;
    }

    @Override
    public String toString() {
        return name;
    }
}
