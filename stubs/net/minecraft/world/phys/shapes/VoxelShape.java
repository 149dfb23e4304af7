/* Stand-in for Minecraft's VoxelShape (cannot be had here): a full unit cube or nothing. */
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    public static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    public static final VoxelShape EMPTY = new VoxelShape(null);
    private final AABB box;

    private VoxelShape(AABB box) { this.box = box; }

    public boolean isEmpty() { return box == null; }
    public List<AABB> toAabbs() { return box == null ? List.of() : List.of(box); }
    /** The highest coordinate along the axis, or negative infinity for an empty shape. */
    public double max(Direction.Axis axis) {
        if (box == null) return Double.NEGATIVE_INFINITY;
        return switch (axis) { case X -> box.maxX; case Y -> box.maxY; case Z -> box.maxZ; };
    }
}
