package net.synenor.skill;

import static net.synenor.skill.BlueRedRules.*;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.synenor.skill.BlueRedRules.BlueState;
import net.synenor.skill.BlueRedRules.RedMeetsBlue;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BlueRedRulesTest {
    private static final double EPS = 1e-9;

    @Test
    void blueStateMachine() {
        assertAll(
                () -> assertNull(onRelease(BlueState.CHARGING), "releasing while charging cancels"),
                () -> assertEquals(BlueState.ANCHORED, onRelease(BlueState.READY)),
                () -> assertEquals(BlueState.ANCHORED, onRelease(BlueState.ANCHORED)),
                () -> assertEquals(BlueState.ANCHORED, atChargeLimit(BlueState.READY, 40, 40)),
                () -> assertEquals(BlueState.READY, atChargeLimit(BlueState.READY, 39, 40)),
                () -> assertEquals(BlueState.CHARGING, atChargeLimit(BlueState.CHARGING, 99, 40)),
                () -> assertTrue(expired(BlueState.CHARGING, 40, 0, 40, 100)),
                () -> assertFalse(expired(BlueState.CHARGING, 39, 500, 40, 100)),
                () -> assertFalse(expired(BlueState.READY, 10_000, 10_000, 40, 100)),
                () -> assertTrue(expired(BlueState.ANCHORED, 0, 100, 40, 100)),
                () -> assertFalse(expired(BlueState.ANCHORED, 500, 99, 40, 100)),
                () -> assertEquals(RedMeetsBlue.SMALL_PURPLE, meet(BlueState.CHARGING)),
                () -> assertEquals(RedMeetsBlue.PURPLE, meet(BlueState.READY)),
                () -> assertEquals(RedMeetsBlue.PURPLE, meet(BlueState.ANCHORED)));
    }

    @Test
    void shotPowerAndItsScalers() {
        assertAll(
                () -> assertEquals(0.0, shotPower(SHOT_MERGE - 1)),
                () -> assertEquals(0.4, shotPower(SHOT_MERGE), EPS),
                () -> assertEquals(0.7, shotPower(34), EPS),
                () -> assertEquals(0.98125, shotPower(49), EPS),
                () -> assertEquals(1.0, shotPower(SHOT_FORM)),
                () -> assertEquals(2.6 * (0.52 + 0.48 * 0.4), shotRadius(0), EPS),
                () -> assertEquals(2.6, shotRadius(3), EPS),
                () -> assertEquals(87.6, shotRange(0.1), EPS),
                () -> assertEquals(120.0, shotRange(1), EPS),
                () -> assertEquals(5, shotCarveRadius(1)),
                () -> assertEquals(3, shotCarveRadius(0)),
                () -> assertEquals(0.55, shotDamageScale(2), EPS),
                () -> assertEquals(0.55 * (0.35 + 0.65 * 0.16), shotDamageScale(0.4), EPS));
    }

    @Test
    void smallPurpleAndRedPower() {
        assertAll(
                () -> assertEquals(0.6, smallPower(30, 60, 1, 4), EPS),
                () -> assertEquals(0.6, smallPower(0, 60, 2, 4), EPS),
                () -> assertEquals(0.4, smallPower(0, 60, 0, 4), EPS),
                () -> assertEquals(0.8, smallPower(500, 60, 0, 4), EPS),
                () -> assertEquals(0.8, smallPower(1, 0, 0, 4), EPS),
                () -> assertEquals(0.8, smallPower(0, 60, 1, 0), EPS),
                () -> assertEquals(0.2, redPower(0, 40), EPS),
                () -> assertEquals(0.6, redPower(20, 40), EPS),
                () -> assertEquals(1.0, redPower(80, 40), EPS),
                () -> assertEquals(1.0, redPower(1, 0), EPS));
    }

    @Test
    void followIsADampedSpring() {
        Vec3[] first = follow(Vec3.ZERO, Vec3.ZERO, new Vec3(10, 0, 0));
        assertEquals(1.2, first[0].x, EPS);
        assertEquals(1.2, first[1].x, EPS);
        Vec3[] second = follow(first[0], first[1], new Vec3(10, 0, 0));
        assertEquals(0.888 + 1.056, second[1].x, EPS);
        assertEquals(1.2 + 1.944, second[0].x, EPS);
    }

    @Test
    void segmentSphereEntry() {
        Vec3 c = Vec3.ZERO;
        assertAll(
                () -> assertEquals(0.4, segmentSphere(new Vec3(-10, 0, 0), new Vec3(10, 0, 0), c, 2), EPS),
                () -> assertEquals(0.0, segmentSphere(new Vec3(1, 0, 0), new Vec3(10, 0, 0), c, 2)),
                () -> assertEquals(-1.0, segmentSphere(new Vec3(-10, 5, 0), new Vec3(10, 5, 0), c, 2)),
                () -> assertEquals(-1.0, segmentSphere(new Vec3(5, 0, 0), new Vec3(5, 0, 0), c, 2)),
                () -> assertEquals(-1.0, segmentSphere(new Vec3(5, 0, 0), new Vec3(10, 0, 0), c, 2)),
                () -> assertEquals(-1.0, segmentSphere(new Vec3(-10, 0, 0), new Vec3(-5, 0, 0), c, 2)),
                () -> assertEquals(1.0, segmentSphere(new Vec3(-10, 0, 0), new Vec3(-2, 0, 0), c, 2), EPS));
    }

    @Test
    void distanceToSegmentClampsToTheEnds() {
        Vec3 a = new Vec3(0, 0, 0);
        Vec3 b = new Vec3(10, 0, 0);
        assertAll(
                () -> assertEquals(3.0, distanceToSegment(new Vec3(5, 3, 0), a, b), EPS),
                () -> assertEquals(5.0, distanceToSegment(new Vec3(-3, 4, 0), a, b), EPS),
                () -> assertEquals(5.0, distanceToSegment(new Vec3(13, 4, 0), a, b), EPS),
                () -> assertEquals(5.0, distanceToSegment(new Vec3(3, 4, 0), a, a), EPS),
                () -> assertEquals(new Vec3(6, 0, 0), redAt(a, new Vec3(1, 0, 0), RED_SPEED, 2)));
    }

    @Test
    void purpleTimingAndStrikes() {
        assertAll(
                () -> assertEquals(-PURPLE_LIFT, purpleRise(PURPLE_CONTACT), EPS),
                () -> assertEquals(-8.0, purpleRise(70), EPS),
                () -> assertEquals(0.0, purpleRise(128), EPS),
                () -> assertEquals(200, strikeTick(0)),
                () -> assertEquals(284, strikeTick(PURPLE_STRIKES - 1)),
                () -> assertEquals(10f, credit(10f, -3f)),
                () -> assertEquals(0f, credit(10f, 14f)),
                () -> assertEquals(6f, credit(10f, 4f)));
        for (int k = 0; k < 200; k++) {
            double[] o = strikeOffset(k);
            double d = Math.hypot(o[0], o[1]);
            assertTrue(d >= 7 && d < 30, "strike " + k + " at " + d);
        }
        long h = liftHash(1.5, 64, -3.25);
        assertEquals((long) Math.floor(1.5 * 31 + 64 * 13 - 3.25 * 17), h);
        double peak = liftRise(10_000, h) - 0.2 * Math.sin(10_000 * .25 + h);
        assertTrue(peak >= 5 && peak < 11, "peak " + peak);
        assertEquals(0.2 * Math.sin(-8 * .25 + h), liftRise(-8, h), EPS);
        assertEquals(peak * (1 - Math.exp(-1)), liftRise(22, h) - 0.2 * Math.sin(22 * .25 + h), 1e-6);
    }
}
