package net.synenor.skill;

import static net.synenor.skill.SupernovaSequence.*;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SupernovaSequenceTest {
    private static final float EPS = 1e-5f;

    @Test
    void skyOpensAtReleaseAndClosesOnSchedule() {
        assertAll(
                () -> assertEquals(0.5f, chargeRiftScale(70), EPS),
                () -> assertEquals(1f, chargeRiftScale(CHARGE_TICKS + 50)),
                () -> assertEquals(0f, skyBlackout(SKY_RELEASE)),
                () -> assertEquals(1f, skyBlackout(SKY_RELEASE + 20)),
                () -> assertEquals(1f, skyBlackout(SKY_CLOSE_START)),
                () -> assertEquals(0f, skyBlackout(SKY_CLOSE_END)),
                () -> assertEquals(1f, skyScale(SKY_RELEASE)),
                () -> assertEquals(1.65f, skyScale(SKY_RELEASE + 20), EPS),
                () -> assertEquals(0f, skyScale(SKY_CLOSE_END)));
    }

    @Test
    void activationPulseAndSkyPulse() {
        assertAll(
                () -> assertEquals(0f, activationPulse(0)),
                () -> assertEquals(1f, activationPulse(2)),
                () -> assertEquals(1f, activationPulse(5)),
                () -> assertEquals(0.5f, activationPulse(13.5), EPS),
                () -> assertEquals(0f, activationPulse(22)),
                () -> assertEquals(6f, skyPulseRadius(0)),
                () -> assertEquals(96f, skyPulseRadius(SKY_CLOSE_START - 0.1)),
                () -> assertEquals(225f, skyPulseRadius(SKY_CLOSE_START)),
                () -> assertEquals(0f, skyPulseRadius(SKY_CLOSE_END)),
                () -> assertEquals(0.65f, skyPulseStrength(2), EPS),
                () -> assertEquals(0f, skyPulseStrength(SKY_CLOSE_START)),
                () -> assertEquals(0.65f, skyPulseStrength(SKY_CLOSE_START + 6), EPS),
                () -> assertEquals(0.65f, skyPulseStrength(SKY_CLOSE_END - 6), EPS),
                () -> assertEquals(0f, skyPulseStrength(SKY_CLOSE_END)));
    }

    @Test
    void swallowStartIsDelayedByTheClampedSeed() {
        assertAll(
                () -> assertTrue(swallow(PEEL_END + 1, 0) > 0),
                () -> assertEquals(0f, swallow(PEEL_END + 14, 1)),
                () -> assertEquals(swallow(290, 1), swallow(290, 7)),
                () -> assertEquals(swallow(290, 0), swallow(290, -3)),
                () -> assertEquals(1f, swallow(SWALLOW_END, 1)));
    }

    @Test
    void coreGrowsTowardImpactAndIsCut() {
        float atCut = 0.15f + (float) Math.pow(328.0 / 340.0, 0.95) * 8.35f;
        assertAll(
                () -> assertEquals(0.15f, coreRadius(0), EPS),
                () -> assertEquals(atCut, coreRadius(CUT_START), 1e-4f),
                // Growth stops at CUT_START; halfway through the cut the radius is halved.
                () -> assertEquals(atCut / 2, coreRadius(329), 1e-4f),
                () -> assertEquals(0f, coreRadius(CUT_END)),
                () -> assertEquals(0f, coreRadius(IMPACT)),
                () -> assertEquals(1f, ribbonVisibility(25)),
                () -> assertEquals(1f, ribbonVisibility(322)),
                () -> assertEquals(0f, ribbonVisibility(CUT_START)));
    }

    @Test
    void cameraAndEnvironment() {
        assertAll(
                () -> assertEquals(0.96f, cameraFov(0), EPS),
                () -> assertEquals(1.08f, cameraFov(220), EPS),
                () -> assertEquals(0.88f, cameraFov(QUIET_START), EPS),
                () -> assertEquals(0f, pressure(12)),
                () -> assertEquals(1f, pressure(320)),
                () -> assertEquals(1f, environmentGain(0)),
                () -> assertEquals(0.8f * 0.04f, environmentGain(QUIET_START), 1e-4f));
    }
}
