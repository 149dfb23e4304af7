/*
 * Runs a timed, per-player sword-rain skill on the server, along with the terrain damage it leaves
 * behind. click either starts a Task keyed by the caster's UUID or, during WAIT, commands it. tick
 * then moves every task of one level through BUILD, WAIT, ATTACK and END by age: it pins the
 * caster in the air, queues timed Strikes, and fires the impact, flank and crater terrain at fixed
 * ages. Terrain work sits in static per-level queues shared by all tasks: bowls are planned into
 * the DIG cell set, dig clears those cells under a block budget and a wall-clock deadline, and
 * scorches run only once both queues for the level are empty. Clients follow each step through
 * SwordRainPayload and CinematicFxPayload, both sent through the replaceable sender hook.
 */
package net.synenor.skill;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongListIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.network.CinematicFxPayload;
import net.synenor.network.SwordRainPayload;
import net.synenor.platform.Services;
import net.synenor.skill.SwordRainSequence.Phase;
import net.synenor.spatial.DisplacementPersistentState;
import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SwordRainManager {
    interface Sender { void send(ServerLevel world, Vec3 at, CustomPacketPayload payload); }
    /**
     * Every payload leaves through this non-final static hook, so it can be swapped out; by
     * default it forwards to Services.NETWORK.sendToNearby around the given point with the 320.0
     * argument.
     */
    static Sender sender = (world, at, payload) -> Services.NETWORK.sendToNearby(world, at, 320.0, payload);
    /**
     * Holds one task per caster UUID, so a second click never starts a second cast. Insertion
     * order is kept, so tick visits tasks in the order they started.
     */
    private static final Map<UUID, Task> TASKS = new LinkedHashMap<>();
    /**
     * Holds each level's pending dig cells as packed BlockPos longs. The set drops repeats from
     * overlapping bowls and fissures, and keeps insertion order for digging. The entry is removed
     * once empty, and that emptiness is what lets scorch run.
     */
    private static final Map<ServerLevel, LongLinkedOpenHashSet> DIG = new IdentityHashMap<>();
    /**
     * Holds the bowls per level that are still being enumerated, first in first out. The level's
     * entry is removed as soon as its queue is empty.
     */
    private static final Map<ServerLevel, ArrayDeque<Bowl>> BOWLS = new IdentityHashMap<>();
    /**
     * Sets the most cells actually cleared in one tick; dig also stops after visiting six times
     * this many cells, whether or not they were dug.
     */
    static final int DIG_PER_TICK = 40_000;
    /**
     * Sets the shared wall-clock budget of 6 ms per tick, which covers planning, digging and
     * scorching for one level.
     */
    private static final long TERRAIN_NANOS_PER_TICK = 6_000_000;
    /**
     * Planning gets at most 2 ms of the terrain budget, leaving the rest for digging the cells it
     * queued.
     */
    private static final long PLAN_NANOS_PER_TICK = 2_000_000;
    /**
     * Bowl planning pauses once the dig queue holds 4096 cells, so enumeration runs only as fast
     * as dig drains the queue.
     */
    private static final int PLANNED_BLOCK_BUFFER = 4_096;
    /**
     * FEATURE_SNAP is the largest distance from the aimed point at which a candidate can still
     * become featured. FINISHER_MIN is the smallest horizontal distance allowed between the
     * finisher and the anchor.
     */
    static final double FEATURE_SNAP = 20.0, FINISHER_MIN = 32.0;

    /**
     * Holds the state of one cast. started, phaseAt and commandedAt are game times. Ages count
     * from started during BUILD and WAIT, and from commandedAt afterwards. skySwords and radius
     * are read from config when the task is created, so a config change mid-cast does not alter
     * that cast.
     */
    private static final class Task {
        final ServerPlayer caster;
        final ServerLevel world;
        final long started;
        final long seed;
        final Vec3 anchor;
        final float yaw;
        final int skySwords = SyneNorConfig.SERVER.swordSkySwords;
        final double radius = SyneNorConfig.SERVER.swordTargetRadius;
        Phase phase = Phase.BUILD;
        long phaseAt;
        /**
         * Stays -1 until command runs. tick reads it only once the phase has left BUILD and WAIT,
         * and that change only ever happens through command.
         */
        long commandedAt = -1L;
        boolean commanded;
        boolean impacted;
        /**
         * Set by a client cancel during ATTACK or END; once true, pin stops holding the caster,
         * while strikes and terrain carry on.
         */
        boolean releasedCaster;
        List<LivingEntity> candidates = List.of();
        LivingEntity featured;
        Vec3 finisher;
        /**
         * Pending hits in the order they were queued; attack applies each one once its tick is
         * reached, then removes it.
         */
        final List<Strike> strikes = new ArrayList<>();

        Task(ServerPlayer p) {
            caster = p; world = p.level();
            started = phaseAt = world.getGameTime();
            anchor = p.position(); yaw = p.getYRot();
            // The seed mixes the start tick with the low UUID bits, so two casts on different
            // ticks or by different players get different sword patterns and terrain, while the
            // same inputs give the same seed.
            seed = started * -7046029254386353131L ^ p.getUUID().getLeastSignificantBits();
        }
    }

    private SwordRainManager() {}

    /**
     * A pure transition table. BUILD lasts 235 ticks from the start, and WAIT ends on a command or
     * at 235 + waitTicks. ATTACK ages count from the command, so ATTACK ends at 495 and END at
     * 535, where null means the task is finished. Example: with waitTicks 100 and no click, WAIT
     * turns into ATTACK at age 335.
     */
    static Phase next(Phase phase, long age, boolean commanded, int waitTicks) {
        return switch (phase) {
            case BUILD -> age >= SwordRainSequence.BUILD_TICKS ? Phase.WAIT : Phase.BUILD;
            case WAIT -> commanded || age >= SwordRainSequence.BUILD_TICKS + waitTicks ? Phase.ATTACK : Phase.WAIT;
            case ATTACK -> age >= SwordRainSequence.FINISH_TO ? Phase.END : Phase.ATTACK;
            case END -> age >= SwordRainSequence.FINISH_TO + SwordRainSequence.END_TICKS ? null : Phase.END;
        };
    }

    /**
     * Rejects null, non-finite coordinates, and points beyond the radius horizontally; height is
     * ignored. Example: anchor (0, 64, 0) with radius 48 rejects (30, 10, 40), since hypot gives
     * 50.
     */
    private static boolean usable(Vec3 p, Vec3 anchor, double radius) {
        return p != null && Double.isFinite(p.x) && Double.isFinite(p.y)
            && Double.isFinite(p.z) && Math.hypot(p.x - anchor.x, p.z - anchor.z) <= radius;
    }

    private static final TagKey<EntityType<?>> BOSSES =
        TagKey.create(Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("c", "bosses"));
    /** A boss is any mob with at least 150 max health. */
    static boolean boss(LivingEntity e) { return e.getMaxHealth() >= 150F; }

    /**
     * Tries the aimed point first, then the featured entity, then the field centre; the field
     * centre is taken without any check.
     */
    static Vec3 finisherPoint(Vec3 anchor, double radius, Vec3 aimed, Vec3 featured, Vec3 fieldCentre) {
        if (usable(aimed, anchor, radius)) return aimed;
        if (usable(featured, anchor, radius)) return featured;
        return fieldCentre;
    }

    /**
     * Returns true when the click is used. With a task already running, a click only commands it,
     * and only in WAIT while the task is valid. A new cast needs a living, non-spectating caster
     * who is not a passenger, an allowed dimension, fewer than four tasks in this level, and the
     * wand held in skill mode 10.
     */
    public static boolean click(ServerPlayer p, InteractionHand hand) {
        Task t = TASKS.get(p.getUUID());
        if (t != null) {
            if (t.phase != Phase.WAIT || invalid(t)) return false;
            command(t); return true;
        }
        ServerLevel world = p.level();
        if (!p.isAlive() || p.isSpectator() || p.isPassenger() || !SyneNorConfig.SERVER.isDimensionAllowed(world.dimension().identifier().toString())
            || TASKS.values().stream().filter(x -> x.world == world).count() >= SwordRainSequence.MAX_TASKS_PER_WORLD || !holding(p)) return false;
        t = new Task(p); TASKS.put(p.getUUID(), t);
        // The BUILD broadcast carries empty id and hit arrays; it only starts the sequence on
        // clients.
        broadcast(t, t.phase.ordinal(), new int[0], new double[0]);
        return true;
    }

    static boolean shouldLockMovement(Phase phase, boolean releasedCaster) {
        // Movement stays locked through BUILD, WAIT and ATTACK until a client cancel releases the
        // caster; END never locks.
        return !releasedCaster && phase != Phase.END;
    }

    public static boolean movementLocked(ServerPlayer p) {
        Task t = TASKS.get(p.getUUID());
        // The caster must also be alive, not spectating, and still in the task's level, so a lock
        // never follows a player into another dimension.
        return t != null && shouldLockMovement(t.phase, t.releasedCaster)
            && p.isAlive() && !p.isSpectator() && t.world == p.level();
    }

    public static boolean invulnerable(ServerPlayer p) {
        Task t = TASKS.get(p.getUUID());
        // True for the whole life of a valid task, including END and after the caster was
        // released.
        return t != null && !invalid(t);
    }

    public static void cancelFromClient(ServerPlayer p, long startedAt) {
        Task t = TASKS.get(p.getUUID());
        // The start time must match, so a cancel left over from an earlier cast does nothing to
        // the current one.
        if (t == null || t.started != startedAt) return;
        // Before the attack commits, a cancel ends the task outright. From ATTACK on, it only
        // frees the caster, and the damage and terrain continue.
        if (t.phase == Phase.BUILD || t.phase == Phase.WAIT) {
            TASKS.remove(p.getUUID()); cancelled(t);
        } else if ((t.phase == Phase.ATTACK || t.phase == Phase.END) && !t.releasedCaster) {
            releaseCaster(t);
        }
    }

    private static void releaseCaster(Task t) {
        // The flag is set before the player checks, so pin stops even when the caster cannot be
        // moved.
        t.releasedCaster = true;
        ServerPlayer p = t.caster;
        if (p.hasDisconnected() || !p.isAlive() || p.isSpectator() || p.level() != t.world) return;
        p.fallDistance = 0.0;
        // Only a caster more than 1.5 blocks above the anchor is put back on it; fall distance was
        // already cleared so the drop does no harm.
        if (p.getY() > t.anchor.y + 1.5) {
            p.setDeltaMovement(Vec3.ZERO);
            p.connection.teleport(t.anchor.x, t.anchor.y, t.anchor.z, p.getYRot(), p.getXRot());
        }
    }

    /**
     * Drops every task and all pending terrain work at once, without cancel broadcasts or
     * cooldowns.
     */
    public static void clearAllTasks() { TASKS.clear(); DIG.clear(); BOWLS.clear(); SCORCH.clear(); }

    private static boolean holding(ServerPlayer p) {
        for (InteractionHand h : InteractionHand.values()) {
            ItemStack s = p.getItemInHand(h);
            if (s.getItem() instanceof SyneNorItem && SyneNorItem.getSkillMode(s) == SyneNorItem.MODE_SWORD_RAIN) return true;
        }
        return false;
    }

    private static boolean invalid(Task t) {
        // A lost, dead, spectating or relocated caster ends the task in any phase. Switching away
        // from the wand ends it only in BUILD and WAIT.
        return !t.caster.isAlive() || t.caster.hasDisconnected() || t.caster.isSpectator() || t.caster.level() != t.world
            || ((t.phase == Phase.BUILD || t.phase == Phase.WAIT) && !holding(t.caster));
    }

    private static void cancelled(Task t) {
        // Phase code 4 is the cancel message; broadcast stamps it with the current game time
        // instead of phaseAt.
        broadcast(t, SwordRainPayload.CANCEL, new int[0], new double[0]);
        // Cancels during BUILD get no cooldown here; tick adds one when the cause was a slot
        // switch.
        if (t.phase != Phase.BUILD) cooldown(t);
        ServerPlayer p = t.caster;
        if (p.hasDisconnected() || !p.isAlive() || p.isSpectator() || p.level() != t.world) return;
        p.setDeltaMovement(Vec3.ZERO); p.fallDistance = 0.0;
        p.connection.teleport(t.anchor.x, t.anchor.y, t.anchor.z, p.getYRot(), p.getXRot());
    }

    /** Whether a cancel starts the cooldown: after a slot switch, or once past the build phase. */
    static boolean cooldownOnCancel(Phase phase, boolean switchedSlot) {
        return switchedSlot || phase != Phase.BUILD;
    }

    private static void cooldown(Task t) {
        // A disconnected caster gets no cooldown.
        if (!t.caster.hasDisconnected())
            SkillCooldowns.start(t.caster, SyneNorItem.MODE_SWORD_RAIN, SyneNorConfig.skillCooldownTicks(SyneNorItem.MODE_SWORD_RAIN, 1));
    }

    private static void enter(Task t, Phase phase) {
        // phaseAt is reset on every phase change and becomes the timestamp of that phase's
        // broadcast.
        t.phase = phase; t.phaseAt = t.world.getGameTime();
        broadcast(t, phase.ordinal(), new int[0], new double[0]);
    }

    private static void fx(Task t, Vec3 at, float intensity, int ticks) {
        sender.send(t.world, at, new CinematicFxPayload(CinematicFxPayload.EVENT_TRAUMA_SHAKE, at.x, at.y, at.z, intensity, ticks));
    }

    private static void broadcast(Task t, int phase, int[] ids, double[] hits) {
        // ids and hits run in parallel, with three hit coordinates per id; a featured id of -1
        // means there is no featured target.
        long at = phase == SwordRainPayload.CANCEL ? t.world.getGameTime() : t.phaseAt;
        // Until the finisher point exists, the anchor stands in for it.
        Vec3 f = t.finisher == null ? t.anchor : t.finisher;
        sender.send(t.world, t.anchor, new SwordRainPayload(t.caster.getId(), t.started, at, phase,
            t.anchor.x, t.anchor.y, t.anchor.z, t.yaw, t.seed, t.skySwords, t.radius, f.x, f.y, f.z,
            t.featured == null ? SwordRainPayload.NO_FEATURED : t.featured.getId(), ids, hits));
    }

    /** Commits the attack: picks the featured target (the entity under the ray, else
     *  the best candidate near the aimed block) and the finisher point, then settles
     *  the point on the ground, out of fluids and at least FINISHER_MIN from the caster. */
    private static void command(Task t) {
        // Runs both from a click in WAIT and from tick when WAIT times out, so commanded is set
        // either way.
        t.commanded = true; t.commandedAt = t.world.getGameTime();
        // Candidates are refreshed before choosing, so the featured pick sees the entities present
        // now.
        refreshCandidates(t);
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        Vec3 eye = t.caster.getEyePosition();
        Vec3 end = eye.add(t.caster.getViewVector(1F).scale(t.radius));
        Vec3 aimed = null;
        // The entity ray runs first, along the full radius, and accepts only eligible living
        // entities within radius squared.
        EntityHitResult aim = ProjectileUtil.getEntityHitResult(t.caster, eye, end,
            new net.minecraft.world.phys.AABB(eye, end).inflate(2.0),
            e -> e instanceof LivingEntity le && SilentGateTargets.eligible(le, t.caster, cfg.swordTargetMode),
            t.radius * t.radius);
        if (aim != null && aim.getEntity() instanceof LivingEntity le) {
            t.featured = le; aimed = le.position();
        } else {
            // Without an entity hit, the block ray stops at colliders and fluid sources, so aiming
            // at water gives the water surface.
            BlockHitResult look = t.world.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.SOURCE_ONLY, t.caster));
            if (look.getType() == HitResult.Type.BLOCK) aimed = look.getLocation();
        }
        if (t.featured == null) {
            Vec3 near = aimed;
            // With nothing aimed at, every live candidate can be featured; otherwise only those
            // within FEATURE_SNAP of the aimed point can.
            List<LivingEntity> alive = t.candidates.stream().filter(e -> e.isAlive()
                && (near == null || e.position().distanceTo(near) <= FEATURE_SNAP)).toList();
            // SilentGateTargets.featured receives max health, squared distance to the aimed point
            // (or the anchor), and sky visibility for each candidate.
            LivingEntity best = SilentGateTargets.featured(alive, LivingEntity::getMaxHealth,
                e -> e.position().distanceToSqr(near == null ? t.anchor : near),
                e -> t.world.canSeeSky(e.blockPosition()));
            if (best != null) { t.featured = best; aimed = best.position(); }
        }
        // Fallback point: 24 blocks ahead of the caster's facing, on the local surface.
        Vec3 ahead = t.anchor.add(
            -Math.sin(Math.toRadians(t.yaw)) * 24.0, 0,
            Math.cos(Math.toRadians(t.yaw)) * 24.0);
        // Yaw 0 faces +Z. Example: yaw 90 puts the fallback centre 24 blocks toward -X of the
        // anchor, at that column's local surface.
        Vec3 centre = new Vec3(ahead.x, SwordRainSequence.localSurfaceY(t.world,
            (int) Math.floor(ahead.x), (int) Math.floor(ahead.z), t.anchor.y), ahead.z);
        t.finisher = finisherPoint(t.anchor, t.radius, aimed,
            t.featured == null ? null : t.featured.position(), centre);
        int fx = (int) Math.floor(t.finisher.x), fz = (int) Math.floor(t.finisher.z);
        // A height at the world's minimum Y marks an empty column and is ignored. The heightmap
        // only ever lowers the point, never raises it.
        int gy = t.world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, fx, fz);
        if (gy > t.world.getMinY() && gy < t.finisher.y) t.finisher = new Vec3(t.finisher.x, gy, t.finisher.z);
        // A featured target more than 4 blocks horizontally from the settled point stops being
        // featured, so it no longer takes the full featured hit.
        if (t.featured != null && Math.hypot(t.featured.getX() - t.finisher.x, t.featured.getZ() - t.finisher.z) > 4.0)
            t.featured = null;
        // Under a ceiling the heightmap may report the roof, so the local surface is used instead,
        // again only lowering the point.
        if (t.world.dimensionType().hasCeiling()) {
            double localY = SwordRainSequence.localSurfaceY(t.world, fx, fz, t.finisher.y);
            if (localY < t.finisher.y) t.finisher = new Vec3(t.finisher.x, localY, t.finisher.z);
        }
        BlockPos finisherPos = BlockPos.containing(t.finisher);
        // A point inside fluid climbs at most 32 cells up the column and settles one above the
        // last fluid cell checked. Example: water at Y 60 to 62 puts the point at 63.0. When the
        // heightmap is above the point, the point moves up to that height instead.
        if (t.world.isInWorldBounds(finisherPos) && !t.world.getFluidState(finisherPos).isEmpty()) {
            if (t.world.dimensionType().hasCeiling() || gy <= t.finisher.y) {
                BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos(
                    finisherPos.getX(), finisherPos.getY(), finisherPos.getZ());
                int topFluidY = finisherPos.getY();
                for (int step = 0; step < 32 && t.world.isInWorldBounds(cur)
                    && !t.world.getFluidState(cur).isEmpty(); step++) {
                    topFluidY = cur.getY();
                    cur.setY(topFluidY + 1);
                }
                t.finisher = new Vec3(t.finisher.x, topFluidY + 1.0, t.finisher.z);
            } else t.finisher = new Vec3(t.finisher.x, gy, t.finisher.z);
        }
        // The impact always lands at least FINISHER_MIN blocks from the caster.
        Vec3 off = new Vec3(t.finisher.x - t.anchor.x, 0, t.finisher.z - t.anchor.z);
        // Example: a point 10 blocks east gives direction (1, 0, 0), so the point moves to the
        // block 32 east of the anchor at local surface height. A point within one block of the
        // anchor uses the yaw direction instead.
        if (off.length() < FINISHER_MIN) {
            Vec3 dir = off.lengthSqr() > 1 ? off.normalize()
                : new Vec3(-Math.sin(Math.toRadians(t.yaw)), 0, Math.cos(Math.toRadians(t.yaw)));
            int nx = (int) Math.floor(t.anchor.x + dir.x * FINISHER_MIN);
            int nz = (int) Math.floor(t.anchor.z + dir.z * FINISHER_MIN);
            t.finisher = new Vec3(nx + 0.5,
                SwordRainSequence.localSurfaceY(t.world, nx, nz, t.anchor.y), nz + 0.5);
        }
        // Entering ATTACK broadcasts the finisher and the featured target; the anchor burst
        // follows.
        enter(t, Phase.ATTACK);
        fx(t, t.anchor, 0.60F, 12);
    }

    private static void refreshCandidates(Task t) {
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // The box reaches 128 blocks above and below, then a horizontal circle filter trims its
        // corners; the new list replaces the old one.
        AABB box = new AABB(t.anchor, t.anchor).inflate(t.radius, 128, t.radius);
        t.candidates = t.world.getEntitiesOfClass(LivingEntity.class, box,
            e -> SilentGateTargets.eligible(e, t.caster, cfg.swordTargetMode)
                && Math.hypot(e.getX() - t.anchor.x, e.getZ() - t.anchor.z) <= t.radius);
    }

    /**
     * Handles only the tasks belonging to this level, then runs this level's terrain queues.
     */
    public static void tick(ServerLevel world) {
        long now = world.getGameTime();
        Iterator<Task> it = TASKS.values().iterator();
        while (it.hasNext()) {
            Task t = it.next(); if (t.world != world) continue;
            if (invalid(t)) {
                // Computed before removal. cancelled adds a cooldown only after BUILD, so a slot
                // switch during BUILD gets its cooldown here, while dying in BUILD gets none.
                boolean switchedSlot = (t.phase == Phase.BUILD || t.phase == Phase.WAIT) && !holding(t.caster);
                it.remove(); cancelled(t);
                if (switchedSlot && t.phase == Phase.BUILD) cooldown(t);
                continue;
            }
            boolean early = t.phase == Phase.BUILD || t.phase == Phase.WAIT;
            // Example: a command at tick 1000 gives age 470 at tick 1470 and endAge 15; before age
            // 455, endAge is -1.
            long age = now - (early ? t.started : t.commandedAt);
            double endAge = !early && age >= SwordRainSequence.DROP_AT ? age - SwordRainSequence.DROP_AT : -1.0;
            // The hover uses the age since the start in every phase, so the rise continues
            // smoothly across the command.
            if (shouldLockMovement(t.phase, t.releasedCaster)) pin(t, now - t.started, endAge);
            if (t.phase == Phase.BUILD && age == SwordRainSequence.BANG) fx(t, t.anchor, 0.8F, 16);
            // The first ATTACK tick sees age 1, because command sets commandedAt on the previous
            // tick.
            if (t.phase == Phase.ATTACK) attack(t, (int) age, now);
            Phase next = next(t.phase, age, t.commanded, SyneNorConfig.SERVER.swordWaitTicks);
            // A finished task is removed with a cooldown and no final broadcast.
            if (next == null) { it.remove(); cooldown(t); continue; }
            if (next != t.phase) {
                // Entering ATTACK goes through command, which sets the finisher and broadcasts the
                // phase itself.
                if (next == Phase.ATTACK) command(t);
                else {
                    // The caster is free from here on; clear the fall distance built up in the air.
                    if (next == Phase.END && !t.caster.hasDisconnected()) t.caster.fallDistance = 0;
                    enter(t, next);
                }
            }
        }
        // One deadline is shared by digging and scorching, so together they stay within the
        // terrain budget.
        long terrainDeadline = System.nanoTime() + TERRAIN_NANOS_PER_TICK;
        dig(world, terrainDeadline);
        // Scorching only runs once digging and bowl planning for this level are done.
        if (!DIG.containsKey(world) && !BOWLS.containsKey(world))
            scorch(world, now, terrainDeadline);
    }

    /**
     * Velocity and fall distance are reset every tick, while teleports happen only when the caster
     * drifts more than one block from the hover point.
     */
    private static void pin(Task t, long buildAge, double endAge) {
        Vec3 at = t.anchor.add(0, SwordRainSequence.hover(t.world, t.anchor, buildAge, endAge), 0);
        if (t.caster.isFallFlying()) t.caster.stopFallFlying();
        t.caster.setDeltaMovement(Vec3.ZERO);
        t.caster.fallDistance = 0.0;
        if (t.caster.position().distanceToSqr(at) > 1.0)
            t.caster.connection.teleport(at.x, at.y, at.z, t.caster.getYRot(), t.caster.getXRot());
    }

    private static void attack(Task t, int age, long now) {
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // Candidates are refreshed every 10 ticks, so new arrivals join the volleys and the
        // removed drop out.
        if (age % 10 == 0) refreshCandidates(t);
        // Small craters scattered around the finisher while the swords fall.
        if (age >= 60 && age < 215
            && t.finisher != null && cfg.terrain(cfg.swordTerrainDamage)) rainCraters(t, age);
        Iterator<Strike> pending = t.strikes.iterator();
        while (pending.hasNext()) {
            Strike s = pending.next();
            if (s.at() > now) continue;
            // A strike leaves the list before its checks, so it is applied at most once; dead
            // targets and zero-damage display strikes end here.
            pending.remove();
            if (!s.target().isAlive() || s.damage() <= 0F) continue;
            // Everything but the featured target gets a small outward nudge.
            Vec3 away = s.target().position().subtract(t.anchor);
            away = new Vec3(away.x, 0, away.z);
            // Featured targets, and entities standing over the anchor, get no nudge; the rest get
            // 0.08 outward and 0.04 up.
            Vec3 nudge = s.target() != t.featured && !(away.lengthSqr() < 1e-6)
                ? away.normalize().scale(0.08).add(0, 0.04, 0) : Vec3.ZERO;
            hurtInPlace(s.target(),
                t.world.damageSources().indirectMagic(t.caster, t.caster), s.damage(), nudge);
        }
        // Each fixed impact tick returns early, so no volley is queued on that tick; impacted
        // keeps the main impact from repeating.
        if (age == SwordRainSequence.IMPACTS[0] && !t.impacted) { impact(t); return; }
        if (age == SwordRainSequence.IMPACTS[1]) { flank(t, 1); return; }
        if (age == SwordRainSequence.IMPACTS[2]) { flank(t, 2); return; }
        if (age == SwordRainSequence.FINALE) {
            // A last strike on every live candidate, landing later the farther it stands from the finisher.
            refreshCandidates(t); int rank = 0;
            for (LivingEntity e : t.candidates) {
                if (!e.isAlive()) continue;
                double r = Math.hypot(e.getX() - t.finisher.x, e.getZ() - t.finisher.z);
                // Example: 85 blocks from the finisher gives 13 + 8 ticks, and every second
                // candidate in list order lands one tick later; distances of 170 or more cap at 29
                // or 30.
                long hit = now + 4L + 9L
                    + Math.round(16.0 * Math.min(1.0, r / 170.0)) + rank++ % 2;
                t.strikes.add(new Strike(hit, e, cfg.swordDamage * cfg.damageMultiplier * 2.0F));
            }
        }
        // SwordRainSequence.volley decides from the age how many swords fall this tick.
        int falling = SwordRainSequence.volley(age, t.skySwords * SwordRainSequence.SHOTS);
        LivingEntity featured = t.featured != null && t.featured.isAlive() ? t.featured : null;
        ArrayList<Integer> ids = new ArrayList<>(); ArrayList<Double> hits = new ArrayList<>();
        // Display-only swords on the featured target…
        if (featured != null && age >= 150 && age < 190
            && age % 3 == 0) add(t, featured, 0F, ids, hits, now);
        // …then the finisher damage just before impact, unless it is a boss.
        if (featured != null && age == 189 && !boss(featured))
            SpellDamage.hurt(featured, t.world.damageSources()
                .indirectMagic(t.caster, t.caster), cfg.swordFinisherDamage * cfg.damageMultiplier);
        if (falling > 0) {
            List<LivingEntity> pool = t.candidates.stream()
                .filter(e -> e != featured && e.isAlive() && !e.isRemoved()).toList();
            // Picks are capped so one payload carries at most 64 ids. Seeding on seed + age makes
            // each tick's choice repeatable.
            List<LivingEntity> picks = SilentGateTargets.pick(pool, t.anchor,
                Math.min(falling, SwordRainPayload.MAX_HITS - ids.size()), t.seed + age);
            float damage = cfg.swordDamage * cfg.damageMultiplier;
            for (LivingEntity e : picks) add(t, e, damage, ids, hits, now);
        }
        // Broadcasts only when this tick queued swords.
        if (!ids.isEmpty()) broadcast(t, Phase.ATTACK.ordinal(),
            ids.stream().mapToInt(Integer::intValue).toArray(),
            hits.stream().mapToDouble(Double::doubleValue).toArray());
    }

    private static void add(Task t, LivingEntity target, float damage,
            List<Integer> ids, List<Double> hits, long now) {
        Vec3 c = target.getBoundingBox().getCenter();
        ids.add(target.getId()); hits.add(c.x); hits.add(c.y); hits.add(c.z);
        // Swords fall from 34 blocks above the anchor. Example: anchor Y 64 with the target's
        // centre at 66 gives a fall height of 32.
        double height = t.anchor.y + 34.0 - c.y;
        t.strikes.add(new Strike(now + SwordRainSequence.fallTicks(height), target, damage));
    }

    /** A pending hit that lands at game tick {@code at}; zero damage is display-only. */
    private record Strike(long at, LivingEntity target, float damage) {}

    /** Deals damage but keeps the target's pre-hit motion, adding only the given nudge. */
    static void hurtInPlace(LivingEntity e, DamageSource source, float amount, Vec3 nudge) {
        // Motion is captured before the hit, so whatever velocity the hit gives is replaced by the
        // old motion plus the nudge; dead entities are left alone.
        Vec3 before = e.getDeltaMovement();
        SpellDamage.hurt(e, source, amount);
        if (!e.isAlive()) return;
        e.setDeltaMovement(before.add(nudge));
        // Sends the restored motion to clients.
        e.syncVelocity = true;
    }

    /** Outward shove from {@code at} that fades with distance, plus a small lift. */
    private static Vec3 hop(LivingEntity e, Vec3 at, double d, double r) {
        Vec3 out = new Vec3(e.getX() - at.x, 0, e.getZ() - at.z);
        // k drops linearly from 1 at the centre to 0 at the radius. Example: d = 0 gives 0.35
        // outward and 0.45 up, and d = r gives only 0.25 up.
        double k = Math.max(0, 1 - d / r);
        return (out.lengthSqr() < 1e-6 ? Vec3.ZERO : out.normalize().scale(0.35 * k))
            .add(0, 0.25 + 0.20 * k, 0);
    }

    /** Side blade {@code k}: half finisher damage around its blade point, then terrain. */
    private static void flank(Task t, int k) {
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        Vec3 p = SwordRainSequence.bladePoint(t.anchor, t.finisher, k);
        DamageSource source = t.world.damageSources().indirectMagic(t.caster, t.caster);
        // Half the finisher damage, falling off to no less than 25%. Example: r 10 and d 5 deal
        // half of it. Unlike impact, the featured target is not excluded.
        float half = cfg.swordFinisherDamage * cfg.damageMultiplier * 0.5F;
        double r = cfg.swordFinisherRadius * 0.8;
        if (r > 0) for (LivingEntity e : t.world.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(p, p).inflate(r),
                e -> SilentGateTargets.eligible(e, t.caster, cfg.swordTargetMode))) {
            double d = e.position().distanceTo(p);
            if (d <= r) hurtInPlace(e, source, (float) (half * Math.max(0.25, 1 - d / r)), hop(e, p, d, r));
        }
        // Each blade is seeded differently, so the two flanks carve different debris and scorch
        // patterns.
        carveFlank(t.world, p, t.seed + k);
        fx(t, p, 0.9F, 24);
    }

    /** Flank terrain at the surface below the blade point: flung debris, a bowl and a delayed scorch. */
    static void carveFlank(ServerLevel world, Vec3 point, long seed) {
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        if (!cfg.terrain(cfg.swordTerrainDamage)) return;
        // Terrain works from the local surface below the blade, not from the blade's own height.
        double gy = SwordRainSequence.localSurfaceY(world,
            (int) Math.floor(point.x), (int) Math.floor(point.z), point.y);
        Vec3 gp = new Vec3(point.x, gy, point.z);
        // Throws 45 blocks between 4 and 34 blocks out, then queues a radius-26 bowl and a wide
        // scorch that becomes due five ticks later.
        fling(world, gp, 4.0, 34.0, 45, seed);
        sphere(world, gp, 26);
        scorchLater(world, gp, 44.199999999999996, world.getGameTime() + 5, seed);
    }

    private static void rainCraters(Task t, int age) {
        // Seeded on (seed, age) alone, so a same-seed replay carves the same craters.
        carveRainCraters(t.world, t.finisher, t.seed, age);
    }

    /** Four surface craters sampled around the finisher, seeded on {@code (seed, age)}. */
    static void carveRainCraters(ServerLevel world, Vec3 finisher, long seed, int age) {
        if (finisher == null || !SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.swordTerrainDamage)) return;
        // Seeding on seed*31 + age repeats the same craters for the same cast and age.
        Random rnd = new Random(seed * 31L + age);
        for (int i = 0; i < 4; i++) {
            double th = rnd.nextDouble() * Math.PI * 2;
            // sqrt-distributed over the disc so craters don't clump at the centre
            double r = 4 + 72.0 * Math.sqrt(rnd.nextDouble());
            int x = (int) Math.floor(finisher.x + Math.cos(th) * r);
            int z = (int) Math.floor(finisher.z + Math.sin(th) * r);
            // A crater skipped for an unloaded chunk also skips its size roll, so the craters
            // after it draw different values.
            if (!world.getChunkSource().hasChunk(x >> 4, z >> 4)) continue;
            // The crater centres one block below the local surface.
            int y = (int) Math.floor(SwordRainSequence.localSurfaceY(world, x, z, finisher.y)) - 1;
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = world.getBlockState(pos);
            if (!state.isAir()) world.levelEvent(2001, pos, Block.getId(state));
            // The first crater also throws a little debris.
            if (i == 0) fling(world, new Vec3(x + 0.5, y + 0.5, z + 0.5), 0,
                2.0, 2, seed * 7L + age);
            // Bowls here have radius 2 or 3.
            sphere(world, new Vec3(x + 0.5, y + 0.5, z + 0.5),
                2 + rnd.nextInt(2));
        }
    }

    /** A delayed surface scorch, worked through column by column within the tick deadline. */
    private static final class Scorch {
        /**
         * cursor resumes across ticks, and the random stream is created once, so a scorch split
         * over many ticks rolls the same values as a single pass.
         */
        final ServerLevel world; final Vec3 at; final double radius; final long due;
        final java.util.Random random; int cursor;
        Scorch(ServerLevel w, Vec3 at, double radius, long due, long seed) {
            this.world = w; this.at = at; this.radius = radius; this.due = due;
            this.random = new java.util.Random(seed * 977L + 3);
        }
    }
    /**
     * Holds pending scorches for all levels; each one leaves the list once its whole square is
     * walked.
     */
    private static final List<Scorch> SCORCH = new ArrayList<>();
    /**
     * The fraction of a bowl's radius it reaches below its centre.
     */
    static final double BOWL = 0.6;

    private static void scorchLater(ServerLevel world, Vec3 at, double radius, long due, long seed) {
        SCORCH.add(new Scorch(world, at, radius, due, seed));
    }

    private static void scorch(ServerLevel world, long now, long deadline) {
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // With terrain damage off, this level's scorches are dropped instead of waiting.
        if (!cfg.terrain(cfg.swordTerrainDamage)) { SCORCH.removeIf(s -> s.world == world); return; }
        Iterator<Scorch> it = SCORCH.iterator();
        while (it.hasNext()) {
            Scorch s = it.next();
            if (s.world != world || s.due > now) continue;
            // The cursor walks a (2R+1)² square; the radius is rounded up, so the circle always
            // fits.
            Random rnd = s.random; int radiusColumns = (int) Math.ceil(s.radius), width = radiusColumns * 2 + 1;
            BlockState deepslate = Blocks.COBBLED_DEEPSLATE.defaultBlockState();
            BlockState basalt = Blocks.BASALT.defaultBlockState(), coarse = Blocks.COARSE_DIRT.defaultBlockState();
            BlockState magma = Blocks.MAGMA_BLOCK.defaultBlockState();
            while (s.cursor < width * width) {
                // The deadline is checked every 32 cells; returning leaves the scorch in the list
                // with its cursor saved.
                if ((s.cursor & 31) == 0 && System.nanoTime() >= deadline) return;
                // The cursor divided by the width gives dx, and the remainder gives dz.
                int dx = s.cursor / width - radiusColumns, dz = s.cursor % width - radiusColumns; s.cursor++;
                double d = Math.hypot(dx, dz) / s.radius;
                // Cells beyond the radius are skipped. A cell is kept with chance 0.9*(1-d)^0.6.
                // Example: 0.9 at the centre, about 0.59 at half the radius.
                if (d > 1 || rnd.nextDouble() > 0.90 * Math.pow(1 - d, 0.60)) continue;
                int x = (int) Math.floor(s.at.x) + dx, z = (int) Math.floor(s.at.z) + dz;
                if (!world.getChunkSource().hasChunk(x >> 4, z >> 4)) continue;
                BlockPos pos = new BlockPos(x, (int) Math.floor(SwordRainSequence.localSurfaceY(world, x, z, s.at.y)) - 1, z);
                BlockState state = world.getBlockState(pos);
                if (state.isAir() || state.hasBlockEntity() || !state.getFluidState().isEmpty()
                    || state.getDestroySpeed(world, pos) < 0.0F) continue;
                double r = rnd.nextDouble();
                // Inside 0.3, 14% of cells become magma; other rolls fall through to the middle
                // band, where below 0.55 gives deepslate and otherwise basalt. Beyond 0.6, 75%
                // become coarse dirt and the rest deepslate.
                BlockState to = d < 0.30 && r < 0.14 ? magma
                    : (d < 0.60 ? (r < 0.55 ? deepslate : basalt) : (r < 0.75 ? coarse : deepslate));
                world.setBlock(pos, to, 2);
                // Inside half the radius, half the cells also recolour the block beneath, under
                // the same rules for which blocks may be changed.
                if (d < 0.50 && rnd.nextDouble() < 0.50) {
                    BlockPos below = pos.below();
                    BlockState bs = world.getBlockState(below);
                    if (!bs.isAir() && !bs.hasBlockEntity() && bs.getFluidState().isEmpty()
                        && bs.getDestroySpeed(world, below) >= 0.0F)
                        world.setBlock(below, rnd.nextDouble() < 0.5 ? deepslate : basalt, 2);
                }
            }
            it.remove();
        }
    }

    static void fling(ServerLevel world, Vec3 at, double rMin, double rMax, int count, long seed) {
        // Seeded from the caller's seed, so a given impact always throws the same pattern.
        Random rnd = new Random(seed * 131L + 17);
        for (int i = 0; i < count; i++) {
            double th = rnd.nextDouble() * Math.PI * 2;
            // sqrt-distributed so throws land as a ring field, not clustered at centre
            double r = rMin + (rMax - rMin) * Math.sqrt(rnd.nextDouble());
            int x = (int) Math.floor(at.x + Math.cos(th) * r);
            int z = (int) Math.floor(at.z + Math.sin(th) * r);
            // An unloaded chunk skips the speed rolls as well, which shifts every later throw.
            if (!world.getChunkSource().hasChunk(x >> 4, z >> 4)) continue;
            BlockPos pos = new BlockPos(x, (int) Math.floor(SwordRainSequence.localSurfaceY(world, x, z, at.y)) - 1, z);
            BlockState state = world.getBlockState(pos);
            if (state.isAir() || state.hasBlockEntity() || !state.getFluidState().isEmpty()
                || state.getDestroySpeed(world, pos) < 0.0F) continue;
            // The surface block turns into a falling entity, and dropItem false means it yields no
            // item if it breaks.
            FallingBlockEntity block = FallingBlockEntity.fall(world, pos, state);
            block.dropItem = false;
            // Thrown outward along th on a rising arc; the random part of the outward
            // speed shrinks with distance from the centre.
            double out = 0.35 + 0.90 * rnd.nextDouble() * (1 - (r / (rMax + 1)) * 0.5);
            double up = 0.70 + 1.10 * rnd.nextDouble();
            block.setDeltaMovement(Math.cos(th) * out, up, Math.sin(th) * out);
        }
    }

    /** Queue a bowl to be planned and dug around {@code at}. */
    private static void sphere(ServerLevel world, Vec3 at, int radius) {
        // Only queues the bowl; its cells reach the dig set later, through planBowls.
        BOWLS.computeIfAbsent(world, w -> new ArrayDeque<>()).add(new Bowl(BlockPos.containing(at), radius));
    }

    /** One impact bowl, enumerated lazily: a cursor walks the bounding box across
     *  ticks and queues every cell inside the half-ellipsoid (shallower below the
     *  centre, by the BOWL depth fraction). */
    private static final class Bowl {
        final BlockPos center;
        final int radius;
        final int width;
        final int lower;
        final int height;
        final double depth;
        int cursor;
        Bowl(BlockPos c, int radius) {
            this.center = c;
            this.radius = radius;
            this.width = radius * 2 + 1;
            this.depth = radius * BOWL;
            this.lower = (int) Math.ceil(depth);
            // Example: radius 38 gives depth 22.8, 23 rows below the centre, a height of 62 rows
            // and a width of 77.
            this.height = lower + radius + 1;
        }

        /** Enqueue the next slice of cells until the deadline or the queue cap.
         *  Returns true once the whole bowl has been enqueued. */
        boolean plan(LongLinkedOpenHashSet queue, long deadline) {
            int size = width * height * width;
            while (cursor < size && queue.size() < PLANNED_BLOCK_BUFFER) {
                // The clock is read every 32 cells; stopping at either the deadline or the buffer
                // cap leaves the cursor for the next tick.
                if ((cursor & 31) == 0 && System.nanoTime() >= deadline) return false;
                // z changes fastest, then y, then x. Example with radius 2 (width 5, height 5,
                // depth 1.2): cursor 7 gives z 0, y -1, x -2, which is skipped because 4/4 +
                // (1/1.2)² > 1.
                int z = cursor % width - radius;
                int v = cursor++;
                int column = v / width;
                int y = column % height - lower;
                int x = column / height - radius;
                double v2 = y < 0 ? y / depth : y / (double) radius;
                if ((x * x + z * z) / (double) (radius * radius) + v2 * v2 <= 1.0)
                    queue.add(BlockPos.asLong(center.getX() + x, center.getY() + y, center.getZ() + z));
            }
            return cursor == size;
        }
    }

    private static void planBowls(ServerLevel world, long terrainDeadline) {
        ArrayDeque<Bowl> bowls = BOWLS.get(world);
        if (bowls == null) return;
        // Planning ends at whichever comes first, its own 2 ms or the shared terrain deadline.
        long deadline = Math.min(terrainDeadline, System.nanoTime() + PLAN_NANOS_PER_TICK);
        // The dig queue is created even before any cell is added; dig removes it again if it stays
        // empty.
        LongLinkedOpenHashSet queue = DIG.computeIfAbsent(world, w -> new LongLinkedOpenHashSet());
        while (!bowls.isEmpty() && System.nanoTime() < deadline) {
            // An unfinished bowl stays at the head, so bowls are always planned one at a time in
            // queue order.
            if (!bowls.element().plan(queue, deadline)) break;
            bowls.remove();
        }
        if (bowls.isEmpty()) BOWLS.remove(world);
    }

    /** Digs queued cells within the per-tick budget and deadline, dropping the
     *  displacement records of removed blocks. */
    static void dig(ServerLevel world, long deadline) {
        // With terrain damage off, pending digs and bowls for the level are thrown away.
        if (!SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.swordTerrainDamage)) {
            DIG.remove(world);
            BOWLS.remove(world);
            return;
        }
        // Planning runs first, so cells planned this tick can be dug in the same tick.
        planBowls(world, deadline);
        LongLinkedOpenHashSet queue = DIG.get(world); if (queue == null) return;
        int budget = DIG_PER_TICK, scan = budget * 6; boolean displaced = false;
        // Visited cells leave the queue whether or not they were dug.
        LongListIterator it = queue.iterator();
        while (budget > 0 && scan-- > 0 && it.hasNext()
            // Limit the wall clock as well as the block count.
            && ((scan & 31) != 31 || System.nanoTime() < deadline)) {
            BlockPos pos = BlockPos.of(it.nextLong());
            // Cells are removed before any check, so a cell in an unloaded chunk is dropped and
            // never retried.
            it.remove();
            if (!world.isInWorldBounds(pos) || !world.hasChunkAt(pos)) continue;
            BlockState state = world.getBlockState(pos);
            // Air, dragon eggs, block entities and unbreakable blocks are left alone.
            if (state.isAir() || state.is(Blocks.DRAGON_EGG) || state.hasBlockEntity()
                || state.getDestroySpeed(world, pos) < 0.0F) continue;
            // Removing a block also drops its displacement record; the saved state is marked dirty
            // once, after the loop.
            if (SpatialDisplacementManager.getActiveRecord(world.dimension(), pos) != null) {
                SpatialDisplacementManager.removeActiveRecord(world.dimension(), pos); displaced = true;
            }
            world.setBlock(pos, Blocks.AIR.defaultBlockState(), 50);
            // Only cells actually cleared count against the block budget; skipped cells use only
            // scan.
            budget--;
        }
        if (queue.isEmpty()) DIG.remove(world);
        if (displaced) DisplacementPersistentState.getServerState(world).setDirty();
    }

    /** The main finisher impact: damage around the finisher point, then terrain. */
    private static void impact(Task t) {
        // Set before anything else, so later ticks at the impact age cannot run it again.
        t.impacted = true;
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        Vec3 p = t.finisher;
        DamageSource source = t.world.damageSources().indirectMagic(t.caster, t.caster);
        float full = cfg.swordFinisherDamage * cfg.damageMultiplier;
        // The featured target takes full damage once and is left out of the falloff below.
        if (t.featured != null && t.featured.isAlive())
            SpellDamage.hurt(t.featured, source, full);
        double r = cfg.swordFinisherRadius;
        if (r > 0) for (LivingEntity e : t.world.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(p, p).inflate(r),
                e -> e != t.featured && SilentGateTargets.eligible(e, t.caster, cfg.swordTargetMode))) {
            double d = e.position().distanceTo(p);
            // Falloff never drops below 25%. Example: r 12 and d 9 deal a quarter of the full
            // damage.
            if (d <= r) hurtInPlace(e, source,
                (float) (full * Math.max(0.25, 1.0 - d / r)),
                hop(e, p, d, r));
        }
        // The fissure runs from the anchor, where the caster hovered, to the impact point.
        carveImpact(t.world, t.anchor, p, t.seed);
        fx(t, p, 1F, 30);
    }

    /** Impact terrain: flung debris, the crater bowl, a delayed scorch and the
     *  fissure cells queued for digging. */
    static void carveImpact(ServerLevel world, Vec3 anchor, Vec3 finisher, long seed) {
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        if (!cfg.terrain(cfg.swordTerrainDamage)) return;
        // Throws 90 blocks 6 to 52 blocks out, then queues a radius-38 bowl and a scorch due five
        // ticks later; since scorch waits for empty dig and bowl queues, it works on the ground
        // after the crater has been dug.
        fling(world, finisher, 6.0, 52.0, 90, seed);
        sphere(world, finisher, 38);
        scorchLater(world, finisher, 64.6, world.getGameTime() + 5, seed);
        // Duplicate, out-of-bounds and undiggable cells are skipped by dig().
        LongLinkedOpenHashSet queue = DIG.computeIfAbsent(world, w -> new LongLinkedOpenHashSet());
        for (BlockPos cell : SwordRainSequence.fissure(
            anchor, finisher, cfg.swordFissureLength, seed)) queue.add(cell.asLong());
    }

}
