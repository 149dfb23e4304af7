/*
 * Runs a per-player timed ritual on the server. A click while holding the wand in mode 7 creates a
 * Task, tick(level) advances it through BUILD, WAIT, BARRAGE and END via next(), and each phase
 * change or cancellation is broadcast to nearby players through sender. During BUILD and WAIT the
 * caster is pinned to the anchor. During BARRAGE each tick fires sky-circle beams at eligible
 * entities or at the ground, and beam impacts queue sphere craters into a per-level set. drain()
 * digs those craters under a shared per-tick block budget, and tick must run for every level each
 * game tick for tasks and craters to advance.
 */
package net.synenor.skill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.network.CinematicFxPayload;
import net.synenor.network.SilentGatePayload;
import net.synenor.platform.Services;
import net.synenor.spatial.DisplacementPersistentState;
import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server driver for Skill 7. Runs the ritual's phases, the barrage and its craters, and fans the
    result out to nearby players. */
public final class SilentGateManager {
    // Sends a payload to players within 256 blocks of the origin.
    interface Sender { void send(ServerLevel level, Vec3 origin, CustomPacketPayload payload); }

    /**
     * Non-final and package-visible, so the send path can be swapped. Every fx and broadcast call
     * goes through it.
     */
    static Sender sender = (level, origin, payload) ->
            Services.NETWORK.sendToNearby(level, origin, 256.0, payload);

    /**
     * Maximum blocks actually broken per game tick, counted across all levels through budget().
     */
    private static final int CRATER_BLOCKS_PER_TICK = 96;

    /**
     * Keyed by caster UUID, so a player has at most one ritual. Insertion order makes tick process
     * rituals in the order they started.
     */
    private static final Map<UUID, Task> TASKS = new LinkedHashMap<>();
    /**
     * Maximum queued positions inspected per drain call. Skipped air or unloaded positions use
     * this up without using the block budget.
     */
    private static final int CRATER_SCAN_PER_TICK = 768;

    /**
     * Crater positions waiting to be dug in one level, stored as packed BlockPos longs. The set
     * drops duplicates from overlapping spheres and keeps insertion order.
     */
    private static final class CraterQueue {
        /**
         * Holds the caster passed when this level's queue was first created; later queueCrater
         * calls do not change it, and entity craters pass null.
         */
        final ServerPlayer breaker;
        final LinkedHashSet<Long> pending = new LinkedHashSet<>();
        CraterQueue(ServerPlayer breaker) { this.breaker = breaker; }
    }

    /**
     * One queue per level object, compared by identity.
     */
    private static final Map<ServerLevel, CraterQueue> PENDING = new IdentityHashMap<>();

    private static final class Task {
        final ServerPlayer caster;
        final ServerLevel world;
        /**
         * Game time at the click. It is the age origin for BUILD and WAIT and the key that
         * cancelFromClient must match.
         */
        final long started;
        final long seed;
        final Vec3 anchor;
        final float yaw;
        SilentGateSequence.Phase phase = SilentGateSequence.Phase.BUILD;
        /**
         * Game time of the last phase entry. broadcast sends it as the phase's timestamp.
         */
        long phaseAt;
        /**
         * Stays -1 until BARRAGE is entered. From then on, BARRAGE and END ages are measured from
         * it.
         */
        long commandedAt = -1L;
        boolean commanded;
        /**
         * Refreshed every 10 barrage ticks, so between refreshes it can hold entities that have
         * since died.
         */
        List<LivingEntity> candidates = List.of();
        LivingEntity featured;
        /**
         * False means a featured target still has to be chosen. barrage resets it when the chosen
         * one dies early enough.
         */
        boolean featuredPicked;
        final Work work = new Work();
        /**
         * Fallback floor height for ground shots whose column cannot be probed; fire eases it
         * toward real hits.
         */
        double groundY;
        // Operational limits come from the live config.
        final int skyCircles = SyneNorConfig.SERVER.gateSkyCircles;
        /**
         * Like skyCircles, this is read once when the task is built, so a config change mid-ritual
         * leaves this ritual's circle count and barrage length unchanged.
         */
        final int barrageTicks = SyneNorConfig.SERVER.gateBarrageTicks;

        Task(ServerPlayer player) {
            this.caster = player;
            this.world = player.level();
            this.started = world.getGameTime();
            this.phaseAt = started;
            this.anchor = player.position();
            this.yaw = player.getYRot();
            // Starts at the lower of the caster's feet and the top motion-blocking non-leaf block
            // in the anchor column.
            this.groundY = Math.min(anchor.y, world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(anchor.x), (int) Math.floor(anchor.z)));
            // Mixes the start tick with the caster's UUID bits. The seed feeds circle layout,
            // firing and target picks, and it is sent in every payload.
            this.seed = started * 0x9E3779B97F4A7C15L ^ player.getUUID().getLeastSignificantBits();
        }
    }

    private SilentGateManager() {}

    /** Phase following the given one at this age, or null once the sequence is over. WAIT is the only
        open ended phase: it ends on command or after waitTicks. */
    static SilentGateSequence.Phase next(SilentGateSequence.Phase phase, long ticks,
                                         boolean commanded, int waitTicks, int barrageTicks) {
        // BUILD and WAIT ages count from started, while BARRAGE and END ages count from
        // commandedAt. With waitTicks 200, an uncommanded WAIT ends at age 680. With barrageTicks
        // 100, BARRAGE ends 112 ticks after it began.
        return switch (phase) {
            case BUILD -> ticks >= SilentGateSequence.BUILD_TICKS
                    ? SilentGateSequence.Phase.WAIT : SilentGateSequence.Phase.BUILD;
            case WAIT -> commanded || ticks >= SilentGateSequence.BUILD_TICKS + waitTicks
                    ? SilentGateSequence.Phase.BARRAGE : SilentGateSequence.Phase.WAIT;
            case BARRAGE -> ticks >= SilentGateSequence.ACTIVATE_TICKS + barrageTicks
                    ? SilentGateSequence.Phase.END : SilentGateSequence.Phase.BARRAGE;
            case END -> ticks >= SilentGateSequence.endTick(barrageTicks) + SilentGateSequence.RETURN_TICKS
                    ? null : SilentGateSequence.Phase.END;
        };
    }

    /** Pure cooldown policy for an early exit: any exit after BUILD starts the cooldown. */
    static boolean cooldownOnCancel(SilentGateSequence.Phase phase) {
        // So cancelling during BUILD costs no cooldown, while a cancel in WAIT or later does.
        return phase != SilentGateSequence.Phase.BUILD;
    }

    /**
     * Returns true only when a new ritual is started or a waiting one is released.
     */
    public static boolean click(ServerPlayer player, InteractionHand hand) {
        // A second click only releases a waiting gate.
        Task task = TASKS.get(player.getUUID());
        // Any existing task blocks a new start, so a click during BUILD, BARRAGE or END does
        // nothing and returns false.
        if (task != null) {
            if (task.phase == SilentGateSequence.Phase.WAIT && !invalid(task)) {
                // Setting commanded before enter means next() sees the release even if config
                // waitTicks would not yet have ended WAIT.
                task.commanded = true;
                enter(task, SilentGateSequence.Phase.BARRAGE);
                fx(task, CinematicFxPayload.EVENT_TRAUMA_SHAKE, 0.8F, 14);
                return true;
            }
            return false;
        }

        ServerLevel world = player.level();
        // A new ritual needs a live, non-spectating, unmounted caster in an allowed dimension
        // holding the mode-7 wand, and fewer than four rituals already running in that level.
        if (!player.isAlive() || player.isSpectator() || player.isPassenger()
                || !SyneNorConfig.SERVER.isDimensionAllowed(world.dimension().identifier().toString())
                || TASKS.values().stream().filter(t -> t.world == world).count() >= SilentGateSequence.MAX_TASKS_PER_WORLD
                || !holding(player)) return false;

        task = new Task(player);
        TASKS.put(player.getUUID(), task);
        // Announces BUILD at once. Later phases are announced by enter().
        broadcast(task, task.phase.ordinal(), new int[0], new double[0]);
        return true;
    }

    public static boolean movementLocked(ServerPlayer player) {
        Task task = TASKS.get(player.getUUID());
        // True only in BUILD or WAIT, and only while the caster is still in the ritual's level.
        return task != null && (task.phase == SilentGateSequence.Phase.BUILD
                || task.phase == SilentGateSequence.Phase.WAIT) && player.isAlive()
                && !player.isSpectator() && task.world == player.level();
    }

    public static boolean invulnerable(ServerPlayer player) {
        Task task = TASKS.get(player.getUUID());
        // Covers every phase, including BARRAGE and END, as long as the task is still valid.
        return task != null && !invalid(task);
    }

    /** Cancellation requested by the client. Valid only while nobody has committed the release. */
    public static void cancelFromClient(ServerPlayer player, long startedAt) {
        Task task = TASKS.get(player.getUUID());
        // Matching startedAt means a cancel sent for an earlier ritual cannot end a newer one.
        // Once BARRAGE begins, client cancels are ignored.
        if (task != null && task.started == startedAt && (task.phase == SilentGateSequence.Phase.BUILD
                || task.phase == SilentGateSequence.Phase.WAIT)) cancel(task);
    }

    /** Drops every task and every queued crater. */
    public static void clearAllTasks() {
        TASKS.clear();
        PENDING.clear();
        // Forces the next budget() call to refill, whatever the game time.
        budgetTick = Long.MIN_VALUE;
    }

    private static boolean holding(ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            // Either hand counts, so the wand may be held in the offhand.
            if (stack.getItem() instanceof SyneNorItem && SyneNorItem.getSkillMode(stack) == SyneNorItem.MODE_SILENT_GATE) return true;
        }
        return false;
    }

    private static boolean invalid(Task task) {
        // Because && binds tighter than ||, the wand check applies only in BUILD and WAIT; in
        // later phases the caster may switch items freely.
        return !task.caster.isAlive() || task.caster.hasDisconnected() || task.caster.isSpectator()
                || task.caster.level() != task.world
                || (task.phase == SilentGateSequence.Phase.BUILD || task.phase == SilentGateSequence.Phase.WAIT)
                && !holding(task.caster);
    }

    /**
     * Removes the task before notifying, so invulnerable and movementLocked turn false for the
     * caster at once.
     */
    private static void cancel(Task task) { TASKS.remove(task.caster.getUUID()); cancelled(task); }

    /** A switch away from the wand during BUILD/WAIT always starts the cooldown; otherwise the phase
        decides. */
    static boolean cooldownOnCancel(SilentGateSequence.Phase phase, boolean switchedSlot) {
        return switchedSlot || cooldownOnCancel(phase);
    }

    /** Everyone must learn about the collapse even after the caster has disconnected. */
    private static void cancelled(Task task) { cancelled(task, false); }

    private static void cancelled(Task task, boolean switchedSlot) {
        // Code 4 marks a collapse. The switch in next() lists all four phases, so 4 is never a
        // phase ordinal.
        broadcast(task, SilentGatePayload.CANCEL, new int[0], new double[0]);
        if (cooldownOnCancel(task.phase, switchedSlot)) cooldown(task);
    }
    private static void cooldown(Task task) {
        // A disconnected caster gets no cooldown, but nearby players are still notified by the
        // broadcast before this.
        if (!task.caster.hasDisconnected())
            SkillCooldowns.start(task.caster, SyneNorItem.MODE_SILENT_GATE, SyneNorConfig.skillCooldownTicks(SyneNorItem.MODE_SILENT_GATE, 1));
    }
    private static void enter(Task task, SilentGateSequence.Phase phase) {
        // Stamping commandedAt here, for both click and timeout releases, restarts the age clock
        // so BARRAGE timing is independent of how long WAIT lasted.
        task.phase = phase; task.phaseAt = task.world.getGameTime(); if (phase == SilentGateSequence.Phase.BARRAGE) task.commandedAt = task.phaseAt;
        broadcast(task, phase.ordinal(), new int[0], new double[0]);
    }
    private static void fx(Task task, int kind, float strength, int duration) {
        sender.send(task.world, task.anchor, new CinematicFxPayload(
                kind, task.anchor.x, task.anchor.y, task.anchor.z, strength, duration));
    }
    private static void broadcast(Task task, int phase, int[] shots, double[] hits) {
        // Phase messages carry their entry time, while a collapse carries the current tick, since
        // a collapse does not go through enter.
        long at = phase == SilentGatePayload.CANCEL ? task.world.getGameTime() : task.phaseAt;
        sender.send(task.world, task.anchor, new SilentGatePayload(
                task.caster.getId(), task.started, at, phase, task.anchor.x, task.anchor.y,
                task.anchor.z, task.yaw, task.seed, task.skyCircles, task.barrageTicks, shots, hits,
                task.featured == null ? SilentGatePayload.NO_FEATURED : task.featured.getId()));
    }

    public static void tick(ServerLevel world) {
        long now = world.getGameTime();
        Iterator<Task> it = TASKS.values().iterator();
        while (it.hasNext()) {
            Task task = it.next();
            // TASKS holds rituals from all levels, so each call advances only those in its own
            // level.
            if (task.world != world) continue;
            if (invalid(task)) {
                // Discriminate a live player rotating the hotbar away, which must start the slot
                // cooldown, from a disconnect/death.
                boolean switchedSlot = (task.phase == SilentGateSequence.Phase.BUILD
                                || task.phase == SilentGateSequence.Phase.WAIT)
                        && !holding(task.caster);
                it.remove();
                cancelled(task, switchedSlot);
                continue;
            }
            boolean early = task.phase == SilentGateSequence.Phase.BUILD
                    || task.phase == SilentGateSequence.Phase.WAIT;
            // During BARRAGE and END this counts from commandedAt, which enter set when BARRAGE
            // began.
            long age = now - (early ? task.started : task.commandedAt);
            if (early) {
                if (task.caster.isFallFlying()) task.caster.stopFallFlying();
                task.caster.setDeltaMovement(Vec3.ZERO);
                task.caster.fallDistance = 0;
                // Moves the caster back if they drift more than 0.01 blocks (squared distance
                // 1.0E-4), keeping their current view angles.
                if (task.caster.position().distanceToSqr(task.anchor) > 1.0E-4)
                    task.caster.connection.teleport(task.anchor.x, task.anchor.y, task.anchor.z,
                            task.caster.getYRot(), task.caster.getXRot());
                if (task.phase == SilentGateSequence.Phase.BUILD && age == SilentGateSequence.DESCENT_END) fx(task, CinematicFxPayload.EVENT_TRAUMA_SHAKE, 0.4F, 20);
                if (task.phase == SilentGateSequence.Phase.BUILD && age == SilentGateSequence.SHOCK) fx(task, CinematicFxPayload.EVENT_TRAUMA_SHAKE, 0.5F, 24);
            } else if (task.phase == SilentGateSequence.Phase.BARRAGE) {
                barrage(task, age);
            }
            // Delayed heavy hits still land after BARRAGE hands over to END.
            if (!early) runPending(task, now);
            SilentGateSequence.Phase next = next(task.phase, age, task.commanded,
                    SyneNorConfig.SERVER.gateWaitTicks, task.barrageTicks);
            // A finished sequence always starts the cooldown, and removal goes through the
            // iterator so the loop stays valid.
            if (next == null) { it.remove(); cooldown(task); }
            else if (next != task.phase) {
                // A timeout release is marked commanded like a click release, so next() keeps
                // treating the gate as released.
                if (next == SilentGateSequence.Phase.BARRAGE) task.commanded = true;
                enter(task, next);
            }
        }
        // Runs every tick, even when this level has no rituals, so queued craters keep draining.
        drain(world);
    }

    /**
     * A delayed strike: damage applied to target once game time reaches at.
     */
    private record Pending(long at, LivingEntity target, float damage) {}
    private static final class Work {
        /**
         * Sky circle index mapped to the first game tick it may fire again.
         */
        final Map<Integer, Long> busy = new HashMap<>();
        final List<Pending> pending = new ArrayList<>();
        boolean heavyDone;
    }

    private static void barrage(Task task, long age) {
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        Work work = task.work;
        long now = task.world.getGameTime();
        // The first 12 ticks of BARRAGE fire nothing, and barrage age 0 falls at phase age 12.
        int barrageAge = (int) age - SilentGateSequence.ACTIVATE_TICKS;
        if (barrageAge < 0) return;
        // Rescans at barrage ages 0, 10, 20 and so on, using the configured radius around the
        // anchor and the configured target mode.
        if (barrageAge % 10 == 0) {
            AABB box = new AABB(task.anchor, task.anchor).inflate(cfg.gateTargetRadius);
            task.candidates = task.world.getEntitiesOfClass(LivingEntity.class, box,
                    e -> SilentGateTargets.eligible(e, task.caster, cfg.gateTargetMode));
        }
        // The featured target is picked once from the living candidates; if it dies or is removed
        // before the heavy wind-up, a replacement is picked.
        boolean fresh = false;
        int killAge = SilentGateSequence.killBarrageAge(task.barrageTicks);
        if (task.featured != null && (!task.featured.isAlive() || task.featured.isRemoved())
                && barrageAge < killAge - SilentGateSequence.HEAVY_CHARGE) task.featuredPicked = false;
        List<LivingEntity> alive = task.candidates.stream().filter(e -> e.isAlive() && !e.isRemoved()).toList();
        if (!task.featuredPicked && !alive.isEmpty()) {
            fresh = true;
            task.featuredPicked = true;
            // The choice is made from max health, distance to the anchor and whether the entity
            // sees the sky. fresh forces a broadcast this tick even with no shots, so clients
            // learn the featured id.
            task.featured = SilentGateTargets.featured(alive, LivingEntity::getMaxHealth,
                    e -> e.position().distanceToSqr(task.anchor), e -> task.world.canSeeSky(e.blockPosition()));
        }
        LivingEntity featured = task.featured != null && task.featured.isAlive() ? task.featured : null;
        float damage = cfg.gateBeamDamage * cfg.damageMultiplier;
        ArrayList<Integer> shots = new ArrayList<>();
        ArrayList<Double> hits = new ArrayList<>();
        HashSet<Integer> used = new HashSet<>();

        // One heavy beam on the featured target in the window before the kill age; its damage lands
        // 16 ticks later. With no free sky circle it simply waits for a later tick.
        int heavyStart = killAge - SilentGateSequence.HEAVY_CHARGE;
        if (featured != null && !work.heavyDone && barrageAge >= heavyStart && barrageAge <= killAge - 4) {
            Vec3 centre = featured.getBoundingBox().getCenter();
            int c = SilentGateSequence.nearestCircle(task.anchor, task.yaw, task.seed, task.skyCircles, centre,
                    i -> work.busy.getOrDefault(i, 0L) <= now);
            if (c >= 0) {
                // The circle stays busy for 32 ticks, twice a normal beam. Marking heavyDone
                // ensures only one heavy beam per ritual.
                work.heavyDone = true; work.busy.put(c, now + 16 + 16);
                used.add(c); work.pending.add(new Pending(now + SilentGateSequence.HEAVY_CHARGE, featured, damage * SilentGateSequence.HEAVY_DAMAGE_MULT));
                // Adding 4096 to the circle index tags this shot as the heavy beam. Every shot
                // adds exactly three hit coordinates.
                shots.add(SilentGatePayload.HEAVY + c); hits.add(centre.x); hits.add(centre.y); hits.add(centre.z);
            }
        }
        LinkedHashSet<Integer> firing = new LinkedHashSet<>();
        for (int i = 0; i < task.skyCircles; i++) {
            if (SilentGateSequence.fires(i, barrageAge, task.barrageTicks, task.seed)) firing.add(i);
        }
        // Inside the withheld window the featured target is left out of ordinary beams, saving it
        // for the heavy one.
        List<LivingEntity> pool = featured != null && SilentGateSequence.withheld(barrageAge, killAge)
                ? task.candidates.stream().filter(e -> e != featured).toList() : task.candidates;
        // The pick seed changes every barrage tick, so picks vary from tick to tick while staying
        // tied to the ritual seed.
        List<LivingEntity> picks = SilentGateTargets.pick(pool, task.anchor, firing.size(), task.seed + barrageAge);
        int k = 0;
        for (int index : firing) {
            // Pick k goes to the k-th firing circle. Circles beyond the picks, or whose pick has
            // died, fire at the ground instead.
            fire(task, index, k < picks.size() && picks.get(k).isAlive() ? picks.get(k) : null,
                    damage, shots, hits, used, now);
            k++;
        }
        // With no shots and no new featured target, nothing is broadcast.
        if (shots.isEmpty() && !fresh) return;
        // Large frames are split across packets of at most 104 shots rather than dropped.
        int max = SilentGatePayload.MAX_SHOTS;
        // Since hits holds three values per shot, the same range times three slices it. For 250
        // shots, packets cover 0 to 104, 104 to 208 and 208 to 250. The from == 0 test sends one
        // packet even when shots is empty.
        for (int from = 0; from == 0 || from < shots.size(); from += max) {
            int to = Math.min(shots.size(), from + max);
            broadcast(task, SilentGateSequence.Phase.BARRAGE.ordinal(),
                    shots.subList(from, to).stream().mapToInt(Integer::intValue).toArray(),
                    hits.subList(3 * from, 3 * to).stream().mapToDouble(Double::doubleValue).toArray());
        }
    }

    private static void fire(Task task, int index, LivingEntity target, float damage,
                             List<Integer> shots, List<Double> hits, Set<Integer> used, long now) {
        Work work = task.work;
        if (target == null) {
            // A ground shot uses its own circle and is dropped if that circle already fired this
            // tick or is still cooling down.
            if (used.contains(index) || work.busy.getOrDefault(index, 0L) > now) return;
            Vec3 above = SilentGateSequence.skyCircle(task.anchor, task.yaw, task.seed, index, task.skyCircles);
            Vec3 ground = groundBelow(task.world, task.caster, above);
            used.add(index); shots.add(index);
            // Without a loaded, in-bounds column or a surface hit, the shot lands at groundY and
            // makes no crater.
            if (ground == null) { hits.add(above.x); hits.add(task.groundY); hits.add(above.z); return; }
            // Ease the fallback floor level toward the ground actually hit.
            task.groundY += (ground.y - task.groundY) * 0.10;
            hits.add(ground.x); hits.add(ground.y); hits.add(ground.z);
            crater(task, ground);
            return;
        }
        Vec3 centre = target.getBoundingBox().getCenter();
        // The beam may come from a circle other than index, namely one free this tick and not
        // cooling down.
        int c = SilentGateSequence.beamCircle(task.anchor, task.yaw, task.seed, task.skyCircles, centre,
                i -> !used.contains(i) && work.busy.getOrDefault(i, 0L) <= now);
        // With no free circle, the shot falls back to a ground shot from index, which will also be
        // dropped if index is taken.
        if (c < 0) { fire(task, index, null, damage, shots, hits, used, now); return; }
        // Normal beams keep their circle busy for 16 ticks.
        used.add(c); work.busy.put(c, now + 16);
        shots.add(c); hits.add(centre.x); hits.add(centre.y); hits.add(centre.z);
        strike(task, target, damage);
    }

    private static void strike(Task task, LivingEntity target, float damage) {
        // Also guards delayed heavy hits whose target died while waiting.
        if (!target.isAlive()) return;
        SpellDamage.hurt(target, task.world.damageSources().indirectMagic(task.caster, task.caster), damage);
        // The ray starts one block above the target's feet, so a crater forms under the target's
        // footing.
        Vec3 ground = groundBelow(task.world, task.caster, target.position().add(0, 1, 0));
        if (ground != null && ground.y < target.getY() - 8.0) ground = null; // no crater far below the target
        if (ground != null) crater(task, ground);
    }

    private static void runPending(Task task, long now) {
        Iterator<Pending> it = task.work.pending.iterator();
        // Entries whose time has not come are left for later ticks, and due ones are removed
        // before striking.
        while (it.hasNext()) { Pending p = it.next(); if (p.at > now) continue; it.remove(); strike(task, p.target, p.damage); }
    }

    private static Vec3 groundBelow(ServerLevel world, ServerPlayer caster, Vec3 from) {
        BlockPos pos = BlockPos.containing(from);
        // Only already loaded chunks are probed, so no chunk is loaded or generated here.
        if (!world.isInWorldBounds(pos)
                || world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return null;
        // Casts straight down to the level's minimum Y against block colliders, ignoring fluids.
        BlockHitResult hit = world.clip(new ClipContext(from,
                new Vec3(from.x, world.getMinY(), from.z),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Returns the exact impact point, or null when nothing solid lies below.
        return hit.getType() == HitResult.Type.MISS ? null : hit.getLocation();
    }

    private static void crater(Task task, Vec3 at) {
        int r = SyneNorConfig.SERVER.gateCraterRadius;
        // Skipped when terrain damage is off in config or the radius is not positive.
        if (!SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.gateTerrainDamage) || r <= 0) return;
        queueCrater(task.world, task.caster, at, r);
    }

    // A crater with no caster behind it. It feeds the same throttled queue as a grid crater.
    static void queueEntityCrater(ServerLevel world, Vec3 at) {
        int r = SyneNorConfig.SERVER.gateCraterRadius;
        if (!SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.gateTerrainDamage) || r <= 0) return;
        queueCrater(world, null, at, r);
    }

    // Queues every block of a sphere of radius r around the given point.
    static void queueCrater(ServerLevel world, ServerPlayer caster, Vec3 at, int r) {
        CraterQueue queue = PENDING.computeIfAbsent(world, w -> new CraterQueue(caster));
        BlockPos c = BlockPos.containing(at);
        // Includes every offset within r of the centre block. For r = 1 this is the centre plus
        // its six face neighbours, seven positions.
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++)
            if (x * x + y * y + z * z <= r * r) queue.pending.add(c.offset(x, y, z).asLong());
    }

    /**
     * Number of positions still queued for the level, or 0 when it has no queue.
     */
    static int pendingCraters(ServerLevel world) {
        CraterQueue queue = PENDING.get(world); return queue == null ? 0 : queue.pending.size();
    }

    /**
     * Game tick that budgetLeft belongs to.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int budgetLeft;
    /** Blocks still excavatable this game tick. Every caller drains the same budget, so together
        they never exceed {@link #CRATER_BLOCKS_PER_TICK}. */
    static int budget(long gameTime) {
        // The first call in a new game tick refills the budget to 96, and later calls in the same
        // tick see what is left.
        if (gameTime != budgetTick) { budgetTick = gameTime; budgetLeft = CRATER_BLOCKS_PER_TICK; }
        return budgetLeft;
    }
    /**
     * Callers must spend what they dig, or the shared limit is not enforced.
     */
    static void spendBudget(int blocks) { budgetLeft -= blocks; }

    static void drain(ServerLevel world) {
        CraterQueue queue = PENDING.get(world);
        if (queue == null) return;
        // Turning terrain damage off discards the whole queued backlog rather than pausing it.
        if (!SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.gateTerrainDamage)) { PENDING.remove(world); return; }
        int budget = budget(world.getGameTime());
        int scan = CRATER_SCAN_PER_TICK;
        boolean removedDisplacement = false;
        Iterator<Long> it = queue.pending.iterator();
        // Stops at whichever runs out first: the shared block budget, 768 scanned entries, or the
        // queue.
        while (budget > 0 && scan-- > 0 && it.hasNext()) {
            // Each entry is removed whether or not it gets dug, so positions in unloaded chunks
            // are dropped, not retried.
            BlockPos pos = BlockPos.of(it.next()); it.remove();
            if (!world.isInWorldBounds(pos) || !world.hasChunkAt(pos)) continue;
            BlockState state = world.getBlockState(pos);
            // Air and blocks with negative destroy speed are skipped without using the block
            // budget.
            if (state.isAir() || state.getDestroySpeed(world, pos) < 0.0F) continue;
            if (SpatialDisplacementManager.getActiveRecord(world.dimension(), pos) != null) {
                // The block is about to be replaced, so its displacement record is dropped with
                // it.
                SpatialDisplacementManager.removeActiveRecord(world.dimension(), pos);
                removedDisplacement = true;
            }
            // Writes the block's fluid as a block, so a waterlogged block leaves its water and
            // other blocks become air.
            world.setBlock(pos, state.getFluidState().createLegacyBlock(), 50);
            budget--; spendBudget(1);
        }
        if (queue.pending.isEmpty()) PENDING.remove(world);
        // Marks the saved displacement data dirty once per drain, however many records were
        // removed.
        if (removedDisplacement) DisplacementPersistentState.getServerState(world).setDirty();
    }
}
