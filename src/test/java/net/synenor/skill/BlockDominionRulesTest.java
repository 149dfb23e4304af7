/*
 * Tests the numeric and decision rules of BlockDominionRules through direct static calls. Scalar
 * rules go through the RULES table, which adapts each to a two-argument double operator so that
 * one CSV-driven test covers them; each entry casts to the int, float or long the rule takes and
 * ignores any argument it does not need. Separate tests cover pickup refusals, volley release
 * order and the drop spiral, mode switches, absorb precedence, flight and glide steps, meteor dive
 * detection and tiers, and stair, liquid and deflection velocities.
 */
package net.synenor.skill;

import static net.synenor.skill.BlockDominionRules.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleBinaryOperator;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BlockDominionRulesTest {
    /**
     * Keys match the first CSV column, and an unknown key makes RULES.get return null so the test
     * throws; Map.ofEntries rejects duplicate keys. diving and coasting pass b as the vertical
     * velocity.
     */
    private static final Map<String, DoubleBinaryOperator> RULES = Map.ofEntries(
            Map.entry("pillar", (a, b) -> pillarMaxHeight((int) a)),
            Map.entry("volley", (a, b) -> volleyShotCount((int) a, (int) b)),
            Map.entry("rapid", (a, b) -> rapidFireInterval((int) a)),
            Map.entry("parryCost", (a, b) -> parryBlockCost((float) a)),
            Map.entry("bleed", (a, b) -> parryBleedThroughDamage((float) a, (int) b)),
            Map.entry("halfSpan", (a, b) -> wingSlashHalfSpan((int) a)),
            Map.entry("speedScale", (a, b) -> wingSpeedScale((int) a)),
            Map.entry("slashMob", (a, b) -> wingSlashDamage(a, (float) b, 1f, true)),
            Map.entry("slashPlayer", (a, b) -> wingSlashDamage(a, (float) b, 1f, false)),
            Map.entry("meteorCost", (a, b) -> meteorBlockCost((int) a, (int) b)),
            Map.entry("scatter", (a, b) -> meteorScatterCount((int) a, (int) b)),
            Map.entry("recall", (a, b) -> canRecall((long) a, (long) b, false) ? 1 : 0),
            Map.entry("diving", (a, b) -> stepMeteorDiveTicks((int) a, true, new Vec3(0, b, 0))),
            Map.entry("coasting", (a, b) -> stepMeteorDiveTicks((int) a, false, new Vec3(0, b, 0))),
            Map.entry("unfoldScale", (a, b) -> blockScale(false, (float) a, false, 0f)),
            Map.entry("volleyScale", (a, b) -> blockScale(false, 1f, true, (float) a)));

    /**
     * pillar gives 0 below 4 and caps at 48; rapid steps from 6 down to 2 as its input grows;
     * bleed passes all 20 with a negative second value, none at 3, and 0 for infinite or negative
     * damage; scatter gives 5 per tier at tiers 1 and 2, caps at 16 and at the block count; recall
     * is true when the first value is 0 to 600 above the second, but a second value of -1 gives
     * false.
     */
    @ParameterizedTest(name = "{0}({1}, {2}) = {3}")
    @CsvSource({
            "pillar, 3, 0, 0", "pillar, 4, 0, 4", "pillar, 60, 0, 48",
            // Partial charges give 20..85 % of the reserve, never all of it and at least one.
            "volley, 12, 20, 11", "volley, 3, 20, 0", "volley, 20, 0, 0", "volley, 20, 7, 7", "volley, 4, 1, 1",
            "volley, 4, 2, 1", "volley, 19, 2, 1",
            "rapid, 1, 0, 6", "rapid, 3, 0, 5", "rapid, 5, 0, 4", "rapid, 8, 0, 3", "rapid, 9, 0, 2",
            "parryCost, 0, 0, 1", "parryCost, NaN, 0, 1", "parryCost, 8.5, 0, 2",
            "bleed, 20, 1, 12", "bleed, 20, -4, 20", "bleed, 20, 3, 0", "bleed, Infinity, 0, 0", "bleed, -5, 0, 0",
            "halfSpan, 5, 0, 0", "halfSpan, 26, 0, 4.3", "halfSpan, 96, 0, 6",
            "speedScale, 27, 0, 0.81", "speedScale, 72, 0, 1.05", "speedScale, 500, 0, 1.1",
            // Speed 1.6 with 10 damage: 7.5 against a mob, 3.75 otherwise.
            "slashMob, 1.6, 10, 7.5", "slashPlayer, 1.6, 10, 3.75", "slashMob, 9, 10, 10.8", "slashMob, 0.84, 10, 0",
            "slashMob, NaN, 10, 0", "slashMob, 2, 0, 0",
            // 40 costs 22 at tier 2 and 10 at tier 1; 20 costs the minimum 14; 10 costs only 10.
            "meteorCost, 2, 40, 22", "meteorCost, 1, 40, 10", "meteorCost, 2, 20, 14", "meteorCost, 2, 10, 10",
            "meteorCost, 1, 12, 6", "meteorCost, 3, 37, 37", "meteorCost, 0, 37, 0", "meteorCost, 3, 0, 0",
            "scatter, 1, 40, 5", "scatter, 2, 40, 10", "scatter, 7, 40, 16", "scatter, 3, 3, 3", "scatter, 0, 40, 0",
            "recall, 1600, 1000, 1", "recall, 1601, 1000, 0", "recall, 999, 1000, 0",
            "recall, 10, -1, 0",
            // The dive timer resets once the fall slows past -0.78, climbs to 44 while diving, drains 4 otherwise.
            "diving, 20, -0.77, 0", "diving, 20, NaN, 0", "diving, 20, -0.78, 21", "diving, 44, -2, 44", "diving, -5, -2, 1",
            "coasting, 20, -2, 16", "coasting, 3, -2, 0",
            // 0.50 idle, up to 0.72 charging; half unfolded is already 0.875 of the way from 0.22.
            "unfoldScale, 1, 0, 0.5", "unfoldScale, 0.5, 0, 0.465", "volleyScale, 3, 0, 0.72"})
    void numericRules(String rule, double a, double b, double expected) {
        // The 1e-5 tolerance absorbs float rounding from rules that take or return float, such as
        // 0.465 for a half unfold.
        assertEquals(expected, RULES.get(rule).applyAsDouble(a, b), 1e-5);
    }

    @Test
    void pickUpRefusals() {
        // The fourth argument is a destroy speed, with 1.5 and 1 breakable and -1 unbreakable; the
        // sixth flag marks a protected block.
        assertTrue(canPickUp(false, false, false, 1.5f, false, false));
        assertFalse(canPickUp(false, false, false, 1f, false, true), "protected");
        assertFalse(canPickUp(false, false, false, -1f, false, false), "unbreakable");
        // allowUnbreakable skips protection and destroy speed, never the other exclusions.
        assertTrue(canPickUp(false, false, false, -1f, false, true, true, true));
        // Each row trips one exclusion: one of the first three flags, the fifth argument, or the
        // seventh argument false. The last argument stays true throughout, and no row is accepted.
        boolean[][] excluded = {{true, false, false, false, true}, {false, true, false, false, true},
                {false, false, true, false, true}, {false, false, false, true, true}, {false, false, false, false, false}};
        for (boolean[] e : excluded) assertFalse(canPickUp(e[0], e[1], e[2], 1f, e[3], false, e[4], true));
    }

    @Test
    void releaseOrderAndDropSpiral() {
        // Release starts at index count/2 and alternates outward, lower side first: 5 gives
        // 2,1,3,0,4.
        assertArrayEquals(new int[]{2, 1, 3, 0, 4}, volleyReleaseOrder(5));
        assertArrayEquals(new int[]{2, 1, 3, 0}, volleyReleaseOrder(4));
        assertArrayEquals(new int[]{0}, volleyReleaseOrder(1));
        assertArrayEquals(new int[0], volleyReleaseOrder(0));
        // Drop offsets walk a spiral on even coordinates, starting at (2,0) and turning through
        // (2,2), (0,2), (-2,2); a negative count gives an empty array.
        assertArrayEquals(new int[][]{{2, 0}, {2, 2}, {0, 2}, {-2, 2}}, spiralDropOffsets(4));
        assertEquals(0, spiralDropOffsets(-1).length);
        Set<String> cells = new HashSet<>();
        // Each of 48 offsets must lie on the 2-block grid, avoid the center, and be new.
        for (int[] o : spiralDropOffsets(48)) {
            assertTrue(o[0] % 2 == 0 && o[1] % 2 == 0 && (o[0] != 0 || o[1] != 0));
            assertTrue(cells.add(o[0] + "," + o[1]), "repeated cell " + o[0] + "," + o[1]);
        }
    }

    @Test
    void switchesAndModes() {
        // Flight expires once the elapsed value reaches the limit, and a limit of 0 means no
        // limit.
        assertFalse(wingFlightExpired(9, 10));
        assertTrue(wingFlightExpired(10, 10));
        assertFalse(wingFlightExpired(100_000, 0), "no limit");
        assertFalse(canRecall(1000, 1000, true), "never after death");
        // Auto defense is off only when the first flag is set and the second is not.
        assertTrue(isAutoDefenseActive(false, false));
        assertFalse(isAutoDefenseActive(true, false));
        assertTrue(isAutoDefenseActive(true, true));
        // In these cases the landing cooldown starts only when both the first and third flags are
        // true.
        assertFalse(shouldStartLandingCooldown(false, true, true));
        assertTrue(shouldStartLandingCooldown(true, false, true));
        assertFalse(shouldStartLandingCooldown(true, false, false));
        // Mode cycles through next(), and AUTO wraps to OFF; ordinals 3 and -1 decode to OFF.
        assertEquals(Mode.MANUAL, Mode.OFF.next());
        assertEquals(Mode.OFF, Mode.AUTO.next());
        assertEquals(Mode.AUTO, Mode.byOrdinal(2));
        assertEquals(Mode.OFF, Mode.byOrdinal(3));
        assertEquals(Mode.OFF, Mode.byOrdinal(-1));
        // Stowed overrides the unfold and volley arguments and keeps the 0.22 floor that the
        // unfold scale starts from.
        assertEquals(0.22f, blockScale(true, 1f, true, 1f), "stowed blocks stay small");
    }

    /**
     * Rows 1 and 2 show that bypass or invulnerability gives NONE with everything else on; row 7
     * shows MANUAL consuming the reserve with auto off, row 9 shows AUTO consuming an auto block
     * with auto on, and row 10, the same with auto off, gives NONE.
     */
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
        assertEquals(expected, decideAbsorb(mode, stored, auto, bypass, invuln, own, parry, enabled));
    }

    private static void assertVec(Vec3 expected, Vec3 actual) {
        assertEquals(0, expected.distanceTo(actual), 1e-4, () -> "expected " + expected + " got " + actual);
    }

    /**
     * Runs 40 steps from rest with input 1 along look and the next two inputs 0, enough for the
     * speed to settle at its top value.
     */
    private static Vec3 fly(Vec3 look, boolean boost, int blocks) {
        Vec3 v = Vec3.ZERO;
        for (int i = 0; i < 40; i++) v = stepFlightVelocity(v, look, 1, 0, 0, boost, blocks);
        return v;
    }

    @Test
    void flightAcceleratesToItsTopSpeedAndDrags() {
        Vec3 level = new Vec3(0, 0, 1);
        // One step from rest adds 0.135; with 48 blocks the level top speed is 0.94, straight down
        // it is 1.45, boosted it is 2.35, and 6 blocks give 62 % of 0.94.
        assertVec(new Vec3(0, 0, 0.135), stepFlightVelocity(null, level, 1, 0, 0, false));
        assertVec(new Vec3(0, 0, 0.94), fly(level, false, 48));
        assertVec(new Vec3(0, -1.45, 0), fly(new Vec3(0, -1, 0), false, 48));
        assertVec(new Vec3(0, 0, 2.35), fly(level, true, 48));
        assertVec(new Vec3(0, 0, 0.94 * 0.62), fly(level, false, 6));
        // With zero input, a speed of 1 drags to 0.82, and 0.009 snaps to ZERO.
        assertVec(new Vec3(0, 0, 0.82), stepFlightVelocity(new Vec3(0, 0, 1), level, 0, 0, 0, false));
        assertEquals(Vec3.ZERO, stepFlightVelocity(new Vec3(0, 0, 0.009), level, 0, 0, 0, false));
        // Gliding from rest keeps the minimum speed and sinks; a steep dive is capped at 3.1.
        assertVec(new Vec3(0, -0.022, 0.48), stepGlideVelocity(Vec3.ZERO, level, 0, false));
        assertVec(new Vec3(0, -3.1, 0), stepGlideVelocity(new Vec3(0, -10, 0), new Vec3(0, -1, 0), 0, false));
        // With the last flag true, a level speed of 9 is cut to 2.58.
        assertVec(new Vec3(0, 0, 2.58), stepGlideVelocity(new Vec3(0, 0, 9), level, 0, true));
    }

    @Test
    void meteorDiveDetectionAndCharge() {
        // A look of -0.74 with a fall of -0.9 qualifies without the third flag; a shallower -0.64
        // look needs the flag and a fall of at least 1.25, so -1.2 fails; -0.89 fails even looking
        // straight down; a null look never qualifies.
        assertFalse(isSteepMeteorDive(new Vec3(0, -1, 0), new Vec3(0, -0.89, 0), true));
        assertTrue(isSteepMeteorDive(new Vec3(0, -0.74, 0), new Vec3(0, -0.9, 0), false));
        assertFalse(isSteepMeteorDive(new Vec3(0, -0.64, 0), new Vec3(0, -1.25, 0), false));
        assertTrue(isSteepMeteorDive(new Vec3(0, -0.64, 0), new Vec3(0, -1.25, 0), true));
        assertFalse(isSteepMeteorDive(new Vec3(0, -0.64, 0), new Vec3(0, -1.2, 0), true));
        assertFalse(isSteepMeteorDive(null, new Vec3(0, -2, 0), true));
        // 27 ticks and 37 blocks: 0.5 with a full wing.
        assertEquals(0.5f, meteorDiveCharge(27, 37, 48), 1e-6);
        // 13 ticks or a 13.9 drop give 0, and large values clamp at 1.
        assertEquals(0f, meteorDiveCharge(13, 100, 48));
        assertEquals(0f, meteorDiveCharge(40, 13.9, 48));
        assertEquals(1f, meteorDiveCharge(400, 4000, 96));
        // A null velocity resets the dive ticks to 0.
        assertEquals(0, stepMeteorDiveTicks(20, true, null));
    }

    /**
     * An empty speed cell becomes a null Double and selects the three-argument overload; 40 ticks,
     * 60 drop and 48 blocks give 3, while 23 blocks or 35 ticks give 2 and 13 blocks or 23 ticks
     * give 1.
     */
    @ParameterizedTest(name = "ticks {0} drop {1} blocks {2} speed {3} -> tier {4}")
    @CsvSource({"13, 100, 48, , 0", "40, 13.9, 48, , 0", "40, 60, 48, , 3", "40, 60, 23, , 2",
            "36, 54, 24, , 2", "35, 60, 48, , 2", "40, 60, 13, , 1", "24, 30, 48, , 1", "23, 60, 48, , 1",
            // Impact speed only lowers the tier: base 3 at speed 1.4 becomes 2.
            "40, 60, 48, 1.4, 2", "40, 60, 48, 1.7, 3", "40, 60, 48, 0.78, 1", "40, 60, 48, 0.77, 0",
            "40, 60, 48, NaN, 0", "10, 60, 48, 3, 0"})
    void meteorTier(int ticks, double drop, int blocks, Double speed, int tier) {
        // Speed 1.7 keeps tier 3, 0.78 drops it to 1, and 0.77 or NaN drop it to 0; 10 ticks stays
        // 0 at any speed.
        assertEquals(tier, speed == null ? meteorDiveTier(ticks, drop, blocks) : meteorDiveTier(ticks, drop, blocks, speed));
    }

    @Test
    void stairLiquidAndDeflectionSteps() {
        Vec3 v = new Vec3(0.3, -1, -0.2);
        // With the flag true and a second argument of 0, the vertical speed becomes 0.44 and the
        // horizontal is kept; without the flag, -1 gains 0.68 * 0.915.
        assertVec(new Vec3(0.3, 0.44, -0.2), stepAirStairsVelocity(v, 0, true));
        assertVec(new Vec3(0.3, -1 + 0.68 * 0.915, -0.2), stepAirStairsVelocity(v, 0.3, false));
        // From a null velocity the four-argument form gives 0.099, or 0.078 with the last flag;
        // upward speed 0.1 drops to 0.04 and 0.5 to 0.26.
        assertVec(new Vec3(0, 0.099, 0), stepAirStairsVelocity(null, 0.3, true, false));
        assertVec(new Vec3(0, 0.078, 0), stepAirStairsVelocity(null, 0.0, true, true));
        assertVec(new Vec3(0, 0.04, 0), stepAirStairsVelocity(new Vec3(0, 0.1, 0), 0.0, true, false));
        assertVec(new Vec3(0, 0.26, 0), stepAirStairsVelocity(new Vec3(0, 0.5, 0), 0.3, false, false));
        // From null, the stride rises 0.42 with the flag, and 0.24 when the second argument is 0.5
        // below the third; level with it, 0.5 becomes 0.2, and above it a fall stops at ZERO.
        assertVec(new Vec3(0, 0.42, 0), stepLiquidStrideVelocity(null, 0, 5, true));
        assertVec(new Vec3(0, 0.24, 0), stepLiquidStrideVelocity(null, 62.5, 63, false));
        assertVec(new Vec3(0, 0.2, 0), stepLiquidStrideVelocity(new Vec3(0, 0.5, 0), 63, 63, false));
        assertVec(Vec3.ZERO, stepLiquidStrideVelocity(new Vec3(0, -1, 0), 63.5, 63, false));
        // Incoming 1.5 leaves at 2.025 toward the shooter, incoming 3 at the 2.6 cap.
        Vec3 impact = new Vec3(0, 64, 0);
        Vec3 shooter = new Vec3(10, 64, 0);
        // The reflected speed is 1.35 times the incoming one (1.5 gives 2.025) and caps at 2.6; a
        // fourth argument of 5 lifts a slow 0.1 to the cap.
        assertVec(new Vec3(2.025, 0, 0), deflectVelocity(new Vec3(-1.5, 0, 0), impact, shooter, 0));
        assertVec(new Vec3(2.6, 0, 0), deflectVelocity(new Vec3(-3, 0, 0), impact, shooter, 0));
        assertVec(new Vec3(2.6, 0, 0), deflectVelocity(new Vec3(-0.1, 0, 0), impact, shooter, 5));
        // With the shooter only 0.4 away, the result is the reversed velocity times 1.35, not a
        // vector toward the shooter.
        assertVec(new Vec3(0, 0, -1.35), deflectVelocity(new Vec3(0, 0, 1), impact, impact.add(0.4, 0, 0), 0));
        // All-null input gives a unit vector along (0, 0.15, 1).
        assertVec(new Vec3(0, 0.15, 1).normalize(), deflectVelocity(null, null, null, 1));
    }
}
