/*
 * Exercises SwordRainSequence's world queries and timing math against small in-memory Levels. It
 * covers how high the hover may rise under a ceiling and where the surface lies under roofs and in
 * ceiling dimensions. It also covers the release curve and its volleys, the firing-order
 * permutation, the finisher and flank blades, the middle-out sword wall and the fissure. Each test
 * builds its own Level, so placed blocks never carry over between tests.
 */
package net.synenor.skill;

import static net.synenor.skill.SwordRainSequence.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SwordRainSequenceTest {
    private static final double EPS = 1e-9;

    @Test
    void hoverIsCappedByTheCeiling() {
        Level world = new Level(Level.OVERWORLD, DimensionType.OVERWORLD, false);
        Vec3 anchor = new Vec3(0.5, 64.0, 0.5);
        // With nothing above the anchor the clearance is the full HOVER.
        assertEquals(HOVER, maxHoverClearance(world, anchor));
        world.setBlock(new BlockPos(0, 70, 0), Blocks.WATER.defaultBlockState(), 3);
        assertEquals(HOVER, maxHoverClearance(world, anchor), "fluids do not stop the hover");
        world.setBlock(new BlockPos(0, 72, 0), Blocks.STONE.defaultBlockState(), 3);
        // Stone at y 72 leaves 72 - 2.2 - 64, about 5.8 blocks of clearance.
        assertEquals(72 - 2.2 - 64, maxHoverClearance(world, anchor), EPS);
        world.setBlock(new BlockPos(0, 66, 0), Blocks.STONE.defaultBlockState(), 3);
        // Stone at 66 would give 66 - 2.2 - 64 = -0.2, which is raised to 0.
        assertEquals(0.0, maxHoverClearance(world, anchor), "a ceiling right overhead clamps to 0");
        // A request of 25 is capped at 20.
        assertEquals(20.0, clampHover(25));
        // Ages before JUMP give no hover with either overload; from JUMP on, the overload without
        // a world gives the full HOVER.
        assertEquals(0.0, hover(world, anchor, JUMP - 1, -1));
        assertEquals(0.0, hover(world, anchor, 200, 0));
        assertEquals(0.0, hover(JUMP - 1, -1));
        assertEquals(HOVER, hover(JUMP, -1));
    }

    @Test
    void surfaceUnderARoofIsFoundByScanning() {
        Level world = new Level(Level.OVERWORLD, DimensionType.OVERWORLD, false);
        assertEquals(64.0, localSurfaceY(world, 3, 3, 64.0), "open sky uses the heightmap");
        // With no world the reference height comes back unchanged.
        assertEquals(70.0, localSurfaceY(null, 3, 3, 70.0));
        world.setBlock(new BlockPos(3, 80, 3), Blocks.STONE.defaultBlockState(), 3);
        // Stone at 80 puts the top at 81: with refY 71 it is 10 above and still counts as the
        // surface, but with refY 69 it is 12 above, is treated as a roof and gives 64 instead.
        assertEquals(81.0, localSurfaceY(world, 3, 3, 71.0), "a top 10 above refY is not a roof");
        assertEquals(64.0, localSurfaceY(world, 3, 3, 69.0), "a top more than 10 above refY is a roof");
        // A ceiling dimension always scans, and the scan skips passable blocks the heightmap counts.
        Level nether = new Level(Level.NETHER, DimensionType.NETHER, false);
        // The same fire at 64 lifts the overworld answer to 65, while the nether, which always
        // scans, passes over the fire and reports 64.
        world.setBlock(new BlockPos(5, 64, 5), Blocks.FIRE.defaultBlockState(), 3);
        nether.setBlock(new BlockPos(5, 64, 5), Blocks.FIRE.defaultBlockState(), 3);
        assertEquals(65.0, localSurfaceY(world, 5, 5, 64.0));
        assertEquals(64.0, localSurfaceY(nether, 5, 5, 64.0));
    }

    @Test
    void releaseCurveAndVolleys() {
        assertEquals(0.0, fallen(RAIN_FROM));
        // The fallen fraction is 0 at RAIN_FROM, 14.4 out of 181.4 at FULL_RAIN, and exactly 1 at
        // A6.
        assertEquals(14.4 / 181.4, fallen(FULL_RAIN), EPS);
        assertEquals(1.0, fallen(A6 - 1e-9), 1e-6);
        assertEquals(1.0, fallen(A6));
        // For count 1000, age 48 releases 85 - 79 = 6.
        assertEquals(6, volley(48, 1000));
        int total = 0;
        double previous = 0;
        // Over every age from 0 to A6, fallen must never drop and the volleys must add up to
        // exactly 1000, so rounding neither loses nor doubles a sword.
        for (int age = 0; age <= A6; age++) {
            assertTrue(fallen(age) >= previous, "fallen must not decrease at " + age);
            previous = fallen(age);
            total += volley(age, 1000);
        }
        assertEquals(1000, total, "volleys add up to the whole count");
    }

    @Test
    void firingOrderIsAPermutationWithItsInverse() {
        int n = 37;
        Set<Integer> seen = new HashSet<>();
        for (int s = 0; s < n; s++) {
            // For n 37, shooter must give a distinct index for each shot; shotOf inverts it for
            // round 2 as 2n + s, for example 74 + s.
            int idx = shooter(s, n);
            assertTrue(seen.add(idx));
            assertEquals(2 * n + s, shotOf(idx, 2, n));
        }
        // The shot index wraps modulo n both ways: 3 + n acts as 3 and -1 as n - 1.
        assertEquals(shooter(3, n), shooter(3 + n, n));
        assertEquals(shooter(n - 1, n), shooter(-1, n));
    }

    @Test
    void finisherAndFlankBlades() {
        assertEquals(37, fallTicks(330));
        assertEquals(FALL_LEAD, fallTicks(10));
        assertEquals(0.0, finisherDrop(F2));
        // The finisher drop runs from 0 at F2 to 1 at F4 and is 0.125 at age 300; blade 0 follows
        // that same curve.
        assertEquals(0.125, finisherDrop(300), EPS);
        assertEquals(1.0, finisherDrop(F4));
        assertEquals(finisherDrop(300), bladeDrop(300, 0));
        // Flank blades ease in over the 14 ticks up to their own impact, 46 blocks to either side.
        assertEquals(0.0, bladeDrop(341, 1));
        // Flank blade 1 goes from 0 at 341 to 1 at 355 and is 0.125 at the midpoint 348; blade 2
        // goes from 366 to 380.
        assertEquals(0.125, bladeDrop(348, 1), EPS);
        assertEquals(1.0, bladeDrop(355, 1));
        assertEquals(0.0, bladeDrop(366, 2));
        assertEquals(1.0, bladeDrop(380, 2));
        Vec3 caster = new Vec3(0, 64, 0);
        Vec3 point = new Vec3(0, 64, 30);
        // Blade 0 lands on the point; the caster-to-point direction is +z, so flank 1 sits 46 to
        // +x and flank 2 sits 46 to -x.
        assertEquals(point, bladePoint(caster, point, 0));
        assertEquals(0, new Vec3(46, 64, 30).distanceTo(bladePoint(caster, point, 1)), EPS);
        assertEquals(0, new Vec3(-46, 64, 30).distanceTo(bladePoint(caster, point, 2)), EPS);
        // Standing on the point, +Z serves as the direction.
        assertEquals(0, new Vec3(46, 64, 30).distanceTo(bladePoint(point, point, 1)), EPS);
    }

    @Test
    void wallLayoutRunsFromTheMiddleOut() {
        int count = 500;
        // Each grid row's third value must be the hypot of the first value and the second plus 14,
        // over REACH, and rows must come sorted by it in ascending order.
        double[][] grid = grid(count);
        for (int i = 0; i < count; i++) {
            assertEquals(Math.hypot(grid[i][0], grid[i][1] + 14) / REACH, grid[i][2], EPS);
            if (i > 0) assertTrue(grid[i][2] >= grid[i - 1][2], "sorted from the middle out");
            // Every sword's birth tick lies between WAVE and WAVE + SPREAD, and index count gives
            // the same tick as index 0.
            double born = skySwordBorn(i, count);
            assertTrue(born >= WAVE && born <= WAVE + SPREAD);
        }
        assertEquals(skySwordBorn(0, count), skySwordBorn(count, count));
        // Centre points sit about 8 behind the anchor, the ends of the wall 12 ahead.
        Vec3 anchor = new Vec3(0, 64, 0);
        // With 0f as the second argument, entry 0 lies about 8 behind the anchor in z and entry
        // 120 about 12 ahead, both within 1.75; the last argument adds straight onto the height
        // above WALL_UP.
        assertEquals(-8.0, wallPoint(anchor, 0f, 0, 0).z, 1.75 + EPS);
        assertEquals(12.0, wallPoint(anchor, 0f, 120, 0).z, 1.75 + EPS);
        assertEquals(64 + WALL_UP + 5, wallPoint(anchor, 0f, 0, 5).y, EPS);
    }

    @Test
    void fissureIsDeepestInTheMiddle() {
        Vec3 caster = new Vec3(0, 64, 0);
        Vec3 point = new Vec3(0.5, 64, 40.5);
        // The same inputs with seed 9 must give the same cells, and no cell may rise above the
        // surface at y 64.
        var cells = fissure(caster, point, 40, 9L);
        assertEquals(cells, fissure(caster, point, 40, 9L));
        int minY = cells.stream().mapToInt(BlockPos::getY).min().orElseThrow();
        assertTrue(cells.stream().allMatch(p -> p.getY() <= 64));
        // Depth 46 give or take the jag at the centre, at least 8 everywhere.
        assertTrue(64 - minY + 1 >= 45 && 64 - minY + 1 <= 47, "depth " + (64 - minY + 1));
        // The cells at x 20 and -20, the ends of the 40-long fissure, may be at most 13 deep,
        // counting the block at y 64 as depth 1.
        int[] endDepths = cells.stream().filter(p -> p.getX() == 20 || p.getX() == -20)
                .mapToInt(p -> 64 - p.getY() + 1).toArray();
        assertTrue(Arrays.stream(endDepths).max().orElse(0) <= 13);
    }
}
