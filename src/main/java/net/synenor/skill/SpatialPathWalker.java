/*
 * Runs a per-player aura that, while switched on, opens a walkway through blocks ahead of the
 * player, pushes away mobs and other players, deflects projectiles and cancels damage from a few
 * entity types. toggle switches a player into or out of ACTIVE_PLAYERS. tickPlayer runs every tick
 * for active players: it checks that the aura may stay on, runs the projectile and mob passes,
 * derives a floor height and a forward lead, then scans a box of blocks and hands each one to
 * SpatialDisplacementManager. Per-player state sits in static concurrent maps keyed by UUID, which
 * toggle-off and deactivate clear together.
 */
package net.synenor.skill;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.synenor.SyneNorMod;
import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.network.SpatialAuraPayload;
import net.synenor.platform.Services;
import net.synenor.spatial.DisplacedBlockRecord;
import net.synenor.spatial.SpatialDisplacementManager;
import net.synenor.spatial.SpatialMath;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class SpatialPathWalker {
    /**
     * Tick count at which the shield chime last played for each player; shouldPlayShieldSound
     * reads and writes it to throttle chimes.
     */
    private static final Map<UUID, Integer> LAST_SHIELD_SOUND = new ConcurrentHashMap<>();
    /**
     * Holding a UUID is what makes a player active; isActive, syncAura and tickPlayer all go by
     * this set alone.
     */
    private static final Set<UUID> ACTIVE_PLAYERS = ConcurrentHashMap.newKeySet();
    /**
     * Last Y at which the player was grounded, flying or falling more than 1.5 blocks;
     * effectivePathFloorY uses it so the kept floor does not follow the player up during small
     * hops.
     */
    private static final Map<UUID, Double> LAST_GROUND_Y = new ConcurrentHashMap<>();
    /**
     * Position seen by the previous updatePlayerForwardLead call; the difference to the current
     * position gives the per-tick horizontal speed.
     */
    private static final Map<UUID, Vec3> LAST_PLAYER_POS = new ConcurrentHashMap<>();
    /**
     * Cached results of updatePlayerForwardLead; the getters fall back to a lead of 1.0 and a
     * speed of 0.0 when nothing is stored yet.
     */
    private static final Map<UUID, Double> CURRENT_FORWARD_LEAD = new ConcurrentHashMap<>();
    private static final Map<UUID, Double> CURRENT_PLAYER_SPEED = new ConcurrentHashMap<>();

    public static boolean isActive(Player player) {
        return ACTIVE_PLAYERS.contains(player.getUUID());
    }

    /**
     * Both directions share cooldown slot 0, and the cooldown starts before branching, so
     * switching off costs the same wait as switching on; while cooling down the call does nothing.
     */
    public static void toggle(ServerPlayer player) {
        if (!SkillCooldowns.ready(player, SyneNorItem.MODE_SPATIAL_PATH)) {
            return;
        }
        SkillCooldowns.start(player, SyneNorItem.MODE_SPATIAL_PATH, SyneNorConfig.skillCooldownTicks(SyneNorItem.MODE_SPATIAL_PATH, 1));
        ServerLevel world = player.level();
        // Switching off clears every per-player map, disables the bridge, shoves nearby mobs and
        // players outward, collapses this player's aura and all displacements within 14 blocks,
        // then sends the collapse effect.
        if (ACTIVE_PLAYERS.contains(player.getUUID())) {
            ACTIVE_PLAYERS.remove(player.getUUID());
            SpatialBridge.disable(player.getUUID());
            LAST_GROUND_Y.remove(player.getUUID());
            LAST_PLAYER_POS.remove(player.getUUID());
            CURRENT_FORWARD_LEAD.remove(player.getUUID());
            CURRENT_PLAYER_SPEED.remove(player.getUUID());
            LAST_SHIELD_SOUND.remove(player.getUUID());
            player.sendOverlayMessage(Component.translatable("message.synenor.path_disabled"));
            world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 0.45f, 0.9f);
            world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.55f, 1.2f);
            for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(5.0), ent -> ent != player && (ent instanceof Mob || ent instanceof Player) && ent.isAlive() && !ent.isSpectator() && !ent.isPassengerOfSameVehicle(player))) {
                // Unit direction away from the player scaled to 0.95 with a fixed 0.28 lift; a mob
                // due east gets a push of (0.95, 0.28, 0).
                Vec3 diff = e.position().subtract(player.position()).normalize().scale(0.95).add(0, 0.28, 0);
                e.push(diff.x, diff.y, diff.z);
                e.syncVelocity = true;
            }
            SpatialDisplacementManager.collapsePlayerAura(player.getUUID());
            SpatialDisplacementManager.collapseNearbyDisplacements(world.dimension(), player.blockPosition(), 14.0);
            net.synenor.network.ImpactFxPayload colPayload = new net.synenor.network.ImpactFxPayload(player.getX(), player.getEyeY(), player.getZ(), net.synenor.network.ImpactFxPayload.TYPE_COLLAPSE, 8, 1.0f);
            net.synenor.platform.Services.NETWORK.sendToNearby(world, player.position(), 48.0, colPayload);
        } else {
            // One repel and deflect pass runs at once so the aura acts on the switching tick
            // instead of waiting for the next tickPlayer.
            ACTIVE_PLAYERS.add(player.getUUID());
            repelMobs(player);
            deflectProjectiles(player);
            player.sendOverlayMessage(Component.translatable("message.synenor.path_enabled"));
            world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.75f, 1.25f);
            world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.55f, 1.4f);
            world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.65f, 1.15f);
            net.synenor.network.CinematicFxPayload actShake = new net.synenor.network.CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.45f, 10);
            net.synenor.network.CinematicFxPayload actFov = new net.synenor.network.CinematicFxPayload(1, player.getX(), player.getY(), player.getZ(), 1.08f, 10);
            net.synenor.platform.Services.NETWORK.sendToPlayer(player, actShake);
            net.synenor.platform.Services.NETWORK.sendToPlayer(player, actFov);
            world.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.0, player.getZ(), 24, 0.5, 0.7, 0.5, 0.15);
            world.sendParticles(ParticleTypes.ENCHANTED_HIT, player.getX(), player.getY() + 1.0, player.getZ(), 36, 0.6, 0.8, 0.6, 0.22);
        }
        // Runs after either branch so nearby clients learn the new on/off state.
        syncAura(player);
    }

    /**
     * Checks the main inventory stacks first, then the offhand; returns false while the item is
     * not registered.
     */
    public static boolean hasSyneNor(Player player) {
        if (player == null || SyneNorMod.GOD_WAND_ITEM == null) {
            return false;
        }
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack != null && stack.is(SyneNorMod.GOD_WAND_ITEM)) {
                return true;
            }
        }
        return player.getOffhandItem().is(SyneNorMod.GOD_WAND_ITEM);
    }

    /**
     * Empties only this class's maps; the bridge state and any displaced blocks are not touched
     * here.
     */
    public static void resetRuntime() {
        ACTIVE_PLAYERS.clear();
        LAST_GROUND_Y.clear();
        LAST_PLAYER_POS.clear();
        CURRENT_FORWARD_LEAD.clear();
        CURRENT_PLAYER_SPEED.clear();
        LAST_SHIELD_SOUND.clear();
    }

    /**
     * Reactivates without cooldown, sounds or effects, and only for a living, non-spectator player
     * who still carries the wand. Clearing ground and position memory makes the first tick seed
     * both from the current position.
     */
    public static void restoreActive(ServerPlayer player) {
        if (player == null || !player.isAlive() || player.isSpectator() || !hasSyneNor(player)) return;
        ACTIVE_PLAYERS.add(player.getUUID());
        LAST_GROUND_Y.remove(player.getUUID());
        LAST_PLAYER_POS.remove(player.getUUID());
        syncAura(player);
    }

    /**
     * Keeps the aura on but resets the bridge and position memory, so the next
     * updatePlayerForwardLead sees a speed of 0 instead of measuring across the dimension change.
     */
    public static void onPortalRespawn(ServerPlayer player) {
        if (player == null || !isActive(player)) return;
        SpatialBridge.disable(player.getUUID());
        LAST_GROUND_Y.remove(player.getUUID());
        LAST_PLAYER_POS.remove(player.getUUID());
        syncAura(player);
    }

    /**
     * Full teardown. A server player also gets the path blocks restored in their level and a state
     * broadcast; any other player has the path restored with a null level and gets no broadcast.
     */
    public static void deactivate(Player player) {
        SpatialBridge.disable(player.getUUID());
        ACTIVE_PLAYERS.remove(player.getUUID());
        LAST_GROUND_Y.remove(player.getUUID());
        LAST_PLAYER_POS.remove(player.getUUID());
        CURRENT_FORWARD_LEAD.remove(player.getUUID());
        CURRENT_PLAYER_SPEED.remove(player.getUUID());
        LAST_SHIELD_SOUND.remove(player.getUUID());
        if (player instanceof ServerPlayer serverPlayer) {
            SpatialDisplacementManager.restorePathForPlayer(player.getUUID(), serverPlayer.level());
            syncAura(serverPlayer);
        } else {
            SpatialDisplacementManager.restorePathForPlayer(player.getUUID(), null);
        }
    }

    /**
     * Tells clients within 96 blocks whether the aura is drawn for this entity id.
     */
    private static void syncAura(ServerPlayer player) {
        SpatialAuraPayload payload = new SpatialAuraPayload(player.getId(), isActive(player));
        Services.NETWORK.sendToNearby(player.level(), player.position(), 96.0, payload);
    }

    /**
     * Returns false while fewer than 6 ticks have passed since the last recorded chime. With a
     * record of 100, tick 104 gives false and tick 106 gives true and stores 106. Suppressed calls
     * leave the record unchanged, and a tick below the record counts as fresh.
     */
    static boolean shouldPlayShieldSound(java.util.UUID player, int tick) {
        Integer previous = LAST_SHIELD_SOUND.get(player);
        if (previous != null && tick >= previous && tick - previous < 6) return false;
        LAST_SHIELD_SOUND.put(player, tick);
        return true;
    }

    /**
     * Same broadcast as syncAura, but carries the direction of the hit so clients can place the
     * impact effect.
     */
    private static void sendAuraHit(ServerPlayer player, Vec3 normal) {
        SpatialAuraPayload payload = new SpatialAuraPayload(player.getId(), true, normal);
        Services.NETWORK.sendToNearby(player.level(), player.position(), 96.0, payload);
    }

    /**
     * The aura is centred 1.5 blocks above the feet. Only moving projectiles within 16 blocks that
     * the player does not own are examined.
     */
    private static void deflectProjectiles(ServerPlayer player) {
        ServerLevel world = player.level();
        Vec3 center = player.position().add(0, 1.5, 0);
        for (Projectile arrow : world.getEntitiesOfClass(Projectile.class, player.getBoundingBox().inflate(16.0), e -> e.getOwner() != player && e.getDeltaMovement().lengthSqr() > 0.0001)) {
            Vec3 velocity = arrow.getDeltaMovement();
            // Tests the segment the projectile will cover this tick against the aura.
            Vec3 hit = SpatialMath.auraArrowIntersection(arrow.position(), arrow.position().add(velocity), center);
            if (hit == null) {
                // A near miss within 5 blocks of the centre that is still heading inward (negative
                // dot product) loses 15% of its speed each tick.
                Vec3 offset = arrow.position().subtract(center);
                if (offset.lengthSqr() < 25.0 && velocity.dot(offset) < 0) {
                    arrow.setDeltaMovement(velocity.scale(0.85));
                    arrow.syncVelocity = true;
                }
                continue;
            }

            // A block collider between the projectile and the hit point means the shot is handled
            // by the world, not deflected through the wall.
            BlockHitResult obstruction = world.clip(new ClipContext(arrow.position(), hit, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, arrow));
            if (obstruction.getType() != HitResult.Type.MISS) {
                continue;
            }

            Vec3 normal = hit.subtract(center).normalize();
            // A hit at the exact centre gives no usable normal, so the reversed flight direction
            // is used instead.
            if (normal.lengthSqr() < 0.01) {
                normal = velocity.normalize().reverse();
            }
            // Placed 0.05 outside the hit point along the normal before the new velocity is
            // applied.
            arrow.setPos(hit.add(normal.scale(0.05)));
            arrow.setDeltaMovement(SpatialMath.deflectAuraArrow(velocity, normal));
            if (arrow instanceof AbstractHurtingProjectile explosive) {
                // Hurting projectiles also add their own acceleration each tick; cutting it to 35%
                // keeps them from driving back along the new heading.
                explosive.accelerationPower *= 0.35;
            }
            arrow.syncVelocity = true;

            sendAuraHit(player, normal);
            if (shouldPlayShieldSound(player.getUUID(), player.tickCount)) {
                world.playSound(null, hit.x, hit.y, hit.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.35f, 1.6f);
            }
        }
    }

    /**
     * Types whose attacks tryBlockInfinityDamage cancels outright.
     */
    static boolean isInfinityBlockedEntityType(EntityType<?> type) {
        return type == EntityTypes.GUARDIAN
                || type == EntityTypes.ELDER_GUARDIAN
                || type == EntityTypes.CREEPER
                || type == EntityTypes.WARDEN;
    }

    /**
     * A source counts if it is a sonic boom, or if either its attacker or its direct entity is one
     * of the listed types; a null source never counts.
     */
    static boolean isInfinityBlockedSource(DamageSource source) {
        if (source == null) {
            return false;
        }
        if (source.is(DamageTypes.SONIC_BOOM)) {
            return true;
        }
        Entity attacker = source.getEntity();
        if (attacker != null && isInfinityBlockedEntityType(attacker.getType())) {
            return true;
        }
        Entity direct = source.getDirectEntity();
        return direct != null && isInfinityBlockedEntityType(direct.getType());
    }

    /**
     * Returns true to tell the caller to cancel the damage, and does so only for an active player,
     * a positive amount and a listed source. The hit normal points from the aura centre toward the
     * attacker's eyes, or toward the source position, and defaults to straight up.
     */
    public static boolean tryBlockInfinityDamage(ServerPlayer player, DamageSource source, float amount) {
        if (player == null || !isActive(player) || amount <= 0.0f || !isInfinityBlockedSource(source)) {
            return false;
        }

        Vec3 center = player.position().add(0, 1.5, 0);
        Vec3 from = source.getEntity() != null ? source.getEntity().getEyePosition() : source.getSourcePosition();
        Vec3 offset = from == null ? Vec3.ZERO : from.subtract(center);
        Vec3 normal = offset.lengthSqr() > 0.0001 ? offset.normalize() : new Vec3(0, 1, 0);
        sendAuraHit(player, normal);
        if (player.level() instanceof ServerLevel world && shouldPlayShieldSound(player.getUUID(), player.tickCount)) {
            world.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.45f, 1.55f);
        }
        return true;
    }

    /**
     * Two passes: evoker fangs within 3.7 blocks of the aura centre are removed, then living mobs
     * and players within the inflated box are pushed out.
     */
    static void repelMobs(ServerPlayer player) {
        ServerLevel world = player.level();
        Vec3 center = player.position().add(0, 1.5, 0);
        for (EvokerFangs fangs : world.getEntitiesOfClass(EvokerFangs.class, player.getBoundingBox().inflate(4.0), e -> e.isAlive() && e.getOwner() != player)) {
            Vec3 offset = fangs.position().subtract(center);
            if (offset.lengthSqr() <= 3.7 * 3.7) {
                Vec3 normal = offset.lengthSqr() > 0.0001 ? offset.normalize() : new Vec3(0, 1, 0);
                fangs.discard();
                sendAuraHit(player, normal);
                if (shouldPlayShieldSound(player.getUUID(), player.tickCount)) {
                    world.playSound(null, fangs.getX(), fangs.getY(), fangs.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.35f, 1.6f);
                }
            }
        }
        for (LivingEntity mob : world.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(6.2), e -> e != player && (e instanceof Mob || e instanceof Player) && e.isAlive() && !e.isSpectator() && !e.isPassengerOfSameVehicle(player))) {
            // Sitting camels are left in place.
            if (mob instanceof Camel camel && camel.isCamelSitting()) {
                continue;
            }
            Vec3 offset = mob.getBoundingBox().getCenter().subtract(center);
            double distance = offset.length();
            // Creepers within 6 blocks get a negative swell direction, so their fuse runs back
            // down.
            if (mob instanceof Creeper creeper && distance <= 6.0) {
                creeper.setSwellDir(-1);
            }
            double halfW = mob.getBbWidth() * 0.5;
            // Width 0.6 gives halfW 0.3, a reach of 3.6, and no effect beyond 4.4 blocks.
            double reach = 3.3 + halfW;
            if (distance > reach + 0.8) {
                continue;
            }
            boolean airborne = !mob.onGround() || mob instanceof Phantom || mob.isNoGravity();
            Vec3 normal;
            if (distance < 0.05) {
                // Mob sits at the aura center: derive a stable push direction from its UUID
                double angle = (mob.getUUID().getLeastSignificantBits() & 1023L) * Math.PI * 2.0 / 1024.0;
                // Low bits of 256 give an angle of π/2, so the push points along +Z; airborne mobs
                // get a 0.35 lift before normalizing.
                normal = new Vec3(Math.cos(angle), airborne ? 0.35 : 0.0, Math.sin(angle)).normalize();
            } else {
                normal = offset.normalize();
                // Grounded mobs never get a downward component, so they are not driven into the
                // floor. A mob straight below the centre falls back to +X.
                if (!airborne && mob.onGround()) {
                    normal = new Vec3(normal.x, Math.max(0.0, normal.y), normal.z).normalize();
                    if (normal.lengthSqr() < 0.01) {
                        normal = new Vec3(1, 0, 0);
                    }
                }
            }
            // Distance from the aura centre to the mob's side rather than to its middle.
            double surfaceDist = distance - halfW;
            Vec3 nextVel = airborne
                    ? SpatialMath.auraFlyingMobVelocity(mob.getDeltaMovement(), normal, surfaceDist)
                    : SpatialMath.auraMobVelocity(mob.getDeltaMovement(), normal, surfaceDist);
            mob.setDeltaMovement(nextVel);
            // Inside this radius the mob is also moved directly by its overlap plus 0.12. With
            // halfW 0.3 and distance 1.5 that is 2.75 - 1.5 + 0.12 = 1.37 blocks. Grounded mobs
            // keep only 35% of the vertical part, never negative.
            double hardRadius = 2.45 + halfW;
            if (distance < hardRadius) {
                double pushDist = hardRadius - distance + 0.12;
                Vec3 pushVec = airborne
                        ? normal.scale(pushDist)
                        : new Vec3(normal.x * pushDist, Math.max(0.0, normal.y * pushDist * 0.35), normal.z * pushDist);
                mob.move(MoverType.SELF, pushVec);
            }
            mob.syncVelocity = true;
            // Hit feedback per mob fires once every 12 ticks, offset by entity id so that mobs do
            // not all report on the same tick.
            if (distance <= reach && (player.tickCount + mob.getId()) % 12 == 0) {
                sendAuraHit(player, normal);
            }
        }
    }

    /**
     * Speed is the horizontal distance moved since the previous call and is 0 on the first call.
     * The boost is speed × 7 capped at 3.2, only for speeds between 0.02 and 4, so larger jumps
     * count as still. Sprinting raises the boost to at least 1.2. Speed 0.28 gives a lead of 2.96,
     * and 0.5 caps at 4.2. Each call overwrites the stored position, so it should run once per
     * tick.
     */
    public static double updatePlayerForwardLead(ServerPlayer player) {
        Vec3 currentPos = player.position();
        Vec3 lastPos = LAST_PLAYER_POS.getOrDefault(player.getUUID(), currentPos);
        LAST_PLAYER_POS.put(player.getUUID(), currentPos);

        Vec3 deltaHoriz = new Vec3(currentPos.x - lastPos.x, 0, currentPos.z - lastPos.z);
        double speed = deltaHoriz.length();
        CURRENT_PLAYER_SPEED.put(player.getUUID(), speed);

        double boost = 0.0;
        if (speed > 0.02 && speed < 4.0) {
            boost = Math.min(3.2, speed * 7.0);
        }
        if (player.isSprinting() && boost < 1.2) {
            boost = 1.2;
        }
        double lead = 1.0 + boost;
        CURRENT_FORWARD_LEAD.put(player.getUUID(), lead);
        return lead;
    }

    public static double getPlayerSpeed(ServerPlayer player) {
        return CURRENT_PLAYER_SPEED.getOrDefault(player.getUUID(), 0.0);
    }

    public static double getPlayerForwardLead(ServerPlayer player) {
        return CURRENT_FORWARD_LEAD.getOrDefault(player.getUUID(), 1.0);
    }

    /**
     * Switches the aura off when the player is dead, a spectator, in a dimension the config
     * disallows, or no longer carries the wand.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (!isActive(player)) {
            return;
        }
        if (!player.isAlive() || player.isSpectator() || !SyneNorConfig.SERVER.isDimensionAllowed(player.level().dimension().identifier().toString()) || !hasSyneNor(player)) {
            deactivate(player);
            return;
        }

        ServerLevel world = player.level();
        SpatialBridge.tickPlayer(player);
        // The on-state is rebroadcast once per second, and ambient sounds play every 30 ticks.
        if (player.tickCount % 20 == 0) {
            syncAura(player);
        }
        if (player.tickCount % 30 == 0) {
            world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.4f, 1.2f);
            world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RESPAWN_ANCHOR_AMBIENT, SoundSource.PLAYERS, 0.3f, 1.25f);
        }
        deflectProjectiles(player);
        repelMobs(player);
        Vec3 playerPos = player.position();
        Vec3 chestPos = playerPos.add(0, 1.1, 0);
        Vec3 lookVec = player.getViewVector(1.0f);
        Vec3 lookDirHoriz = new Vec3(lookVec.x, 0, lookVec.z);
        // Looking straight up or down leaves no horizontal heading, so +X is used.
        if (lookDirHoriz.lengthSqr() < 0.001) {
            lookDirHoriz = new Vec3(1, 0, 0);
        } else {
            lookDirHoriz = lookDirHoriz.normalize();
        }

        boolean wingFlying = BlockDominionManager.isWingFlying(player);
        boolean isFlying = player.getAbilities().flying || wingFlying;
        double vy = player.getDeltaMovement().y;
        // Digging downward is allowed only in creative flight pitched more than 45 degrees down,
        // or in wing flight pitched more than 35 degrees down or sinking faster than 0.15 per
        // tick.
        boolean allowDown = (player.getAbilities().flying && player.getXRot() > 45.0f)
                || (wingFlying && (player.getXRot() > 35.0f || vy < -0.15));
        if (player.onGround() || isFlying || player.fallDistance > 1.5) {
            LAST_GROUND_Y.put(player.getUUID(), player.getY());
        }
        double lastGroundY = LAST_GROUND_Y.getOrDefault(player.getUUID(), player.getY());
        double baseGroundY = SpatialMath.effectivePathFloorY(player.getY(), lastGroundY, player.onGround(), isFlying, vy, player.fallDistance);
        int floorY = (int) Math.floor(baseGroundY);
        double forwardLead = updatePlayerForwardLead(player);
        double auraRadius = 2.1;
        // Half-width of the scan box; a lead of 2.96 gives 3.3 + 2.96 + 0.8 = 7.06 blocks.
        double maxRange = 3.3 + forwardLead + 0.8;
        // Falling at vy -0.8 gives downLead 2.0, which lowers the aura centre by min(1.8, 0.7 +
        // 1.0) = 1.7.
        double downLead = allowDown ? Math.min(3.5, Math.max(0.0, -vy) * 2.5) : 0.0;
        Vec3 auraCenter = allowDown ? chestPos.add(0, -Math.min(1.8, 0.7 + downLead * 0.5), 0) : chestPos;

        int minX = Mth.floor(playerPos.x - maxRange);
        int maxX = Mth.floor(playerPos.x + maxRange);
        // Without the downward mode, the scan never starts below the floor level.
        int minY = allowDown ? Mth.floor(playerPos.y - 2.4 - downLead) : floorY;
        int maxY = Mth.floor(playerPos.y + 4.8);
        int minZ = Mth.floor(playerPos.z - maxRange);
        int maxZ = Mth.floor(playerPos.z + maxRange);

        // Loose falling blocks at or above the floor near the aura are flung away with the same
        // velocity rule used for freshly dropped blocks.
        for (FallingBlockEntity falling : world.getEntitiesOfClass(FallingBlockEntity.class, player.getBoundingBox().inflate(maxRange + 1.0), e -> e.isAlive())) {
            if (falling.getY() >= baseGroundY && SpatialMath.distanceToPathAura(falling.position(), chestPos, lookDirHoriz, forwardLead) <= 3.9) {
                falling.setDeltaMovement(SpatialMath.pathLooseBlockVelocity(falling.position(), chestPos, lookDirHoriz));
                falling.syncVelocity = true;
            }
        }

        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    mutablePos.set(x, y, z);
                    // Skips heights that canOpenPathBlock rejects for this floor and mode.
                    if (!SpatialMath.canOpenPathBlock(y, baseGroundY, allowDown)) {
                        continue;
                    }

                    BlockState state = world.getBlockState(mutablePos);
                    // Without the downward mode, any block whose collision top reaches no higher
                    // than 0.125 above the floor is kept, as is any block with a collision box
                    // that supports the player's feet.
                    if (!allowDown) {
                        // Keep the blocks the player is standing on
                        VoxelShape shape = state.getCollisionShape(world, mutablePos, CollisionContext.of(player));
                        if (!shape.isEmpty() && y + shape.max(Direction.Axis.Y) <= baseGroundY + 0.125) {
                            continue;
                        }

                        boolean supportsFeet = false;
                        for (AABB box : shape.toAabbs()) {
                            if (SpatialMath.supportsPathFeet(box.move(mutablePos), player.getBoundingBox())) {
                                supportsFeet = true;
                                break;
                            }
                        }
                        if (supportsFeet) {
                            continue;
                        }
                    }
                    Vec3 blockCenter = Vec3.atCenterOf(mutablePos);
                    double spineDist = SpatialMath.distanceToPathAura(blockCenter, auraCenter, lookDirHoriz, forwardLead);
                    // Blocks farther than 3.3 from the aura's stretched spine are left alone.
                    if (spineDist > 3.3) {
                        continue;
                    }

                    // An already displaced position has its lifetime renewed to 100 ticks. A solid
                    // block without fluid or block entity and with non-negative destroy speed is
                    // also turned into a falling block and flung away.
                    if (SpatialDisplacementManager.isPositionDisplaced(world.dimension(), mutablePos)) {
                        SpatialDisplacementManager.refreshDisplacement(world.dimension(), mutablePos, 100);
                        if (!state.isAir() && state.getFluidState().isEmpty() && !state.hasBlockEntity() && state.getDestroySpeed(world, mutablePos) >= 0.0f) {
                            FallingBlockEntity loose = FallingBlockEntity.fall(world, mutablePos.immutable(), state);
                            loose.setDeltaMovement(SpatialMath.pathLooseBlockVelocity(blockCenter, chestPos, lookDirHoriz));
                            loose.syncVelocity = true;
                        }
                    } else if (SpatialDisplacementManager.canDisplace(world, mutablePos, state)) {
                        Vec3 auraDisp = SpatialMath.computeDynamicAuraOffset(mutablePos, playerPos, lookDirHoriz, auraRadius, 0);
                        Vector3f targetDisp = new Vector3f((float) auraDisp.x, (float) auraDisp.y, (float) auraDisp.z);
                        Quaternionf rotation = SpatialMath.computeArchwayRotation(mutablePos, playerPos, lookDirHoriz, 0);
                        float blockScale = 0.78f + (float) (SpatialMath.hash01(mutablePos) * 0.14);
                        Vector3f scale = new Vector3f(blockScale, blockScale, blockScale);
                        int glowColor = ((x + y + z) & 1) == 0 ? 0x00F5FF : 0xA855F7;
                        SpatialDisplacementManager.displaceBlock(world, mutablePos.immutable(), targetDisp, rotation, scale, 100, glowColor, true, DisplacedBlockRecord.DisplacementMode.PATH_WALKER, player.getUUID(), null, 0.0);
                    }
                }
            }
        }
    }
}
