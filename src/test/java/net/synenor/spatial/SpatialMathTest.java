package net.synenor.spatial;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class SpatialMathTest {
    private static final double EPS = 1e-6;

    private static void assertVec(Vec3 expected, Vec3 actual, double eps) {
        assertEquals(0, expected.distanceTo(actual), eps, () -> "expected " + expected + " got " + actual);
    }

    @Test
    void pivotTransformsTurnTheBlockAboutItsCentre() {
        Quaternionf rot = new Quaternionf().rotateXYZ(0.3f, 1.1f, -0.7f);
        var t = SpatialMath.createPivotTransform(new Vec3(2, -1, 3), rot, 0.5f);
        Vector3f centre = t.getMatrix().transformPosition(new Vector3f(0.5f, 0.5f, 0.5f));
        assertVec(new Vec3(2.5, -0.5, 3.5), new Vec3(centre), 1e-5);
        Vector3f p = SpatialMath.compensatePivot(new Vector3f(1, 2, 3), new Quaternionf());
        assertVec(new Vec3(1, 2, 3), new Vec3(p), 1e-6);

        Vec3 from = new Vec3(1, 1, 1);
        Vec3 to = new Vec3(4, 5, 1);
        var beam = SpatialMath.createThinBeamTransform(from, to, 0.2f);
        assertVec(Vec3.ZERO, new Vec3(beam.getMatrix().transformPosition(new Vector3f(0.5f, 0.5f, 0f))), 1e-5);
        assertVec(to.subtract(from), new Vec3(beam.getMatrix().transformPosition(new Vector3f(0.5f, 0.5f, 1f))), 1e-5);
        assertEquals(new Vector3f(0, 0, 0), SpatialMath.createThinBeamTransform(from, from.add(0.001, 0, 0), 0.2f).scale());
    }

    @Test
    void pathFootingRules() {
        AABB support = new AABB(0, 63, 0, 1, 64, 1);
        assertAll(
                () -> assertTrue(SpatialMath.canOpenPathBlock(63, 64, true)),
                () -> assertFalse(SpatialMath.canOpenPathBlock(63, 64, false)),
                () -> assertTrue(SpatialMath.canOpenPathBlock(63, 63.8, false)),
                () -> assertTrue(SpatialMath.supportsPathFeet(support, new AABB(0.2, 64, 0.2, 0.8, 65.8, 0.8))),
                () -> assertTrue(SpatialMath.supportsPathFeet(support, new AABB(0.2, 63.9375, 0.2, 0.8, 65.8, 0.8))),
                () -> assertFalse(SpatialMath.supportsPathFeet(support, new AABB(0.2, 64.2, 0.2, 0.8, 66, 0.8))),
                () -> assertFalse(SpatialMath.supportsPathFeet(support, new AABB(0.2, 63.8, 0.2, 0.8, 65.6, 0.8))),
                () -> assertFalse(SpatialMath.supportsPathFeet(support, new AABB(1, 64, 0.2, 1.6, 65.8, 0.8))),
                () -> assertFalse(SpatialMath.supportsPathFeet(new AABB(0, 64, 0, 1, 64, 1), new AABB(0.2, 64, 0.2, 0.8, 65.8, 0.8))));
    }

    @Test
    void auraCatchesOnlyInboundArrows() {
        Vec3 c = Vec3.ZERO;
        assertAll(
                () -> assertVec(new Vec3(-3.3, 0, 0), SpatialMath.auraArrowIntersection(new Vec3(-5, 0, 0), new Vec3(0, 0, 0), c), EPS),
                () -> assertNull(SpatialMath.auraArrowIntersection(new Vec3(0, 0, 0), new Vec3(5, 0, 0), c), "leaving the aura"),
                () -> assertNull(SpatialMath.auraArrowIntersection(new Vec3(-10, 0, 0), new Vec3(-5, 0, 0), c), "not there yet"),
                () -> assertNull(SpatialMath.auraArrowIntersection(new Vec3(-10, 4, 0), new Vec3(10, 4, 0), c)),
                () -> assertNull(SpatialMath.auraArrowIntersection(new Vec3(-1, 0, 0), new Vec3(-1, 0, 0), c)));
        Vec3 v = new Vec3(1, 0, 0);
        Vec3 out = SpatialMath.deflectAuraArrow(v, new Vec3(-1, 0, 0));
        assertVec(new Vec3(-0.65, 0, -0.75).normalize().scale(0.55), out, EPS);
        // Straight up the normal has no horizontal tangent; the tangent follows the arrow's travel.
        Vec3 v2 = new Vec3(0, -2, 1);
        assertVec(new Vec3(0, 0.65, 0.75).normalize().scale(0.55 * v2.length()),
                SpatialMath.deflectAuraArrow(v2, new Vec3(0, 1, 0)), EPS);
    }

    @Test
    void mobsArePushedOutAtLeastTheRequiredSpeed() {
        Vec3 out = new Vec3(1, 0, 0);
        assertAll(
                () -> assertVec(new Vec3(0.04, 0, 0), SpatialMath.auraMobVelocity(Vec3.ZERO, out, 4.3), EPS),
                () -> assertVec(new Vec3(0.32, 0, 0), SpatialMath.auraMobVelocity(Vec3.ZERO, out, 0), EPS),
                () -> assertVec(new Vec3(0.12, 0, 0), SpatialMath.auraMobVelocity(new Vec3(-0.5, 0, 0), out, 3.3), EPS),
                () -> assertVec(new Vec3(0.9, 0.15, 0.2), SpatialMath.auraMobVelocity(new Vec3(0.9, 1, 0.2), out, 3.3), EPS),
                () -> assertVec(new Vec3(0.9, -0.15, 0), SpatialMath.auraMobVelocity(new Vec3(0.9, -3, 0), out, 3.3), EPS),
                () -> assertEquals(1f, SpatialMath.auraVisibility(0.25)),
                () -> assertEquals(0.06f, SpatialMath.auraVisibility(0.9), 1e-6f),
                () -> assertEquals(0.53f, SpatialMath.auraVisibility(0.575), 1e-6f));
    }

    @Test
    void spineDistanceAndEvasion() {
        Vec3 chest = new Vec3(0, 65, 0);
        Vec3 look = new Vec3(0, 0, 1);
        assertAll(
                () -> assertEquals(2.0, SpatialMath.distanceToAuraSpine(new Vec3(2, 65, 3), chest, look, 5), EPS),
                () -> assertEquals(5.0, SpatialMath.distanceToAuraSpine(new Vec3(0, 65, 10), chest, look, 5), EPS),
                () -> assertEquals(3.0, SpatialMath.distanceToAuraSpine(new Vec3(0, 65, -3), chest, look, 5), EPS),
                () -> assertEquals(Vec3.ZERO, SpatialMath.computeInteractiveEvasion(new Vec3(4, 65, 0), chest, 4)),
                () -> assertEquals(Vec3.ZERO, SpatialMath.computeInteractiveEvasion(chest, chest, 4)),
                () -> assertVec(new Vec3(0.7, 0.35, 0), SpatialMath.computeInteractiveEvasion(new Vec3(2, 65, 0), chest, 4), EPS),
                () -> assertVec(new Vec3(0, 2.8 * 0.81 + 0.45 * 0.9, 0),
                        SpatialMath.computeInteractiveEvasion(new Vec3(0, 65.4, 0), chest, 4), EPS));
    }

    @Test
    void hashesAndReturnSpiral() {
        for (int i = -50; i < 50; i++) {
            BlockPos p = new BlockPos(i * 7, i, -i * 13);
            double h = SpatialMath.hash01(p);
            assertTrue(h >= 0 && h < 1);
            double phase = SpatialMath.hashCoordinateToPhase(p.asLong() * 31 + i);
            assertTrue(phase >= 0 && phase <= 2 * Math.PI);
        }
        Vec3 even = SpatialMath.computeSpiralReturnOffset(new Vec3(1, 2, 0), new BlockPos(0, 0, 0));
        Vec3 odd = SpatialMath.computeSpiralReturnOffset(new Vec3(1, 2, 0), new BlockPos(0, 1, 0));
        assertVec(new Vec3(Math.cos(0.55) * 0.22, 0.61, Math.sin(0.55) * 0.22), even, EPS);
        assertVec(new Vec3(Math.cos(0.55) * 0.22, 0.61, -Math.sin(0.55) * 0.22), odd, EPS);
        // Loose path blocks fly off to their own side of the path, and up.
        Vec3 dir = new Vec3(0, 0, 1);
        assertVec(new Vec3(-0.65, 0.18, 0), SpatialMath.pathLooseBlockVelocity(new Vec3(-1, 64, 5), Vec3.ZERO, dir), EPS);
        assertVec(new Vec3(0.65, 0.18, 0), SpatialMath.pathLooseBlockVelocity(new Vec3(1, 64, 5), Vec3.ZERO, dir), EPS);
    }
}
