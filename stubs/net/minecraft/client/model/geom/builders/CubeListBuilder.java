/* Stand-in for Minecraft's CubeListBuilder (cannot be had here): the cubes of one model part; the mod adds none, so only the empty list is made. */
package net.minecraft.client.model.geom.builders;

public final class CubeListBuilder {
    private CubeListBuilder() {}

    public static CubeListBuilder create() { return new CubeListBuilder(); }
}
