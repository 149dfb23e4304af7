/* Stand-in for Mojang's NativeImage (cannot be had here): an image of packed ABGR pixels in memory. */
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean zeroed) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public void setPixelABGR(int x, int y, int abgr) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("pixel " + x + "," + y + " outside " + width + "x" + height);
        pixels[y * width + x] = abgr;
    }
}
