/*
 * Runs the server side of a block-reserve skill: each tick a pillar is built under the caster from
 * blocks taken off the end of PlayerState.reserve, and up to three cages can hold living targets
 * in the air until a second trigger on the same target impales them. Per-player state lives in
 * STATES, keyed by UUID. Every visible change is pushed to the caster's client through sync, with
 * a numeric channel and a payload. Impale damage runs while SELF_DAMAGE_CASTER holds the caster's
 * UUID. Cages leave through releaseCage, which restores the target's gravity when the caster is
 * still in the cage's dimension.
 */
package net.synenor.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.synenor.config.SyneNorConfig;
import net.synenor.network.CannonPressurePayload;
import net.synenor.network.CinematicFxPayload;
import net.synenor.platform.Services;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BlockDominionManager {
    /**
     * Keyed by player UUID; triggerMonolithCage returns false for a player with no entry, so an
     * entry must exist before the skill can be used.
     */
    private static final Map<UUID, PlayerState> STATES = new ConcurrentHashMap<>();

    // Caster whose spell damage is currently being applied on this thread.
    private static final ThreadLocal<UUID> SELF_DAMAGE_CASTER = new ThreadLocal<>();

    /**
     * A pillar being raised or stood on. blocks holds the states moved out of the reserve, height
     * is fractional and capped by both blocks.size() and maxBlocks, and awayTicks counts
     * consecutive ticks the caster spent off the top.
     */
    private static final class ActivePillar {
        final List<BlockState> blocks = new ArrayList<>();
        final ResourceKey<Level> dimension;
        final double baseX, baseY, baseZ;
        final int maxBlocks;
        final long startTick;
        double height;
        boolean rising = true;
        long stoppedAtTick = -1L;
        int awayTicks;

        ActivePillar(ResourceKey<Level> dimension, double baseX, double baseY, double baseZ, int maxBlocks, long startTick) {
            this.dimension = dimension; this.baseX = baseX; this.baseY = baseY; this.baseZ = baseZ;
            this.maxBlocks = maxBlocks; this.startTick = startTick; this.height = 0.0;
        }
    }

    /**
     * One held target. endTick starts 66 ticks after startTick, and an impale only ever moves it
     * earlier. blocks holds the eight reserve states the cage consumed, and its first entry sets
     * the particle material.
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

        ActiveCage(int targetId, List<BlockState> blocks, Vec3 anchor, long startTick, long endTick,
                   ResourceKey<Level> dimension) {
            this.targetId = targetId; this.blocks = blocks; this.anchor = anchor;
            this.startTick = startTick; this.endTick = endTick; this.dimension = dimension;
        }
    }

    /**
     * Called per tick with the caster's state. It has two phases: while rising it grows the pillar
     * and lifts the player; afterwards it keeps the player perched on top, and it recalls the
     * pillar after ten straight ticks away.
     */
    private static void tickActivePillar(ServerLevel world, ServerPlayer player, PlayerState st, long now) {
        ActivePillar pillar = st.activePillar;
        if (pillar == null) return;

        // If the player changed dimensions the pillar is in another world's coords.
        if (!world.dimension().equals(pillar.dimension)) {
            st.activePillar = null;
            // Gravity is restored only when wing flight is off, so an active flight keeps its
            // no-gravity setting.
            if (!st.wingFlying) player.setNoGravity(false);
            return;
        }
        if (st.wingFlying || st.stowed || st.hiddenInCutscene) { recallActivePillar(world, player, st, true); return; }

        // Horizontal offset from the pillar axis, kept squared so both radius tests avoid a square
        // root.
        double dx0 = player.getX() - pillar.baseX;
        double dz0 = player.getZ() - pillar.baseZ;
        double horizSq = dx0 * dx0 + dz0 * dz0;

        if (pillar.rising) {
            // Check approximate head height against a ceiling
            BlockPos head1 = BlockPos.containing(pillar.baseX, player.getY() + 2.05, pillar.baseZ);
            BlockPos head2 = BlockPos.containing(pillar.baseX, player.getY() + 2.75, pillar.baseZ);
            boolean ceilingHit = isPillarCeiling(world, head1) || isPillarCeiling(world, head2);
            // While rising, drifting more than 2.2 blocks off the axis (horizSq above 4.84) or
            // touching solid blocks at about head height ends growth early.
            if (ceilingHit || horizSq > 2.2D * 2.2D) { stopSkyPillar(world, player, st, now); return; }

            // Height grows 0.54 per tick; e.g. a height of 1.9 becomes 2.44, so targetBlocks is 3
            // and one more block is moved from the reserve.
            double nextHeight = Math.min(pillar.maxBlocks, pillar.height + 0.54D);
            int targetBlocks = Mth.ceil(nextHeight);
            boolean outOfReserve = false;
            while (pillar.blocks.size() < targetBlocks) {
                if (st.reserve.isEmpty()) { outOfReserve = true; break; }
                pillar.blocks.add(st.reserve.remove(st.reserve.size() - 1));
                // Sound and particles fire on every third block placed. Pitch climbs 0.012 per
                // block up to 1.31; at 30 blocks it is 0.76 + 0.36 = 1.12.
                if (pillar.blocks.size() % 3 == 0) {
                    float pitch = 0.76F + Math.min(0.55F, pillar.blocks.size() * 0.012F);
                    world.playSound(null, pillar.baseX, pillar.baseY + pillar.height, pillar.baseZ,
                            SoundEvents.DEEPSLATE_PLACE, SoundSource.PLAYERS, 0.58F, pitch);
                    world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, pillar.blocks.get(pillar.blocks.size() - 1)),
                            pillar.baseX, pillar.baseY + pillar.height, pillar.baseZ, 5, 0.45D, 0.15D, 0.45D, 0.08D);
                }
            }
            // The conjuredReserve flag is cleared whenever the reserve is drained, both here and
            // when a cage is cast.
            if (st.reserve.isEmpty()) st.conjuredReserve = false;
            // Capping at the placed block count means that running out of reserve leaves the
            // height level with the last real block.
            pillar.height = Math.min(nextHeight, pillar.blocks.size());
            double targetY = pillar.baseY + pillar.height;

            // Pull toward pillar XZ while rising
            double pullX = (pillar.baseX - player.getX()) * 0.22D;
            double pullZ = (pillar.baseZ - player.getZ()) * 0.22D;
            player.setNoGravity(true);
            if (player.isFallFlying()) player.stopFallFlying();
            player.fallDistance = 0.0F;
            // The vertical speed matches the 0.54 growth step, so the player rises with the top
            // while the XZ pull recentres them.
            player.setDeltaMovement(pullX, 0.54D, pullZ);
            // Syncs only on every third tick to limit packets while rising.
            if (now % 3L == 0L) sync(player, st, 0, pillar.baseX, targetY, pillar.baseZ, pillar.blocks.size());
            // The small tolerance absorbs floating-point drift from repeated 0.54 steps before
            // comparing with maxBlocks.
            if (outOfReserve || pillar.height >= pillar.maxBlocks - 0.0001D) stopSkyPillar(world, player, st, now);
            return;
        }

        // Player counts as on top while within a 1.25 block horizontal radius.
        double topY = pillar.baseY + pillar.height;
        // The vertical window runs from 1.15 below the top to 0.65 above it, so a short hop or a
        // slight sink still counts.
        boolean onTop = horizSq <= 1.5625D
                && player.getY() >= topY - 1.15D
                && player.getY() <= topY + 0.65D;
        if (onTop) {
            pillar.awayTicks = 0;
            player.fallDistance = 0.0F;
            // Only at or just above the surface is the player held up. Higher up, gravity returns
            // so jumps arc normally and land back in this branch.
            if (player.getY() <= topY + 0.08D) {
                player.setNoGravity(true);
                if (player.isFallFlying()) player.stopFallFlying();
                player.setOnGround(true);
                Vec3 cur = player.getDeltaMovement();
                // When sunk more than 0.04 below the top, the player is lifted at 0.7 times the
                // gap, capped at 0.32; e.g. 0.2 below gives 0.14. Otherwise downward speed is
                // clipped to zero.
                double vy = player.getY() < topY - 0.04D ? Math.min(0.32D, (topY - player.getY()) * 0.7D)
                        : Math.max(0.0D, cur.y);
                // Hit push while standing on the pillar: blend toward pillar center so hits
                // do not knock the caster off.
                if (player.hurtTime > 0) {
                    double pullX = (pillar.baseX - player.getX()) * 0.25D;
                    double pullZ = (pillar.baseZ - player.getZ()) * 0.25D;
                    player.setDeltaMovement(cur.x * 0.15D + pullX, vy, cur.z * 0.15D + pullZ);
                    player.syncVelocity = true;
                } else {
                    player.setDeltaMovement(cur.x, vy, cur.z);
                }
            } else {
                player.setNoGravity(false);
            }
        } else {
            player.setNoGravity(false);
            pillar.awayTicks++;
            // Ten consecutive ticks off the top recall the pillar. Any tick back on top resets the
            // count.
            if (pillar.awayTicks >= 10) { recallActivePillar(world, player, st, true); return; }
        }
    }

    /**
     * Unloaded or out-of-bounds positions, air, fluids and blocks without collision never count as
     * a ceiling, so rising only stops on solid blocks.
     */
    private static boolean isPillarCeiling(ServerLevel world, BlockPos pos) {
        if (!world.isInWorldBounds(pos) || !world.hasChunkAt(pos)) return false;
        BlockState bs = world.getBlockState(pos);
        return !bs.isAir() && bs.getFluidState().isEmpty() && !bs.getCollisionShape(world, pos).isEmpty();
    }

    /**
     * Returns true only when a cage is created or an existing one impales. A second call on an
     * already caged target impales it once the cage is at least 8 ticks old, is not yet impaled
     * and is in this dimension; any other repeat on that target returns false.
     */
    public static boolean triggerMonolithCage(ServerPlayer player, int targetEntityId) {
        if (player == null || !player.isAlive() || player.isSpectator()) return false;
        PlayerState st = STATES.get(player.getUUID());
        if (st == null || st.mode != BlockDominionRules.Mode.MANUAL || st.stowed || st.hiddenInCutscene) return false;
        ServerLevel world = player.level();
        long now = world.getGameTime();

        for (ActiveCage existingCage : st.activeCages) {
            if (existingCage.targetId == targetEntityId) {
                if (!existingCage.impaled && now - existingCage.startTick >= 8L
                        && world.dimension().equals(existingCage.dimension)) {
                    Entity existing = world.getEntity(targetEntityId);
                    if (existing instanceof LivingEntity cagedTarget && cagedTarget.isAlive()) {
                        executeCageImpale(world, player, st, existingCage, cagedTarget, now);
                        return true;
                    }
                }
                return false;
            }
        }
        // At most three cages at once, with at least six game ticks between new cages.
        if (st.activeCages.size() >= 3) return false;
        if (now - st.lastCageTick < 6L) return false;

        int cost = 8;
        // A cage costs eight blocks, taken from the end of the reserve, and the call fails before
        // touching anything when fewer remain.
        if (st.reserve.size() < cost) return false;
        Entity raw = world.getEntity(targetEntityId);
        if (!(raw instanceof LivingEntity target) || !target.isAlive()
                || SpellDamage.isCaster(target, player) || !SpellDamage.affects(target, player)) return false;
        // 484 is 22 squared, so targets must be within 22 blocks.
        if (target.distanceToSqr(player) > 484.0D) return false;

        List<BlockState> cageBlocks = new ArrayList<>(cost);
        for (int i = 0; i < cost; i++) cageBlocks.add(st.reserve.remove(st.reserve.size() - 1));
        if (st.reserve.isEmpty()) st.conjuredReserve = false;
        // A caged player loses wing flight so the cage's gravity lock is not overridden by it.
        if (target instanceof ServerPlayer spTarget && BlockDominionManager.isWingFlying(spTarget)) {
            BlockDominionManager.setWingFlight(spTarget, false);
        }
        // Lift the anchor by about half the entity height
        double liftY = Math.max(1.45D, target.getBbHeight() * 0.55D + 0.45D);
        Vec3 anchor = target.position().add(0.0D, liftY, 0.0D);
        st.activeCages.add(new ActiveCage(target.getId(), cageBlocks, anchor, now, now + 66L, world.dimension()));
        st.lastCageTick = now;
        // Gravity stays off until releaseCage, or until an impale kills the target.
        target.setNoGravity(true);
        target.setDeltaMovement(0.0D, 0.34D, 0.0D);
        target.syncVelocity = true;
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, anchor.x, anchor.y, anchor.z, 1.04F, 6));
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, anchor.x, anchor.y, anchor.z, 0.14F, 5));
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, cageBlocks.get(0)), anchor.x, anchor.y, anchor.z, 24,
                0.65D, 0.85D, 0.65D, 0.14D);
        sync(player, st, 14, anchor.x, anchor.y, anchor.z, target.getId());
        return true;
    }

    /**
     * Damages the caged target and shocks bystanders, then shortens the cage's life: 14 more ticks
     * if the target died, 22 if it survived, never extending the original endTick.
     */
    private static void executeCageImpale(ServerLevel world, ServerPlayer player, PlayerState st, ActiveCage cage,
                                            LivingEntity target, long now) {
        // The impaled flag makes a repeated call a no-op, so damage lands once per cage.
        if (cage == null || cage.impaled) return;
        cage.impaled = true;
        cage.impaleTick = now;
        Vec3 hitPos = target.position().add(0.0D, target.getBbHeight() * 0.52D, 0.0D);
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // Base damage scaled by 2.75 and the global multiplier, plus a 1.5× bonus against mobs.
        float dmg = cfg.blockDominionDamage * 2.75F * cfg.damageMultiplier
                * (target instanceof Mob ? 1.50F : 1.0F);
        // The previous value is saved and restored in finally, so a nested cast on the same thread
        // gets back the outer caster, or an empty slot, even if a hurt call throws.
        UUID previousSelf = SELF_DAMAGE_CASTER.get();
        SELF_DAMAGE_CASTER.set(player.getUUID());
        try {
            if (SpellDamage.affects(target, player)) {
                SpellDamage.hurt(target, world.damageSources().fallingBlock(player), dmg);
                // Finish off weakened mobs with at most 120 max health
                if (target.isAlive() && target instanceof Mob && target.getMaxHealth() <= 120.0F
                        && target.getHealth() <= target.getMaxHealth() * 0.22F) {
                    SpellDamage.hurt(target, world.damageSources().fallingBlock(player), target.getHealth() + 4.0F);
                }
            }

            double shockR = 4.2D;
            AABB shockBox = new AABB(hitPos, hitPos).inflate(shockR);
            for (LivingEntity nearby : world.getEntitiesOfClass(LivingEntity.class, shockBox,
                    e -> e.isAlive() && e != target && !SpellDamage.isCaster(e, player))) {
                double d = nearby.position().distanceTo(hitPos);
                if (d <= shockR && SpellDamage.affects(nearby, player)) {
                    // Falloff is linear with distance but floored at 0.35; at 2.1 blocks it is
                    // 0.5, and at 3.5 blocks the 0.17 result is raised to 0.35.
                    double falloff = Math.max(0.35D, 1.0D - d / shockR);
                    SpellDamage.hurt(nearby, world.damageSources().fallingBlock(player),
                            (float) (dmg * 0.42D * falloff));
                    Vec3 out = nearby.position().subtract(hitPos);
                    // A bystander exactly at the hit point gets a fixed +X push instead of
                    // normalizing a zero vector.
                    Vec3 dir = out.lengthSqr() > 1.0E-4D ? out.normalize() : new Vec3(1.0D, 0.0D, 0.0D);
                    nearby.setDeltaMovement(nearby.getDeltaMovement().add(dir.scale(0.85D * falloff))
                            .add(0.0D, 0.32D, 0.0D));
                    nearby.syncVelocity = true;
                }
            }
        } finally {
            if (previousSelf == null) SELF_DAMAGE_CASTER.remove();
            else SELF_DAMAGE_CASTER.set(previousSelf);
        }

        // isDeadOrDying also catches a target whose health hit zero while it is still flagged
        // alive.
        boolean killed = !target.isAlive() || target.isDeadOrDying();
        cage.victimKilled = killed;
        if (killed) {
            // A killed target gets gravity back and a downward nudge so the body falls out of the
            // cage.
            target.setNoGravity(false);
            target.setDeltaMovement(0.0D, -0.4D, 0.0D);
            target.syncVelocity = true;
            cage.endTick = Math.min(cage.endTick, now + 14L);
        } else {
            target.setDeltaMovement(Vec3.ZERO);
            target.syncVelocity = true;
            cage.endTick = Math.min(cage.endTick, now + 22L);
        }

        // An empty block list falls back to deepslate for the particle material.
        BlockState spearMat = cage.blocks.isEmpty() ? Blocks.DEEPSLATE.defaultBlockState() : cage.blocks.get(0);
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, spearMat), hitPos.x, hitPos.y, hitPos.z, 46,
                0.85D, 0.85D, 0.85D, 0.32D);
        world.sendParticles(ParticleTypes.CRIT, hitPos.x, hitPos.y, hitPos.z, 32, 0.65D, 0.65D, 0.65D, 0.28D);
        world.sendParticles(ParticleTypes.SWEEP_ATTACK, hitPos.x, hitPos.y, hitPos.z, 4, 0.55D, 0.55D, 0.55D, 0.0D);
        Services.NETWORK.sendToNearby(world, hitPos, 96.0D, new CannonPressurePayload(hitPos,
                new Vec3(0.0D, -1.0D, 0.0D), 2, new Vec3(0.0D, 1.0D, 0.0D)));
        world.playSound(null, hitPos.x, hitPos.y, hitPos.z, SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 1.25F, 0.72F);
        world.playSound(null, hitPos.x, hitPos.y, hitPos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                0.68F, 0.82F);
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, hitPos.x, hitPos.y, hitPos.z, 1.09F, 9));
        Services.NETWORK.sendToNearby(world, hitPos, 32.0D, new CinematicFxPayload(0, hitPos.x, hitPos.y, hitPos.z, 0.58F, 12));

        // The entity id is shifted left one bit with the kill flag in bit 0; e.g. id 37, killed,
        // packs to 75.
        int packed = (target.getId() << 1) | (killed ? 1 : 0);
        sync(player, st, 17, hitPos.x, hitPos.y, hitPos.z, packed);
    }

    /**
     * Removes the cage from the caster's list before clearing gravity. When the caster is in
     * another dimension the target is not looked up, and its gravity is left as it was.
     */
    private static void releaseCage(ServerPlayer player, PlayerState st, ActiveCage cage, boolean broadcast) {
        if (cage == null) return;
        st.activeCages.remove(cage);
        ServerLevel world = player.level();
        // Only clear NoGravity if we are still in the cage's dimension
        if (world.dimension().equals(cage.dimension)) {
            Entity raw = world.getEntity(cage.targetId);
            if (raw instanceof LivingEntity target) {
                target.setNoGravity(false);
                target.fallDistance = 0.0F;
            }
        }
        // The client is told about the release only when broadcast is set.
        if (broadcast) sync(player, st, 15, cage.anchor.x, cage.anchor.y, cage.anchor.z, cage.targetId);
    }

    private static void releaseAllCages(ServerPlayer player, PlayerState st, boolean broadcast) {
        if (st.activeCages.isEmpty()) return;
        // Iterates over a copy because releaseCage removes each cage from st.activeCages, which
        // would otherwise break the loop.
        for (ActiveCage cage : new ArrayList<>(st.activeCages)) releaseCage(player, st, cage, broadcast);
    }
}
