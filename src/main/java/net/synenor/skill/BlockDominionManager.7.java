/*
 * Runs the per-tick server logic for a player's block-dominion skill, with each player's state
 * kept in a static map keyed by UUID. Each tick it advances seismic waves, expires recall data,
 * fires queued volley shots toward the aimed point, tracks stow and cutscene changes, and drives a
 * custom wing flight with meteor-dive tiers and landing outcomes. It also holds and impales caged
 * targets, asks a planner for a formation, and syncs to the client when anything changed or a
 * heartbeat is due. The flags stateChanged and mobilityChanged build up across the tick and decide
 * the final sync event.
 */
package net.synenor.skill;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.synenor.config.SyneNorConfig;
import net.synenor.mixin.ServerGamePacketListenerAccessor;
import net.synenor.network.CannonPressurePayload;
import net.synenor.network.CinematicFxPayload;
import net.synenor.platform.Services;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BlockDominionManager {
    /**
     * Offsets are in the player's aim frame: sideOffset along the side axis, upOffset along the
     * camera-up axis and fwdOffset along the aim direction, all measured from a point 1.25 blocks
     * above the player's feet.
     */
    private record QueuedShot(BlockState state, double sideOffset, double upOffset, double fwdOffset, int delayTicks) {}

    /**
     * A cage bound to a target entity id within one dimension. It lives from startTick until
     * endTick, and impaleTick stays -1 until an impale sets it.
     */
    private static final class ActiveCage {
        final int targetId;
        final List<BlockState> blocks;
        final Vec3 anchor;
        final long startTick;
        long endTick;
        final ResourceKey<Level> dimension;
        boolean impaled;
        long impaleTick = -1L;
        boolean victimKilled;

        ActiveCage(int targetId, List<BlockState> blocks, Vec3 anchor, long startTick, long endTick, ResourceKey<Level> dimension) {
            this.targetId = targetId;
            this.blocks = blocks;
            this.anchor = anchor;
            this.startTick = startTick;
            this.endTick = endTick;
            this.dimension = dimension;
        }
    }

    /**
     * Sound events created from identifiers in the synenor namespace; each is a variable-range
     * event, so its audible range scales with the volume passed to playSound.
     */
    private static final SoundEvent IMPACT_SFX = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("synenor", "dominion_impact"));
    private static final SoundEvent FIRE_SFX = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("synenor", "dominion_fire"));
    private static final SoundEvent UNFOLD_SFX = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("synenor", "dominion_unfold"));
    private static final SoundEvent CAGE_FORGE_SFX = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("synenor", "dominion_cage_forge"));
    private static final SoundEvent METEOR_IGNITE_SFX = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("synenor", "dominion_meteor_ignite"));

    /**
     * Per-player state, keyed by UUID. tickPlayer removes an entry once its mode is OFF and no
     * volley shots, recall or seismic waves remain.
     */
    private static final Map<UUID, PlayerState> STATES = new ConcurrentHashMap<>();

    /**
     * Meant to run once per server tick per player. The order of steps matters because later steps
     * read flags and formation set by earlier ones.
     */
    public static void tickPlayer(ServerPlayer player) {
        PlayerState st = STATES.get(player.getUUID());
        // With no state entry there is nothing to tick; entries are only read and removed here.
        if (st == null) return;
        ServerLevel world = player.level();
        long now = world.getGameTime();
        // Waves advance before the OFF check, so they finish playing out even after the skill is
        // turned off.
        if (!st.seismicWaves.isEmpty()) tickSeismicWaves(player, st, world);
        // Recall data is dropped as soon as the rules say recall is no longer allowed for that
        // deactivation tick and death flag.
        if (st.recall != null && !BlockDominionRules.canRecall(now, st.recall.deactivatedAtTick(), st.recall.died())) st.recall = null;
        if (st.mode == BlockDominionRules.Mode.OFF && st.volleyQueue.isEmpty()) {
            // The entry is kept while recall or waves are pending, so those keep ticking even when
            // the mode is OFF.
            if (st.recall == null && st.seismicWaves.isEmpty()) STATES.remove(player.getUUID());
            return;
        }
        // Skill 9 being disabled, a disallowed dimension or a missing wand also shuts the skill
        // down; the flag passed says whether the player died.
        if (!player.isAlive() || player.isSpectator() || SyneNorConfig.SERVER.skillDisabled(9)
                || !SyneNorConfig.SERVER.isDimensionAllowed(world.dimension().identifier().toString()) || !SpatialPathWalker.hasSyneNor(player)) {
            deactivate(player, !player.isAlive()); return;
        }
        if (!st.volleyQueue.isEmpty()) {
            // A positive volleySilenceLeft holds back all queued shots, one tick per decrement.
            if (st.volleySilenceLeft > 0) {
                st.volleySilenceLeft--;
            } else {
                // Up to three queued shots per tick, converging on the aimed point
                Vec3 aimDir = player.getViewVector(1f).normalize();
                // The aim point is the first hit within 64 blocks; on a miss it is 48 blocks
                // straight ahead of the eyes.
                HitResult targetHit = player.pick(64.0D, 0.0F, false);
                Vec3 convergeTarget = targetHit.getType() == HitResult.Type.MISS ? player.getEyePosition().add(aimDir.scale(48.0D)) : targetHit.getLocation();
                // Near-vertical aim (|y| >= 0.95) would make a cross product with world up nearly
                // zero, so the X axis is used as the reference there instead.
                Vec3 side = aimDir.cross(Math.abs(aimDir.y) < 0.95D ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
                // camUp is perpendicular to both side and aim, giving an orthonormal frame for
                // placing shot origins.
                Vec3 camUp = side.cross(aimDir).normalize();
                Vec3 chest = player.position().add(0, 1.25, 0);
                for (int launched = 0; launched < 3 && !st.volleyQueue.isEmpty(); launched++) {
                    QueuedShot shot = st.volleyQueue.poll();
                    // Example: side 1.0, up 0.5, fwd 0 puts the origin one block to the side and
                    // half a block up from the chest point, and each shot then heads at the shared
                    // convergeTarget.
                    Vec3 origin = chest.add(side.scale(shot.sideOffset())).add(camUp.scale(shot.upOffset())).add(aimDir.scale(shot.fwdOffset()));
                    Vec3 dir = convergeTarget.subtract(origin);
                    // Falls back to the aim direction when the origin sits on the target, so
                    // normalize never sees a zero vector.
                    if (dir.lengthSqr() < 0.0001D) dir = aimDir;
                    launchProjectile(player, shot.state(), origin, dir.normalize(), true);
                }
                // One fire sound per tick's batch of shots, with pitch randomised between 1.05 and
                // 1.35.
                world.playSound(null, player.getX(), player.getY(), player.getZ(), FIRE_SFX, SoundSource.PLAYERS, 0.58F, 1.05F + (float)(Math.random() * 0.3D));
            }
        }
        boolean newStowed = !holdsBlockDominion(player);
        boolean newHidden = inCutscene(player);
        boolean stateChanged = newStowed != st.stowed || newHidden != st.hiddenInCutscene;
        boolean unfolded = st.stowed && !newStowed;
        // Both transition flags are computed from the old st.stowed before it is overwritten on
        // the next line.
        boolean stowedNow = !st.stowed && newStowed;
        st.stowed = newStowed;
        st.hiddenInCutscene = newHidden;
        // Putting the skill away cancels any volley and stops rapid fire; the sound plays only if
        // blocks are held in reserve.
        if (stowedNow) {
            cancelVolleyInternal(player, st, false);
            st.rapidFiring = false;
            if (!st.reserve.isEmpty()) world.playSound(null, player.getX(), player.getY(), player.getZ(), UNFOLD_SFX, SoundSource.PLAYERS, 0.42F, 1.32F);
        }
        // Mobility event code and its position default to 0 at chest height; landing branches
        // overwrite them and they are passed to sync at the end.
        int mobilityEvent = 0;
        int mobEventBlockId = 0;
        double mobEx = player.getX();
        double mobEy = player.getY() + 1.2D;
        double mobEz = player.getZ();
        boolean mobilityChanged = false;
        if (st.wingFlying) {
            // During a meteor dive, a collision below also counts as grounded, so a dive can end
            // on a surface that onGround does not report yet.
            boolean grounded = player.onGround() || (st.meteorDiveActive && player.verticalCollisionBelow);
            // A landing needs ground contact while not charging and one of three cases: a meteor
            // dive, gliding with vertical speed at most 0.08, or descending input with vertical
            // speed at most 0.02.
            boolean landingFromFlight = grounded && !st.volleyCharging && (st.meteorDiveActive || (st.wingGlideMode && st.flightVel.y <= 0.08D) || (st.flightVertical < 0 && st.flightVel.y <= 0.02D));
            boolean wingExpired = BlockDominionRules.wingFlightExpired(st.wingFlightTicks, SyneNorConfig.SERVER.blockDominionWingMaxTicks);
            // A cutscene pauses flight and saves the tick count, which the non-flying branch uses
            // to resume once the cutscene ends.
            if (st.hiddenInCutscene) {
                st.resumeFlightAfterCutscene = true;
                st.pausedWingFlightTicks = st.wingFlightTicks;
                stopWingFlightInternal(player, st, false);
                st.formation = BlockDominionBrain.FormationKind.WINGS_HOVER;
                st.sovereignPerchActive = false;
                st.safeFallUntil = now + 40L;
                mobilityEvent = 8;
                mobilityChanged = true;
            } else if (st.mode == BlockDominionRules.Mode.MANUAL && st.reserve.size() >= 6 && !landingFromFlight && !wingExpired) {
                st.wingFlightTicks++;
                // Vanilla flight, gravity, elytra and swimming are all switched off, so movement
                // comes only from st.flightVel.
                if (player.getAbilities().flying) { player.getAbilities().flying = false; player.onUpdateAbilities(); }
                player.setNoGravity(true);
                if (player.isFallFlying()) player.stopFallFlying();
                if (player.isSwimming()) player.setSwimming(false);
                player.fallDistance = 0;
                boolean wasBoosting = st.wingBoosting;
                int prevMeteorTier = st.meteorDiveTier;
                int blockCount = st.reserve.size();
                float yawRad = (float) Math.toRadians(player.getYRot());
                // Horizontal forward vector from yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1,
                // 0, 0).
                Vec3 yawFwd = new Vec3(-Mth.sin(yawRad), 0.0D, Mth.cos(yawRad));
                // While a volley charges, forward and strafe input are zeroed, only upward
                // vertical input is kept and boost is off.
                if (st.volleyCharging) {
                    st.flightVel = BlockDominionRules.stepFlightVelocity(st.flightVel, player.getViewVector(1f), yawFwd, 0, 0, Math.max(0, st.flightVertical), false, blockCount);
                    st.wingBoosting = false;
                } else if (st.wingGlideMode) {
                    boolean glideBoost = st.flightBoostInput || st.flightVertical > 0;
                    st.flightVel = BlockDominionRules.stepGlideVelocity(st.flightVel, player.getViewVector(1f), yawFwd, st.flightStrafe, glideBoost, blockCount);
                    // Boost only counts once speed exceeds 0.65 blocks per tick, compared in
                    // squared form to avoid a square root.
                    st.wingBoosting = glideBoost && st.flightVel.lengthSqr() > 0.65D * 0.65D;
                } else {
                    st.flightVel = BlockDominionRules.stepFlightVelocity(st.flightVel, player.getViewVector(1f), yawFwd, st.flightForward, st.flightStrafe, st.flightVertical, st.flightBoostInput, blockCount);
                    st.wingBoosting = st.flightBoostInput && st.flightVel.lengthSqr() > 0.55D * 0.55D;
                }
                player.setDeltaMovement(st.flightVel);
                boolean divingNow = !st.volleyCharging && BlockDominionRules.isSteepMeteorDive(player.getViewVector(1f), st.flightVel, st.wingGlideMode);
                st.meteorDiveTicks = BlockDominionRules.stepMeteorDiveTicks(st.meteorDiveTicks, divingNow, st.flightVel);
                if (divingNow && st.meteorDiveTicks > 0) {
                    // meteorDiveStartY tracks the highest Y seen during the dive, and NaN means no
                    // dive is in progress.
                    if (Double.isNaN(st.meteorDiveStartY) || player.getY() > st.meteorDiveStartY) st.meteorDiveStartY = player.getY();
                } else if (st.meteorDiveTicks == 0) {
                    st.meteorDiveStartY = Double.NaN;
                }
                // Example: a dive that started at Y 120 with the player now at Y 90 gives
                // dropBlocks 30.
                double dropBlocks = Double.isNaN(st.meteorDiveStartY) ? 0.0D : Math.max(0.0D, st.meteorDiveStartY - player.getY());
                int nextTier = BlockDominionRules.meteorDiveTier(st.meteorDiveTicks, dropBlocks, blockCount, -st.flightVel.y);
                st.meteorDiveTier = nextTier;
                st.meteorDiveActive = nextTier >= 1;
                // Effects and sound fire only on a rise to tier 1, 2 or 3; any tier drop just
                // marks mobility as changed.
                if (nextTier != prevMeteorTier) {
                    mobilityChanged = true;
                    if (nextTier == 1 && prevMeteorTier == 0) {
                        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, player.getX(), player.getY(), player.getZ(), 1.05F, 6));
                        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.28F, 6));
                        world.playSound(null, player.getX(), player.getY(), player.getZ(), METEOR_IGNITE_SFX, SoundSource.PLAYERS, 0.36F, 1.15F);
                    } else if (nextTier == 2 && prevMeteorTier < 2) {
                        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, player.getX(), player.getY(), player.getZ(), 1.07F, 7));
                        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.40F, 8));
                        world.playSound(null, player.getX(), player.getY(), player.getZ(), METEOR_IGNITE_SFX, SoundSource.PLAYERS, 0.48F, 0.96F);
                    } else if (nextTier == 3 && prevMeteorTier < 3) {
                        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, player.getX(), player.getY(), player.getZ(), 1.10F, 9));
                        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.54F, 10));
                        world.playSound(null, player.getX(), player.getY(), player.getZ(), METEOR_IGNITE_SFX, SoundSource.PLAYERS, 0.60F, 0.80F);
                    }
                }
                if (nextTier >= 1) {
                    // Booms repeat every 9, 7 or 5 ticks for tiers 1, 2 and 3.
                    int boomInterval = nextTier == 3 ? 5 : nextTier == 2 ? 7 : 9;
                    if ((now % boomInterval) == 0L) {
                        // The jitter is derived from game time rather than randomness: at now =
                        // 10, 170 % 7 = 2, so the jitter is 0.08, and it always stays between 0
                        // and 0.24.
                        float pitchJitter = (float)(((now * 17L) % 7L) * 0.04D);
                        world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.24F + nextTier * 0.08F, 0.85F - nextTier * 0.06F + pitchJitter);
                    }
                }
                if (nextTier >= 2 && now % 3L == 0L) {
                    world.sendParticles(ParticleTypes.LAVA, player.getX(), player.getY() - 0.65D, player.getZ(), nextTier == 3 ? 3 : 2, 0.45D, 0.15D, 0.45D, 0.03D);
                }
                if (!st.volleyCharging) applyWingBladeSlash(world, player, st, now, yawFwd);
                // Idle hover needs no input, no glide, charge, boost or dive, and a squared speed
                // under 0.015.
                boolean idleHover = !st.wingGlideMode && !st.volleyCharging && !st.wingBoosting && !st.meteorDiveActive && st.flightForward == 0 && st.flightStrafe == 0 && st.flightVertical == 0 && st.flightVel.lengthSqr() < 0.015D;
                // The counter is capped at 200 so it cannot grow without bound; perch starts at 34
                // ticks of idle hover.
                if (idleHover) st.hoverIdleTicks = Math.min(200, st.hoverIdleTicks + 1);
                else st.hoverIdleTicks = 0;
                boolean perchNow = st.hoverIdleTicks >= 34;
                if (perchNow != st.sovereignPerchActive) {
                    st.sovereignPerchActive = perchNow;
                    mobilityChanged = true;
                }
                // If more than 4 ticks have passed since st.lastFlightPacketTick, the server
                // pushes its velocity to the client.
                if (now - st.lastFlightPacketTick > 4L) player.syncVelocity = true;
                if (st.wingBoosting && !wasBoosting) {
                    mobilityChanged = true;
                    mobilityEvent = 9;
                    Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, player.getX(), player.getY(), player.getZ(), 1.13F, 10));
                    Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.34F, 7));
                } else if (!st.wingBoosting && wasBoosting) {
                    mobilityChanged = true;
                }
            } else {
                // This branch ends flight on a landing, an expiry, a mode change or a reserve
                // below 6. A meteor landing takes priority over a hero landing, which needs speed
                // above 0.28 or falling faster than 0.09.
                boolean meteorImpact = landingFromFlight && st.meteorDiveActive && st.meteorDiveTier >= 1;
                boolean heroLand = landingFromFlight && !meteorImpact && (st.flightVel.lengthSqr() > 0.28D * 0.28D || st.flightVel.y < -0.09D);
                // Velocity, drop and tier are read before stopWingFlightInternal runs, so the
                // landing uses the flight's final values rather than whatever that call leaves in
                // st.
                Vec3 landVel = st.flightVel;
                double dropBlocks = Double.isNaN(st.meteorDiveStartY) ? 0.0D : Math.max(0.0D, st.meteorDiveStartY - player.getY());
                int impactTier = Math.max(1, st.meteorDiveTier);
                float impactCharge = BlockDominionRules.meteorDiveCharge(st.meteorDiveTicks, dropBlocks, st.reserve.size());
                stopWingFlightInternal(player, st, false);
                if (meteorImpact) {
                    st.safeFallUntil = now + 20L;
                    detonateMeteorStrike(world, player, st, landVel, impactTier, impactCharge);
                    if (BlockDominionRules.shouldStartLandingCooldown(SyneNorConfig.SERVER.blockDominionLandingCooldown, true, false)) startWingCooldown(player);
                    mobilityEvent = 16;
                    mobEventBlockId = impactTier;
                    mobEy = player.getY() + 0.15D;
                } else if (heroLand) {
                    st.safeFallUntil = now + 14L;
                    // The player keeps 22% of horizontal momentum, and vertical speed is zeroed on
                    // touchdown.
                    player.setDeltaMovement(landVel.x * 0.22D, 0.0D, landVel.z * 0.22D);
                    player.syncVelocity = true;
                    Vec3 landPos = player.position();
                    // The box reaches 5.8 blocks out horizontally and 2.5 vertically; the distance
                    // check below trims its corners to a 5.8-block radius.
                    AABB shockBox = new AABB(landPos, landPos).inflate(5.8D, 2.5D, 5.8D);
                    for (LivingEntity nearby : world.getEntitiesOfClass(LivingEntity.class, shockBox, e -> e.isAlive() && !SpellDamage.isCaster(e, player) && SpellDamage.affects(e, player))) {
                        double d = nearby.position().distanceTo(landPos);
                        if (d <= 5.8D) {
                            // Example: at d = 2.9 the falloff is 0.5; at d = 5.0 it would be about
                            // 0.14, so it is clamped up to 0.30.
                            double falloff = Math.max(0.30D, 1.0D - (d / 5.8D));
                            Vec3 out = nearby.position().subtract(landPos);
                            Vec3 horiz = new Vec3(out.x, 0.0D, out.z);
                            // An entity directly above or below the landing point has no
                            // horizontal offset, so it is pushed along +X.
                            Vec3 dir = horiz.lengthSqr() > 0.0001D ? horiz.normalize() : new Vec3(1.0D, 0.0D, 0.0D);
                            nearby.setDeltaMovement(nearby.getDeltaMovement().add(dir.scale(0.55D * falloff)).add(0.0D, 0.42D * falloff, 0.0D));
                            nearby.syncVelocity = true;
                        }
                    }
                    Services.NETWORK.sendToNearby(world, landPos, 96.0D, new CannonPressurePayload(landPos.add(0.0D, 0.15D, 0.0D), new Vec3(0, -1, 0), 2, new Vec3(0, 1, 0)));
                    Services.NETWORK.sendToNearby(world, landPos, 48.0D, new CinematicFxPayload(0, landPos.x, landPos.y, landPos.z, 0.56F, 14));
                    Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, landPos.x, landPos.y, landPos.z, 1.09F, 8));
                    world.playSound(null, landPos.x, landPos.y, landPos.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, 1.15F, 0.65F);
                    if (canModifyTerrain()) startSeismicWave(st, world, landPos, 1.55D, 8.2D, 0.85D, 1.00D, 240);
                    if (BlockDominionRules.shouldStartLandingCooldown(SyneNorConfig.SERVER.blockDominionLandingCooldown, false, true)) startWingCooldown(player);
                    mobilityEvent = 13;
                    mobEy = player.getY() + 0.1D;
                } else if (wingExpired) {
                    // Expiry guarantees at least 40 ticks of fall protection without shortening
                    // any window already running, and always starts the cooldown.
                    st.safeFallUntil = Math.max(st.safeFallUntil, now + 40L);
                    startWingCooldown(player);
                    mobilityEvent = 8;
                } else {
                    mobilityEvent = 8;
                }
                mobilityChanged = true;
            }
        } else {
            // Flight resumes with the saved tick count only if the player is still eligible and
            // airborne; otherwise the saved count is discarded.
            if (st.resumeFlightAfterCutscene && !st.hiddenInCutscene) {
                st.resumeFlightAfterCutscene = false;
                int resumedTicks = st.pausedWingFlightTicks;
                st.pausedWingFlightTicks = 0;
                if (st.mode == BlockDominionRules.Mode.MANUAL && st.reserve.size() >= 6 && !player.onGround() && player.isAlive() && !player.isSpectator()) {
                    if (setWingFlight(player, true)) st.wingFlightTicks = resumedTicks;
                    st.safeFallUntil = now + 20L;
                    mobilityChanged = true;
                }
            }
            // Outside flight, the dive and hover state is reset, and mobility is flagged only if
            // something visible was actually on.
            st.hoverIdleTicks = 0;
            st.meteorDiveTicks = 0;
            st.meteorDiveStartY = Double.NaN;
            if (st.sovereignPerchActive || st.meteorDiveActive || st.meteorDiveTier != 0) {
                st.sovereignPerchActive = false;
                st.meteorDiveActive = false;
                st.meteorDiveTier = 0;
                mobilityChanged = true;
            }
        }
        if (st.activePillar != null) tickActivePillar(world, player, st, now);
        if (!st.activeCages.isEmpty()) {
            // The loop runs over a copy because releaseCage and impale can change st.activeCages
            // mid-iteration.
            for (ActiveCage cage : new ArrayList<>(st.activeCages)) {
                // A cage whose target is in another dimension resolves to null and is released.
                Entity raw = world.dimension().equals(cage.dimension) ? world.getEntity(cage.targetId) : null;
                // A cage is released on a missing target, at endTick, or when the target dies
                // before an impale; after an impale, a dead target keeps the cage alive until
                // endTick.
                if (!(raw instanceof LivingEntity target) || now >= cage.endTick || (!target.isAlive() && !cage.impaled)) {
                    releaseCage(player, st, cage, true);
                    mobilityChanged = true; continue;
                }
                long age = now - cage.startTick;
                // Cage timeline by age: placement sounds at tick 7, the forge sound at tick 16,
                // and the impale at tick 38, which skips the hold step for that tick.
                if (!cage.impaled && age == 7L) {
                    world.playSound(null, cage.anchor.x, cage.anchor.y, cage.anchor.z, SoundEvents.DEEPSLATE_PLACE, SoundSource.PLAYERS, 0.95F, 0.56F);
                    world.playSound(null, cage.anchor.x, cage.anchor.y, cage.anchor.z, IMPACT_SFX, SoundSource.PLAYERS, 0.55F, 0.72F);
                }
                if (!cage.impaled && age == 16L) world.playSound(null, cage.anchor.x, cage.anchor.y, cage.anchor.z, CAGE_FORGE_SFX, SoundSource.PLAYERS, 0.98F, 1.0F);
                if (!cage.impaled && age >= 38L) { executeCageImpale(world, player, st, cage, target, now); continue; }
                if (target.isAlive()) {
                    // Hold the caged target suspended at the cage anchor
                    Vec3 pull = cage.anchor.subtract(target.position()).scale(0.32D);
                    target.setNoGravity(true); target.setDeltaMovement(pull); target.fallDistance = 0; target.syncVelocity = true;
                }
            }
        }
        // These flags are cleared every tick before the checks below read them.
        st.liquidStrideActive = false;
        st.airStairsActive = false;
        st.stairAscending = false;
        // The rain check runs every 4 ticks, offset by entity id so that players do not all check
        // on the same tick.
        if (((now + player.getId()) % 4L) == 0L) {
            BlockPos headAbove = player.blockPosition().above(2);
            boolean rainNow = world.isRaining() && world.canSeeSky(headAbove);
            if (rainNow != st.rainingOverhead) { st.rainingOverhead = rainNow; mobilityChanged = true; }
        }
        // Fall distance is zeroed through the whole safe-fall window, including its last tick.
        if (st.safeFallUntil >= now) player.fallDistance = 0;
        // Keep the server's flying-kick check from triggering while airborne by this skill
        if ((st.wingFlying || st.activePillar != null || st.airStairsActive || st.liquidStrideActive || st.safeFallUntil >= now) && player.connection != null) {
            ((ServerGamePacketListenerAccessor) player.connection).synenor$setAboveGroundTickCount(0);
        }
        // Proactive deflection runs only in MANUAL mode with a shield formation, outside cutscenes
        // and with reserve blocks; a successful deflect forces a sync.
        boolean autoDefense = isAutoDefenseActive(player, st);
        if (autoDefense && st.mode == BlockDominionRules.Mode.MANUAL && st.formation.isShield() && !st.hiddenInCutscene && !st.reserve.isEmpty()) {
            if (tryProactiveKineticDeflect(world, player, st, now)) stateChanged = true;
        }
        boolean brainChanged = false;
        // The planner runs every other tick, offset by entity id, or at once when state or
        // mobility changed this tick.
        if (st.mode == BlockDominionRules.Mode.MANUAL && !st.hiddenInCutscene && (((now + player.getId()) % 2L) == 0L || stateChanged || mobilityChanged)) {
            // Threats are scanned only when auto-defense is on, blocks are held and no volley is
            // charging; otherwise the planner gets an empty list.
            List<BlockDominionBrain.ThreatSample> threats = autoDefense && !st.reserve.isEmpty() && !st.volleyCharging ? scanThreats(world, player) : List.of();
            BlockDominionBrain.BrainPlan plan = BlockDominionBrain.plan(threats, st.reserve.size(), st.stowed, st.volleyCharging, st.wingFlying, st.wingBoosting, st.airStairsActive, st.rapidFiring, st.rainingOverhead, st.liquidStrideActive, st.sovereignPerchActive, st.meteorDiveActive);
            // The formation also updates when the kind is unchanged but a shield's threat
            // directions shifted enough.
            if (plan.kind() != st.formation || (plan.kind().isShield() && (BlockDominionBrain.directionChangedSignificantly(plan.primaryDir(), st.threatPrimary) || BlockDominionBrain.directionChangedSignificantly(plan.secondaryDir(), st.threatSecondary)))) {
                st.formation = plan.kind(); st.threatPrimary = plan.primaryDir(); st.threatSecondary = plan.secondaryDir(); brainChanged = true;
            }
        } else if (st.mode != BlockDominionRules.Mode.MANUAL) st.formation = BlockDominionBrain.FormationKind.IDLE;
        // Event priority is stow (6), then unfold (5), then the mobility event. When nothing
        // changed, a plain heartbeat sync still goes out once 40 ticks have passed since the last
        // one.
        if (stateChanged || brainChanged || mobilityChanged) {
            int evt = stowedNow ? 6 : (unfolded ? 5 : (mobilityEvent != 0 ? mobilityEvent : 0));
            sync(player, st, evt, mobEx, mobEy, mobEz, mobEventBlockId);
        } else if (now - st.lastHeartbeatTick >= 40L) sync(player, st, 0, player.getX(), player.getY() + 1.2D, player.getZ(), 0);
    }

}
