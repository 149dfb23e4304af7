/*
 * Names fixed rectangles of one texture sheet, so that renderers can draw parts of it by region,
 * and binds that sheet before drawing. Single regions are written out directly. The animated sets
 * FLAME, SMOKE, INK and SLASH are evenly stepped frames built by region, and SOLID is shared with
 * GateAtlas rather than defined here.
 */
package net.synenor.client;

import net.synenor.client.compat.SyneNorGeometry;
import net.minecraft.resources.Identifier;

/**
 * The rectangle map of blue_red.png.
 */
final class BlueRedAtlas {
    private BlueRedAtlas() {}

    static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("synenor", "textures/vfx/blue_red.png");

    static final GateAtlas.Region GLOW = new GateAtlas.Region(0, 0, 128, 128);
    static final GateAtlas.Region STAR = new GateAtlas.Region(128, 0, 128, 128);
    static final GateAtlas.Region BUBBLE = new GateAtlas.Region(256, 0, 64, 64);
    static final GateAtlas.Region LIGHT = new GateAtlas.Region(320, 0, 64, 64);
    static final GateAtlas.Region SHOCK = new GateAtlas.Region(384, 0, 128, 128);
    static final GateAtlas.Region SURFACE = new GateAtlas.Region(0, 512, 512, 256);
    static final GateAtlas.Region RAYS = new GateAtlas.Region(512, 768, 256, 256);
    /** The shared solid region of {@link GateAtlas}. */
    static final GateAtlas.Region SOLID = GateAtlas.SOLID;
    static final GateAtlas.Region[] FLAME = region(4, 512, 0, 128, 256, 128, 0);
    static final GateAtlas.Region[] SMOKE = region(4, 0, 256, 248, 248, 256, 0);
    static final GateAtlas.Region[] INK = region(4, 512, 512, 512, 64, 0, 64);
    static final GateAtlas.Region[] SLASH = region(2, 0, 768, 512, 64, 0, 64);

    /** n regions of w x h, each shifted by (dx, dy) from the previous one. */
    private static GateAtlas.Region[] region(
            int n, int sx, int sy, int w, int h, int dx, int dy) {
        GateAtlas.Region[] r = new GateAtlas.Region[n];
        // Frame i starts at (sx + i·dx, sy + i·dy). FLAME steps right by 128 from x 512, giving
        // 512, 640, 768 and 896, while INK steps down by 64 from y 512, giving 512, 576, 640 and
        // 704.
        for (int i = 0; i < n; i++) r[i] = new GateAtlas.Region(sx + i*dx, sy + i*dy, w, h);
        return r;
    }

    /** Binds the sheet for textured drawing. */
    static void bind() {
        SyneNorGeometry.textured();
        SyneNorGeometry.setShaderTexture(0, TEXTURE);
    }
}
