/*
 * Carves a crater, raises rock spires and presses a sunken bowl around a fixed center, spreading
 * the block edits over many server ticks. The constructor asks AtomicTerrainPlanner for the column
 * offsets asynchronously. carve waits until that future is done, then walks the columns in order,
 * clearing each one top-down; it keeps its place in the column, inColumn, y and bottom fields so
 * the next call resumes mid-column. upheave and press keep their own per-spire and per-cell
 * progress arrays. All three stop once their block budget is spent and return the work used, and
 * scorch is the shared step that sears exposed blocks.
 */
package net.synenor.skill;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** Deterministic crater carve, amortised over many server ticks. */
final class FugaCrater {
    private final BlockPos center;
    private final int radius;
    private CompletableFuture<AtomicTerrainPlanner.Columns> pending;
    private AtomicTerrainPlanner.Columns columns;
    private int column;
    private boolean inColumn, blastColumn;
    private int y, bottom;

    FugaCrater(BlockPos center, int radius) {
        this.center = center.immutable();
        // The radius is clamped to [0, 64]; a radius of 0 never requests columns and counts as
        // finished at once.
        this.radius = Math.max(0, Math.min(64, radius));
        if (this.radius > 0) pending = AtomicTerrainPlanner.request(reach(this.radius), false);
    }
    /**
     * Until the planner result arrives, columns is null, so a nonzero crater is never reported
     * finished while waiting.
     */
    boolean finished() { return radius == 0 || columns != null && column >= columns.offsets().length; }

    static int depth(int r, int x, int z) {
        // The rim radius wobbles with the angle so the crater edge is irregular.
        double angle = Math.atan2(z, x);
        // The wobble terms add up to at most ±0.1, so the rim lies between 0.8r and r.
        double rim = r * (0.9 + 0.05 * Math.sin(angle * 5.0 + 1.3) + 0.035 * Math.sin(angle * 11.0 + 0.4)
            + 0.015 * Math.sin(angle * 23.0));
        double dist = Math.sqrt(x * x + z * z) / rim;
        if (dist > 1.0) return 0;
        int grain = (x * 73856093 ^ z * 19349663) & 255; // fixed, reproducible per-column grain
        // Depth peaks at the center and falls off as a half-ellipse toward the rim. With r = 20 at
        // x = z = 0: rim ≈ 19.24, dist 0, grain 0, so depth is 1 + (int) 10.32 = 11. Every column
        // inside the rim gets at least 1.
        return 1 + (int) (r * 0.6 * Math.sqrt(1.0 - dist * dist) * (0.86 + 0.14 * (grain / 255.0)));
    }
    static int reach(int r) { return r; }
    static boolean blast(int r, int x, int z) {
        // Blast columns lie outside the wobbling rim but still within reach, in the ring between
        // roughly 0.8r and r.
        return depth(r, x, z) == 0 && x * x + z * z <= reach(r) * reach(r);
    }
    /** Extra gouge depth for blast columns, fading outward and broken up by a fixed grain. */
    static int scour(int r, int x, int z) {
        double out = (Math.sqrt(x * x + z * z) - r * 0.9)
            / Math.max(1.0, reach(r) - r * 0.9);
        int grain = (x * 19349663 ^ z * 83492791) & 255;
        // out is 0 at 0.9r and 1 at reach, so the gouge fades across the outer tenth. Grains under
        // 51, about a fifth, get none, and no column gets more than 4.
        return grain < 51 ? 0 : (int) Math.round(Math.max(0, 1 - out) * 4 * (grain / 255.0));
    }

    int carve(ServerLevel world, int budget, long deadline, double age) {
        // Nothing is carved outside the sequence's terrain window, after the crater is done, or
        // with no budget.
        if (!FugaSequence.terrainActive(age) || finished() || budget <= 0) return 0;
        if (columns == null) {
            // Requests again if no future is held; a still-null or unfinished future makes this
            // call yield.
            if (pending == null) pending = AtomicTerrainPlanner.request(reach(radius), false);
            if (pending == null || !pending.isDone()) return 0;
            columns = pending.join();
            pending = null;
        }
        int used = 0;
        var pos = new BlockPos.MutableBlockPos();
        LevelChunk chunk = null;
        // The clock is read only when used is a multiple of 32, so up to 31 steps can run past the
        // deadline. Every iteration costs one unit of budget, even one that only sets up or skips
        // a column.
        while (used < budget && !finished() && ((used & 31) != 0 || System.nanoTime() < deadline)) {
            // Each offset packs a signed x in the low 16 bits and a signed z in the high 16.
            int packed = columns.offsets()[column], x = (short) packed, z = (short) (packed >> 16);
            int worldX = center.getX() + x, worldZ = center.getZ() + z;
            used++;
            if (!inColumn) {
                int formed = depth(radius, x, z);
                blastColumn = formed == 0 && blast(radius, x, z);
                // Skips columns that are neither bowl nor blast, and every column when the center
                // lies outside the world's height range.
                if (formed == 0 && !blastColumn || center.getY() < world.getMinY() || center.getY() >= world.getMaxY() + 1) {
                    column++;
                    continue;
                }
                // Unloaded chunks are skipped rather than loaded, so their columns stay untouched.
                chunk = world.getChunkSource().getChunkNow(worldX >> 4, worldZ >> 4);
                if (chunk == null) {
                    column++;
                    continue;
                }
                int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, worldX & 15, worldZ & 15);
                // Blast columns ignore the bowl depth and clear a fixed depth below the center.
                y = Math.min(world.getMaxY(), Math.min(center.getY() + 384, surface));
                bottom = Math.max(world.getMinY(), center.getY() - (blastColumn ? 12 : formed));
                if (y < bottom) {
                    column++;
                    continue;
                }
                // Setup ends here without editing a block; clearing starts at y on the next
                // iteration.
                inColumn = true;
                continue;
            }
            // chunk is local to this call, so a column resumed from an earlier call fetches it
            // again.
            if (chunk == null) chunk = world.getChunkSource().getChunkNow(worldX >> 4, worldZ >> 4);
            if (chunk == null) {
                inColumn = false;
                column++;
                continue;
            }
            pos.set(worldX, y, worldZ);
            BlockState state = chunk.getBlockState(pos);
            if (blastColumn) {
                // Plants are stripped; the first solid or fluid block ends the blast column.
                boolean blastTarget = state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES) || state.canBeReplaced();
                // A blast column keeps descending through air, logs, leaves and replaceable
                // blocks; any other block, or any fluid, stops it.
                if (!state.isAir() && (!blastTarget || !state.getFluidState().isEmpty())) {
                    int scarMax = state.getFluidState().isEmpty() ? scour(radius, x, z) : 0;
                    if (scarMax > 0) {
                        blastColumn = false;
                        // A dry hit with a positive scour turns the column into an ordinary carve
                        // of scarMax blocks from here down: scarMax 3 at y 70 clears 70, 69 and
                        // 68.
                        bottom = Math.max(bottom, y - scarMax + 1);
                    } else {
                        // Ragged scorch that thins out toward the outer edge.
                        double edgeOut = (Math.sqrt(x * x + z * z) - radius * 0.9)
                            / Math.max(1.0, reach(radius) - radius * 0.9);
                        // The scorch chance falls from certain at 0.9r to the grain cutoff at the
                        // outer edge; fluid surfaces are never scorched.
                        if (state.getFluidState().isEmpty() && ((x * 73856093 ^ z * 19349663) & 255) / 255.0 > edgeOut) {
                            scorch(world, chunk, pos, x, z);
                        }
                        inColumn = false;
                        column++;
                    }
                } else {
                    if (!state.isAir() && SpatialDisplacementManager.canDisplace(world, pos, state))
                        world.setBlock(pos, Blocks.AIR.defaultBlockState(), 50);
                    if (--y < bottom) {
                        inColumn = false;
                        column++;
                    }
                }
                continue;
            }
            // Bowl columns clear every displaceable block from the start height down to bottom,
            // without the air check used in blast columns.
            if (SpatialDisplacementManager.canDisplace(world, pos, state))
                world.setBlock(pos, Blocks.AIR.defaultBlockState(), 50);
            if (--y < bottom) {
                inColumn = false;
                column++;
                // Scorch the block just below the carved floor.
                scorch(world, chunk, pos.set(worldX, y, worldZ), x, z);
            }
        }
        return used;
    }

    /**
     * Layers raised so far for each spire, kept across calls so each call adds only the layers
     * still owed.
     */
    private final int[] raised = new int[SPIRES];
    /** Surface height under each spire, sampled before its first layer and kept across calls. */
    private final int[] spireBase = new int[SPIRES];
    static final int SPIRES = 16, PRESS_SINK = 4, PRESS_LIP = 3;
    // Pressure plate state: per-cell original surface height and the depth applied so far.
    private int[] pressGround;
    /**
     * Positive values count blocks removed below the original surface; negative values count lip
     * blocks piled above it.
     */
    private int[] pressDone;
    /**
     * Half-width of the square press grid, fixed on the first press call.
     */
    private int pressSpan;

    /** Spire i: x/z offset, height, base width and start age. */
    static int[] spire(int radius, int i) {
        // Hashes the index with the crater radius, so a given crater always yields the same
        // spires: offset 0.25r to 0.75r from the center, height 6 to 16, width 1 or 2, start age
        // 12 to 43.
        int h = i * 374761393 + radius * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        double ang = (h & 1023) / 1023.0 * Math.PI * 2;
        double r = radius * (0.25 + 0.5 * ((h >>> 10) & 255) / 255.0);
        return new int[]{(int) Math.round(Math.cos(ang) * r),
            (int) Math.round(Math.sin(ang) * r),
            6 + (((h >>> 18) & 15) * 2 / 3), 1 + ((h >>> 22) & 1), 12 + ((h >>> 23) & 31)};
    }

    /** Raises rock spires inside the crater, one layer at a time, leaning outward. */
    int upheave(ServerLevel world, int budget, double age) {
        // Craters under radius 8 get neither spires nor a press.
        if (radius < 8 || budget <= 0) return 0;
        int used = 0;
        var pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < SPIRES && used < budget; i++) {
            int[] s = spire(radius, i);
            // Height grows linearly over the 8 age units after the spire's start age, floored to
            // whole layers.
            int target = (int) Math.floor(s[2] * Math.min(1, Math.max(0, (age - s[4]) / 8.0)));
            int px = center.getX() + s[0], pz = center.getZ() + s[1];
            LevelChunk chunk = world.getChunkSource().getChunkNow(px >> 4, pz >> 4);
            // Unloaded chunk: treat this spire as fully raised.
            if (chunk == null) { raised[i] = s[2]; continue; }
            if (raised[i] == 0) spireBase[i] = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, px & 15, pz & 15);
            int surface = spireBase[i];
            double tilt = Math.atan2(s[1], s[0]);
            while (raised[i] < target && used < budget) {
                int rose = raised[i]++;
                int top = surface + rose;
                if (world.isOutsideBuildHeight(top)) break;
                // A width-2, 16-high spire takes cells within 2.6 blocks at its base and only
                // about 0.7 at layer 15, which leaves the single center cell.
                double w = s[3] * (1 - rose / (double) s[2]) + 0.6;   // narrows toward the tip
                // Each layer shifts 0.3 blocks outward along the spire's own direction from the
                // center.
                double lean = rose * 0.3;
                int lx = px + (int) Math.round(Math.cos(tilt) * lean), lz = pz + (int) Math.round(Math.sin(tilt) * lean);
                for (int ox = -2; ox <= 2; ox++) for (int oz = -2; oz <= 2; oz++) {
                    if (ox * ox + oz * oz > w * w) continue;
                    pos.set(lx + ox, top, lz + oz);
                    // Every cell in the stamp costs budget, even when it is skipped below.
                    used++;
                    int offsetX = pos.getX() - center.getX(), offsetZ = pos.getZ() - center.getZ();
                    // Cells whose leaned position leaves the crater radius are not placed.
                    if (offsetX * offsetX + offsetZ * offsetZ > radius * radius) continue;
                    chunk = world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                    if (chunk == null) continue;
                    // Spires fill only replaceable space and leave solid ground as it is.
                    if (!chunk.getBlockState(pos).canBeReplaced()) continue;
                    // canDisplace refuses air, so, as in press(), it only guards a block being replaced.
                    if (!chunk.getBlockState(pos).isAir() && !SpatialDisplacementManager.canDisplace(world, pos, chunk.getBlockState(pos))) continue;
                    int h = ((lx + ox) * 73856093 ^ top * 19349663 ^ (lz + oz) * 83492791) & 15;
                    // The block rolls per cell and height: 2 in 16 magma, 7 blackstone, 7 basalt.
                    Block stone = h < 2 ? Blocks.MAGMA_BLOCK : h < 9 ? Blocks.BLACKSTONE : Blocks.BASALT;
                    world.setBlock(pos, stone.defaultBlockState(), 18);
                }
            }
        }
        return used;
    }

    /** Press depth at distance dist: positive sinks the ground, negative piles up a lip. */
    static int pressShape(double shape, double radius, double dist) {
        if (shape <= 0 || radius <= 0) return 0;
        // sunken bowl inside the contact radius, raised lip just outside it
        if (dist < radius) return (int) Math.round(PRESS_SINK * shape * (1 - dist * dist / (radius * radius)));
        double r = (dist - radius) / PRESS_LIP;
        return r < 1 ? -(int) Math.round(2 * shape * (1 - r)) : 0;
    }

    int press(ServerLevel world, int budget, double age) {
        if (radius < 8 || budget <= 0) return 0;
        double a = FugaSequence.visualAge(age);
        // The press eases in by smoothstep over visual ages 24 to 38.
        double t = Math.max(0, Math.min(1, (a - 24) / 14.0));
        double shape = t * t * (3 - 2 * t);
        // The press radius is 55% of the crater radius capped at 26, and the contact radius grows
        // with the shape.
        int radius = Math.min(26, (int) (this.radius * 0.55));
        double press = radius * shape;
        if (pressGround == null) {
            // The grid covers the press radius plus the lip: crater radius 40 gives radius 22,
            // span 26 and a 53×53 grid. It is sized once, which holds because the crater radius
            // never changes.
            pressSpan = radius + PRESS_LIP + 1;
            pressGround = new int[(2 * pressSpan + 1) * (2 * pressSpan + 1)];
            pressDone = new int[pressGround.length];
            // MIN_VALUE marks cells whose surface has not been sampled yet.
            Arrays.fill(pressGround, Integer.MIN_VALUE);
        }
        int used = 0;
        var pos = new BlockPos.MutableBlockPos();
        for (int dx = -pressSpan; dx <= pressSpan && used < budget; dx++)
            for (int dz = -pressSpan; dz <= pressSpan && used < budget; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                int target = pressShape(shape, press, dist);
                int cell = (dx + pressSpan) * (2 * pressSpan + 1) + dz + pressSpan;
                // Cells already at their target cost nothing, so later calls touch only cells
                // whose target moved.
                if (target == pressDone[cell]) continue;
                int px = center.getX() + dx, pz = center.getZ() + dz;
                LevelChunk chunk = world.getChunkSource().getChunkNow(px >> 4, pz >> 4);
                if (chunk == null) continue;
                if (pressGround[cell] == Integer.MIN_VALUE)
                    pressGround[cell] = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, px & 15, pz & 15);
                int ground = pressGround[cell];
                while (pressDone[cell] < target && used < budget) {   // sink from the old surface down
                    // The first sunk layer removes the block at ground itself, then one block
                    // deeper per layer.
                    pos.set(px, ground - pressDone[cell], pz);
                    used++;
                    if (world.isOutsideBuildHeight(pos.getY())) break;
                    BlockState old = chunk.getBlockState(pos);
                    if (!old.isAir() && !SpatialDisplacementManager.canDisplace(world, pos, old)) {
                        // Setting pressDone to target stops retries on a column that cannot be cut
                        // further.
                        pressDone[cell] = target;   // blocked column; stop here
                        break;
                    }
                    world.setBlock(pos, Blocks.AIR.defaultBlockState(), 50);
                    pressDone[cell]++;
                    scorch(world, chunk, pos.move(0, -1, 0), dx, dz);   // seared cut
                }
                while (pressDone[cell] > target && used < budget) {   // pile up the lip
                    // Lip layers go above the ground: done 0 places at ground + 1, done -1 at
                    // ground + 2.
                    pos.set(px, ground + 1 - pressDone[cell], pz);
                    used++;
                    if (world.isOutsideBuildHeight(pos.getY())) break;
                    BlockState old = chunk.getBlockState(pos);
                    if (!old.canBeReplaced() || !old.isAir() && !SpatialDisplacementManager.canDisplace(world, pos, old)) {
                        pressDone[cell] = target;
                        break;
                    }
                    int h = (px * 73856093 ^ pos.getY() * 19349663 ^ pz * 83492791) & 15;
                    world.setBlock(pos, (h < 3 ? Blocks.BLACKSTONE : h < 6 ? Blocks.BASALT : Blocks.COARSE_DIRT)
                        .defaultBlockState(), 18);
                    pressDone[cell]--;
                }
            }
        return used;
    }

    /** Turns a displaceable block into magma, blackstone or basalt, or leaves it, by a fixed per-column roll. */
    private void scorch(ServerLevel world, LevelChunk chunk, BlockPos.MutableBlockPos pos, int x, int z) {
        if (pos.getY() < world.getMinY()) return; // below the world: nothing to scorch
        BlockState state = chunk.getBlockState(pos);
        if (!state.isAir() && SpatialDisplacementManager.canDisplace(world, pos, state)) {
            int h = (x * 374761393 + z * 668265263);
            h = (h ^ (h >>> 13)) * 1274126177;
            h = (h ^ (h >>> 16)) & 0x7F;
            // The roll depends only on x and z, so a column scorches the same at every height: 13
            // of 128 magma, 39 blackstone, 18 basalt, and the other 58 left as they are.
            Block scar = h < 13 ? Blocks.MAGMA_BLOCK : h < 52 ? Blocks.BLACKSTONE : h < 70 ? Blocks.BASALT : null;
            if (scar != null) world.setBlock(pos, scar.defaultBlockState(), 50);
        }
    }
}
