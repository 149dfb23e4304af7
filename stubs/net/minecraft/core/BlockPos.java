/* Stand-in for Minecraft's BlockPos (cannot be had here): an integer block position packed into a long. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26, Y_BITS = 12;
    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    public static BlockPos containing(Vec3 v) { return containing(v.x, v.y, v.z); }
    /** Packs x and z into 26 bits each and y into 12 bits. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & ((1L << XZ_BITS) - 1)) << (XZ_BITS + Y_BITS)
                | ((long) z & ((1L << XZ_BITS) - 1)) << Y_BITS
                | ((long) y & ((1L << Y_BITS) - 1));
    }
    public static BlockPos of(long packed) {
        int x = (int) (packed >> (XZ_BITS + Y_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new BlockPos(x, y, z);
    }
    /** Every position in the box between the two corners, inclusive. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) { return betweenClosed(a.x, a.y, a.z, b.x, b.y, b.z); }
    /**
     * Builds the whole box at once as a list of separate new positions, so a 100 by 100 by 100 box
     * makes a million objects; Minecraft's betweenClosed instead walks the box lazily and hands
     * out one reused mutable position that must be copied with immutable() to keep.
     */
    public static Iterable<BlockPos> betweenClosed(int x1, int y1, int z1, int x2, int y2, int z2) {
        List<BlockPos> out = new ArrayList<>();
        for (int i = Math.min(x1, x2); i <= Math.max(x1, x2); i++)
            for (int j = Math.min(y1, y2); j <= Math.max(y1, y2); j++)
                for (int k = Math.min(z1, z2); k <= Math.max(z1, z2); k++)
                    out.add(new BlockPos(i, j, k));
        return out;
    }

    public long asLong() { return asLong(x, y, z); }
    public BlockPos immutable() { return this; }
    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos offset(BlockPos o) { return offset(o.x, o.y, o.z); }
    public BlockPos above() { return offset(0, 1, 0); }
    public BlockPos above(int n) { return offset(0, n, 0); }
    public BlockPos below() { return offset(0, -1, 0); }
    public BlockPos below(int n) { return offset(0, -n, 0); }
    public BlockPos north() { return offset(0, 0, -1); }
    public BlockPos south() { return offset(0, 0, 1); }
    public BlockPos east() { return offset(1, 0, 0); }
    public BlockPos west() { return offset(-1, 0, 0); }
    public BlockPos relative(Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }
    public BlockPos relative(Direction d, int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public BlockPos atY(int ny) { return new BlockPos(x, ny, z); }
    public Vec3 getCenter() { return Vec3.atCenterOf(this); }
    public double distSqr(BlockPos o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    /** A position that can be moved in place; immutable() takes a fixed copy. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos set(int nx, int ny, int nz) { x = nx; y = ny; z = nz; return this; }
        public MutableBlockPos set(BlockPos p) { return set(p.getX(), p.getY(), p.getZ()); }
        public MutableBlockPos setY(int ny) { y = ny; return this; }
        public MutableBlockPos move(int dx, int dy, int dz) { return set(x + dx, y + dy, z + dz); }
        public MutableBlockPos move(Direction d) { return move(d.getStepX(), d.getStepY(), d.getStepZ()); }
        @Override public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
