/* Stand-in for Minecraft's Shapes (cannot be had here): the full and the empty block shape. */
package net.minecraft.world.phys.shapes;

public final class Shapes {
    private Shapes() {}

    public static VoxelShape block() { return VoxelShape.BLOCK; }
    public static VoxelShape empty() { return VoxelShape.EMPTY; }
}
