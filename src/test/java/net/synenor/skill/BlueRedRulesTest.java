/*
 * Tests the curves, the blue state machine, the power and credit formulas, the follow spring, the
 * segment geometry and the strike and lift schedule of BlueRedRules. CURVES adapts each
 * single-argument curve to a DoubleUnaryOperator keyed by the first CSV column, with redPower
 * fixed at a second argument of 40.
 */
package net.synenor.skill;

import static net.synenor.skill.BlueRedRules.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BlueRedRulesTest {
    private static final double EPS = 1e-9;
    private static final Map<String, DoubleUnaryOperator> CURVES = Map.of(
            "power", a -> shotPower((int) a), "radius", BlueRedRules::shotRadius, "range", BlueRedRules::shotRange,
            "carve", a -> shotCarveRadius(a), "damage", BlueRedRules::shotDamageScale, "rise", BlueRedRules::purpleRise,
            "red", a -> redPower((int) a, 40));

    /**
     * power is 0 at 17 and reaches 1 at 50, with 49 giving 0.98125; radius at 0 and range at 0.1
     * take their 0.4 values, damage at 2 takes its value at 1, and red(20) with 40 gives 0.6.
     */
    @ParameterizedTest(name = "{0}({1}) = {2}")
    @CsvSource({
            "power, 17, 0", "power, 49, 0.98125", "power, 50, 1",
            // Power is clamped to [0.4, 1] in every scaler.
            "radius, 0, 1.8512", "range, 0.1, 87.6", "carve, 0, 3", "damage, 2, 0.55",
            "rise, 70, -8", "red, 20, 0.6"})
    void curves(String curve, double x, double expected) {
        assertEquals(expected, CURVES.get(curve).applyAsDouble(x), 1e-9);
    }

    @Test
    void blueStateMachine() {
        // Release from READY or ANCHORED anchors; at the charge limit READY anchors while CHARGING
        // stays; CHARGING expires once the second argument reaches 40 and ANCHORED once the third
        // reaches 100, while READY does not expire in these cases.
        assertNull(onRelease(BlueState.CHARGING), "releasing while charging cancels");
        assertEquals(BlueState.ANCHORED, onRelease(BlueState.READY));
        assertEquals(BlueState.ANCHORED, onRelease(BlueState.ANCHORED));
        assertEquals(BlueState.ANCHORED, atChargeLimit(BlueState.READY, 40, 40));
        assertEquals(BlueState.READY, atChargeLimit(BlueState.READY, 39, 40));
        assertEquals(BlueState.CHARGING, atChargeLimit(BlueState.CHARGING, 99, 40));
        assertTrue(expired(BlueState.CHARGING, 40, 0, 40, 100));
        assertFalse(expired(BlueState.CHARGING, 39, 500, 40, 100));
        assertFalse(expired(BlueState.READY, 10_000, 10_000, 40, 100));
        assertTrue(expired(BlueState.ANCHORED, 0, 100, 40, 100));
        assertFalse(expired(BlueState.ANCHORED, 500, 99, 40, 100));
        // Red meeting a blue that is still charging gives SMALL_PURPLE, and meeting a READY blue
        // gives the full PURPLE.
        assertEquals(RedMeetsBlue.SMALL_PURPLE, meet(BlueState.CHARGING));
        assertEquals(RedMeetsBlue.PURPLE, meet(BlueState.READY));
    }

    @Test
    void powersAndCredit() {
        // 30 of 60 damage (0.5) beats 1 of 4 kills (0.25): power 0.6. Zero thresholds do not divide by zero.
        assertEquals(0.6, smallPower(30, 60, 1, 4), EPS);
        // The larger ratio fits 0.4 + 0.4 × ratio: 2 of 4 kills gives 0.6, no progress gives 0.4,
        // and a ratio past 1 or a zero threshold gives 0.8.
        assertEquals(0.6, smallPower(0, 60, 2, 4), EPS);
        assertEquals(0.4, smallPower(0, 60, 0, 4), EPS);
        assertEquals(0.8, smallPower(500, 60, 0, 4), EPS);
        assertEquals(0.8, smallPower(1, 0, 0, 4), EPS);
        assertEquals(0.8, smallPower(0, 60, 1, 0), EPS);
        assertEquals(1.0, redPower(1, 0), EPS);
        // credit subtracts a positive second value and floors at 0: 10 - 4 = 6 and 10 - 14 = 0,
        // while -3 leaves 10.
        assertEquals(10f, credit(10f, -3f));
        assertEquals(0f, credit(10f, 14f));
        assertEquals(6f, credit(10f, 4f));
    }

    @Test
    void followIsADampedSpring() {
        // The numbers fit v' = 0.74v + 0.12(target - p) and p' = p + v': the first step moves 1.2,
        // then 0.888 carried plus 8.8 * 0.12 = 1.056 gives 1.944.
        Vec3[] first = follow(Vec3.ZERO, Vec3.ZERO, new Vec3(10, 0, 0));
        Vec3[] second = follow(first[0], first[1], new Vec3(10, 0, 0));
        assertEquals(1.2, first[0].x, EPS);
        assertEquals(0.888 + 1.056, second[1].x, EPS);
        assertEquals(1.2 + 1.944, second[0].x, EPS);
    }

    @Test
    void segmentGeometry() {
        Vec3 c = Vec3.ZERO;
        // segmentSphere returns the fraction along a to b where the segment enters the sphere:
        // from -10 to 10 with radius 2 it enters at x = -2, so 8/20 = 0.4; a start inside gives 0,
        // and no entry within the segment gives -1.
        assertEquals(0.4, segmentSphere(new Vec3(-10, 0, 0), new Vec3(10, 0, 0), c, 2), EPS);
        assertEquals(1.0, segmentSphere(new Vec3(-10, 0, 0), new Vec3(-2, 0, 0), c, 2), EPS);
        assertEquals(0.0, segmentSphere(new Vec3(1, 0, 0), new Vec3(10, 0, 0), c, 2), "starts inside");
        assertEquals(-1.0, segmentSphere(new Vec3(-10, 5, 0), new Vec3(10, 5, 0), c, 2), "misses");
        assertEquals(-1.0, segmentSphere(new Vec3(5, 0, 0), new Vec3(5, 0, 0), c, 2), "zero length outside");
        assertEquals(-1.0, segmentSphere(new Vec3(5, 0, 0), new Vec3(10, 0, 0), c, 2), "sphere behind");
        assertEquals(-1.0, segmentSphere(new Vec3(-10, 0, 0), new Vec3(-5, 0, 0), c, 2), "entry beyond b");
        Vec3 a = Vec3.ZERO, b = new Vec3(10, 0, 0);
        // Points beyond an end measure to that endpoint, giving 5 for both (-3,4) and (13,4), and
        // a zero-length segment measures plain point distance.
        assertEquals(3.0, distanceToSegment(new Vec3(5, 3, 0), a, b), EPS);
        assertEquals(5.0, distanceToSegment(new Vec3(-3, 4, 0), a, b), EPS);
        assertEquals(5.0, distanceToSegment(new Vec3(13, 4, 0), a, b), EPS);
        assertEquals(5.0, distanceToSegment(new Vec3(3, 4, 0), a, a), EPS);
        // Exact equality after 2 ticks along +x at x = 6 means RED_SPEED is 3.
        assertEquals(new Vec3(6, 0, 0), redAt(a, new Vec3(1, 0, 0), RED_SPEED, 2));
    }

    @Test
    void strikesAndLift() {
        // Strikes begin at tick 200, and the last of PURPLE_STRIKES lands at 284.
        assertEquals(200, strikeTick(0));
        assertEquals(284, strikeTick(PURPLE_STRIKES - 1));
        // All of the first 200 strike offsets lie in a ring from 7 to under 30 blocks.
        for (int k = 0; k < 200; k++) {
            double[] o = strikeOffset(k);
            double d = Math.hypot(o[0], o[1]);
            assertTrue(d >= 7 && d < 30, "strike " + k + " at " + d);
        }
        // The hash is pinned to 823; liftRise adds a wobble of 0.2·sin(t·0.25 + h), which is
        // subtracted to isolate the base rise, whose peak lies in [5, 11).
        long h = liftHash(1.5, 64, -3.25);
        assertEquals(823L, h);
        double peak = liftRise(10_000, h) - 0.2 * Math.sin(10_000 * .25 + h);
        assertTrue(peak >= 5 && peak < 11, "peak " + peak);
        // Negative time gives only the wobble, and at t = 22 the base reaches 1 - e^-1 of its
        // peak, so it approaches the peak with time constant 22.
        assertEquals(0.2 * Math.sin(-8 * .25 + h), liftRise(-8, h), EPS);
        assertEquals(peak * (1 - Math.exp(-1)), liftRise(22, h) - 0.2 * Math.sin(22 * .25 + h), 1e-6);
    }
}
