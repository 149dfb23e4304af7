/*
 * Checks FugaSequence's static timing and geometry functions with no server running. Each curve is
 * sampled at boundary ages through a name-to-function map. The charge gate is tested, including a
 * start time that makes the clock difference overflow. The arrow's position along its segment and
 * the clamped launch target are checked last.
 */
package net.synenor.skill;

import static net.synenor.skill.FugaSequence.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class FugaSequenceTest {
    /**
     * One map lets a single parameterized test look each curve up by its CSV name; terrainActive's
     * boolean is turned into 1 or 0 so it compares like the numeric curves.
     */
    private static final Map<String, DoubleUnaryOperator> CURVES = Map.of(
            "column", a -> columnRadius(a), "flight", FugaSequence::flightDistance,
            "visual", FugaSequence::visualAge, "terrain", a -> terrainActive(a) ? 1 : 0,
            "charge", FugaSequence::chargeAge);

    @ParameterizedTest(name = "{0}({1}) = {2}")
    @CsvSource({
            "column, 79.9, 0", "column, 80, 48", "column, 265, 24", "column, 305, 0",
            "flight, NaN, 0", "flight, 6, 12.6218299",
            "visual, 79, 39.5", "visual, 80, 40", "visual, 105, 60",
            "terrain, 71.9, 0", "terrain, 72, 1", "terrain, 545, 0",
            "charge, 200, 120"})
    void curvesAtTheirBoundaries(String curve, double age, double expected) {
        // The 1e-6 tolerance lets a value written to seven decimals, such as flight's 12.6218299,
        // match the computed double.
        assertEquals(expected, CURVES.get(curve).applyAsDouble(age), 1e-6);
    }

    @Test
    void chargeGate() {
        // With the clock first and the start second, exactly 200 ticks apart is ready and 199 is
        // not.
        assertTrue(ready(1200, 1000));
        assertFalse(ready(1199, 1000));
        // A clock behind the start is never ready, even where the difference overflows.
        assertFalse(ready(Long.MIN_VALUE, 300));
        assertTrue(movementLocked(0));
        assertFalse(movementLocked(1));
        // An age before its start reads as 0 rather than a negative impact age.
        assertEquals(0.0, impactAge(90, 100));
    }

    @Test
    void arrowStaysOnTheSegmentAndInsideTheWorld() {
        Vec3 o = new Vec3(0, 64, 0);
        Vec3 t = new Vec3(100, 64, 0);
        // A zero-length segment returns the origin instance itself, which is why this checks
        // sameness rather than equality.
        assertSame(o, arrowPosition(o, o, 50));
        assertEquals(o, arrowPosition(o, t, 0));
        // A flight longer than the segment stops at the target instead of overshooting.
        assertEquals(t, arrowPosition(o, t, 1000));
        // On a segment along +X, the x coordinate equals the distance flown, so the arrow covers
        // flightDistance along its direction.
        assertEquals(flightDistance(10), arrowPosition(o, t, 10).x, 1e-9);

        Vec3 eyes = new Vec3(10, 70, -5);
        // The direction (0,0,3) is normalized, so the target lies 160 blocks straight ahead of the
        // eyes, not 480.
        assertEquals(0, eyes.add(0, 0, 160).distanceTo(launchTarget(eyes, new Vec3(0, 0, 3))), 1e-9);
        // A target that would pass x 29,999,999 is clamped to it; from 29,999,900 heading +X that
        // cuts 160 down to 99.
        assertEquals(29_999_999, launchTarget(new Vec3(29_999_900, 70, 0), new Vec3(1, 0, 0)).x, 1e-6);
        // A start already at -29,999,999.5 heading -X keeps its own x, so clamping never moves the
        // target beyond the start.
        assertEquals(-29_999_999.5, launchTarget(new Vec3(-29_999_999.5, 70, 0), new Vec3(-1, 0, 0)).x, 1e-6);
    }
}
