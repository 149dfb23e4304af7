/*
 * Carves spheres of blocks out of a ServerLevel, optionally turns each removed block into a
 * tracked block-display fragment, and animates or retires those fragments on later ticks. Cell
 * lists are built once per radius and cached in concurrent maps, so prepare can warm them
 * off-thread. carve restarts at the centre on every call, while carveFrom and stainFrom resume
 * from an index the caller keeps between ticks. Every removal goes through clear, which skips
 * unloaded chunks and blocks that SpatialDisplacementManager refuses. The caller owns the live
 * lists: it passes them to animate or hover each tick and must call retire or retireAll so the
 * entities are untracked and discarded.
 */
package net.synenor.skill;

import com.mojang.math.Transformation;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.synenor.config.SyneNorConfig;
import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Blue Dominion's Eat-Matter weapon: it unmakes blocks in a sphere around a centre and
 * turns the removed matter into short-lived block-display fragments that swirl into the
 * centre and shrink away, or hover in place when lifted.
 *
 * <p>Carved blocks are truly removed (gated by {@link SpatialDisplacementManager#canDisplace},
 * so unbreakables survive) while each can become a tracked {@code block_display}. Spheres are
 * precomputed per radius and the work is budgeted per tick.
 */
public final class BlueEater {
    /** Max blocks unmade per tick by {@link #eat}. */
    static final int EAT_PER_TICK = 12;
    /** Cap on simultaneously-live fragment entities (extra eaten blocks get no fragment). */
    static final int MAX_DISPLAYS = 96;
    /** Ticks over which an eaten block's fragment flies before it is retired. */
    static final int FLIGHT_TICKS = 20;
    /**
     * Scale a fragment starts at; animate shrinks it from this value.
     */
    static final float START_SCALE = 1.0F;

    /** An eaten block in flight: its swarm fragment, origin, and age in ticks. */
    record Eaten(Display.BlockDisplay display, Vec3 from, int[] age) {
        Eaten(Display.BlockDisplay display, Vec3 from) {
            this(display, from, new int[1]);
        }
    }

    /** Spawns one displacement fragment; the default spawns and tracks the entity. */
    interface Shower {
        Display.BlockDisplay show(ServerLevel level, BlockPos pos, BlockState state);
    }

    /**
     * This field is a non-final static, so another Shower can be assigned in place of this
     * default. The fragment sits at the block's lower corner with zero translation and unit scale,
     * matching the block it replaces. It is registered by UUID so retire can later untrack it.
     */
    static Shower shower = (level, pos, state) -> {
        Display.BlockDisplay display = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, level);
        display.addTag("synenor_managed_displacement");
        display.setPos(pos.getX(), pos.getY(), pos.getZ());
        display.setBlockState(state);
        float o = 0;
        display.setTransformation(new Transformation(new Vector3f(o, o, o), null, new Vector3f(1.0F), null));
        level.addFreshEntity(display);
        SpatialDisplacementManager.trackEntity(display.getUUID(), display);
        return display;
    };

    /**
     * The map is concurrent because prepare fills it from a pool thread while the server thread
     * reads it. computeIfAbsent builds each radius once, and a concurrent reader waits for that
     * build.
     */
    private static final Map<Integer, int[][]> SPHERES = new ConcurrentHashMap<>();

    static int[][] sphere(int radius) {
        return SPHERES.computeIfAbsent(radius, BlueEater::buildSphere);
    }

    /**
     * Builds and caches the sphere for {@code radius} asynchronously, so the first carve
     * doesn't pay for it on the server thread.
     */
    static void prepare(int radius) {
        if (radius > 0 && !SPHERES.containsKey(radius)) {
            // runAsync uses the common pool. If another caller passes the containsKey check at the
            // same moment, both reach computeIfAbsent, which still builds the sphere only once.
            java.util.concurrent.CompletableFuture.runAsync(() -> sphere(radius));
        }
    }

    /**
     * Integer lattice cells with {@code x²+y²+z² <= r²}, ordered by distance from the
     * centre (a counting sort on the squared distance).
     */
    private static int[][] buildSphere(int r) {
        // start is indexed by squared distance plus one. The first pass counts cells per distance,
        // the prefix sum turns start[d] into the first output slot for distance d, and the second
        // pass writes cells and advances those slots. For r = 1 the counts are [0,1,6] and the
        // prefix sum gives [0,1,7], so there are 7 cells: the centre at index 0 and the six face
        // neighbours at 1 to 6, with ties kept in x, y, z loop order.
        int max = r * r;
        int[] start = new int[max + 2];
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    int d = x * x + y * y + z * z;
                    if (d <= max) {
                        start[d + 1]++;
                    }
                }
            }
        }
        for (int d = 1; d < start.length; d++) {
            start[d] += start[d - 1];
        }
        int[][] cells = new int[start[max + 1]][];
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    int d = x * x + y * y + z * z;
                    if (d <= max) {
                        cells[start[d]++] = new int[]{x, y, z};
                    }
                }
            }
        }
        return cells;
    }

    /**
     * The eat: a sphere carve around the centre at {@link #EAT_PER_TICK} removals per call,
     * gated by the blue terrain-damage setting. Only displaceable blocks are replaced with air
     * and shown as flying displays. Returns cells inspected.
     */
    static int eat(ServerLevel level, Vec3 center, int radius, int budget, long deadline, List<Eaten> live) {
        // enabled is read from the config on each call, and EAT_PER_TICK becomes the per-call
        // removal cap.
        return carve(level, center, radius, budget, deadline, EAT_PER_TICK, live,
                SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.blueTerrainDamage));
    }

    /**
     * Carves the sphere at {@code center}, nearest cells first. Bounded by
     * {@code budget}/{@code deadline} and by {@code cap} actual removals; returns cells inspected.
     */
    static int carve(ServerLevel level, Vec3 center, int radius, int budget, long deadline, int cap,
                     List<Eaten> live, boolean enabled) {
        if (!enabled || radius <= 0 || budget <= 0) {
            return 0;
        }
        // containing floors each coordinate, so the centre cell is the block holding the point.
        BlockPos core = BlockPos.containing(center);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        int inspected = 0;
        int eaten = 0;
        // Each call walks from index 0 again. Cells cleared on earlier calls are now air, so they
        // still use up budget but not the cap.
        for (int[] c : sphere(radius)) {
            if (inspected >= budget || eaten >= cap) {
                break;
            }
            // nanoTime is read only when inspected is a multiple of 32, including 0, so a deadline
            // that has already passed stops the sweep before any cell is touched.
            if ((inspected & 31) == 0 && System.nanoTime() >= deadline) {
                break;
            }
            inspected++;
            pos.set(core.getX() + c[0], core.getY() + c[1], core.getZ() + c[2]);
            BlockState state = clear(level, pos);
            if (state == null) {
                continue; // air, unloaded, or unbreakable — leave it
            }
            eaten++;

            // Show a swarm fragment, bounded so the live list never exceeds the cap.
            if (live != null && live.size() < MAX_DISPLAYS && state.getFluidState().isEmpty()) {
                // An immutable copy is passed because pos is reused for the next cell.
                live.add(new Eaten(shower.show(level, pos.immutable(), state), Vec3.atLowerCornerOf(pos)));
            }
        }
        return inspected;
    }

    /**
     * Carves cells of a pre-computed sphere starting at {@code from}, bounded only by an
     * inspection {@code budget} and a {@code deadline}. Returns the next index.
     */
    static int carveFrom(ServerLevel level, Vec3 center, int[][] cells, int from,
                         int budget, long deadline, boolean enabled) {
        return carveFrom(level, center, cells, from, budget, deadline, enabled, Integer.MAX_VALUE);
    }

    /**
     * Same sweep, but also stops once {@code cap} cells have actually been cleared. Returns
     * the next index; the sphere is finished once this reaches {@code cells.length}.
     */
    static int carveFrom(ServerLevel level, Vec3 center, int[][] cells, int from,
                         int budget, long deadline, boolean enabled, int cap) {
        // When disabled, from is returned unchanged, so the caller's index does not advance.
        if (!enabled) {
            return from;
        }
        int cleared = 0;
        BlockPos core = BlockPos.containing(center);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int i = from;
        int inspected = 0;
        // The deadline is sampled every 32 cells as in carve. The condition is tested before each
        // cell, so at most budget cells are read.
        while (i < cells.length && inspected < budget
            && ((inspected & 31) != 0 || System.nanoTime() < deadline)) {
            int[] c = cells[i++];
            inspected++;
            if (clear(level, pos.set(core.getX() + c[0], core.getY() + c[1], core.getZ() + c[2])) != null) {
                // On reaching cap the loop breaks after i has already moved past the cleared cell,
                // so the next call resumes at the following cell. No fragments are spawned on this
                // path.
                if (++cleared >= cap) {
                    break;
                }
            }
        }
        return i;
    }

    /**
     * Removes the block at {@code pos} if it is inside the build height, in an already loaded
     * chunk, not air, and {@link SpatialDisplacementManager#canDisplace displaceable}.
     * Returns the removed state, or null.
     */
    private static BlockState clear(ServerLevel level, BlockPos.MutableBlockPos pos) {
        // Both bounds are inclusive and use the level's own minimum and maximum Y.
        if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) {
            return null;
        }
        // Shifting right by 4 floors negative coordinates too, so x = -1 maps to chunk -1.
        // getChunkNow returns only chunks that are already loaded.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) {
            return null; // unloaded cells are skipped, never loaded
        }
        BlockState state = chunk.getBlockState(pos);
        if (state.isAir() || !SpatialDisplacementManager.canDisplace(level, pos, state)) {
            return null; // never touch unbreakables or non-matter
        }
        // An immutable copy is passed because the caller reuses the mutable position.
        level.setBlock(pos.immutable(), Blocks.AIR.defaultBlockState(), 0x32);
        return state;
    }

    // ---- Fragment motion ----

    /**
     * Moves every live fragment along an arc into {@code center}: its offset is rotated about a
     * per-block axis by up to 180° while shrinking to nothing, and the block tumbles and scales
     * down. Age is per fragment; a fragment is retired after {@link #FLIGHT_TICKS}.
     */
    static void animate(List<Eaten> live, Vec3 center) {
        Iterator<Eaten> it = live.iterator();
        while (it.hasNext()) {
            Eaten e = it.next();
            int age = ++e.age()[0];
            // age is incremented first, so the first call sees age 1 and p = 0.1. p reaches 1 at
            // age 19 and the fragment is retired at age 20, so the last two frames both use k = 1.
            // At age 9, p = 0.5 and k is about 0.38: about 68° of the arc, with the offset scaled
            // to 62% and the block to 65%.
            double p = Math.min(1.0, (age + 1) / (double) FLIGHT_TICKS);
            double k = Math.pow(p, 1.4);           // ease-in: slow start, faster finish
            // Rotate the start offset about a per-block axis, from 0° at k=0 to 180° at k=1,
            // while shrinking it toward the centre.
            Vec3 v0 = e.from().add(0.5, 0.5, 0.5).subtract(center);
            // h depends only on the start corner, so each fragment keeps the same pseudo-random
            // side vector, and therefore the same arc, on every tick.
            long h = (long) Math.floor(e.from().x * 31 + e.from().y * 13 + e.from().z * 17);
            Vec3 side = new Vec3(Math.sin(h * 1.7), Math.cos(h * 2.3), Math.sin(h * 3.1 + 1.0));
            // n is perpendicular to v0, so v0·cos + (n×v0)·sin rotates v0 about n exactly; the
            // axial term of Rodrigues' formula vanishes and the length is kept until the (1 − k)
            // shrink. The two fallbacks cover v0 parallel to side and v0 of zero length.
            Vec3 n = v0.cross(side);
            n = n.lengthSqr() < 1.0E-6 ? v0.cross(new Vec3(0, 1, 0.3)) : n;
            n = n.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : n.normalize();
            double ang = Math.PI * k;
            double cos = Math.cos(ang);
            double sin = Math.sin(ang);
            // v is the block centre's offset from center. The translation below is relative to
            // from, because the entity itself stays at the block's lower corner.
            Vec3 v = v0.scale(cos).add(n.cross(v0).scale(sin)).scale(1.0 - k);
            float scale = (float) (START_SCALE * (1.0 - 0.92 * k));       // shrinks to 8% of its size
            // Offset by half the scale so the shrinking block stays centred on its path.
            Vec3 to = center.add(v).subtract(e.from()).subtract(scale / 2, scale / 2, scale / 2);
            // Delay 0 and duration 1 make clients blend each new transform over a single tick
            // instead of jumping to it.
            e.display().setTransformationInterpolationDelay(0);
            e.display().setTransformationInterpolationDuration(1);
            e.display().setTransformation(new Transformation(
                new Vector3f((float) to.x, (float) to.y, (float) to.z),
                new org.joml.Quaternionf().rotateXYZ((float) (k * 1.6), (float) (k * 2.4), 0f),
                new Vector3f(scale), null));
            // Retirement happens after the final transform is set, and it.remove keeps the list in
            // step with the discarded entities.
            if (age >= FLIGHT_TICKS) {
                retire(e);
                it.remove();
            }
        }
    }

    /**
     * Removes a single block at {@link BlockPos} if it is displaceable (reusing the
     * {@link #clear} gate, so unbreakables survive) and spawns a swarm fragment for it.
     * The caller adds the returned {@link Eaten} to its live list. Returns {@code null}
     * for air, unloaded chunks, unbreakables, or blocks holding fluid.
     */
    static Eaten lift(ServerLevel level, BlockPos pos) {
        // clear removes the block before the fluid check, so a fluid-holding block is still
        // cleared here and only its fragment is skipped. Unlike carve, this path does not check
        // MAX_DISPLAYS.
        BlockState state = clear(level, new BlockPos.MutableBlockPos(pos.getX(), pos.getY(), pos.getZ()));
        if (state == null || !state.getFluidState().isEmpty()) {
            return null;
        }
        return new Eaten(shower.show(level, pos, state), Vec3.atLowerCornerOf(pos));
    }

    /**
     * One tick of lifted-swarm levitation: hovers the live fragments over their spots,
     * each rising, wobbling on its own phase and tumbling slowly.
     */
    static void hover(List<Eaten> lifted) {
        for (Eaten e : lifted) {
            int age = ++e.age()[0];
            // h comes from the start corner, so rise, wobble phase and spin direction stay fixed
            // for a fragment across ticks; the low bit of h picks the spin direction.
            long h = BlueRedRules.liftHash(e.from().x, e.from().y, e.from().z);
            double up = BlueRedRules.liftRise(age, h);
            float spin = (float) (age * 0.030 * ((h & 1L) == 0L ? 1 : -1));
            // Pivot about the block's own centre: the display rotates about its origin, so
            // translate to cancel the rotated centre and it tumbles in place.
            org.joml.Quaternionf q =
                new org.joml.Quaternionf().rotateXYZ(spin * 0.7f, spin, spin * 0.4f);
            org.joml.Vector3f pivot = q.transform(new org.joml.Vector3f(.5f, .5f, .5f));
            // The wobble is 0.06 blocks on x and z at different frequencies, shifted by h, and up
            // adds the rise. hover never retires fragments, so the caller must.
            org.joml.Vector3f t = new org.joml.Vector3f(
                .5f - pivot.x + (float) (0.06 * Math.sin(age * 2.9 + h)),
                .5f - pivot.y + (float) up,
                .5f - pivot.z + (float) (0.06 * Math.cos(age * 3.7 + h)));
            e.display().setTransformationInterpolationDelay(0);
            e.display().setTransformationInterpolationDuration(1);
            e.display().setTransformation(new Transformation(t, q, null, null));
        }
    }

    /**
     * Purple-kin stain materials, chosen per column by a deterministic hash of the
     * absolute position rather than by the column's surface block.
     */
    private static final BlockState[] STAIN = {
        Blocks.AMETHYST_BLOCK.defaultBlockState(),
        Blocks.CONCRETE.purple().defaultBlockState(),
        Blocks.DYED_TERRACOTTA.purple().defaultBlockState(),
        Blocks.CRYING_OBSIDIAN.defaultBlockState(),
        Blocks.PURPUR_BLOCK.defaultBlockState(),
        Blocks.DYED_TERRACOTTA.purple().defaultBlockState(),
        Blocks.CONCRETE.purple().defaultBlockState(),
    };

    /** Filled discs of column offsets per radius, nearest to the centre first. */
    private static final Map<Integer, int[][]> DISCS = new ConcurrentHashMap<>();

    static int[][] disc(int radius) {
        // The stable sort by squared distance keeps ties in x-then-z order. For r = 1 the disc has
        // 5 columns, with the centre first.
        return DISCS.computeIfAbsent(radius, r -> {
            java.util.List<int[]> cells = new java.util.ArrayList<>();
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (x * x + z * z <= r * r) {
                        cells.add(new int[]{x, z});
                    }
                }
            }
            cells.sort(java.util.Comparator.comparingInt(c -> c[0] * c[0] + c[1] * c[1]));
            return cells.toArray(new int[0][]);
        });
    }

    /** Per-tick budget for the purple surface stain. */
    static final int STAIN_PER_TICK = 600;
    /** Per-tick clear cap for a purple Eat-Matter. */
    static final int PURPLE_CLEAR_PER_TICK = 2500;

    /**
     * Stains the surface over a disc one and a half times {@code radius} wide, starting at
     * {@code from}, until {@code budget} inspections, {@code cap} writes, or {@code deadline}.
     * Columns in unloaded chunks are skipped. Returns the next index, or
     * {@link Integer#MAX_VALUE} once the disc is done (or staining is off).
     */
    static int stainFrom(ServerLevel level, Vec3 center, int radius, int from,
                         int budget, long deadline, boolean enabled, int cap) {
        if (!enabled || radius <= 0) {
            return Integer.MAX_VALUE;
        }
        // Integer arithmetic: radius 5 gives a disc of radius 7, and radius 1 gives a disc of
        // radius 1.
        int[][] cols = disc(radius * 3 / 2); // the stain reaches wider than the carved sphere
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int i = from;
        int done = 0;
        int written = 0;
        // budget counts every column reached, including unloaded or rejected ones, while cap
        // counts only actual writes.
        while (i < cols.length && done < budget && written < cap
            && ((done & 31) != 0 || System.nanoTime() < deadline)) {
            int[] c = cols[i++];
            done++;
            int x = (int) Math.floor(center.x) + c[0];
            int z = (int) Math.floor(center.z) + c[1];
            if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
                continue; // no load for unloaded columns
            }
            // Inside the radius 90% of columns are stained; past it the chance falls
            // linearly to zero at half an extra radius.
            double r = Math.sqrt(c[0] * c[0] + c[1] * c[1]);
            // Example with radius 10: a column at distance 12.5 keeps 0.9 × (1 − 2.5/5) = 0.45,
            // and a column at 15 keeps nothing.
            double keep = r < radius ? 0.90
                : 0.90 * (1.0 - (r - radius) / (radius * 0.5));
            // Multiplication binds tighter than ^, so this is (x·c1) XOR (z·c2). The result
            // depends only on the column, so repeated passes pick the same columns and the same
            // materials.
            long h = x * 73856093L ^ z * 19349663L;
            // Bits 8 to 17 of h give a value in [0, 1), which is compared against keep.
            if (((h >>> 8) & 1023) / 1024.0 >= keep) {
                continue;
            }
            // Stain the top motion-blocking block of the column.
            pos.set(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1, z);
            BlockState state = level.getBlockState(pos);
            if (state == null || state.isAir() || !state.getFluidState().isEmpty()
                || !SpatialDisplacementManager.canDisplace(level, pos, state)) {
                continue; // water stays water; unbreakables survive
            }
            // Purple concrete and purple terracotta each appear twice in STAIN, so each is twice
            // as likely as the other entries. Bits 20 and up choose the entry, separate from the
            // bits used for the keep test.
            level.setBlock(pos.immutable(), STAIN[Math.floorMod(h >>> 20, STAIN.length)], 2);
            written++; // only a real stain spends the cap, so water/bedrock skips don't starve it
        }
        // MAX_VALUE marks completion, the same value as the disabled return, so callers test a
        // single sentinel.
        return i >= cols.length ? Integer.MAX_VALUE : i;
    }

    /** Untracks and discards a fragment immediately. */
    static void retire(Eaten e) {
        // Untracking uses the same UUID that shower registered.
        SpatialDisplacementManager.untrackEntity(e.display().getUUID());
        e.display().discard();
    }

    /** Retires every remaining fragment and empties the list. */
    static void retireAll(List<Eaten> live) {
        for (Eaten e : live) {
            retire(e);
        }
        // Clearing after the loop avoids changing the list while iterating it; the list must
        // therefore be mutable.
        live.clear();
    }
}
