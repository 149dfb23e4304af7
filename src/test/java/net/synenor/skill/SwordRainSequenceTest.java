package net.synenor.skill;

import static net.synenor.skill.SwordRainSequence.*;
import static org.junit.jupiter.api.Assertions.assertAll;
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

    private static Level flatWorld() {
        return new Level(Level.OVERWORLD, DimensionType.OVERWORLD, false);
    }

    @Test
    void hoverIsCappedByTheCeiling() {
        Level world = flatWorld();
        Vec3 anchor = new Vec3(0.5, 64.0, 0.5);
        assertEquals(HOVER, maxHoverClearance(world, anchor));
        assertEquals(HOVER, maxHoverClearance(null, anchor));
        world.setBlock(new BlockPos(0, 70, 0), Blocks.WATER.defaultBlockState(), 3);
        assertEquals(HOVER, maxHoverClearance(world, anchor), "fluids do not stop the hover");
        world.setBlock(new BlockPos(0, 72, 0), Blocks.STONE.defaultBlockState(), 3);
        assertEquals(72 - 2.2 - 64, maxHoverClearance(world, anchor), EPS);
        world.setBlock(new BlockPos(0, 66, 0), Blocks.STONE.defaultBlockState(), 3);
        assertEquals(0.0, maxHoverClearance(world, anchor), "a ceiling right overhead clamps to 0");
        assertAll(
                () -> assertEquals(0.0, clampHover(-1)),
                () -> assertEquals(3.8, clampHover(3.8)),
                () -> assertEquals(20.0, clampHover(25)),
                () -> assertEquals(0.0, hover(world, anchor, JUMP - 1, -1)),
                () -> assertEquals(0.0, hover(world, anchor, 200, 0)),
                () -> assertEquals(0.0, hover(JUMP - 1, -1)),
                () -> assertEquals(HOVER, hover(JUMP, -1)),
                () -> assertEquals(0.0, hover(JUMP, 0)));
    }

    @Test
    void surfaceUnderARoofIsFoundByScanning() {
        Level world = flatWorld();
        assertEquals(64.0, localSurfaceY(world, 3, 3, 64.0), "open sky uses the heightmap");
        assertEquals(70.0, localSurfaceY(null, 3, 3, 70.0));
        world.setBlock(new BlockPos(3, 80, 3), Blocks.STONE.defaultBlockState(), 3);
        assertEquals(81.0, localSurfaceY(world, 3, 3, 71.0), "a top 10 above refY is not a roof");
        assertEquals(64.0, localSurfaceY(world, 3, 3, 69.0), "a top more than 10 above refY is a roof");
        Level nether = new Level(Level.NETHER, new DimensionType(true, 0, 128), false);
        assertEquals(64.0, localSurfaceY(nether, 3, 3, 64.0), "a ceiling dimension always scans");
    }

    @Test
    void releaseCurveAndVolleys() {
        assertAll(
                () -> assertEquals(0.0, fallen(RAIN_FROM)),
                () -> assertEquals(14.4 / 181.4, fallen(FULL_RAIN), EPS),
                () -> assertEquals(1.0, fallen(A6)),
                () -> assertEquals(1.0, fallen(A6 - 1e-9), 1e-6),
                () -> assertEquals(6, volley(48, 1000)));
        int total = 0;
        double previous = 0;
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
            int idx = shooter(s, n);
            assertTrue(seen.add(idx));
            assertEquals(2 * n + s, shotOf(idx, 2, n));
        }
        assertEquals(shooter(3, n), shooter(3 + n, n));
        assertEquals(shooter(n - 1, n), shooter(-1, n));
    }

    @Test
    void finisherTiming() {
        assertAll(
                () -> assertEquals(37, fallTicks(330)),
                () -> assertEquals(FALL_LEAD, fallTicks(10)),
                () -> assertEquals(0.0, finisherDrop(F2)),
                () -> assertEquals(0.125, finisherDrop(300), EPS),
                () -> assertEquals(1.0, finisherDrop(F4)),
                () -> assertEquals(finisherDrop(300), bladeDrop(300, 0)),
                () -> assertEquals(0.0, bladeDrop(341, 1)),
                () -> assertEquals(0.125, bladeDrop(348, 1), EPS),
                () -> assertEquals(1.0, bladeDrop(355, 1)),
                () -> assertEquals(1.0, bladeDrop(380, 2)),
                () -> assertEquals(0.0, bladeDrop(365, 2)));
    }

    @Test
    void flankBladesStandToEitherSide() {
        Vec3 caster = new Vec3(0, 64, 0);
        Vec3 point = new Vec3(0, 64, 30);
        assertEquals(point, bladePoint(caster, point, 0));
        assertEquals(0, new Vec3(46, 64, 30).distanceTo(bladePoint(caster, point, 1)), EPS);
        assertEquals(0, new Vec3(-46, 64, 30).distanceTo(bladePoint(caster, point, 2)), EPS);
        // Standing on the point, +Z serves as the direction.
        assertEquals(0, new Vec3(46, 64, 30).distanceTo(bladePoint(point, point, 1)), EPS);
        assertEquals(point.add(0, IMPACT, 0), finisherFrom(caster, point));
    }

    @Test
    void wallLayoutRunsFromTheMiddleOut() {
        int count = 500;
        double[][] grid = grid(count);
        assertEquals(count, grid.length);
        for (int i = 0; i < count; i++) {
            assertEquals(Math.hypot(grid[i][0], grid[i][1] + 14) / REACH, grid[i][2], EPS);
            if (i > 0) assertTrue(grid[i][2] >= grid[i - 1][2], "sorted from the middle out");
            double born = skySwordBorn(i, count);
            assertTrue(born >= WAVE && born <= WAVE + SPREAD);
        }
        assertEquals(skySwordBorn(0, count), skySwordBorn(count, count));
        // Centre points sit about 8 behind the anchor, the ends of the wall 12 ahead.
        Vec3 anchor = new Vec3(0, 64, 0);
        assertEquals(-8.0, wallPoint(anchor, 0f, 0, 0).z, 1.75 + EPS);
        assertEquals(12.0, wallPoint(anchor, 0f, 120, 0).z, 1.75 + EPS);
        assertEquals(64 + WALL_UP + 5, wallPoint(anchor, 0f, 0, 5).y, EPS);
        for (double[] h : halo(count)) assertTrue(h[3] >= 0 && h[3] <= 1 && h[2] <= 1);
    }

    @Test
    void fissureIsDeepestInTheMiddle() {
        Vec3 caster = new Vec3(0, 64, 0);
        Vec3 point = new Vec3(0.5, 64, 40.5);
        var cells = fissure(caster, point, 40, 9L);
        assertEquals(cells, fissure(caster, point, 40, 9L));
        assertEquals(cells.size(), new HashSet<>(cells).size());
        int minY = cells.stream().mapToInt(BlockPos::getY).min().orElseThrow();
        assertTrue(cells.stream().allMatch(p -> p.getY() <= 64));
        // Depth 46 give or take the jag at the centre, at least 8 everywhere.
        assertTrue(64 - minY + 1 >= 45 && 64 - minY + 1 <= 47, "depth " + (64 - minY + 1));
        int[] endDepths = cells.stream().filter(p -> p.getX() == 20 || p.getX() == -20)
                .mapToInt(p -> 64 - p.getY() + 1).toArray();
        assertTrue(Arrays.stream(endDepths).max().orElse(0) <= 13);
    }
}
