/*
 * Checks SilentGateSequence's tick curves, barrage timing and layout geometry. The geometry covers
 * where the gate, door and ground circles sit for an anchor and yaw. It also checks how sky
 * circles avoid the gate wedge and settle on height tiers, and how a beam chooses a free circle.
 * Layouts take a long seed, and the same seed is reused across calls so results can be compared.
 * The last tests also check that a different seed changes a circle's height.
 */
package net.synenor.skill;

import static net.synenor.skill.SilentGateSequence.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SilentGateSequenceTest {
    private static final double EPS = 1e-6;
    /**
     * Mapping names to curves lets curvesAtTheirTicks run every curve from one CSV table.
     */
    private static final Map<String, DoubleUnaryOperator> CURVES = Map.of(
            "descent", SilentGateSequence::gateDescent, "strain", SilentGateSequence::descentStrain,
            "open", SilentGateSequence::gateOpen, "shake", SilentGateSequence::gateShake,
            "closing", SilentGateSequence::closingOpen, "rise", SilentGateSequence::gateRise,
            "slit", SilentGateSequence::endSlit);

    /**
     * Pairs such as 364.999999 and 365 sit just either side of a joint, so equal expected values
     * prove the curve has no jump there.
     */
    @ParameterizedTest(name = "{0}({1}) = {2}")
    @CsvSource({
            "descent, 158, 1", "descent, 189, 0.5", "descent, 225, -0.06", "descent, 230, 0",
            "strain, 158, 0", "strain, 189, 0.4379679", "strain, 220, 0",
            // A stuck crack up to 0.02, exactly 1 at 412, with no jumps between.
            "open, 340, 0", "open, 364.999999, 0.02", "open, 365, 0.02", "open, 411.999999, 1", "open, 412, 1",
            "shake, 340, 0", "shake, 343, 0.25", "shake, 394.999999, 0.22", "shake, 395, 0.22", "shake, 412, 0",
            // The ending plays the opening backwards, e clamped to 0..70: e 35 reads tick 376.
            "closing, -5, 1", "closing, 35, 0.1156290", "closing, 500, 0",
            "rise, 155, 0.6", "slit, 100, 0.5"})
    void curvesAtTheirTicks(String curve, double t, double expected) {
        // All curves share one absolute tolerance, so a CSV value with seven decimals is precise
        // enough.
        assertEquals(expected, CURVES.get(curve).applyAsDouble(t), EPS);
    }

    @Test
    void barrageTiming() {
        // The shot tick depends on the second argument: 100 moves it to 74, while 200 leaves it at
        // KILL_TICK.
        assertEquals(74, shotTick(KILL_TICK, 100));
        assertEquals(KILL_TICK, shotTick(KILL_TICK, 200));
        // With 100 the kill barrage starts at age 62, and withheld holds through that age
        // inclusive but not at 63.
        assertEquals(62, killBarrageAge(100));
        assertTrue(withheld(62, 62));
        assertFalse(withheld(63, 62));
        assertEquals(450, endTick(200));
        // For 40 circles with barrage length 300 and seed 77, ages from -5 collect every firing
        // age. Starting at -5 shows nothing fires before age 0. The checks then prove a fixed
        // period of 26 to 37 ticks, a first shot inside the first period, and no shot at or past
        // 300.
        for (int circle = 0; circle < 40; circle++) {
            List<Integer> ages = new ArrayList<>();
            for (int age = -5; age < 400; age++) if (fires(circle, age, 300, 77L)) ages.add(age);
            int period = ages.get(1) - ages.get(0);
            assertTrue(period >= 26 && period <= 37, "period " + period);
            assertTrue(ages.get(0) >= 0 && ages.get(0) < period, "first shot of circle " + circle);
            assertTrue(ages.get(ages.size() - 1) < 300, "no shot after the barrage");
            for (int i = 1; i < ages.size(); i++) assertEquals(period, ages.get(i) - ages.get(i - 1));
        }
    }

    @Test
    void gateGeometry() {
        Vec3 anchor = new Vec3(100, 64, -20);
        Vec3 center = gateCenter(anchor, 0f);
        // With yaw 0 forward is +Z, so the gate centre sits 256 blocks ahead of the anchor and 318
        // above it.
        assertEquals(0, new Vec3(100, 64 + 318, 236).distanceTo(center), EPS);
        // Yaw 90 turns forward to -X, moving the same 256-block offset onto the x axis.
        assertEquals(0, new Vec3(100 - 256, 64 + 318, -20).distanceTo(gateCenter(anchor, 90f)), EPS);
        assertEquals(0, center.distanceTo(doorCenter(anchor, 0f)), EPS);
        // The foot read with argument 1 lies 538 above the anchor, well over the gate centre's
        // 318.
        assertEquals(64 + 538, gateFoot(anchor, 0f, 1).y, EPS);
        // Circles 0 and 7 sit 6 blocks either side of the anchor along X and 3 blocks above it.
        assertEquals(0, new Vec3(94, 67, -20).distanceTo(groundCircle(anchor, 0f, 0)), EPS);
        assertEquals(0, new Vec3(106, 67, -20).distanceTo(groundCircle(anchor, 0f, 7)), EPS);
        assertEquals(45.0, lean(new Vec3(0, 10, 0), new Vec3(5, 5, 0)), EPS);
        // This lean needs a looser tolerance than the 45-degree case.
        assertEquals(90.0, lean(new Vec3(0, 10, 0), new Vec3(5, 12, 0)), 1e-4);
    }

    @Test
    void skyCirclesStayOutOfTheGateAndOnTheirTiers() {
        assertFalse(clearOfGate(GATE_AHEAD, 0));
        // At lateral 95 the boundary lies between 33.9 and 34 short of GATE_AHEAD.
        assertFalse(clearOfGate(GATE_AHEAD - 33.9, 95));
        assertTrue(clearOfGate(GATE_AHEAD - 34, 95));
        // At along 100 the wedge needs |lateral| of at least 22.
        assertFalse(clearOfGate(100, 21.9));
        assertTrue(clearOfGate(100, -22.5));
        // Along 40 on the centre line is clear while along 80 is not, so the blocked area begins
        // between them.
        assertTrue(clearOfGate(40, 0));
        assertFalse(clearOfGate(80, 0));
        assertTrue(clearOfGate(GATE_AHEAD + 34, 0));
        // tier repeats every 256 indexes, so -1 maps like 255 and 256 like 0.
        assertEquals(tier(255), tier(-1));
        assertEquals(tier(0), tier(256));
        for (int i = 0; i < 5; i++) assertEquals(i, tier(i), "the first five circles fill the tiers in order");
        // With seed 5, every circle of the full layout must be clear of the gate and within 4
        // blocks of its tier height. Each must also be born between ticks 430 and 452.
        for (int i = 0; i < MAX_CIRCLES; i++) {
            // With yaw 0 forward is +Z and lateral is +X, so the layout reads straight off z and x.
            Vec3 p = skyCircle(Vec3.ZERO, 0f, 5L, i, MAX_CIRCLES);
            assertTrue(clearOfGate(p.z, p.x), "circle " + i + " inside the gate area");
            assertEquals(TIER_HEIGHTS[tier(i)], p.y, 4.0);
            double born = circleBorn(i);
            assertTrue(born >= 430 && born <= 452, "born " + born);
        }
        // Seeds 5 and 6 give circle 9 different heights, so the seed moves circles within a tier.
        assertNotEquals(skyCircle(Vec3.ZERO, 0f, 5L, 9, 16).y, skyCircle(Vec3.ZERO, 0f, 6L, 9, 16).y);
    }

    @Test
    void beamCircleTakesAFreeCircleOnlyWithinTheDetour() {
        // From a point 1000 blocks up no circle qualifies, so nearestCircle returns -1 even with
        // every circle free.
        assertEquals(-1, nearestCircle(Vec3.ZERO, 0f, 11L, 64, new Vec3(0, 1000, 0), i -> true), "nothing above");
        // When the predicate rejects every circle, beamCircle returns -1.
        assertEquals(-1, beamCircle(Vec3.ZERO, 0f, 11L, 64, Vec3.ZERO, i -> false));
        int detours = 0, refusals = 0;
        for (int k = 0; k < MAX_CIRCLES; k++) {
            // Straight under circle k, with k busy: the nearest other circle, if within 25, else none.
            Vec3 c = skyCircle(Vec3.ZERO, 0f, 11L, k, MAX_CIRCLES);
            Vec3 under = new Vec3(c.x, -1000, c.z);
            int busy = k;
            // With all circles free, the circle straight above the point is chosen.
            assertEquals(k, beamCircle(Vec3.ZERO, 0f, 11L, MAX_CIRCLES, under, i -> true));
            int other = nearestCircle(Vec3.ZERO, 0f, 11L, MAX_CIRCLES, under, i -> i != busy);
            Vec3 o = skyCircle(Vec3.ZERO, 0f, 11L, other, MAX_CIRCLES);
            // The detour is measured horizontally only, matching a point 1000 blocks below the
            // layout.
            boolean near = Math.hypot(o.x - c.x, o.z - c.z) <= MAX_DETOUR;
            assertEquals(near ? other : -1, beamCircle(Vec3.ZERO, 0f, 11L, MAX_CIRCLES, under, i -> i != busy));
            if (near) detours++; else refusals++;
        }
        // The seed and layout must produce at least one detour and one refusal, or the loop would
        // test only one branch.
        assertTrue(detours > 0 && refusals > 0, "the layout should exercise both outcomes");
    }
}
