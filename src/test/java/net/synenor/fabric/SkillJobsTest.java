/*
 * The skills of modes 0 to 6 through the Fabric start: the console host loads the mod from its
 * entrypoints, a player joins, holds the wand, picks the skill through SelectSkillPayload and acts
 * with host lines; each test checks what the cast leaves in the level, on the entities and on the wire.
 */
package net.synenor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ConsoleServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.synenor.entity.ArcaneOrbEntity;
import net.synenor.entity.StoneCannonProjectileEntity;
import net.synenor.network.AtomicFxPayload;
import net.synenor.network.CannonPressurePayload;
import net.synenor.network.CinematicFxPayload;
import net.synenor.network.DrillWindPayload;
import net.synenor.network.FugaFxPayload;
import net.synenor.network.ImpactFxPayload;
import net.synenor.network.SingularityThreadsPayload;
import net.synenor.network.SkillCooldownPayload;
import net.synenor.network.SpatialAuraPayload;
import net.synenor.skill.RatioCollapseManager;
import net.synenor.skill.SupernovaManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test builds its own server through start, so the fields below describe only the current
 * run. The stopped flag lets a test's closing stop and the AfterEach hook share one shutdown.
 */
class SkillJobsTest {
    /**
     * A fresh temporary directory per test, so each server starts from a new world instead of one
     * an earlier test has dug up.
     */
    @TempDir Path dir;
    /**
     * Output builds up over the whole run, so a later contains check also matches text printed
     * earlier in the same test.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private ConsoleServer host;
    private ServerLevel level;
    private ServerPlayer alex;
    /**
     * Set by the first stop, so the explicit stop at the end of a passing test and the AfterEach
     * call send "stop" only once.
     */
    private boolean stopped;

    /** A fresh server, Alex joined holding the wand with the skill picked as the client would. */
    private void start(int mode) {
        // Output goes to the log stream with autoflush on, so out() sees each line as soon as the
        // host prints it.
        host = ConsoleServer.startFabric(dir, new PrintStream(log, true, StandardCharsets.UTF_8));
        level = host.server().overworld();
        host.run("join Alex");
        alex = host.player("Alex");
        host.run("wand");
        host.run("skill " + mode);
        // Drops the packets from joining, the wand and the skill pick, so the first sent() in a
        // test holds only what the cast itself produced.
        ServerPlayNetworking.drainSent();
    }

    private void stop() {
        // host stays null when startFabric throws, and then there is no server to stop.
        if (host != null && !stopped) host.run("stop");
        stopped = true;
    }

    /**
     * Runs after passing tests too, where the stopped flag makes it do nothing; after a failed
     * assertion it is what shuts the server down.
     */
    @AfterEach
    void stopIfFailed() { stop(); }

    private String out() { return log.toString(StandardCharsets.UTF_8); }

    /**
     * Draining empties the recorded queue, so each call returns only the payloads sent since the
     * previous drain or sent() call.
     */
    private List<CustomPacketPayload> sent() {
        return ServerPlayNetworking.drainSent().stream().map(ServerPlayNetworking.Sent::payload).collect(Collectors.toList());
    }

    private static <T> List<T> of(List<CustomPacketPayload> sent, Class<T> type) {
        return sent.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    private static boolean impact(List<CustomPacketPayload> sent, int fxType) {
        return of(sent, ImpactFxPayload.class).stream().anyMatch(p -> p.fxType() == fxType);
    }

    private static boolean cooldown(List<CustomPacketPayload> sent, int mode) {
        // A payload whose remainingTicks is 0 does not count, so only a cooldown that actually
        // started passes.
        return of(sent, SkillCooldownPayload.class).stream().anyMatch(p -> p.mode() == mode && p.remainingTicks() > 0);
    }

    private <T extends Entity> List<T> entities(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Skips entities that are flagged removed but still listed, so an orb discarded on impact
        // already counts as gone.
        for (Entity e : level.getAllEntities()) if (type.isInstance(e) && !e.isRemoved()) found.add(type.cast(e));
        return found;
    }

    private long displacedDisplays() {
        // Counts only block displays that carry the synenor_displaced tag; any other block display
        // is ignored.
        return entities(Display.BlockDisplay.class).stream().filter(d -> d.entityTags().contains("synenor_displaced")).count();
    }

    private Creeper spawnCreeper(double x, double y, double z) {
        host.run("spawn minecraft:creeper " + x + " " + y + " " + z);
        // Picks the creeper whose position is within 0.1 block of the requested spot (squared
        // distance under 0.01). orElseThrow fails the test if no creeper landed there.
        return entities(Creeper.class).stream().filter(c -> c.position().distanceToSqr(x, y, z) < 0.01).findFirst().orElseThrow();
    }

    private void fill(int x0, int y0, int z0, int x1, int y1, int z1, boolean air) {
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1))) {
            // Flag 3 updates neighbours and sends the change to clients, the way a normal
            // placement does.
            level.setBlock(p, (air ? Blocks.AIR : Blocks.STONE).defaultBlockState(), 3);
        }
    }

    private boolean isAir(int x, int y, int z) { return level.getBlockState(new BlockPos(x, y, z)).isAir(); }

    @Test
    void spatialPathTogglesAuraOpensWalkwayAndPushesMobs() {
        start(0);
        fill(4, 64, -1, 4, 65, 1, false);            // a wall ahead of Alex, who looks along +x
        Creeper creeper = spawnCreeper(1.5, 64, 0.5);
        host.run("look 10 65 0.5");
        host.run("use");
        List<CustomPacketPayload> on = sent();
        assertTrue(out().contains("Spatial Path: on"), out());
        assertTrue(of(on, SpatialAuraPayload.class).stream().anyMatch(SpatialAuraPayload::active));
        assertEquals(2, of(on, CinematicFxPayload.class).size(), "shake and FOV to the caster");
        assertTrue(cooldown(on, 0));
        // The creeper started at x 1.5, so it must be pushed more than 0.7 blocks along +x.
        assertTrue(creeper.getX() > 2.2, "the aura repels the creeper: " + creeper.position());

        // The walkway carving is not done in the same tick as the cast, so a few ticks pass before
        // the wall is checked.
        host.run("tick 3");
        assertTrue(isAir(4, 64, 0) && isAir(4, 65, 0), "the wall ahead opens");
        assertTrue(displacedDisplays() > 0, "the opened blocks fly as tagged displays");

        host.run("tick 20");                          // past the 1 s cooldown of the toggle
        // Puts the creeper back and stops it, so the switch-off shove below is measured from rest
        // and not from the earlier push.
        creeper.setPos(1.5, 64, 0.5);
        creeper.setDeltaMovement(Vec3.ZERO);
        host.run("use");
        List<CustomPacketPayload> off = sent();
        assertTrue(out().contains("Spatial Path: off"), out());
        assertTrue(of(off, SpatialAuraPayload.class).stream().anyMatch(p -> !p.active()));
        assertTrue(impact(off, ImpactFxPayload.TYPE_COLLAPSE));
        assertTrue(creeper.getDeltaMovement().x > 0.5 && creeper.getDeltaMovement().y > 0.2, "switch-off shove " + creeper.getDeltaMovement());

        host.run("tick 60");
        // Six is the wall filled at the start: one column at x 4, two rows (y 64 and 65) and three
        // z values from -1 to 1.
        assertEquals(6, changed().size());
        assertTrue(changed().stream().allMatch(p -> level.getBlockState(p).is(Blocks.STONE)), "the collapsed walkway is put back");
        assertEquals(0, displacedDisplays());
        stop();
    }

    @Test
    void sneakUseBuildsABridgeOverAGap() {
        start(0);
        // Clears a 4 by 5 stretch of the ground layer at y 63, from x 1 to 4 and z -1 to 2.
        fill(1, 63, -2, 4, 63, 2, true);              // a gap in the ground ahead
        host.run("look 10 64 0.5");
        host.run("sneak on");
        host.run("use");
        host.run("sneak off");
        assertTrue(out().contains("Bridge: ON") && out().contains("Spatial Path: on"), out());
        host.run("tick 4");
        // Only x 1 to 3 and z -1 to 1 are checked, a three-wide deck along the look direction.
        for (int x = 1; x <= 3; x++) {
            for (int z = -1; z <= 1; z++) {
                assertTrue(level.getBlockState(new BlockPos(x, 63, z)).is(Blocks.GRASS_BLOCK), "deck at " + x + " 63 " + z + ", ground taken from nearby");
            }
        }
        // A crouch alone is not enough: the bridge switches off only after a sneak press and
        // release with a tick in between.
        host.run("sneak on");                         // a crouch and release switches the bridge off
        host.run("tick");
        host.run("sneak off");
        host.run("tick 2");
        assertTrue(out().contains("Bridge: OFF"), out());
        // x 1 is not checked here, because only the deck past the first column is expected back.
        for (int x = 2; x <= 3; x++) for (int z = -1; z <= 1; z++) assertTrue(isAir(x, 63, z), "the unneeded deck is taken back");
        stop();
    }

    /**
     * Runs ticks until the condition holds, at most max. Between ticks it gives the mod's
     * background crater planning a few milliseconds, as a real server's 50 ms ticks do.
     */
    private void tickUntil(java.util.function.BooleanSupplier done, int max, String what) {
        // Stops as soon as the condition holds, so max is only an upper bound; the final assertion
        // reports a condition that never came true.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            host.run("tick");
            // Restores the interrupt flag instead of swallowing it, so the interruption stays
            // visible to the JUnit runner.
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        assertTrue(done.getAsBoolean(), what + " within " + max + " ticks");
    }

    private List<BlockPos> changed() {
        // The level reports changed positions as packed longs, and BlockPos.of unpacks each one.
        return level.changedPositions().longStream().mapToObj(BlockPos::of).collect(Collectors.toList());
    }

    /** A creeper in a sealed pocket three blocks under the grass, where a collapse would close over it. */
    private Creeper buriedCreeper(int x, int z) {
        // Digs two air blocks at y 60 and 61, so the creeper spawned with its feet at y 60 fits
        // inside the pocket.
        fill(x, 60, z, x, 61, z, true);
        return spawnCreeper(x + 0.5, 60, z + 0.5);
    }

    /** Holds the use button for a few ticks and lets go: a level 1 orb (it flies 0.16 under the eye line) onto grass block 10 63 0. */
    private void fireOrb() {
        host.run("look 10.7 64.16 0.5");
        host.run("use");
        // Five held ticks give charge level 1, which the singularity test checks right after
        // firing.
        host.run("hold 5");
        host.run("release");
    }

    @Test
    void singularityOrbDisplacesASphereThenClosesItOnAMob() {
        start(1);
        Creeper buried = buriedCreeper(10, 0);
        fireOrb();
        List<ArcaneOrbEntity> orbs = entities(ArcaneOrbEntity.class);
        assertEquals(1, orbs.size(), "release fires one orb");
        assertEquals(1, orbs.get(0).getChargeLevel(), "a 5-tick hold is level 1");
        assertTrue(cooldown(sent(), 1));

        // The orb needs a few ticks to fly from the eye to x 10, so the test waits up to 10 ticks
        // for the first displays.
        tickUntil(() -> displacedDisplays() > 0, 10, "the orb lands");
        List<CustomPacketPayload> hit = sent();
        assertTrue(entities(ArcaneOrbEntity.class).isEmpty(), "the orb is spent on impact");
        BlockPos center = new BlockPos(10, 63, 0);
        List<BlockPos> hole = changed();
        assertTrue(hole.size() > 100, "a sphere of ground is displaced: " + hole.size());
        // A squared distance of at most 25 keeps every changed block within 5 blocks of the hit at
        // 10 63 0.
        assertTrue(hole.stream().allMatch(p -> p.distSqr(center) <= 25 && level.getBlockState(p).isAir()), "within radius 5 of the hit");
        // center.below(5) is 10 58 0, the bottom of the radius-5 sphere.
        assertTrue(level.getBlockState(center).isAir() && level.getBlockState(center.below(5)).isAir());
        assertTrue(displacedDisplays() > 100 && displacedDisplays() <= 600);
        assertTrue(impact(hit, ImpactFxPayload.TYPE_DETONATION));
        assertTrue(of(hit, SkillCooldownPayload.class).stream().anyMatch(p -> p.mode() == 1 && p.recall()), "recall while the task runs");
        assertTrue(out().contains("Deployed. Click to collapse."), out());

        // 135 ticks runs past the collapse, which the snap test places at 112 ticks.
        host.run("tick 135");
        List<CustomPacketPayload> end = sent();
        // Only the pocket the test dug itself at y 60 and 61 may still differ, so every displaced
        // block went back to its old state.
        assertTrue(changed().stream().allMatch(p -> p.getY() >= 60 && p.getY() <= 61), "every block is put back");
        assertEquals(0, displacedDisplays());
        assertTrue(of(end, SingularityThreadsPayload.class).size() > 0);
        assertTrue(impact(end, ImpactFxPayload.TYPE_REASSEMBLY));
        assertTrue(buried.getHealth() < buried.getMaxHealth(), "the returning ground entombs the mob: " + buried.getHealth());

        // An orb that hits nothing flies for 200 ticks and is then discarded.
        host.run("/synenor reset_cooldowns");
        // Looks almost straight up from x 0.5 z 0.6, so the orb has nothing to hit.
        host.run("look 0.5 300 0.6");
        host.run("use");
        host.run("hold 5");
        host.run("release");
        host.run("tick 190");
        assertEquals(1, entities(ArcaneOrbEntity.class).size(), "the orb still flies at tick 190");
        // 190 plus 11 is 201 ticks, one past the 200-tick flight limit.
        host.run("tick 11");
        assertTrue(entities(ArcaneOrbEntity.class).isEmpty(), "the orb is gone after 200 ticks");
        stop();
    }

    @Test
    void leftClickSnapsTheSingularityEarly() {
        start(1);
        Creeper buried = buriedCreeper(10, 0);
        fireOrb();
        tickUntil(() -> displacedDisplays() > 0, 10, "the orb lands");
        // Discards the landing packets, so the next list holds only what the left-click caused.
        sent();
        host.run("tick 10");                          // blocks hovering, far from the 112-tick collapse
        host.run("attack block 10 63 0");
        List<CustomPacketPayload> snap = sent();
        assertTrue(out().contains("attack block: SUCCESS") && out().contains("Collapsed!"), "the click is consumed by the snap");
        assertTrue(buried.isDeadOrDying(), "snap damage within 1.15 R: " + buried.getHealth());
        assertTrue(impact(snap, ImpactFxPayload.TYPE_REASSEMBLY));
        // A recall of 4 ticks matches the tick 4 below, after which the blocks must be back.
        assertTrue(of(snap, SingularityThreadsPayload.class).stream().anyMatch(p -> p.recallTicks() == 4));
        assertTrue(level.getBlockState(new BlockPos(10, 63, 0)).isAir(), "displays fly home first");
        host.run("tick 4");
        assertTrue(changed().stream().allMatch(p -> p.getY() >= 60 && p.getY() <= 61), "restored four ticks after the snap");
        assertEquals(0, displacedDisplays());
        stop();
    }

    @Test
    void earthDrillLiftsTheGroundSlamsAndCarvesACrater() {
        start(2);
        Creeper creeper = spawnCreeper(12.5, 64, 5.5);
        host.run("look 12.5 64 0.5");                 // the drill's pick lands on grass block 12 63 0
        host.run("use");
        host.run("hold 5");
        host.run("release");
        List<CustomPacketPayload> cast = sent();
        assertTrue(impact(cast, ImpactFxPayload.TYPE_GRAVITY_CORE));
        assertTrue(of(cast, CinematicFxPayload.class).stream().anyMatch(p -> p.eventType() == 0));
        assertTrue(cooldown(cast, 2));
        assertTrue(displacedDisplays() > 0 && !changed().isEmpty(), "surface blocks are lifted");

        // The wait is bounded by the drill's own impact tick plus two, so a slam that comes late
        // fails here.
        tickUntil(creeper::isDeadOrDying, RatioCollapseManager.IMPACT_TICK + 2, "the slam kills the creeper");
        host.run("tick 10");
        List<CustomPacketPayload> slam = sent();
        assertTrue(of(slam, DrillWindPayload.class).size() > 0);
        assertTrue(impact(slam, ImpactFxPayload.TYPE_SEISMIC_SLAM));
        assertTrue(of(slam, CinematicFxPayload.class).stream().anyMatch(p -> p.eventType() == 4));
        // Checks the column from y 66 down to y 51, 16 blocks, which runs from above the old
        // surface to well below it.
        for (int y = 66; y > 50; y--) assertTrue(isAir(12, y, 0), "the crater is bored through y " + y);
        List<Block> floors = List.of(Blocks.MAGMA_BLOCK, Blocks.BLACKSTONE, Blocks.COBBLESTONE, Blocks.OBSIDIAN);
        assertTrue(changed().stream().anyMatch(p -> floors.contains(level.getBlockState(p).getBlock())), "a scorched floor");
        stop();
    }

    @Test
    void supernovaCancelsOnEarlyReleaseAndCastsAt140Ticks() {
        start(3);
        Creeper creeper = spawnCreeper(18.5, 64, 0.5);
        host.run("look 20.5 64 0.5");
        host.run("use");
        // 60 held ticks falls short of the 140 the cast needs, so the release cancels it.
        host.run("hold 60");
        host.run("release");
        List<CustomPacketPayload> cancelled = sent();
        assertTrue(out().contains("Cancelled."), out());
        assertFalse(cooldown(cancelled, 3) || impact(cancelled, ImpactFxPayload.TYPE_BLACK_HOLE));
        host.run("tick 20");
        // Twenty more ticks with no change to the level and a live creeper show the cancel left no
        // delayed effect.
        assertTrue(level.changedPositions().isEmpty() && !creeper.isDeadOrDying(), "nothing was cast");

        host.run("use");
        // No release follows; the server itself ends the hold once 140 ticks are reached.
        host.run("hold 140");
        List<CustomPacketPayload> cast = sent();
        assertTrue(out().contains("Released.") && !alex.isUsingItem(), "the server ends the hold itself at 140 ticks");
        assertTrue(cooldown(cast, 3));
        assertTrue(impact(cast, ImpactFxPayload.TYPE_BLACK_HOLE));

        tickUntil(creeper::isDeadOrDying, 200, "the core pulls in and kills the creeper");
        assertTrue(displacedDisplays() > 0, "ground is peeled into orbiting displays");
        List<CustomPacketPayload> blast = new ArrayList<>();
        // Each sent() drains the queue, so packets are collected into blast across ticks and the
        // check runs on everything gathered so far.
        tickUntil(() -> { blast.addAll(sent()); return impact(blast, ImpactFxPayload.TYPE_SUPERNOVA); }, SupernovaManager.DETONATION_TICK, "detonation");
        assertTrue(impact(blast, ImpactFxPayload.TYPE_SUPERNOVA_IMPACT));
        host.run("tick 5");
        assertTrue(isAir(20, 63, 0) && isAir(20, 60, 0), "the crater is carved at the target");
        // More than 1000 changed positions that are now air show how large the crater is.
        assertTrue(changed().stream().filter(p -> level.getBlockState(p).isAir()).count() > 1000);
        stop();
    }

    @Test
    void stoneCannonHitsTheMobInItsPathAndBlastsTheGround() {
        start(4);
        Creeper struck = spawnCreeper(12.5, 64, 0.5);
        Creeper near = spawnCreeper(12.5, 64, 2.5);
        host.run("look 20.5 64 0.5");                  // through the first creeper into the ground
        host.run("use");
        host.run("hold 10");
        host.run("release");
        assertTrue(out().contains("Stone Cannon fired!"), out());
        assertTrue(cooldown(sent(), 4));
        // Alex looks along +x, so the recoil is a velocity along -x greater than 0.3.
        assertTrue(alex.getDeltaMovement().x < -0.3, "recoil pushes the caster back");
        assertEquals(1, entities(StoneCannonProjectileEntity.class).size());

        // The projectile entity disappears on impact, which is the signal that the stone has hit.
        tickUntil(() -> entities(StoneCannonProjectileEntity.class).isEmpty(), 10, "the stone hits");
        List<CustomPacketPayload> hit = sent();
        assertTrue(struck.isDeadOrDying(), "direct hit");
        assertTrue(near.getHealth() < near.getMaxHealth(), "splash within the blast radius");
        assertEquals(1, of(hit, CannonPressurePayload.class).size());
        assertTrue(impact(hit, ImpactFxPayload.TYPE_SEISMIC_SLAM));
        assertFalse(changed().isEmpty(), "a crater is blasted");
        // A squared distance under 81 keeps every changed block within 9 blocks of 12 64 0, the
        // struck creeper's spot.
        assertTrue(changed().stream().allMatch(p -> level.getBlockState(p).isAir() && p.distSqr(new BlockPos(12, 64, 0)) < 81));
        stop();
    }

    /**
     * Splits the atomic effect payloads by phase. The test expects phase 0 and 3 from an early
     * release, 1 on arming, 4 on release and 2 at the explosion.
     */
    private List<AtomicFxPayload> atomic(List<CustomPacketPayload> sent, int phase) {
        return of(sent, AtomicFxPayload.class).stream().filter(p -> p.phase() == phase).collect(Collectors.toList());
    }

    @Test
    void atomicArmsAt380TicksThenDetonatesOnRelease() {
        start(5);
        Creeper creeper = spawnCreeper(8.5, 64, 0.5);
        host.run("use");
        // A 50-tick hold is far short of the 380 needed to arm, so the release ends the cast
        // without a cooldown.
        host.run("hold 50");
        host.run("release");
        List<CustomPacketPayload> early = sent();
        assertEquals(1, atomic(early, 0).size());
        assertEquals(1, atomic(early, 3).size(), "an early release ends the cast");
        assertFalse(cooldown(early, 5));

        host.run("use");
        // Holding for exactly 380 ticks sends the armed phase before any release.
        host.run("hold 380");
        assertEquals(1, atomic(sent(), 1).size(), "armed at 380 ticks");
        host.run("release");
        List<CustomPacketPayload> released = sent();
        assertEquals(1, atomic(released, 4).size());
        assertTrue(cooldown(released, 5));
        List<CustomPacketPayload> blast = new ArrayList<>();
        // Packets are gathered across ticks for the same reason as in the supernova test, since
        // each sent() drains the queue.
        tickUntil(() -> { blast.addAll(sent()); return !atomic(blast, 2).isEmpty(); }, 40, "the explosion");
        tickUntil(creeper::isDeadOrDying, 60, "the beam kills the creeper");
        // the crater is planned off-thread and carved under a per-tick time budget, so wait for it
        tickUntil(() -> isAir(0, 63, 0) && isAir(8, 63, 0) && isAir(0, 50, 0), 400, "the crater under the blast");
        stop();
    }

    private List<FugaFxPayload> fuga(List<CustomPacketPayload> sent, int phase) {
        return of(sent, FugaFxPayload.class).stream().filter(p -> p.phase() == phase).collect(Collectors.toList());
    }

    @Test
    void fugaChargesFliesAndBurnsTheImpactSite() {
        start(6);
        // Creeper a stands on the line of fire at z 0.5 and b six blocks to the side at z 6.5, so
        // killing both needs the area effect at the impact.
        Creeper a = spawnCreeper(30.5, 64, 0.5), b = spawnCreeper(30.5, 64, 6.5);
        host.run("look 30.5 64 0.5");
        host.run("use");
        host.run("hold 50");
        host.run("release");
        List<CustomPacketPayload> early = sent();
        assertEquals(1, fuga(early, 3).size(), "an early release cancels");
        assertFalse(cooldown(early, 6));

        host.run("use");
        // 200 held ticks is long enough that the release looses the arrow instead of cancelling.
        host.run("hold 200");
        host.run("release");
        List<CustomPacketPayload> shot = sent();
        assertEquals(1, fuga(shot, 1).size(), "the arrow is loosed");
        assertTrue(cooldown(shot, 6));
        List<CustomPacketPayload> flight = new ArrayList<>();
        // Packets are gathered across ticks until phase 2, the impact, appears.
        tickUntil(() -> { flight.addAll(sent()); return !fuga(flight, 2).isEmpty(); }, 20, "the impact");
        tickUntil(() -> a.isDeadOrDying() && b.isDeadOrDying(), 150, "both creepers die at the impact");
        tickUntil(() -> isAir(30, 63, 0), 400, "the crater at the impact site");
        stop();
    }
}
