/* Stand-in for Minecraft's Direction (cannot be had here): the six block faces. */
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int dx, dy, dz;

    Direction(int dx, int dy, int dz) { this.dx = dx; this.dy = dy; this.dz = dz; }

    public int getStepX() { return dx; }
    public int getStepY() { return dy; }
    public int getStepZ() { return dz; }
    public Direction getOpposite() { return values()[ordinal() ^ 1]; }
    public Vec3 getUnitVec3() { return new Vec3(dx, dy, dz); }
    public Vec3i getUnitVec3i() { return new Vec3i(dx, dy, dz); }

    /**
     * Only constants here; Minecraft's Axis also has methods such as isVertical.
     */
    public enum Axis { X, Y, Z }
}
