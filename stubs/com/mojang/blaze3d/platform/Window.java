/* Stand-in for Minecraft's Window (cannot be had here): the game window, a fixed 854x480 frame at GUI scale 2; nothing is shown. */
package com.mojang.blaze3d.platform;

public final class Window {
    private final long handle;
    private final int width, height, guiScale;

    public Window(long handle, int width, int height, int guiScale) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public long handle() { return handle; }
    /** The frame in pixels. */
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /** The window in screen pixels, which mouse positions are given in; the same as the frame here. */
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    /** The frame in GUI units: pixels divided by the GUI scale. */
    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }
    public int getGuiScale() { return guiScale; }
}
