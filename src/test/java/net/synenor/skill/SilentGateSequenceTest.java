package net.synenor.skill;

import static net.synenor.skill.SilentGateSequence.*;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SilentGateSequenceTest {
    private static final double EPS = 1e-6;

    @Test
    void descentDropsThenDipsBelowGround() {
        assertAll(
                () -> assertEquals(1.0, gateDescent(BEAT_GATE)),
                () -> assertEquals(0.5, gateDescent(189), EPS),
                () -> assertEquals(0.0, gateDescent(DESCENT_END), EPS),
                () -> assertEquals(-0.06, gateDescent(225), EPS),
                () -> assertEquals(0.0, gateDescent(SETTLE_END)),
                () -> assertEquals(0.0, descentStrain(BEAT_GATE)),
                () -> assertEquals(0.35 + 0.65 * Math.exp(-2), descentStrain(189), EPS),
                () -> assertEquals(0.0, descentStrain(DESCENT_END)));
    }

    @Test
    void openingCrackPullAndEase() {
        double v1 = 0.98 / (30 / 2.0 + 17 / 3.0);
        assertAll(
                () -> assertEquals(0.0, gateOpen(OPEN_START)),
                () -> assertEquals(0.01, gateOpen(352.5), EPS),
                () -> assertEquals(0.02, gateOpen(STUCK_END - 1e-9), EPS),
                () -> assertEquals(0.02, gateOpen(STUCK_END), EPS),
                () -> assertEquals(0.02 + v1 * 15, gateOpen(OPEN_FAST_END), EPS),
                () -> assertEquals(0.731, gateOpen(OPEN_FAST_END), 1e-3),
                () -> assertEquals(1.0, gateOpen(OPEN_END - 1e-9), EPS),
                () -> assertEquals(1.0, gateOpen(OPEN_END)),
                () -> assertEquals(0.0, gateShake(OPEN_START)),
                () -> assertEquals(0.25, gateShake(343), EPS),
                () -> assertEquals(0.12, gateShake(STUCK_END), EPS),
                () -> assertEquals(0.22, gateShake(OPEN_FAST_END), EPS),
                () -> assertEquals(0.22, gateShake(OPEN_FAST_END - 1e-9), EPS),
                () -> assertEquals(0.0, gateShake(OPEN_END)));
    }

    @Test
    void endingPlaysTheOpeningBackwardsThenRises() {
        assertAll(
                () -> assertEquals(1.0, closingOpen(0)),
                () -> assertEquals(1.0, closingOpen(-5)),
                () -> assertEquals(gateOpen(376), closingOpen(35), EPS),
                () -> assertEquals(0.116, closingOpen(35), 1e-3),
                () -> assertEquals(0.0, closingOpen(END_CLOSE)),
                () -> assertEquals(0.0, closingOpen(500)),
                () -> assertEquals(0.0, gateRise(END_RISE_FROM)),
                () -> assertEquals(0.6, gateRise(155), EPS),
                () -> assertEquals(1.2, gateRise(END_RISE_TO), EPS),
                () -> assertEquals(0.0, endSlit(92)),
                () -> assertEquals(0.5, endSlit(100), EPS),
                () -> assertEquals(0.0, endSlit(END_RISE_TO)),
                () -> assertEquals(450, endTick(200)));
    }

    @Test
    void barrageTiming() {
        assertAll(
                () -> assertEquals(74, shotTick(KILL_TICK, 100)),
                () -> assertEquals(KILL_TICK, shotTick(KILL_TICK, 200)),
                () -> assertEquals(62, killBarrageAge(100)),
                () -> assertTrue(withheld(62, 62)),
                () -> assertFalse(withheld(63, 62)));
        for (int circle = 0; circle < 40; circle++) {
            List<Integer> ages = new ArrayList<>();
            for (int age = -5; age < 400; age++) if (fires(circle, age, 300, 77L)) ages.add(age);
            assertTrue(ages.get(0) >= 0 && ages.get(0) < 37, "first shot of circle " + circle);
            assertTrue(ages.get(ages.size() - 1) < 300, "no shot after the barrage");
            int period = ages.get(1) - ages.get(0);
            assertTrue(period >= 26 && period <= 37, "period " + period);
            for (int i = 1; i < ages.size(); i++) assertEquals(period, ages.get(i) - ages.get(i - 1));
        }
    }

    @Test
    void gateGeometry() {
        Vec3 anchor = new Vec3(100, 64, -20);
        Vec3 center = gateCenter(anchor, 0f);
        assertEquals(0, new Vec3(100, 64 + 318, 236).distanceTo(center), EPS);
        assertEquals(0, new Vec3(100 - 256, 64 + 318, -20).distanceTo(gateCenter(anchor, 90f)), EPS);
        assertEquals(0, center.distanceTo(doorCenter(anchor, 0f)), EPS);
        assertEquals(64 + 538, gateFoot(anchor, 0f, 1).y, EPS);
        assertEquals(0, new Vec3(94, 67, -20).distanceTo(groundCircle(anchor, 0f, 0)), EPS);
        assertEquals(0, new Vec3(106, 67, -20).distanceTo(groundCircle(anchor, 0f, 7)), EPS);
        assertEquals(45.0, lean(new Vec3(0, 10, 0), new Vec3(5, 5, 0)), EPS);
        assertEquals(90.0, lean(new Vec3(0, 10, 0), new Vec3(5, 12, 0)), 1e-4);
        assertEquals(0.0, lean(new Vec3(0, 10, 0), new Vec3(0, -50, 0)), EPS);
    }

    @Test
    void skyCirclesStayOutOfTheGateAndOnTheirTiers() {
        assertAll(
                () -> assertFalse(clearOfGate(GATE_AHEAD, 0)),
                () -> assertFalse(clearOfGate(GATE_AHEAD - 33.9, 95)),
                () -> assertTrue(clearOfGate(GATE_AHEAD - 34, 95)),
                () -> assertFalse(clearOfGate(100, 21.9)),
                () -> assertTrue(clearOfGate(100, -22.5)),
                () -> assertTrue(clearOfGate(40, 0)),
                () -> assertFalse(clearOfGate(80, 0)),
                () -> assertTrue(clearOfGate(GATE_AHEAD + 34, 0)),
                () -> assertEquals(tier(255), tier(-1)),
                () -> assertEquals(tier(0), tier(256)));
        for (int i = 0; i < 5; i++) assertEquals(i, tier(i), "the first five circles fill the tiers in order");
        for (int i = 0; i < MAX_CIRCLES; i++) {
            // With yaw 0 forward is +Z and lateral is +X, so the layout reads straight off x and z.
            Vec3 p = skyCircle(Vec3.ZERO, 0f, 5L, i, MAX_CIRCLES);
            assertTrue(clearOfGate(p.z, p.x), "circle " + i + " inside the gate area");
            assertEquals(TIER_HEIGHTS[tier(i)], p.y, 4.0);
            double born = circleBorn(i);
            assertTrue(born >= 430 && born <= 452, "born " + born);
        }
        assertEquals(skyCircle(Vec3.ZERO, 0f, 5L, 9, 16), skyCircle(Vec3.ZERO, 0f, 5L, 9, 16));
        assertNotEquals(skyCircle(Vec3.ZERO, 0f, 5L, 9, 16).y, skyCircle(Vec3.ZERO, 0f, 6L, 9, 16).y);
    }

    @Test
    void beamCircleTakesAFreeCircleOnlyWithinTheDetour() {
        Vec3 anchor = Vec3.ZERO;
        int count = MAX_CIRCLES;
        long seed = 11L;
        assertEquals(-1, nearestCircle(anchor, 0f, seed, count, new Vec3(0, 1000, 0), i -> true), "nothing above");
        assertEquals(-1, beamCircle(anchor, 0f, seed, count, new Vec3(0, 0, 0), i -> false));
        boolean sawDetour = false, sawRefusal = false;
        for (int k = 0; k < count; k++) {
            Vec3 c = skyCircle(anchor, 0f, seed, k, count);
            Vec3 under = new Vec3(c.x, -1000, c.z);
            int kk = k;
            assertEquals(k, beamCircle(anchor, 0f, seed, count, under, i -> true));
            int r = beamCircle(anchor, 0f, seed, count, under, i -> i != kk);
            double nearestOther = Double.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                if (i == k) continue;
                Vec3 p = skyCircle(anchor, 0f, seed, i, count);
                nearestOther = Math.min(nearestOther, Math.hypot(p.x - under.x, p.z - under.z));
            }
            if (r < 0) {
                assertTrue(nearestOther > MAX_DETOUR);
                sawRefusal = true;
            } else {
                Vec3 p = skyCircle(anchor, 0f, seed, r, count);
                assertEquals(nearestOther, Math.hypot(p.x - under.x, p.z - under.z), EPS);
                assertTrue(nearestOther <= MAX_DETOUR);
                sawDetour = true;
            }
        }
        assertTrue(sawDetour && sawRefusal, "the layout should exercise both outcomes");
    }
}
