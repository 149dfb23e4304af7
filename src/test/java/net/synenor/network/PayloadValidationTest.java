/*
 * Pins the ranges each payload enforces when built and when decoded, and the packed forms some
 * payloads use for input. Invalid values are expected to raise IllegalArgumentException through
 * refused, and valid ones to pass through accepted. Both helpers wrap every case in assertAll, so
 * all cases run and every failure is reported together. Decode checks write a hand-built byte
 * prefix with wire and expect the codec to refuse a bad count or value before reaching bytes that
 * are not there. Small builders per payload fix every argument except the ones a test varies.
 */
package net.synenor.network;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The range checks of the payloads, on construction and on decode, and the packed input forms. */
class PayloadValidationTest {

    /**
     * Each Executable becomes its own assertion inside assertAll, so one build that fails to throw
     * does not hide the others.
     */
    private static void refused(Executable... builds) {
        assertAll(Arrays.stream(builds).map(b -> () -> assertThrows(IllegalArgumentException.class, b)));
    }

    /**
     * Uses the same grouping as refused, for builds that must complete without throwing.
     */
    private static void accepted(Executable... builds) {
        assertAll(Arrays.stream(builds).map(b -> () -> assertDoesNotThrow(b)));
    }

    /**
     * The buffer holds only what the writer put in, with the reader index at its start, so decode
     * sees exactly those bytes.
     */
    private static RegistryFriendlyByteBuf wire(Consumer<RegistryFriendlyByteBuf> writer) {
        RegistryFriendlyByteBuf b = new RegistryFriendlyByteBuf(Unpooled.buffer());
        writer.accept(b);
        return b;
    }

    @Test
    void missingValuesBecomeDefaultsSoEncodeNeverSeesNull() {
        // Null arguments are replaced at construction: a null target becomes BlockPos.ZERO, null
        // ids become an empty array and null JSON becomes the text {}.
        assertEquals(BlockPos.ZERO, new BlockDominionInputPayload(0, null).targetPos());
        assertEquals(0, state(0, 0, 0, null, 0, 0).blockStateIds().length);
        assertEquals("{}", new ServerConfigSyncPayload(false, null).json());
        assertEquals("{}", new ServerConfigUpdatePayload(null).json());
        // Without a normal, the surface faces back along the direction.
        assertEquals(0, new Vec3(0, 0, -1).distanceTo(new CannonPressurePayload(Vec3.ZERO, new Vec3(0, 0, 1), 2).surfaceNormal()));
    }

    @Test
    void dominionInputActionsAndPackedForms() {
        // Action must lie in 0..11: -1 and 12 throw from the constructor, and 12 read from the
        // wire throws from decode as well.
        refused(() -> new BlockDominionInputPayload(-1, BlockPos.ZERO), () -> new BlockDominionInputPayload(12, BlockPos.ZERO),
                () -> BlockDominionInputPayload.CODEC.decode(wire(b -> b.writeVarInt(12).writeBlockPos(BlockPos.ZERO))));
        accepted(() -> new BlockDominionInputPayload(11, BlockPos.ZERO));
        // Forward 5, strafe -1, vertical 0 with boost gives (1, 10, -1).
        var fc = BlockDominionInputPayload.flightControl(5, -1, 0, true);
        assertEquals(new BlockPos(1, 10, -1), fc.targetPos());
        assertEquals(List.of(1, -1, 0, true), List.of(fc.flightForward(), fc.flightStrafe(), fc.flightVertical(), fc.flightBoost()));
        // Each axis is reduced to -1, 0 or 1 before packing. Forward goes to x, strafe to z and
        // vertical to y, and boost adds 10 to y; so -3, 9, -7 without boost packs as (-1, -1, 1).
        var down = BlockDominionInputPayload.flightControl(-3, 9, -7, false);
        assertEquals(new BlockPos(-1, -1, 1), down.targetPos());
        assertEquals(List.of(-1, 1, -1, false), List.of(down.flightForward(), down.flightStrafe(), down.flightVertical(), down.flightBoost()));
        // Y 11 reads as boosted 1 and Y 9 as boosted -1.
        assertEquals(1, new BlockDominionInputPayload(3, new BlockPos(0, 11, 0)).flightVertical());
        assertEquals(-1, new BlockDominionInputPayload(3, new BlockPos(0, 9, 0)).flightVertical());
        // stairIntent and setAutoDefense carry their flag through the packed form, and each reads
        // it back unchanged.
        assertTrue(BlockDominionInputPayload.stairIntent(true).stairAscending());
        assertFalse(BlockDominionInputPayload.stairIntent(false).stairAscending());
        assertTrue(BlockDominionInputPayload.setAutoDefense(true).autoDefenseEnabled());
        assertFalse(BlockDominionInputPayload.setAutoDefense(false).autoDefenseEnabled());
        // The cage action is checked after a codec round trip, so a negative entity id such as -77
        // must survive the wire as well as the constructor.
        var cage = PayloadCodecTest.roundTrip(BlockDominionInputPayload.CODEC, BlockDominionInputPayload.cageEntity(-77));
        assertEquals(BlockDominionInputPayload.ACTION_CAGE_ENTITY, cage.action());
        assertEquals(-77, cage.cageEntityId());
    }

    /**
     * Varies mode, formation, threat, the id array, event and the double after it; every other
     * argument is a fixed 1 or 0.
     */
    private static BlockDominionStatePayload state(int mode, int formation, float threat, int[] ids, int event, double ex) {
        return new BlockDominionStatePayload(1, mode, 0, 0, formation, threat, 0, 0, 0, 0, 0, ids, event, ex, 0, 0, 0);
    }

    @Test
    void dominionStateRanges() {
        int[] none = new int[0];
        // Bounds shown here: mode 0..2, formation 0..14, event 0..21 and at most 96 ids. Threat is
        // refused above 2 or when not finite, and the double is refused beyond 3.0E7 or as NaN.
        refused(() -> state(-1, 0, 0, none, 0, 0), () -> state(3, 0, 0, none, 0, 0),
                () -> state(0, -1, 0, none, 0, 0), () -> state(0, 15, 0, none, 0, 0),
                () -> state(0, 0, 0, none, -1, 0), () -> state(0, 0, 0, none, 22, 0),
                () -> state(0, 0, 0, new int[97], 0, 0),
                () -> state(0, 0, 2.001f, none, 0, 0), () -> state(0, 0, Float.NaN, none, 0, 0),
                () -> state(0, 0, Float.NEGATIVE_INFINITY, none, 0, 0),
                () -> state(0, 0, 0, none, 0, 3.0E7 + 1), () -> state(0, 0, 0, none, 0, Double.NaN));
        // The lower ends pass: threat -2 and the double at -3.0E7, together with the top of each
        // integer range.
        accepted(() -> state(2, 14, -2f, new int[96], 21, -3.0E7));
        // The payload keeps its own copy of the ids and compares them by content.
        int[] ids = {1, 2, 3};
        var p = state(0, 0, 0, ids, 0, 0);
        ids[0] = 99;
        // Writing through the accessor leaves the stored array unchanged, so the accessor hands
        // out a copy as well.
        p.blockStateIds()[1] = 99;
        assertEquals(List.of(1, 2, 3), Arrays.stream(p.blockStateIds()).boxed().toList());
        // Equality and hashCode follow the array contents, unlike a record's generated equals,
        // which compares arrays by reference.
        assertEquals(p, state(0, 0, 0, new int[]{1, 2, 3}, 0, 0));
        assertEquals(p.hashCode(), state(0, 0, 0, new int[]{1, 2, 3}, 0, 0).hashCode());
        assertNotEquals(p, state(0, 0, 0, new int[]{1, 2, 4}, 0, 0));
        // The count is checked on decode before any id is read.
        for (int count : new int[]{97, -1}) {
            // The prefix mirrors the fields ahead of the ids: five VarInts and six floats. No ids
            // follow, so reading one would fail with an exception other than the
            // IllegalArgumentException expected here.
            var b = wire(w -> {
                for (int i = 0; i < 5; i++) w.writeVarInt(0);
                for (int i = 0; i < 6; i++) w.writeFloat(0f);
                w.writeVarInt(count);
            });
            assertThrows(IllegalArgumentException.class, () -> BlockDominionStatePayload.CODEC.decode(b), "count " + count);
        }
    }

    /**
     * Varies kind, state, the first double and the fourth double; the other arguments stay fixed.
     */
    private static BlueRedPayload blueRed(int kind, int state, double x, double dx) {
        return new BlueRedPayload(kind, 1, -1, 0L, x, 0, 0, dx, 0, 0, state);
    }

    @Test
    void blueRedStateLimitDependsOnKind() {
        // Kind runs 0..12. BLUE allows state 0..2 while RED_FIRE stops at 100, so the state bound
        // depends on kind. Coordinates beyond 30,000,000 or infinite are refused, as is the fourth
        // double when above 2 or NaN.
        refused(() -> blueRed(-1, 0, 0, 0), () -> blueRed(13, 0, 0, 0),
                () -> blueRed(BlueRedPayload.BLUE, 3, 0, 0), () -> blueRed(BlueRedPayload.BLUE, -1, 0, 0),
                () -> blueRed(BlueRedPayload.RED_FIRE, 101, 0, 0),
                () -> blueRed(BlueRedPayload.BLUE, 0, 30_000_000.5, 0), () -> blueRed(BlueRedPayload.BLUE, 0, Double.POSITIVE_INFINITY, 0),
                () -> blueRed(BlueRedPayload.BLUE, 0, 0, 2.01), () -> blueRed(BlueRedPayload.BLUE, 0, 0, Double.NaN));
        // SHOT_FIRE and PURPLE_SMALL take state 100 and SHOT_END takes 2, while -30,000,000 and -2
        // sit on the lower edges.
        accepted(() -> blueRed(BlueRedPayload.RED_FIRE, 50, 0, 0), () -> blueRed(BlueRedPayload.PURPLE_SMALL, 100, 0, 0),
                () -> blueRed(BlueRedPayload.SHOT_FIRE, 100, 0, 0), () -> blueRed(BlueRedPayload.SHOT_END, 2, -30_000_000, -2));
    }

    /**
     * Varies caster, start time, phase, phase time and tx; the other position values stay 0.
     */
    private static FugaFxPayload fuga(int caster, long started, int phase, long phaseAt, double tx) {
        return new FugaFxPayload(caster, started, 0, 0, 0, tx, 0, 0, phase, phaseAt);
    }

    @Test
    void fugaNeedsTwoHundredTicksBeforeFire() {
        // Started 1000: FIRE at 1150 throws, FIRE at 1200 passes; CHARGE and CANCEL have no gap.
        refused(() -> fuga(1, 1000, FugaFxPayload.FIRE, 1150, 0), () -> fuga(1, 1000, FugaFxPayload.IMPACT, 1199, 0),
                () -> fuga(1, 1000, FugaFxPayload.END, 1000, 0), () -> fuga(1, 1000, FugaFxPayload.CHARGE, 999, 0),
                () -> fuga(-1, 1000, FugaFxPayload.CHARGE, 1000, 0), () -> fuga(1, -1, FugaFxPayload.CHARGE, 0, 0),
                () -> fuga(1, 1000, 5, 2000, 0), () -> fuga(1, 1000, -1, 2000, 0),
                () -> fuga(1, 1000, FugaFxPayload.CHARGE, 1000, 30_000_001), () -> fuga(1, 1000, FugaFxPayload.CHARGE, 1000, Double.NaN));
        // The refused cases also show that IMPACT at 1199 and END at 1000 fail, that a CHARGE
        // timed before its start fails, and that caster and start must not be negative. Phases 5
        // and -1 fail, and tx beyond 30,000,000 or NaN fails.
        accepted(() -> fuga(1, 1000, FugaFxPayload.FIRE, 1200, 0), () -> fuga(1, 1000, FugaFxPayload.CHARGE, 1000, 0),
                () -> fuga(0, 0, FugaFxPayload.CANCEL, 1, -30_000_000));
    }

    /**
     * Varies sky circles, barrage, shots, hits, featured and phase time; the second argument is a
     * fixed 10 and the rest are 0.
     */
    private static SilentGatePayload gate(int sky, int barrage, int[] shots, double[] hits, int featured, long phaseAt) {
        return new SilentGatePayload(0, 10, phaseAt, 0, 0, 0, 0, 0f, 0L, sky, barrage, shots, hits, featured);
    }

    @Test
    void silentGateShotRangesFollowSkyCircles() {
        // With 16 circles, ordinary shots are 0..47 and heavy shots 4096..4143.
        int[] none = new int[0];
        double[] noHits = new double[0];
        // Each shot needs three hit values: two shots with three doubles fail, and 105 shots fail
        // even with 315 doubles. Sky circles 7 and 257 fail, as do barrage 59 and 601, featured
        // -2, a phase time of 9 below the fixed 10, and a NaN hit.
        refused(() -> gate(16, 200, new int[]{48}, new double[3], -1, 10), () -> gate(16, 200, new int[]{-1}, new double[3], -1, 10),
                () -> gate(16, 200, new int[]{4095}, new double[3], -1, 10), () -> gate(16, 200, new int[]{4144}, new double[3], -1, 10),
                () -> gate(16, 200, new int[]{0, 1}, new double[3], -1, 10), () -> gate(16, 200, new int[105], new double[315], -1, 10),
                () -> gate(7, 200, none, noHits, -1, 10), () -> gate(257, 200, none, noHits, -1, 10),
                () -> gate(16, 59, none, noHits, -1, 10), () -> gate(16, 601, none, noHits, -1, 10),
                () -> gate(16, 200, none, noHits, -2, 10), () -> gate(16, 200, none, noHits, -1, 9),
                () -> gate(16, 200, new int[]{0}, new double[]{0, Double.NaN, 0}, -1, 10));
        // Four shots with twelve doubles sit on both edges of each shot range; 104 shots at 256
        // circles and barrage 600 also pass.
        accepted(() -> gate(16, 200, new int[]{0, 47, 4096, 4143}, new double[12], 3, 10),
                () -> gate(256, 600, new int[104], new double[312], -1, 10));
        for (int n : new int[]{105, -1}) {
            // The bytes mirror the fields ahead of the shots, ending with 16 circles and barrage
            // 200. Next comes a shot count of 105 or -1 with nothing after it, so the count must
            // be refused before any shot is read.
            var b = wire(w -> {
                w.writeVarInt(0).writeLong(0).writeLong(0).writeVarInt(0).writeDouble(0).writeDouble(0).writeDouble(0);
                w.writeFloat(0).writeLong(0).writeVarInt(16).writeVarInt(200).writeVarInt(n);
            });
            assertThrows(IllegalArgumentException.class, () -> SilentGatePayload.CODEC.decode(b), "n " + n);
        }
    }

    @Test
    void singularityThreadsLimits() {
        // Up to 144 ids and a second value of 0..20 are allowed; decode refuses a count of 145 or
        // -1 straight from the header.
        refused(() -> new SingularityThreadsPayload(Collections.nCopies(145, 1), 0),
                () -> new SingularityThreadsPayload(List.of(), 21), () -> new SingularityThreadsPayload(List.of(), -1),
                () -> SingularityThreadsPayload.CODEC.decode(wire(w -> w.writeVarInt(145))),
                () -> SingularityThreadsPayload.CODEC.decode(wire(w -> w.writeVarInt(-1))));
        accepted(() -> new SingularityThreadsPayload(Collections.nCopies(144, 1), 20));
        // A null id throws NullPointerException rather than IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> new SingularityThreadsPayload(new ArrayList<>(Arrays.asList(1, null)), 0));
        var ids = new ArrayList<>(List.of(1, 2));
        // The list is copied at construction, so adding to the caller's list afterwards leaves the
        // payload's ids as they were.
        var p = new SingularityThreadsPayload(ids, 0);
        ids.add(3);
        assertEquals(List.of(1, 2), p.beamIds());
    }

    @Test
    void skillCooldownRanges() {
        // Mode 1 with 200, 50 and recall passes; the same values with mode 2 throw.
        refused(() -> new SkillCooldownPayload(2, 200, 50, true), () -> new SkillCooldownPayload(0, 200, 50, true), () -> new SkillCooldownPayload(12, 0, 0, false),
                () -> new SkillCooldownPayload(-1, 0, 0, false), () -> new SkillCooldownPayload(0, 720_001, 0, false),
                () -> new SkillCooldownPayload(0, -1, 0, false), () -> new SkillCooldownPayload(0, 10, 11, false),
                () -> new SkillCooldownPayload(0, 10, -1, false));
        // The refused cases also reject mode 0 with the values mode 1 accepts, and they bound mode
        // to 0..11 and the second value to 0..720,000. The third value must lie between 0 and the
        // second, which is why 10 with 11 fails.
        accepted(() -> new SkillCooldownPayload(1, 200, 50, true), () -> new SkillCooldownPayload(11, 720_000, 720_000, false));
    }

    /**
     * Varies caster, phase time, phase, sky, radius, featured, ids and hits; the second argument
     * stays 10 and the remaining numbers stay 0.
     */
    private static SwordRainPayload rain(int caster, long phaseAt, int phase, int sky, double radius, int featured, int[] ids, double[] hits) {
        return new SwordRainPayload(caster, 10, phaseAt, phase, 0, 0, 0, 0f, 0L, sky, radius, 0, 0, 0, featured, ids, hits);
    }

    @Test
    void swordRainLifecycleRanges() {
        int[] none = new int[0];
        double[] noHits = new double[0];
        // Caster must not be negative and phase time not below 10; phase stays within 0..4, sky
        // within 500..10,000, and radius within 8..256 and finite. 65 ids are too many, and one id
        // needs three hit values. The decode case ends its prefix with a count one past MAX_HITS
        // and no data after it.
        refused(() -> rain(-1, 10, 0, 500, 8, -1, none, noHits), () -> rain(0, 9, 0, 500, 8, -1, none, noHits),
                () -> rain(0, 10, 5, 500, 8, -1, none, noHits), () -> rain(0, 10, 0, 499, 8, -1, none, noHits),
                () -> rain(0, 10, 0, 10_001, 8, -1, none, noHits), () -> rain(0, 10, 0, 500, 7.99, -1, none, noHits),
                () -> rain(0, 10, 0, 500, 256.01, -1, none, noHits), () -> rain(0, 10, 0, 500, Double.NaN, -1, none, noHits),
                () -> rain(0, 10, 0, 500, 8, -2, none, noHits), () -> rain(0, 10, 0, 500, 8, -1, new int[65], new double[195]),
                () -> rain(0, 10, 0, 500, 8, -1, new int[1], new double[2]),
                () -> rain(0, 10, 0, 500, 8, -1, new int[1], new double[]{0, 3.0e7 + 1, 0}),
                () -> SwordRainPayload.CODEC.decode(wire(w -> {
                    w.writeVarInt(0).writeLong(0).writeLong(0).writeVarInt(0).writeDouble(0).writeDouble(0).writeDouble(0);
                    w.writeFloat(0).writeLong(0).writeVarInt(500).writeDouble(8).writeDouble(0).writeDouble(0).writeDouble(0);
                    w.writeVarInt(0).writeVarInt(SwordRainPayload.MAX_HITS + 1);
                })));
        // These are the highest accepted values: phase 4, sky 10,000, radius 256, and 64 ids with
        // 192 hit values.
        accepted(() -> rain(0, 10, 4, 10_000, 256, 0, new int[64], new double[192]));
    }

    @Test
    void configJsonLengthIsBoundedEverywhere() {
        // The limit is 32,768 characters, and one more is refused by both constructors.
        String max = "x".repeat(32_768);
        String over = max + "x";
        refused(() -> new ServerConfigSyncPayload(true, over), () -> new ServerConfigUpdatePayload(over));
        // Exactly the limit survives the trip, which needs decode to pass the payload's own limit.
        assertEquals(max, PayloadCodecTest.roundTrip(ServerConfigSyncPayload.CODEC, new ServerConfigSyncPayload(true, max)).json());
        assertEquals(max, PayloadCodecTest.roundTrip(ServerConfigUpdatePayload.CODEC, new ServerConfigUpdatePayload(max)).json());
        // An oversized string from some other sender is refused while it is read.
        assertThrows(RuntimeException.class,
                () -> ServerConfigSyncPayload.CODEC.decode(wire(w -> w.writeBoolean(true).writeUtf(over, 40_000))));
        // The strings are written with a 40,000 limit so the writer itself allows them. Only
        // RuntimeException is asserted, so any exception raised while reading satisfies the check.
        assertThrows(RuntimeException.class, () -> ServerConfigUpdatePayload.CODEC.decode(wire(w -> w.writeUtf(over, 40_000))));
    }

    @ParameterizedTest
    @CsvSource({"0,1", "1,1", "4,4", "9,4", "-3,1"})
    void cannonLevelIsClampedOnDecode(int sent, int received) {
        var p = new CannonPressurePayload(Vec3.ZERO, new Vec3(0, 0, 1), sent);
        assertEquals(received, PayloadCodecTest.roundTrip(CannonPressurePayload.CODEC, p).level());
    }

    @ParameterizedTest(name = "mode {0} slot {1} selected {2} -> {3}")
    @CsvSource({"3, 5, 5, true", "3, 5, 2, false", "0, 40, 0, true", "10, 40, 7, true", "11, 40, 0, false", "-1, 5, 5, false",
            "0, 0, 0, true", "0, 8, 8, true", "0, 9, 9, false", "0, -1, -1, false", "0, 39, 39, false"})
    void selectSkillMatchesHeldSlot(int mode, int slot, int selected, boolean expected) {
        assertEquals(expected, new SelectSkillPayload(mode, slot).matchesHeldSlot(selected));
    }
}
