/*
 * Pins SupernovaSequence's pure curves to known values at chosen ages. It also checks two of its
 * shape rules: the core radius at the cut, and how the seed delays the start of the swallow curve.
 */
package net.synenor.skill;

import static net.synenor.skill.SupernovaSequence.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SupernovaSequenceTest {
    /**
     * Maps each CSV curve name to its static curve so one parameterized test covers all of them; a
     * name missing here gives null and the test fails with a NullPointerException.
     */
    private static final Map<String, DoubleUnaryOperator> CURVES = Map.ofEntries(
            Map.entry("rift", a -> chargeRiftScale(a)), Map.entry("blackout", a -> skyBlackout(a)),
            Map.entry("skyScale", a -> skyScale(a)), Map.entry("pulse", a -> activationPulse(a)),
            Map.entry("pulseRadius", a -> skyPulseRadius(a)), Map.entry("pulseStrength", a -> skyPulseStrength(a)),
            Map.entry("ribbon", a -> ribbonVisibility(a)),
            Map.entry("fov", a -> cameraFov(a)), Map.entry("pressure", a -> pressure(a)),
            Map.entry("gain", a -> environmentGain(a)));

    @ParameterizedTest(name = "{0}({1}) = {2}")
    @CsvSource({
            "rift, 70, 0.5", "blackout, 442, 1", "skyScale, 368, 1.65", "pulse, 13.5, 0.5",
            "pulseRadius, 441.9, 96", "pulseRadius, 442, 225", "pulseStrength, 2, 0.65", "pulseStrength, 448, 0.65",
            "ribbon, 322, 1", "fov, 324, 0.88", "pressure, 320, 1", "gain, 324, 0.032"})
    void curvesAtTheirTicks(String curve, double age, double expected) {
        assertEquals(expected, CURVES.get(curve).applyAsDouble(age), 1e-5);
    }

    @Test
    void coreGrowthStopsAtTheCut() {
        // The expected value is the growth formula taken at 328 of 340; coreRadius(CUT_START) must
        // equal it, so growth stops there.
        float atCut = 0.15f + (float) Math.pow(328.0 / 340.0, 0.95) * 8.35f;
        assertEquals(atCut, coreRadius(CUT_START), 1e-4f);
        // One tick later, at 329, the radius is expected at half the value at the cut rather than
        // still growing.
        assertEquals(atCut / 2, coreRadius(329), 1e-4f);
    }

    @Test
    void swallowStartIsDelayedByTheClampedSeed() {
        // Seed 0 starts swallowing right after PEEL_END, while seed 1 is still at 0 thirteen ticks
        // later.
        assertTrue(swallow(PEEL_END + 1, 0) > 0);
        assertEquals(0f, swallow(PEEL_END + 14, 1));
        // At age 290 a seed of 7 acts as 1 and a seed of -3 as 0, so the seed is clamped to the
        // range 0 to 1.
        assertEquals(swallow(290, 1), swallow(290, 7));
        assertEquals(swallow(290, 0), swallow(290, -3));
        assertEquals(1f, swallow(SWALLOW_END, 1));
    }
}
