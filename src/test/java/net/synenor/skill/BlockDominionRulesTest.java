package net.synenor.skill;

import static net.synenor.skill.BlockDominionRules.AbsorbResult.CONSUME_AUTO_BLOCK;
import static net.synenor.skill.BlockDominionRules.AbsorbResult.CONSUME_RESERVE;
import static net.synenor.skill.BlockDominionRules.AbsorbResult.FREE_INVULN;
import static net.synenor.skill.BlockDominionRules.AbsorbResult.NONE;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.synenor.skill.BlockDominionRules.AbsorbResult;
import net.synenor.skill.BlockDominionRules.Mode;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BlockDominionRulesTest {
    private static final double EPS = 1e-6;

    private static void assertVec(Vec3 expected, Vec3 actual) {
        assertEquals(0, expected.distanceTo(actual), 1e-4, () -> "expected " + expected + " got " + actual);
    }

    @Test
    void capacityAndPillarLimits() {
        assertAll(
                () -> assertEquals(4, BlockDominionRules.clampCapacity(0)),
                () -> assertEquals(96, BlockDominionRules.clampCapacity(200)),
                () -> assertEquals(50, BlockDominionRules.clampCapacity(50)),
                () -> assertEquals(0, BlockDominionRules.pillarMaxHeight(3)),
                () -> assertEquals(4, BlockDominionRules.pillarMaxHeight(4)),
                () -> assertEquals(30, BlockDominionRules.pillarMaxHeight(30)),
                () -> assertEquals(48, BlockDominionRules.pillarMaxHeight(60)));
    }

    @Test
    void pickUpRefusals() {
        assertAll(
                () -> assertTrue(BlockDominionRules.canPickUp(false, false, false, 1.5f, false, false)),
                () -> assertFalse(BlockDominionRules.canPickUp(true, false, false, 1f, false, false, true, true)),
                () -> assertFalse(BlockDominionRules.canPickUp(false, true, false, 1f, false, false, true, true)),
                () -> assertFalse(BlockDominionRules.canPickUp(false, false, true, 1f, false, false, true, true)),
                () -> assertFalse(BlockDominionRules.canPickUp(false, false, false, 1f, true, false, true, true)),
                () -> assertFalse(BlockDominionRules.canPickUp(false, false, false, 1f, false, false, false, true)),
                () -> assertFalse(BlockDominionRules.canPickUp(false, false, false, 1f, false, true)),
                () -> assertFalse(BlockDominionRules.canPickUp(false, false, false, -1f, false, false)),
                () -> assertTrue(BlockDominionRules.canPickUp(false, false, false, 0f, false, false)),
                // allowUnbreakable skips protection and the destroy speed.
                () -> assertTrue(BlockDominionRules.canPickUp(false, false, false, -1f, false, true, true, true)));
    }

    @ParameterizedTest(name = "charge {0} reserve {1} -> {2}")
    @CsvSource({"12, 20, 11", "3, 20, 0", "20, 0, 0", "20, 7, 7", "4, 1, 1",
            "4, 2, 1", "19, 2, 1", "19, 40, 32", "4, 40, 8"})
    void volleyShotCount(int charge, int reserve, int shots) {
        assertEquals(shots, BlockDominionRules.volleyShotCount(charge, reserve));
    }

    @ParameterizedTest(name = "shot {0} -> interval {1}")
    @CsvSource({"-5, 6", "1, 6", "2, 5", "3, 5", "4, 4", "5, 4", "6, 3", "8, 3", "9, 2"})
    void rapidFireSteps(int shots, int interval) {
        assertEquals(interval, BlockDominionRules.rapidFireInterval(shots));
    }

    @Test
    void releaseOrderAndDropSpiral() {
        assertArrayEquals(new int[]{2, 1, 3, 0, 4}, BlockDominionRules.volleyReleaseOrder(5));
        assertArrayEquals(new int[]{2, 1, 3, 0}, BlockDominionRules.volleyReleaseOrder(4));
        assertArrayEquals(new int[]{0}, BlockDominionRules.volleyReleaseOrder(1));
        assertArrayEquals(new int[0], BlockDominionRules.volleyReleaseOrder(0));

        assertArrayEquals(new int[][]{{2, 0}, {2, 2}, {0, 2}, {-2, 2}}, BlockDominionRules.spiralDropOffsets(4));
        assertEquals(0, BlockDominionRules.spiralDropOffsets(-1).length);
        Set<String> cells = new HashSet<>();
        for (int[] o : BlockDominionRules.spiralDropOffsets(48)) {
            assertTrue(o[0] % 2 == 0 && o[1] % 2 == 0 && (o[0] != 0 || o[1] != 0));
            assertTrue(cells.add(o[0] + "," + o[1]), "repeated cell " + o[0] + "," + o[1]);
        }
    }

    @Test
    void parryCostAndBleedThrough() {
        assertAll(
                () -> assertEquals(1, BlockDominionRules.parryBlockCost(0f)),
                () -> assertEquals(1, BlockDominionRules.parryBlockCost(Float.NaN)),
                () -> assertEquals(1, BlockDominionRules.parryBlockCost(8f)),
                () -> assertEquals(2, BlockDominionRules.parryBlockCost(8.5f)),
                () -> assertEquals(3, BlockDominionRules.parryBlockCost(17f)),
                () -> assertEquals(12f, BlockDominionRules.parryBleedThroughDamage(20f, 1)),
                () -> assertEquals(20f, BlockDominionRules.parryBleedThroughDamage(20f, 0)),
                () -> assertEquals(20f, BlockDominionRules.parryBleedThroughDamage(20f, -4)),
                () -> assertEquals(0f, BlockDominionRules.parryBleedThroughDamage(20f, 3)),
                () -> assertEquals(0f, BlockDominionRules.parryBleedThroughDamage(Float.POSITIVE_INFINITY, 0)),
                () -> assertEquals(0f, BlockDominionRules.parryBleedThroughDamage(-5f, 0)));
    }

    @Test
    void wingSizeAndSlash() {
        assertAll(
                () -> assertEquals(0.0, BlockDominionRules.wingSlashHalfSpan(5)),
                () -> assertEquals(2.6, BlockDominionRules.wingSlashHalfSpan(6), EPS),
                () -> assertEquals(4.3, BlockDominionRules.wingSlashHalfSpan(26), EPS),
                () -> assertEquals(6.0, BlockDominionRules.wingSlashHalfSpan(46), EPS),
                () -> assertEquals(6.0, BlockDominionRules.wingSlashHalfSpan(96), EPS),
                () -> assertEquals(0.62, BlockDominionRules.wingSpeedScale(0), EPS),
                () -> assertEquals(0.81, BlockDominionRules.wingSpeedScale(27), EPS),
                () -> assertEquals(1.0, BlockDominionRules.wingSpeedScale(48), EPS),
                () -> assertEquals(1.05, BlockDominionRules.wingSpeedScale(72), EPS),
                () -> assertEquals(1.10, BlockDominionRules.wingSpeedScale(500), EPS),
                // Speed 1.6 with 10 damage: 7.5 against a mob, 3.75 otherwise.
                () -> assertEquals(7.5f, BlockDominionRules.wingSlashDamage(1.6, 10f, 1f, true), 1e-5),
                () -> assertEquals(3.75f, BlockDominionRules.wingSlashDamage(1.6, 10f, 1f, false), 1e-5),
                () -> assertEquals(10.8f, BlockDominionRules.wingSlashDamage(9.0, 10f, 1f, true), 1e-5),
                () -> assertEquals(0f, BlockDominionRules.wingSlashDamage(0.84, 10f, 1f, true)),
                () -> assertEquals(0f, BlockDominionRules.wingSlashDamage(Double.NaN, 10f, 1f, true)),
                () -> assertEquals(0f, BlockDominionRules.wingSlashDamage(2, 0f, 1f, true)),
                () -> assertEquals(0f, BlockDominionRules.wingSlashDamage(2, 10f, 0f, true)));
    }

    @Test
    void timersAndSwitches() {
        assertAll(
                () -> assertFalse(BlockDominionRules.wingFlightExpired(9, 10)),
                () -> assertTrue(BlockDominionRules.wingFlightExpired(10, 10)),
                () -> assertFalse(BlockDominionRules.wingFlightExpired(100_000, 0)),
                () -> assertTrue(BlockDominionRules.canRecall(1600, 1000, false)),
                () -> assertTrue(BlockDominionRules.canRecall(1000, 1000, false)),
                () -> assertFalse(BlockDominionRules.canRecall(1601, 1000, false)),
                () -> assertFalse(BlockDominionRules.canRecall(999, 1000, false)),
                () -> assertFalse(BlockDominionRules.canRecall(1000, 1000, true)),
                () -> assertFalse(BlockDominionRules.canRecall(10, -1, false)),
                () -> assertTrue(BlockDominionRules.isAutoDefenseActive(false, false)),
                () -> assertFalse(BlockDominionRules.isAutoDefenseActive(true, false)),
                () -> assertTrue(BlockDominionRules.isAutoDefenseActive(true, true)),
                () -> assertFalse(BlockDominionRules.shouldStartLandingCooldown(false, true, true)),
                () -> assertTrue(BlockDominionRules.shouldStartLandingCooldown(true, false, true)),
                () -> assertFalse(BlockDominionRules.shouldStartLandingCooldown(true, false, false)),
                () -> assertEquals(Mode.MANUAL, Mode.OFF.next()),
                () -> assertEquals(Mode.OFF, Mode.MANUAL.next()),
                () -> assertEquals(Mode.OFF, Mode.AUTO.next()),
                () -> assertEquals(Mode.AUTO, Mode.byOrdinal(2)),
                () -> assertEquals(Mode.OFF, Mode.byOrdinal(3)),
                () -> assertEquals(Mode.OFF, Mode.byOrdinal(-1)));
    }

    @ParameterizedTest(name = "{0} stored={1} auto={2} bypass={3} invuln={4} own={5} parry={6} enabled={7} -> {8}")
    @CsvSource({
            "MANUAL, 5, true, true,  false, true,  true,  true,  NONE",
            "MANUAL, 5, true, false, true,  true,  true,  true,  NONE",
            "OFF,    0, false, false, false, true, false, true,  FREE_INVULN",
            "OFF,    5, true, false, false, false, true,  true,  NONE",
            "AUTO,   0, false, false, false, false, true, false, FREE_INVULN",
            "MANUAL, 5, true, false, false, false, false, false, NONE",
            "MANUAL, 5, false, false, false, false, false, true, CONSUME_RESERVE",
            "MANUAL, 0, true, false, false, false, false, true,  NONE",
            "AUTO,   9, true, false, false, false, false, true,  CONSUME_AUTO_BLOCK",
            "AUTO,   9, false, false, false, false, false, true, NONE"})
    void absorbPrecedence(Mode mode, int stored, boolean auto, boolean bypass, boolean invuln, boolean own,
                          boolean parry, boolean enabled, AbsorbResult expected) {
        assertEquals(expected, BlockDominionRules.decideAbsorb(mode, stored, auto, bypass, invuln, own, parry, enabled));
    }

    @Test
    void blockScaleAndFormationBlend() {
        assertAll(
                () -> assertEquals(0.22f, BlockDominionRules.blockScale(true, 1f, true, 1f)),
                () -> assertEquals(0.50f, BlockDominionRules.blockScale(false, 1f, false, 0f)),
                () -> assertEquals(0.72f, BlockDominionRules.blockScale(false, 1f, true, 3f), 1e-6),
                () -> assertEquals(0.58f, BlockDominionRules.blockScale(false, 1f, true, -1f), 1e-6),
                // Unfolding halfway is already 0.875 of the way out.
                () -> assertEquals(0.465f, BlockDominionRules.blockScale(false, 0.5f, false, 0f), 1e-6));
        Vec3 look = new Vec3(1, 0, 0);
        Vec3 stowed = BlockDominionRules.formationOffset(3, 10, 7.0, look, true, 0f, false, 0f);
        assertEquals(Vec3.ZERO, BlockDominionRules.formationOffset(0, 0, 7.0, look, false, 1f, false, 0f));
        assertVec(stowed, BlockDominionRules.formationOffset(3, 10, 7.0, look, true, 1f, true, 1f));
        assertVec(stowed, BlockDominionRules.formationOffset(3, 10, 7.0, look, false, 0f, false, 0f));
        Vec3 orbit = BlockDominionRules.formationOffset(3, 10, 7.0, look, false, 1f, false, 0f);
        assertVec(stowed.lerp(orbit, 0.875), BlockDominionRules.formationOffset(3, 10, 7.0, look, false, 0.5f, false, 0f));
        // Looking straight up turns the formation as if facing +Z.
        assertVec(BlockDominionRules.formationOffset(3, 10, 7.0, new Vec3(0, 0, 1), false, 1f, false, 0f),
                BlockDominionRules.formationOffset(3, 10, 7.0, new Vec3(0, 1, 0), false, 1f, false, 0f));
    }

    @Test
    void flightVelocityAcceleratesToItsTopSpeedAndDrags() {
        Vec3 level = new Vec3(0, 0, 1);
        Vec3 v = BlockDominionRules.stepFlightVelocity(null, level, 1, 0, 0, false);
        assertVec(new Vec3(0, 0, 0.135), v);
        for (int i = 0; i < 40; i++) v = BlockDominionRules.stepFlightVelocity(v, level, 1, 0, 0, false);
        assertVec(new Vec3(0, 0, 0.94), v);
        Vec3 down = new Vec3(0, -1, 0);
        Vec3 d = Vec3.ZERO;
        for (int i = 0; i < 40; i++) d = BlockDominionRules.stepFlightVelocity(d, down, 1, 0, 0, false);
        assertVec(new Vec3(0, -1.45, 0), d);
        Vec3 b = Vec3.ZERO;
        for (int i = 0; i < 40; i++) b = BlockDominionRules.stepFlightVelocity(b, level, 1, 0, 0, true);
        assertVec(new Vec3(0, 0, 2.35), b);
        // A small wing tops out lower.
        Vec3 s = Vec3.ZERO;
        for (int i = 0; i < 40; i++) s = BlockDominionRules.stepFlightVelocity(s, level, 1, 0, 0, false, 6);
        assertVec(new Vec3(0, 0, 0.94 * 0.62), s);
        // No input: drag, then a stop.
        assertVec(new Vec3(0, 0, 0.82), BlockDominionRules.stepFlightVelocity(new Vec3(0, 0, 1), level, 0, 0, 0, false));
        assertEquals(Vec3.ZERO, BlockDominionRules.stepFlightVelocity(new Vec3(0, 0, 0.009), level, 0, 0, 0, false));
    }

    @Test
    void glideNeverStallsAndIsCapped() {
        Vec3 level = new Vec3(0, 0, 1);
        // From rest the minimum speed applies, and a level glide sinks 0.022.
        assertVec(new Vec3(0, -0.022, 0.48), BlockDominionRules.stepGlideVelocity(Vec3.ZERO, level, 0, false));
        // A steep dive is capped at 3.1; a vertical look steers with -X as right.
        assertVec(new Vec3(0, -3.1, 0), BlockDominionRules.stepGlideVelocity(new Vec3(0, -10, 0), new Vec3(0, -1, 0), 0, false));
        assertVec(new Vec3(0, 0, 2.58), BlockDominionRules.stepGlideVelocity(new Vec3(0, 0, 9), level, 0, true));
    }

    @Test
    void meteorDiveDetectionAndCharge() {
        assertAll(
                () -> assertFalse(BlockDominionRules.isSteepMeteorDive(new Vec3(0, -1, 0), new Vec3(0, -0.89, 0), true)),
                () -> assertTrue(BlockDominionRules.isSteepMeteorDive(new Vec3(0, -0.74, 0), new Vec3(0, -0.9, 0), false)),
                () -> assertFalse(BlockDominionRules.isSteepMeteorDive(new Vec3(0, -0.64, 0), new Vec3(0, -1.25, 0), false)),
                () -> assertTrue(BlockDominionRules.isSteepMeteorDive(new Vec3(0, -0.64, 0), new Vec3(0, -1.25, 0), true)),
                () -> assertFalse(BlockDominionRules.isSteepMeteorDive(new Vec3(0, -0.64, 0), new Vec3(0, -1.2, 0), true)),
                () -> assertFalse(BlockDominionRules.isSteepMeteorDive(null, new Vec3(0, -2, 0), true)),
                // 27 ticks, 37 blocks: 0.5 with a full wing, 0.375 with the smallest.
                () -> assertEquals(0.5f, BlockDominionRules.meteorDiveCharge(27, 37, 48), 1e-6),
                () -> assertEquals(0.375f, BlockDominionRules.meteorDiveCharge(27, 37, 6), 1e-6),
                () -> assertEquals(0f, BlockDominionRules.meteorDiveCharge(13, 100, 48)),
                () -> assertEquals(0f, BlockDominionRules.meteorDiveCharge(40, 13.9, 48)),
                () -> assertEquals(1f, BlockDominionRules.meteorDiveCharge(400, 4000, 96)));
    }

    @ParameterizedTest(name = "ticks {0} drop {1} blocks {2} -> tier {3}")
    @CsvSource({"13, 100, 48, 0", "40, 13.9, 48, 0", "40, 60, 48, 3", "40, 60, 24, 3", "40, 60, 23, 2",
            "36, 54, 24, 2", "35, 60, 48, 2", "40, 60, 13, 1", "26, 30, 48, 2", "24, 30, 48, 1", "23, 60, 48, 1"})
    void meteorTier(int ticks, double drop, int blocks, int tier) {
        assertEquals(tier, BlockDominionRules.meteorDiveTier(ticks, drop, blocks));
    }

    @Test
    void impactSpeedOnlyLowersTheTier() {
        assertAll(
                () -> assertEquals(2, BlockDominionRules.meteorDiveTier(40, 60, 48, 1.4)),
                () -> assertEquals(3, BlockDominionRules.meteorDiveTier(40, 60, 48, 1.7)),
                () -> assertEquals(1, BlockDominionRules.meteorDiveTier(40, 60, 48, 0.78)),
                () -> assertEquals(1, BlockDominionRules.meteorDiveTier(24, 30, 48, 5.0)),
                () -> assertEquals(0, BlockDominionRules.meteorDiveTier(40, 60, 48, 0.77)),
                () -> assertEquals(0, BlockDominionRules.meteorDiveTier(40, 60, 48, Double.NaN)),
                () -> assertEquals(0, BlockDominionRules.meteorDiveTier(10, 60, 48, 3.0)));
    }

    @Test
    void diveTimerAndMeteorCosts() {
        assertAll(
                () -> assertEquals(0, BlockDominionRules.stepMeteorDiveTicks(20, true, null)),
                () -> assertEquals(0, BlockDominionRules.stepMeteorDiveTicks(20, true, new Vec3(0, -0.77, 0))),
                () -> assertEquals(0, BlockDominionRules.stepMeteorDiveTicks(20, true, new Vec3(0, Double.NaN, 0))),
                () -> assertEquals(21, BlockDominionRules.stepMeteorDiveTicks(20, true, new Vec3(0, -0.78, 0))),
                () -> assertEquals(44, BlockDominionRules.stepMeteorDiveTicks(44, true, new Vec3(0, -2, 0))),
                () -> assertEquals(1, BlockDominionRules.stepMeteorDiveTicks(-5, true, new Vec3(0, -2, 0))),
                () -> assertEquals(16, BlockDominionRules.stepMeteorDiveTicks(20, false, new Vec3(0, -2, 0))),
                () -> assertEquals(0, BlockDominionRules.stepMeteorDiveTicks(3, false, new Vec3(0, -2, 0))),
                // 40 costs 22 at tier 2 and 10 at tier 1; 20 costs the minimum 14; 10 only 10.
                () -> assertEquals(22, BlockDominionRules.meteorBlockCost(2, 40)),
                () -> assertEquals(10, BlockDominionRules.meteorBlockCost(1, 40)),
                () -> assertEquals(14, BlockDominionRules.meteorBlockCost(2, 20)),
                () -> assertEquals(10, BlockDominionRules.meteorBlockCost(2, 10)),
                () -> assertEquals(6, BlockDominionRules.meteorBlockCost(1, 12)),
                () -> assertEquals(4, BlockDominionRules.meteorBlockCost(1, 4)),
                () -> assertEquals(37, BlockDominionRules.meteorBlockCost(3, 37)),
                () -> assertEquals(0, BlockDominionRules.meteorBlockCost(0, 37)),
                () -> assertEquals(0, BlockDominionRules.meteorBlockCost(3, 0)),
                () -> assertEquals(5, BlockDominionRules.meteorScatterCount(1, 40)),
                () -> assertEquals(10, BlockDominionRules.meteorScatterCount(2, 40)),
                () -> assertEquals(16, BlockDominionRules.meteorScatterCount(7, 40)),
                () -> assertEquals(3, BlockDominionRules.meteorScatterCount(3, 3)),
                () -> assertEquals(0, BlockDominionRules.meteorScatterCount(0, 40)));
    }

    @Test
    void stairAndLiquidSteps() {
        Vec3 v = new Vec3(0.3, -1, -0.2);
        assertAll(
                () -> assertVec(new Vec3(0.3, 0.44, -0.2), BlockDominionRules.stepAirStairsVelocity(v, 0, true)),
                () -> assertVec(new Vec3(0.3, -1 + 0.68 * 0.915, -0.2), BlockDominionRules.stepAirStairsVelocity(v, 0.3, false)),
                () -> assertVec(new Vec3(0, 0.099, 0), BlockDominionRules.stepAirStairsVelocity(null, 0.3, true, false)),
                () -> assertVec(new Vec3(0, 0.078, 0), BlockDominionRules.stepAirStairsVelocity(null, 0.0, true, true)),
                () -> assertVec(new Vec3(0, 0.04, 0), BlockDominionRules.stepAirStairsVelocity(new Vec3(0, 0.1, 0), 0.0, true, false)),
                () -> assertVec(new Vec3(0, 0.26, 0), BlockDominionRules.stepAirStairsVelocity(new Vec3(0, 0.5, 0), 0.3, false, false)),
                () -> assertVec(new Vec3(0, -0.05, 0), BlockDominionRules.stepAirStairsVelocity(new Vec3(0, -0.05, 0), 0.3, false, false)),
                () -> assertVec(new Vec3(0, 0.42, 0), BlockDominionRules.stepLiquidStrideVelocity(null, 0, 5, true)),
                () -> assertVec(new Vec3(0, 0.24, 0), BlockDominionRules.stepLiquidStrideVelocity(null, 62.5, 63, false)),
                () -> assertVec(new Vec3(0, 0.04, 0), BlockDominionRules.stepLiquidStrideVelocity(null, 62.95, 63, false)),
                () -> assertVec(new Vec3(0, 0.34, 0), BlockDominionRules.stepLiquidStrideVelocity(null, 60, 63, false)),
                () -> assertVec(new Vec3(0, 0.2, 0), BlockDominionRules.stepLiquidStrideVelocity(new Vec3(0, 0.5, 0), 63, 63, false)),
                () -> assertVec(new Vec3(0, 0, 0), BlockDominionRules.stepLiquidStrideVelocity(new Vec3(0, -1, 0), 63.5, 63, false)));
    }

    @Test
    void deflectionAimsBackAtTheShooterWithinTheSpeedCap() {
        Vec3 impact = new Vec3(0, 64, 0);
        Vec3 shooter = new Vec3(10, 64, 0);
        assertAll(
                () -> assertVec(new Vec3(2.025, 0, 0), BlockDominionRules.deflectVelocity(new Vec3(-1.5, 0, 0), impact, shooter, 0)),
                () -> assertVec(new Vec3(2.6, 0, 0), BlockDominionRules.deflectVelocity(new Vec3(-3, 0, 0), impact, shooter, 0)),
                () -> assertVec(new Vec3(2.6, 0, 0), BlockDominionRules.deflectVelocity(new Vec3(-0.1, 0, 0), impact, shooter, 5)),
                // Shooter within 0.5: reverse the incoming path.
                () -> assertVec(new Vec3(0, 0, -1.35), BlockDominionRules.deflectVelocity(new Vec3(0, 0, 1), impact,
                        impact.add(0.4, 0, 0), 0)),
                () -> assertVec(new Vec3(0, 0.15, 1).normalize(), BlockDominionRules.deflectVelocity(null, null, null, 1)));
    }
}
