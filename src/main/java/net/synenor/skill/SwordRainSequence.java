/*
 * Supplies the tick schedule and the pure geometry behind a sword-rain effect. Swords are laid out
 * on a curved wall behind an anchor, released over the attack ticks, and followed by finisher
 * blades that drop and carve a fissure. Wall layouts come from a jittered hexagonal lattice
 * trimmed to the requested count. Grid, halo, firing order and its inverse are cached per count in
 * concurrent maps, so callers share the same arrays. World reads fall back to the given reference
 * height or full hover when no block data is available; everything else is deterministic from its
 * inputs and tick ages.
 */
package net.synenor.skill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class SwordRainSequence {
    private SwordRainSequence() {}
    public enum Phase { BUILD, WAIT, ATTACK, END }
    public static final int BUILD_TICKS = 235, ATTACK_TICKS = 250, FINISH_FROM = 250, FINISH_TO = 495, END_TICKS = 40;
    public static final int HOVER = 20, MAX_TASKS_PER_WORLD = 4;
    public static final int B1 = 0, B2 = 60, B3 = 110, B4 = 150, B5 = 215;  public static final int BANG = 85, WAVE = 96, SPREAD = 90;
    public static final int EMERGE = 15, EMERGE_TICKS = 30, SHOTS = 4;   public static final double HALF = 0.45;
    public static final int A1 = 0, A2 = 60, A3 = 105, A4 = 150, A5 = 190, A6 = 215;
    public static final int RAIN_FROM = 8, FULL_RAIN = 48, RISE_SPREAD = 16, RISE_TICKS = 48;
    public static final int HUSH = 18;
    public static final int F1 = 250, F2 = 270, F3 = 322, F4 = 330, IMPACT = 330;
    public static final int TUNNEL = 305;
    public static final int[] IMPACTS = {IMPACT, IMPACT + 25, IMPACT + 50};
    public static final double CLOUD_BASE = 140.0, CLOUD_TOP = 175.0;
    public static final double FLANK_SIDE = 46.0, WALL_W = 120.0, WALL_H = 30.0, WALL_UP = 34.0, WALL_BACK = 8.0, WALL_CURVE = 360.0;
    public static final int JUMP = 36, GLITCH = 8;
    public static final int FINALE = IMPACT + 68, FINALE_SPREAD = 18, FINALE_SWORDS = 2600;
    public static final int FALL_LEAD = 4, WAVE_TICKS = 16, FINALE_FALL = 9, DROP_AT = A1 + 455;
    /**
     * Clamps x to [0,1] and applies 3x²−2x³, so 0.5 stays 0.5 and 0.25 becomes 0.15625.
     */
    private static double smooth(double x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }

    /**
     * A negative clearance, from a ceiling right overhead, gives 0; anything above HOVER gives
     * HOVER.
     */
    public static double clampHover(double maxClearance) { return Math.max(0, Math.min(HOVER, maxClearance)); }

    // Scans upward from the anchor for the first solid block and limits the hover height below it.
    public static double maxHoverClearance(Level world, Vec3 anchor) {
        if (world == null || anchor == null) return HOVER;
        int bx = (int) Math.floor(anchor.x), bz = (int) Math.floor(anchor.z);
        // Scanning starts two blocks above the anchor's block and spans HOVER+3 blocks; for
        // anchor.y 64.0 a solid block at y 70 yields 70−2.2−64 = 3.8.
        int startY = (int) Math.floor(anchor.y) + 2, limitY = startY + HOVER + 3;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = startY; y <= limitY; y++) {
            cursor.set(bx, y, bz);
            // Leaving the build height ends the scan, and the remaining column counts as clear.
            if (!world.isInWorldBounds(cursor)) break;
            BlockState state = world.getBlockState(cursor);
            // Only dry blocks with a collision shape stop the hover; air, fluids and passable
            // blocks are ignored.
            if (!state.isAir() && state.getFluidState().isEmpty() && !state.getCollisionShape(world, cursor).isEmpty())
                return clampHover(y - 2.2 - anchor.y);
        }
        return HOVER;
    }
    /**
     * The hover stays 0 for the first JUMP build ticks and from the moment a drop starts (dropAge
     * ≥ 0); in between it is capped by the ceiling scan.
     */
    public static double hover(Level world, Vec3 anchor, double buildAge, double dropAge) {
        return dropAge >= 0 || buildAge < JUMP ? 0 : maxHoverClearance(world, anchor);
    }

    // Under a roof (or in a ceiling dimension) the heightmap is useless, so scan down near refY for a walkable surface.
    public static double localSurfaceY(Level world, int x, int z, double refY) {
        // With no world or an unloaded chunk, refY is returned without reading any blocks.
        if (world == null || !world.getChunkSource().hasChunk(x >> 4, z >> 4)) return refY;
        int topH = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (!world.isInWorldBounds(new BlockPos(x, topH - 1, z))) return refY;
        // A heightmap top more than 10 above refY counts as a roof, e.g. refY 64 with topH 80, as
        // does any ceiling dimension.
        boolean roofed = world.dimensionType().hasCeiling() || topH > refY + 10.0;
        if (!roofed) return topH;
        // The fallback scan runs from 10 blocks above refY down to 48 below it.
        int startY = (int) Math.floor(refY) + 10, minScan = (int) Math.floor(refY) - 48;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(), above = new BlockPos.MutableBlockPos();
        for (int y = startY; y >= minScan; y--) {
            cursor.set(x, y, z); above.set(x, y + 1, z);
            if (!world.isInWorldBounds(cursor) || !world.isInWorldBounds(above)) continue;
            BlockState st = world.getBlockState(cursor), up = world.getBlockState(above);
            // A surface is fluid or a solid block, and it counts only when the block above is air
            // or dry and passable; the result is the top face, y+1.
            boolean surface = !st.isAir() && (!st.getFluidState().isEmpty() || !st.getCollisionShape(world, cursor).isEmpty());
            boolean openAbove = up.isAir() || up.getFluidState().isEmpty() && up.getCollisionShape(world, above).isEmpty();
            if (surface && openAbove) return y + 1.0;
        }
        return refY;
    }

    private static final Map<Integer, double[][]> GRIDS = new ConcurrentHashMap<>();
    /**
     * Holds the final lattice spacing per count; halo reads it after grid has filled it.
     */
    private static final Map<Integer, Double> SPACING = new ConcurrentHashMap<>();
    static double[][] grid(int count) {
        return GRIDS.computeIfAbsent(count, n -> {
            // The first spacing estimate splits the 2·WALL_W by 2·WALL_H region into n hex cells
            // of area s²·0.866; it then shrinks by 2% until the lattice yields at least n cells.
            double s = Math.sqrt(WALL_W * WALL_H * 4.0 / (n * 0.866));
            List<double[]> cells;
            while (lattice(s, WALL_W, -WALL_H, WALL_H).size() < n) s *= 0.98;
            cells = lattice(s, WALL_W, -WALL_H, WALL_H);
            SPACING.put(n, s);
            double oh = -14.0;
            // Sorting by distance to a point 14 below the wall centre keeps the n most central
            // cells, so index order runs from the middle outward.
            cells.sort(Comparator.comparingDouble(c -> Math.hypot(c[0], c[1] - oh)));
            double[][] out = cells.subList(0, n).toArray(new double[0][]);
            // Slot 2 becomes that distance over REACH; skySwordBorn turns it into a birth delay,
            // so a cell at (0, −14) gets 0.
            for (double[] c : out) c[2] = Math.hypot(c[0], c[1] - oh) / REACH;
            return out;
        });
    }
    static final double REACH = Math.hypot(300.0, 89.0);

    static final double JITTER_X = 0.5, JITTER_Y = 0.45;
    // Jittered hexagonal lattice of cells {x, h, 0}.
    static List<double[]> lattice(double s, double xMax, double hMin, double hMax) {
        List<double[]> cells = new ArrayList<>();
        double row = s * 0.866;
        double wider = Math.ceil((xMax - WALL_W) / s + 1e-9) * s;
        for (int j = (int) Math.ceil((hMin + WALL_H) / row - 1e-9); ; j++) {
            double h = -WALL_H + j * row;
            if (h > hMax) break;
            // Java's % keeps the sign, so this per-row offset ranges over roughly ±0.45·s.
            double shift = Math.floorMod(j, 2) * s / 2 + (Math.sin(j * 12.9898) * 43758.5453 % 1) * s * 0.45;
            for (int i = 0; ; i++) {
                double x = -WALL_W + shift - wider + i * s;
                if (x > xMax + 1e-9) break;
                long col = i - Math.round(wider / s);
                double jx = Math.sin(j * 12.9898 + col * 78.233) * 43758.5453, jy = Math.sin(j * 39.346 + col * 11.135) * 43758.5453;
                // Subtracting the floor leaves a fraction in [0,1), which the next line centres to
                // ±0.5 of the jitter span.
                jx -= Math.floor(jx); jy -= Math.floor(jy);
                cells.add(new double[]{x + (jx - 0.5) * s * JITTER_X, h + (jy - 0.5) * s * JITTER_Y, 0});
            }
        }
        return cells;
    }
    /**
     * Rounds to 1/64 and packs both coordinates into one long, so the same lattice point from two
     * lattice calls matches despite rounding noise.
     */
    private static long key(double x, double h) { return Math.round(x * 64) * 1_000_003L + Math.round(h * 64); }

    private static final Map<Integer, double[][]> HALOS = new ConcurrentHashMap<>();
    public static double[][] halo(int count) {
        return HALOS.computeIfAbsent(count, n -> {
            double[][] wall = grid(n);
            double s = SPACING.get(n), oh = -14.0, xMax = WALL_W * 2.5, hMax = WALL_H * 2.5;
            Set<Long> taken = new HashSet<>();
            for (double[] c : wall) taken.add(key(c[0], c[1]));
            List<double[]> out = new ArrayList<>();
            // Bounds reach 2.5 times the wall; an hMin of −WALL_H−1 still starts at row 0,
            // matching the wall rows.
            for (double[] c : lattice(s, xMax, -WALL_H - 1, hMax)) {
                double x = c[0], h = c[1];
                if (taken.contains(key(x, h))) continue;
                // u is 0 within 1.6 times the wall extents and reaches 1 at the halo edge, using
                // whichever of the horizontal and vertical progress is larger.
                double u = Math.max(0, Math.min(1, Math.max((Math.abs(x) - WALL_W * 1.6) / (xMax - WALL_W * 1.6), (h - WALL_H * 1.6) / (hMax - WALL_H * 1.6))));
                double fade = 1 - smooth(u);
                double keep = Math.sin(x * 12.9898 + h * 78.233) * 43758.5453 % 1;
                // keep lies in (−1,1); every cell survives where fade is 1, and roughly 12%
                // survive at the edge.
                if (Math.abs(keep) > 0.12 + 0.88 * fade) continue;
                out.add(new double[]{x, h, Math.min(1, Math.hypot(x, h - oh) / REACH), fade});
            }
            return out.toArray(new double[0][]);
        });
    }
    public static Vec3 wallPoint(Vec3 anchor, float yaw, double x, double h) {
        double depth = Math.sin(x * 4.1 + h * 7.7) * 43758.5453; depth -= Math.floor(depth);
        // back bends the wall ends forward, with per-point depth jitter of ±1.75. At x=120 it is
        // 8−20 = −12, so the point sits 12 ahead of the anchor, whereas a centre point sits 8
        // behind.
        double back = WALL_BACK - x * x / 720.0 + (depth - 0.5) * 3.5, yr = Math.toRadians(yaw);
        double fx = -Math.sin(yr), fz = Math.cos(yr), rx = -fz, rz = fx;
        return new Vec3(anchor.x + rx * x - fx * back, anchor.y + WALL_UP + h, anchor.z + rz * x - fz * back);
    }
    public static Vec3 skySword(Vec3 anchor, float yaw, long seed, int index, int count, double radius) {
        double[] cell = grid(count)[Math.floorMod(index, count)];
        return wallPoint(anchor, yaw, cell[0], cell[1]);
    }
    /**
     * A centre sword appears at tick 96, and one at full REACH at 96+90 = 186.
     */
    public static double skySwordBorn(int index, int count) { return WAVE + grid(count)[Math.floorMod(index, count)][2] * SPREAD; }

    // Fraction of swords released by tick t: cubic ramp up to FULL_RAIN, then linear until A6.
    public static double fallen(double t) {
        if (t <= RAIN_FROM) return 0;
        if (t >= A6) return 1;
        // total is 181.4. At t=48, x=1 and got is 14.4, released at one per tick, which is also
        // the cubic's end slope; 14.4+167 reaches 181.4 exactly at A6.
        double ramp = 40.0, flat = 167.0, total = ramp * 0.36 + flat;
        double u = Math.min(t, FULL_RAIN) - RAIN_FROM, x = u / ramp;
        double got = ramp * (0.04 * x + 0.32 * x * x * x);
        if (t > FULL_RAIN) got += t - FULL_RAIN;
        return got / total;
    }

    private static final Map<Integer, int[]> ORDERS = new ConcurrentHashMap<>();
    private static final Map<Integer, int[]> INVERSES = new ConcurrentHashMap<>();
    public static int shooter(int shot, int count) {
        int[] order = ORDERS.computeIfAbsent(count, n -> {
            int[] o = new int[n];
            for (int i = 0; i < n; i++) o[i] = i;
            Random rng = new Random(0x5EED5A0DL ^ n);
            // A Fisher–Yates shuffle seeded from the count gives a fixed firing order per count.
            for (int i = n - 1; i > 0; i--) { int j = rng.nextInt(i + 1), t = o[i]; o[i] = o[j]; o[j] = t; }
            return o;
        });
        return order[Math.floorMod(shot, count)];
    }
    public static int shotOf(int index, int s, int count) {
        // Inverts the shooter permutation: if shooter(3,n) is 7, then shotOf(7,2,n) is 2n+3.
        int[] inverse = INVERSES.computeIfAbsent(count, n -> { int[] inv = new int[n]; for (int j = 0; j < n; j++) inv[shooter(j, n)] = j; return inv; });
        return s * count + inverse[Math.floorMod(index, count)];
    }
    public static int volley(int attackAge, int count) {
        // Taking differences of rounded cumulative counts makes the volleys sum to exactly count.
        // For count 1000, age 48 gives 85−79 = 6.
        return (int) Math.round(count * fallen(attackAge + 1)) - (int) Math.round(count * fallen(attackAge));
    }
    public static double hover(double buildAge, double dropAge) {
        return dropAge >= 0 || buildAge < JUMP ? 0 : HOVER;
    }
    /**
     * Ticks are rounded up at FINALE_FALL blocks per tick with a floor of FALL_LEAD, so a
     * 330-block fall takes 37 ticks.
     */
    public static int fallTicks(double height) { return Math.max(FALL_LEAD, (int) Math.ceil(height / FINALE_FALL)); }
    public static Vec3 finisherFrom(Vec3 caster, Vec3 point) { return point.add(0, IMPACT, 0); }
    public static Vec3 bladePoint(Vec3 caster, Vec3 point, int k) {
        if (k == 0) return point;
        double dx = point.x - caster.x, dz = point.z - caster.z, d = Math.hypot(dx, dz);
        // When the caster stands on the point, +z serves as the direction.
        if (d < 1e-6) { dx = 0; dz = 1; d = 1; }
        // k=1 goes to one side and any other nonzero k to the other, each FLANK_SIDE blocks
        // perpendicular to the caster-to-point line.
        double side = k == 1 ? -FLANK_SIDE : FLANK_SIDE;
        return point.add(-dz / d * side, 0, dx / d * side);
    }
    public static double bladeDrop(double attackAge, int k) {
        if (k == 0) return finisherDrop(attackAge);
        // Flank blades ease in over the 14 ticks ending at IMPACTS[k], e.g. 341 to 355 for k=1; a
        // k above 2 overruns IMPACTS.
        double u = Math.max(0, Math.min(1, (attackAge - IMPACTS[k] + 14) / 14.0));
        return u * u * u;
    }
    public static double finisherDrop(double attackAge) {
        // Eases in from F2 to F4, so age 300 gives 0.5³ = 0.125.
        double u = Math.max(0, Math.min(1, (attackAge - F2) / (double) (F4 - F2)));
        return u * u * u;
    }
    public static List<BlockPos> fissure(Vec3 caster, Vec3 point, int length, long seed) {
        double fx = point.x - caster.x, fz = point.z - caster.z, d = Math.hypot(fx, fz);
        if (d < 1e-6) { fx = 0; fz = 1; d = 1; }
        // s runs along the axis perpendicular to the caster line, and lat runs along that line.
        double ax = -fz / d, az = fx / d, px = -az, pz = ax, half = length / 2.0;
        int top = (int) Math.floor(point.y);
        // The linked set drops blocks that neighbouring samples floor onto twice, and keeps them
        // in sweep order.
        Set<BlockPos> cells = new LinkedHashSet<>();
        for (int s = (int) -half; s <= (int) half; s++) {
            double k = Math.abs(s) / half;
            int width = Math.abs(s) < length / 8.0 ? 15 : 11;
            long h = (seed * 31 + s) * -7046029254386353131L;
            // The top three bits give 0 to 7, so jag is −1, 0 or 1.
            int jag = (int) ((h >>> 61) % 3) - 1;
            // Depth is about 46 at the centre and 12 at the ends, with a minimum of 8.
            int depth = Math.max(8, (int) Math.round(12 + 34 * (1 - k * k)) + jag);
            for (int lat = -width; lat <= width; lat++) {
                // Columns taper linearly across the width: depth 46 at lat 15 of width 15 gives 3.
                int col = Math.max(1, (int) Math.round(depth * (1 - Math.abs(lat) / (width + 1.0))));
                int x = (int) Math.floor(point.x + ax * s + px * lat), z = (int) Math.floor(point.z + az * s + pz * lat);
                for (int y = 0; y < col; y++) cells.add(new BlockPos(x, top - y, z));
            }
        }
        return new ArrayList<>(cells);
    }

}
