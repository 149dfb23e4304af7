/*
 * Unit tests for the pure planning helpers of BlockDominionBrain: formation-kind predicates and
 * decoding, the incoming-projectile check, threat clustering into shield, volley and movement
 * formations, plate and slot geometry, greedy slot assignment and the direction-change threshold.
 * Every test calls static methods directly with Vec3 inputs, so no world or entity is needed. The
 * plan helper turns a flag string into the ten booleans of the longest plan overload. assertVec
 * compares vectors by distance within 1e-4, since the geometry is computed in doubles.
 */
package net.synenor.skill;

import static net.synenor.skill.BlockDominionBrain.FormationKind.*;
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
    /**
     * LOOK is the facing passed where a formation needs one, and it is also what ThreatSample
     * falls back to for a null or near-zero direction.
     */
    private static final Vec3 LOOK = new Vec3(0, 0, 1);

    private static void assertVec(Vec3 expected, Vec3 actual) {
        // Comparing by distance gives one tolerance for the whole vector; the message is a
        // supplier, so the string is built only when the check fails.
        assertEquals(0, expected.distanceTo(actual), 1e-4, () -> "expected " + expected + " got " + actual);
    }

    private static ThreatSample threat(Vec3 dir, double urgency) {
        // Builds a sample with its third flag false; threatClustersPickTheShield shows that a
        // flagged sample asks for a dome once 10 blocks are held.
        return new ThreatSample(dir, urgency, false);
    }

    /** plan with the full flag set, in the order the longest overload takes them. */
    private static BrainPlan plan(List<ThreatSample> threats, int blocks, String flags) {
        // Each flag is found with contains, so its position and the separators in the string do
        // not matter; null threats are passed through, which movementFlagsInPriorityOrder relies
        // on.
        return BlockDominionBrain.plan(threats, blocks, flags.contains("stowed"), flags.contains("volley"),
                flags.contains("flying"), flags.contains("boost"), flags.contains("stairs"), flags.contains("rapid"),
                flags.contains("rain"), flags.contains("liquid"), flags.contains("perch"), flags.contains("dive"));
    }

    @Test
    void kindPredicatesAndDecoding() {
        // Each set is built by testing every FormationKind constant, so a new constant that a
        // predicate accepts makes these assertions fail.
        assertEquals(EnumSet.of(SHIELD_SINGLE, SHIELD_MULTI, SHIELD_DOME), kinds(FormationKind::isShield));
        assertEquals(EnumSet.of(WINGS_HOVER, WINGS_BOOST, SOVEREIGN_PERCH, METEOR_DIVE), kinds(FormationKind::isWings));
        assertEquals(EnumSet.of(WINGS_HOVER, WINGS_BOOST, SOVEREIGN_PERCH, METEOR_DIVE, AIR_STAIRS, LIQUID_STRIDE),
                kinds(FormationKind::isMobility));
        assertEquals(EnumSet.of(AIR_STAIRS, LIQUID_STRIDE), kinds(FormationKind::isStepping));
        assertEquals(EnumSet.of(VOLLEY_FAN, ORBITAL_METEOR), kinds(FormationKind::isVolley));
        assertEquals(METEOR_DIVE, FormationKind.byOrdinal(14));
        assertEquals(IDLE, FormationKind.byOrdinal(15));
        // An ordinal of -1 shows that out-of-range values decode to IDLE instead of throwing.
        assertEquals(IDLE, FormationKind.byOrdinal(-1));
        // A null direction and one of length 1e-4 both fall back to LOOK; other directions come
        // back normalized, so (3,0,4) becomes (0.6,0,0.8).
        assertVec(LOOK, new ThreatSample(null, 1, false).direction());
        assertVec(LOOK, new ThreatSample(new Vec3(0, 1e-4, 0), 1, false).direction());
        assertVec(new Vec3(0.6, 0, 0.8), new ThreatSample(new Vec3(3, 0, 4), 1, false).direction());
    }

    /**
     * Collects every FormationKind the predicate accepts into an EnumSet, so the assertions
     * compare sets and declaration order does not matter.
     */
    private static EnumSet<FormationKind> kinds(java.util.function.Predicate<FormationKind> p) {
        var s = EnumSet.noneOf(FormationKind.class);
        for (var k : FormationKind.values()) if (p.test(k)) s.add(k);
        return s;
    }

    @Test
    void incomingProjectileCorridor() {
        Vec3 v = new Vec3(1, 0, 0);
        // The documented example: passing 2 blocks off is a hit, 3 blocks off is not.
        assertTrue(BlockDominionBrain.isIncomingProjectile(new Vec3(10, 2, 0), Vec3.ZERO, v));
        assertFalse(BlockDominionBrain.isIncomingProjectile(new Vec3(10, 3, 0), Vec3.ZERO, v));
        // 2.6 blocks off the axis still counts, so the corridor edge lies between 2.6 and 3.
        assertTrue(BlockDominionBrain.isIncomingProjectile(new Vec3(10, 2.6, 0), Vec3.ZERO, v));
        // At x = -5 and moving +x, the projectile is travelling away from the origin, so it is
        // rejected.
        assertFalse(BlockDominionBrain.isIncomingProjectile(new Vec3(-5, 0, 0), Vec3.ZERO, v));
        // 16.1 blocks out is rejected even on the axis, so the range ends near 16.
        assertFalse(BlockDominionBrain.isIncomingProjectile(new Vec3(16.1, 0, 0), Vec3.ZERO, v));
        // A speed of 0.009 is treated as having no heading, as is a null velocity; both give false
        // unless the projectile is already within 1.5.
        assertFalse(BlockDominionBrain.isIncomingProjectile(new Vec3(5, 0, 0), Vec3.ZERO, new Vec3(0.009, 0, 0)));
        assertFalse(BlockDominionBrain.isIncomingProjectile(new Vec3(5, 0, 0), Vec3.ZERO, null));
        // Within 1.5 blocks any heading counts.
        assertTrue(BlockDominionBrain.isIncomingProjectile(new Vec3(-1.4, 0, 0), Vec3.ZERO, v));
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
        // eastish, at urgency 9, outranks east at 5, so the cluster direction is its own
        // normalized heading, not an average; a single cluster leaves secondaryDir exactly ZERO.
        assertVec(new Vec3(1, 0, 0.5).normalize(), single.primaryDir());
        assertEquals(Vec3.ZERO, single.secondaryDir());

        // West (7) is more urgent than east (5), so it becomes primary; 4 blocks is enough for
        // SHIELD_MULTI, while 3 falls back to SHIELD_SINGLE.
        var multi = plan(List.of(east, west), 4, "");
        assertEquals(SHIELD_MULTI, multi.kind());
        assertVec(WEST, multi.primaryDir());
        assertVec(EAST, multi.secondaryDir());
        assertEquals(SHIELD_SINGLE, plan(List.of(east, west), 3, "").kind());

        // Three directions: a dome from 8 blocks, otherwise the first two clusters.
        var three = new ArrayList<>(List.of(north, east, west));
        assertEquals(SHIELD_DOME, plan(three, 8, "").kind());
        // With 7 blocks, north, the least urgent at 3, is dropped even though it comes first in
        // the list, leaving west ahead of east.
        var seven = plan(three, 7, "");
        assertEquals(SHIELD_MULTI, seven.kind());
        assertVec(WEST, seven.primaryDir());
        assertVec(EAST, seven.secondaryDir());
        // three is a mutable ArrayList, so any in-place reordering by plan would show up here.
        assertEquals(List.of(north, east, west), three, "the caller's list is not reordered");

        // A volley charge wins over threats unless stowed; with no blocks threats are ignored.
        assertEquals(VOLLEY_FAN, plan(List.of(east), 20, "volley").kind());
        // flying turns the volley charge into ORBITAL_METEOR instead of VOLLEY_FAN.
        assertEquals(ORBITAL_METEOR, plan(List.of(east), 20, "volley flying").kind());
        assertEquals(SHIELD_SINGLE, plan(List.of(east), 20, "volley stowed").kind());
        assertEquals(IDLE, plan(List.of(east), 0, "").kind());
        // A sample with the third flag set wants a dome from 10 blocks, not 8; at 9 blocks it
        // stays a single shield.
        var boom = new ThreatSample(EAST, 1, true);
        assertEquals(SHIELD_DOME, plan(List.of(boom), 10, "").kind());
        assertEquals(SHIELD_SINGLE, plan(List.of(boom), 9, "").kind());
    }

    @Test
    void boostAndDiveIgnoreThreatsBelowFourteenUrgency() {
        // 13.9 is just under the cutoff, so boost and dive keep their wings; at exactly 14 the
        // shield wins, and a flagged sample overrides boost even at urgency 1.
        assertEquals(WINGS_BOOST, plan(List.of(threat(EAST, 13.9)), 20, "flying boost").kind());
        assertEquals(METEOR_DIVE, plan(List.of(threat(EAST, 13.9)), 20, "flying dive").kind());
        assertEquals(SHIELD_SINGLE, plan(List.of(threat(EAST, 14)), 20, "flying boost").kind());
        assertEquals(SHIELD_DOME, plan(List.of(new ThreatSample(EAST, 1, true)), 20, "flying boost").kind());
    }

    @Test
    void movementFlagsInPriorityOrder() {
        // With no threats, rapid outranks liquid, stairs and rain at 5 blocks; at 4 blocks rapid
        // alone gives IDLE.
        assertEquals(RAILGUN_RING, plan(null, 5, "rapid liquid stairs rain").kind());
        assertEquals(IDLE, plan(null, 4, "rapid").kind());
        // flying outranks rapid; among flying modes dive beats boost, boost beats perch, and perch
        // needs 10 blocks or drops to plain hover.
        assertEquals(WINGS_HOVER, plan(null, 6, "rapid flying").kind());
        assertEquals(METEOR_DIVE, plan(null, 6, "flying dive boost perch").kind());
        assertEquals(WINGS_BOOST, plan(null, 6, "flying boost perch").kind());
        assertEquals(SOVEREIGN_PERCH, plan(null, 10, "flying perch").kind());
        assertEquals(WINGS_HOVER, plan(null, 9, "flying perch").kind());
        // liquid outranks flying, stairs and rain at 5 blocks; stairs alone works at 4.
        assertEquals(LIQUID_STRIDE, plan(null, 5, "flying liquid stairs rain").kind());
        assertEquals(AIR_STAIRS, plan(null, 4, "stairs rain").kind());
        // rain needs 5 blocks: 4 idles, while 5 with an empty threat list gives RAIN_UMBRELLA.
        assertEquals(IDLE, plan(null, 4, "rain").kind());
        assertEquals(RAIN_UMBRELLA, plan(List.of(), 5, "rain").kind());
        // stowed overrides every movement flag even with 20 blocks, and liquid with stairs at 3
        // blocks chooses nothing.
        assertEquals(STOWED, plan(null, 20, "stowed liquid stairs rain rapid").kind());
        assertEquals(IDLE, plan(null, 3, "liquid stairs").kind());
    }

    @Test
    void shieldLayouts() {
        // At distance 1.72 the center sits at 1.72, the inner ring at 1.58, the rim at 1.30 and
        // the outer ring at 1.16, before the breathing offset.
        assertVec(EAST.scale(1.72), BlockDominionBrain.shieldPlateOffset(0, 7, EAST, 1.72, 0));
        // The test pairs indices 1, 7 and 19 of 25 plates with the inner ring, rim and outer ring;
        // each depth along the threat adds the breathing term sin(index*0.7)*0.025 even at time 0,
        // while index 0 gets sin 0 = 0.
        int[] ringIndex = {1, 7, 19};
        double[] ringDepth = {1.58, 1.30, 1.16};
        for (int r = 0; r < 3; r++) {
            assertEquals(ringDepth[r] + Math.sin(ringIndex[r] * 0.7) * 0.025,
                    BlockDominionBrain.shieldPlateOffset(ringIndex[r], 25, EAST, 1.72, 0).dot(EAST), 1e-9);
        }
        // A missing or vertical threat still gives a plate.
        assertVec(LOOK.scale(1.72), BlockDominionBrain.shieldPlateOffset(0, 1, null, 1.72, 0));
        // A threat pointing straight up, (0,1,0), still places the plate 1.72 along that axis.
        assertVec(new Vec3(0, 1.72, 0), BlockDominionBrain.shieldPlateOffset(0, 1, new Vec3(0, 1, 0), 1.72, 0));

        // Multi: the first ceil(count/2) slots face the primary threat.
        Vec3 slot3 = BlockDominionBrain.slotOffset(SHIELD_MULTI, 3, 7, 0, LOOK, EAST, WEST, 1f, 0f);
        Vec3 slot4 = BlockDominionBrain.slotOffset(SHIELD_MULTI, 4, 7, 0, LOOK, EAST, WEST, 1f, 0f);
        // With 7 slots, ceil(7/2) = 4 face the primary: slot 3 is plate 3 of 4 toward EAST, and
        // slot 4 restarts as plate 0 of the remaining 3 toward WEST.
        assertVec(BlockDominionBrain.shieldPlateOffset(3, 4, EAST, 1.72, 0), slot3);
        assertVec(BlockDominionBrain.shieldPlateOffset(0, 3, WEST, 1.72, 0), slot4);
        // A dome with a count of 0 returns ZERO instead of dividing by the count.
        assertEquals(Vec3.ZERO, BlockDominionBrain.slotOffset(SHIELD_DOME, 0, 0, 0, LOOK, EAST, WEST, 1f, 0f));

        // Dome: index 0 sits at height 0.96 * 2.1 + 0.15, a single block at 0.255 * 2.1 + 0.15.
        Vec3 top = BlockDominionBrain.shieldDomeOffset(0, 20, 0);
        assertEquals(0.96 * 2.1 + 0.15, top.y, 1e-9);
        // The dome has radius 2.1 and is raised 0.15; the top index is at unit height 0.96, so its
        // horizontal reach is sqrt(1 - 0.9216) * 2.1 = 0.588, and the last of 20 sits at unit
        // height -0.45.
        assertEquals(Math.sqrt(1 - 0.96 * 0.96) * 2.1, top.horizontalDistance(), 1e-9);
        assertEquals(-0.45 * 2.1 + 0.15, BlockDominionBrain.shieldDomeOffset(19, 20, 0).y, 1e-9);
        assertEquals(0.255 * 2.1 + 0.15, BlockDominionBrain.shieldDomeOffset(0, 1, 0).y, 1e-9);
    }

    @Test
    void wingBlocksSplitIntoSpineSparsFeathersAndCoverts() {
        // 13 blocks: 2 spine, left wing 6 (2 spars, 3 primaries, 1 covert), right wing 5 (2, 2, 1).
        int[] tiers = new int[4];
        // tier() indexes spine 0, spars 1, primaries 2 and coverts 3, so the split above adds up
        // to {2, 2+2, 3+2, 1+1}.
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
        // ten and fifteen are unit vectors 10° and 15° from LOOK in the horizontal plane, which
        // bracket the threshold.
        Vec3 ten = new Vec3(Math.sin(Math.toRadians(10)), 0, Math.cos(Math.toRadians(10)));
        Vec3 fifteen = new Vec3(Math.sin(Math.toRadians(15)), 0, Math.cos(Math.toRadians(15)));
        // Two nulls count as unchanged and one null as changed; a vector of length 0.001 is
        // treated like no direction, while ZERO to LOOK is a change.
        assertFalse(BlockDominionBrain.directionChangedSignificantly(null, null));
        assertTrue(BlockDominionBrain.directionChangedSignificantly(LOOK, null));
        assertFalse(BlockDominionBrain.directionChangedSignificantly(Vec3.ZERO, new Vec3(0, 0.001, 0)));
        assertTrue(BlockDominionBrain.directionChangedSignificantly(Vec3.ZERO, LOOK));
        // Length does not matter: ten scaled by 5 is still within the threshold.
        assertFalse(BlockDominionBrain.directionChangedSignificantly(LOOK, ten.scale(5)));
        assertTrue(BlockDominionBrain.directionChangedSignificantly(LOOK, fifteen));
    }
}
