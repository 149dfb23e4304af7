package net.synenor.skill;

import static net.synenor.skill.BlockDominionBrain.FormationKind.*;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.synenor.skill.BlockDominionBrain.BrainPlan;
import net.synenor.skill.BlockDominionBrain.FormationKind;
import net.synenor.skill.BlockDominionBrain.ThreatSample;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class BlockDominionBrainTest {
    private static final Vec3 EAST = new Vec3(1, 0, 0);
    private static final Vec3 WEST = new Vec3(-1, 0, 0);
    private static final Vec3 NORTH = new Vec3(0, 0, -1);
    private static final Vec3 LOOK = new Vec3(0, 0, 1);

    private static void assertVec(Vec3 expected, Vec3 actual) {
        assertEquals(0, expected.distanceTo(actual), 1e-4, () -> "expected " + expected + " got " + actual);
    }

    private static ThreatSample threat(Vec3 dir, double urgency) {
        return new ThreatSample(dir, urgency, false);
    }

    /** plan with the full flag set, in the order the longest overload takes them. */
    private static BrainPlan plan(List<ThreatSample> threats, int blocks, String flags) {
        return BlockDominionBrain.plan(threats, blocks, flags.contains("stowed"), flags.contains("volley"),
                flags.contains("flying"), flags.contains("boost"), flags.contains("stairs"), flags.contains("rapid"),
                flags.contains("rain"), flags.contains("liquid"), flags.contains("perch"), flags.contains("dive"));
    }

    @Test
    void kindPredicatesAndDecoding() {
        assertEquals(EnumSet.of(SHIELD_SINGLE, SHIELD_MULTI, SHIELD_DOME), kinds(FormationKind::isShield));
        assertEquals(EnumSet.of(WINGS_HOVER, WINGS_BOOST, SOVEREIGN_PERCH, METEOR_DIVE), kinds(FormationKind::isWings));
        assertEquals(EnumSet.of(WINGS_HOVER, WINGS_BOOST, SOVEREIGN_PERCH, METEOR_DIVE, AIR_STAIRS, LIQUID_STRIDE),
                kinds(FormationKind::isMobility));
        assertEquals(EnumSet.of(AIR_STAIRS, LIQUID_STRIDE), kinds(FormationKind::isStepping));
        assertEquals(EnumSet.of(VOLLEY_FAN, ORBITAL_METEOR), kinds(FormationKind::isVolley));
        assertEquals(METEOR_DIVE, FormationKind.byOrdinal(14));
        assertEquals(IDLE, FormationKind.byOrdinal(15));
        assertEquals(IDLE, FormationKind.byOrdinal(-1));
        assertVec(LOOK, new ThreatSample(null, 1, false).direction());
        assertVec(LOOK, new ThreatSample(new Vec3(0, 1e-4, 0), 1, false).direction());
        assertVec(new Vec3(0.6, 0, 0.8), new ThreatSample(new Vec3(3, 0, 4), 1, false).direction());
    }

    private static EnumSet<FormationKind> kinds(java.util.function.Predicate<FormationKind> p) {
        var s = EnumSet.noneOf(FormationKind.class);
        for (var k : FormationKind.values()) if (p.test(k)) s.add(k);
        return s;
    }

    @Test
    void incomingProjectileCorridor() {
        Vec3 v = new Vec3(1, 0, 0);
        assertAll(
                // The documented example: passing 2 blocks off is a hit, 3 blocks off is not.
                () -> assertTrue(BlockDominionBrain.isIncomingProjectile(new Vec3(10, 2, 0), Vec3.ZERO, v)),
                () -> assertFalse(BlockDominionBrain.isIncomingProjectile(new Vec3(10, 3, 0), Vec3.ZERO, v)),
                () -> assertTrue(BlockDominionBrain.isIncomingProjectile(new Vec3(10, 2.6, 0), Vec3.ZERO, v)),
                () -> assertFalse(BlockDominionBrain.isIncomingProjectile(new Vec3(-5, 0, 0), Vec3.ZERO, v)),
                () -> assertFalse(BlockDominionBrain.isIncomingProjectile(new Vec3(16.1, 0, 0), Vec3.ZERO, v)),
                () -> assertFalse(BlockDominionBrain.isIncomingProjectile(new Vec3(5, 0, 0), Vec3.ZERO, new Vec3(0.009, 0, 0))),
                () -> assertFalse(BlockDominionBrain.isIncomingProjectile(new Vec3(5, 0, 0), Vec3.ZERO, null)),
                // Within 1.5 blocks any heading counts.
                () -> assertTrue(BlockDominionBrain.isIncomingProjectile(new Vec3(-1.4, 0, 0), Vec3.ZERO, v)));
    }

    @Test
    void volleyChargeWinsUnlessStowed() {
        var threats = List.of(threat(EAST, 50));
        assertAll(
                () -> assertEquals(VOLLEY_FAN, plan(threats, 20, "volley").kind()),
                () -> assertEquals(ORBITAL_METEOR, plan(threats, 20, "volley flying").kind()),
                () -> assertEquals(SHIELD_SINGLE, plan(threats, 20, "volley stowed").kind()),
                // Threats are ignored with no blocks.
                () -> assertEquals(IDLE, plan(threats, 0, "").kind()));
    }

    @Test
    void threatClustersPickTheShield() {
        var east = threat(EAST, 5);
        var eastish = threat(new Vec3(1, 0, 0.5), 9);
        var west = threat(WEST, 7);
        var north = threat(NORTH, 3);
        // Directions within 55 degrees merge, and the most urgent sample names the cluster.
        var single = plan(List.of(east, eastish), 20, "");
        assertEquals(SHIELD_SINGLE, single.kind());
        assertVec(new Vec3(1, 0, 0.5).normalize(), single.primaryDir());
        assertEquals(Vec3.ZERO, single.secondaryDir());

        var multi = plan(List.of(east, west), 4, "");
        assertEquals(SHIELD_MULTI, multi.kind());
        assertVec(WEST, multi.primaryDir());
        assertVec(EAST, multi.secondaryDir());
        assertEquals(SHIELD_SINGLE, plan(List.of(east, west), 3, "").kind());

        // Three directions: a dome from 8 blocks, otherwise the first two clusters.
        var three = new ArrayList<>(List.of(north, east, west));
        assertEquals(SHIELD_DOME, plan(three, 8, "").kind());
        var seven = plan(three, 7, "");
        assertEquals(SHIELD_MULTI, seven.kind());
        assertVec(WEST, seven.primaryDir());
        assertVec(EAST, seven.secondaryDir());
        assertEquals(List.of(north, east, west), three, "the caller's list is not reordered");

        var boom = new ThreatSample(EAST, 1, true);
        assertEquals(SHIELD_DOME, plan(List.of(boom), 10, "").kind());
        assertEquals(SHIELD_SINGLE, plan(List.of(boom), 9, "").kind());
    }

    @Test
    void boostAndDiveIgnoreThreatsBelowFourteenUrgency() {
        assertAll(
                () -> assertEquals(WINGS_BOOST, plan(List.of(threat(EAST, 13.9)), 20, "flying boost").kind()),
                () -> assertEquals(METEOR_DIVE, plan(List.of(threat(EAST, 13.9)), 20, "flying dive").kind()),
                () -> assertEquals(SHIELD_SINGLE, plan(List.of(threat(EAST, 14)), 20, "flying boost").kind()),
                () -> assertEquals(SHIELD_DOME, plan(List.of(new ThreatSample(EAST, 1, true)), 20, "flying boost").kind()));
    }

    @Test
    void movementFlagsInPriorityOrder() {
        assertAll(
                () -> assertEquals(RAILGUN_RING, plan(null, 5, "rapid liquid stairs rain").kind()),
                () -> assertEquals(IDLE, plan(null, 4, "rapid").kind()),
                () -> assertEquals(WINGS_HOVER, plan(null, 6, "rapid flying").kind()),
                () -> assertEquals(METEOR_DIVE, plan(null, 6, "flying dive boost perch").kind()),
                () -> assertEquals(WINGS_BOOST, plan(null, 6, "flying boost perch").kind()),
                () -> assertEquals(SOVEREIGN_PERCH, plan(null, 10, "flying perch").kind()),
                () -> assertEquals(WINGS_HOVER, plan(null, 9, "flying perch").kind()),
                () -> assertEquals(LIQUID_STRIDE, plan(null, 5, "flying liquid stairs rain").kind()),
                () -> assertEquals(AIR_STAIRS, plan(null, 4, "stairs rain").kind()),
                () -> assertEquals(IDLE, plan(null, 4, "rain").kind()),
                () -> assertEquals(RAIN_UMBRELLA, plan(List.of(), 5, "rain").kind()),
                () -> assertEquals(STOWED, plan(null, 20, "stowed liquid stairs rain rapid").kind()),
                () -> assertEquals(IDLE, plan(null, 3, "liquid stairs").kind()));
    }

    @Test
    void shieldLayouts() {
        // Time 0 removes the sway: the center sits 1.72 out, the inner ring 0.14 closer.
        assertVec(EAST.scale(1.72), BlockDominionBrain.shieldPlateOffset(0, 7, EAST, 1.72, 0));
        assertEquals(1.58 + Math.sin(0.7) * 0.025,
                BlockDominionBrain.shieldPlateOffset(1, 7, EAST, 1.72, 0).dot(EAST), 1e-9);
        assertEquals(1.30 + Math.sin(7 * 0.7) * 0.025,
                BlockDominionBrain.shieldPlateOffset(7, 19, EAST, 1.72, 0).dot(EAST), 1e-9);
        assertEquals(1.16 + Math.sin(19 * 0.7) * 0.025,
                BlockDominionBrain.shieldPlateOffset(19, 25, EAST, 1.72, 0).dot(EAST), 1e-9);
        // A missing or vertical threat still gives a plate.
        assertVec(LOOK.scale(1.72), BlockDominionBrain.shieldPlateOffset(0, 1, null, 1.72, 0));
        assertVec(new Vec3(0, 1.72, 0), BlockDominionBrain.shieldPlateOffset(0, 1, new Vec3(0, 1, 0), 1.72, 0));

        // Multi: the first ceil(count/2) slots face the primary threat.
        Vec3 slot3 = BlockDominionBrain.slotOffset(SHIELD_MULTI, 3, 7, 0, LOOK, EAST, WEST, 1f, 0f);
        Vec3 slot4 = BlockDominionBrain.slotOffset(SHIELD_MULTI, 4, 7, 0, LOOK, EAST, WEST, 1f, 0f);
        assertVec(BlockDominionBrain.shieldPlateOffset(3, 4, EAST, 1.72, 0), slot3);
        assertVec(BlockDominionBrain.shieldPlateOffset(0, 3, WEST, 1.72, 0), slot4);
        assertEquals(Vec3.ZERO, BlockDominionBrain.slotOffset(SHIELD_DOME, 0, 0, 0, LOOK, EAST, WEST, 1f, 0f));

        // Dome: index 0 sits at height 0.96 * 2.1 + 0.15, a single block at 0.255 * 2.1 + 0.15.
        Vec3 top = BlockDominionBrain.shieldDomeOffset(0, 20, 0);
        assertEquals(0.96 * 2.1 + 0.15, top.y, 1e-9);
        assertEquals(Math.sqrt(1 - 0.96 * 0.96) * 2.1, top.horizontalDistance(), 1e-9);
        assertEquals(-0.45 * 2.1 + 0.15, BlockDominionBrain.shieldDomeOffset(19, 20, 0).y, 1e-9);
        assertEquals(0.255 * 2.1 + 0.15, BlockDominionBrain.shieldDomeOffset(0, 1, 0).y, 1e-9);
    }

    @Test
    void layoutsHandExtraBlocksToTheNormalFormation() {
        double t = 3.0;
        Vec3 look = new Vec3(1, 0, 1);
        assertAll(
                () -> assertVec(BlockDominionRules.formationOffset(1, 3, t, look, false, 1f, false, 0f),
                        BlockDominionBrain.liquidStrideOffset(7, 9, t, look)),
                () -> assertVec(BlockDominionRules.formationOffset(0, 2, t, look, false, 1f, false, 0f),
                        BlockDominionBrain.airStairsOffset(6, 8, t, look)),
                () -> assertVec(BlockDominionRules.formationOffset(2, 3, t, look, false, 1f, false, 0f),
                        BlockDominionBrain.rainUmbrellaOffset(9, 10, t, look)),
                () -> assertVec(BlockDominionRules.formationOffset(0, 1, t, look, false, 1f, false, 0f),
                        BlockDominionBrain.railgunRingOffset(5, 6, t, look)));
    }

    @Test
    void orbitalRingsWidenWithCharge() {
        // Looking +Z, right is -X. Ring 0 at radius 2.15 and height 2.6, ring 1 at 3.6 and 3.45,
        // everything 0.55 ahead; no charge scales the radius by 0.72. No tremor up to 0.65.
        assertVec(new Vec3(-2.15, 2.6, 0.55), BlockDominionBrain.orbitalMeteorOffset(0, 7, 0, LOOK, 1f));
        assertVec(new Vec3(-3.6 * (0.72 + 0.28 * 0.65f), 3.45, 0.55), BlockDominionBrain.orbitalMeteorOffset(1, 7, 0, LOOK, 0.65f));
        assertVec(new Vec3(-3.6 - Math.sin(2.3) * 0.06, 3.45, 0.55), BlockDominionBrain.orbitalMeteorOffset(1, 7, 0, LOOK, 1f));
        assertVec(new Vec3(-2.15 * 0.72, 2.6, 0.55), BlockDominionBrain.orbitalMeteorOffset(0, 7, 0, LOOK, -2f));
    }

    @Test
    void wingBlocksSplitIntoSpineSparsFeathersAndCoverts() {
        // 13 blocks: 2 spine, left wing 6 (2 spars, 3 primaries, 1 covert), right wing 5 (2, 2, 1).
        int[] tiers = new int[4];
        for (int i = 0; i < 13; i++) tiers[BlockDominionBrain.wingPose(i, 13, 0, LOOK, false).tier()]++;
        assertArrayEquals(new int[]{2, 4, 5, 2}, tiers);
        // 4 blocks: no spine, and each two-block wing holds only its two arch spars.
        int[] small = new int[4];
        for (int i = 0; i < 4; i++) small[BlockDominionBrain.wingPose(i, 4, 0, LOOK, false).tier()]++;
        assertArrayEquals(new int[]{0, 4, 0, 0}, small);
        // The upper spine block sits 0.62 behind the back when upright and not boosted.
        assertVec(new Vec3(0, 0.24, -0.62), BlockDominionBrain.wingPose(0, 12, 0, LOOK, false).offset());
    }

    @Test
    void slotAssignmentIsGreedyInSlotOrder() {
        var blocks = List.of(new Vec3(0, 0, 0), new Vec3(10, 0, 0), new Vec3(5, 0, 0));
        var slots = List.of(new Vec3(4, 0, 0), new Vec3(0, 0, 0), new Vec3(9, 0, 0), new Vec3(50, 0, 0));
        // Slot 0 takes block 2 (nearest), slot 1 block 0, slot 2 what is left.
        assertArrayEquals(new int[]{2, 0, 1}, BlockDominionBrain.assignNearestSlots(blocks, slots));
        // A tie goes to the lower block index.
        assertArrayEquals(new int[]{0, 1}, BlockDominionBrain.assignNearestSlots(
                List.of(new Vec3(-1, 0, 0), new Vec3(1, 0, 0)), List.of(Vec3.ZERO, Vec3.ZERO)));
    }

    @Test
    void directionChangeThreshold() {
        Vec3 ten = new Vec3(Math.sin(Math.toRadians(10)), 0, Math.cos(Math.toRadians(10)));
        Vec3 fifteen = new Vec3(Math.sin(Math.toRadians(15)), 0, Math.cos(Math.toRadians(15)));
        assertAll(
                () -> assertFalse(BlockDominionBrain.directionChangedSignificantly(null, null)),
                () -> assertTrue(BlockDominionBrain.directionChangedSignificantly(LOOK, null)),
                () -> assertFalse(BlockDominionBrain.directionChangedSignificantly(Vec3.ZERO, new Vec3(0, 0.001, 0))),
                () -> assertTrue(BlockDominionBrain.directionChangedSignificantly(Vec3.ZERO, LOOK)),
                () -> assertFalse(BlockDominionBrain.directionChangedSignificantly(LOOK, ten.scale(5))),
                () -> assertTrue(BlockDominionBrain.directionChangedSignificantly(LOOK, fifteen)));
    }

    @Test
    void cageSpearsAndWingRotation() {
        assertEquals(1, BlockDominionBrain.cageSpearDirections(0, 0.0).length);
        Vec3[] spears = BlockDominionBrain.cageSpearDirections(6, 0.0);
        double[] downs = {-0.58, -0.67, -0.76, -0.58, -0.67, -0.76};
        for (int i = 0; i < 6; i++) {
            assertEquals(1.0, spears[i].length(), 1e-9);
            assertEquals(downs[i], spears[i].y, 1e-9);
        }
        assertEquals(Math.cos(0.14) * 0.8146, spears[0].x, 1e-4);
        // Pitch 90: up becomes forward and forward becomes down.
        assertVec(LOOK, BlockDominionBrain.rotateWingVec(new Vec3(0, 1, 0), LOOK, 90f, 0f));
        assertVec(new Vec3(0, -1, 0), BlockDominionBrain.rotateWingVec(LOOK, LOOK, 90f, 0f));
        Vec3 v = new Vec3(0.3, 0.2, 0.1);
        assertEquals(v, BlockDominionBrain.rotateWingVec(v, LOOK, 0.04f, -0.04f));
    }
}
