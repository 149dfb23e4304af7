/*
 * Runs the stone cannon skill on the server, from holding a charge through firing to the impact.
 * tickCharge takes a tick count and a charge level and plays cues, particles and camera shake.
 * fire turns the same tick count into a level through calculateChargeLevel and launches the
 * projectile. Non-player casters skip charging through fireAsEntity. On impact, onProjectileImpact
 * sends client effects, carves a tunnel with excavateImpact and applies direct and splash damage.
 * The per-level lookup methods supply every damage, radius, speed and recoil number, so changing
 * one level's value changes every path that uses it.
 */
package net.synenor.skill;

import net.synenor.entity.StoneCannonProjectileEntity;
import net.synenor.spatial.DisplacedBlockRecord;
import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Has no fields and only static methods, so all per-shot state travels on the projectile entity
 * passed in.
 */
public class StoneCannonManager {
    /**
     * Calculates the charge level based on ticks held.
     * @param chargeTicks Number of ticks spent charging.
     * @return Charge level from 1 to 4.
     */
    public static int calculateChargeLevel(int chargeTicks) {
        // Thresholds are checked from the highest down, so the first match wins. Zero or negative
        // ticks fall through to level 1, and exactly 50 ticks gives level 3.
        if (chargeTicks >= 80) return 4; // 4 seconds
        if (chargeTicks >= 50) return 3; // 2.5 seconds
        if (chargeTicks >= 25) return 2; // 1.25 seconds
        return 1;
    }

    /**
     * Level 4 and every value outside 1..3, such as 0 or 5, map to the default of 260.
     * fireAsEntity clamps its level first, and calculateChargeLevel only yields 1..4.
     */
    public static float calculateDirectDamage(int chargeLevel) {
        return switch (chargeLevel) {
            case 1 -> 65f;
            case 2 -> 120f;
            case 3 -> 185f;
            default -> 260f;
        };
    }

    /**
     * onProjectileImpact scales this by 1.25 for the splash radius, so level 3 gives 6.0 * 1.25 =
     * 7.5 blocks. The tunnel radius does not use it.
     */
    public static double calculateCraterRadius(int chargeLevel) {
        return switch (chargeLevel) {
            case 1 -> 3.0;
            case 2 -> 4.5;
            case 3 -> 6.0;
            default -> 8.0;
        };
    }

    /**
     * Used as the magnitude of the projectile's initial velocity in blocks per tick. The look or
     * aim unit vector is scaled by it.
     */
    public static double calculateSpeed(int chargeLevel) {
        return switch (chargeLevel) {
            case 1 -> 2.8;
            case 2 -> 3.6;
            case 3 -> 4.5;
            default -> 5.4;
        };
    }

    /**
     * Push magnitude against the aim direction. fire applies it in full horizontally and 40%
     * vertically, and fireAsEntity halves it first.
     */
    public static double calculateRecoil(int chargeLevel) {
        return switch (chargeLevel) {
            case 1 -> 0.4;
            case 2 -> 0.75;
            case 3 -> 1.15;
            default -> 1.65;
        };
    }

    /** Tests a point against a bounded drill-shaped sweep: radius is zero at the nose and widens back toward the tail. */
    public static boolean insideDrillSweep(Vec3 point, Vec3 start, Vec3 end,
                                           double maxRadius, double tunnelLength) {
        // The tube runs from start to end along a unit axis. along is the point's signed
        // projection on that axis, and the squared perpendicular distance is the point's squared
        // length from start minus along squared.
        Vec3 axisVector = end.subtract(start);
        double length = axisVector.length();
        // A zero-length segment has no axis to normalise, so it contains nothing.
        if (length < 1.0e-6) return false;
        Vec3 axis = axisVector.scale(1.0 / length);
        Vec3 relative = point.subtract(start);
        double along = relative.dot(axis);
        // Points may lie up to tunnelLength behind start, but none past end, which is the nose.
        if (along < -tunnelLength || along > length) return false;
        // Depth is 0 at the nose, reaches 1 at tunnelLength behind it, then stays at 1. With
        // length 4, tunnelLength 2 and maxRadius 1, along 3 gives depth 0.5 and radius 0.5. Along
        // 1 gives 1.5, which is capped to 1, so the radius is 1.
        double normalizedDepth = Math.min(1.0, (length - along) / tunnelLength);
        double radius = maxRadius * normalizedDepth;
        return relative.lengthSqr() - along * along <= radius * radius;
    }

    /**
     * Breaks blocks in a cone-nosed tube along start-to-end and returns the end actually reached,
     * or start when nothing is carved. Blocks with negative destroy speed, unloaded chunks and the
     * world's height limits bound the tunnel. The caller in onProjectileImpact ignores the
     * returned point.
     */
    private static Vec3 excavateImpact(StoneCannonProjectileEntity projectile, Vec3 start, Vec3 end) {
        // Two gates, the projectile's own flag set by fireAsEntity and the server config toggle
        // below; either returns start with no block touched.
        if (projectile != null && !projectile.allowsTerrainDamage()) return start;
        if (!net.synenor.config.SyneNorConfig.SERVER.terrain(net.synenor.config.SyneNorConfig.SERVER.stoneCannonTerrainDamage)) {
            return start;
        }
        ServerLevel world = (ServerLevel) projectile.level();
        Vec3 travelVector = end.subtract(start);
        // Samples the path every quarter block. A 2.3-block path gives ceil(9.2) = 10 steps and 11
        // samples, counting both ends.
        int steps = Math.max(1, (int) Math.ceil(travelVector.length() * 4.0));
        for (int index = 0; index <= steps; ++index) {
            Vec3 candidate = start.lerp(end, (double) index / steps);
            BlockPos candidatePos = BlockPos.containing(candidate);
            if (!world.hasChunkAt(candidatePos)
                    || !world.isInWorldBounds(candidatePos)
                    || world.getBlockState(candidatePos).getDestroySpeed(world, candidatePos) < 0.0f) {
                // end is pulled back to the previous sample, so the tunnel stops short of the
                // first blocked point. A blocked sample at index 0 collapses end onto start, and
                // the length check below then returns start.
                end = start.lerp(end, (double) Math.max(0, index - 1) / steps);
                break;
            }
        }
        // Only indestructible blocks stop the ray
        net.minecraft.world.phys.BlockHitResult indestructibleBarrier = world.clip(new net.minecraft.world.level.ClipContext(
                start, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, projectile) {
            @Override public net.minecraft.world.phys.shapes.VoxelShape getBlockShape(
                    net.minecraft.world.level.block.state.BlockState state,
                    net.minecraft.world.level.BlockGetter view, BlockPos pos) {
                return state.getDestroySpeed(view, pos) < 0.0f
                        ? net.minecraft.world.phys.shapes.Shapes.block()
                        : net.minecraft.world.phys.shapes.Shapes.empty();
            }
        });
        if (indestructibleBarrier.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            // The 0.9999 keeps end just in front of the barrier's hit point instead of on its
            // face.
            end = start.lerp(indestructibleBarrier.getLocation(), 0.9999);
        }
        // Returns start when clamping left less than 0.001 blocks of travel.
        if (start.distanceToSqr(end) < 1.0e-6) return start;
        // The tube radius grows 0.28 per level, from 0.93 at level 1 to 1.77 at level 4. The
        // tapered rear section is 3.2 times the radius, about 5.66 blocks at level 4.
        double radius = 0.65 + projectile.getChargeLevel() * 0.28;
        double drillLength = radius * 3.2;
        // travelVector was taken before end was clamped, so the axis keeps the original direction.
        Vec3 axis = travelVector.normalize();
        Vec3 dynamicStart = start.subtract(axis.scale(drillLength));
        // The scan box spans the tapered section behind start as well as the path. It is padded by
        // the radius plus 0.9 so every block centre the sweep test can accept gets enumerated.
        AABB dynamicBounds = new AABB(dynamicStart, end).inflate(radius + 0.90);
        int debrisBudget = 0;
        boolean changedSpatialDisplacement = false;
        for (BlockPos pos : BlockPos.betweenClosed(
                (int) Math.floor(dynamicBounds.minX), (int) Math.floor(dynamicBounds.minY),
                (int) Math.floor(dynamicBounds.minZ), (int) Math.ceil(dynamicBounds.maxX),
                (int) Math.ceil(dynamicBounds.maxY), (int) Math.ceil(dynamicBounds.maxZ))) {
            // Block centres are tested against a sweep whose nose is pushed 0.87 past end and
            // whose radius is widened by 0.87. Blocks only partly inside the tube's edge are
            // therefore taken too.
            if (!world.isInWorldBounds(pos) || !world.hasChunkAt(pos)
                    || !insideDrillSweep(Vec3.atCenterOf(pos), start, end.add(axis.scale(0.87)),
                    radius + 0.87, drillLength)) continue;
            BlockState state = world.getBlockState(pos);
            if (state.getDestroySpeed(world, pos) < 0.0f) continue;
            // Any displacement record here is removed before the air check, so records on air
            // cells inside the tunnel are cleared as well.
            DisplacedBlockRecord displaced = SpatialDisplacementManager.getActiveRecord(world.dimension(), pos);
            if (displaced != null) {
                SpatialDisplacementManager.removeActiveRecord(world.dimension(), pos);
                changedSpatialDisplacement = true;
            }
            if (state.isAir()) continue;
            // Breaks the block without drops, crediting the projectile's owner.
            world.destroyBlock(pos, false, projectile.getOwner(), 0);
            // The post-increment lets only the first six broken blocks emit debris particles.
            // Later blocks break without particles, which caps the particle count per impact.
            if (debrisBudget++ < 6) {
                world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 2, 0.2, 0.2, 0.2, 0.06);
            }
        }
        // The persistent displacement state is marked dirty once after the loop, and only if some
        // record was removed.
        if (changedSpatialDisplacement) {
            net.synenor.spatial.DisplacementPersistentState.getServerState(world).setDirty();
        }
        return end;
    }

    /**
     * Ramps the accompanying charge cue while keeping stone resonance as the identity layer.
     *
     * @param ticks hold duration in server ticks
     * @return attenuated, bounded playback volume
     */
    public static float chargeStoneVolume(int ticks) {
        // Rises linearly from 0.28 at tick 0 to 0.42 at tick 80 and stays there. 40 ticks gives
        // 0.28 + 0.14 * 0.5 = 0.35, and negative ticks clamp to 0.28.
        return 0.28f + 0.14f * Math.clamp(ticks / 80.0f, 0.0f, 1.0f);
    }

    /**
     * chargeTicks drives the one-off and periodic cues, and level drives particle speed, sparks,
     * threshold pitch and shake strength. The cues keyed to exact tick values play only when the
     * caller passes that exact tick.
     */
    public static void tickCharge(ServerPlayer player, int chargeTicks, int level) {
        ServerLevel sw = player.level();
        Vec3 look = player.getViewVector(1.0f);
        // The focus point sits two blocks ahead of the eyes and 0.22 lower. Ground particles are
        // aimed at it and sparks appear there.
        Vec3 focusPos = player.getEyePosition().add(look.scale(2.0)).add(0, -0.22, 0); // Absorption point before the barrel

        if (chargeTicks == 0) {
            // Initial spin/lock-on effect
            sw.playSound(null, player.blockPosition(), SoundEvents.HEAVY_CORE_PLACE, SoundSource.PLAYERS, 1.1f, 0.75f);
            sw.playSound(null, player.blockPosition(), SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, 1.0f, 0.65f);
            sw.playSound(null, player.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.55f, 1.6f); // Subtle mechanical initialization cue
        }

        // Staggered mechanical spin-up sounds
        if (chargeTicks == 3) {
            sw.playSound(null, player.blockPosition(), SoundEvents.BASALT_PLACE, SoundSource.PLAYERS, 0.95f, 1.25f);
            sw.playSound(null, player.blockPosition(), SoundEvents.DEEPSLATE_PLACE, SoundSource.PLAYERS, 0.9f, 1.15f);
        } else if (chargeTicks == 6) {
            sw.playSound(null, player.blockPosition(), SoundEvents.STONE_PLACE, SoundSource.PLAYERS, 0.95f, 1.35f);
            sw.playSound(null, player.blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.45f, 1.7f);
        } else if (chargeTicks == 10) {
            sw.playSound(null, player.blockPosition(), SoundEvents.HEAVY_CORE_STEP, SoundSource.PLAYERS, 1.0f, 1.3f);
            sw.playSound(null, player.blockPosition(), SoundEvents.BASALT_BREAK, SoundSource.PLAYERS, 0.85f, 1.4f);
        }
        
        // Fires at ticks 0, 12, 24 and so on. The hum's pitch is 0.65 + 0.008 * min(ticks, 80), so
        // tick 48 plays at 1.034 and every tick past 80 stays at 1.29. The basalt layer ends after
        // tick 48, the last multiple of 12 below 50.
        if (chargeTicks >= 0 && chargeTicks % 12 == 0) {
            // Charging tension hum ramp sound
            sw.playSound(null, player.blockPosition(), SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS, chargeStoneVolume(chargeTicks), 0.65f + (Math.min(chargeTicks, 80) * 0.008f));
            if (chargeTicks < 50) {
                sw.playSound(null, player.blockPosition(), SoundEvents.BASALT_HIT, SoundSource.PLAYERS, 0.28f, 0.8f + chargeTicks * 0.006f);
            }
        }

        // 2. Ground particles being pulled and spinning around the player
        if (chargeTicks % 2 == 0) {
            // Three samples per even tick, each at a random angle on a ring 3.5 to 8.5 blocks from
            // the player.
            for (int i = 0; i < 3; i++) {
                double groundR = 3.5 + sw.getRandom().nextDouble() * 5.0;
                double groundAng = sw.getRandom().nextDouble() * Math.PI * 2.0;
                double gx = player.getX() + Math.cos(groundAng) * groundR;
                double gz = player.getZ() + Math.sin(groundAng) * groundR;
                double gy = player.getY() + 0.1;

                BlockPos gPos = BlockPos.containing(gx, gy, gz);
                // The block under the sample gives the particle texture. Stone is used when that
                // block is air, so a particle is always sent.
                BlockState gState = sw.getBlockState(gPos.below());
                if (gState.isAir()) gState = Blocks.STONE.defaultBlockState();

                // Circle inward toward the spinning cannon focus point
                Vec3 toFocus = focusPos.subtract(gx, gy, gz).normalize().scale(0.45 + level * 0.12);
                for (int p = 0; p < 2; p++)
                    sw.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, gState),
                            gx, gy, gz, 0, toFocus.x, toFocus.y, toFocus.z, 0.15);
            }
        }

        // Electric Tesla Sparks for Overcharge level 3-4
        if (level >= 3 && chargeTicks % 2 == 0) {
            sw.sendParticles(ParticleTypes.ELECTRIC_SPARK, focusPos.x, focusPos.y, focusPos.z, 3, 0.15, 0.15, 0.15, 0.05);
        }

        // 3. Level threshold developments
        if (chargeTicks == 25 || chargeTicks == 50 || chargeTicks == 80) {
            // These tick values match calculateChargeLevel's thresholds, so the chime plays as
            // each new level is reached. Its pitch uses the passed level, giving 1.3 at level 3.
            sw.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.65f, 0.85f + level * 0.15f);
        }

        // 4. Charging camera shake, stronger at higher charge levels
        if (chargeTicks % 4 == 0) {
            // Every fourth tick, trauma runs from 0.09 at level 1 to 0.24 at level 4. The payload
            // goes only to this player.
            float trauma = (float) (0.04 + level * 0.05);
            var shake = new net.synenor.network.CinematicFxPayload(
                    net.synenor.network.CinematicFxPayload.EVENT_TRAUMA_SHAKE, player.getX(), player.getY(), player.getZ(), trauma, 4
            );
            net.synenor.platform.Services.NETWORK.sendToPlayer(player, shake);
        }
    }

    public static void fire(ServerPlayer player, int chargeTicks) {
        // The level is derived here from the raw ticks, independently of the level tickCharge
        // received.
        int level = calculateChargeLevel(chargeTicks);
        double speed = calculateSpeed(level);
        ServerLevel sw = player.level();
        Vec3 look = player.getViewVector(1.0f);
        
        // Spawn center axis of the cannon bore
        Vec3 spawnPos = player.getEyePosition().add(look.scale(1.5));

        // The projectile carries the level, which onProjectileImpact later reads for damage, blast
        // radius and tunnel length.
        StoneCannonProjectileEntity cannon = new StoneCannonProjectileEntity(player.level(), player, level);
        cannon.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        cannon.setDeltaMovement(look.scale(speed));
        player.level().addFreshEntity(cannon);

        // Backward recoil push on the shooter
        double recoil = calculateRecoil(level);
        // The horizontal push is the full recoil against the look direction, and the vertical push
        // gets 40% of it plus a fixed 0.12 lift. At level 4, looking level pushes 1.65 back and
        // 0.12 up. Looking straight down pushes 0.66 + 0.12 = 0.78 up.
        player.push(-look.x * recoil, -look.y * recoil * 0.4 + 0.12, -look.z * recoil);
        // Player movement is client-driven, so the push only reaches the player once the velocity
        // is flagged for sync.
        player.syncVelocity = true;

        // Muzzle energy flash and smoke layered volume
        sw.sendParticles(ParticleTypes.SONIC_BOOM, spawnPos.x, spawnPos.y, spawnPos.z, 1, 0, 0, 0, 0);
        sw.sendParticles(net.minecraft.core.particles.ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), spawnPos.x, spawnPos.y, spawnPos.z, 2, 0.1, 0.1, 0.1, 0.0);
        sw.sendParticles(ParticleTypes.SWEEP_ATTACK, spawnPos.x, spawnPos.y, spawnPos.z, 3, 0.2, 0.2, 0.2, 0.05);

        // Loud launch cues layered with heavy mace impacts
        sw.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.15f, 1.4f);
        sw.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 0.85f, 0.8f);
        sw.playSound(null, player.getX(), player.getY(), player.getZ(), net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.65f, 1.4f);

        player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("message.synenor.cannon_fired"));
    }

    public static void onProjectileImpact(StoneCannonProjectileEntity projectile, HitResult hit) {
        int level = projectile.getChargeLevel();
        Vec3 hitPos = hit.getLocation();
        ServerLevel sw = (ServerLevel) projectile.level();
        // Uses the velocity at impact rather than the launch direction.
        Vec3 direction = projectile.getDeltaMovement().normalize();
        // Block hits use the struck face's outward normal, and entity hits use the reverse of the
        // travel direction.
        Vec3 surfaceNormal = hit instanceof net.minecraft.world.phys.BlockHitResult blockHit
                ? blockHit.getDirection().getUnitVec3()
                : direction.reverse();
        var pressure = new net.synenor.network.CannonPressurePayload(hitPos, direction, level, surfaceNormal);
        // Clients within 96 blocks get the pressure payload before any block is removed.
        net.synenor.platform.Services.NETWORK.sendToNearby(sw, hitPos, 96.0, pressure);
        // The tunnel reaches 3 + 1.5 * level blocks past the hit point, so 4.5 at level 1 and 9 at
        // level 4.
        excavateImpact(projectile, hitPos, hitPos.add(direction.scale(3.0 + level * 1.5)));

        // Direct impact damage (65/120/185/260 based on level, doubled against mobs)
        if (hit instanceof net.minecraft.world.phys.EntityHitResult entityHit && entityHit.getEntity() instanceof LivingEntity victim) {
            // The owner is never hit directly, and damage applies only when markHit accepts the
            // victim. The splash loop below uses the same markHit gate.
            if (victim != projectile.getOwner() && projectile.markHit(victim)) {
                // Mobs take double, so a level 2 hit deals 240 to a mob before the config
                // multiplier.
                float dmg = calculateDirectDamage(level)
                        * ((victim instanceof net.minecraft.world.entity.Mob) ? 2.0f : 1.0f);
                SpellDamage.hurt(victim, sw.damageSources().fallingBlock(projectile.getOwner()),
                        dmg * net.synenor.config.SyneNorConfig.skillDamageMultiplier(net.synenor.item.SyneNorItem.MODE_STONE_CANNON, level));
            }
        }

        // Blast radius is 25% wider than the crater radius for the charge level
        double blastRadius = calculateCraterRadius(level) * 1.25;
        // A cube of half-width blastRadius around the hit. Both splash passes then limit it to a
        // sphere by distance.
        AABB aoeBox = new AABB(hitPos.x - blastRadius, hitPos.y - blastRadius, hitPos.z - blastRadius,
                hitPos.x + blastRadius, hitPos.y + blastRadius, hitPos.z + blastRadius);
        // Gives hurtExtras a per-victim amount: zero outside the sphere, otherwise twice the
        // falloff value times the config multiplier, for every victim regardless of type.
        SpellDamage.hurtExtras(sw, aoeBox, sw.damageSources().fallingBlock(projectile.getOwner()),
                victim -> victim.position().distanceTo(hitPos) <= blastRadius
                        ? 2.0 * Math.max(30.0, (1.0 - victim.position().distanceTo(hitPos) / blastRadius)
                                * (calculateDirectDamage(level) * 0.75) + 30.0)
                                * net.synenor.config.SyneNorConfig.skillDamageMultiplier(net.synenor.item.SyneNorItem.MODE_STONE_CANNON, level)
                        : 0.0);

        // Takes living, non-owner entities in the cube. The sphere check, SpellDamage.affects and
        // markHit narrow them further.
        for (LivingEntity e : sw.getEntitiesOfClass(LivingEntity.class, aoeBox, ent -> ent != projectile.getOwner() && ent.isAlive())) {
            double dist = e.position().distanceTo(hitPos);
            if (dist <= blastRadius && SpellDamage.affects(e, projectile.getOwner())
                    && projectile.markHit(e)) {
                // Smooth falloff damage calculation
                float splashDmg = (float) Math.max(30.0, (1.0 - (dist / blastRadius)) * (calculateDirectDamage(level) * 0.75) + 30.0);
                float finalDmg = splashDmg * (e instanceof net.minecraft.world.entity.Mob ? 2.0f : 1.0f);
                SpellDamage.hurt(e, sw.damageSources().fallingBlock(projectile.getOwner()),
                        finalDmg * net.synenor.config.SyneNorConfig.skillDamageMultiplier(net.synenor.item.SyneNorItem.MODE_STONE_CANNON, level));
                
                // Explosion force vector blast outward + heavy vertical blast upward
                Vec3 blastDir = e.position().subtract(hitPos);
                // Replaces the victim's velocity instead of adding to it: 1.8 outward plus 0.65
                // up. Within 0.01 of the centre there is no outward direction, so the victim goes
                // straight up at 1.2.
                Vec3 push = blastDir.length() > 0.01 ? blastDir.normalize().scale(1.8).add(0, 0.65, 0) : new Vec3(0, 1.2, 0);
                e.setDeltaMovement(push);
                e.syncVelocity = true;
            }
        }

        // Massive targeted crater & apocalypse impact effects
        var impactPayload = new net.synenor.network.ImpactFxPayload(hitPos.x, hitPos.y, hitPos.z, net.synenor.network.ImpactFxPayload.TYPE_SEISMIC_SLAM, 12, (float) Math.max(1.0, level * 0.8));
        // Trauma is 0.65 plus 0.12 per level, capped at 1.0. Level 3 works out to 1.01, so levels
        // 3 and 4 both sit at the cap.
        var traumaShake = new net.synenor.network.CinematicFxPayload(
                net.synenor.network.CinematicFxPayload.EVENT_TRAUMA_SHAKE, hitPos.x, hitPos.y, hitPos.z, Math.min(1.0f, 0.65f + level * 0.12f), 16
        );
        var fovPunch = new net.synenor.network.CinematicFxPayload(
                net.synenor.network.CinematicFxPayload.EVENT_FOV_PUNCH, hitPos.x, hitPos.y, hitPos.z, 0.88f, 6
        );

        // All three payloads reach clients within the same 96-block radius as the pressure
        // payload.
        net.synenor.platform.Services.NETWORK.sendToNearby(sw, hitPos, 96.0, impactPayload);
        net.synenor.platform.Services.NETWORK.sendToNearby(sw, hitPos, 96.0, traumaShake);
        net.synenor.platform.Services.NETWORK.sendToNearby(sw, hitPos, 96.0, fovPunch);

        // Colossal ground shockwave explosions on server level
        sw.sendParticles(ParticleTypes.EXPLOSION_EMITTER, hitPos.x, hitPos.y, hitPos.z, 4, 1.0, 1.0, 1.0, 0);
        sw.sendParticles(ParticleTypes.SONIC_BOOM, hitPos.x, hitPos.y, hitPos.z, 2, 0.2, 0.2, 0.2, 0);
        sw.sendParticles(ParticleTypes.SWEEP_ATTACK, hitPos.x, hitPos.y, hitPos.z, 8, 1.2, 0.8, 1.2, 0.1);

        sw.playSound(null, hitPos.x, hitPos.y, hitPos.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.4f, 0.6f);
        sw.playSound(null, hitPos.x, hitPos.y, hitPos.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.7f, 1.2f);
        sw.playSound(null, hitPos.x, hitPos.y, hitPos.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 0.85f, 0.8f);
    }

    /**
     * Server-side entry point for non-player casters that fire the Stone Cannon.
     *
     * Spawns a projectile aimed at the given position without a charging
     * phase, using the given charge level clamped to 1..4.
     *
     * @param sw            server level
     * @param caster        the entity acting as shooter
     * @param targetPos     world position to fire toward
     * @param chargeLevel   charge level to use, clamped to 1..4
     * @param allowDamage   whether the projectile may damage terrain
     * @return true if a projectile was spawned
     */
    public static boolean fireAsEntity(ServerLevel sw, LivingEntity caster,
                                       Vec3 targetPos, int chargeLevel, boolean allowDamage) {
        // Returns false without spawning when any required argument is null.
        if (sw == null || caster == null || targetPos == null) return false;
        // Out-of-range levels such as 0 or 9 become 1 or 4 before the lookups.
        int level = Math.max(1, Math.min(4, chargeLevel));
        double speed = calculateSpeed(level);
        Vec3 eye = caster.getEyePosition();
        Vec3 delta = targetPos.subtract(eye);
        // A target within 0.01 blocks of the eyes gives no usable direction, so the caster's look
        // angle is used instead.
        Vec3 dir = delta.lengthSqr() < 0.0001 ? caster.getLookAngle().normalize() : delta.normalize();
        Vec3 spawnPos = eye.add(dir.scale(1.5));

        StoneCannonProjectileEntity cannon = new StoneCannonProjectileEntity(sw, caster, level);
        // Set before spawning. excavateImpact reads it through allowsTerrainDamage and carves
        // nothing when it is false.
        cannon.setAllowTerrainDamage(allowDamage);
        cannon.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        cannon.setDeltaMovement(dir.scale(speed));
        sw.addFreshEntity(cannon);

        // Half the player recoil, with 30% of it vertical plus a 0.08 lift. Level 2 pushes 0.375
        // backward.
        double recoil = calculateRecoil(level) * 0.5;
        caster.push(-dir.x * recoil, -dir.y * recoil * 0.3 + 0.08, -dir.z * recoil);

        sw.sendParticles(ParticleTypes.SONIC_BOOM, spawnPos.x, spawnPos.y, spawnPos.z, 1, 0, 0, 0, 0);
        sw.sendParticles(ParticleTypes.SWEEP_ATTACK, spawnPos.x, spawnPos.y, spawnPos.z, 3, 0.2, 0.2, 0.2, 0.05);
        sw.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0f, 1.4f);
        // Returns true whenever all three arguments were non-null.
        return true;
    }
}
