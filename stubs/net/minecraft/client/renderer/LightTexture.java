/* Stand-in for Minecraft's LightTexture (cannot be had here): the packed light value for full brightness. */
package net.minecraft.client.renderer;

public final class LightTexture {
    private LightTexture() {}

    /** Full block and sky light: the packed value the mod itself writes out as 0xF000F0. */
    public static final int FULL_BRIGHT = 0xF000F0;
}
