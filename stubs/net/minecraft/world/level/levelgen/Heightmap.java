/* Stand-in for Minecraft's Heightmap (cannot be had here): the heightmap kinds SyneNor asks the level for. */
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    public enum Types { WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR }
}
