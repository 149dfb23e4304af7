/* Stand-in for Minecraft's DimensionType (not served by any registry): the traits of a dimension SyneNor reads. */
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasCeiling, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(false, -64, 384);
    public static final DimensionType NETHER = new DimensionType(true, 0, 256);
    public static final DimensionType END = new DimensionType(false, 0, 256);
}
