package net.synenor.skill;

import static net.synenor.skill.FugaSequence.*;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class FugaSequenceTest {

    @Test
    void chargeAndTerrainWindows() {
        assertAll(
                () -> assertTrue(ready(1200, 1000)),
                () -> assertFalse(ready(1199, 1000)),
                // A clock behind the start is never ready, even where the difference overflows.
                () -> assertFalse(ready(Long.MIN_VALUE, 300)),
                () -> assertTrue(movementLocked(0)),
                () -> assertFalse(movementLocked(1)),
                () -> assertEquals(0.0, impactAge(90, 100)),
                () -> assertEquals(120.0, chargeAge(CHARGE_TICKS)),
                () -> assertFalse(terrainActive(71.9)),
                () -> assertTrue(terrainActive(72)),
                () -> assertTrue(terrainActive(544.9)),
                () -> assertFalse(terrainActive(545)));
    }

    @Test
    void columnRadiusHoldsThenRetracts() {
        assertAll(
                () -> assertEquals(0f, columnRadius(79.9)),
                () -> assertEquals(48f, columnRadius(ORB_TICKS)),
                () -> assertEquals(48f, columnRadius(RETRACT_TICK)),
                () -> assertEquals(24f, columnRadius(265)),
                () -> assertEquals(0f, columnRadius(END_TICK)));
    }

    @Test
    void flightEasesInAndSettlesEighteenBehind() {
        assertAll(
                () -> assertEquals(0.0, flightDistance(0)),
                () -> assertEquals(0.0, flightDistance(-3)),
                () -> assertEquals(0.0, flightDistance(Double.NaN)),
                () -> assertEquals(24 - 18 * (1 - Math.exp(-1)), flightDistance(6), 1e-9),
                () -> assertEquals(SPEED * 300 - 18, flightDistance(300), 1e-9),
                () -> assertEquals(40.0, visualAge(ORB_TICKS), 1e-9),
                () -> assertEquals(39.5, visualAge(79), 1e-9),
                () -> assertEquals(60.0, visualAge(105), 1e-9),
                () -> assertEquals(56.0, visualAge(100), 1e-9),
                () -> assertEquals(70.0, visualAge(125), 1e-9));
    }

    @Test
    void arrowStaysOnTheSegment() {
        Vec3 o = new Vec3(0, 64, 0);
        Vec3 t = new Vec3(100, 64, 0);
        assertSame(o, arrowPosition(o, o, 50));
        assertEquals(o, arrowPosition(o, t, 0));
        assertEquals(t, arrowPosition(o, t, 1000));
        assertEquals(flightDistance(10), arrowPosition(o, t, 10).x, 1e-9);
    }

    @Test
    void launchTargetStopsAtTheWorldEdge() {
        Vec3 eyes = new Vec3(10, 70, -5);
        assertEquals(0, eyes.add(0, 0, 160).distanceTo(launchTarget(eyes, new Vec3(0, 0, 3))), 1e-9);
        Vec3 edge = launchTarget(new Vec3(29_999_900, 70, 0), new Vec3(1, 0, 0));
        assertEquals(29_999_999, edge.x, 1e-6);
        Vec3 past = launchTarget(new Vec3(-29_999_999.5, 70, 0), new Vec3(-1, 0, 0));
        assertEquals(-29_999_999.5, past.x, 1e-6);
    }
}
