/* Stand-in for Minecraft's OverlayTexture (cannot be had here): the packed overlay coordinates for "no overlay". */
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    private OverlayTexture() {}

    /** Overlay coordinates (0, 0), packed u | v << 16. */
    public static final int NO_OVERLAY = 0;
}
