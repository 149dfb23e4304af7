/*
 * Runs a wand skill on the server as a per-caster state machine. Phase 0 charges with the caster
 * pinned in place. Phase 1 moves a projectile point each tick until it meets terrain, an entity,
 * an unloaded chunk or its target. Phase 2 drives column damage, slowness, a shockwave ring and
 * staged terrain work under a block budget shared by all tasks in the level. A crater still
 * carving when its task ends moves to a settling list, and chunks kept forced for it are
 * reference-counted in CHUNK_OWNERS so overlapping casts never unforce each other's chunks.
 * Callers use beginCharge and releaseCharge, then tick once per level tick.
 */
package net.synenor.skill;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.network.FugaFxPayload;
import net.synenor.platform.Services;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FugaManager {
    /**
     * A crater that outlives its task: impactAt is the task's phase-2 start tick, and forced is
     * the chunk list whose ownership counts pass over from the task and are released when carving
     * stops.
     */
    private record Settling(ServerLevel world, FugaCrater crater, long impactAt, List<Long> forced) {
    }

    /**
     * Per-caster state. phase is 0 while charging, 1 in flight and 2 after impact. origin and
     * target are the flight ends, position is the current point, and origin becomes the impact
     * point. phaseAt for phase 2 lies TRANSITION_TICKS in the future, so elapsed time starts
     * negative.
     */
    private static final class Task {
        final ServerPlayer caster;
        final ServerLevel world;
        final InteractionHand hand;
        /**
         * Kept by reference so that invalid() notices any other stack in that hand, even one that
         * is equal.
         */
        final ItemStack wand;
        final Vec3 anchor;
        final long started;
        Vec3 origin;
        Vec3 target;
        Vec3 position;
        int phase = 0;
        long phaseAt;
        FugaCrater crater;
        /**
         * Identities already damaged by the column, so each target takes that damage at most once
         * per cast.
         */
        final Set<UUID> struck = new HashSet<>();
        /**
         * Players already sent the current state; emptied on every phase change so everyone in
         * range is sent it again.
         */
        final Set<ServerPlayer> viewers = new HashSet<>();
        /**
         * forced holds the keys this task has counted in CHUNK_OWNERS; toForce holds keys still
         * waiting, drained FORCE_PER_TICK at a time.
         */
        List<Long> forced = new ArrayList<>();
        final ArrayDeque<Long> toForce = new ArrayDeque<>();

        Task(ServerPlayer caster, InteractionHand hand) {
            this.caster = caster;
            this.world = caster.level();
            this.hand = hand;
            this.wand = caster.getItemInHand(hand);
            this.started = this.world.getGameTime();
            this.phaseAt = this.started;
            this.position = caster.position();
            this.anchor = caster.position();
            this.origin = this.position;
            // Provisional aim only; releaseCharge recomputes it from the eye position at the
            // moment of release.
            this.target = FugaSequence.launchTarget(caster.getEyePosition(), caster.getLookAngle());
        }
    }

    /**
     * One task per caster UUID; insertion order makes earlier casts spend the shared per-tick
     * block budget first.
     */
    private static final Map<UUID, Task> TASKS = new LinkedHashMap<>();
    private static final List<Settling> SETTLING = new ArrayList<>();
    private static final double VIEW_RADIUS = 256.0;
    /**
     * Per level, chunk key to the number of tasks and settlings holding it; a chunk is unforced
     * only when its count drops to zero.
     */
    private static final Map<ServerLevel, Map<Long, Integer>> CHUNK_OWNERS = new IdentityHashMap<>();
    static final int FORCE_PER_TICK = 2;

    private FugaManager() {
    }

    /**
     * Refuses a caster who is dead, spectating, riding, in a disallowed dimension or already
     * casting, refuses a level that already runs four tasks, and refuses any held item other than
     * a SyneNorItem in skill mode 6. On success it registers the task and sends phase 0 to nearby
     * players.
     */
    public static boolean beginCharge(ServerPlayer caster, InteractionHand hand) {
        if (!caster.isAlive() || caster.isSpectator() || caster.isPassenger()
            || !SyneNorConfig.SERVER.isDimensionAllowed(caster.level().dimension().identifier().toString())
            || TASKS.containsKey(caster.getUUID())
            || TASKS.values().stream().filter(t -> t.world == caster.level()).count() >= 4L) {
            return false;
        }
        if (!(caster.getItemInHand(hand).getItem() instanceof SyneNorItem)
            || SyneNorItem.getSkillMode(caster.getItemInHand(hand)) != SyneNorItem.MODE_FUGA) {
            return false;
        }
        Task task = new Task(caster, hand);
        TASKS.put(caster.getUUID(), task);
        broadcast(task, FugaFxPayload.CHARGE);
        return true;
    }

    /**
     * True only during charging, and only while the caster is alive, not spectating and still in
     * the task's level.
     */
    public static boolean movementLocked(ServerPlayer caster) {
        Task task = TASKS.get(caster.getUUID());
        return task != null
            && FugaSequence.movementLocked(task.phase)
            && caster.isAlive()
            && !caster.isSpectator()
            && task.world == caster.level();
    }

    /**
     * Covers every phase of a valid task, not the settling that follows it.
     */
    public static boolean invulnerable(ServerPlayer caster) {
        Task task = TASKS.get(caster.getUUID());
        return task != null && !invalid(task);
    }

    /**
     * Works in any phase: removes the task, sends phase 3 to players in range and drops this
     * task's hold on its chunks.
     */
    public static void cancelCharge(ServerPlayer caster) {
        Task task = TASKS.remove(caster.getUUID());
        if (task != null) {
            broadcast(task, FugaFxPayload.CANCEL);
            release(task.world, task.forced);
        }
    }

    /**
     * Does nothing unless the task is still charging. A release before CHARGE_TICKS have passed,
     * or with the task invalid, cancels the cast instead.
     */
    public static void releaseCharge(ServerPlayer caster) {
        Task task = TASKS.get(caster.getUUID());
        if (task == null || task.phase != 0) {
            return;
        }
        if (invalid(task) || !FugaSequence.ready(task.world.getGameTime(), task.started)) {
            cancelCharge(caster);
            return;
        }
        task.origin = task.position = caster.getEyePosition();
        task.target = FugaSequence.launchTarget(task.origin, caster.getLookAngle());
        task.phase = 1;
        task.phaseAt = task.world.getGameTime();
        broadcast(task, FugaFxPayload.FIRE);
        // Pushes the caster against the look direction with a lift of at least 0.12. Looking level
        // along +z gives (0, 0.12, -0.55); looking straight down gives (0, 0.165, 0), since 0.55 *
        // 0.3 beats the floor.
        Vec3 recoil = caster.getLookAngle().scale(-0.55);
        caster.setDeltaMovement(recoil.x, Math.max(0.12, recoil.y * 0.3), recoil.z);
        caster.syncVelocity = true;
    }

    /**
     * The cast stays valid only while the same wand stack sits in the same hand, still in mode 6,
     * held by a live, connected, non-spectating caster in the task's level.
     */
    private static boolean invalid(Task task) {
        return !task.caster.isAlive()
            || task.caster.hasDisconnected()
            || task.caster.isSpectator()
            || task.caster.level() != task.world
            || task.caster.getItemInHand(task.hand) != task.wand
            || SyneNorItem.getSkillMode(task.wand) != SyneNorItem.MODE_FUGA;
    }

    /**
     * Called once per level tick. The budget of 32768 is shared by every task and settling crater
     * in the level, and dueAt puts an 8 ms wall-clock limit on carving.
     */
    public static void tick(ServerLevel world) {
        SpellDamage.poolExperience(world);
        EntitySkillRunner.tick(world);
        int budget = 32768;
        long dueAt = System.nanoTime() + 8000000L;
        var iterator = TASKS.values().iterator();
        while (iterator.hasNext()) {
            Task task = iterator.next();
            if (task.world != world) {
                continue;
            }
            // Charging ends when the caster stops using the wand; later phases run on their own.
            if (invalid(task) || task.phase == 0 && !task.caster.isUsingItem()) {
                // A cooldown starts only when a present caster swapped the wand or changed its
                // mode; death, disconnect, spectating or letting go during the charge start none
                // here.
                if (task.caster.isAlive() && !task.caster.hasDisconnected() && !task.caster.isSpectator()
                    && (task.caster.getItemInHand(task.hand) != task.wand || SyneNorItem.getSkillMode(task.wand) != SyneNorItem.MODE_FUGA)) {
                    SkillCooldowns.start(task.caster, SyneNorItem.MODE_FUGA, SyneNorConfig.skillCooldownTicks(SyneNorItem.MODE_FUGA, 1));
                }
                broadcast(task, FugaFxPayload.CANCEL);
                release(task.world, task.forced);
                iterator.remove();
                continue;
            }
            // While charging, speed is zeroed and fall damage cleared; the caster is teleported
            // back only after drifting past 1 cm, because the check compares squared distance with
            // 1e-4.
            if (FugaSequence.movementLocked(task.phase)) {
                if (task.caster.isFallFlying()) {
                    task.caster.stopFallFlying();
                }
                task.caster.setDeltaMovement(Vec3.ZERO);
                task.caster.fallDistance = 0;
                if (task.caster.position().distanceToSqr(task.anchor) > 1.0e-4) {
                    task.caster.connection.teleport(
                        task.anchor.x,
                        task.anchor.y,
                        task.anchor.z,
                        task.caster.getYRot(),
                        task.caster.getXRot()
                    );
                }
            }
            if (task.phase == 1) {
                advance(task);
            }
            long now = world.getGameTime();
            // Every fifth tick players who came into range are sent the state; phase 2 skips only
            // its final tick, when the task is removed anyway.
            if (now % 5L == 0L && (task.phase != 2 || now - task.phaseAt < FugaSequence.END_TICK)) {
                syncViewers(task);
            }
            if (task.phase != 2) {
                continue;
            }
            forceSome(world, task.toForce, task.forced, FORCE_PER_TICK);
            // Negative during the transition ticks. Slowness checks only an upper bound, so it
            // already applies then, while every other effect waits for a non-negative age.
            long elapsed = now - task.phaseAt;
            if (elapsed < FugaSequence.ORB_TICKS && world.getGameTime() % 10 == 0) {
                slow(task);
            }
            // At the end the chunk list passes to a settling entry unchanged when carving should
            // go on; otherwise the chunks are released at once.
            if (elapsed >= FugaSequence.END_TICK) {
                broadcast(task, FugaFxPayload.END);
                iterator.remove();
                if (task.crater != null
                    && !task.crater.finished()
                    && SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.fugaTerrainDamage)) {
                    SETTLING.add(new Settling(world, task.crater, task.phaseAt, task.forced));
                } else {
                    release(world, task.forced);
                }
                continue;
            }
            // Column damage and the shockwave start at ORB_TICKS (80).
            if (elapsed >= FugaSequence.ORB_TICKS) {
                damage(task, elapsed);
                outflow(task, elapsed);
            }
            // Upheaval runs for ages 8 to 71 and pressing for 44 to 83. Each step subtracts what
            // it returns from the shared budget, so later tasks in the same tick get less.
            if (elapsed >= 8L
                && elapsed < 72L
                && budget > 0
                && task.crater != null
                && SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.fugaTerrainDamage)) {
                budget -= task.crater.upheave(world, budget, elapsed);
            }
            if (elapsed >= 44L
                && elapsed < 84L
                && budget > 0
                && task.crater != null
                && SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.fugaTerrainDamage)) {
                budget -= task.crater.press(world, budget, elapsed);
            }
            // No null check is needed: advance always creates the crater when it sets phase 2.
            if (FugaSequence.terrainActive(elapsed)
                && budget > 0
                && SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.fugaTerrainDamage)) {
                budget -= task.crater.carve(world, budget, dueAt, elapsed);
            }
        }
        // Settling craters get whatever budget the live tasks left over.
        settle(world, budget, dueAt);
    }

    /**
     * Age runs from the phase-2 start tick, so a settling entry carves from 305 until
     * terrainActive ends at 545, unless its crater finishes or terrain damage is disabled first;
     * at that point its chunks are released.
     */
    private static void settle(ServerLevel world, int budget, long dueAt) {
        var iterator = SETTLING.iterator();
        while (iterator.hasNext()) {
            Settling settling = iterator.next();
            if (settling.world() != world) {
                continue;
            }
            double age = world.getGameTime() - settling.impactAt();
            if (settling.crater().finished()
                || !FugaSequence.terrainActive(age)
                || !SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.fugaTerrainDamage)) {
                release(settling.world(), settling.forced());
                iterator.remove();
                continue;
            }
            if (budget > 0) {
                budget -= settling.crater().carve(world, budget, dueAt, age);
            }
        }
    }

    /**
     * Each tick the eased nominal point is shortened at the first unloaded chunk, then at terrain,
     * then at the nearest entity box grown by 0.5. Impact happens on a hit, on an unloaded stop or
     * on reaching the target.
     */
    private static void advance(Task task) {
        Vec3 from = task.position;
        Vec3 nominal = FugaSequence.arrowPosition(
            task.origin,
            task.target,
            task.world.getGameTime() - task.phaseAt
        );
        Vec3 move = loadedEndpoint(task.world, from, nominal);
        // True when loadedEndpoint stopped short of the nominal point.
        boolean unloaded = move.distanceToSqr(nominal) > 1.0e-12;
        BlockHitResult terrain = task.world.clip(new ClipContext(
            from,
            move,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            task.caster
        ));
        boolean hit = terrain.getType() != HitResult.Type.MISS;
        if (hit) {
            move = terrain.getLocation();
        }
        // Starts from the terrain hit distance, so only entities nearer than the terrain replace
        // it; a box that already contains the start point wins at distance zero.
        double best = from.distanceToSqr(move);
        for (Entity entity : task.world.getEntities(task.caster, new AABB(from, move).inflate(1.0), e -> e.isAlive() && e.isPickable())) {
            var box = entity.getBoundingBox().inflate(0.5);
            Optional<Vec3> point = box.contains(from) ? Optional.of(from) : box.clip(from, move);
            if (point.isPresent() && from.distanceToSqr(point.get()) <= best) {
                move = point.get();
                best = from.distanceToSqr(move);
                hit = true;
            }
        }
        task.position = move;
        // The impact point is dropped or lifted to one above the WORLD_SURFACE height when its
        // chunk is loaded, so a hit in mid-air still lands on the ground, never below the level's
        // minimum Y.
        if (hit || unloaded || move.distanceToSqr(task.target) < 1.0e-6) {
            var chunk = task.world.getChunkSource()
                .getChunkNow(Mth.floor(move.x) >> 4, Mth.floor(move.z) >> 4);
            if (chunk != null) {
                int local = chunk.getHeight(
                    Heightmap.Types.WORLD_SURFACE,
                    Mth.floor(move.x) & 15,
                    Mth.floor(move.z) & 15
                ) + 1;
                move = new Vec3(move.x, Math.max(task.world.getMinY(), local), move.z);
                task.position = move;
            }
            task.origin = move;
            task.phase = 2;
            // Pushing phaseAt ahead leaves TRANSITION_TICKS before elapsed reaches zero.
            task.phaseAt = task.world.getGameTime() + FugaSequence.TRANSITION_TICKS;
            task.crater = new FugaCrater(
                BlockPos.containing(move),
                SyneNorConfig.SERVER.fugaTerrainRadius
            );
            if (SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.fugaTerrainDamage)) {
                // Chunks are queued nearest first, and only when terrain damage is enabled.
                task.toForce.addAll(forceOrder(
                    BlockPos.containing(move),
                    FugaCrater.reach(SyneNorConfig.SERVER.fugaTerrainRadius)
                ));
            }
            broadcast(task, FugaFxPayload.IMPACT);
        }
    }

    // Walks the segment chunk by chunk and stops just before the first unloaded chunk.
    static Vec3 loadedEndpoint(ServerLevel world, Vec3 start, Vec3 end) {
        // A start that is itself unloaded gives zero movement.
        if (!loaded(world, start)) {
            return start;
        }
        // Gathers the fractions of the segment where any axis crosses a multiple of 16. For x from
        // 10 to 40, first is 1 and last is 2, giving t = 0.2 at 16 and t ≈ 0.733 at 32.
        var boundaries = new TreeSet<Double>();
        boundaries.add(0.0);
        boundaries.add(1.0);
        double[] starts = new double[] {start.x, start.y, start.z};
        double[] ends = new double[] {end.x, end.y, end.z};
        double[] deltas = new double[] {end.x - start.x, end.y - start.y, end.z - start.z};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(deltas[axis]) < 1.0e-12) {
                continue;
            }
            int first = (int) Math.floor(Math.min(starts[axis], ends[axis]) / 16.0) + 1;
            int last = (int) Math.floor(Math.max(starts[axis], ends[axis]) / 16.0);
            for (int chunk = first; chunk <= last; chunk++) {
                double t = (chunk * 16.0 - starts[axis]) / deltas[axis];
                if (t > 0.0 && t < 1.0) {
                    boundaries.add(t);
                }
            }
        }
        double last = 0.0;
        for (double next : boundaries) {
            if (next <= last) {
                continue;
            }
            // Each piece is tested at its midpoint; the first unloaded piece returns a point just
            // before its start.
            if (!loaded(world, start.lerp(end, (last + next) * 0.5))) {
                return start.lerp(end, Math.max(0.0, last - 1.0e-8));
            }
            last = next;
        }
        // When the end block itself fails the check, a point just short of the end is returned.
        return loaded(world, end) ? end : start.lerp(end, 0.99999999);
    }

    /**
     * Requires build height and a chunk already present, because getChunkNow does not load chunks.
     */
    private static boolean loaded(ServerLevel world, Vec3 position) {
        BlockPos block = BlockPos.containing(position);
        return world.isInWorldBounds(block)
            && world.getChunkSource().getChunkNow(block.getX() >> 4, block.getZ() >> 4) != null;
    }

    /**
     * Forms a cylinder of the current column radius, capped by the configured radius, from the
     * level's minimum Y up to COLUMN_HEIGHT above the impact point; the horizontal bound is
     * applied in hit.
     */
    private static void damage(Task task, long elapsed) {
        double radius = Math.min(FugaSequence.columnRadius(elapsed), SyneNorConfig.SERVER.fugaTerrainRadius);
        if (radius <= 0.0) {
            return;
        }
        Vec3 center = task.position;
        var box = new AABB(
            center.x - radius,
            task.world.getMinY(),
            center.z - radius,
            center.x + radius,
            center.y + FugaSequence.COLUMN_HEIGHT,
            center.z + radius
        );
        for (LivingEntity entity : task.world.getEntitiesOfClass(LivingEntity.class, box, e -> e != task.caster && e.isAlive() && (!(e instanceof Player player) || !player.isCreative() && !player.isSpectator()))) {
            hit(task, entity, radius);
        }
        for (Entity extra : SpellDamage.extraTargets(task.world, box)) {
            hit(task, extra, radius);
        }
    }

    /**
     * Runs every 10 ticks and applies a 30-tick effect, so targets stay slowed with no gap. Reach
     * is horizontal within min(57.6, configured radius), and vertical from 16 below to 48 above
     * the center.
     */
    private static void slow(Task task) {
        if (!SyneNorConfig.SERVER.fugaSlowness) {
            return;
        }
        double radius = Math.min(57.599999999999994, SyneNorConfig.SERVER.fugaTerrainRadius);
        Vec3 center = task.position;
        if (radius <= 0.0) {
            return;
        }
        for (LivingEntity entity : task.world.getEntitiesOfClass(LivingEntity.class, new AABB(center.x - radius, center.y - 16.0, center.z - radius, center.x + radius, center.y + 48.0, center.z + radius), e -> e != task.caster && e.isAlive() && Math.hypot(e.getX() - center.x, e.getZ() - center.z) <= radius && (!(e instanceof Player player) || !player.isCreative() && !player.isSpectator()))) {
            entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 3, false, false));
        }
    }

    private static void hit(Task task, Entity entity, double radius) {
        UUID identity = SpellDamage.identity(entity);
        // Hits are counted only when hurt reports success, so a target it failed to hurt is tried
        // again on later ticks.
        if (Math.hypot(entity.getX() - task.position.x, entity.getZ() - task.position.z) > radius || task.struck.contains(identity)) {
            return;
        }
        float amount = SyneNorConfig.SERVER.fugaDamage * SyneNorConfig.SERVER.damageMultiplier;
        if (SpellDamage.hurt(entity, task.world.damageSources().indirectMagic(task.caster, task.caster), amount)) {
            task.struck.add(identity);
        }
    }

    /**
     * Clients get the flight ends with the phase and its start tick; after impact the origin is
     * the impact point.
     */
    private static FugaFxPayload payload(Task task, int phase, long phaseAt) {
        Vec3 o = task.origin;
        return new FugaFxPayload(
            task.caster.getId(),
            task.started,
            o.x,
            o.y,
            o.z,
            task.target.x,
            task.target.y,
            task.target.z,
            phase,
            phaseAt
        );
    }

    /**
     * Phases 3 and 4 go once to everyone near the origin with the current tick; other phases reset
     * viewers so that syncViewers sends the new state to all in range.
     */
    private static void broadcast(Task task, int phase) {
        if (phase == FugaFxPayload.CANCEL || phase == FugaFxPayload.END) {
            Services.NETWORK.sendToNearby(task.world, task.origin, VIEW_RADIUS, payload(task, phase, task.world.getGameTime()));
        } else {
            task.viewers.clear();
            syncViewers(task);
        }
    }

    /**
     * Players who left the range or the level are dropped so they are sent the state again when
     * they return. The payload is built at most once per call, and only when someone new is in
     * range.
     */
    private static void syncViewers(Task task) {
        Vec3 o = task.origin;
        double range = VIEW_RADIUS * VIEW_RADIUS;
        task.viewers.removeIf(player -> player.hasDisconnected() || player.level() != task.world || player.distanceToSqr(o) >= range);
        FugaFxPayload payload = null;
        for (ServerPlayer player : task.world.players()) {
            if (player.hasDisconnected() || player.distanceToSqr(o) >= range) {
                continue;
            }
            if (task.viewers.add(player)) {
                if (payload == null) {
                    payload = payload(task, task.phase, task.phaseAt);
                }
                Services.NETWORK.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Releases every held chunk before clearing the maps, since release needs CHUNK_OWNERS.
     */
    public static void clearAllTasks() {
        for (Task task : TASKS.values()) {
            release(task.world, task.forced);
        }
        for (Settling settling : SETTLING) {
            release(settling.world(), settling.forced());
        }
        TASKS.clear();
        SETTLING.clear();
        CHUNK_OWNERS.clear();
        EntitySkillRunner.clearAllTasks();
    }

    // Chunk keys pack x in the high and z in the low 32 bits, nearest chunks first.
    static List<Long> forceOrder(BlockPos center, int radius) {
        // reach is the chunk radius plus one, and offsets are kept within squared distance reach²
        // + 1. For radius 48, reach is 4: (4,1) at 17 is kept while (4,2) and (3,3) are not. The
        // sort is stable, so ties keep dx-major order.
        var order = new ArrayList<long[]>();
        int reach = (radius >> 4) + 1;
        int originX = center.getX() >> 4;
        int originZ = center.getZ() >> 4;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                if (dx * dx + dz * dz <= reach * reach + 1) {
                    order.add(new long[] {
                        dx * dx + dz * dz,
                        ((long) (originX + dx) << 32) | ((originZ + dz) & 0xffffffffL)
                    });
                }
            }
        }
        order.sort(Comparator.comparingLong(key -> key[0]));
        var result = new ArrayList<Long>();
        for (long[] key : order) {
            result.add(key[1]);
        }
        return result;
    }

    private static void forceSome(
        ServerLevel world,
        ArrayDeque<Long> plan,
        List<Long> forced,
        int budget
    ) {
        if (plan.isEmpty()) {
            return;
        }
        var owners = CHUNK_OWNERS.computeIfAbsent(world, unused -> new HashMap<>());
        // A chunk no one holds is forced first; if the level refuses, the key is dropped for good
        // and not counted. A chunk someone already holds only gains a count.
        for (int i = 0; i < budget && !plan.isEmpty(); i++) {
            long key = plan.poll();
            Integer current = owners.get(key);
            if (current == null && !world.setChunkForced((int) (key >> 32), (int) key, true)) {
                continue;
            }
            owners.put(key, current == null ? 1 : current + 1);
            forced.add(key);
        }
        if (owners.isEmpty()) {
            CHUNK_OWNERS.remove(world);
        }
    }

    /**
     * Takes one count off each key and unforces the chunk when the count reaches zero. With no map
     * for the level, the list is simply emptied.
     */
    private static void release(ServerLevel world, List<Long> forced) {
        if (forced.isEmpty()) {
            return;
        }
        var owners = CHUNK_OWNERS.get(world);
        if (owners == null) {
            forced.clear();
            return;
        }
        for (long key : forced) {
            Integer current = owners.get(key);
            if (current == null) {
                continue;
            }
            if (current > 1) {
                owners.put(key, current - 1);
            } else {
                owners.remove(key);
                world.setChunkForced((int) (key >> 32), (int) key, false);
            }
        }
        forced.clear();
        if (owners.isEmpty()) {
            CHUNK_OWNERS.remove(world);
        }
    }

    /**
     * Active for visual ages 40 to 150, that is elapsed 80 to 284. inner is 28.8 once the
     * configured radius is at least 48, and outer grows 7 per visual tick from 46, capped at 230.
     * At elapsed 110, visual age is 62.5 and outer is 203.5.
     */
    private static void outflow(Task task, long elapsed) {
        double age = FugaSequence.visualAge(elapsed);
        if (age < 40.0 || age >= 150.0) {
            return;
        }
        Vec3 origin = task.position;
        double inner = Math.min(48.0, SyneNorConfig.SERVER.fugaTerrainRadius) * 0.6;
        double outer = Math.min(SyneNorConfig.SERVER.fugaTerrainRadius, Math.min(230.0, 46.0 + (age - 40.0) * 7.0));
        if (outer <= 0.0) {
            return;
        }
        // Every 10 ticks each target in the ring is hit again, since no struck set applies here.
        if (elapsed % 10L == 0L) {
            var box = new AABB(
                origin.x - outer,
                origin.y - 6.0,
                origin.z - outer,
                origin.x + outer,
                origin.y + 40.0,
                origin.z + outer
            );
            float shockwaveDamage = SyneNorConfig.SERVER.fugaDamage
                * SyneNorConfig.SERVER.damageMultiplier
                * SyneNorConfig.SERVER.fugaShockwaveDamageMultiplier;
            for (LivingEntity entity : task.world.getEntitiesOfClass(
                LivingEntity.class,
                box,
                candidate -> candidate != task.caster && candidate.isAlive()
                    && (!(candidate instanceof Player player) || !player.isCreative() && !player.isSpectator())
            )) {
                double dx = entity.getX() - origin.x;
                double dz = entity.getZ() - origin.z;
                double distance = Math.hypot(dx, dz);
                if (distance < inner || distance > outer || !SpellDamage.affects(entity, task.caster)) {
                    continue;
                }
                if (shockwaveDamage > 0.0f) {
                    SpellDamage.hurt(entity, task.world.damageSources().indirectMagic(task.caster, task.caster), shockwaveDamage);
                }
                if (SyneNorConfig.SERVER.fugaIgniteEntities) {
                    entity.setRemainingFireTicks(Math.max(entity.getRemainingFireTicks(), 100));
                }
                if (SyneNorConfig.SERVER.fugaShockwaveKnockback) {
                    // Outward push of 0.6 along the horizontal direction plus 0.15 upward;
                    // dividing by at least 1 keeps targets near the center from being thrown far.
                    entity.setDeltaMovement(
                        entity.getDeltaMovement().add(dx / Math.max(1.0, distance) * 0.6, 0.15, dz / Math.max(1.0, distance) * 0.6)
                    );
                    entity.syncVelocity = true;
                }
            }
        }
    }
}
