package net.synenor.skill;

import static net.synenor.skill.AtomicSequence.*;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class AtomicSequenceTest {
    private static final float EPS = 1e-5f;

    @Test
    void smoothstepPhase() {
        assertAll(
                () -> assertEquals(0.5f, phase(5, 0, 10)),
                () -> assertEquals(0.15625f, phase(2.5, 0, 10)),
                () -> assertEquals(0f, phase(-3, 0, 10)),
                () -> assertEquals(1f, phase(13, 0, 10)));
    }

    @Test
    void castAgeHoldsAtTheWaitTickUntilRelease() {
        assertAll(
                () -> assertEquals(200f, castAge(300, 100, -1)),
                () -> assertEquals(0f, castAge(50, 100, -1)),
                () -> assertEquals(WAIT_TICK, castAge(5000, 100, -1)),
                () -> assertEquals(WAIT_TICK, castAge(599, 100, 600), "before the release tick it still holds"),
                () -> assertEquals(416f, castAge(610, 100, 600)),
                () -> assertEquals(409L, releaseTime(200, 0)),
                () -> assertEquals(1000L, releaseTime(1000, 0)),
                // Released at 409: held for three ticks, then resumes from 406.
                () -> assertEquals(WAIT_TICK, castAge(408, 0, releaseTime(200, 0))),
                () -> assertEquals(WAIT_TICK + 1f, castAge(410, 0, releaseTime(200, 0))));
    }

    @Test
    void windowsOpenAndCloseOnTheirTicks() {
        assertAll(
                () -> assertEquals(0f, heartbeat(-1)),
                () -> assertEquals(1f, heartbeat(0)),
                () -> assertEquals(1f, heartbeat(28)),
                () -> assertEquals(0.6f, heartbeat(5), EPS),
                () -> assertEquals((float) Math.exp(-0.5), heartbeat(27), EPS),
                () -> assertEquals(0f, compression(395)),
                () -> assertEquals(0.875f, compression(401), EPS),
                () -> assertEquals(1f, compression(406)),
                () -> assertEquals(0f, blackout(400)),
                () -> assertEquals(0.64f, blackout(WAIT_TICK), EPS),
                () -> assertEquals(0f, blackout(WAIT_TICK + 2)),
                () -> assertEquals(0f, junctionWaveRadius(180)),
                () -> assertEquals(34.1f, junctionWaveRadius(202), 1e-4f),
                () -> assertEquals(0f, junctionWaveRadius(203)),
                () -> assertEquals(1f, armWindup(394)),
                () -> assertEquals(1f, armWindup(ATOMIC_WORD)),
                () -> assertEquals(0f, armWindup(ATOMIC_WORD + 6)),
                () -> assertEquals(0f, visibility(-0.1)),
                () -> assertEquals(1f, visibility(END - 20)),
                () -> assertEquals(0f, visibility(END)),
                () -> assertEquals(0.48f, transitionOpacity(115), EPS),
                () -> assertEquals(0f, transitionOpacity(121)),
                () -> assertEquals(-1f, fortressWaveHeight(169.9)),
                () -> assertEquals(-1f, fortressWaveHeight(177)),
                () -> assertEquals(0f, fortressWaveHeight(178)),
                () -> assertEquals(27f, fortressWaveHeight(199), 1e-4f),
                () -> assertEquals(-1f, fortressWaveHeight(220)),
                () -> assertEquals(-1f, fortressWaveHeight(350)),
                () -> assertEquals(0f, releaseRadius(ATOMIC_WORD - 0.1)),
                () -> assertEquals(1f, releaseRadius(ATOMIC_WORD)),
                () -> assertEquals(35f, releaseRadius(404)),
                () -> assertEquals(0f, releaseRadius(DETONATION)));
    }

    @Test
    void flagsAtTheirBoundaries() {
        assertAll(
                () -> assertEquals(0f, letterbox(395.9)),
                () -> assertEquals(1f, letterbox(396)),
                () -> assertEquals(1f, letterbox(413.9)),
                () -> assertEquals(0f, letterbox(DETONATION)),
                () -> assertFalse(protectedDuringCast(-0.1)),
                () -> assertTrue(protectedDuringCast(0)),
                () -> assertFalse(protectedDuringCast(END)),
                () -> assertTrue(movementLocked(825.9)),
                () -> assertFalse(movementLocked(826)),
                () -> assertEquals(1f, returnBlend(826), "movement unlocks when returnBlend reaches 1"),
                () -> assertFalse(impact(9.9)),
                () -> assertTrue(impact(10)),
                () -> assertFalse(impact(14)),
                () -> assertTrue(impact(ATOMIC_WORD)),
                () -> assertFalse(impact(400)),
                () -> assertTrue(impact(410)),
                () -> assertFalse(impact(412)));
    }

    @Test
    void beamAndScarLifetime() {
        assertAll(
                () -> assertEquals(0f, shockRadius(DETONATION - 0.1)),
                () -> assertEquals(MAX_RADIUS, shockRadius(DETONATION + 120)),
                () -> assertEquals(MAX_RADIUS, beamRadius(BEAM_RETRACTION)),
                () -> assertEquals(0f, beamRadius(BEAM_RETRACTION + 160)),
                () -> assertEquals(0f, beamHeight(DETONATION - 0.1)),
                () -> assertEquals(BEAM_HEIGHT, beamHeight(DETONATION + 16)),
                () -> assertEquals(0.75f, scarOpacity(BEAM_RETRACTION + 160), EPS),
                () -> assertEquals(0.42f, scarOpacity(END), EPS),
                () -> assertEquals(0.42f, scarOpacity(SCAR_FADE_START), EPS),
                () -> assertEquals(0f, scarOpacity(SCAR_END)));
    }

    @Test
    void beamBlocksSightLinesThroughIt() {
        double age = DETONATION + 120;
        assertAll(
                () -> assertTrue(columnOccludes(new Vec3(-200, 10, 0), new Vec3(200, 10, 0), age)),
                () -> assertFalse(columnOccludes(new Vec3(-200, 10, 0), new Vec3(200, 10, 0), DETONATION - 1)),
                () -> assertFalse(columnOccludes(new Vec3(-200, 10, 200), new Vec3(200, 10, 200), age)),
                () -> assertFalse(columnOccludes(new Vec3(-200, 10, 0), new Vec3(-150, 10, 0), age)),
                () -> assertFalse(columnOccludes(new Vec3(-200, BEAM_HEIGHT + 1, 0), new Vec3(200, BEAM_HEIGHT + 1, 0), age)),
                () -> assertFalse(columnOccludes(new Vec3(-200, -BEAM_DEPTH - 1, 0), new Vec3(200, -BEAM_DEPTH - 1, 0), age)),
                () -> assertTrue(columnOccludes(new Vec3(0, 10, 0), new Vec3(0, 500, 0), age)),
                () -> assertFalse(columnOccludes(new Vec3(150, 10, 0), new Vec3(150, 500, 0), age)),
                // A line that crosses the axis only above the beam top.
                () -> assertFalse(columnOccludes(new Vec3(-200, 2000, 0), new Vec3(200, 3000, 0), age)));
    }

    @Test
    void cameraBudgetAndPressureWaves() {
        assertAll(
                () -> assertEquals(64f, cameraBudget(5)),
                () -> assertEquals(16f, cameraBudget(1)),
                () -> assertEquals(112f, cameraBudget(10)),
                () -> assertEquals(80f, cameraBudget(5, 466)),
                () -> assertEquals(64f, cameraBudget(5, 614)),
                () -> assertEquals(beamRadius(429) + 24f, pressureWaveRadius(429, 1), 1e-4f),
                () -> assertEquals(0f, pressureWaveRadius(DETONATION + 8, 1)),
                () -> assertFalse(pressureCrosses(500, 0, MAX_RADIUS)),
                () -> assertFalse(pressureCrosses(500, 0, MAX_RADIUS + 32.1)));
    }

    @Test
    void pathsStartAndEndWhereDocumented() {
        Vec3 hand = new Vec3(1, 2, 3);
        Vec3 groundStart = convergencePoint(0, 0.2, 0, hand);
        Vec3 skyStart = convergencePoint(0, 0.5, 0, hand);
        assertAll(
                () -> assertEquals(0.12, groundStart.y, 1e-9),
                () -> assertEquals(1.8 + 0.2 * 0.8, groundStart.horizontalDistance(), 1e-9),
                () -> assertEquals(16.5, skyStart.y, 1e-9),
                () -> assertEquals(4.0, skyStart.horizontalDistance(), 1e-9),
                () -> assertEquals(hand, convergencePoint(50, 0.7, 1, hand)),
                () -> assertEquals(hand, convergencePoint(50, 0.7, 3, hand)),
                () -> assertEquals(0, new Vec3(CAGE_RADIUS, 0.08, 0).distanceTo(groundTracePoint(200, 0)), 1e-9));
    }

    @Test
    void finalShotHandsOffWithoutAJump() {
        Shot before = shot(773.999, 30f);
        Shot after = shot(774, 30f);
        assertEquals(0, before.offset().distanceTo(after.offset()), 0.01);
        assertEquals(76f, after.fov());
    }
}
