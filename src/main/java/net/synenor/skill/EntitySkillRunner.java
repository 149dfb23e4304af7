/*
 * Runs wand skills for casters that are entities rather than players, on the server side. `cast`
 * dispatches on the skill: instant skills hand straight off to a manager and report its result,
 * while channeled skills build a task object and register it in a static map keyed by the caster's
 * UUID, so each caster has at most one. `tick` has to be called once per server tick for each
 * level. It advances every task that belongs to that level and drops any task whose own `tick`
 * returns false. Each task keeps its own phase clock, damages entities through SpellDamage,
 * optionally carves terrain under a per-tick time budget, and sends effect payloads to clients
 * within 256 blocks whenever its stage changes.
 */
package net.synenor.skill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.synenor.api.CastOptions;
import net.synenor.api.SyneNorSkill;
import net.synenor.config.SyneNorConfig;
import net.synenor.network.AtomicFxPayload;
import net.synenor.network.BlueRedPayload;
import net.synenor.network.CinematicFxPayload;
import net.synenor.network.FugaFxPayload;
import net.synenor.network.SilentGatePayload;
import net.synenor.network.SwordRainPayload;
import net.synenor.platform.Services;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Runs wand skills for non-player casters. Instant skills delegate to their managers; channeled
 * skills run as server-side {@link ChanneledTask}s, driven by {@link #tick}, that broadcast their
 * effect payloads to nearby clients.
 */
public final class EntitySkillRunner {
    /**
     * Keyed by caster UUID, so a second channeled cast by the same caster is refused rather than
     * stacked. Insertion order makes `tick` advance tasks in the order their casts began.
     */
    private static final Map<UUID, ChanneledTask> ACTIVE = new LinkedHashMap<>();

    /**
     * Static holder only; never instantiated.
     */
    private EntitySkillRunner() {
    }

    /** True while this caster has a live channeled task running. */
    public static boolean isCasting(UUID casterId) {
        // A null id is treated as "not casting" rather than being looked up.
        return casterId != null && ACTIVE.containsKey(casterId);
    }

    /** Cancel this caster's live task and send its cancel effects. */
    public static boolean cancel(UUID casterId) {
        if (casterId == null) {
            return false;
        }
        // The task is removed before it is cancelled, so it can never be ticked again after
        // sending its stop effect.
        ChanneledTask t = ACTIVE.remove(casterId);
        if (t == null) {
            return false;
        }
        // Cancel effects go to the level the task was created in, as reported by the task itself,
        // not to any level the caller might hold.
        t.cancel(t.world());
        return true;
    }

    /** Forget every caster's live task without sending per-caster cancel effects. */
    public static void clearAllTasks() {
        // No task's `cancel` runs here, so no stop payload is sent for any of the dropped casts.
        ACTIVE.clear();
    }

    /** Drive running channels. Call once per server tick. */
    public static void tick(ServerLevel world) {
        // Cheap exit on the common tick where nothing is channeling.
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Iterates with an explicit iterator so finished tasks can be removed mid-loop without a
        // concurrent modification error.
        Iterator<ChanneledTask> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            ChanneledTask t = it.next();
            // Tasks from other levels are skipped here and advance only when `tick` is called with
            // their own level. A level that is never ticked keeps its tasks frozen.
            if (t.world() != world) {
                continue;
            }
            // A false return means the task has finished and has already sent whatever final
            // effect it sends, so the runner only has to forget it.
            if (!t.tick(world, world.getGameTime())) {
                it.remove();
            }
        }
    }

    /**
     * Returns whether the cast started. Instant skills return their manager's result, or always
     * true for SINGULARITY and EARTH_DRILL. Channeled skills return false when the caster already
     * has a live task, and SPATIAL_PATH always returns false. The switch covers every enum
     * constant, so a new skill must get a case here.
     */
    public static boolean cast(ServerLevel world, LivingEntity caster, SyneNorSkill skill, Vec3 spot,
                               LivingEntity targetEntity, CastOptions options) {
        return switch (skill) {
            // Detonation radius by charge level.
            case SINGULARITY -> {
                // Worked mapping: charge 3 or 4 gives 14 blocks, charge 2 gives 9, and any other
                // value (0, 1, 5 or negative) falls to the 5-block default.
                int chargeLevel = options.chargeLevel();
                double radius = switch (chargeLevel) {
                    case 3, 4 -> 14.0;
                    case 2 -> 9.0;
                    default -> 5.0;
                };
                // BlockPos.containing floors each coordinate of the spot, so a spot at x = -0.5
                // lands in block -1.
                ShockwaveSlicer.queueCalamityDetonationAsEntity(
                        world, BlockPos.containing(spot), radius, caster, options.allowTerrainDamage());
                yield true;
            }
            case EARTH_DRILL -> {
                // Drilling and the managers below receive the floored block or raw spot as each
                // API needs; charge level and terrain permission pass through unchanged.
                RatioCollapseManager.launchAsEntity(world, caster, BlockPos.containing(spot),
                        options.chargeLevel(), options.allowTerrainDamage());
                yield true;
            }
            case SUPERNOVA -> SupernovaManager.castAsEntity(world, caster, BlockPos.containing(spot),
                    options.allowTerrainDamage());
            case STONE_CANNON -> StoneCannonManager.fireAsEntity(world, caster, spot,
                    options.chargeLevel(), options.allowTerrainDamage());
            case BLOCK_DOMINION -> BlockDominionManager.castAsEntity(world, caster, spot,
                    options.subAction(), options.allowTerrainDamage());
            // Atomic ignores the aimed spot; the task centres on the caster's own position.
            case ATOMIC -> startChanneled(caster,
                    () -> new EntityAtomicTask(world, caster, options.allowTerrainDamage()));
            case SPATIAL_PATH -> false; // not castable by entities
            // Fuga, gate and sword rain receive the aimed spot; the last two also receive the
            // optional target entity.
            case FUGA -> startChanneled(caster,
                    () -> new EntityFugaTask(world, caster, spot, options.allowTerrainDamage()));
            case SILENT_GATE -> startChanneled(caster,
                    () -> new EntitySilentGateTask(world, caster, spot, targetEntity,
                            options.allowTerrainDamage()));
            case SWORD_RAIN -> startChanneled(caster,
                    () -> new EntitySwordRainTask(world, caster, spot, targetEntity,
                            options.allowTerrainDamage()));
            // PURPLE picks one of several channeled variants from the sub-action.
            case PURPLE -> startPurple(world, caster, spot, options);
        };
    }

    /**
     * Refuses rather than replaces: an existing task for this caster keeps running and the new
     * task is not built, so it sends no start effect.
     */
    private static boolean startChanneled(LivingEntity caster, Supplier<ChanneledTask> task) {
        if (ACTIVE.containsKey(caster.getUUID())) {
            return false; // already channeling
        }
        // The new task first advances on the next `tick` call for its level.
        ACTIVE.put(caster.getUUID(), task.get());
        return true;
    }

    private static boolean startPurple(ServerLevel world, LivingEntity caster, Vec3 spot, CastOptions options) {
        // Sub-action 1 is red, 2 the nuke, 3 the small purple, 4 blue, and every other value,
        // including 0 and negatives, the purple shot.
        return switch (options.subAction()) {
            case 1 -> startChanneled(caster,
                    () -> new EntityRedTask(world, caster, spot, options.allowTerrainDamage()));
            case 2 -> startChanneled(caster,
                    () -> new EntityPurpleNukeTask(world, caster, spot, options.allowTerrainDamage()));
            case 3 -> startChanneled(caster,
                    () -> new EntitySmallPurpleTask(world, caster, spot, options.allowTerrainDamage()));
            case 4 -> startChanneled(caster,
                    () -> new EntityBlueTask(world, caster, spot, options.allowTerrainDamage()));
            default -> startChanneled(caster,
                    () -> new EntityPurpleShotTask(world, caster, spot, options.allowTerrainDamage()));
        };
    }

    /** Yaw in degrees pointing from {@code from} toward {@code to}; {@code fallback} when the
     *  horizontal offset is degenerate. */
    private static float yawTowards(Vec3 from, Vec3 to, float fallback) {
        // Only the horizontal offset matters; height difference is ignored.
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // The squared-distance threshold of 1.0e-4 means anything under 0.01 blocks apart
        // horizontally counts as degenerate, which avoids an arbitrary atan2(0, 0) angle.
        if (dx * dx + dz * dz < 1.0e-4) {
            return fallback;
        }
        // Uses the Minecraft yaw convention, where 0 faces +Z. Example: a target one block toward
        // +X gives atan2(-1, 0) = -90 degrees, and one block toward -Z gives 180.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    // ── Task plumbing ──

    private interface ChanneledTask {
        /**
         * Level the task was created in; the runner uses it to filter ticks and to send cancel
         * effects.
         */
        ServerLevel world();

        /**
         * Called once per tick of the task's level with that level's game time; returning false
         * tells the runner to remove the task.
         */
        boolean tick(ServerLevel world, long now);

        /**
         * Sends the task's stop effect; the runner has already removed the task when this is
         * called from `cancel`.
         */
        void cancel(ServerLevel world);
    }

    /**
     * Atomic cast: a 380-tick charge holding the caster still, then a shockwave and beam that
     * damage entities, pressure waves that hit mobs near the ground, and an optional crater; the
     * cast ends at age 834.
     */
    private static final class EntityAtomicTask implements ChanneledTask {
        final ServerLevel world;
        final LivingEntity caster;
        final boolean allowTerrain;
        /**
         * Rewritten once at arming so that arming falls exactly 380 ticks after it; from then on
         * the cast clock comes from AtomicSequence.castAge.
         */
        long started;
        /**
         * Stays -1 until arming, so every payload sent before release carries -1.
         */
        long releasedAt = -1;
        /**
         * Follows the caster every tick of the charge, then stays fixed once armed.
         */
        Vec3 center;
        boolean armed;
        boolean exploded;
        // The terrain crater the blast opens beneath the cast site.
        AtomicCrater crater;
        /**
         * Entity UUIDs and part identities already damaged by the beam; each is hurt at most once
         * per cast.
         */
        final Set<UUID> struck = new HashSet<>();
        /**
         * Per-mob cast age of the last pressure-wave hit, used as a 10-tick cooldown.
         */
        final Map<UUID, Long> pressureHits = new HashMap<>();

        EntityAtomicTask(ServerLevel world, LivingEntity caster, boolean allowTerrain) {
            this.world = world;
            this.caster = caster;
            this.allowTerrain = allowTerrain;
            this.started = world.getGameTime();
            // Initial centre for the stage 0 payload; the charge loop moves it with the caster.
            this.center = caster.position();
            // The start payload is sent from the constructor, before the runner has accepted the
            // task.
            broadcast(AtomicFxPayload.CHARGE);
        }

        @Override
        public ServerLevel world() {
            return world;
        }

        // stage: 0 start, 1 armed, 2 explode, 3 stop, 4 release
        private void broadcast(int stage) {
            // Every stage sends the current started and releasedAt values, so payloads reflect the
            // timeline as it stands at that moment.
            Services.NETWORK.sendToNearby(world, center, 256.0,
                    new AtomicFxPayload(caster.getId(), started, center.x, center.y,
                            center.z, stage, releasedAt));
        }

        @Override
        public void cancel(ServerLevel world) {
            // Cancelling sends the same stop stage used when the cast ends normally.
            broadcast(AtomicFxPayload.CANCEL);
        }

        @Override
        public boolean tick(ServerLevel world, long now) {
            // The caster must stay alive and in this world until the detonation; after it the
            // expanding front may outlive them.
            if (!exploded && (!caster.isAlive() || caster.level() != world)) {
                broadcast(AtomicFxPayload.CANCEL);
                return false;
            }
            if (!armed) {
                // Re-reading the position each charge tick puts the blast where the caster finally
                // stands, not where the cast began.
                center = caster.position();
                // Hold still during the charge.
                caster.setDeltaMovement(Vec3.ZERO);
                caster.fallDistance = 0;
                // Arming happens on the first tick at least 380 ticks after start.
                if (now - started >= AtomicSequence.CHARGE_TICKS) {
                    armed = true;
                    // Anchors the timeline as if arming were exactly on time. Example: started
                    // 1000 and the arming tick arrives at 1383, so started becomes 1003.
                    started = now - AtomicSequence.CHARGE_TICKS;
                    // Crater beneath the cast site; radius 0 when terrain damage is off.
                    int r = allowTerrain
                            && SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.atomicTerrainDamage)
                            ? AtomicCrater.terrainRadius(SyneNorConfig.SERVER.atomicTerrainRadius) : 0;
                    // The crater is centred one block below the block containing the caster's
                    // final position.
                    crater = new AtomicCrater(BlockPos.containing(center).below(), r);
                    // The arm payload is sent before releasedAt is computed, so it still carries
                    // -1; the release payload sent right after carries the new value.
                    broadcast(AtomicFxPayload.ARMED);
                    releasedAt = AtomicSequence.releaseTime(now, started);
                    broadcast(AtomicFxPayload.RELEASE);
                }
                return true;
            }
            // From here on, time is the AtomicSequence cast age, truncated to whole ticks.
            long age = (long) AtomicSequence.castAge(now, started, releasedAt);
            if (age >= AtomicSequence.END) {
                broadcast(AtomicFxPayload.CANCEL);
                return false;
            }
            // Keep the caster still until the detonation.
            if (!exploded && caster.isAlive() && caster.level() == world) {
                // Re-checks life and level because this block also runs after arming, when the
                // alive check at the top no longer guards it once exploded.
                caster.setDeltaMovement(Vec3.ZERO);
                caster.fallDistance = 0;
            }
            // Detonation at age 414 sets exploded, after which the caster's death or a level
            // change no longer ends the cast.
            if (!exploded && age >= AtomicSequence.DETONATION) {
                exploded = true;
                broadcast(AtomicFxPayload.BURST);
            }
            if (exploded) {
                // The query box is a square of shock radius around the centre, from 14 blocks
                // below it up to 1024 above.
                float shock = AtomicSequence.shockRadius(age);
                AABB box = new AABB(center.x - shock, center.y - 14, center.z - shock,
                        center.x + shock, center.y + AtomicSequence.BEAM_HEIGHT, center.z + shock);
                // The filter also requires a positive beam radius, so no entity is collected
                // before the beam opens. Creative and spectator players and the caster are
                // excluded.
                for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, box,
                        e -> AtomicSequence.beamRadius(age) > 0.0F && !SpellDamage.isCaster(e, caster)
                                && e.isAlive()
                                && !(e instanceof Player p && (p.isCreative() || p.isSpectator())))) {
                    // Horizontal distance only, so the beam is a vertical column and height does
                    // not reduce damage.
                    double d = Math.hypot(e.getX() - center.x, e.getZ() - center.z);
                    float dmg = AtomicManager.damage(d);
                    // Hits when the entity is inside the beam radius, the damage at its distance
                    // is positive, and it has not been struck. An entity whose hurt call returns
                    // false is not recorded and is tried again next tick.
                    if (!(d > AtomicSequence.beamRadius(age)) && !(dmg <= 0.0F)
                            && !struck.contains(e.getUUID())
                            && SpellDamage.hurt(e, world.damageSources().indirectMagic(caster, caster), dmg)) {
                        struck.add(e.getUUID());
                        // Knockback shrinks linearly with distance: at d = 49 the scale is 1.8 ×
                        // 0.5 = 0.9.
                        Vec3 push = e.position().subtract(center).normalize().scale(1.8
                                * (1.0 - d / AtomicSequence.MAX_RADIUS));
                        // Upward lift is 0.4 of the push length, capped at 0.8.
                        e.push(push.x, Math.min(0.8, push.length() * 0.4), push.z);
                        // Marks the changed velocity to be sent to clients.
                        e.syncVelocity = true;
                    }
                }
                // Dragon / wither parts, struck once per cast.
                for (Entity part : SpellDamage.extraTargets(world, box)) {
                    double d = Math.hypot(part.getX() - center.x, part.getZ() - center.z);
                    // Parts are keyed by SpellDamage.identity in the same struck set, so each part
                    // is hit once, independent of its parent entity.
                    UUID id = SpellDamage.identity(part);
                    // Unlike living entities, parts are not checked for positive damage before
                    // hurt is called.
                    if (!(d > AtomicSequence.beamRadius(age)) && !struck.contains(id)
                            && SpellDamage.hurt(part, world.damageSources().indirectMagic(caster, caster),
                            AtomicManager.damage(d))) {
                        struck.add(id);
                    }
                }
                // Pressure waves hit mobs near the ground, each at most once every 10 ticks.
                if (AtomicSequence.pressure(age) > 0.15F
                        && SyneNorConfig.SERVER.atomicShockwaveDamage > 0.0F
                        && SyneNorConfig.SERVER.damageMultiplier > 0.0F) {
                    // The pressure box spans 130 blocks horizontally but only from 2 below to 3
                    // above the centre, so only mobs near the cast's ground level are caught.
                    double reach = 130;
                    AABB front = new AABB(center.x - reach, center.y - 2, center.z - reach,
                            center.x + reach, center.y + 3, center.z + reach);
                    // Queried as Mob, so players and other non-mob living entities never take
                    // pressure damage.
                    for (LivingEntity e : world.getEntitiesOfClass(Mob.class, front,
                            LivingEntity::isAlive)) {
                        // The default of -100 lets a mob's first hit through. Example: last hit at
                        // age 500, so age 505 is skipped (5 < 10) and age 510 may hit again.
                        if (age - pressureHits.getOrDefault(e.getUUID(), -100L) < 10) {
                            continue;
                        }
                        double d = Math.hypot(e.getX() - center.x, e.getZ() - center.z);
                        // Checks up to four wave fronts; the first one crossing the mob's distance
                        // triggers the hit, and the break keeps it to one hit per tick.
                        for (int w = 0; w < 4; w++) {
                            if (AtomicSequence.pressureCrosses(age, w, d)) {
                                // The cooldown is recorded even when hurt returns false, so a
                                // failed hit still waits 10 ticks.
                                pressureHits.put(e.getUUID(), age);
                                if (SpellDamage.hurt(e, world.damageSources().indirectMagic(caster, caster),
                                        SyneNorConfig.SERVER.atomicShockwaveDamage
                                                * SyneNorConfig.SERVER.damageMultiplier)) {
                                    // Outward horizontal push.
                                    Vec3 kb = new Vec3(e.getX() - center.x, 0.0, e.getZ() - center.z)
                                            .normalize().scale(0.45);
                                    e.push(kb.x, 0.12, kb.z);
                                    e.syncVelocity = true;
                                }
                                break;
                            }
                        }
                    }
                }
                // Carve the crater as the beam widens, time-bounded per tick.
                if (allowTerrain && SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.atomicTerrainDamage)
                        && age < AtomicSequence.BEAM_RETRACTION
                        && AtomicSequence.beamRadius(age) > 0.0F && crater != null) {
                    crater.carve(world, 6000,
                            AtomicSequence.beamRadius(age),
                            System.nanoTime() + 8000000L);
                }
            }
            return true;
        }
    }

    /**
     * Fuga cast: charges at the caster's eye, flies toward the target until it reaches it or hits a
     * block, then bursts, damaging (and optionally igniting) entities in reach once each and
     * optionally carving a crater.
     */
    private static final class EntityFugaTask implements ChanneledTask {
        final ServerLevel world;
        final LivingEntity caster;
        final boolean allowTerrain;
        /**
         * Cast start; phaseAt marks when the current phase began and is what most payloads send.
         */
        final long started;
        long phaseAt;
        int phase; // 0 muzzle, 1 flight, 2 burst
        /**
         * Origin is the charge point until the burst, then becomes the impact point; all payloads
         * are centred on it.
         */
        Vec3 origin;
        Vec3 target;
        Vec3 position;
        // Crater at the burst point (only non-null when terrain damage is on).
        FugaCrater crater;
        final Set<UUID> struck = new HashSet<>();

        EntityFugaTask(ServerLevel world, LivingEntity caster, Vec3 aimTarget, boolean allowTerrain) {
            this.world = world;
            this.caster = caster;
            this.allowTerrain = allowTerrain;
            this.started = world.getGameTime();
            this.phaseAt = started;
            // Both origin and the moving position start at the eye.
            this.origin = this.position = caster.getEyePosition();
            Vec3 look = aimTarget.subtract(origin);
            // When the aim point is within about 0.01 blocks of the eye, the look direction stands
            // in for the aim direction.
            look = look.lengthSqr() < 1.0e-4 ? caster.getLookAngle() : look.normalize();
            // Aim points more than 12 blocks away are used as given; nearer ones are replaced by a
            // point FugaSequence derives from the eye and direction.
            this.target = aimTarget.distanceTo(origin) > 12.0 ? aimTarget : FugaSequence.launchTarget(origin, look);
            broadcast(FugaFxPayload.CHARGE);
        }

        @Override
        public ServerLevel world() {
            return world;
        }

        // stage: 0 muzzle, 1 flight, 2 burst, 3 stop, 4 end
        private void broadcast(int stage) {
            // Stop and end stages carry the current game time; the other stages carry the phase
            // start.
            Services.NETWORK.sendToNearby(world, origin, 256.0,
                    new FugaFxPayload(caster.getId(), started, origin.x, origin.y,
                            origin.z, target.x, target.y, target.z, stage,
                            stage == FugaFxPayload.CANCEL || stage == FugaFxPayload.END ? world.getGameTime() : phaseAt));
        }

        @Override
        public void cancel(ServerLevel world) {
            broadcast(FugaFxPayload.CANCEL);
        }

        @Override
        public boolean tick(ServerLevel world, long now) {
            if (phase == 0) {
                if (!caster.isAlive() || caster.level() != world) {
                    // While charging, losing the caster stops the cast; after launch the caster's
                    // fate no longer matters.
                    broadcast(FugaFxPayload.CANCEL);
                    return false;
                }
                caster.setDeltaMovement(Vec3.ZERO);
                caster.fallDistance = 0;
                // Origin follows the eye through the charge, so flight starts from wherever the
                // caster is looking from at launch.
                this.origin = this.position = caster.getEyePosition();
                if (FugaSequence.ready(now, started)) {
                    phase = 1;
                    phaseAt = now;
                    broadcast(FugaFxPayload.FIRE);
                }
                return true;
            }
            if (phase == 1) {
                // Flight stops at the first block hit, at the target, or after 45 ticks.
                long flight = now - phaseAt;
                Vec3 toTarget = target.subtract(origin);
                // The 1.0e-4 floor keeps the scale below from dividing by zero when target and
                // origin coincide.
                double straight = Math.max(1.0e-4, toTarget.length());
                // Distance covered after this tick, capped at the full straight line; next is that
                // far along the line, and the clip tests only the segment from the current
                // position to it.
                double reach = Math.min(straight, FugaSequence.flightDistance(flight + 1));
                Vec3 next = origin.add(toTarget.scale(reach / straight));
                BlockHitResult hit = world.clip(new ClipContext(position, next,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                // Burst on a block hit, on coming within 0.5 blocks of the target, or after 45
                // flight ticks, whichever happens first.
                if (hit.getType() == HitResult.Type.BLOCK || reach >= straight - 0.5
                        || flight >= 45L) {
                    position = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : next;
                    // Moving both origin and target to the impact makes the burst payloads, crater
                    // and damage all centre there.
                    origin = target = position; // the anchor moves to the impact point
                    phase = 2;
                    phaseAt = now;
                    // The crater is set up at the burst point when terrain damage is on.
                    int cr = allowTerrain && SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.fugaTerrainDamage)
                            ? SyneNorConfig.SERVER.fugaTerrainRadius : 0;
                    // A zero configured radius or disabled terrain leaves the crater null, which
                    // skips all terrain work below.
                    crater = cr > 0 ? new FugaCrater(BlockPos.containing(position), cr) : null;
                    broadcast(FugaFxPayload.IMPACT);
                } else {
                    position = next;
                }
                return true;
            }
            // Ticks since the burst.
            long age = now - phaseAt;
            // The cast ends 305 ticks after the burst with the end stage.
            if (age >= FugaSequence.END_TICK) {
                broadcast(FugaFxPayload.END);
                return false;
            }
            // Damage runs every tick from age 80, but the struck set limits each entity to one
            // hit, so entities wandering in later are still hit once.
            if (age >= FugaSequence.ORB_TICKS) {
                // The radius is the configured terrain radius clamped to 12..48: 30 stays 30, 5
                // becomes 12, 100 becomes 48.
                double radius = Math.min(48, Math.max(12, SyneNorConfig.SERVER.fugaTerrainRadius));
                // The box reaches 12 blocks below the burst and 384 above; the loop then keeps
                // only a horizontal circle.
                AABB box = new AABB(position.x - radius, position.y - 12, position.z - radius,
                        position.x + radius, position.y + FugaSequence.COLUMN_HEIGHT, position.z + radius);
                float dmg = SyneNorConfig.SERVER.fugaDamage * SyneNorConfig.SERVER.damageMultiplier;
                // Every entity in reach is hit once per cast.
                for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, box,
                        e -> e.isAlive() && !SpellDamage.isCaster(e, caster)
                                && !(e instanceof Player p && (p.isCreative() || p.isSpectator())))) {
                    if (Math.hypot(e.getX() - position.x, e.getZ() - position.z) > radius) {
                        continue;
                    }
                    // The entity is marked before hurt is called, so a failed hit is never
                    // retried. Fire is set only when hurt returns true and igniting is enabled,
                    // raising burn time to at least 160 ticks without shortening a longer burn.
                    if (struck.add(e.getUUID())
                            && SpellDamage.hurt(e, world.damageSources().indirectMagic(caster, caster), dmg)
                            && SyneNorConfig.SERVER.fugaIgniteEntities) {
                        e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), 160));
                    }
                }
                // Dragon / wither parts, hit once per cast.
                for (Entity part : SpellDamage.extraTargets(world, box)) {
                    if (Math.hypot(part.getX() - position.x, part.getZ() - position.z) > radius) {
                        continue;
                    }
                    UUID id = SpellDamage.identity(part);
                    // Parts are marked in the same set and hurt once, with the same flat damage as
                    // living entities.
                    if (struck.add(id)) {
                        SpellDamage.hurt(part, world.damageSources().indirectMagic(caster, caster), dmg);
                    }
                }
            }
            // Upheave and carve the crater, time-bounded per tick.
            if (allowTerrain && crater != null && SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.fugaTerrainDamage)) {
                // One 8 ms deadline is shared by upheave and carve within a tick, so their
                // combined work is bounded.
                long deadline = System.nanoTime() + 8000000L;
                // Upheave runs for burst ages 8 through 71.
                if (age >= 8 && age < 72L) {
                    crater.upheave(world, 4000, age);
                }
                if (FugaSequence.terrainActive(age)) {
                    crater.carve(world, 6000, deadline, age);
                }
            }
            return true;
        }
    }

    /**
     * Silent gate cast: a 480-tick build holding the caster still, then a volley every 4 ticks that
     * strikes targets around the aim point (or random ground points when there are too few), then
     * an end phase.
     */
    private static final class EntitySilentGateTask implements ChanneledTask {
        final ServerLevel world;
        final LivingEntity caster;
        final boolean allowTerrain;
        final long started;
        /**
         * Mixes the game time at the cast with the caster's UUID bits; it is sent unchanged in
         * every payload.
         */
        final long seed;
        final Vec3 anchor;
        final Vec3 aimCenter;
        /**
         * Faces from the caster's position toward the aim point, falling back to the caster's
         * current yaw when the two nearly coincide.
         */
        final float yaw;
        /**
         * Sky circle count and barrage length are read once at cast, so config changes mid-cast
         * don't alter this cast.
         */
        final int skyCircles;
        final int barrageTicks;
        SilentGateSequence.Phase phase = SilentGateSequence.Phase.BUILD;
        long phaseAt;
        /**
         * Set when the barrage begins; all later ages count from it.
         */
        long commandedAt = -1;
        /**
         * Entity highlighted in payloads; it is dropped and replaced during volleys when it dies
         * or stops being affected.
         */
        LivingEntity featured;

        EntitySilentGateTask(ServerLevel world, LivingEntity caster, Vec3 targetPos,
                             LivingEntity targetEntity, boolean allowTerrain) {
            this.world = world;
            this.caster = caster;
            this.allowTerrain = allowTerrain;
            this.started = world.getGameTime();
            this.phaseAt = started;
            this.anchor = caster.position();
            this.aimCenter = targetPos;
            this.yaw = yawTowards(anchor, targetPos, caster.getYRot());
            this.seed = started * 0x9E3779B97F4A7C15L ^ caster.getUUID().getLeastSignificantBits();
            this.skyCircles = SyneNorConfig.SERVER.gateSkyCircles;
            this.barrageTicks = SyneNorConfig.SERVER.gateBarrageTicks;
            this.featured = targetEntity;
            // The build payload carries empty shot and hit arrays.
            broadcast(phase.ordinal(), new int[0], new double[0]);
        }

        @Override
        public ServerLevel world() {
            return world;
        }

        private void broadcast(int stage, int[] shots, double[] hits) {
            // The stop stage carries the current game time; other stages carry the start of the
            // current phase.
            long t = stage == SilentGatePayload.CANCEL ? world.getGameTime() : phaseAt;
            Services.NETWORK.sendToNearby(world, anchor, 256.0,
                    new SilentGatePayload(caster.getId(), started, t, stage,
                            anchor.x, anchor.y, anchor.z, yaw, seed,
                            skyCircles, barrageTicks, shots, hits,
                            featured == null ? SilentGatePayload.NO_FEATURED : featured.getId()));
        }

        @Override
        public void cancel(ServerLevel world) {
            broadcast(SilentGatePayload.CANCEL, new int[0], new double[0]);
        }

        @Override
        public boolean tick(ServerLevel world, long now) {
            if (phase == SilentGateSequence.Phase.BUILD) {
                if (!caster.isAlive() || caster.level() != world) {
                    broadcast(SilentGatePayload.CANCEL, new int[0], new double[0]);
                    return false;
                }
                caster.setDeltaMovement(Vec3.ZERO);
                caster.fallDistance = 0;
                // The barrage begins on the first tick at least 480 ticks after the cast.
                if (now - started >= SilentGateSequence.BUILD_TICKS) {
                    phase = SilentGateSequence.Phase.BARRAGE;
                    commandedAt = now;
                    phaseAt = now;
                    broadcast(phase.ordinal(), new int[0], new double[0]);
                    // Cinematic cue at the anchor when the barrage starts.
                    Services.NETWORK.sendToNearby(world, anchor, 256.0,
                            new CinematicFxPayload(CinematicFxPayload.EVENT_TRAUMA_SHAKE,
                                    anchor.x, anchor.y, anchor.z, 0.7f, 12));
                }
                return true;
            }
            // Counts from the barrage start and keeps counting through the end phase.
            long age = now - commandedAt;
            if (phase == SilentGateSequence.Phase.BARRAGE) {
                // A volley every 4 ticks after a 12-tick lead-in.
                int beat = (int) age - SilentGateSequence.ACTIVATE_TICKS;
                if (beat >= 0 && beat % 4 == 0) {
                    fireVolley(beat);
                }
                if (age >= SilentGateSequence.ACTIVATE_TICKS + barrageTicks) {
                    phase = SilentGateSequence.Phase.END;
                    phaseAt = now;
                    broadcast(phase.ordinal(), new int[0], new double[0]);
                }
                return true;
            }
            // The task closes without sending a further payload once age reaches the end tick plus
            // 15.
            return age < SilentGateSequence.endTick(barrageTicks)
                    + SilentGateSequence.RETURN_TICKS; // let the end phase finish, then close
        }

        /** One volley: two to four shots; each hits a target near the aim point or, when there are
         *  not enough targets, a random ground point near it. */
        private void fireVolley(int bAge) {
            SyneNorConfig.Server c = SyneNorConfig.SERVER;
            // The search radius is capped at 64 horizontally, and the span reaches 32 blocks above
            // and below the aim point.
            double radius = Math.min(c.gateTargetRadius, 64);
            AABB span = new AABB(aimCenter, aimCenter).inflate(radius, 32, radius);
            List<LivingEntity> candidates = world.getEntitiesOfClass(LivingEntity.class, span,
                    e -> e.isAlive() && !SpellDamage.isCaster(e, caster)
                            && SpellDamage.affects(e, caster));
            // The featured entity is kept across volleys only while alive and still affected by
            // the caster.
            if (featured != null && (!featured.isAlive() || !SpellDamage.affects(featured, caster))) {
                featured = null;
            }
            // A replacement is the first candidate in query order.
            if (featured == null && !candidates.isEmpty()) {
                featured = candidates.get(0);
            }
            // Shot count is the candidate count clamped to 2..4: no candidates gives 2, three
            // gives 3, seven gives 4.
            int shots = Math.min(4, Math.max(2, candidates.size()));
            int[] circles = new int[shots];
            double[] impacts = new double[shots * 3];
            float dmg = c.gateBeamDamage * c.damageMultiplier;
            RandomSource r = world.getRandom();
            for (int i = 0; i < shots; i++) {
                // Spread shots across the sky circles.
                int ring = Math.floorMod(bAge * 7 + i * 19, Math.max(1, skyCircles));
                Vec3 impact;
                if (i < candidates.size()) {
                    // The starting candidate rotates with the beat. Example: three candidates and
                    // bAge 8 picks indices 2, 0, 1. Since shots never exceed the candidate count
                    // when there are at least two, no entity is hit twice in one volley.
                    LivingEntity t = candidates.get((bAge + i) % candidates.size());
                    impact = t.position();
                    SpellDamage.hurt(t, world.damageSources().indirectMagic(caster, caster), dmg);
                } else {
                    // Random ground point 2 to 16 blocks from the aim point.
                    double a = r.nextDouble() * Math.PI * 2;
                    double d = 2 + r.nextDouble() * 14;
                    double gx = aimCenter.x + Math.cos(a) * d;
                    double gz = aimCenter.z + Math.sin(a) * d;
                    // The ground height comes from the motion-blocking heightmap ignoring leaves,
                    // so shots land on the top surface even under trees.
                    int gy = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            Mth.floor(gx), Mth.floor(gz));
                    impact = new Vec3(gx, gy, gz);
                }
                circles[i] = ring;
                impacts[3 * i] = impact.x;
                impacts[3 * i + 1] = impact.y;
                impacts[3 * i + 2] = impact.z;
                // A crater is queued for every impact, including random ground points.
                if (allowTerrain && c.terrain(c.gateTerrainDamage)) {
                    SilentGateManager.queueEntityCrater(world, impact);
                }
            }
            // The volley payload pairs each ring index with three impact coordinates in order x,
            // y, z.
            broadcast(phase.ordinal(), circles, impacts);
        }
    }

    /**
     * Sword rain cast: a 235-tick build holding the caster still, then rain strikes every 5 ticks,
     * a finisher and two flank impacts, and an end phase from age 495 to 535.
     */
    private static final class EntitySwordRainTask implements ChanneledTask {
        final ServerLevel world;
        final LivingEntity caster;
        final boolean allowTerrain;
        final long started;
        final long seed;
        final Vec3 anchor;
        final Vec3 finisher;
        final float yaw;
        final int skySwords;
        /**
         * Target radius is read once at cast, like the sky sword count.
         */
        final double radius;
        SwordRainSequence.Phase phase = SwordRainSequence.Phase.BUILD;
        long phaseAt;
        long commandedAt = -1;
        LivingEntity featured;
        /**
         * One flag per impact makes each fire exactly once even though thresholds are checked with
         * >=.
         */
        boolean finisherStruck;
        boolean flank1Struck;
        boolean flank2Struck;

        EntitySwordRainTask(ServerLevel world, LivingEntity caster, Vec3 targetPos,
                            LivingEntity targetEntity, boolean allowTerrain) {
            this.world = world;
            this.caster = caster;
            this.allowTerrain = allowTerrain;
            this.started = world.getGameTime();
            this.phaseAt = started;
            this.anchor = caster.position();
            this.yaw = yawTowards(anchor, targetPos, caster.getYRot());
            this.seed = started * 0x9E3779B97F4A7C15L ^ caster.getUUID().getLeastSignificantBits();
            this.skySwords = SyneNorConfig.SERVER.swordSkySwords;
            this.radius = SyneNorConfig.SERVER.swordTargetRadius;
            this.featured = targetEntity;
            // The finisher lands at the aimed point, no higher than the surface there.
            int fx = Mth.floor(targetPos.x);
            int fz = Mth.floor(targetPos.z);
            double gy = world.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fx, fz);
            // An aim point above the surface drops to the surface; one below it, such as in a
            // cave, keeps its own height.
            this.finisher = new Vec3(targetPos.x, Math.min(targetPos.y, gy), targetPos.z);
            broadcast(phase.ordinal(), new int[0], new double[0]);
        }

        @Override
        public ServerLevel world() {
            return world;
        }

        private void broadcast(int stage, int[] ids, double[] positions) {
            long t = stage == SwordRainPayload.CANCEL ? world.getGameTime() : phaseAt;
            Services.NETWORK.sendToNearby(world, anchor, 256.0,
                    new SwordRainPayload(caster.getId(), started, t, stage,
                            anchor.x, anchor.y, anchor.z, yaw, seed, skySwords, radius,
                            finisher.x, finisher.y, finisher.z,
                            featured == null ? SwordRainPayload.NO_FEATURED : featured.getId(), ids, positions));
        }

        @Override
        public void cancel(ServerLevel world) {
            broadcast(SwordRainPayload.CANCEL, new int[0], new double[0]);
        }

        @Override
        public boolean tick(ServerLevel world, long now) {
            if (phase == SwordRainSequence.Phase.BUILD) {
                if (!caster.isAlive() || caster.level() != world) {
                    broadcast(SwordRainPayload.CANCEL, new int[0], new double[0]);
                    return false;
                }
                caster.setDeltaMovement(Vec3.ZERO);
                caster.fallDistance = 0;
                // The attack starts on the first tick at least 235 ticks after the cast.
                if (now - started >= SwordRainSequence.BUILD_TICKS) {
                    phase = SwordRainSequence.Phase.ATTACK;
                    commandedAt = now;
                    phaseAt = now;
                    broadcast(phase.ordinal(), new int[0], new double[0]);
                }
                return true;
            }
            long age = now - commandedAt;
            if (phase == SwordRainSequence.Phase.ATTACK) {
                // Rain craters are carved every attack tick from age 60 through 214.
                if (allowTerrain && age >= 60L
                        && age < 215L
                        && SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.swordTerrainDamage)) {
                    SwordRainManager.carveRainCraters(world, finisher, seed, (int) age);
                }

                // Rain strikes every 5 ticks.
                if (age >= SwordRainSequence.RAIN_FROM && age <= 215L
                        && age % 5L == 0L) {
                    strikeRainTargets();
                }

                // Using >= means an impact still fires if its exact tick was skipped.
                if (!finisherStruck && age >= SwordRainSequence.IMPACTS[0]) {
                    finisherStruck = true;
                    strikeFinisher();
                }
                if (!flank1Struck && age >= SwordRainSequence.IMPACTS[1]) {
                    flank1Struck = true;
                    strikeFlank(1);
                }
                if (!flank2Struck && age >= SwordRainSequence.IMPACTS[2]) {
                    flank2Struck = true;
                    strikeFlank(2);
                }
                // The end phase starts at attack age 495, and the task closes without another
                // payload once age reaches 535.
                if (age >= SwordRainSequence.FINISH_TO) {
                    phase = SwordRainSequence.Phase.END;
                    phaseAt = now;
                    broadcast(phase.ordinal(), new int[0], new double[0]);
                }
                return true;
            }
            return age < SwordRainSequence.FINISH_TO + SwordRainSequence.END_TICKS; // tail
        }

        /** Damages up to six targets near the finisher point and broadcasts their positions. */
        private void strikeRainTargets() {
            SyneNorConfig.Server c = SyneNorConfig.SERVER;
            // Candidates come from a box around the finisher point, capped at 48 horizontally and
            // 24 vertically.
            AABB span = new AABB(finisher, finisher).inflate(Math.min(48, radius), 24, Math.min(48, radius));
            List<LivingEntity> candidates = world.getEntitiesOfClass(LivingEntity.class, span,
                    e -> e.isAlive() && !SpellDamage.isCaster(e, caster) && SpellDamage.affects(e, caster));
            if (candidates.isEmpty()) {
                return; // an empty beat scores nothing
            }
            // Each beat takes the first six candidates in query order, so the same entities can be
            // hit on every beat.
            int swords = Math.min(6, candidates.size());
            int[] ids = new int[swords];
            double[] positions = new double[swords * 3];
            float dmg = c.swordDamage * c.damageMultiplier;
            for (int i = 0; i < swords; i++) {
                LivingEntity t = candidates.get(i);
                SpellDamage.hurt(t, world.damageSources().indirectMagic(caster, caster), dmg);
                ids[i] = t.getId();
                positions[3 * i] = t.getX();
                positions[3 * i + 1] = t.getY();
                positions[3 * i + 2] = t.getZ();
            }
            // Entity ids and their x, y, z positions are sent in matching order.
            broadcast(phase.ordinal(), ids, positions);
        }

        /** Finisher impact: area damage around the finisher point, extra targets, the impact
         *  carve and a cinematic cue. */
        private void strikeFinisher() {
            SyneNorConfig.Server c = SyneNorConfig.SERVER;
            // The impact radius is 1.2 times the configured finisher radius with a 12-block floor:
            // 15 gives 18, and 5 gives 6, raised to 12.
            double impact = Math.max(12.0, c.swordFinisherRadius * 1.2);
            AABB span = new AABB(finisher, finisher).inflate(impact, 28, impact);
            float dmg = c.swordFinisherDamage * c.damageMultiplier;
            for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, span,
                    e -> e.isAlive() && !SpellDamage.isCaster(e, caster) && SpellDamage.affects(e, caster))) {
                // Uses full 3D distance, so the box corners are excluded and the hit area is a
                // sphere.
                if (e.position().distanceTo(finisher) <= impact) {
                    SpellDamage.hurt(e, world.damageSources().indirectMagic(caster, caster), dmg);
                }
            }
            // Extra targets (dragon / wither parts) take the full damage without falloff.
            SpellDamage.hurtExtras(world, span,
                    world.damageSources().indirectMagic(caster, caster), e1 -> dmg);
            if (allowTerrain && c.terrain(c.swordTerrainDamage)) {
                SwordRainManager.carveImpact(world, anchor, finisher, seed);
            }
            Services.NETWORK.sendToNearby(world, finisher, 256.0,
                    new CinematicFxPayload(CinematicFxPayload.EVENT_TRAUMA_SHAKE,
                            finisher.x, finisher.y, finisher.z, 1.0f, 30));
        }

        /** Flank impact: half the finisher damage with linear falloff around the blade point,
         *  extra targets, a carve and a cinematic cue. */
        private void strikeFlank(int flank) {
            SyneNorConfig.Server c = SyneNorConfig.SERVER;
            // Each flank gets its own impact point derived from the anchor and finisher.
            Vec3 at = SwordRainSequence.bladePoint(anchor, finisher, flank);
            float dmg = c.swordFinisherDamage * c.damageMultiplier * 0.5f;
            // A configured radius of zero or less skips all flank damage, but the carve and cue
            // still happen.
            double aoe = c.swordFinisherRadius * 0.8;
            if (aoe > 0) {
                AABB span = new AABB(at, at).inflate(aoe, 28, aoe);
                for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, span,
                        e -> e.isAlive() && !SpellDamage.isCaster(e, caster) && SpellDamage.affects(e, caster))) {
                    double d = e.position().distanceTo(at);
                    if (d <= aoe) {
                        SpellDamage.hurt(e, world.damageSources().indirectMagic(caster, caster),
                                (float) (dmg * Math.max(0.25, 1.0 - d / aoe)));
                    }
                }
                // Extra targets take the flat flank damage.
                SpellDamage.hurtExtras(world, span,
                        world.damageSources().indirectMagic(caster, caster), e1 -> dmg);
            }
            if (allowTerrain && c.terrain(c.swordTerrainDamage)) {
                // Offsetting the seed by the flank number gives each flank's carve its own seed.
                SwordRainManager.carveFlank(world, at, seed + flank);
            }
            Services.NETWORK.sendToNearby(world, at, 256.0,
                    new CinematicFxPayload(CinematicFxPayload.EVENT_TRAUMA_SHAKE,
                            at.x, at.y, at.z, 0.9f, 24));
        }
    }

    /** Purple shot: a 50-tick charge, then a projectile flying 2 blocks per tick toward the aimed
     *  point for up to 120 blocks, hitting entities along its path and optionally tunnelling. */
    private static final class EntityPurpleShotTask implements ChanneledTask {
        final ServerLevel world;
        final LivingEntity caster;
        final boolean allowTerrain;
        final Vec3 target; // the aimed point
        /**
         * Counts charge ticks only; flight progress is tracked in flown.
         */
        int age;
        boolean fired;
        /**
         * Null until firing; cancel uses it to decide where to send the stop effect.
         */
        Vec3 pos;
        Vec3 dir;
        double flown;
        final Set<UUID> struck = new HashSet<>();

        EntityPurpleShotTask(ServerLevel world, LivingEntity caster, Vec3 target, boolean allowTerrain) {
            this.world = world;
            this.caster = caster;
            this.target = target;
            this.allowTerrain = allowTerrain;
            Vec3 eye = caster.getEyePosition();
            // The constructor, the firing step and the finish each send a BlueRedPayload with
            // their own first argument. Cancel shares the finish's first argument and differs only
            // in the last one.
            Services.NETWORK.sendToNearby(world, eye, 256.0, new BlueRedPayload(
                    BlueRedPayload.SHOT_START, caster.getId(), -1, 0,
                    eye.x, eye.y, eye.z, 0, 0, 0, 0));
        }

        @Override
        public ServerLevel world() {
            return world;
        }

        @Override
        public void cancel(ServerLevel world) {
            // Before firing there is no projectile, so the cancel effect appears at the caster's
            // eye.
            Vec3 at = pos != null ? pos : caster.getEyePosition();
            Services.NETWORK.sendToNearby(world, at, 256.0, new BlueRedPayload(
                    BlueRedPayload.SHOT_END, caster.getId(), -1, 0,
                    at.x, at.y, at.z, 0, 0, 0, 1));
        }

        @Override
        public boolean tick(ServerLevel world, long now) {
            SyneNorConfig.Server c = SyneNorConfig.SERVER;
            if (!fired) {
                // 50-tick charge before firing.
                if (!caster.isAlive() || caster.level() != world) {
                    cancel(world);
                    return false;
                }
                // Fires on the 50th charge tick.
                if (++age >= 50) {
                    fired = true;
                    Vec3 eye = caster.getEyePosition();
                    Vec3 toward = target.subtract(eye);
                    // Aims at the target point, falling back to the look direction when the target
                    // is within about 0.01 blocks of the eye.
                    dir = toward.lengthSqr() < 1.0e-4 ? caster.getLookAngle().normalize() : toward.normalize();
                    // The projectile starts 3.8 blocks ahead of the eye.
                    pos = eye.add(dir.scale(BlueRedRules.SHOT_AHEAD));
                    Services.NETWORK.sendToNearby(world, pos, 256.0, new BlueRedPayload(
                            BlueRedPayload.SHOT_FIRE, caster.getId(), -1, 0,
                            pos.x, pos.y, pos.z, dir.x, dir.y, dir.z, 0));
                }
                return true;
            }
            Vec3 from = pos;
            Vec3 to = from.add(dir.scale(BlueRedRules.SHOT_SPEED));
            // Shifting the floored block coordinates right by 4 gives chunk coordinates;
            // getChunkNow yields null for a chunk that is not loaded.
            if (world.getChunkSource().getChunkNow(Mth.floor(to.x) >> 4, Mth.floor(to.z) >> 4) == null) {
                finish(from);
                return false; // shots never load chunks
            }
            // Each entity within the swept band is hit and pushed once.
            float impactDamage = (float) (c.purpleDamage * c.damageMultiplier * 0.25
                    * Math.max(0.5, c.smallPurpleStrength));
            final double band = 3.6;
            // The box is a broad query inflated one block past the band; the segment-distance test
            // below decides actual hits.
            for (Entity e : world.getEntities((Entity) null, new AABB(from, to).inflate(band + 1.0), Entity::isAlive)) {
                if (SpellDamage.isCaster(e, caster) || e.isSpectator() || e instanceof Display) continue;
                if (!SpellDamage.affects(e, caster)) continue;
                Vec3 core = e.position().add(0, e.getBbHeight() * 0.5, 0);
                // The band widens by half the entity's width, so wide entities are caught slightly
                // farther from the line.
                if (BlueRedRules.distanceToSegment(core, from, to) > band + e.getBbWidth() * 0.5) continue;
                if (!struck.add(e.getUUID())) continue;
                // Non-living entities are pushed but not damaged, and still use up their single
                // struck entry.
                if (e instanceof LivingEntity) {
                    SpellDamage.hurt(e, world.damageSources().indirectMagic(caster, caster), impactDamage);
                }
                // The push doubles the flight direction and adds 0.45 lift.
                e.push(dir.x * 2.0, dir.y * 2.0 + 0.45, dir.z * 2.0);
                e.syncVelocity = true;
            }
            // Tunnel along the flight path when terrain damage is on.
            if (allowTerrain && c.terrain(c.purpleTerrainDamage)) {
                long deadline = System.nanoTime() + 6000000L;
                // Carves at 0, 0.8 and 1.6 blocks along this tick's step with radius 5; all three
                // share one 6 ms deadline.
                for (double s = 0; s <= 2.0; s += 0.8) {
                    BlueEater.carve(world, from.add(dir.scale(s)), 5,
                            6000, deadline, Integer.MAX_VALUE, null, true);
                }
            }
            pos = to;
            flown += BlueRedRules.SHOT_SPEED;
            // At 2 blocks per tick the shot ends after 60 flight ticks.
            if (flown >= BlueRedRules.SHOT_RANGE) {
                finish(to);
                return false;
            }
            return true;
        }

        private void finish(Vec3 impact) {
            Services.NETWORK.sendToNearby(world, impact, 256.0, new BlueRedPayload(
                    BlueRedPayload.SHOT_END, caster.getId(), -1, 0,
                    impact.x, impact.y, impact.z, 0, 0, 0, 0));
        }
    }

    /** Red shot: a 12-tick charge, then a projectile flying 3 blocks per tick up to the configured
     *  range or the first block, hitting entities along its path and around the impact. */
    private static final class EntityRedTask implements ChanneledTask {
        final ServerLevel world;
        final LivingEntity caster;
        final boolean allowTerrain;
        final Vec3 target; // the aimed point
        /**
         * Charge ticks and flight ticks are counted separately; flightAge drives the position
         * along the path.
         */
        int chargeAge;
        int flightAge;
        boolean fired;
        Vec3 origin;
        Vec3 dir;
        final Set<UUID> struck = new HashSet<>();

        EntityRedTask(ServerLevel world, LivingEntity caster, Vec3 target, boolean allowTerrain) {
            this.world = world;
            this.caster = caster;
            this.target = target;
            this.allowTerrain = allowTerrain;
            Vec3 eye = caster.getEyePosition();
            Services.NETWORK.sendToNearby(world, eye, 256.0, new BlueRedPayload(
                    BlueRedPayload.RED_CHARGE, caster.getId(), -1, 0,
                    eye.x, eye.y, eye.z, 0, 0, 0, 0));
        }

        @Override
        public ServerLevel world() {
            return world;
        }

        @Override
        public void cancel(ServerLevel world) {
            Vec3 eye = caster.getEyePosition();
            Services.NETWORK.sendToNearby(world, eye, 256.0, new BlueRedPayload(
                    BlueRedPayload.RED_CANCEL, caster.getId(), -1, 0,
                    eye.x, eye.y, eye.z, 0, 0, 0, 0));
        }

        @Override
        public boolean tick(ServerLevel world, long now) {
            SyneNorConfig.Server c = SyneNorConfig.SERVER;
            if (!fired) {
                if (!caster.isAlive() || caster.level() != world) {
                    cancel(world);
                    return false;
                }
                // The limit evaluates to 12, so the shot fires on the 12th charge tick.
                if (++chargeAge >= Math.max(10, 12)) {
                    fired = true;
                    Vec3 eye = caster.getEyePosition();
                    Vec3 toward = target.subtract(eye);
                    dir = toward.lengthSqr() < 1.0e-4 ? caster.getLookAngle().normalize() : toward.normalize();
                    // The shot starts 1.5 blocks ahead of the eye and moves 3 blocks per tick from
                    // there.
                    origin = eye.add(dir.scale(1.5));
                    Services.NETWORK.sendToNearby(world, origin, 256.0, new BlueRedPayload(
                            BlueRedPayload.RED_FIRE, caster.getId(), -1, 0,
                            origin.x, origin.y, origin.z, dir.x, dir.y, dir.z, 100));
                }
                return true;
            }
            double range = c.redRange;
            // from is the position after flightAge ticks; to is one tick further, as computed
            // below.
            Vec3 from = BlueRedRules.redAt(origin, dir, BlueRedRules.RED_SPEED, flightAge);
            flightAge++;
            // Impact is due once the next step reaches the configured range, and to is clamped to
            // exactly that range. Example: range 40 means flight tick 14 gives 42 ≥ 40, so to =
            // origin + 40 × dir.
            boolean impact = flightAge * BlueRedRules.RED_SPEED >= range;
            Vec3 to = impact ? origin.add(dir.scale(range))
                    : BlueRedRules.redAt(origin, dir, BlueRedRules.RED_SPEED, flightAge);
            if (world.getChunkSource().getChunkNow(Mth.floor(to.x) >> 4, Mth.floor(to.z) >> 4) == null) {
                endRed(from);
                return false; // never load chunks from a cast
            }
            BlockHitResult wall = world.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster));
            // A block hit shortens the segment to the hit point and forces this tick to end the
            // shot.
            if (wall.getType() == HitResult.Type.BLOCK) {
                to = wall.getLocation();
                impact = true;
            }
            float dmg = c.redDamage * c.damageMultiplier;
            // Each living entity within the beam band is hit and pushed once.
            final double band = BlueRedRules.RED_HIT_RADIUS;
            // The query inflates by 3, comfortably past the 2-block band; the segment test below
            // decides actual hits.
            for (Entity e : world.getEntities((Entity) null, new AABB(from, to).inflate(3.0), Entity::isAlive)) {
                if (!(e instanceof LivingEntity)) continue;
                if (SpellDamage.isCaster(e, caster) || e.isSpectator()) continue;
                if (!SpellDamage.affects(e, caster)) continue;
                Vec3 core = e.position().add(0, e.getBbHeight() * 0.5, 0);
                if (BlueRedRules.distanceToSegment(core, from, to) > band + e.getBbWidth() * 0.5) continue;
                if (!struck.add(e.getUUID())) continue;
                SpellDamage.hurt(e, world.damageSources().indirectMagic(caster, caster), dmg);
                e.push(dir.x * 1.8, 0.45, dir.z * 1.8);
                e.syncVelocity = true;
                // Each hit sends its own payload at the entity's mid-height.
                Services.NETWORK.sendToNearby(world, core, 256.0, new BlueRedPayload(
                        BlueRedPayload.RED_HIT, caster.getId(), -1, 0,
                        core.x, core.y, core.z, dir.x, dir.y, dir.z, 0));
            }
            // Bore along the path every tick when terrain damage is on.
            if (allowTerrain && c.terrain(c.redTerrainDamage)) {
                long deadline = System.nanoTime() + 6000000L;
                double limit = from.distanceTo(to);
                // Carves spheres every block along this tick's segment, starting at from; all
                // share one 6 ms deadline.
                for (double s = 0; s <= limit; s += 1.0) {
                    BlueEater.carve(world, from.add(dir.scale(s)), c.redTunnelRadius, 4000,
                            deadline, Integer.MAX_VALUE, null, true);
                }
            }
            if (impact) {
                // Terminal crater: living entities around the impact point take the damage again.
                double halo = Math.max(c.redCraterRadius, 2);
                for (Entity e : world.getEntities((Entity) null, new AABB(to, to).inflate(halo), Entity::isAlive)) {
                    // This pass ignores the struck set, so an entity hit by the beam this tick can
                    // take the damage a second time here.
                    if (SpellDamage.isCaster(e, caster) || e.isSpectator() || e instanceof Display) continue;
                    if (!SpellDamage.affects(e, caster)) continue;
                    if (e.position().distanceTo(to) > halo) continue;
                    if (!(e instanceof LivingEntity)) continue;
                    SpellDamage.hurt(e, world.damageSources().indirectMagic(caster, caster), dmg);
                }
                // The terminal crater is carved only when the configured radius is positive, using
                // at least 2.
                if (allowTerrain && c.terrain(c.redTerrainDamage) && c.redCraterRadius > 0) {
                    BlueEater.carve(world, to, Math.max(2, c.redCraterRadius),
                            12000, System.nanoTime()
                                    + 8000000L,
                            Integer.MAX_VALUE, null, true);
                }
                // The shot always ends on impact.
                endRed(to);
                return false;
            }
            return true;
        }

        private void endRed(Vec3 at) {
            Services.NETWORK.sendToNearby(world, at, 256.0, new BlueRedPayload(
                    BlueRedPayload.RED_END, caster.getId(), -1, 0,
                    at.x, at.y, at.z, dir.x, dir.y, dir.z, 0));
        }
    }

    /** Purple nuke: damages entities around a point 16 blocks above the target at tick 300,
     *  carves terrain there until tick 324, and ends at tick 412. */
    private static final class EntityPurpleNukeTask implements ChanneledTask {
        final ServerLevel world;
        final LivingEntity caster;
        /**
         * Fixed at construction; the entity's later position doesn't move the blast.
         */
        final Vec3 center; // 16 blocks above the target
        final boolean allowTerrain;
        int age;

        EntityPurpleNukeTask(ServerLevel world, LivingEntity caster, Vec3 target, boolean allowTerrain) {
            this.world = world;
            this.caster = caster;
            this.center = target.add(0, 16.0, 0);
            this.allowTerrain = allowTerrain;
            // BlueEater is prepared with the purple radius when the task is built, long before
            // carving starts.
            BlueEater.prepare(SyneNorConfig.SERVER.purpleRadius);
            Services.NETWORK.sendToNearby(world, center, 256.0, new BlueRedPayload(
                    BlueRedPayload.PURPLE, caster.getId(),
                    caster.getId(), 0, center.x, center.y, center.z, 0, 0, 0, 0));
        }

        @Override
        public ServerLevel world() {
            return world;
        }

        @Override
        public void cancel(ServerLevel world) {
            // No cancel effect is sent for the nuke.
        }

        @Override
        public boolean tick(ServerLevel world, long now) {
            // Age is 1 on the first tick, so the impact happens on the 300th tick.
            age++;
            SyneNorConfig.Server c = SyneNorConfig.SERVER;
            if (age == BlueRedRules.PURPLE_DETONATE) { // impact
                // Burst radius is 1.4 times the purple radius with a 16-block floor: 20 gives 28,
                // and 10 gives 14, raised to 16.
                double burstRadius = Math.max(16.0, c.purpleRadius * 1.4);
                float dmg = c.purpleDamage * c.damageMultiplier;
                for (Entity e : world.getEntities((Entity) null, new AABB(center, center).inflate(burstRadius), Entity::isAlive)) {
                    if (SpellDamage.isCaster(e, caster) || e.isSpectator() || e instanceof Display) continue;
                    if (!SpellDamage.affects(e, caster)) continue;
                    // Uses full 3D distance from the raised centre, so entities far below it may
                    // fall outside even when inside the box.
                    if (e.position().distanceTo(center) > burstRadius) continue;
                    if (e instanceof LivingEntity) SpellDamage.hurt(e, world.damageSources().indirectMagic(caster, caster), dmg);
                }
            }
            // Carving runs for ages 300 through 324 inclusive, 25 ticks, each with an 8 ms
            // deadline.
            if (allowTerrain && c.terrain(c.purpleTerrainDamage) && age >= BlueRedRules.PURPLE_DETONATE && age <= BlueRedRules.PURPLE_DETONATE + 24) {
                BlueEater.carve(world, center, c.purpleRadius,
                        6000, System.nanoTime()
                                + 8000000L, 4500, null, true);
            }
            // Returns false on the 412th tick; the nuke has no early exit, even if the caster
            // dies.
            return age < BlueRedRules.PURPLE_CINEMATIC;
        }
    }

    /** Small purple: at tick 50 damages entities around the target and carves a crater scaled by
     *  the small-purple strength; ends at tick 100. */
    private static final class EntitySmallPurpleTask implements ChanneledTask {
        final ServerLevel world;
        final LivingEntity caster;
        final Vec3 at;
        final boolean allowTerrain;
        int age;

        EntitySmallPurpleTask(ServerLevel world, LivingEntity caster, Vec3 at, boolean allowTerrain) {
            this.world = world;
            this.caster = caster;
            this.at = at;
            this.allowTerrain = allowTerrain;
            Services.NETWORK.sendToNearby(world, at, 256.0, new BlueRedPayload(
                    BlueRedPayload.PURPLE_SMALL, caster.getId(),
                    caster.getId(), 0, at.x, at.y, at.z, 0, 0, 0, 80));
        }

        @Override
        public ServerLevel world() {
            return world;
        }

        /**
         * No cancel effect is sent for the small purple.
         */
        @Override
        public void cancel(ServerLevel world) {}

        @Override
        public boolean tick(ServerLevel world, long now) {
            age++;
            // The end check comes first, so the burst at 50 always happens before the task closes
            // at 100.
            if (age >= BlueRedRules.SMALL_END) return false;
            if (age == BlueRedRules.SMALL_DETONATE) {
                SyneNorConfig.Server c = SyneNorConfig.SERVER;
                double scale = Math.max(0.5, c.smallPurpleStrength);
                // Crater radius: 30% of the purple radius, scaled by the small-purple strength.
                int crater = Math.max(4, (int) Math.round(c.purpleRadius * 0.3 * scale));
                // Damage reaches half again past the crater radius: a 4-block crater gives a
                // 6-block burst.
                double burstRadius = crater * 1.5;
                // This is the same damage formula as the purple shot's per-hit damage.
                float dmg = (float) (c.purpleDamage * c.damageMultiplier * 0.25 * Math.max(0.5, c.smallPurpleStrength));
                for (Entity e : world.getEntities((Entity) null, new AABB(at, at).inflate(burstRadius), Entity::isAlive)) {
                    if (SpellDamage.isCaster(e, caster) || e.isSpectator() || e instanceof Display) continue;
                    if (!SpellDamage.affects(e, caster)) continue;
                    if (e.position().distanceTo(at) > burstRadius) continue;
                    if (e instanceof LivingEntity) SpellDamage.hurt(e, world.damageSources().indirectMagic(caster, caster), dmg);
                }
                if (allowTerrain && c.terrain(c.purpleTerrainDamage)) {
                    BlueEater.carve(world, at, crater, 12000,
                            System.nanoTime() + 8000000L,
                            Integer.MAX_VALUE, null, true);
                }
            }
            return true;
        }
    }

    /** Blue orb: 2 blocks above the target, pulls entities in, damages those near its core every
     *  10 ticks and eats terrain, for 100 ticks. */
    private static final class EntityBlueTask implements ChanneledTask {
        final ServerLevel world;
        final LivingEntity caster;
        final Vec3 pos; // 2 blocks above the target
        final boolean allowTerrain;
        int age;

        EntityBlueTask(ServerLevel world, LivingEntity caster, Vec3 pos, boolean allowTerrain) {
            this.world = world;
            this.caster = caster;
            // The orb sits 2 blocks above the given point for its whole life.
            this.pos = pos.add(0, 2.0, 0);
            this.allowTerrain = allowTerrain;
            Services.NETWORK.sendToNearby(world, this.pos, 256.0, new BlueRedPayload(
                    BlueRedPayload.BLUE, caster.getId(), -1,
                    BlueRedRules.BlueState.READY.ordinal(), this.pos.x, this.pos.y, this.pos.z,
                    0, 0, 0, 0));
        }

        @Override
        public ServerLevel world() {
            return world;
        }

        @Override
        public void cancel(ServerLevel world) {
            Services.NETWORK.sendToNearby(world, pos, 256.0, new BlueRedPayload(
                    BlueRedPayload.BLUE_GONE, caster.getId(), -1, 0,
                    pos.x, pos.y, pos.z, 0, 0, 0, 0));
        }

        @Override
        public boolean tick(ServerLevel world, long now) {
            age++;
            SyneNorConfig.Server c = SyneNorConfig.SERVER;
            // The ready payload is resent every other tick for as long as the orb lives.
            if (age % 2 == 0) {
                Services.NETWORK.sendToNearby(world, pos, 256.0, new BlueRedPayload(
                        BlueRedPayload.BLUE, caster.getId(), -1,
                        BlueRedRules.BlueState.READY.ordinal(), pos.x, pos.y, pos.z, 0, 0, 0, 0));
            }
            // Pull radius is the configured value with an 8-block floor.
            double pull = Math.max(8, c.bluePullRadius);
            for (Entity e : world.getEntities((Entity) null, new AABB(pos, pos).inflate(pull), Entity::isAlive)) {
                if (!(e instanceof LivingEntity)) continue;
                if (SpellDamage.isCaster(e, caster) || e.isSpectator()) continue;
                if (!SpellDamage.affects(e, caster)) continue;
                Vec3 inward = pos.subtract(e.position());
                double dist = inward.length();
                if (dist > pull) continue;
                // Pull toward the core, except when already at it.
                if (dist > 0.6) {
                    Vec3 fling = inward.scale(0.18 / dist);
                    e.push(fling.x, fling.y, fling.z);
                    e.syncVelocity = true;
                }
                // Core damage every 10 ticks within 4 blocks.
                if (age % 10 == 0 && dist <= 4.0) {
                    SpellDamage.hurt(e, world.damageSources().indirectMagic(caster, caster),
                            c.blueCoreDamage * c.damageMultiplier);
                }
            }
            // Terrain is eaten every 4th tick with at least a 2-block radius and a 4 ms deadline.
            if (allowTerrain && c.terrain(c.blueTerrainDamage) && age % 4 == 0) {
                BlueEater.carve(world, pos, Math.max(2, c.blueEatRadius),
                        600, System.nanoTime() + 4_000_000L, 6, null, true);
            }
            if (age >= 100) {
                // A normal end reuses the cancel payload, so clients see the same stop effect
                // whether the orb expires or is cancelled.
                cancel(world);
                return false;
            }
            return true;
        }
    }
}
