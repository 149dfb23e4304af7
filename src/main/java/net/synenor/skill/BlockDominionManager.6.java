/*
 * Runs the server side of a block-throwing and block-parrying skill, with per-player state kept in
 * a map keyed by UUID. Shots take a block from the player's reserve, from nearby terrain, or from
 * conjurePaletteBlock, and launchProjectile spawns a DominionBlockProjectileEntity for it. When
 * that entity lands it calls onProjectileImpact, which deals direct and splash damage, may carve a
 * crater and sends effects. tryAbsorbDamage sits in the player's damage path: after
 * BlockDominionRules.decideAbsorb picks a result, it spends a block to cancel the hit, lets part
 * of the hit through, or fires back. Two thread-locals mark damage dealt from inside this class so
 * that re-entrant damage calls can tell it apart.
 */
package net.synenor.skill;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.synenor.config.SyneNorConfig;
import net.synenor.entity.DominionBlockProjectileEntity;
import net.synenor.network.CannonPressurePayload;
import net.synenor.network.CinematicFxPayload;
import net.synenor.platform.Services;
import net.synenor.spatial.DisplacementPersistentState;
import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BlockDominionManager {
    private static final SoundEvent IMPACT_SFX = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("synenor", "dominion_impact"));

    /**
     * Per-player skill state keyed by UUID. A missing entry is read as mode OFF by tryAbsorbDamage
     * and makes cancelCharge do nothing.
     */
    private static final Map<UUID, PlayerState> STATES = new ConcurrentHashMap<>();
    /**
     * Holds the projectile owner's UUID only while onProjectileImpact deals damage. The previous
     * value is put back in a finally block, so a nested impact restores the outer caster.
     */
    private static final ThreadLocal<UUID> SELF_DAMAGE_CASTER = new ThreadLocal<>();
    /**
     * Holds the player's UUID while the bleed-through damage of a broken parry is applied. If that
     * hurt call reaches tryAbsorbDamage again for the same player, it returns false at once
     * instead of parrying its own leftover.
     */
    private static final ThreadLocal<UUID> SHIELD_BREAK_BYPASS = new ThreadLocal<>();

    /**
     * Stops rapid fire and any charging volley. The volley reset is broadcast, so the sync goes
     * out with code 0.
     */
    public static void cancelCharge(ServerPlayer player) {
        PlayerState st = STATES.get(player.getUUID());
        if (st == null) return;
        st.rapidFiring = false;
        cancelVolleyInternal(player, st, true);
    }

    /**
     * Does nothing unless a volley is charging, so repeated cancels send no extra sync. When
     * broadcast is true, the reset is sent at chest height, 1.2 above the feet.
     */
    private static void cancelVolleyInternal(ServerPlayer player, PlayerState st, boolean broadcast) {
        if (!st.volleyCharging) return;
        st.volleyCharging = false;
        st.volleyChargeTicks = 0;
        if (broadcast) sync(player, st, 0, player.getX(), player.getY() + 1.2, player.getZ(), 0);
    }

    /**
     * Pops the most recent reserve block (last in, first out), so an empty reserve means no shot
     * and no sync. Clearing conjuredReserve when the last block leaves keeps that flag tied to a
     * non-empty reserve.
     */
    private static void fireManualShot(ServerPlayer player, PlayerState st, int burstIndex) {
        if (st.reserve.isEmpty()) return;
        BlockState block = st.reserve.remove(st.reserve.size() - 1);
        if (st.reserve.isEmpty()) st.conjuredReserve = false;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1f).normalize();
        // The right vector is built from world up unless the view is within about 18 degrees of
        // vertical (|y| of 0.95 or more). There the cross product would shrink toward zero, so the
        // x axis is used instead.
        Vec3 right = look.cross(Math.abs(look.y) < 0.95 ? new Vec3(0,1,0) : new Vec3(1,0,0)).normalize();
        Vec3 up = right.cross(look).normalize();
        // The block appears 1.85 ahead of the eye, 0.38 to the right and 0.20 below. Aiming at a
        // point 28 ahead of the eye makes the shot cross the line of sight near that distance
        // instead of running parallel to it at an offset.
        Vec3 spawnPos = eye.add(look.scale(1.85)).add(right.scale(0.38)).add(up.scale(-0.20));
        Vec3 aimTarget = eye.add(look.scale(28.0));
        Vec3 shotDir = aimTarget.subtract(spawnPos).normalize();
        launchProjectile(player, block, spawnPos, shotDir, false);
        // Sends 0.08 in the slot that the parry path fills with its shake amount, so a shot gives
        // only a light kick.
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.08f, 3));
        sync(player, st, 3, spawnPos.x, spawnPos.y, spawnPos.z, Block.getId(block));
    }

    /**
     * When terrain may be changed, this tears out the nearest block found within 10 by
     * findNearestAutoBlock. Otherwise it conjures one, passing the game time masked to 0..31 as
     * the index.
     */
    private static void fireAutoSingle(ServerPlayer player, PlayerState st) {
        ServerLevel world = player.level();
        BlockState block; double fx, fy, fz;
        if (!canModifyTerrain()) {
            block = conjurePaletteBlock(world, player.blockPosition().below(), (int) (world.getGameTime() & 31));
            fx = player.getX(); fy = player.getY() + 1.20; fz = player.getZ();
        } else {
            BlockPos found = findNearestAutoBlock(world, player, 10);
            // No candidate, or a failed removal, ends the shot with no projectile and no sync.
            if (found == null) return;
            block = world.getBlockState(found);
            // Flag 35 is 1|2|32 in the Block update flags: neighbors and clients are updated and
            // item drops are suppressed.
            if (!world.setBlock(found, Blocks.AIR.defaultBlockState(), 35)) return;
            fx = found.getX() + 0.5; fy = found.getY() + 0.5; fz = found.getZ() + 0.5;
            world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block), fx, fy, fz, 10, 0.20, 0.20, 0.20, 0.10);
        }
        Vec3 look = player.getViewVector(1f).normalize();
        // Unlike manual shots, this spawns straight along the view, 1.45 ahead of the eye, with no
        // side offset.
        Vec3 spawnPos = player.getEyePosition().add(look.scale(1.45));
        launchProjectile(player, block, spawnPos, look, false);
        sync(player, st, 3, spawnPos.x, spawnPos.y, spawnPos.z, Block.getId(block));
    }

    /**
     * Direction is normalized here, so callers may pass any non-zero vector. Speed is read from
     * config on each call. The volley flag goes to the entity, and onProjectileImpact later reads
     * it back through isVolley.
     */
    private static void launchProjectile(ServerPlayer player, BlockState state, Vec3 origin, Vec3 direction, boolean volley) {
        double speed = SyneNorConfig.SERVER.blockDominionProjectileSpeed;
        DominionBlockProjectileEntity proj = new DominionBlockProjectileEntity(player.level(), player, state, volley);
        proj.setPos(origin.x, origin.y, origin.z);
        proj.setDeltaMovement(direction.normalize().scale(speed));
        player.level().addFreshEntity(proj);
    }

    /**
     * Returns true when this method handled the hit: free invulnerability, a clean parry, or a
     * broken parry that re-applied the leftover itself. Returns false on the early checks, on a
     * NONE decision, or when an auto block cannot be removed.
     */
    public static boolean tryAbsorbDamage(ServerPlayer player, DamageSource source, float amount) {
        if (player == null || amount <= 0.0f || !player.isAlive()) return false;
        if (player.getUUID().equals(SHIELD_BREAK_BYPASS.get())) return false;
        // Dispatch rules live on BlockDominionRules.
        boolean bypasses = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        boolean effectImmune = (source.is(DamageTypeTags.IS_FIRE) && (player.hasEffect(MobEffects.FIRE_RESISTANCE) || player.fireImmune()))
                || (source.is(DamageTypeTags.IS_DROWNING) && player.hasEffect(MobEffects.WATER_BREATHING))
                || (source.is(DamageTypeTags.IS_FALL) && player.hasEffect(MobEffects.SLOW_FALLING))
                || (source.is(DamageTypeTags.IS_FREEZING) && !player.canFreeze());
        boolean alreadyInvuln = player.isCreative() || player.isSpectator() || player.getAbilities().invulnerable
                || isSkillInvulnerable(player) || effectImmune;
        boolean ownDamage = isSelfDamage(player)
                || source.getDirectEntity() instanceof DominionBlockProjectileEntity proj && SpellDamage.isCaster(proj.getOwner(), player);
        PlayerState st = STATES.get(player.getUUID());
        BlockDominionRules.Mode mode = st == null ? BlockDominionRules.Mode.OFF : st.mode;
        ServerLevel world = player.level();
        long now = world.getGameTime();
        // For 10 ticks after a clean parry (both ends inclusive), a hit is covered if its amount
        // is at most the larger of 8 and the amount parried. For example, after parrying 5,
        // follow-ups up to 8 are covered; after parrying 12, follow-ups up to 12 are covered.
        boolean inPostParry = st != null && st.postParryInvulnUntil >= now && amount <= Math.max(8.0f, st.postParryBlockedAmount);
        // The terrain scan runs only in AUTO mode, and only for hits that are not bypassing,
        // already negated, self-inflicted or inside the post-parry window.
        BlockPos autoPos = null;
        if (mode == BlockDominionRules.Mode.AUTO && !bypasses && !alreadyInvuln && !ownDamage && !inPostParry)
            autoPos = findNearestAutoBlock(world, player, 10);
        BlockDominionRules.AbsorbResult decision = BlockDominionRules.decideAbsorb(
                mode, st == null ? 0 : st.reserve.size(), autoPos != null || !canModifyTerrain(),
                bypasses, alreadyInvuln, ownDamage, inPostParry, isAutoDefenseActive(player, st));
        if (decision == BlockDominionRules.AbsorbResult.NONE) return false;
        // FREE_INVULN spends nothing. It only clears fire, fall distance or lost air, and removes
        // any incoming projectile that is not one of this skill's.
        if (decision == BlockDominionRules.AbsorbResult.FREE_INVULN) {
            mitigateStatusEffects(player, source);
            if (source.getDirectEntity() instanceof Projectile incoming && !(incoming instanceof DominionBlockProjectileEntity)) incoming.discard();
            return true;
        }
        // threatDir points from the player's chest toward the damage source: the source position
        // first, then the causing entity at half its height, else the view direction. Offsets
        // under 0.01 blocks keep the fallback so a near-zero vector is never normalized.
        Vec3 playerCenter = player.position().add(0.0, 1.15, 0.0);
        Vec3 threatDir = player.getViewVector(1f).normalize();
        if (source.getSourcePosition() != null) {
            Vec3 d = source.getSourcePosition().subtract(playerCenter);
            if (d.lengthSqr() > 1.0E-4) threatDir = d.normalize();
        } else if (source.getEntity() != null) {
            Vec3 d = source.getEntity().position().add(0.0, source.getEntity().getBbHeight() * 0.5, 0.0).subtract(playerCenter);
            if (d.lengthSqr() > 1.0E-4) threatDir = d.normalize();
        }
        BlockState parriedState; int consumedCount = 1; float bleedThrough = 0.0f;
        // Reserve parries pop from the top. For example, reserve [a,b,c,d] with a cost of 2
        // removes d and then c, and c is the block shown in the burst. A cost above the reserve
        // size is capped, and parryBleedThroughDamage gets the available count to work out the
        // leftover.
        if (decision == BlockDominionRules.AbsorbResult.CONSUME_RESERVE) {
            int available = st.reserve.size();
            int needed = BlockDominionRules.parryBlockCost(amount);
            consumedCount = Math.min(available, needed);
            bleedThrough = BlockDominionRules.parryBleedThroughDamage(amount, available);
            parriedState = st.reserve.get(st.reserve.size() - 1);
            for (int i = 0; i < consumedCount; i++) parriedState = st.reserve.remove(st.reserve.size() - 1);
            if (st.reserve.isEmpty()) st.conjuredReserve = false;
        } else if (!canModifyTerrain()) {
            parriedState = conjurePaletteBlock(world, player.blockPosition().below(), (int) (now & 31));
        } else {
            parriedState = world.getBlockState(autoPos);
            // If the auto block cannot be removed, the hit is not absorbed at all.
            if (!world.setBlock(autoPos, Blocks.AIR.defaultBlockState(), 35)) return false;
            world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, parriedState),
                    autoPos.getX() + 0.5, autoPos.getY() + 0.5, autoPos.getZ() + 0.5, 10, 0.25, 0.25, 0.25, 0.10);
        }
        if (source.getDirectEntity() instanceof Projectile incoming && !(incoming instanceof DominionBlockProjectileEntity)) incoming.discard();
        Vec3 parryPoint = playerCenter.add(threatDir.scale(1.35));
        // Effects scale with blocks spent. Block particles are 14 plus 4 per block, capped at 48,
        // so 3 blocks give 26 and 9 or more reach the cap. Crits are 6 plus 2 per block, capped at
        // 24.
        int burstParticles = Math.min(48, 14 + consumedCount * 4);
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, parriedState), parryPoint.x, parryPoint.y, parryPoint.z, burstParticles, 0.35, 0.35, 0.35, 0.20);
        world.sendParticles(ParticleTypes.CRIT, parryPoint.x, parryPoint.y, parryPoint.z, Math.min(24, 6 + consumedCount * 2), 0.25, 0.25, 0.25, 0.14);
        // A broken parry closes the post-parry window so the next hit is not waved through. It
        // plays the shield-break sound and re-applies only the leftover damage.
        if (bleedThrough > 0.0f) {
            st.postParryInvulnUntil = -1L;
            st.postParryBlockedAmount = 0.0f;
            world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.15f, 0.78f);
            Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.45f, 9));
            sync(player, st, 2, threatDir.x, threatDir.y, threatDir.z, Block.getId(parriedState));
            UUID prevBypass = SHIELD_BREAK_BYPASS.get();
            SHIELD_BREAK_BYPASS.set(player.getUUID());
            // The previous bypass value is restored rather than cleared, so an outer call for
            // another player keeps its own marker.
            try { SpellDamage.hurt(player, source, bleedThrough); } finally {
                if (prevBypass == null) SHIELD_BREAK_BYPASS.remove(); else SHIELD_BREAK_BYPASS.set(prevBypass);
            }
            return true;
        }
        // A clean parry opens the 10-tick window that the post-parry check reads near the top.
        st.postParryInvulnUntil = now + 10L;
        st.postParryBlockedAmount = amount;
        mitigateStatusEffects(player, source);
        // Only terrain-fed parries fire back. The torn-out block is launched from 1.5 along
        // threatDir at the attacker's mid-height, and only if the attacker is living, is not the
        // caster, is affected and is still alive.
        if (decision == BlockDominionRules.AbsorbResult.CONSUME_AUTO_BLOCK
                && source.getEntity() instanceof LivingEntity attacker && !SpellDamage.isCaster(attacker, player) && SpellDamage.affects(attacker, player) && attacker.isAlive()) {
            Vec3 target = attacker.position().add(0.0, attacker.getBbHeight() * 0.5, 0.0);
            Vec3 spawn = playerCenter.add(threatDir.scale(1.50));
            Vec3 dir = target.subtract(spawn);
            if (dir.lengthSqr() > 1.0E-4) launchProjectile(player, parriedState, spawn, dir.normalize(), false);
        }
        // Shake starts at 0.25 for one block, grows 0.03 per block, and caps at 0.42 from 7 blocks
        // upward.
        float shake = Math.min(0.42f, 0.22f + consumedCount * 0.03f);
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), shake, 6));
        sync(player, st, 2, threatDir.x, threatDir.y, threatDir.z, Block.getId(parriedState));
        return true;
    }

    /**
     * Eases lingering side effects of an absorbed hit: fire is put out, fall distance is reset,
     * and drowning adds 40 air, capped at the maximum.
     */
    private static void mitigateStatusEffects(ServerPlayer player, DamageSource source) {
        if (source.is(DamageTypeTags.IS_FIRE)) player.clearFire();
        if (source.is(DamageTypeTags.IS_FALL)) player.fallDistance = 0.0D;
        if (source.is(DamageTypeTags.IS_DROWNING)) player.setAirSupply(Math.min(player.getMaxAirSupply(), player.getAirSupply() + 40));
    }

    /**
     * Runs on the server only; client-side calls return at once. The direct hit, splash damage,
     * crystal hits and knockback all run with SELF_DAMAGE_CASTER set to the owner. The crater,
     * network payload, particles and sound follow afterwards.
     */
    public static void onProjectileImpact(DominionBlockProjectileEntity projectile, HitResult hit) {
        if (!(projectile.level() instanceof ServerLevel world)) return;
        Vec3 hitPos = hit.getLocation();
        // A near-stationary projectile falls back to straight down, so the payload direction is
        // never a zero vector.
        Vec3 dir = projectile.getDeltaMovement().lengthSqr() > 1.0E-6 ? projectile.getDeltaMovement().normalize() : new Vec3(0.0, -1.0, 0.0);
        // Block hits use the face that was struck; entity hits use the reverse of the travel
        // direction.
        Vec3 surfaceNormal = hit instanceof BlockHitResult bhr
                ? Vec3.atLowerCornerOf(bhr.getDirection().getUnitVec3i()) : dir.reverse();
        Entity owner = projectile.getOwner();
        BlockState state = projectile.getBlockState();
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // For example, damage 10 with multiplier 1.5 gives a base of 15, and a Mob hit directly
        // takes 30.
        float baseDamage = cfg.blockDominionDamage * cfg.damageMultiplier;
        double blastRadius = cfg.blockDominionBlastRadius;
        double craterRadius = cfg.blockDominionCraterRadius;

        UUID previousSelf = SELF_DAMAGE_CASTER.get();
        if (owner != null) SELF_DAMAGE_CASTER.set(owner.getUUID());
        try {
            if (hit instanceof EntityHitResult ehr) {
                Entity hitEnt = ehr.getEntity();
                if (hitEnt instanceof LivingEntity victim && !SpellDamage.isCaster(victim, owner) && SpellDamage.affects(victim, owner) && projectile.markHit(victim)) {
                    float dmg = baseDamage * (victim instanceof Mob ? 2.0f : 1.0f);
                    SpellDamage.hurt(victim, world.damageSources().fallingBlock(owner), dmg);
                } else if (hitEnt instanceof EndCrystal crystal && crystal.isAlive() && projectile.markHit(crystal)) {
                    SpellDamage.hurt(crystal, world.damageSources().fallingBlock(owner), baseDamage);
                }
            }
            AABB aoe = new AABB(hitPos, hitPos).inflate(blastRadius);
            // hurtExtras gets a per-entity amount: twice the larger of 35% of base and a linear
            // falloff, or zero outside the radius. With radius 4 and base 10, an entity 1 away
            // gets 2×7.5 = 15 and one 3.5 away gets 2×3.5 = 7.
            SpellDamage.hurtExtras(world, aoe, world.damageSources().fallingBlock(owner),
                    e -> e.position().distanceTo(hitPos) <= blastRadius
                            ? 2.0 * Math.max(baseDamage * 0.35, (1.0 - e.position().distanceTo(hitPos) / blastRadius) * baseDamage) : 0.0);
            // End crystals inside the radius take the full base damage with no falloff, once
            // markHit accepts them.
            for (EndCrystal crystal : world.getEntitiesOfClass(EndCrystal.class, aoe, Entity::isAlive)) {
                if (crystal.position().distanceTo(hitPos) <= blastRadius && projectile.markHit(crystal))
                    SpellDamage.hurt(crystal, world.damageSources().fallingBlock(owner), baseDamage);
            }
            // Living splash uses the same 0.35 floor: with radius 4 and distance 3, the factor is
            // max(0.35, 0.25) = 0.35, and Mobs take double. Each accepted entity is pushed 0.95
            // outward plus 0.35 up, or 0.5 straight up when it stands on the impact point.
            for (LivingEntity entity : world.getEntitiesOfClass(LivingEntity.class, aoe, e -> e.isAlive() && !SpellDamage.isCaster(e, owner))) {
                double dist = entity.position().distanceTo(hitPos);
                if (dist <= blastRadius && SpellDamage.affects(entity, owner) && projectile.markHit(entity)) {
                    double falloff = Math.max(0.35, 1.0 - dist / blastRadius);
                    float splashDmg = (float) (baseDamage * falloff) * (entity instanceof Mob ? 2.0f : 1.0f);
                    SpellDamage.hurt(entity, world.damageSources().fallingBlock(owner), splashDmg);
                    Vec3 out = entity.position().subtract(hitPos);
                    Vec3 push = out.lengthSqr() > 1.0E-4 ? out.normalize().scale(0.95).add(0.0, 0.35, 0.0) : new Vec3(0.0, 0.5, 0.0);
                    entity.setDeltaMovement(entity.getDeltaMovement().add(push));
                    entity.syncVelocity = true;
                }
            }
        } finally {
            // Restores the outer caster instead of clearing it, so nested impacts unwind
            // correctly.
            if (previousSelf == null) SELF_DAMAGE_CASTER.remove();
            else SELF_DAMAGE_CASTER.set(previousSelf);
        }

        // Terrain is carved only when the radius exceeds 0.1, the projectile allows it, and the
        // config's terrain switch permits it.
        if (craterRadius > 0.1 && projectile.allowsTerrainDamage() && cfg.terrain(cfg.blockDominionTerrainDamage))
            carveSmallCrater(world, hitPos, craterRadius, owner);

        // Clients within 96 blocks get the pressure effect with strength 2 for volley shots and 1
        // otherwise. The sound pitch varies randomly between 0.92 and 1.08.
        Services.NETWORK.sendToNearby(world, hitPos, 96.0,
                new CannonPressurePayload(hitPos, dir, projectile.isVolley() ? 2 : 1, surfaceNormal));
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), hitPos.x, hitPos.y, hitPos.z, 22, 0.45, 0.45, 0.45, 0.22);
        world.sendParticles(ParticleTypes.EXPLOSION, hitPos.x, hitPos.y, hitPos.z, 1, 0.1, 0.1, 0.1, 0.0);
        world.playSound(null, hitPos.x, hitPos.y, hitPos.z, IMPACT_SFX, SoundSource.PLAYERS, projectile.isVolley() ? 1.15f : 0.92f, 0.92f + (float) (Math.random() * 0.16));
    }

    /**
     * Removes every loaded, breakable, non-air block whose offset from the containing block lies
     * within the sphere. For example, radius 2.5 scans a 7-wide cube (r = 3) and keeps offsets
     * with squared length up to 6.25, so (2,1,1) is removed but (2,2,0) stays.
     */
    private static void carveSmallCrater(ServerLevel world, Vec3 center, double radius, Entity owner) {
        int r = Mth.ceil(radius);
        double r2 = radius * radius;
        BlockPos origin = BlockPos.containing(center);
        boolean removedDisplacement = false;
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            if (dx * dx + dy * dy + dz * dz > r2) continue;
            BlockPos pos = origin.offset(dx, dy, dz);
            if (!world.isInWorldBounds(pos) || !world.hasChunkAt(pos)) continue;
            BlockState st = world.getBlockState(pos);
            // A negative destroy speed marks unbreakable blocks, and dragon eggs are kept as well.
            if (st.isAir() || st.getDestroySpeed(world, pos) < 0.0f || st.is(Blocks.DRAGON_EGG)) continue;
            // Displacement records at a carved position are dropped along with the block. The
            // persistent state is marked dirty once, after the loop, if any were removed.
            if (SpatialDisplacementManager.getActiveRecord(world.dimension(), pos) != null) {
                SpatialDisplacementManager.removeActiveRecord(world.dimension(), pos);
                removedDisplacement = true;
            }
            // Flags 2|32 update clients and suppress drops, without neighbor updates.
            world.setBlock(pos, Blocks.AIR.defaultBlockState(), 2 | 32);
        }
        if (removedDisplacement) DisplacementPersistentState.getServerState(world).setDirty();
    }
}
