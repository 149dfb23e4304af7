/* Stand-in for Minecraft's ARGB (cannot be had here): packs colour channels into an 0xAARRGGBB int. */
package net.minecraft.util;

import org.joml.Vector3f;

public final class ARGB {
    private ARGB() {}

    /** Channels from 0 to 1, alpha first. */
    public static int colorFromFloat(float alpha, float red, float green, float blue) {
        return channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }
    /** An opaque colour from x, y, z as red, green, blue in 0..1. */
    public static int colorFromVector3f(Vector3f rgb) { return colorFromFloat(1f, rgb.x, rgb.y, rgb.z); }

    private static int channel(float v) { return Math.round(Math.max(0f, Math.min(1f, v)) * 255f); }
}
