/*
 * Keeps per-player state for a block-wielding skill, keyed by player UUID, and runs its
 * server-side behaviour. That behaviour covers wing-blade slashes in flight, parrying incoming
 * projectiles with reserve blocks, scanning nearby threats for auto-defense, and saving and
 * restoring the reserve. The lifecycle hooks (deactivate, leave, disconnect, dimension change,
 * clearAll) first end volleys, wing flight, cages and any pillar, then change the mode and push
 * the result to the client through sync. Parried projectiles are tracked in a shared weak map so
 * each can only be sent back once, and a thread-local marks the player as caster for the duration
 * of a damage pass.
 */
package net.synenor.skill;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.synenor.config.SyneNorConfig;
import net.synenor.entity.DominionBlockProjectileEntity;
import net.synenor.network.CinematicFxPayload;
import net.synenor.platform.Services;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BlockDominionManager {

    /**
     * Concurrent map of each player's live state. Entries are created through stateOf and dropped
     * on death, on disconnect, by deactivate when no recall is pending, and by clearAll.
     */
    private static final Map<UUID, PlayerState> STATES = new ConcurrentHashMap<>();
    /**
     * Per-player auto-defense preference, keyed by UUID. It is forgotten on disconnect and by
     * clearAll.
     */
    private static final Map<UUID, Boolean> AUTO_DEFENSE_PREF = new ConcurrentHashMap<>();
    /** Projectiles already sent back once; a second interception discards them. */
    private static final Map<Projectile, Boolean> DEFLECTED_PROJECTILES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds the caster's UUID while a damage pass runs on this thread. applyWingBladeSlash saves
     * the previous value and puts it back in a finally block, so nested passes keep the outer
     * caster.
     */
    private static final ThreadLocal<UUID> SELF_DAMAGE_CASTER = new ThreadLocal<>();
    private static final ThreadLocal<UUID> SHIELD_BREAK_BYPASS = new ThreadLocal<>();

    /**
     * Client-side entity ids where -1 means none. Both are reset to -1 in clearAll.
     */
    private static volatile int clientPerchedPillarEntityId = -1;
    private static volatile int clientElytraSuppressedEntityId = -1;

    /** Surface height of a liquid at or just below the player's feet, or NaN if there is none in reach. */
    private static double findLiquidStrideSurface(ServerLevel world, ServerPlayer player) {
        BlockPos feet = player.blockPosition();
        // Checks the block at the feet first and then the one below, so a player standing in
        // shallow liquid or just above it both qualify.
        BlockPos[] probe = {feet, feet.below()};
        for (BlockPos p : probe) {
            // The block above must hold no fluid, so only the top layer of a liquid column counts
            // as a surface.
            if (world.hasChunkAt(p) && world.isInWorldBounds(p) && !world.getFluidState(p).isEmpty()
                    && world.getFluidState(p.above()).isEmpty()) {
                // The surface sits 0.96 above the block's base. For water at y=62 it is 62.96, and
                // the player is accepted when their y lies between 61.85 and 63.51.
                double surface = p.getY() + 0.96;
                if (player.getY() <= surface + 0.55 && player.getY() >= p.getY() - 0.15) return surface;
            }
        }
        // NaN means no surface was found. Callers must test it with Double.isNaN, because NaN
        // fails every comparison.
        return Double.NaN;
    }

    /**
     * Cuts living entities beside a flying player. The wing half-span comes from the reserve size
     * and the speed is the larger of the stored flight velocity and the real motion. Each target
     * is hit in a local frame (forward, right, up) around the wing centre, and a target can only
     * be struck again once its 10-tick cooldown has passed.
     */
    private static void applyWingBladeSlash(ServerLevel world, ServerPlayer player, PlayerState st, long now,
            Vec3 yawFwd) {
        int blockCount = st.reserve.size();
        double halfSpan = BlockDominionRules.wingSlashHalfSpan(blockCount);
        if (halfSpan <= 0.0) return;
        double speed = Math.max(st.flightVel.length(), player.getDeltaMovement().length());
        // Below 0.85 blocks per tick there is no cut. The cooldown map is still pruned once every
        // 20 ticks so it does not keep growing.
        if (speed < 0.85) {
            // Too slow to cut; only prune expired cooldowns now and then.
            if (!st.wingSlashCooldowns.isEmpty() && now % 20L == 0L) {
                st.wingSlashCooldowns.values().removeIf(until -> until <= now);
            }
            return;
        }
        if (!st.wingSlashCooldowns.isEmpty()) st.wingSlashCooldowns.values().removeIf(until -> until <= now);
        // Falls back to +Z when the yaw vector is near zero, which keeps normalize from working on
        // a zero vector.
        Vec3 fwd = yawFwd.lengthSqr() > 0.0001 ? yawFwd.normalize() : new Vec3(0.0, 0.0, 1.0);
        // Rotates forward by 90 degrees in the horizontal plane. For example, fwd (0,0,1) gives
        // right (-1,0,0).
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        Vec3 wingCenter = player.position().add(0.0, 1.05, 0.0);
        double minFwd = -2.2;
        // The reach ahead grows with speed. At speed 1.0, maxFwd is 2.45, so the slash covers from
        // 2.2 behind the wing centre to 2.45 ahead of it.
        double maxFwd = 1.6 + speed * 0.85;
        // A coarse box to gather candidates. The exact lateral, forward and height tests are made
        // below.
        AABB scan = player.getBoundingBox().inflate(halfSpan + 0.8, 1.85, halfSpan + 0.8);
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // The last reserve block supplies the particle material for every hit in this pass.
        BlockState wingMat = st.reserve.get(blockCount - 1);
        boolean slicedAny = false;
        // Mark the player as the caster of this damage pass, restoring any outer value afterwards.
        UUID previousSelf = SELF_DAMAGE_CASTER.get();
        SELF_DAMAGE_CASTER.set(player.getUUID());
        try {
            for (LivingEntity target : world.getEntitiesOfClass(LivingEntity.class, scan,
                    e -> e.isAlive() && !SpellDamage.isCaster(e, player) && SpellDamage.affects(e, player))) {
                Long readyAt = st.wingSlashCooldowns.get(target.getId());
                if (readyAt != null && readyAt > now) continue;
                // Distances are measured from the wing centre to the target's mid-height.
                Vec3 rel = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(wingCenter);
                double lateral = rel.dot(right);
                if (Math.abs(lateral) > halfSpan) continue;
                double along = rel.dot(fwd);
                if (along < minFwd || along > maxFwd || Math.abs(rel.y) > 1.75) continue;
                float dmg = BlockDominionRules.wingSlashDamage(speed, cfg.blockDominionDamage, cfg.damageMultiplier,
                        target instanceof Mob);
                if (dmg <= 0.0F) continue;
                SpellDamage.hurt(target, world.damageSources().fallingBlock(player), dmg);
                st.wingSlashCooldowns.put(target.getId(), now + 10L);
                // Pushes the target outward on the side of the wing that struck it, plus a little
                // forward and upward.
                double sideSign = lateral >= 0.0 ? 1.0 : -1.0;
                Vec3 kick = right.scale(sideSign * 0.55).add(fwd.scale(0.35)).add(0.0, 0.28, 0.0);
                target.push(kick.x, kick.y, kick.z);
                Vec3 hitPos = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
                world.sendParticles(ParticleTypes.SWEEP_ATTACK, hitPos.x, hitPos.y, hitPos.z, 1, 0.0, 0.0, 0.0, 0.0);
                world.sendParticles(ParticleTypes.CRIT, hitPos.x, hitPos.y, hitPos.z, 6, 0.35, 0.35, 0.35, 0.16);
                world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, wingMat),
                        hitPos.x, hitPos.y, hitPos.z, 6, 0.3, 0.3, 0.3, 0.14);
                slicedAny = true;
            }
        } finally {
            if (previousSelf == null) SELF_DAMAGE_CASTER.remove();
            else SELF_DAMAGE_CASTER.set(previousSelf);
        }
        if (slicedAny) {
            // Pitch rises with speed. At speed 1.85 it is 1.05 + 0.18 = 1.23, and the bonus stops
            // at 0.3 from about speed 2.52.
            float pitch = 1.05F + Mth.clamp((float) ((speed - 0.85) * 0.18), 0.0F, 0.3F);
            world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 0.95F, pitch);
            Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(
                    0, player.getX(), player.getY(), player.getZ(), 0.22F, 4));
        }
    }

    /**
     * The persisted form of a player's skill: the mode, the block registry ids as strings, and
     * whether the reserve was conjured.
     */
    public record SavedState(BlockDominionRules.Mode mode, List<String> blockIds, boolean conjured) {}

    /**
     * Returns null when there is no state or the mode is OFF. Otherwise the ids list holds the
     * reserve first and then the active pillar's blocks, skipping null and air, until the clamped
     * capacity is reached.
     */
    public static SavedState snapshotForPersistence(ServerPlayer player) {
        if (player == null) return null;
        PlayerState st = STATES.get(player.getUUID());
        if (st == null || st.mode == BlockDominionRules.Mode.OFF) return null;
        int cap = BlockDominionRules.clampCapacity(SyneNorConfig.SERVER.blockDominionCapacity);
        List<String> ids = new ArrayList<>(Math.min(cap, st.reserve.size()
                + (st.activePillar == null ? 0 : st.activePillar.blocks.size())));
        for (BlockState bs : st.reserve) {
            if (ids.size() >= cap) break;
            if (bs != null && !bs.isAir()) ids.add(BuiltInRegistries.BLOCK.getKey(bs.getBlock()).toString());
        }
        if (st.activePillar != null) {
            for (BlockState bs : st.activePillar.blocks) {
                if (ids.size() >= cap) break;
                if (bs != null && !bs.isAir()) ids.add(BuiltInRegistries.BLOCK.getKey(bs.getBlock()).toString());
            }
        }
        return new SavedState(st.mode, ids, st.conjuredReserve);
    }

    /**
     * Replaces the player's reserve with the given states, keeping at most the clamped capacity
     * and skipping null and air. It then sets the stowed and cutscene flags from the player's
     * current situation and sends a type-0 sync aimed 1.2 above the feet.
     */
    public static void restoreFromPersistence(ServerPlayer player, BlockDominionRules.Mode mode,
            List<BlockState> blocks, boolean conjured) {
        if (player == null || mode == null || mode == BlockDominionRules.Mode.OFF) return;
        int cap = BlockDominionRules.clampCapacity(SyneNorConfig.SERVER.blockDominionCapacity);
        // stateOf creates the entry if none exists, so restoring also works for a player who has
        // no live state yet.
        PlayerState st = stateOf(player.getUUID());
        st.mode = mode;
        st.reserve.clear();
        if (blocks != null) {
            for (BlockState bs : blocks) {
                if (st.reserve.size() >= cap) break;
                if (bs != null && !bs.isAir()) st.reserve.add(bs);
            }
        }
        // The conjured flag only survives together with a non-empty reserve.
        st.conjuredReserve = conjured && !st.reserve.isEmpty();
        st.stowed = !holdsBlockDominion(player);
        st.hiddenInCutscene = inCutscene(player);
        st.lastHeartbeatTick = -100L;
        sync(player, st, 0, player.getX(), player.getY() + 1.2, player.getZ(), 0);
        st.lastHeartbeatTick = -100L;
    }

// ---- Deflect / auto-defense --------------------------------------------------

    /**
     * Intercepts incoming projectiles close to the player, paying for each parry
     * with reserve blocks (free during the post-parry window for hits no larger
     * than the one just blocked). A projectile is sent back once; if it comes
     * in again it is discarded.
     */
    private static boolean tryProactiveKineticDeflect(ServerLevel world, ServerPlayer player,
            PlayerState st, long now) {
        Vec3 center = player.position().add(0.0, 1.15, 0.0);
        // A coarse box only. The real reach test below uses squared radii around the chest point.
        AABB sphere = player.getBoundingBox().inflate(3.10);
        boolean interceptedAny = false;
        BlockState lastParriedState = null;
        Vec3 lastThreatDir = null;
        // Passing the player to getEntities excludes the player from the candidates.
        for (Entity entity : world.getEntities(player, sphere, Entity::isAlive)) {
            if (st.reserve.isEmpty()) break;
            if (!(entity instanceof Projectile proj)) continue;
            // The player's own dominion blocks, projectiles lying on the ground and the player's
            // own projectiles are never parried.
            if (proj instanceof DominionBlockProjectileEntity
                    || proj.onGround() || SpellDamage.isCaster(proj.getOwner(), player)) continue;

            Vec3 vel = proj.getDeltaMovement();
            // Skips anything slower than 0.2 blocks per tick, since 0.04 is 0.2 squared.
            if (vel.lengthSqr() < 0.04) continue;
            Vec3 toPlayer = center.subtract(proj.position());
            if (toPlayer.dot(vel) <= 0.0) continue; // ignore projectiles moving away from or parallel to us
            double distNowSq = toPlayer.lengthSqr();
            double distNextSq = center.subtract(proj.position().add(vel)).lengthSqr();
            // Only react once the projectile is in reach now or will be after its next step.
            if (distNowSq <= 8.1225 || distNextSq <= 7.0225) {
                float estDamage = estimateProjectileDamage(proj);
                int cost = BlockDominionRules.parryBlockCost(estDamage);
                // A parry is free within 10 ticks of a paid one, for estimates up to the larger of
                // 8 and the last blocked amount. For example, after paying for a 9-damage hit, a
                // 6-damage arrow in that window costs nothing.
                boolean postParryWindow = st.postParryInvulnUntil >= now
                        && estDamage <= Math.max(8.0F, st.postParryBlockedAmount);
                // When the player cannot pay the full cost, the projectile is left alone and the
                // loop moves on to the next one.
                if (!postParryWindow && st.reserve.size() < cost) continue;
                BlockState parriedState = st.reserve.get(st.reserve.size() - 1);
                if (!postParryWindow) {
                    // Pops the cost off the end of the reserve, and the last block removed sets
                    // the particle material.
                    for (int i = 0; i < cost && !st.reserve.isEmpty(); i++) {
                        parriedState = st.reserve.remove(st.reserve.size() - 1);
                    }
                    if (st.reserve.isEmpty()) st.conjuredReserve = false;
                    // Only paid parries start the window, so a chain of free parries never extends
                    // it.
                    st.postParryInvulnUntil = now + 10L;
                    st.postParryBlockedAmount = estDamage;
                }

                Vec3 threatDir = proj.position().subtract(center);
                threatDir = threatDir.lengthSqr() > 0.0001 ? threatDir.normalize() : player.getViewVector(1.0F);

                // The first interception deflects the projectile and records it. A second
                // interception of the same projectile discards it.
                if (DEFLECTED_PROJECTILES.containsKey(proj)) {
                    proj.discard();
                } else {
                    DEFLECTED_PROJECTILES.put(proj, Boolean.TRUE);
                    deflectProjectile(world, player, proj);
                }
                Vec3 parryPoint = center.add(threatDir.scale(1.35));
                world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, parriedState),
                        parryPoint.x, parryPoint.y, parryPoint.z, 12, 0.25, 0.25, 0.25, 0.16);
                world.sendParticles(ParticleTypes.CRIT,
                        parryPoint.x, parryPoint.y, parryPoint.z, 6, 0.2, 0.2, 0.2, 0.14);
                lastParriedState = parriedState;
                lastThreatDir = threatDir;
                interceptedAny = true;
            }
        }
        // Sends only one effect payload and one type-2 sync per tick, carrying the direction and
        // block id of the last parry.
        if (interceptedAny && lastParriedState != null && lastThreatDir != null) {
            Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(
                    0, player.getX(), player.getY(), player.getZ(), 0.20F, 5));
            sync(player, st, 2,
                    lastThreatDir.x, lastThreatDir.y, lastThreatDir.z, Block.getId(lastParriedState));
        }
        return interceptedAny;
    }

    /**
     * The estimate is ceil(speed × 3) with a floor of 4. At speed 3.0 it gives 9, and any speed
     * below about 1.34 gives 4.
     */
    private static float estimateProjectileDamage(Projectile proj) {
        double speed = proj.getDeltaMovement().length();
        return (float) Math.max(4.0, Math.ceil(speed * 3.0));
    }

    /** Turns the projectile back (towards its living shooter if there is one) and makes the defender its owner. */
    private static void deflectProjectile(ServerLevel world, ServerPlayer defender, Projectile proj) {
        Entity origOwner = proj.getOwner();
        // Aims at 65% of the shooter's height, and only when the shooter is a living, alive entity
        // other than the defender. Otherwise deflectVelocity receives null.
        Vec3 shooterPos = origOwner instanceof LivingEntity living && living.isAlive()
                && !SpellDamage.isCaster(living, defender)
                ? living.position().add(0, living.getBbHeight() * 0.65, 0)
                : null;
        Vec3 deflected = BlockDominionRules.deflectVelocity(
                proj.getDeltaMovement(), proj.position(), shooterPos, 1.85);
        // Once the defender owns the projectile, the isCaster check in tryProactiveKineticDeflect
        // skips it for this player.
        proj.setOwner(defender);
        proj.setDeltaMovement(deflected);
        proj.syncVelocity = true;
        proj.syncVelocity = true;
    }

// ---- Auto-defense trigger ----------------------------------------------------

    private static List<BlockDominionBrain.ThreatSample> scanThreats(ServerLevel world, ServerPlayer player) {
        // Every ThreatSample holds the vector from chest height to the threat (not normalized), a
        // weight, and an explosive flag. Samples closer than 0.05 are dropped so the vector never
        // has zero length.
        List<BlockDominionBrain.ThreatSample> threats = new ArrayList<>();
        Vec3 center = player.position().add(0, 1.15, 0);
        AABB box = player.getBoundingBox().inflate(16.0);
        for (Entity entity : world.getEntities(player, box, Entity::isAlive)) {
            if (entity.isSpectator()) continue;
            if (entity instanceof Projectile proj) {
                if (proj.onGround()) continue;
                if (proj instanceof DominionBlockProjectileEntity
                        && SpellDamage.isCaster(proj.getOwner(), player)) continue;
                if (SpellDamage.isCaster(proj.getOwner(), player)) continue;
                if (!BlockDominionBrain.isIncomingProjectile(center, proj.position(), proj.getDeltaMovement())) continue;
                Vec3 dir = proj.position().subtract(center);
                double dist = dir.length();
                // An incoming projectile weighs 14 plus the distance it is inside the 16-block
                // box. At 6 blocks away that is 24.
                if (dist > 0.05) threats.add(new BlockDominionBrain.ThreatSample(dir, 14 + (16 - dist), false));
            } else if (entity instanceof PrimedTnt tnt) {
                Vec3 dir = tnt.position().add(0, 0.5, 0).subtract(center);
                double dist = dir.length();
                // Primed TNT only counts within 9 blocks, with a weight of 22 plus the remaining
                // distance, and is flagged as explosive.
                if (dist <= 9 && dist > 0.05) threats.add(new BlockDominionBrain.ThreatSample(dir, 22 + (9 - dist), true));
            } else if (entity instanceof Creeper creeper) {
                Vec3 dir = creeper.position().add(0, 0.9, 0).subtract(center);
                double dist = dir.length();
                // A creeper counts as fusing if it is ignited or currently swelling. A fusing
                // creeper within 7 blocks weighs 24 and is flagged as explosive, while a
                // non-fusing one targeting the player within 5.5 blocks weighs 9.
                boolean fusing = creeper.isIgnited() || creeper.getSwellDir() > 0;
                if ((fusing && dist <= 7) || (creeper.getTarget() == player && dist <= 5.5)) {
                    if (dist > 0.05) threats.add(new BlockDominionBrain.ThreatSample(dir, fusing ? 24 : 9, fusing));
                }
            } else if (entity instanceof Mob mob && mob.getTarget() == player) {
                Vec3 dir = mob.position().add(0, mob.getBbHeight() * 0.5, 0).subtract(center);
                double dist = dir.length();
                boolean ranged = mob instanceof RangedAttackMob;
                // Only mobs targeting this player are scored. For a ranged mob at 10 blocks the
                // weight is 5 + 5 × 0.4 = 7, and for a melee mob at 4 blocks it is 8.5 + 2.5 × 0.4
                // = 9.5.
                double maxRange = ranged ? 15.0 : 6.5;
                if (dist <= maxRange && dist > 0.05) {
                    threats.add(new BlockDominionBrain.ThreatSample(dir, (ranged ? 5.0 : 8.5) + (maxRange - dist) * 0.4, false));
                }
            }
        }
        return threats;
    }

// ---- Helpers -----------------------------------------------------------------

    private static boolean hasDropBelow(ServerLevel world, ServerPlayer player) {
        // Reports a drop only when the block containing the feet (sampled 0.05 below them) and the
        // block under it both have empty collision shapes. An unloaded or out-of-bounds block
        // below counts as no drop.
        BlockPos feet = BlockPos.containing(player.getX(), player.getY() - 0.05, player.getZ());
        BlockPos below1 = feet.below();
        if (!world.isInWorldBounds(below1) || !world.hasChunkAt(below1)) return false;
        return world.getBlockState(feet).getCollisionShape(world, feet).isEmpty()
                && world.getBlockState(below1).getCollisionShape(world, below1).isEmpty();
    }

    /**
     * Teardown order: volleys, wing flight, cages, then the pillar. On death the pillar is dropped
     * and gravity restored; otherwise it is recalled. The reserve is then spilled, the mode set to
     * OFF and a type-0 sync sent. The state entry survives only when the player did not die and a
     * recall is still pending.
     */
    public static void deactivate(ServerPlayer player, boolean died) {
        if (player == null) return;
        PlayerState st = STATES.get(player.getUUID());
        if (st == null) return;
        cancelVolleyInternal(player, st, false);
        stopWingFlightInternal(player, st, false);
        releaseAllCages(player, st, true);
        if (st.activePillar != null) {
            if (!died) recallActivePillar(player.level(), player, st, true);
            else {
                st.activePillar = null;
                player.setNoGravity(false);
            }
        }
        st.airStairsActive = false; st.liquidStrideActive = false; st.sovereignPerchActive = false; st.hoverIdleTicks = 0;
        st.rapidFiring = false;
        st.volleyQueue.clear();
        if (!st.reserve.isEmpty()) dropReserveSpiral(player, st, died);
        st.mode = BlockDominionRules.Mode.OFF;
        st.stowed = false;
        sync(player, st, 0, player.getX(), player.getY(), player.getZ(), 0);
        if (died || st.recall == null) STATES.remove(player.getUUID());
    }

    /**
     * Disconnect cleanup: forgets the auto-defense preference and the player's
     * state, ending volleys, wing flight, cages and any active pillar.
     */
    public static void onDisconnectPreservingState(ServerPlayer player) {
        if (player == null) return;
        AUTO_DEFENSE_PREF.remove(player.getUUID());
        // The entry is removed before teardown, so the cleanup below works on a detached object
        // and no state is left for the UUID. The reserve is cleared without any drop.
        PlayerState st = STATES.remove(player.getUUID());
        if (st == null) return;
        cancelVolleyInternal(player, st, false);
        stopWingFlightInternal(player, st, false);
        releaseAllCages(player, st, true);
        if (st.activePillar != null) {
            st.activePillar = null;
            player.setNoGravity(false);
        }
        st.reserve.clear();
        st.volleyQueue.clear();
        st.mode = BlockDominionRules.Mode.OFF;
    }

    /**
     * Runs the full deactivation, and on death also makes sure the state entry is gone.
     */
    public static void onLeave(ServerPlayer player, boolean died) {
        deactivate(player, died);
        if (died) STATES.remove(player.getUUID());
    }

    /**
     * Re-binds the player's state to the new {@link ServerLevel}: deactivates in
     * a disallowed dimension, otherwise drops volleys, flight, cages and the
     * pillar, resets per-world timers and keeps the player's reserve and mode.
     */
    public static void onDimensionChange(ServerPlayer player) {
        if (player == null) return;
        PlayerState st = STATES.get(player.getUUID());
        if (st == null) return;
        ServerLevel world = player.level();
        // The check uses the new level's dimension id string. A disallowed dimension gets a full
        // deactivation without the death path.
        if (!SyneNorConfig.SERVER.isDimensionAllowed(world.dimension().identifier().toString())) {
            deactivate(player, false);
            return;
        }
        cancelVolleyInternal(player, st, false);
        stopWingFlightInternal(player, st, false);
        releaseAllCages(player, st, false);
        if (st.activePillar != null) recallActivePillar(world, player, st, false);
        // Seismic waves, queued volleys and slash cooldowns from the old level are discarded. The
        // reserve and mode are left untouched.
        st.seismicWaves.clear();
        st.volleyQueue.clear();
        st.wingSlashCooldowns.clear();
        st.resumeFlightAfterCutscene = false;
        st.rapidFiring = false;
        st.recall = null;
        st.lastHeartbeatTick = -1L;
        // The cooldown timestamps are set back to negative ticks so none of them carries over into
        // the new dimension.
        st.lastFlightPacketTick = -1000L;
        st.lastStepEventTick = -1000L;
        st.lastPickupTick = -1000L;
        st.lastSurgeTick = -1000L;
        st.lastCageTick = -1000L;
        st.lastPillarTick = -1000L;
        st.postParryInvulnUntil = -1L;
        st.postParryBlockedAmount = 0.0F;
        // Gives 20 ticks of fall protection, counted from the new level's game time.
        st.safeFallUntil = world.getGameTime() + 20L;
        // Re-send the active form to the client in the new dimension.
        if (st.mode != BlockDominionRules.Mode.OFF) {
            st.stowed = !holdsBlockDominion(player);
            st.hiddenInCutscene = inCutscene(player);
            sync(player, st, 0, player.getX(), player.getY() + 1.2, player.getZ(), 0);
            st.lastHeartbeatTick = world.getGameTime() - 32L;
        }
    }

    /**
     * Empties every shared map and resets the client ids. The thread-local removes only affect the
     * thread that calls this method.
     */
    public static void clearAll() {
        STATES.clear();
        AUTO_DEFENSE_PREF.clear();
        DEFLECTED_PROJECTILES.clear();
        SELF_DAMAGE_CASTER.remove();
        SHIELD_BREAK_BYPASS.remove();
        clientPerchedPillarEntityId = -1;
        clientElytraSuppressedEntityId = -1;
    }

}
