/*
 * Runs each renderer through one receipt and checks the exact tick its received state is dropped.
 * Each case is fed after three ticks, advanced by its lastKept ticks with the renderer's own tick
 * or render run each time, then advanced once more. A second test feeds a payload, reconnects to a
 * fresh level and expects the state gone after one tick. All renderer state and the cinematic
 * engine are reset before and after each case, and SyneNorGeometry is reset after every tick.
 */
package net.synenor.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.network.AtomicFxPayload;
import net.synenor.network.BlockDominionStatePayload;
import net.synenor.network.BlueRedPayload;
import net.synenor.network.CannonPressurePayload;
import net.synenor.network.DrillWindPayload;
import net.synenor.network.FugaFxPayload;
import net.synenor.network.ImpactFxPayload;
import net.synenor.network.SilentGatePayload;
import net.synenor.network.SingularityThreadsPayload;
import net.synenor.network.SpatialAuraPayload;
import net.synenor.network.SwordRainPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each renderer that receives a payload keeps what it received and lets it go on the tick its
 * comments give, counted from the receipt, driven the way the client drives it (its tick or its
 * render each client tick). The caster, id 99, is not loaded on this client.
 */
class RendererStateTest {
    private static final int CASTER = 99;
    private static final Minecraft MC = Minecraft.getInstance();

    /** One renderer: what to send, how to see it is kept, the last tick it is kept, what runs each tick. */
    record Case(String name, Runnable feed, BooleanSupplier kept, int lastKept, Runnable eachTick) {
        /**
         * Returns the name so each parameterized run is labelled by its case.
         */
        @Override public String toString() { return name; }
    }

    /**
     * Feeds that carry a start tick are stamped with the current game time, so their lifetimes run
     * from the receipt.
     */
    private static long now() { return MC.level.getGameTime(); }

    /**
     * Drives a renderer's render method with a fresh PoseStack and Camera at partial tick 0; this
     * is how the render cases advance.
     */
    private static void render(Renderer renderer) { renderer.render(new PoseStack(), new Camera(), 0f); }

    private interface Renderer { void render(PoseStack pose, Camera camera, float partial); }

    /** Size of a renderer's private static collection; they expose nothing else to check it by. */
    private static int size(Class<?> owner, String field) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            Object value = f.get(null);
            // Reads the field as a Map's size, or else as a Collection's; a missing field becomes
            // an AssertionError so the case fails.
            return value instanceof Map<?, ?> map ? map.size() : ((Collection<?>) value).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Stream<Case> renderers() {
        // far lies 1000 blocks along x from the origin and is the position used by several feeds.
        Vec3 far = new Vec3(1000, 64, 0);
        // lastKept is the last tick the state must still be there. It is N - 1 for cannon
        // pressure's LIFE of 8, the impact debris bursts of 44 and 140, and the accretion limits
        // of 348 and 628. For the other cases it is the full stated count, for example 22 for a
        // recall at 20 plus 2 and 240 for 200 plus 40. The two accretion cases run nothing per
        // tick and expect the age functions to go negative once the game clock passes the limit.
        return Stream.of(
                new Case("drill wind: refreshed within 4 ticks",
                        () -> DrillWindRenderer.receive(new DrillWindPayload(7L, far.x, far.y, far.z, 2f, 0f, 1f)),
                        () -> size(DrillWindRenderer.class, "WINDS") == 1, 4,
                        () -> render(DrillWindRenderer::render)),
                new Case("spatial aura: 40 ticks past the receive",
                        () -> SpatialAuraRenderer.receive(new SpatialAuraPayload(CASTER, true)),
                        () -> size(SpatialAuraRenderer.class, "ACTIVE") == 1, 40,
                        () -> render(SpatialAuraRenderer::render)),
                new Case("cannon pressure: LIFE 8",
                        () -> CannonPressureRenderer.receive(new CannonPressurePayload(far, new Vec3(0, 0, 1), 1)),
                        () -> size(CannonPressureRenderer.class, "BURSTS") == 1, 7,
                        () -> render(CannonPressureRenderer::render)),
                new Case("singularity threads: 160 ticks without recall",
                        () -> SingularityThreadRenderer.receive(new SingularityThreadsPayload(List.of(5, 6), 0)),
                        () -> size(SingularityThreadRenderer.class, "THREADS") == 2, 160,
                        () -> render(SingularityThreadRenderer::render)),
                new Case("singularity threads: recall plus 2",
                        () -> SingularityThreadRenderer.receive(new SingularityThreadsPayload(List.of(5), 20)),
                        () -> size(SingularityThreadRenderer.class, "THREADS") == 1, 22,
                        () -> render(SingularityThreadRenderer::render)),
                new Case("impact debris: cannon burst 44 ticks",
                        () -> ImpactDebrisRenderer.receive(new CannonPressurePayload(new Vec3(0, 64, 0), new Vec3(0, -1, 0), 1)),
                        () -> size(ImpactDebrisRenderer.class, "BURSTS") == 1, 43,
                        () -> render(ImpactDebrisRenderer::render)),
                new Case("impact debris: supernova wave 140 ticks",
                        () -> ImpactDebrisRenderer.receive(new ImpactFxPayload(0, 64, 0, ImpactFxPayload.TYPE_SUPERNOVA, 100, 1f)),
                        () -> size(ImpactDebrisRenderer.class, "BURSTS") == 1, 139,
                        () -> render(ImpactDebrisRenderer::render)),
                new Case("supernova accretion: age below 348",
                        () -> SupernovaAccretionRenderer.receive(new ImpactFxPayload(0, 64, 0, ImpactFxPayload.TYPE_BLACK_HOLE, 100, 1f)),
                        () -> SupernovaAccretionRenderer.age(0f) >= 0, 347, () -> {}),
                new Case("supernova accretion: sky below 628",
                        () -> SupernovaAccretionRenderer.receive(new ImpactFxPayload(0, 64, 0, ImpactFxPayload.TYPE_BLACK_HOLE, 100, 1f)),
                        () -> SupernovaAccretionRenderer.skyAge(0f) >= 0, 627, () -> {}),
                new Case("atomic: a charge with no later packet, 420 ticks",
                        () -> AtomicRenderer.receive(new AtomicFxPayload(CASTER, now(), far.x, far.y, far.z, AtomicFxPayload.CHARGE, -1)),
                        () -> AtomicRenderer.frameFor(CASTER, 0f) != null, 420,
                        () -> AtomicRenderer.tick(MC)),
                new Case("fuga: an unloaded caster's charge, 200 + 40 ticks",
                        () -> FugaRenderer.receive(new FugaFxPayload(CASTER, now(), far.x, far.y, far.z, far.x, far.y, far.z + 10,
                                FugaFxPayload.CHARGE, now())),
                        () -> FugaRenderer.frameFor(CASTER, 0f) != null, 240,
                        () -> FugaRenderer.tick(MC)),
                new Case("silent gate: 60-tick barrage over at endTick + 15",
                        () -> SilentGateRenderer.receive(new SilentGatePayload(CASTER, now(), now(), 2, far.x, far.y, far.z, 0f,
                                1L, 8, 60, new int[] {3}, new double[] {far.x, far.y, far.z + 5})),
                        () -> SilentGateRenderer.frame(CASTER, 0f) != null, 324,
                        () -> SilentGateRenderer.tick(MC)),
                new Case("sword rain: no attack, 1635 ticks",
                        () -> SwordRainRenderer.receive(new SwordRainPayload(CASTER, now(), now(), 0, far.x, far.y, far.z, 0f,
                                1L, 500, 16, far.x, far.y, far.z, -1, new int[0], new double[0])),
                        () -> SwordRainRenderer.frame(CASTER, 0f) != null, 1635,
                        () -> SwordRainRenderer.tick(MC)),
                new Case("blue/red: a red charge, 400 ticks",
                        () -> BlueRedRenderer.receive(new BlueRedPayload(BlueRedPayload.RED_CHARGE, CASTER, -1, 0L,
                                far.x, far.y, far.z, 0, 0, 0, 0)),
                        () -> BlueRedRenderer.isChargingRed(CASTER), 400,
                        () -> BlueRedRenderer.tick(MC)),
                new Case("block dominion: a formation without updates, 100 ticks",
                        () -> BlockDominionRenderer.receive(new BlockDominionStatePayload(CASTER, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                new int[0], 0, far.x, far.y, far.z, 0)),
                        () -> BlockDominionRenderer.isEntityActive(CASTER), 100,
                        () -> BlockDominionRenderer.tick(MC)));
    }

    /**
     * Each call builds and connects a new ClientLevel and LocalPlayer; in the level test this
     * replaces the level the fed state came from.
     */
    private static void connect() {
        ClientLevel level = new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD);
        MC.connect(level, new LocalPlayer(level));
    }

    /**
     * One step is a client tick, then the case's own tick or render, then a SyneNorGeometry reset,
     * in that order every tick.
     */
    private static void advance(Case c, int ticks) {
        for (int i = 0; i < ticks; i++) {
            MC.tick();
            c.eachTick().run();
            SyneNorGeometry.reset();
        }
    }

    @BeforeEach
    void setUp() {
        connect();
        resetAll();
    }

    @AfterEach
    void tearDown() {
        resetAll();
        SyneNorGeometry.reset();
        MC.disconnect();
    }

    /**
     * Covers every renderer the cases use, plus SyneNorCinematicEngine, so no case begins with
     * another case's leftover state.
     */
    private static void resetAll() {
        DrillWindRenderer.reset();
        SpatialAuraRenderer.reset();
        CannonPressureRenderer.reset();
        SingularityThreadRenderer.reset();
        ImpactDebrisRenderer.reset();
        SupernovaAccretionRenderer.reset();
        AtomicRenderer.reset();
        FugaRenderer.reset();
        SilentGateRenderer.reset();
        SwordRainRenderer.reset();
        BlueRedRenderer.reset();
        BlockDominionRenderer.reset();
        SyneNorCinematicEngine.reset();
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("renderers")
    void receivedStateIsKeptThenExpires(Case c) {
        // Running three ticks first makes the receipt tick differ from the level's start, so
        // lifetimes have to be counted from the receipt rather than from game time zero.
        advance(c, 3); // a level that has run a while
        c.feed().run();
        // Kept on receipt means the state is stored before any tick or render has run.
        assertTrue(c.kept().getAsBoolean(), "kept on receipt");
        // Checking that the state is present after lastKept ticks and absent one tick later pins
        // the exact last tick, not just a rough lifetime.
        advance(c, c.lastKept());
        assertTrue(c.kept().getAsBoolean(), "kept " + c.lastKept() + " ticks on");
        advance(c, 1);
        assertFalse(c.kept().getAsBoolean(), "gone one tick later");
    }

    /**
     * One case per renderer. Blue/Red is left out: it clears only when the level goes null, not
     * when it changes (reported as a bug).
     */
    static Stream<Case> levelBound() {
        Set<String> seen = new HashSet<>();
        // The text before ':' names the renderer, so seen.add keeps only the first case of each,
        // such as one of the two singularity thread cases and one of the two accretion cases.
        return renderers().filter(c -> !c.name().startsWith("blue/red") && seen.add(c.name().split(":")[0]));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("levelBound")
    void stateFromAnEarlierLevelIsDropped(Case c) {
        // No ticks pass before the reconnect, so the state must be dropped within one tick of the
        // level changing, well before its lifetime would end.
        c.feed().run();
        connect();
        advance(c, 1);
        assertFalse(c.kept().getAsBoolean());
    }
}
