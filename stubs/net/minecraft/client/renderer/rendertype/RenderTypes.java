/* Stand-in for Minecraft's RenderTypes (cannot be had here): the render types the mod draws entities and items with. */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}

    public static RenderType entityCutout(Identifier texture) { return new RenderType("entity_cutout", texture); }
    public static RenderType entityTranslucentEmissive(Identifier texture) { return new RenderType("entity_translucent_emissive", texture); }
}
