/*
 * Checks the atomic sequence's timing curves and flags at set ages, its cast clock, the sight-line
 * test against the beam column, camera budgets, pressure waves and two geometry helpers. Every
 * member of AtomicSequence is imported statically, so the unqualified curve and constant names
 * come from it. The parameterized test looks each curve up by name in CURVES and compares its
 * value at an age within 1e-4. The other tests call the methods directly.
 */
package net.synenor.skill;

import static net.synenor.skill.AtomicSequence.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AtomicSequenceTest {
    /**
     * Maps each CSV curve name to its method, so a new curve needs one entry here plus its rows
     * below.
     */
    private static final Map<String, DoubleUnaryOperator> CURVES = Map.ofEntries(
            Map.entry("heartbeat", a -> heartbeat(a)), Map.entry("compression", a -> compression(a)),
            Map.entry("blackout", a -> blackout(a)), Map.entry("junction", a -> junctionWaveRadius(a)),
            Map.entry("windup", a -> armWindup(a)), Map.entry("visibility", a -> visibility(a)),
            Map.entry("transition", a -> transitionOpacity(a)), Map.entry("fortress", a -> fortressWaveHeight(a)),
            Map.entry("release", a -> releaseRadius(a)), Map.entry("letterbox", a -> letterbox(a)),
            Map.entry("shock", a -> shockRadius(a)), Map.entry("beamRadius", a -> beamRadius(a)),
            Map.entry("beamHeight", a -> beamHeight(a)), Map.entry("scar", a -> scarOpacity(a)),
            Map.entry("returnBlend", a -> returnBlend(a)));

    /**
     * Rows sit on the edges of each curve. Junction is 34.1 at 202 and 0 at 203, and fortress
     * reads -1 outside its span and 27 at 199. Release, letterbox, shock and beamHeight are 0 just
     * before they start.
     */
    @ParameterizedTest(name = "{0}({1}) = {2}")
    @CsvSource({
            "heartbeat, -1, 0", "heartbeat, 5, 0.6", "heartbeat, 27, 0.6065307",
            "compression, 401, 0.875", "blackout, 406, 0.64",
            "junction, 180, 0", "junction, 202, 34.1", "junction, 203, 0",
            "windup, 396, 1", "visibility, -0.1, 0", "visibility, 834, 0", "transition, 115, 0.48",
            "fortress, 169.9, -1", "fortress, 177, -1", "fortress, 199, 27", "fortress, 220, -1", "fortress, 350, -1",
            "release, 395.9, 0", "release, 404, 35", "release, 414, 0",
            "letterbox, 395.9, 0", "letterbox, 396, 1", "letterbox, 414, 0",
            "shock, 413.9, 0", "shock, 534, 98", "beamRadius, 734, 0",
            "beamHeight, 413.9, 0", "beamHeight, 430, 1024",
            "scar, 834, 0.42", "returnBlend, 826, 1"})
    void curvesAtTheirDocumentedTicks(String curve, double age, double expected) {
        // The 1e-4 tolerance lets rows give rounded values such as 0.6065307.
        assertEquals(expected, CURVES.get(curve).applyAsDouble(age), 1e-4);
    }

    @Test
    void smoothstepAndCastClock() {
        // phase is a clamped smoothstep of the age between its two bounds. For 2.5 of 10, t = 0.25
        // and 3t² - 2t³ = 0.1875 - 0.03125 = 0.15625; ages outside the bounds give 0 and 1.
        assertEquals(0.5f, phase(5, 0, 10));
        assertEquals(0.15625f, phase(2.5, 0, 10));
        assertEquals(0f, phase(-3, 0, 10));
        assertEquals(1f, phase(13, 0, 10));
        // Started 100, now 300, unreleased: 200. Released 600, now 610: 416.
        assertEquals(200f, castAge(300, 100, -1));
        // Before the start the age is 0, and an unreleased cast stops at WAIT_TICK, even 4900
        // ticks in.
        assertEquals(0f, castAge(50, 100, -1));
        assertEquals(WAIT_TICK, castAge(5000, 100, -1));
        // After release the age continues from WAIT_TICK by the ticks since release, so a tick
        // before release still reads WAIT_TICK.
        assertEquals(WAIT_TICK, castAge(599, 100, 600));
        assertEquals(416f, castAge(610, 100, 600));
        // Asked at 200 with start 0: released at 409, so the age holds three ticks and resumes.
        assertEquals(409L, releaseTime(200, 0));
        // Asked at 1000, the release falls on that same tick.
        assertEquals(1000L, releaseTime(1000, 0));
        assertEquals(WAIT_TICK, castAge(408, 0, releaseTime(200, 0)));
        // One tick after the 409 release, the age is WAIT_TICK + 1.
        assertEquals(WAIT_TICK + 1f, castAge(410, 0, releaseTime(200, 0)));
    }

    @Test
    void flagsAtTheirBoundaries() {
        // protectedDuringCast holds from age 0 up to, but not including, END.
        assertFalse(protectedDuringCast(-0.1));
        assertTrue(protectedDuringCast(0));
        assertFalse(protectedDuringCast(END));
        // movementLocked ends at 826.
        assertTrue(movementLocked(825.9));
        assertFalse(movementLocked(826));
        // Each on value sits just inside a window edge and the paired off value just outside,
        // bracketing 10 and 14, 400, 410 and 412; ATOMIC_WORD itself reads as on.
        double[] on = {10, 13.9, ATOMIC_WORD, 399.9, 410, 411.9};
        double[] off = {9.9, 14, 395.9, 400, 409.9, 412};
        for (double a : on) assertTrue(impact(a), "impact at " + a);
        for (double a : off) assertFalse(impact(a), "no impact at " + a);
    }

    @Test
    void beamBlocksSightLinesThroughIt() {
        // 120 ticks after DETONATION a line through the vertical axis at x = z = 0 is blocked,
        // while one tick before DETONATION the same line is clear.
        double age = DETONATION + 120;
        assertTrue(columnOccludes(new Vec3(-200, 10, 0), new Vec3(200, 10, 0), age));
        assertFalse(columnOccludes(new Vec3(-200, 10, 0), new Vec3(200, 10, 0), DETONATION - 1));
        assertFalse(columnOccludes(new Vec3(-200, 10, 200), new Vec3(200, 10, 200), age));
        assertFalse(columnOccludes(new Vec3(-200, 10, 0), new Vec3(-150, 10, 0), age), "stops short of the beam");
        assertFalse(columnOccludes(new Vec3(-200, BEAM_HEIGHT + 1, 0), new Vec3(200, BEAM_HEIGHT + 1, 0), age));
        assertFalse(columnOccludes(new Vec3(-200, -BEAM_DEPTH - 1, 0), new Vec3(200, -BEAM_DEPTH - 1, 0), age));
        assertFalse(columnOccludes(new Vec3(-200, 2000, 0), new Vec3(200, 3000, 0), age), "crosses the axis above the top");
        // A vertical segment blocks the view at x = 0, inside the beam radius, but not at x = 150.
        assertTrue(columnOccludes(new Vec3(0, 10, 0), new Vec3(0, 500, 0), age), "vertical inside the radius");
        assertFalse(columnOccludes(new Vec3(150, 10, 0), new Vec3(150, 500, 0), age), "vertical outside the radius");
    }

    @Test
    void cameraBudgetAndPressureWaves() {
        // The one-argument budget is 16 at 1, 64 at 5 and 112 at 10. The form that also takes an
        // age gives 80 at 466 and 64 at 614.
        assertEquals(64f, cameraBudget(5));
        assertEquals(16f, cameraBudget(1));
        assertEquals(112f, cameraBudget(10));
        assertEquals(80f, cameraBudget(5, 466));
        assertEquals(64f, cameraBudget(5, 614));
        // Age 429, wave 1: 0.75 of the cycle, 24 past the beam edge.
        assertEquals(beamRadius(429) + 24f, pressureWaveRadius(429, 1), 1e-4f);
        // Wave 1 has no radius eight ticks after DETONATION.
        assertEquals(0f, pressureWaveRadius(DETONATION + 8, 1));
        // At age 500, wave 0 does not cross at MAX_RADIUS or at 32.1 beyond it.
        assertFalse(pressureCrosses(500, 0, MAX_RADIUS));
        assertFalse(pressureCrosses(500, 0, MAX_RADIUS + 32.1));
    }

    @Test
    void groundTraceEndsAtTheCageAndShotsHandOff() {
        // At its end the ground trace lies on the cage circle along x, at y 0.08.
        assertEquals(0, new Vec3(CAGE_RADIUS, 0.08, 0).distanceTo(groundTracePoint(200, 0)), 1e-9);
        // The final segment starts where the previous one ends.
        assertEquals(0, shot(773.999, 30f).offset().distanceTo(shot(774, 30f).offset()), 0.01);
    }
}
