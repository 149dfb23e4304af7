/*
 * Runs the Supernova skill on the server as a timed sequence, one SupernovaTask per cast. cast and
 * castAsEntity build a task whose core sits 20 blocks above the target block, queue it in
 * ACTIVE_TASKS and send the opening client effects. tick(world) then advances every task of that
 * level by one tick. Until tick 250 it scans ground columns for displaceable blocks and peels
 * those inside a growing radius into orbiting displays, while pulling and hurting nearby entities.
 * At IMPACT_TICK and DETONATION_TICK it sends effects, deals the blast and flings or restores the
 * peeled blocks, and after DETONATION_TICK it carves the crater under a block and time budget
 * that all tasks in one tick share.
 */
package net.synenor.skill;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.network.CinematicFxPayload;
import net.synenor.network.ImpactFxPayload;
import net.synenor.platform.Services;
import net.synenor.spatial.DisplacedBlockRecord;
import net.synenor.spatial.DisplacementPersistentState;
import net.synenor.spatial.SpatialDisplacementManager;
import net.synenor.spatial.SpatialMath;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Supernova: a black hole above the target peels and swirls the surrounding
 * terrain, collapses it, then detonates and carves a crater.
 */
public class SupernovaManager {
    /**
     * Tick on which the blast and the fling of peeled blocks happen, with crater carving from the
     * next tick on; ageTicks
     * is compared against it after being incremented, so the first tick a task sees is 1.
     */
    public static final int DETONATION_TICK = 348;

    /**
     * Pre-detonation effect tick; swirl, suction and peeling run only while ageTicks is below it,
     * and ticks 345 to 347 run no phase logic at all.
     */
    public static final int IMPACT_TICK          = 344;
    public static final int TERRAIN_START_TICK   = 352;
    /**
     * 348 + 280 = 628 ticks; a task can leave the queue from here on, and by 1028 it always does.
     */
    public static final int MAX_LIFETIME_TICKS   = DETONATION_TICK + SupernovaSequence.BURST_TICKS;

    /**
     * Hard ceiling on orbiting displays per task, applied on top of the configured, time-ramped
     * display limit.
     */
    public static final int MAX_DISPLAYS_CAP     = 1800;
    /**
     * Blocks that carving may remove per server tick, shared by every task in that tick; the check
     * runs per column, so one column can push the total past it.
     */
    static final int MAX_CARVE_BLOCKS_PER_TICK   = 4500;
    /**
     * 12 ms wall-clock limit on carving per tick, measured from the start of tick(world) and
     * shared by all tasks like the block budget.
     */
    private static final long MAX_CARVE_NANOS_PER_TICK = 12_000_000L;

    /**
     * True for foliage, crops and blocks without a full, occluding collision shape.
     */
    public static boolean isFoliageOrNonSolid(net.minecraft.server.level.ServerLevel world, net.minecraft.core.BlockPos pos,
                                              net.minecraft.world.level.block.state.BlockState state) {
        // Leaves, flowers, crops and saplings count as foliage whatever their shape; the
        // LeavesBlock test also catches leaves that lack the tag.
        if (state.is(net.minecraft.tags.BlockTags.LEAVES)
            || state.is(net.minecraft.tags.BlockTags.FLOWERS)
            || state.is(net.minecraft.tags.BlockTags.CROPS)
            || state.is(net.minecraft.tags.BlockTags.SAPLINGS)
            || state.getBlock() instanceof net.minecraft.world.level.block.LeavesBlock) {
            return true;
        }
        // Otherwise a block qualifies when it is not a full collision cube or does not occlude;
        // slabs and glass both pass. Blocks that qualify are peeled without a display.
        return !state.isCollisionShapeFullBlock(world, pos)
            || !state.canOcclude();
    }

    /**
     * Blends the mob's velocity toward the core, with the speed capped by distance and by charge.
     * Example: distance 10, progress 0.5 and zero velocity give speed min(1.8, 2.1) = 1.8, a blend
     * factor of 0.40 and a result of length 0.72, under the limit min(3.3, 6.5) = 3.3.
     */
    static net.minecraft.world.phys.Vec3 mobPullVelocity(net.minecraft.world.phys.Vec3 current, net.minecraft.world.phys.Vec3 towardCore, double progress) {
        final double distance = towardCore.length();
        final double charge = Math.clamp(progress, 0.0, 1.0);
        final double speed = Math.min(distance * 0.18, 0.90 + charge * 2.40);
        // Below 1e-6 the direction is undefined, so the target velocity is zero rather than a
        // division by near zero.
        final net.minecraft.world.phys.Vec3 desired = distance < 1.0E-6
                ? net.minecraft.world.phys.Vec3.ZERO
                : towardCore.scale(speed / distance);
        final net.minecraft.world.phys.Vec3 result = current.lerp(desired, 0.30 + charge * 0.20);
        // The limit shrinks near the core (0.65 × distance) so a mob is not thrown past it; at
        // distance 0 the limit is 0 and the result is scaled to zero.
        final double limit = Math.min(3.30, distance * 0.65);
        return result.lengthSqr() > limit * limit ? result.normalize().scale(limit) : result;
    }

    /**
     * Per-cast terrain override set only by API casts while the task is built.
     * Player casts leave it unset and use the server config alone.
     */
    private static final ThreadLocal<Boolean> API_ALLOW_TERRAIN = new ThreadLocal<>();

    /**
     * State for one cast; the field initializers read the config and API_ALLOW_TERRAIN when the
     * object is built, so later config changes do not alter its terrain flags or radii.
     */
    public static class SupernovaTask {
        public final ServerLevel world;
        /**
         * Fixed when the task is created: the API override (if set) combined
         * with the server's Supernova terrain-damage setting.
         */
        public final boolean terrainDamage = (API_ALLOW_TERRAIN.get() == null ? true : API_ALLOW_TERRAIN.get())
            && SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.supernovaTerrainDamage);
        /** Fixed when the task is created, like {@link #terrainDamage}. */
        public final boolean blockLift = (API_ALLOW_TERRAIN.get() == null ? true : API_ALLOW_TERRAIN.get())
            && SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.supernovaBlockLift);
        public final LivingEntity caster;
        public final BlockPos groundCenter;
        public final Vec3 corePos;
        /** Configured crater radius. */
        public final double terrainRadius = SyneNorConfig.SERVER.supernovaTerrainRadius;
        /**
         * Configured display limit; the peel loop ramps toward it and MAX_DISPLAYS_CAP still
         * bounds it.
         */
        public final int displayLimit = SyneNorConfig.SERVER.supernovaMaxDisplays;
        /** Cap for the peel/display/candidate-scan radius. */
        public final double maxRadius = Math.min(55.0, terrainRadius);
        /** Damage radius is 96 blocks. */
        public final double blastRadius = 96.0;

        /**
         * Incremented at the start of each tick(world) call for this task's level, before any
         * phase checks.
         */
        public int ageTicks = 0;
        public float swirlAngle = 0.0f;          // cumulative spin angle
        public boolean exploded = false;

        // === Peel bookkeeping ===
        public final List<BlockPos> candidatePositions = new ArrayList<>();
        public final java.util.Set<BlockPos> peeledPositions = new java.util.HashSet<>(); // avoid re-peeling
        /**
         * Tick on which each block was peeled; the orbit code uses it to ease the block in over 30
         * ticks.
         */
        public final java.util.Map<BlockPos, Integer> peelTickMap = new java.util.HashMap<>();
        public int candidateScanIndex = 0; // skips the leading run of already-peeled candidates
        public final List<BlockPos> displayedPositions = new ArrayList<>();   // peeled blocks shown as orbiting displays
        public final List<BlockPos> interiorPositions = new ArrayList<>();    // peeled blocks without a display
        public final List<BlockPos> blastFlingPositions = new ArrayList<>();  // displays flung by the detonation
        /**
         * Per-block starting rotation and scale, kept so each orbit update applies the swirl on
         * top of the same base instead of adding up rotations.
         */
        public final java.util.Map<BlockPos, Quaternionf> baseRotationMap = new java.util.HashMap<>();
        public final java.util.Map<BlockPos, Float> blockScaleMap = new java.util.HashMap<>();
        /**
         * Walks column offsets from groundCenter within ceil(maxRadius); prepareTerrain uses it
         * while building candidates.
         */
        final SupernovaCraterCursor candidateColumns;
        /**
         * Separate cursor over ceil(terrainRadius) for carving, so carving progress is independent
         * of the candidate scan; removal of the task waits on it being finished.
         */
        final SupernovaCraterCursor blastColumns;

        /**
         * Field initializers, including the ThreadLocal reads, run before this body, so
         * API_ALLOW_TERRAIN must be set before the call.
         */
        public SupernovaTask(ServerLevel world, LivingEntity caster, BlockPos groundCenter, Vec3 corePos) {
            this.world = world;
            this.caster = caster;
            this.groundCenter = groundCenter.immutable();
            this.corePos = corePos;
            this.candidateColumns = new SupernovaCraterCursor((int) Math.ceil(maxRadius));
            this.blastColumns = new SupernovaCraterCursor((int) Math.ceil(terrainRadius));
        }

        /** Constructor for the player-cast path. */
        public SupernovaTask(ServerLevel world, ServerPlayer caster, BlockPos groundCenter, Vec3 corePos) {
            this(world, (LivingEntity) caster, groundCenter, corePos);
        }
    }

    /**
     * Concurrent queue so tick(world) can remove entries through its iterator while casts add new
     * ones.
     */
    private static final Queue<SupernovaTask> ACTIVE_TASKS = new ConcurrentLinkedQueue<>();

    /**
     * Target picked when charging begins, keyed weakly by player so entries for discarded player
     * objects do not linger; cast consumes the entry.
     */
    private static final Map<ServerPlayer, BlockPos> CHARGE_TARGETS =
        new WeakHashMap<>();

    /**
     * Uses a 180-block ray pick that ignores fluids; a hit block is the target itself.
     */
    public static BlockPos findTarget(net.minecraft.world.entity.player.Player player) {
        Level world = player.level();
        HitResult hit = player.pick(180.0, 1.0f, false);
        BlockPos groundCenter;
        if (hit.getType() == HitResult.Type.BLOCK && hit instanceof BlockHitResult bHit) {
            groundCenter = bHit.getBlockPos();
        } else {
            // On a miss, starts 120 blocks along the view direction and drops straight down
            // through air to the first non-air block or the world's minimum Y.
            Vec3 forward = player.getEyePosition().add(player.getViewVector(1.0f).scale(120.0));
            groundCenter = BlockPos.containing(forward);
            // Only on the client: a target in an unloaded chunk gives null. The server path never
            // returns null.
            if (world.isClientSide() && !world.getChunkSource().hasChunk(groundCenter.getX() >> 4, groundCenter.getZ() >> 4)) {
                return null;
            }
            groundCenter = groundCenter.atY(Math.min(groundCenter.getY(), world.getMaxY()));
            while (groundCenter.getY() > world.getMinY() && world.getBlockState(groundCenter).isAir()) {
                groundCenter = groundCenter.below();
            }
        }
        return groundCenter.immutable();
    }

    public static void beginCharge(ServerPlayer player) {
        CHARGE_TARGETS.put(player, findTarget(player));
    }

    public static void cancelCharge(ServerPlayer player) {
        CHARGE_TARGETS.remove(player);
    }

    public static void cast(ServerPlayer player) {
        ServerLevel world = player.level();
        // Removing the entry means a charge target is used at most once; without a prior
        // beginCharge the target is picked fresh at cast time.
        BlockPos groundCenter = CHARGE_TARGETS.remove(player);
        if (groundCenter == null) {
            groundCenter = findTarget(player);
        }

        // Core is 20 blocks above the centre of the target block, e.g. target y 64 gives core y
        // 84.5.
        Vec3 corePos = Vec3.atCenterOf(groundCenter).add(0.0, 20.0, 0.0);
        SupernovaTask task = new SupernovaTask(world, player, groundCenter, corePos);

        CinematicFxPayload castShake = new CinematicFxPayload(
            CinematicFxPayload.EVENT_TRAUMA_SHAKE, corePos.x, corePos.y, corePos.z, 0.18f, 8);
        Services.NETWORK.sendToNearby(world, corePos, 120.0, castShake);

        // Queued before the black-hole effect is sent, so the server sequence and the client
        // effect start from the same tick.
        ACTIVE_TASKS.add(task);
        // start the client black-hole effect
        ImpactFxPayload blackHolePayload = new ImpactFxPayload(corePos.x, corePos.y, corePos.z, ImpactFxPayload.TYPE_BLACK_HOLE, IMPACT_TICK, 1.0f);
        Services.NETWORK.sendToNearby(world, corePos, 250.0, blackHolePayload);
        // The caster also gets the payload directly while alive, in addition to the 250-block
        // nearby broadcast.
        if (player.isAlive()) {
            Services.NETWORK.sendToPlayer(player, blackHolePayload);
        }
    }

    /**
     * Adds displaceable blocks to the candidate list for up to 64 cursor columns per call; it is
     * skipped entirely when block lift is off, which leaves nothing to peel.
     */
    private static void prepareTerrain(SupernovaTask task) {
        if (!task.blockLift) {
            return;
        }
        ServerLevel world = task.world;
        int groundY = task.groundCenter.getY();
        int maxY = Math.min(world.getMaxY(), groundY + 54);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int columns = 0; columns < 64 && !task.candidateColumns.finished(); columns++) {
            int x = task.candidateColumns.x();
            int z = task.candidateColumns.z();
            task.candidateColumns.advance();
            double distance = Math.hypot(x, z);
            int colX = task.groundCenter.getX() + x;
            int colZ = task.groundCenter.getZ() + z;
            // Columns outside the circle or in unloaded chunks are skipped for good, since the
            // cursor has already moved past them.
            if (distance > task.maxRadius || !world.getChunkSource().hasChunk(colX >> 4, colZ >> 4)) {
                continue;
            }
            // Bowl floor: 15 blocks deep at the centre, falling to 0 at maxRadius. Example with
            // maxRadius 55: distance 27.5 gives 15 × 0.5^1.35 ≈ 5.9.
            double bowlDepth = 15.0 * Math.pow(1.0 - distance / task.maxRadius, 1.35);
            // The hash term (centred by subtracting 0.5, scaled by 6.5) and a sine-cosine term of
            // up to ±2.5 make the floor uneven; floorY never goes below minY + 4.
            double noise = (SpatialMath.hash01(new BlockPos(colX * 2, 0, colZ * 2)) - 0.5) * 6.5;
            noise += Math.sin(colX * 0.4) * Math.cos(colZ * 0.4) * 2.5;
            int floorY = Math.max(world.getMinY() + 4, (int) Math.round(groundY - bowlDepth + noise));
            int surfaceY = world.getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, colX, colZ) - 1;
            // Scans from 4 above the surface (capped at groundY + 54) down to the floor, so each
            // column's candidates are stored top to bottom.
            for (int y = Math.min(maxY, surfaceY + 4); y >= floorY; y--) {
                pos.set(colX, y, colZ);
                BlockState state = world.getBlockState(pos);
                if (SpatialDisplacementManager.canDisplace(world, pos, state)) {
                    task.candidatePositions.add(pos.immutable());
                }
            }
        }
    }

    /**
     * Runs once per level per server tick; the carve budget and deadline are set once here and
     * shared by every task of this level in this call.
     */
    public static void tick(ServerLevel world) {
        int carveBudget = MAX_CARVE_BLOCKS_PER_TICK;
        long carveDeadline = System.nanoTime() + MAX_CARVE_NANOS_PER_TICK;
        Iterator<SupernovaTask> it = ACTIVE_TASKS.iterator();
        while (it.hasNext()) {
            SupernovaTask task = it.next();
            // Tasks of other levels are left untouched and age only when their own level ticks.
            if (task.world != world) {
                continue;
            }
            task.ageTicks++;

            // Candidate collection runs in the same ticks as peeling and comes first, so blocks
            // found this tick can be peeled at once.
            if (task.ageTicks < SupernovaSequence.PEEL_END) {
                prepareTerrain(task);
            }

            // Carving starts the tick after detonation, once the peeled blocks have been flung, and
            // runs before the phase logic in the same tick; the
            // amount carved is taken from the shared budget, which may go negative and then blocks
            // later tasks this tick.
            if (task.ageTicks > DETONATION_TICK && !task.blastColumns.finished()
                    && carveBudget > 0 && System.nanoTime() < carveDeadline) {
                carveBudget -= carveCraterBudgeted(task, carveBudget, carveDeadline);
            }

            if (task.ageTicks < IMPACT_TICK) {
                // Ten ticks before IMPACT_TICK: sounds, particles and a camera shake signal the
                // collapse.
                if (task.ageTicks == 334) { // Announce collapse early
                    world.playSound(
                        null,
                        task.corePos.x,
                        task.corePos.y,
                        task.corePos.z,
                        SoundEvents.WARDEN_SONIC_BOOM,
                        SoundSource.PLAYERS,
                        2.6f,
                        1.35f
                    );
                    world.playSound(
                        null,
                        task.corePos.x,
                        task.corePos.y,
                        task.corePos.z,
                        SoundEvents.RESPAWN_ANCHOR_DEPLETE,
                        SoundSource.PLAYERS,
                        2.0f,
                        0.7f
                    );
                    // visible shockwave at the collapse
                    world.sendParticles(
                        ParticleTypes.SONIC_BOOM,
                        task.corePos.x,
                        task.corePos.y,
                        task.corePos.z,
                        1,
                        0.0,
                        0.0,
                        0.0,
                        0.0
                    );
                    world.sendParticles(
                        ParticleTypes.ELECTRIC_SPARK,
                        task.corePos.x,
                        task.corePos.y,
                        task.corePos.z,
                        32,
                        2.5,
                        1.0,
                        2.5,
                        0.35
                    );
                    Services.NETWORK.sendToNearby(world, task.corePos, 200.0, new CinematicFxPayload(
                        CinematicFxPayload.EVENT_TRAUMA_SHAKE, task.corePos.x, task.corePos.y, task.corePos.z, 0.22f, 8));
                }
                // The peel radius grows with the black hole; candidates inside it are peeled.
                double currentPeelRadius = 2.5;
                if (task.ageTicks < SupernovaSequence.PEEL_END) {
                    // Example with maxRadius 55 at tick 125: progress 0.5, bhScale 0.5^1.25 ≈
                    // 0.42, radius 2.5 + 52.5 × 0.42 ≈ 24.6.
                    double progress = (double) task.ageTicks / SupernovaSequence.PEEL_END;
                    double bhScale = Math.pow(progress, 1.25);
                    currentPeelRadius = 2.5 + (task.maxRadius - 2.5) * bhScale;
                    double currentRadiusSq = currentPeelRadius * currentPeelRadius;
                    // Display budget ramps from a small seed up to the configured limit.
                    int seedDisplays = Math.min(35, task.displayLimit);
                    // Example with displayLimit 1000 at progress 0.5: 35 + 965 × 0.392 ≈ 413
                    // displays allowed so far.
                    int maxDisplaysNow = seedDisplays + (int)((task.displayLimit - seedDisplays) * Math.pow(progress, 1.35));
                    int peeledThisTick = 0;
                    final int maxPeelPerTick = 80;
                    int size = task.candidatePositions.size();
                    // Starts at candidateScanIndex, which moves only across a leading run of
                    // peeled entries; an entry in an unloaded chunk stops it moving, so the next
                    // tick scans from there again.
                    for (int i = task.candidateScanIndex; i < size; i++) {
                        BlockPos pos = task.candidatePositions.get(i);
                        if (!world.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                            continue;
                        }
                        if (task.peeledPositions.contains(pos)) {
                            if (i == task.candidateScanIndex) {
                                task.candidateScanIndex++;
                            }
                            continue;
                        }
                        double dx = pos.getX() - task.groundCenter.getX();
                        double dz = pos.getZ() - task.groundCenter.getZ();
                        if (dx * dx + dz * dz <= currentRadiusSq) {
                            // Mark the block as peeled before displacing it so it is never handled twice.
                            task.peeledPositions.add(pos);
                            task.peelTickMap.put(pos, task.ageTicks);
                            peeledThisTick++;
                            BlockState state = world.getBlockState(pos);
                            boolean canSpawn = !isFoliageOrNonSolid(world, pos, state);
                            // A display is spawned only for solid, non-foliage blocks and only
                            // while under both the ramped limit and MAX_DISPLAYS_CAP; every other
                            // peeled block goes to interiorPositions.
                            if (canSpawn && task.displayedPositions.size() < maxDisplaysNow && task.displayedPositions.size() < MAX_DISPLAYS_CAP) {
                                // One position hash drives yaw, pitch and scale, so each block
                                // always looks the same. Example: h = 0.5 gives yaw 180°, pitch
                                // 32.5° and scale 1.125.
                                float h = (float) SpatialMath.hash01(pos);
                                // Yaw by position plus a slight initial pitch.
                                org.joml.Quaternionf rot = new org.joml.Quaternionf()
                                    .rotateY((float)(h * Math.PI * 2.0))
                                    .rotateX((float) Math.toRadians(20.0 + h * 25.0));
                                float scale = 0.85f + h * 0.55f;
                                // Displayed blocks carry the caster's UUID; the interior branch
                                // below passes null there and false for the flag before the mode.
                                SpatialDisplacementManager.displaceBlock(
                                    world, pos,
                                    new Vector3f(0f, 0f, 0f), rot, new Vector3f(scale, scale, scale),
                                    550, 0, true,
                                    DisplacedBlockRecord.DisplacementMode.CUSTOM_SCRIPTED,
                                    task.caster.getUUID(), null, 0.0, task.terrainDamage
                                );
                                task.displayedPositions.add(pos);
                                // Clear brightness and glow overrides so normal world lighting applies.
                                net.synenor.spatial.DisplacedBlockRecord rec = SpatialDisplacementManager.getActiveRecord(world.dimension(), pos);
                                Display.BlockDisplay display = rec == null ? null : SpatialDisplacementManager.getActiveEntity(rec.displayEntityUuid);
                                if (display != null) {
                                    display.setBrightnessOverride(null);
                                }
                                if (display != null) {
                                    display.setGlowingTag(false);
                                    display.setGlowColorOverride(-1);
                                }
                                task.baseRotationMap.put(pos, rot);
                                task.blockScaleMap.put(pos, scale);
                                // subtle surface puff for the first few peels of the tick
                                if (peeledThisTick <= 6) {
                                    world.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 1, 0.0, 0.08, 0.0, 0.02);
                                }
                            } else {
                                // Displaced without a visible display entity.
                                SpatialDisplacementManager.displaceBlock(
                                    world, pos,
                                    new Vector3f(0, 0, 0),
                                    new Quaternionf(),
                                    new Vector3f(1, 1, 1),
                                    550, 0, false,
                                    DisplacedBlockRecord.DisplacementMode.CUSTOM_SCRIPTED,
                                    null, null, 0.0, task.terrainDamage
                                );
                                task.interiorPositions.add(pos);
                            }
                            // The cap of 80 counts every peel, displayed or interior, and the rest
                            // wait for later ticks.
                            if (peeledThisTick >= maxPeelPerTick) {
                                break;
                            }
                        }
                    }
                } else {
                    // From tick 250 the radius stays at maxRadius, which also fixes the orbit
                    // radius and suction box size.
                    currentPeelRadius = task.maxRadius;
                }

                // Swirl speed accelerates toward the impact tick.
                final double swirlProgress = task.ageTicks / (double) IMPACT_TICK;
                final float swirlAngularSpeed = 0.008f + (float)Math.pow(swirlProgress, 2.2) * 0.38f;
                task.swirlAngle += swirlAngularSpeed;

                // Orbit the displays around the black hole (every other tick), collapsing them into it
                if (task.ageTicks % 2 == 0) {
                    for (BlockPos pos : task.displayedPositions) {
                        // The collapse factor drives both the move toward the core and the shrink:
                        // at 0 the block only orbits, at 1 it sits at the core with zero scale.
                        float collapse = SupernovaSequence.swallow(task.ageTicks, SpatialMath.hash01(pos));
                        net.synenor.spatial.DisplacedBlockRecord rec = SpatialDisplacementManager.getActiveRecord(world.dimension(), pos);
                        // Blocks whose record or entity is missing or dead are skipped; they stay
                        // in displayedPositions.
                        if (rec == null || rec.displayEntityUuid == null) continue;
                        Display.BlockDisplay display = SpatialDisplacementManager.getActiveEntity(rec.displayEntityUuid);
                        if (display == null || !display.isAlive()) continue;

                        // Falls back to the current tick, which gives zero progress, when no peel
                        // tick was stored.
                        int peelTick = task.peelTickMap.getOrDefault(pos, task.ageTicks);
                        int ticksSincePeel = task.ageTicks - peelTick;
                        // Example: 15 ticks after the peel, entryProgress is 0.5; from 30 ticks on
                        // it stays 1.
                        float entryProgress = net.minecraft.util.Mth.clamp(ticksSincePeel / 30.0f, 0.0f, 1.0f);

                        // Orbit offset eases in over 30 ticks after the peel, then blends toward the core as it collapses.
                        Vec3 orbitOffset = SpatialMath.computeDynamicBlackHoleOrbit(
                            pos, task.corePos, currentPeelRadius, task.swirlAngle, entryProgress, 1.0);
                        // Offset from the block's own centre to the core, so lerping the orbit
                        // offset toward it moves the display onto the core.
                        Vec3 singularityCenter = task.corePos.subtract(net.minecraft.world.phys.Vec3.atCenterOf(pos));
                        Vec3 dynamicOffset = collapse > 0.0f ? orbitOffset.lerp(singularityCenter, Math.min(1.0, collapse)) : orbitOffset;
                        Quaternionf rot = new Quaternionf(task.baseRotationMap.getOrDefault(pos, new Quaternionf())).rotateY(task.swirlAngle * 1.3f);
                        float baseScale = task.blockScaleMap.getOrDefault(pos, 1.0f);
                        float scale = collapse > 0.0f ? baseScale * (float) Math.max(0.0, 1.0 - collapse) : baseScale;

                        // Interpolate over the 2-tick update interval.
                        display.setTransformationInterpolationDelay(0);
                        display.setTransformationInterpolationDuration(2);
                        // Once collapsing, the block is stretched along the line from the core.
                        // Example: collapse 0.5 and scale s give 0.38s across and 4s along the
                        // radial axis.
                        if (collapse > 0.0f && scale > 0.001f) {
                            // Radial tidal stretch: elongate along the block's direction from the core.
                            Vec3 radial = net.minecraft.world.phys.Vec3.atCenterOf(pos).add(dynamicOffset).subtract(task.corePos).normalize();
                            Quaternionf tidalRotation = new Quaternionf().rotationTo(new Vector3f(0.0f, 1.0f, 0.0f), new Vector3f((float) radial.x, (float) radial.y, (float) radial.z));
                            Vector3f tidalScale = new Vector3f(scale * 0.38f, scale * (1.0f + collapse * 6.0f), scale * 0.38f);
                            // The rotated half-extent is subtracted so the stretched block stays
                            // centred on the offset point rather than growing from its corner.
                            Vector3f pivot = new Vector3f(0.5f).mul(tidalScale).rotate(tidalRotation);
                            Vector3f translation = new Vector3f(
                                (float) dynamicOffset.x + 0.5f,
                                (float) dynamicOffset.y + 0.5f,
                                (float) dynamicOffset.z + 0.5f
                            ).sub(pivot);
                            display.setTransformation(new Transformation(translation, tidalRotation, tidalScale, null));
                        } else {
                            display.setTransformation(SpatialMath.createPivotTransform(dynamicOffset, rot, scale));
                        }
                    }
                }

                // Damage + pull on entities caught in the suction field
                AABB suctionBox = new AABB(task.groundCenter).inflate(currentPeelRadius * 1.4);
                if (task.ageTicks % 4 == 0) {
                    // The damage function gives 15 × the skill multiplier only within 3.5 blocks
                    // (12.25 = 3.5²) of the core, and 0 elsewhere.
                    SpellDamage.hurtExtras(
                        world,
                        suctionBox,
                        world.damageSources().explosion(null, task.caster),
                        e -> e.position().distanceToSqr(task.corePos) <= 12.25
                            ? 15.0f * SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_SUPERNOVA, 1)
                            : 0.0
                    );
                }
                // The caster is excluded here, and SpellDamage.affects filters the rest below.
                List<LivingEntity> sucked = world.getEntitiesOfClass(
                    LivingEntity.class,
                    suctionBox,
                    ent -> !SpellDamage.isCaster(ent, task.caster)
                );
                for (LivingEntity e : sucked) {
                    if (!SpellDamage.affects(e, task.caster)) {
                        continue;
                    }
                    double distToCoreSq = e.distanceToSqr(task.corePos);
                    // within 3.5 blocks of the core
                    if (distToCoreSq <= 12.25
                        && SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_SUPERNOVA, 1) > 0.0f) {
                        DamageSource source =
                            world.damageSources().fellOutOfWorld();
                        // Low-max-health entities at the core are killed outright; if a huge hit
                        // leaves one alive, health is forced to 0 and death is triggered directly.
                        if (e.getMaxHealth() <= SyneNorConfig.SERVER.supernovaInstantKillHealthThreshold) {
                            SpellDamage.hurt(e, source, Float.MAX_VALUE);
                            if (e.isAlive()) {
                                e.setHealth(0.0f);
                                e.die(source);
                            }
                            world.sendParticles(
                                ParticleTypes.CAMPFIRE_COSY_SMOKE,
                                e.getX(),
                                e.getY() + 0.5,
                                e.getZ(),
                                6,
                                0.2,
                                0.2,
                                0.2,
                                0.05
                            );
                            world.sendParticles(
                                ParticleTypes.ELECTRIC_SPARK,
                                e.getX(),
                                e.getY() + 0.5,
                                e.getZ(),
                                8,
                                0.2,
                                0.2,
                                0.2,
                                0.1
                            );
                            continue;
                        }
                        // Other entities at the core take the 15 × multiplier hit only every
                        // fourth tick but are dragged every tick.
                        if (task.ageTicks % 4 == 0) {
                            SpellDamage.hurt(e, source, 15.0f * SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_SUPERNOVA, 1));
                        }
                        world.sendParticles(
                            ParticleTypes.CAMPFIRE_COSY_SMOKE,
                            e.getX(),
                            e.getY() + 0.5,
                            e.getZ(),
                            2,
                            0.2,
                            0.2,
                            0.2,
                            0.05
                        );
                        world.sendParticles(
                            ParticleTypes.ELECTRIC_SPARK,
                            e.getX(),
                            e.getY() + 0.5,
                            e.getZ(),
                            3,
                            0.2,
                            0.2,
                            0.2,
                            0.1
                        );
                        // swirl force
                        Vec3 swirl = task.corePos.subtract(e.position()).scale(0.25);
                        e.setDeltaMovement(e.getDeltaMovement().scale(0.6).add(swirl));
                        e.syncVelocity = true;
                        continue;
                    }
                    // Mobs use mobPullVelocity every tick, with swirlProgress as charge, which can
                    // exceed 1 and is clamped there.
                    if (e instanceof Mob) {
                        e.setDeltaMovement(mobPullVelocity(
                            e.getDeltaMovement(), task.corePos.subtract(e.position()), swirlProgress));
                        e.syncVelocity = true;
                        continue;
                    }
                    // Other entities, players included, get a gentler pull every second tick:
                    // speed 0.4 + 0.7 × progress, blended in at 35%.
                    if (task.ageTicks % 2 == 0) {
                        Vec3 pull = task.corePos.subtract(e.position()).normalize().scale(0.4 + swirlProgress * 0.7);
                        e.setDeltaMovement(e.getDeltaMovement().lerp(pull, 0.35));
                        e.syncVelocity = true;
                    }
                }
            } else {
                // Effect sent four ticks before detonation, to nearby players and directly to a
                // living caster in this level.
                if (task.ageTicks == IMPACT_TICK) { // impact effect just before detonation
                    ImpactFxPayload impact = new ImpactFxPayload(
                        task.corePos.x,
                        task.corePos.y,
                        task.corePos.z,
                        ImpactFxPayload.TYPE_SUPERNOVA_IMPACT,
                        ImpactFxPayload.SUPERNOVA_IMPACT_TICKS,
                        1.0f
                    );
                    Services.NETWORK.sendToNearby(world, task.corePos, 250.0, impact);
                    if (
                        task.caster instanceof ServerPlayer sp &&
                        sp.isAlive() &&
                        sp.level() == world
                    ) {
                        Services.NETWORK.sendToPlayer(sp, impact);
                    }
                } else if (task.ageTicks == DETONATION_TICK && !task.exploded) { // detonation
                    task.exploded = true;
                    broadcastDetonation(task);
                    world.sendParticles(
                        ParticleTypes.ELECTRIC_SPARK,
                        task.corePos.x,
                        task.corePos.y,
                        task.corePos.z,
                        28,
                        8.0,
                        8.0,
                        8.0,
                        0.45
                    );
                    world.sendParticles(
                        ParticleTypes.LAVA,
                        task.corePos.x,
                        task.corePos.y,
                        task.corePos.z,
                        16,
                        6.0,
                        6.0,
                        6.0,
                        0.55
                    );
                    // The box reaches 106 blocks, a little past the damage cutoff of blastRadius +
                    // 8 = 104.
                    AABB blastBox = new AABB(task.groundCenter).inflate(task.blastRadius + 10.0);
                    SpellDamage.hurtExtras(
                        world,
                        blastBox,
                        world.damageSources().explosion(null, task.caster),
                        e -> {
                            double distanceTo = e.position().distanceTo(task.corePos);
                            // Damage falls off linearly with a floor of 80: distance 0 gives 460,
                            // 48 gives 270, and 100 gives 64.2, raised to 80, all times the
                            // multiplier.
                            return distanceTo <= task.blastRadius + 8.0
                                ? Math.max(80.0, (1.0 - distanceTo / task.blastRadius) * 380.0 + 80.0) * SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_SUPERNOVA, 1)
                                : 0.0;
                        }
                    );

                    List<LivingEntity> blastTargets = world.getEntitiesOfClass(
                        LivingEntity.class,
                        blastBox,
                        ent -> !SpellDamage.isCaster(ent, task.caster)
                    );
                    for (LivingEntity e : blastTargets) {
                        if (!SpellDamage.affects(e, task.caster)) {
                            continue;
                        }
                        double dist = e.position().distanceTo(task.corePos);
                        if (dist <= task.blastRadius + 8.0) {
                            float dmg = (float) Math.max(80.0, (1.0 - dist / task.blastRadius) * 380.0 + 80.0) * SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_SUPERNOVA, 1);
                            DamageSource source = world.damageSources().explosion(null, task.caster);
                            // Only mobs can be killed outright by the blast; players always take
                            // the scaled damage.
                            if (e instanceof Mob && e.getMaxHealth() <= SyneNorConfig.SERVER.supernovaInstantKillHealthThreshold && SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_SUPERNOVA, 1) > 0.0f) {
                                SpellDamage.hurt(e, source, Float.MAX_VALUE);
                                if (e.isAlive()) {
                                    e.setHealth(0.0f);
                                    e.die(source);
                                }
                            } else {
                                SpellDamage.hurt(e, source, dmg);
                            }
                            // Knockback points away from the core with strength 5.8 plus 2.2
                            // upward; an entity exactly at the core gets only the upward part, as
                            // the zero vector normalizes to zero.
                            Vec3 push = e.position().subtract(task.corePos).normalize().scale(5.8).add(0.0, 2.2, 0.0);
                            e.push(push.x, push.y, push.z);
                            e.syncVelocity = true;
                        }
                    }

                    // With terrain protected, every peeled block, displayed or not, goes back to
                    // its position.
                    if (!task.terrainDamage) {
                        // Terrain protected: put every peeled block back.
                        SpatialDisplacementManager.restorePositions(world, task.displayedPositions);
                        SpatialDisplacementManager.restorePositions(world, task.interiorPositions);
                    } else {
                        // Fling up to 650 live displays outward; drop the records of the rest.
                        Random rng = new Random(task.groundCenter.asLong());
                        // Entries past the first 650 and any with a missing or dead display only
                        // have their record removed.
                        int flingDisplayCount = Math.min(650, task.displayedPositions.size());
                        for (int i = 0; i < task.displayedPositions.size(); i++) {
                            BlockPos pos = task.displayedPositions.get(i);
                            DisplacedBlockRecord rec = i < flingDisplayCount
                                ? SpatialDisplacementManager.getActiveRecord(world.dimension(), pos)
                                : null;
                            Display.BlockDisplay display = rec == null || rec.displayEntityUuid == null
                                ? null
                                : SpatialDisplacementManager.getActiveEntity(rec.displayEntityUuid);
                            if (display == null || !display.isAlive()) {
                                SpatialDisplacementManager.removeActiveRecord(world.dimension(), pos);
                                continue;
                            }
                            double flingAngle = rng.nextDouble() * Math.PI * 2.0;
                            // Each display is sent 95 to 140 blocks horizontally from the core and
                            // 2 to 18 blocks above ground level.
                            double flingDistance = 95.0 + rng.nextDouble() * 45.0;
                            double targetX = task.corePos.x + Math.cos(flingAngle) * flingDistance;
                            double targetY = task.groundCenter.getY() + 2.0 + rng.nextDouble() * 16.0;
                            double targetZ = task.corePos.z + Math.sin(flingAngle) * flingDistance;
                            Vec3 flingOffset = new Vec3(targetX, targetY, targetZ).subtract(Vec3.atCenterOf(pos));
                            Quaternionf flingRot = new Quaternionf()
                                .rotateY((float) (rng.nextDouble() * Math.PI * 2.0))
                                .rotateX((float) (rng.nextDouble() * Math.PI));
                            display.setTransformationInterpolationDelay(0);
                            // A 44-tick interpolation carries the display to its target; its
                            // record is dropped at detonation + 48, after the flight ends.
                            display.setTransformationInterpolationDuration(44);
                            display.setTransformation(SpatialMath.createPivotTransform(flingOffset, flingRot, 0.9f));
                            task.blastFlingPositions.add(pos);
                        }
                        // Interior blocks have no display, so only their records are dropped while
                        // the crater carving clears the ground.
                        for (BlockPos pos : task.interiorPositions) {
                            SpatialDisplacementManager.removeActiveRecord(world.dimension(), pos);
                        }
                    }
                } else if (task.ageTicks > DETONATION_TICK) {
                    // Three aftershock shakes, at ticks 352, 356 and 360.
                    if (task.ageTicks <= DETONATION_TICK + 12 && task.ageTicks % 4 == 0) {
                        Services.NETWORK.sendToNearby(
                            world, task.corePos, 160.0,
                            new CinematicFxPayload(
                                CinematicFxPayload.EVENT_TRAUMA_SHAKE,
                                task.corePos.x, task.corePos.y, task.corePos.z, 0.16f, 8
                            )
                        );
                    }
                    if (task.ageTicks == DETONATION_TICK + 48) { // drop the flung displays 48 ticks after detonation
                        for (BlockPos pos : task.blastFlingPositions) {
                            SpatialDisplacementManager.removeActiveRecord(world.dimension(), pos);
                        }
                        task.blastFlingPositions.clear();
                    }
                    // After MAX_LIFETIME_TICKS a task ends when carving is done or terrain damage
                    // is off; an unfinished crater keeps it alive until tick 1028 at most.
                    if (
                        task.ageTicks >= MAX_LIFETIME_TICKS
                            && (
                                task.blastColumns.finished()
                                    || !task.terrainDamage
                                    || task.ageTicks >= MAX_LIFETIME_TICKS + 400
                            )
                    ) {
                        it.remove();
                    }
                }
            }
        }
    }

    /** 
     * Sends the detonation effects to nearby players and to the caster.
     */
    private static void broadcastDetonation(SupernovaTask task) {
        // Both payloads go to players within 250 blocks and again directly to a living caster in
        // the same level.
        ImpactFxPayload novaPayload = new ImpactFxPayload(
            task.corePos.x,
            task.corePos.y,
            task.corePos.z,
            ImpactFxPayload.TYPE_SUPERNOVA,
            SupernovaSequence.BURST_TICKS,
            3.5f
        );
        // radial burst at detonation
        CinematicFxPayload burstCinematic = new CinematicFxPayload(
            CinematicFxPayload.EVENT_SUPERNOVA_BURST,
            task.corePos.x,
            task.corePos.y,
            task.corePos.z,
            1.0f,
            110
        );
        Services.NETWORK.sendToNearby(task.world, task.corePos, 250.0, novaPayload);
        Services.NETWORK.sendToNearby(task.world, task.corePos, 250.0, burstCinematic);
        if (
            task.caster instanceof ServerPlayer sp &&
            sp.isAlive() &&
            sp.level() == task.world
        ) {
            Services.NETWORK.sendToPlayer(sp, novaPayload);
            Services.NETWORK.sendToPlayer(sp, burstCinematic);
        }
    }

    /**
     * Runs with a full per-tick budget and a deadline counted from this call, not shared with
     * tick(world).
     */
    static int carveCraterBudgeted(SupernovaTask task) {
        return carveCraterBudgeted(task, MAX_CARVE_BLOCKS_PER_TICK, System.nanoTime() + MAX_CARVE_NANOS_PER_TICK);
    }

    /**
     * Incrementally carves the spherical-cap crater column by column within
     * the given block and time budget. Returns the number of blocks removed.
     */
    static int carveCraterBudgeted(SupernovaTask task, int maxBlocks, long deadline) {
        // Re-reads the server config each call, so turning terrain damage off stops a crater
        // already in progress.
        if (
            !task.terrainDamage ||
            !SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.supernovaTerrainDamage) ||
            task.blastColumns.finished() || maxBlocks <= 0 || System.nanoTime() >= deadline
        ) {
            return 0;
        }
        ServerLevel world = task.world;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double maxR = task.terrainRadius;
        double maxRSq = maxR * maxR;
        double maxDepth = 52.0;
        int cx = task.groundCenter.getX();
        int groundY = task.groundCenter.getY();
        int cz = task.groundCenter.getZ();
        int minBuildY = world.getMinY() + 2;
        int maxBuildY = world.getMaxY();
        int carved = 0;
        boolean removedRestorable = false;
        int cachedChunkX = Integer.MIN_VALUE;
        int cachedChunkZ = Integer.MIN_VALUE;
        net.minecraft.world.level.chunk.LevelChunk cachedChunk = null;
        // The budget is checked per column, not per block, so one tall column can carve past
        // maxBlocks.
        while (!task.blastColumns.finished() && carved < maxBlocks && System.nanoTime() < deadline) {
            int x = task.blastColumns.x();
            int z = task.blastColumns.z();
            task.blastColumns.advance();
            double d2Sq = (double) x * x + (double) z * z;
            if (d2Sq > maxRSq) continue;
            int wx = cx + x;
            int wz = cz + z;
            int chunkX = wx >> 4;
            int chunkZ = wz >> 4;
            // Consecutive columns often share a chunk, so the last one looked up is reused; an
            // unloaded chunk gives null and its columns are skipped for good.
            if (chunkX != cachedChunkX || chunkZ != cachedChunkZ) {
                cachedChunkX = chunkX;
                cachedChunkZ = chunkZ;
                cachedChunk = world.getChunkSource().getChunkNow(chunkX, chunkZ);
            }
            if (cachedChunk == null) continue;
            double dist = Math.sqrt(d2Sq);
            double normDist = maxR > 0.0 ? dist / maxR : 1.0;
            // Spherical-cap depth: 52 at the centre, 0 at the rim. Example with radius 60 at
            // distance 36: normDist 0.6, depth 52 × 0.8 = 41.6.
            double depth = maxDepth * Math.sqrt(Math.max(0.0, 1.0 - normDist * normDist));
            int topY = Math.min(
                maxBuildY,
                cachedChunk.getHeight(
                    net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                    wx & 15,
                    wz & 15
                ));
            // The floor is measured from the lower of ground level and this column's surface.
            // Example: groundY 70, topY 80 and depth 41.6 give floorY 28, so y 80 down to 28 is
            // cleared.
            int floorY = Math.max(minBuildY, (int) Math.round(Math.min(groundY, topY) - depth));
            for (int y = topY; y >= floorY; y--) {
                pos.set(wx, y, wz);
                BlockState state = cachedChunk.getBlockState(pos);
                // dragon eggs and unbreakable blocks are left in place
                if (
                    !state.isAir() &&
                    (state.is(Blocks.DRAGON_EGG) || state.getDestroySpeed(world, pos) < 0.0f)
                ) continue;
                DisplacedBlockRecord displaced = SpatialDisplacementManager.getActiveRecord(
                    world.dimension(), pos
                );
                // Displacement records in the carved volume are dropped even for air, so those
                // positions are never restored over the crater; a flung display keeps its record
                // until the drop at detonation + 48, so its flight is not cut short.
                if (displaced != null && !task.blastFlingPositions.contains(pos)) {
                    SpatialDisplacementManager.removeActiveRecord(world.dimension(), pos);
                    removedRestorable = true;
                }
                if (!state.isAir()) {
                    world.setBlock(pos, Blocks.AIR.defaultBlockState(), 50);
                    // Only non-air blocks count toward the returned total and the shared budget.
                    carved++;
                }
            }
        }
        // Marks the saved displacement state changed so the dropped records stay dropped after a
        // save.
        if (removedRestorable) {
            net.synenor.spatial.DisplacementPersistentState.getServerState(world).setDirty();
        }
        return carved;
    }

    /** Carves one ring of the crater: the band for {@code step} out of {@code totalSteps}. */
    private static void carveSphericalCraterShell(SupernovaTask task, int step, int totalSteps) {
        if (
            !task.terrainDamage ||
            !SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.supernovaTerrainDamage)
        ) {
            return;
        }
        ServerLevel world = task.world;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double maxR = task.terrainRadius;
        double maxDepth = 52.0;
        // Radial band covered by this step.
        double rMin = step == 0 ? 0.0 : maxR * ((double) step / totalSteps);
        double rMax = maxR * ((double) (step + 1) / totalSteps);
        double rMinSq = rMin * rMin;
        double rMaxSq = rMax * rMax;
        int cx = task.groundCenter.getX();
        int groundY = task.groundCenter.getY();
        int cz = task.groundCenter.getZ();
        int intR = (int) Math.ceil(rMax);
        boolean removedRestorable = false;
        int cachedChunkX = Integer.MIN_VALUE;
        int cachedChunkZ = Integer.MIN_VALUE;
        net.minecraft.world.level.chunk.LevelChunk cachedChunk = null;
        for (int x = -intR; x <= intR; x++) {
            for (int z = -intR; z <= intR; z++) {
                double d2Sq = x * x + z * z;
                if (d2Sq < rMinSq || d2Sq > rMaxSq) continue;
                int wx = cx + x;
                int wz = cz + z;
                int chunkX = wx >> 4;
                int chunkZ = wz >> 4;
                if (chunkX != cachedChunkX || chunkZ != cachedChunkZ) {
                    cachedChunkX = chunkX;
                    cachedChunkZ = chunkZ;
                    cachedChunk = world.getChunkSource().getChunkNow(chunkX, chunkZ);
                }
                if (cachedChunk == null) continue;
                double dist = Math.sqrt(d2Sq);
                double normDist = dist / maxR;
                double depth = maxDepth * Math.sqrt(Math.max(0.0, 1.0 - normDist * normDist));
                int topY = Math.min(
                    world.getMaxY(),
                    cachedChunk.getHeight(
                        net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                        wx & 15,
                        wz & 15
                    )
                );
                int floorY = Math.max(world.getMinY() + 2, (int) Math.round(Math.min(groundY, topY) - depth));
                for (int y = topY; y >= floorY; y--) {
                    pos.set(wx, y, wz);
                    BlockState state = cachedChunk.getBlockState(pos);
                    if (!state.isAir() && (state.is(Blocks.DRAGON_EGG) || state.getDestroySpeed(world, pos) < 0.0f)) continue;
                    net.synenor.spatial.DisplacedBlockRecord displaced = net.synenor.spatial.SpatialDisplacementManager.getActiveRecord(world.dimension(), pos);
                    if (displaced != null) {
                        net.synenor.spatial.SpatialDisplacementManager.removeActiveRecord(world.dimension(), pos);
                        removedRestorable = true;
                    }
                    if (!state.isAir()) {
                        world.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 50);
                    }
                }
            }
        }
        if (removedRestorable) {
            net.synenor.spatial.DisplacementPersistentState.getServerState(world).setDirty();
        }
    }

    /**
     * Counts tasks of every level, including those past detonation that are still carving.
     */
    public static int getActiveTaskCount() {
        return ACTIVE_TASKS.size();
    }

    /**
     * Public API for casting a Supernova from another mod. Mirrors the player
     * cast path: the black hole spawns above {@code groundCenter} and the task
     * ticks server-side.
     *
     * @param allowTerrainDamage per-cast terrain override, combined with the
     *        server config; it governs both terrain damage and block lift.
     * @return {@code true} if a task was created.
     */
    public static boolean castAsEntity(ServerLevel world, LivingEntity caster, BlockPos groundCenter, boolean allowTerrainDamage) {
        // A null argument creates nothing and returns false; the world is not checked against any
        // other state.
        if (world == null || caster == null || groundCenter == null) {
            return false;
        }
        Vec3 corePos = Vec3.atCenterOf(groundCenter).add(0.0, 20.0, 0.0);
        // Set just around construction because the terrain field initializers read it; the finally
        // block clears it so later casts on this thread fall back to the config alone.
        API_ALLOW_TERRAIN.set(allowTerrainDamage);
        SupernovaTask task;
        try {
            task = new SupernovaTask(world, caster, groundCenter, corePos);
        } finally {
            API_ALLOW_TERRAIN.remove();
        }

        CinematicFxPayload castShake = new CinematicFxPayload(
            CinematicFxPayload.EVENT_TRAUMA_SHAKE, corePos.x, corePos.y, corePos.z, 0.18f, 8);
        Services.NETWORK.sendToNearby(world, corePos, 120.0, castShake);

        // Unlike the player path, the black-hole effect goes only through the nearby broadcast,
        // with no direct send to the caster.
        ACTIVE_TASKS.add(task);
        ImpactFxPayload blackHolePayload = new ImpactFxPayload(corePos.x, corePos.y, corePos.z, ImpactFxPayload.TYPE_BLACK_HOLE, IMPACT_TICK, 1.0f);
        Services.NETWORK.sendToNearby(world, corePos, 250.0, blackHolePayload);
        return true;
    }

    /** Drops all active tasks and pending charge targets. */
    public static void clearAllTasks() {
        // Drops tasks mid-sequence with no restore or record cleanup; displaced blocks are left in
        // whatever state they had reached.
        ACTIVE_TASKS.clear();
        CHARGE_TARGETS.clear();
    }
}
