/*
 * Each test owns a fresh server in its own temporary folder, started before the test and stopped
 * after it. The stop fails the test if the collected log holds "Error:". Casts go through host
 * command lines, and input that only a client can send is fed as payloads through client().
 * Outgoing payloads are read with sent(), which drains what was sent since its previous call, so
 * each check sees only the payloads of its own step. Counts of changed positions tell whether
 * blocks were dug or placed.
 */
package net.synenor.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import host.ConsoleServer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.Vec3;
import net.synenor.config.SyneNorConfig;
import net.synenor.entity.DominionBlockProjectileEntity;
import net.synenor.network.BlockDominionInputPayload;
import net.synenor.network.BlockDominionStatePayload;
import net.synenor.network.BlueInputPayload;
import net.synenor.network.BlueRedPayload;
import net.synenor.network.SilentGateCancelPayload;
import net.synenor.network.SilentGatePayload;
import net.synenor.network.SkillCooldownPayload;
import net.synenor.network.SwordRainCancelPayload;
import net.synenor.network.SwordRainPayload;
import net.synenor.skill.BlockDominionManager;
import net.synenor.skill.BlueRedManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The skills of modes 7 to 10 through the Fabric start: a console server loads the mod from its entrypoints,
 * a player holding the wand casts, and each test checks what the job yields in the level, on the
 * entities and in the payloads sent to the client.
 */
class SkillJobs2Test {
    /**
     * JUnit hands each test a new empty folder, so the servers never share a world or a save file.
     */
    @TempDir Path dir;
    /**
     * Receives all server output; stop() searches it for errors and may print it.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private ConsoleServer host;
    private ServerLevel level;
    /**
     * Set by caster(); client() sends as this player, so a test must call caster before client.
     */
    private ServerPlayer player;

    @BeforeEach
    void start() {
        // Loads the mod through its Fabric entrypoints with the world in dir and all output
        // written into log.
        host = ConsoleServer.startFabric(dir, new PrintStream(log, true, StandardCharsets.UTF_8));
        // All spawns, block checks and changed-position counts use the overworld.
        level = host.server().overworld();
    }

    @AfterEach
    void stop() {
        // With the system property synenor.dump set, a status line is asked for while the server
        // still runs, and the whole log is printed after the stop.
        if (Boolean.getBoolean("synenor.dump")) host.run("status");
        host.run("stop");
        if (Boolean.getBoolean("synenor.dump")) System.out.println(log.toString(StandardCharsets.UTF_8));
        // The check comes after the stop, so errors logged during shutdown also fail the test.
        assertFalse(log.toString(StandardCharsets.UTF_8).contains("Error:"), log::toString);
    }

    /** A player joins at 0.5 64 0.5 with a wand in the given mode. */
    private ServerPlayer caster(String name, int mode) {
        player = host.join(name, 4);
        host.run("wand");
        host.run("skill " + mode);
        // Drains the payloads from the join and the selection, so that the test's first sent()
        // holds only what its own steps caused.
        sent();
        return player;
    }

    private Creeper creeper(double x, double y, double z) {
        // Spawns through the host command and then takes the last creeper the level's entity
        // iteration yields as the one just spawned; returns null if the level has none.
        host.run("spawn minecraft:creeper " + x + " " + y + " " + z);
        Creeper last = null;
        for (Entity e : level.getAllEntities()) if (e instanceof Creeper c) last = c;
        return last;
    }

    /**
     * Any health below the maximum counts as hurt, however small the loss.
     */
    private static boolean hurt(LivingEntity e) { return e.getHealth() < e.getMaxHealth(); }

    /** A payload from the player's client, as the host's "skill" line delivers SelectSkillPayload. */
    private void client(CustomPacketPayload payload) {
        // receive returns false when no handler is registered for the payload's type, and the
        // failure message names that type's id.
        assertTrue(ServerPlayNetworking.receive(player, payload), "no receiver for " + payload.type().id());
        host.ticks(1); // the receiver defers to server().execute
    }

    /** Every payload sent to clients since the last call. */
    private static List<CustomPacketPayload> sent() {
        return ServerPlayNetworking.drainSent().stream().map(ServerPlayNetworking.Sent::payload).toList();
    }

    private static boolean has(List<CustomPacketPayload> sent, String type) {
        // Compares only the path of the type id, not its namespace, for example "silent_gate".
        return sent.stream().anyMatch(p -> p.type().id().getPath().equals(type));
    }

    private static boolean cooldown(List<CustomPacketPayload> sent, int mode) {
        // Only a payload for this mode with a positive duration counts, so a zero-length cooldown
        // payload is not taken as a cooldown that started.
        return sent.stream().anyMatch(p -> p instanceof SkillCooldownPayload c && c.mode() == mode && c.durationTicks() > 0);
    }

    private static List<BlueRedPayload> blueRed(List<CustomPacketPayload> sent, int kind) {
        // Keeps the Blue/Red payloads of one kind in the order they were sent, so the last element
        // is the newest.
        return sent.stream().filter(p -> p instanceof BlueRedPayload b && b.kind() == kind).map(p -> (BlueRedPayload) p).toList();
    }

    private static BlockDominionStatePayload lastState(List<CustomPacketPayload> sent) {
        BlockDominionStatePayload last = null;
        // The newest state wins because later payloads overwrite earlier ones; returns null if
        // none was sent. Tests read the mode and the reserve size from it.
        for (CustomPacketPayload p : sent) if (p instanceof BlockDominionStatePayload s) last = s;
        return last;
    }

    private int changed() { return level.changedPositions().size(); }

    private boolean isAir(int x, int y, int z) { return level.getBlockState(new BlockPos(x, y, z)).isAir(); }

    @Test
    void silentGateHoldsTheCasterThenBeamsTargetsAndCratersTheGround() {
        caster("Gate", 7);
        Creeper near = creeper(20, 64, 20), far = creeper(-20, 64, 10);
        host.run("use");
        // The first click starts the gate, and a silent_gate payload announces it.
        assertTrue(has(sent(), "silent_gate"), "BUILD announced");
        host.run("tp 5 70 5");
        host.ticks(1);
        // One tick after the teleport the caster is back at the join position 0.5 64 0.5.
        assertEquals(new Vec3(0.5, 64, 0.5), player.position(), "the caster is pinned at the anchor");
        host.ticks(480);
        host.run("use"); // the second click commands the barrage
        host.ticks(30);
        assertTrue(hurt(near) || hurt(far), "beams hurt a hostile target");
        assertTrue(changed() > 0, "beam impacts dig craters");
        assertTrue(has(sent(), "silent_gate"));
        // After 460 more ticks the gate has ended, which is when its cooldown is sent.
        host.ticks(460);
        assertTrue(cooldown(sent(), 7), "cooldown slot 7 starts when the gate ends");
        // Passes if at least one of the two creepers is dead.
        assertFalse(near.isAlive() && far.isAlive(), "the featured target is killed by the heavy beam");
    }

    @Test
    void aCancelFromTheClientDuringBuildEndsTheGateWithoutCooldown() {
        caster("Gate2", 7);
        host.run("use");
        // The startedAt of the first gate payload identifies this gate, and the cancel must carry
        // the same value back.
        long startedAt = sent().stream().filter(p -> p instanceof SilentGatePayload).map(p -> ((SilentGatePayload) p).startedAt())
                .findFirst().orElseThrow();
        host.ticks(20);
        client(new SilentGateCancelPayload(startedAt));
        List<CustomPacketPayload> out = sent();
        assertTrue(out.stream().anyMatch(p -> p instanceof SilentGatePayload g && g.phase() == SilentGatePayload.CANCEL), "collapse sent");
        assertFalse(cooldown(out, 7), "no cooldown for a cancel during BUILD");
        host.run("tp 5 64 5");
        host.ticks(2);
        // Two ticks after the teleport x is still 5, so the anchor no longer pulls the caster
        // back.
        assertEquals(5, player.getX(), "the caster is free again");
    }

    @Test
    void blueOrbPullsHurtsAndEatsBlocksThenGoesOnCooldown() {
        caster("Blue", 8);
        // Aims just below eye level toward the creeper, so the orb forms in front of it.
        host.run("look 0.5 63 8.5");
        Creeper c = creeper(1.5, 64, 10);
        Vec3 before = c.position();
        // Pressing the left input starts the Blue; the one tick that client() runs delivers it.
        client(new BlueInputPayload(true));
        host.ticks(20);
        List<CustomPacketPayload> out = sent();
        assertFalse(blueRed(out, 0).isEmpty(), "BLUE payloads describe the orb");
        assertTrue(hurt(c), "the core hurts the creeper");
        // The creeper must move more than half a block from where it spawned.
        assertTrue(c.position().distanceTo(before) > 0.5, "the orb pulls the creeper");
        assertTrue(changed() > 0, "the orb eats blocks");
        client(new BlueInputPayload(false)); // let go while still charging: the Blue ends
        out = sent();
        assertFalse(blueRed(out, 1).isEmpty(), "GONE");
        assertTrue(cooldown(out, 8), "cooldown slot 8");
    }

    @Test
    void redChargesFliesHurtsAndCraters() {
        caster("Red", 8);
        Creeper c = creeper(0.5, 64, 12);
        // Aims toward z 30 and slightly downward, so the creeper at z 12 is in the beam's path and
        // the ground is carved.
        host.run("look 0.5 63 30");
        host.run("use");
        assertFalse(blueRed(sent(), 3).isEmpty(), "RED charge announced");
        // Holds the charge for 45 ticks before firing.
        host.run("hold 45");
        host.run("release");
        assertFalse(blueRed(sent(), 5).isEmpty(), "RED fired");
        host.ticks(12);
        List<CustomPacketPayload> out = sent();
        assertTrue(!c.isAlive() || hurt(c), "the beam hits the creeper in its path");
        assertFalse(blueRed(out, 6).isEmpty(), "RED end");
        // More than 50 changed positions count as tunnel plus crater.
        assertTrue(changed() > 50, "tunnel and crater carved, got " + changed());
    }

    @Test
    void redThroughAReadyBlueMakesPurple() {
        caster("Gojo", 8);
        host.run("look 0.5 63 8.5");
        // Four creepers stand around the aimed point, so the Blue's core has targets to hit for
        // credit.
        for (double[] at : new double[][] {{0.5, 64, 8}, {1.5, 64, 8.5}, {-0.5, 64, 8.5}, {0.5, 64, 9.5}}) creeper(at[0], at[1], at[2]);
        client(new BlueInputPayload(true));
        host.ticks(40); // credit from the core hits makes the Blue READY
        client(new BlueInputPayload(false)); // READY is anchored, not ended
        host.ticks(30);
        // The last Blue payload is the newest, and its position is where Red must be aimed.
        List<BlueRedPayload> blues = blueRed(sent(), 0);
        BlueRedPayload anchored = blues.get(blues.size() - 1);
        assertEquals(2, anchored.state(), "the Blue is ANCHORED");
        host.run("look " + anchored.x() + " " + anchored.y() + " " + anchored.z());
        host.run("use");
        host.run("hold 45");
        host.run("release");
        host.ticks(6);
        List<CustomPacketPayload> out = sent();
        assertFalse(blueRed(out, 7).isEmpty(), "PURPLE starts");
        assertTrue(cooldown(out, 8) && cooldown(out, 11), "both Blue and Red slots cool down");
        assertTrue(BlueRedManager.movementLocked(player), "the cutscene holds the caster");
        client(BlockDominionInputPayload.releaseCutscene()); // the client's cutscene skip
        assertFalse(BlueRedManager.movementLocked(player), "the skip releases the caster");
        // The victim spawns 6 blocks along x from the anchored Blue after Purple has started, so
        // only the detonation can kill it.
        Creeper victim = creeper(anchored.x() + 6, 64, anchored.z());
        int before = changed();
        host.ticks(300);
        assertFalse(victim.isAlive(), "the detonation kills a creeper in range");
        // More than 5000 changed positions over the 300 ticks count as a large sphere.
        assertTrue(changed() - before > 5000, "a large sphere is carved, got " + (changed() - before));
        // 20 is a player's full default health, so the caster took no damage at all.
        assertEquals(20f, player.getHealth(), "the caster is spared");
    }

    @Test
    void purpleShotFromALeftHoldDuringTheRedCharge() {
        caster("Shot", 8);
        Creeper c = creeper(0.5, 64, 20);
        // Aims level and far ahead, so the creeper at z 20 is on the shot's line.
        host.run("look 0.5 64.9 40");
        host.run("use");
        host.run("hold 5");
        client(new BlueInputPayload(true)); // left-hold while Red charges: the aimed shot
        assertFalse(blueRed(sent(), 10).isEmpty(), "SHOT charge");
        // Holds for 50 more ticks, and the left release that follows fires the shot.
        host.run("hold 50");
        client(new BlueInputPayload(false));
        List<CustomPacketPayload> out = sent();
        assertFalse(blueRed(out, 11).isEmpty(), "SHOT fired");
        assertTrue(cooldown(out, 8) && cooldown(out, 11));
        // Red's release comes after the shot has fired; the 70 ticks let the shot travel and end.
        host.run("release");
        host.ticks(70);
        assertFalse(c.isAlive(), "the shot kills the creeper in its path");
        assertTrue(changed() > 100, "the shot carves its path, got " + changed());
        assertFalse(blueRed(sent(), 12).isEmpty(), "SHOT end");
    }

    /** Mode 9 in MANUAL with a reserve from an earthen surge. */
    private int manualWithReserve(String name) {
        caster(name, 9);
        // The first cycle moves the mode from OFF to MANUAL; the surge then fills the reserve.
        client(new BlockDominionInputPayload(BlockDominionInputPayload.ACTION_CYCLE_MODE, BlockPos.ZERO));
        client(new BlockDominionInputPayload(BlockDominionInputPayload.ACTION_EARTHEN_SURGE, BlockPos.ZERO));
        BlockDominionStatePayload state = lastState(sent());
        assertNotNull(state);
        assertEquals(1, state.mode(), "MANUAL");
        // Returns the reserve size, read as the number of block state ids in the newest state
        // payload.
        return state.blockStateIds().length;
    }

    @Test
    void gatherPicksUpAndSurgesBlocksIntoTheReserveAndDropsThemOnLeavingManual() {
        caster("Gather", 9);
        client(new BlockDominionInputPayload(BlockDominionInputPayload.ACTION_CYCLE_MODE, BlockPos.ZERO));
        assertEquals(1, lastState(sent()).mode(), "OFF -> MANUAL");
        // Picks up the block under the ground at 0 63 3.
        client(new BlockDominionInputPayload(BlockDominionInputPayload.ACTION_PICKUP, new BlockPos(0, 63, 3)));
        assertTrue(isAir(0, 63, 3), "the clicked block is lifted out of the world");
        assertEquals(1, lastState(sent()).blockStateIds().length);
        client(new BlockDominionInputPayload(BlockDominionInputPayload.ACTION_EARTHEN_SURGE, BlockPos.ZERO));
        int reserve = lastState(sent()).blockStateIds().length;
        // 1 picked-up block plus 24 from the surge makes 25, and the 25 changed positions show
        // that each reserved block left one position in the world.
        assertEquals(25, reserve, "the surge lifts 24 more");
        assertEquals(25, changed());
        client(new BlockDominionInputPayload(BlockDominionInputPayload.ACTION_CYCLE_MODE, BlockPos.ZERO));
        // Gives the dropped reserve 60 ticks to fall and land.
        host.ticks(60);
        BlockDominionStatePayload state = lastState(sent());
        assertEquals(0, state.mode(), "MANUAL -> OFF");
        assertEquals(0, state.blockStateIds().length, "leaving MANUAL empties the reserve");
        // Counts the changed positions that now hold a non-air block, which is where the dropped
        // blocks were placed.
        long placed = level.changedPositions().longStream().filter(p -> !level.getBlockState(BlockPos.of(p)).isAir()).count();
        assertTrue(placed > 0, "the dropped reserve lands as placed blocks");
    }

    @Test
    void fireRapidShotsAndAChargedVolley() {
        int reserve = manualWithReserve("Fire");
        Creeper c = creeper(0.5, 64, 10);
        host.run("look 0.5 64.8 10.5");
        host.run("use");
        // A click launches a projectile at once, found within 4 blocks of the player's box.
        assertTrue(level.getEntitiesOfClass(DominionBlockProjectileEntity.class, player.getBoundingBox().inflate(4)).size() > 0,
                "a block projectile is launched");
        // Holding for 10 ticks keeps firing rapid shots until the release.
        host.run("hold 10");
        host.run("release");
        List<CustomPacketPayload> out = sent();
        assertTrue(!c.isAlive() || hurt(c), "the blocks hit the creeper");
        assertTrue(has(out, "cannon_pressure"), "impact effect");
        int left = lastState(out).blockStateIds().length;
        assertTrue(left < reserve, "shots spend the reserve");
        // Sneaking while using turns the hold into a charged volley, which spends more of the
        // reserve.
        host.run("sneak on");
        host.run("use");
        host.run("hold 20");
        host.run("release");
        host.ticks(30);
        out = sent();
        assertTrue(cooldown(out, 9), "a volley starts cooldown slot 9");
        assertTrue(lastState(out).blockStateIds().length < left, "the volley spends the reserve");
    }

    @Test
    void wingFlightClimbsOnClientControlsAndAMeteorDiveCratersTheLanding() {
        manualWithReserve("Wings");
        // Wing flight needs MANUAL and a reserve, which manualWithReserve provides.
        client(new BlockDominionInputPayload(BlockDominionInputPayload.ACTION_TOGGLE_FLIGHT, BlockPos.ZERO));
        client(BlockDominionInputPayload.flightControl(1, 0, 1, true));
        // Under the first control payload the player must rise above y 85 and pass z 5 within 30
        // ticks.
        host.ticks(30);
        assertTrue(player.getY() > 85, "wing flight climbs, at y " + player.getY());
        assertTrue(player.getZ() > 5, "and flies forward, at z " + player.getZ());
        // The creeper is placed on the ground 4 blocks ahead of the flying player, under the dive.
        Creeper c = creeper(player.getX(), 64, player.getZ() + 4);
        host.run("look " + player.getX() + " 0 " + (player.getZ() + 3));
        // Differs from the first control payload only in its third argument, and with it the
        // player dives down to land near the creeper.
        client(BlockDominionInputPayload.flightControl(1, 0, -1, true));
        int before = changed();
        host.ticks(40);
        // Below y 66 means the player is down near the ground level of 64 again.
        assertTrue(player.getY() < 66, "landed, at y " + player.getY());
        List<CustomPacketPayload> out = sent();
        assertTrue(hurt(c) || !c.isAlive(), "the meteor landing hurts the creeper");
        assertTrue(changed() > before, "and craters the ground");
        assertTrue(cooldown(out, 9), "landing cooldown");
    }

    @Test
    void skyPillarLiftsThePlayer() {
        manualWithReserve("Pillar");
        client(new BlockDominionInputPayload(BlockDominionInputPayload.ACTION_TOGGLE_PILLAR, BlockPos.ZERO));
        host.ticks(20);
        // From the join height of 64, the pillar must lift the player above 67 within 20 ticks.
        assertTrue(player.getY() > 67, "the sky pillar lifts the player, at y " + player.getY());
        assertTrue(has(sent(), "block_dominion_state"));
    }

    @Test
    void cageHoldsATargetAndTheSecondTriggerImpalesIt() {
        manualWithReserve("Cage");
        Creeper c = creeper(0.5, 64, 8);
        // The first trigger on the entity id cages the creeper.
        client(BlockDominionInputPayload.cageEntity(c.getId()));
        host.ticks(10);
        // After 10 ticks the creeper is held above 64.5 with gravity off.
        assertTrue(c.getY() > 64.5, "the caged creeper is held up, at y " + c.getY());
        assertTrue(c.isNoGravity());
        // The same trigger on a creeper that is already caged impales it, and the kill happens in
        // this one step.
        client(BlockDominionInputPayload.cageEntity(c.getId()));
        assertFalse(c.isAlive(), "the impale kills it");
        assertTrue(has(sent(), "cannon_pressure"));
    }

    @Test
    void parrySpendsReserveAndAutoDefenseOffLeavesWingFlightUnguarded() {
        int reserve = manualWithReserve("Parry");
        Creeper c = creeper(0.5, 64, 3);
        // An explosion attributed to the creeper, as the hit to be parried.
        DamageSource blast = level.damageSources().explosion(c, c);
        // The damage hook has no caller in the tree, so hits go to it directly.
        assertTrue(BlockDominionManager.tryAbsorbDamage(player, blast, 6f), "the hit is parried");
        List<CustomPacketPayload> out = sent();
        int left = lastState(out).blockStateIds().length;
        assertTrue(left < reserve, "a reserve block pays for it");
        assertTrue(has(out, "cinematic_fx"));
        // A second hit right after the parry is absorbed inside the post-parry window.
        assertTrue(BlockDominionManager.tryAbsorbDamage(player, blast, 6f), "the post-parry window covers the next hit");
        // The reserve is unchanged, so the window's absorption cost nothing.
        assertEquals(left, BlockDominionManager.reserveCount(player), "for free");
        client(BlockDominionInputPayload.setAutoDefense(false));
        assertTrue(has(sent(), "block_dominion_state"), "the change is synced");
        // Wing flight is entered with auto-defense already off; 12 ticks let the flight begin.
        client(new BlockDominionInputPayload(BlockDominionInputPayload.ACTION_TOGGLE_FLIGHT, BlockPos.ZERO));
        host.ticks(12);
        assertFalse(BlockDominionManager.tryAbsorbDamage(player, blast, 6f), "no parry in wing flight with auto-defense off");
    }

    @Test
    void swordRainPinsTheCasterThenStrikesTargetsAndScarsTheGround() {
        caster("Sword", 10);
        Creeper near = creeper(10, 64, 20), far = creeper(-15, 64, 25);
        host.run("look 10 64 20");
        host.run("use");
        assertTrue(has(sent(), "sword_rain"));
        // After 235 ticks the caster hovers above y 66, before the attack is commanded.
        host.ticks(235);
        assertTrue(player.getY() > 66, "the caster hovers, at y " + player.getY());
        host.run("use"); // command the attack
        host.ticks(340);
        assertFalse(near.isAlive(), "the featured target is finished");
        assertTrue(hurt(far) || !far.isAlive(), "the other target is struck");
        assertTrue(changed() > 100, "craters and the impact carve the ground, got " + changed());
        assertTrue(has(sent(), "sword_rain"));
        // 200 more ticks let the rain end, and only then is the cooldown sent.
        host.ticks(200);
        assertTrue(cooldown(sent(), 10), "cooldown slot 10 when it ends");
    }

    @Test
    void aDamageMultiplierOfZeroLeavesEveryTargetUnhurt() {
        caster("Sword3", 10);
        // The static server config is changed after the join but before the cast, so every hit of
        // this cast uses a multiplier of 0.
        SyneNorConfig.SERVER.damageMultiplier = 0F;
        Creeper near = creeper(10, 64, 20), far = creeper(-15, 64, 25);
        host.run("look 10 64 20");
        host.run("use");
        host.ticks(235);
        host.run("use");
        // 540 ticks cover the 340 of the attack and the 200 until the end, so the final volley is
        // included.
        host.ticks(540);
        assertFalse(hurt(near) || hurt(far), "the final volley applies the multiplier too");
    }

    @Test
    void aCancelFromTheClientDuringAttackOnlyFreesTheCaster() {
        caster("Sword2", 10);
        Creeper c = creeper(10, 64, 20);
        host.run("look 10 64 20");
        host.run("use");
        // The startedAt of the first sword rain payload identifies the cast the cancel refers to.
        long startedAt = sent().stream().filter(p -> p instanceof SwordRainPayload).map(p -> ((SwordRainPayload) p).startedAt())
                .findFirst().orElseThrow();
        host.ticks(235);
        host.run("use");
        host.ticks(5);
        // Cancels 5 ticks into the attack.
        client(new SwordRainCancelPayload(startedAt));
        host.run("tp 30 64 30");
        host.ticks(200);
        // x stays at 30 after the teleport, so the pin is gone.
        assertEquals(30, player.getX(), "the caster is no longer pinned");
        // The creeper at the aimed point still dies, so the cancel stops only the pin, not the
        // strikes.
        assertFalse(c.isAlive(), "the attack goes on");
    }
}
