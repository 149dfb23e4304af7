/*
 * Runs a timed area skill that lifts the blocks in a sphere into a floating shell around a
 * hovering orb and then pulls them back in a damaging collapse. queueCalamityDetonation scans the
 * sphere, creates a SingularityTask and adds it to ACTIVE_TASKS. tick must then be called once per
 * tick for each level. It advances each task through launch, hover, a pre-collapse nudge, the
 * return and finally executeRestoration. triggerEarlySnap can cut a running task short through
 * snapTask. The per-block maps inside each task are shared by every animation step, and the last
 * offset and rotation written by one step are where the next step starts.
 */
package net.synenor.skill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.network.CinematicFxPayload;
import net.synenor.network.ImpactFxPayload;
import net.synenor.network.SingularityThreadsPayload;
import net.synenor.spatial.DisplacedBlockRecord;
import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.Brightness;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * All state lives in the static task queue, so every method here acts on tasks shared across the
 * whole server rather than on an instance.
 */
public class ShockwaveSlicer {

    /**
     * Per-cast state. The position lists and per-block maps are filled once at detonation, then
     * read and updated each tick until the task is removed.
     */
    public static class SingularityTask {
        public final ServerLevel world;
        public final BlockPos center;
        public final double maxRadius;
        public final int chargeLevel;
        public final Vec3 orbCenter;
        public final LivingEntity      caster;
        public final boolean           visualOnly;
        /**
         * Blocks that are animated, in shuffled candidate order. updateBlockPositions relies on
         * this order when it spreads beams by index.
         */
        public final List<BlockPos>                    displayedPositions = new ArrayList<>();
        /**
         * Filled only in visual-only mode, where blocks are shown by standalone displays instead
         * of displaced records.
         */
        public final Map<BlockPos, Display.BlockDisplay> visualDisplays   = new HashMap<>();
        /**
         * Thin amethyst beam entities from the orb to a subset of displayed blocks, keyed by the
         * block they point at.
         */
        public final Map<BlockPos, Display.BlockDisplay> beams            = new HashMap<>();
        /**
         * Blocks handed to the displacement manager without being animated (non-visual mode beyond
         * the display cap). They are gathered again only for restoration.
         */
        public final List<BlockPos>                    interiorPositions  = new ArrayList<>();
        /**
         * Offset from each block's centre to its hover target in the shell. Launch frames scale it
         * by the eased progress.
         */
        public final Map<BlockPos, Vec3>               fullExpansionMap   = new HashMap<>();
        public final Map<BlockPos, Quaternionf>        baseRotationMap    = new HashMap<>();
        public final Map<BlockPos, Float>              blockScaleMap      = new HashMap<>();
        /**
         * The last offset and rotation sent to each display. The tick-106 nudge and animateReturn
         * start from these values rather than from the targets.
         */
        public final Map<BlockPos, Vec3>               lastOffsetMap      = new HashMap<>();
        public final Map<BlockPos, Quaternionf>        lastRotationMap    = new HashMap<>();
        
        /**
         * Incremented at the start of every tick before any phase check, so the first processed
         * tick sees 1.
         */
        public int     ageTicks     = 0;
        public final int maxLifetimeTicks = 132;
        /**
         * Set by either the early snap or the scheduled snap at tick 112. This keeps the tick-112
         * block from running again after an early snap.
         */
        public boolean snappedBack = false;
        public boolean restored    = false;
        public boolean earlySnapped = false;
        /**
         * Age at which snapTask ran. tick measures the 4-tick early return from here.
         */
        public int     earlySnapTick = -1;

        /**
         * Passes a null player so the player constructor falls back to the thread-local API
         * caster.
         */
        public SingularityTask(ServerLevel world, BlockPos center, double maxRadius, Vec3 orbCenter) {
            this(world, center, maxRadius, orbCenter, (ServerPlayer) null);
        }

        public SingularityTask(ServerLevel world, BlockPos center, double maxRadius, Vec3 orbCenter, LivingEntity caster, boolean allowTerrainDamage) {
            this.world = world;
            this.center = center.immutable();
            this.maxRadius = maxRadius;
            // Buckets the radius into a charge level for the damage multiplier: 5.0 gives 1, 7.5
            // gives 2, 12 gives 3.
            this.chargeLevel = maxRadius <= 5.0 ? 1 : (maxRadius <= 10.0 ? 2 : 3);
            this.orbCenter = orbCenter;
            this.caster = caster;
            // Terrain is left untouched when the caller disallows it or when the server config
            // turns terrain damage off. Either one is enough.
            this.visualOnly = !allowTerrainDamage || !SyneNorConfig.SERVER.terrainDamage;
        }

        public SingularityTask(ServerLevel world, BlockPos center, double maxRadius, Vec3 orbCenter, ServerPlayer caster) {
            // A null player is replaced by the thread-local caster. Terrain is allowed when the
            // thread-local flag is unset or true, so plain calls outside
            // queueCalamityDetonationAsEntity allow it.
            this(world, center, maxRadius, orbCenter, caster != null ? caster : API_CASTER.get(),
                    API_ALLOW_TERRAIN.get() == null || API_ALLOW_TERRAIN.get());
        }
    }

    /**
     * A concurrent queue, so tick can remove tasks through its iterator while other methods
     * iterate it.
     */
    private static final Queue<SingularityTask> ACTIVE_TASKS = new ConcurrentLinkedQueue<>();
    /**
     * Set only for the duration of queueCalamityDetonationAsEntity, so a non-player caster and
     * terrain flag reach the constructor without new parameters.
     */
    private static final ThreadLocal<LivingEntity> API_CASTER = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> API_ALLOW_TERRAIN = new ThreadLocal<>();

    /**
     * Returns true as soon as any of the six neighbours is air or not a full solid-render block.
     * Only a block fully enclosed by solid-render blocks counts as deep.
     */
    private static boolean isExposedSurfaceBlock(ServerLevel world, BlockPos pos) {
        for (Direction dir : Direction.values()) {
            BlockState neighbor = world.getBlockState(pos.relative(dir));
            if (neighbor.isAir() || !neighbor.isSolidRender()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience overload with no player. The caster may still come from the thread-locals.
     */
    public static void queueCalamityDetonation(ServerLevel world, BlockPos center, double maxRadius) {
        queueCalamityDetonation(world, center, maxRadius, (ServerPlayer) null);
    }

    /**
     * Builds the task, picks and displaces the blocks, fires the opening effects and knockback,
     * and registers the task for tick. All block sampling happens here, once.
     */
    public static void queueCalamityDetonation(ServerLevel world, BlockPos center, double maxRadius, net.minecraft.server.level.ServerPlayer caster) {
        // The orb floats above the centre block in proportion to the radius. At radius 10 it sits
        // 3.8 + 3.5 = 7.3 blocks above the block centre.
        Vec3 orbCenter = Vec3.atCenterOf(center).add(0.0, 3.8 + maxRadius * 0.35, 0.0);
        SingularityTask task = new SingularityTask(world, center, maxRadius, orbCenter, caster);

        int intR = (int) Math.ceil(maxRadius);
        double maxRadiusSq = maxRadius * maxRadius;

        net.minecraft.core.BlockPos.MutableBlockPos mutable = new net.minecraft.core.BlockPos.MutableBlockPos();

        List<BlockPos> surfaceCandidates = new ArrayList<>();
        List<BlockPos> deepCandidates = new ArrayList<>();

        for (int x = -intR; x <= intR; x++) {
            for (int y = -intR; y <= intR; y++) {
                int targetY = center.getY() + y;
                // Skips whole layers outside the level's build height before the inner z loop
                // runs.
                if (targetY < world.getMinY() || targetY >= world.getMaxY() + 1) {
                    continue;
                }
                for (int z = -intR; z <= intR; z++) {
                    double dSq = (x * x) + (y * y) + (z * z);
                    // Keeps a sphere, not the cube. With radius 2.5, offset (2,1,1) gives 6 ≤ 6.25
                    // and is kept, while (2,2,0) gives 8 and is dropped.
                    if (dSq <= maxRadiusSq) {
                        mutable.set(center.getX() + x, targetY, center.getZ() + z);
                        BlockState state = world.getBlockState(mutable);
                        if (SpatialDisplacementManager.canDisplace(world, mutable, state)) {
                            BlockPos imm = mutable.immutable();
                            // Exposed blocks go first so the display cap spends its slots on
                            // blocks a player can see.
                            if (isExposedSurfaceBlock(world, imm)) {
                                surfaceCandidates.add(imm);
                            } else {
                                deepCandidates.add(imm);
                            }
                        }
                    }
                }
            }
        }

        // Seeding from the packed centre makes the shuffle repeat for the same centre and the same
        // candidate lists.
        Random rng = new Random(center.asLong());

        // Shuffle each bucket
        Collections.shuffle(surfaceCandidates, rng);
        Collections.shuffle(deepCandidates, rng);

        // Combine: surface first, then deep
        List<BlockPos> candidatePositions = new ArrayList<>(surfaceCandidates.size() + deepCandidates.size());
        candidatePositions.addAll(surfaceCandidates);
        candidatePositions.addAll(deepCandidates);

        // Caps animated blocks at 480 in visual-only mode and 600 otherwise, or at the candidate
        // count if smaller.
        int maxDisplays = Math.min(task.visualOnly ? 480 : 600, candidatePositions.size());

        for (int i = 0; i < candidatePositions.size(); i++) {
            BlockPos pos = candidatePositions.get(i);
            boolean isDisplay = i < maxDisplays;
            // Visual-only mode has nothing to do for blocks past the cap, since it never removes
            // terrain. Non-visual mode keeps going so those blocks become interior positions.
            if (task.visualOnly && !isDisplay) break;

            if (isDisplay) {
                BlockState sampledState = world.getBlockState(pos);
                // Visual-only mode skips air, fluid-holding blocks and blocks not rendered as a
                // plain model. Skipped entries still use an index, so fewer than the cap may be
                // shown.
                if (task.visualOnly && (sampledState.isAir() || !sampledState.getFluidState().isEmpty() || sampledState.getRenderShape() != net.minecraft.world.level.block.RenderShape.MODEL)) {
                    continue;
                }
                float hashVal = (float) net.synenor.spatial.SpatialMath.hash01(pos);
                float hashVal2 = (float) net.synenor.spatial.SpatialMath.hash01(pos.above());

                double dx = (pos.getX() + 0.5) - (center.getX() + 0.5);
                double dz = (pos.getZ() + 0.5) - (center.getZ() + 0.5);
                // Points the block outward from the centre horizontally. The azimuth is jittered
                // by up to ±0.11 rad for hash values between 0 and 1.
                double baseAzimuth = Math.atan2(dz, dx) + ((hashVal - 0.5) * 0.22);
                // Elevation for hash values between 0 and 1 runs from -0.55·π/2 (about -49.5°) to
                // 0.9·π/2 (81°), so most blocks rise above the orb.
                double phi = ((hashVal2 * 1.45) - 0.55) * (Math.PI / 2.0);

                // Shell distance from the orb is 1.15R to 2.10R. At R = 10 and hash 0.5 that is 10
                // × 1.625 = 16.25.
                double expandRadius = maxRadius * (1.15 + (hashVal * 0.95));

                Vec3 sphereDir = new Vec3(Math.cos(phi) * Math.cos(baseAzimuth), Math.sin(phi), Math.cos(phi) * Math.sin(baseAzimuth)).normalize();
                Vec3 targetWorldPos = orbCenter.add(sphereDir.scale(expandRadius));

                // Clamps targets that would fall below the ground. Each block hovers at least 1 to
                // 3.5 blocks above the centre row.
                double minHoverY = center.getY() + 1.0 + (hashVal2 * 2.5);
                if (targetWorldPos.y < minHoverY) {
                    targetWorldPos = new Vec3(targetWorldPos.x, minHoverY, targetWorldPos.z);
                }

                // Stored as an offset from the block's own centre, because display transforms are
                // relative to where the entity stands.
                Vec3 fullExpansionVec = targetWorldPos.subtract(Vec3.atCenterOf(pos));

                // Display scale runs from 0.92 to 1.40. The rotation combines a full-circle yaw
                // with a 25° to 60° tilt from the same hash.
                float scale = 0.92f + hashVal * 0.48f;
                Quaternionf rot = new Quaternionf().rotateY((float) (hashVal * Math.PI * 2.0)).rotateX((float) Math.toRadians(25.0 + hashVal * 35.0));

                if (task.visualOnly) {
                    Display.BlockDisplay visual = SpatialDisplacementManager.spawnVisualDisplay(world, pos, sampledState, BlockPos.containing(orbCenter));
                    // Starts the standalone display almost invisible (scale 0.01) at zero offset.
                    // The first launch frame grows it to its stored scale.
                    visual.setTransformation(net.synenor.spatial.SpatialMath.createPivotTransform(Vec3.ZERO, rot, 0.01f));
                    task.visualDisplays.put(pos, visual);
                } else {
                    // Non-visual mode displaces the real block through the manager with this
                    // block's rotation and scale. resolveDisplay later finds its display through
                    // the manager's record.
                    SpatialDisplacementManager.displaceBlock(world, pos, new Vector3f(0, 0, 0), rot, new Vector3f(scale, scale, scale), 140, 0, true, DisplacedBlockRecord.DisplacementMode.CUSTOM_SCRIPTED, null, Vec3.atCenterOf(center), maxRadius);
                }

                task.displayedPositions.add(pos);
                task.fullExpansionMap.put(pos, fullExpansionVec);
                task.baseRotationMap.put(pos, rot);
                task.blockScaleMap.put(pos, scale);
                // The launch begins from zero offset, so the return animation has a valid start
                // even if no launch frame has run.
                task.lastOffsetMap.put(pos, Vec3.ZERO);
                task.lastRotationMap.put(pos, rot);
            } else {
                // Interior blocks get identity rotation, unit scale and the false flag. They are
                // never added to displayedPositions, so nothing animates them.
                SpatialDisplacementManager.displaceBlock(world, pos, new Vector3f(0, 0, 0), new Quaternionf(), new Vector3f(1.0f, 1.0f, 1.0f), 140, 0, false, DisplacedBlockRecord.DisplacementMode.CUSTOM_SCRIPTED, null, Vec3.atCenterOf(center), maxRadius);
                task.interiorPositions.add(pos);
            }
        }

        // Initial impact burst
        world.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), orbCenter.x, orbCenter.y, orbCenter.z, 4, 0.2, 0.2, 0.2, 0.0);
        world.sendParticles(ParticleTypes.SONIC_BOOM, orbCenter.x, orbCenter.y, orbCenter.z, 2, 0.1, 0.1, 0.1, 0.0);
        world.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5, 3, 1.0, 1.0, 1.0, 0.0);
        world.sendParticles(
                new DustParticleOptions(ARGB.colorFromVector3f(new Vector3f(0.0f, 0.95f, 1.0f)), 1.8f),
                orbCenter.x, orbCenter.y, orbCenter.z, 60, 1.5, 1.5, 1.5, 0.45
        );

        world.playSound(null, center.getX(), center.getY(), center.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 3.5f, 0.6f);
        world.playSound(null, center.getX(), center.getY(), center.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 3.0f, 0.8f);
        world.playSound(null, center.getX(), center.getY(), center.getZ(), SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 2.8f, 0.7f);

        AABB blastBox = new AABB(center).inflate(maxRadius * 1.25);
        // Pushes living entities within 1.25R away from the centre. Entities closer than 0.1 are
        // skipped because the normalised direction would be undefined.
        for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, blastBox, ent -> true)) {
            Vec3 delta = e.position().subtract(Vec3.atCenterOf(center));
            double dist = delta.length();
            if (dist < (maxRadius * 1.25) && dist > 0.1) {
                // Force falls linearly to zero at 1.25R, plus a fixed 0.55 upward kick. At R = 8
                // an entity 5 blocks out gets (1 - 5/10) × 2.2 = 1.1.
                double force = (1.0 - (dist / (maxRadius * 1.25))) * 2.2;
                Vec3 push = delta.normalize().scale(force).add(0, 0.55, 0);
                e.push(push.x, push.y, push.z);
                e.syncVelocity = true;
            }
        }

        // The effect payloads are sent to players in the 96-block range around the orb. Their
        // number arguments are passed through unchanged.
        ImpactFxPayload detPayload = new ImpactFxPayload(task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, ImpactFxPayload.TYPE_DETONATION, 132, (float) Math.max(1.0, maxRadius / 10.0));
        CinematicFxPayload detCinematic = new CinematicFxPayload(CinematicFxPayload.EVENT_TRAUMA_SHAKE, task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, 0.65f, 16);
        net.synenor.platform.Services.NETWORK.sendToNearby(world, task.orbCenter, 96.0, detPayload);
        net.synenor.platform.Services.NETWORK.sendToNearby(world, task.orbCenter, 96.0, detCinematic);

        // Once queued the task is driven only by tick. The cooldown sync reads the new state only
        // if it runs after the add.
        ACTIVE_TASKS.add(task);
        if (task.caster instanceof ServerPlayer sp) {
            SkillCooldowns.sync(sp, SyneNorItem.MODE_ARCANE_ORB);
        }
        // Uses the player parameter, so a caster supplied through the thread-local gets no
        // message.
        if (caster != null) {
            caster.sendOverlayMessage(net.minecraft.network.chat.Component.literal("§dDeployed. Click to collapse."));
        }
    }

    /**
     * Draws three tilted rings of six dust points around a centre. Each ring has its own tilt,
     * colour and spin rate driven by the task age.
     */
    private static void spawnThreeOrbitalParticleRings(ServerLevel world, Vec3 center, int ageTicks, double radius) {
        double baseSpeed = ageTicks * 0.28;
        int pointsPerRing = 6;

        for (int ring = 0; ring < 3; ring++) {
            double rotX = (ring == 0) ? Math.toRadians(38.0) : (ring == 1 ? Math.toRadians(-42.0) : Math.toRadians(15.0));
            double rotZ = (ring == 0) ? Math.toRadians(22.0) : (ring == 1 ? Math.toRadians(35.0) : Math.toRadians(-55.0));
            // Ring 1 spins backwards 1.35 times as fast, ring 2 forwards 1.15 times. baseSpeed
            // advances 0.28 rad per tick.
            double dir = (ring == 1) ? -1.35 : (ring == 2 ? 1.15 : 1.0);

            Vector3f ringColor = switch (ring) {
                case 0 -> new Vector3f(0.0f, 0.96f, 1.0f);
                case 1 -> new Vector3f(0.9f, 0.98f, 1.0f);
                default -> new Vector3f(0.68f, 0.22f, 1.0f);
            };

            for (int i = 0; i < pointsPerRing; i++) {
                double theta = (baseSpeed * dir) + (i * 2.0 * Math.PI / pointsPerRing);
                double lx = Math.cos(theta) * radius;
                double lz = Math.sin(theta) * radius;
                double ly = 0;

                // Rotates the flat circle point about Z by rotZ, then about X by rotX. Because ly
                // is 0, the first step only splits lx between x and y.
                double x1 = lx * Math.cos(rotZ) - ly * Math.sin(rotZ);
                double y1 = lx * Math.sin(rotZ) + ly * Math.cos(rotZ);
                double z1 = lz;

                double fx = x1;
                double fy = y1 * Math.cos(rotX) - z1 * Math.sin(rotX);
                double fz = y1 * Math.sin(rotX) + z1 * Math.cos(rotX);

                world.sendParticles(
                        new DustParticleOptions(ARGB.colorFromVector3f(ringColor), 1.35f),
                        center.x + fx, center.y + fy, center.z + fz,
                        1, 0.02, 0.02, 0.02, 0.0
                );
                // Sparks on even points only, three per ring per tick.
                if (i % 2 == 0) {
                    world.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x + fx, center.y + fy, center.z + fz, 1, 0.03, 0.03, 0.03, 0.02);
                }
            }
        }
    }

    /**
     * Finds an uncollapsed, unsnapped task cast by this player, by identity or UUID. A task with a
     * null caster matches any player.
     */
    public static boolean hasActiveTask(ServerPlayer player) {
        for (SingularityTask task : ACTIVE_TASKS) {
            if (!task.restored && !task.earlySnapped && (task.caster == null || task.caster == player || task.caster.getUUID().equals(player.getUUID()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Snaps only the first matching task in queue order and reports whether one was found.
     */
    public static boolean triggerEarlySnap(ServerPlayer player) {
        for (SingularityTask task : ACTIVE_TASKS) {
            if (!task.restored && !task.earlySnapped && (task.caster == null || task.caster == player || task.caster.getUUID().equals(player.getUUID()))) {
                snapTask(task);
                return true;
            }
        }
        return false;
    }

    /**
     * Begins the early collapse right away. It deals the snap damage and pull, sends every display
     * home over 4 ticks, and leaves the final restoration to tick 4 ticks later.
     */
    private static void snapTask(SingularityTask task) {
        task.earlySnapped = true;
        if (task.caster instanceof ServerPlayer sp) {
            SkillCooldowns.sync(sp, SyneNorItem.MODE_ARCANE_ORB);
        }
        // Setting snappedBack as well stops the scheduled tick-112 snap from firing later.
        task.earlySnapTick = task.ageTicks;
        task.snappedBack = true;
        // The thread recall uses 4 ticks, the same length as the display interpolation below.
        sendThreadFx(task, 4);

        ServerLevel world = task.world;
        world.playSound(null, task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.BLOCKS, 0.4f, 1.8f);
        world.playSound(null, task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.BLOCKS, 0.45f, 1.6f);
        world.playSound(null, task.center, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 0.65f, 0.8f);
        world.playSound(null, task.center, SoundEvents.HEAVY_CORE_PLACE, SoundSource.BLOCKS, 0.45f, 0.7f);

        AABB snapBox = new AABB(task.center).inflate(task.maxRadius * 1.15);
        // Per-entity amount for hurtExtras: zero beyond 1.15R, otherwise the same falloff as the
        // loop below doubled and scaled by the charge multiplier.
        SpellDamage.hurtExtras(world, snapBox, task.caster != null ? world.damageSources().fallingBlock(task.caster) : world.damageSources().inWall(), e1 -> {
            if (e1.position().distanceTo(Vec3.atCenterOf(task.center)) <= task.maxRadius * 1.15) {
                return 2.0 * Math.max(45.0, ((1.0 - (e1.position().distanceTo(Vec3.atCenterOf(task.center)) / (task.maxRadius * 1.15))) * 80.0) + 45.0) * SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_ARCANE_ORB, task.chargeLevel);
            }
            return 0.0;
        });
        // The caster and dead entities are filtered out first. SpellDamage.affects then decides,
        // per entity, who is hit and pulled.
        for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, snapBox, ent -> !SpellDamage.isCaster(ent, task.caster) && ent.isAlive())) {
            Vec3 diff = Vec3.atCenterOf(task.center).subtract(e.position());
            double dist = diff.length();
            if (dist <= task.maxRadius * 1.15 && SpellDamage.affects(e, task.caster)) {
                // Damage is 45 at the edge and 125 at the centre before the multiplier. At R = 10
                // and distance 5.75 it is 0.5 × 80 + 45 = 85, and mobs take twice that.
                float dmg = (float) Math.max(45.0, ((1.0 - (dist / (task.maxRadius * 1.15))) * 80.0) + 45.0) * SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_ARCANE_ORB, task.chargeLevel);
                SpellDamage.hurt(e, world.damageSources().fallingBlock(task.caster), (e instanceof Mob ? 2.0f : 1.0f) * dmg);
                // Pulls the target toward the centre and down. One at the centre gets a straight
                // downward pull instead, which avoids normalising a near-zero vector.
                Vec3 pull = dist > 0.01 ? diff.normalize().scale(1.9).add(0.0, -0.9, 0.0) : new Vec3(0.0, -1.0, 0.0);
                e.setDeltaMovement(pull);
                e.syncVelocity = true;
            }
        }

        // Snap all displays back to their origin
        float endScale = task.visualOnly ? 0.05f : 1.0f;
        // Sends every display and its beam back to zero offset over 4 ticks. Visual-only displays
        // shrink to 0.05 so they vanish as they arrive.
        for (BlockPos pos : task.displayedPositions) {
            Display.BlockDisplay display = resolveDisplay(task, pos);
            if (display == null) continue;
            display.setTransformationInterpolationDelay(0);
            display.setTransformationInterpolationDuration(4);
            updateBeam(task, pos, Vec3.ZERO, 4);
            display.setTransformation(net.synenor.spatial.SpatialMath.createPivotTransform(Vec3.ZERO, new Quaternionf(), endScale));
        }

        ImpactFxPayload snapFx = new ImpactFxPayload(task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, ImpactFxPayload.TYPE_REASSEMBLY, 10, 1.45f);
        CinematicFxPayload snapShake = new CinematicFxPayload(CinematicFxPayload.EVENT_TRAUMA_SHAKE, task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, 0.95f, 14);
        CinematicFxPayload snapFov = new CinematicFxPayload(CinematicFxPayload.EVENT_FOV_PUNCH, task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, 0.85f, 6);
        net.synenor.platform.Services.NETWORK.sendToNearby(world, task.orbCenter, 96.0, snapFx);
        net.synenor.platform.Services.NETWORK.sendToNearby(world, task.orbCenter, 96.0, snapShake);
        net.synenor.platform.Services.NETWORK.sendToNearby(world, task.orbCenter, 96.0, snapFov);
    }

    /**
     * Advances every task in this level by one tick. Phases are selected by age, and each phase
     * ends with continue or falls through to later age checks.
     */
    public static void tick(ServerLevel world) {
        Iterator<SingularityTask> it = ACTIVE_TASKS.iterator();
        while (it.hasNext()) {
            SingularityTask task = it.next();
            // Tasks belong to one level, so each level's tick call touches only its own tasks.
            if (task.world != world) continue;

            task.ageTicks++;

            // Early-snapped tasks skip the normal timeline. They animate for three ticks and
            // restore on the fourth tick after the snap.
            if (task.earlySnapped) {
                int ticksSinceSnap = task.ageTicks - task.earlySnapTick;
                if (ticksSinceSnap < 4) {
                    // ticksSinceSnap is 1, 2 and 3 here, giving progress 1/3, 2/3 and 1.0 before
                    // smoothing.
                    animateReturn(task, ticksSinceSnap / 3.0f);
                }

                if (ticksSinceSnap < 4) {
                    world.sendParticles(ParticleTypes.REVERSE_PORTAL, task.center.getX() + 0.5, task.center.getY() + 1.0, task.center.getZ() + 0.5, 16, 1.5, 1.0, 1.5, 0.2);
                    world.sendParticles(new DustParticleOptions(ARGB.colorFromVector3f(new Vector3f(0.0f, 0.95f, 1.0f)), 1.5f), task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, 12, 0.8, 0.8, 0.8, 0.3);
                } else {
                    // Restoration and removal happen together, so a task is never processed after
                    // it is restored.
                    if (!task.restored) {
                        executeRestoration(task);
                        it.remove();
                    }
                }
                continue;
            }

            // Refreshes the client thread effect every 20 ticks while blocks hover.
            if (task.ageTicks <= 105 && task.ageTicks % 20 == 0) {
                sendThreadFx(task, 0);
            }

            // Orbital particle rings around the orb, shrinking after tick 105.
            if (task.ageTicks <= 112) {
                double baseRad = 1.55;
                // The ring radius holds at 1.55 until tick 105, then shrinks over 7 ticks to a
                // floor of 0.2. At tick 108 it is 1.55 × (4/7) ≈ 0.886.
                double ringR = task.ageTicks <= 105 ? baseRad : Math.max(0.2, baseRad * (1.0 - ((task.ageTicks - 105) / 7.0)));
                spawnThreeOrbitalParticleRings(world, task.orbCenter, task.ageTicks, ringR);
            }

            // 1. Ease-out launch (up to tick 22)
            if (task.ageTicks <= 22) {
                // Launch frames are sent every other tick with a 2-tick interpolation, so the
                // client fills the gaps.
                if (task.ageTicks % 2 == 0) {
                    float t = task.ageTicks / 22.0f;
                    // Cubic ease-out: at tick 2, t = 0.0909 and p = 1 - 0.909³ ≈ 0.249. At tick
                    // 22, p reaches 1, so blocks end exactly at their hover targets.
                    double p = 1.0 - Math.pow(1.0 - t, 3.0);
                    updateBlockPositions(task, p, 2);

                    double outProg = task.ageTicks / 22.0;
                    // The shockwave radius grows as progress^0.65 from 0.8 to 0.8 + 1.35R. At R =
                    // 10 it ends at 14.3 blocks.
                    double shockOutR = 0.8 + Math.pow(outProg, 0.65) * (task.maxRadius * 1.35);
                    int outPoints = 36;
                    for (int pt = 0; pt < outPoints; pt++) {
                        double ang = ((double) pt / outPoints) * Math.PI * 2.0;
                        double px = task.orbCenter.x + Math.cos(ang) * shockOutR;
                        double pz = task.orbCenter.z + Math.sin(ang) * shockOutR;
                        double py = task.orbCenter.y;

                        double vx = Math.cos(ang) * 0.45;
                        double vz = Math.sin(ang) * 0.45;

                        world.sendParticles(new DustParticleOptions(ARGB.colorFromVector3f(new Vector3f(0.08f, 0.92f, 1.0f)), 1.6f), px, py, pz, 1, vx, 0.05, vz, 0.15);
                        if (pt % 4 == 0) {
                            world.sendParticles(ParticleTypes.ELECTRIC_SPARK, px, py, pz, 1, vx, 0.1, vz, 0.05);
                        }
                    }
                }
                // Ends the tick during launch, so none of the later phase checks run before tick
                // 23.
                continue;
            }

            // 2. Shell Hover Phase (22 to 105 ticks)
            if (task.ageTicks <= 105) {
                // During the hover, blocks keep their last transform. Only the thread and ring
                // effects above still run.
                continue;
            }

            // 3. Hover Energy Pulsations (106 to 130 ticks)
            if (task.ageTicks >= 106 && task.ageTicks <= 130 && task.ageTicks % 4 == 0) {
                // Every 4th tick from 108 to 128, sparks six randomly chosen displayed blocks at
                // their current offset.
                for (int k = 0; k < 6; k++) {
                    if (!task.displayedPositions.isEmpty()) {
                        BlockPos rPos = task.displayedPositions.get(world.getRandom().nextInt(task.displayedPositions.size()));
                        Vec3 curOff = task.lastOffsetMap.getOrDefault(rPos, Vec3.ZERO);
                        Vec3 bPos = Vec3.atCenterOf(rPos).add(curOff);
                        world.sendParticles(ParticleTypes.ELECTRIC_SPARK, bPos.x, bPos.y, bPos.z, 2, 0.05, 0.05, 0.05, 0.04);
                        world.sendParticles(new DustParticleOptions(ARGB.colorFromVector3f(new Vector3f(0.0f, 0.96f, 1.0f)), 1.2f), bPos.x, bPos.y, bPos.z, 1, 0.0, 0.02, 0.0, 0.01);
                    }
                }
            }

            // 4. Pre-Collapse Charge Tension (Tick 106)
            if (task.ageTicks == 106) {
                // Pushes every display 4% further out over 5 ticks without changing its rotation.
                // At offset (10, 4, 0) it moves to (10.4, 4.16, 0).
                world.playSound(null, task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 0.55f, 1.5f);
                for (BlockPos pos : task.displayedPositions) {
                    Display.BlockDisplay display = resolveDisplay(task, pos);
                    if (display == null) continue;

                    // Falls back to the full expansion when no last offset is stored, so the nudge
                    // starts from the shell position.
                    Vec3 curOff = task.lastOffsetMap.getOrDefault(pos, task.fullExpansionMap.getOrDefault(pos, Vec3.ZERO));
                    Quaternionf curRot = task.lastRotationMap.getOrDefault(pos, task.baseRotationMap.getOrDefault(pos, new Quaternionf()));
                    float scale = task.blockScaleMap.getOrDefault(pos, 1.0f);

                    // Slight pure offset expansion that does not spin blocks in any axis
                    display.setTransformationInterpolationDelay(0);
                    display.setTransformationInterpolationDuration(5);
                    // The beam and lastOffsetMap get the same scaled offset, so the return starts
                    // from where the block now is.
                    updateBeam(task, pos, curOff.scale(1.04), 5);
                    task.lastOffsetMap.put(pos, curOff.scale(1.04));
                    display.setTransformation(net.synenor.spatial.SpatialMath.createPivotTransform(curOff.scale(1.04), curRot, scale));
                }
            }

            // 5. Begin the return to origin (tick 112)
            if (task.ageTicks == 112 && !task.snappedBack) {
                // The scheduled collapse: sends displays and beams to zero offset and identity
                // rotation over 18 ticks, matching the 18-tick thread recall.
                task.snappedBack = true;
                sendThreadFx(task, 18);
                world.playSound(null, task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.BLOCKS, 0.9f, 1.6f);
                world.playSound(null, task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.45f, 1.8f);

                for (BlockPos pos : task.displayedPositions) {
                    Display.BlockDisplay display = resolveDisplay(task, pos);
                    if (display == null) continue;
                    display.setTransformationInterpolationDelay(0);
                    display.setTransformationInterpolationDuration(18);
                    updateBeam(task, pos, Vec3.ZERO, 18);
                    display.setTransformation(net.synenor.spatial.SpatialMath.createPivotTransform(Vec3.ZERO, new Quaternionf(), 1.0f));
                }
            }

            // Intermittent return frames
            if (task.ageTicks >= 112 && task.ageTicks <= 130) {
                // Progress runs (age - 112)/16, so tick 120 gives 0.5 and ticks 128 to 130 clamp
                // to 1.0. This block runs after the snap block in the same tick.
                animateReturn(task, (task.ageTicks - 112) / 16.0f);
            }

            // 6. Execute Compression & Complete restoration
            if (task.ageTicks >= 131 && !task.restored) {
                // Tick 131 finishes the normal timeline. The restored flag guards against running
                // it twice.
                executeRestoration(task);
                it.remove();
            }
        }
    }

    /**
     * Smoothstep on the clamped progress: 0.25 becomes 0.156, 0.5 stays 0.5, and 0 and 1 stay
     * fixed.
     */
    public static float returnProgress(float progress) {
        float t = Mth.clamp(progress, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Sets every display to an explicit frame between its last stored transform and the origin. It
     * never updates the stored maps, so each call eases from the same starting point.
     */
    private static void animateReturn(SingularityTask task, float progress) {
        float t = returnProgress(progress);
        for (BlockPos pos : task.displayedPositions) {
            Display.BlockDisplay display = resolveDisplay(task, pos);
            if (display == null) continue;
            // Offset shrinks linearly in the smoothed t, and rotation slerps from the last
            // rotation to identity.
            Vec3 offset = task.lastOffsetMap.getOrDefault(pos, Vec3.ZERO).scale(1.0f - t);
            Quaternionf rotation = new Quaternionf(task.lastRotationMap.getOrDefault(pos, new Quaternionf()))
                    .slerp(new Quaternionf(), t);
            float baseScale = task.blockScaleMap.getOrDefault(pos, 1.0f);
            // Visual-only blocks first move from their own scale to 1 over t ≤ 0.78, then shrink
            // to 0.05. At t = 0.89 the scale is 0.525. Displaced blocks only settle to unit scale.
            float scale = task.visualOnly
                    ? (t > 0.78f ? Mth.lerp((t - 0.78f) / 0.22f, 1.0f, 0.05f) : Mth.lerp(t / 0.78f, baseScale, 1.0f))
                    : Mth.lerp(t, baseScale, 1.0f);

            display.setTransformationInterpolationDelay(0);
            // One-tick interpolation, because this runs every tick with a fresh frame.
            display.setTransformationInterpolationDuration(1);
            display.setTransformation(net.synenor.spatial.SpatialMath.createPivotTransform(offset, rotation, scale));
            updateBeam(task, pos, offset, 1);
        }
    }

    /**
     * Removes beams and visual displays, returns displaced blocks, and damages entities caught
     * inside solid blocks, in that order. Then it fires the final collapse effects.
     */
    private static void executeRestoration(SingularityTask task) {
        // Entities are removed before restored is set and before any blocks return.
        clearBeams(task);
        clearVisualDisplays(task);
        task.restored = true;
        if (task.caster instanceof ServerPlayer sp) {
            SkillCooldowns.sync(sp, SyneNorItem.MODE_ARCANE_ORB);
        }
        ServerLevel world = task.world;

        // Visual-only tasks never displaced terrain, so they have no records to restore.
        if (!task.visualOnly) {
            List<DisplacedBlockRecord> toRestore = new ArrayList<>();
            for (BlockPos pos : task.displayedPositions) {
                DisplacedBlockRecord rec = SpatialDisplacementManager.getActiveRecord(world.dimension(), pos);
                if (rec != null) {
                    toRestore.add(rec);
                }
            }
            for (BlockPos pos : task.interiorPositions) {
                DisplacedBlockRecord rec = SpatialDisplacementManager.getActiveRecord(world.dimension(), pos);
                if (rec != null) {
                    toRestore.add(rec);
                }
            }

            if (!toRestore.isEmpty()) {
                // All records go to the manager in one call, together with the interior blocks
                // that were never animated.
                SpatialDisplacementManager.executeTwoPassRestoration(world, toRestore);
            }
        }

        AABB entombBox = new AABB(task.center).inflate(task.maxRadius * 1.05);
        // Per-entity amount for hurtExtras: a flat 70 times the charge multiplier within 1.05R,
        // zero beyond.
        SpellDamage.hurtExtras(world, entombBox, task.caster != null ? world.damageSources().fallingBlock(task.caster) : world.damageSources().inWall(), e1 -> e1.position().distanceTo(Vec3.atCenterOf(task.center)) <= task.maxRadius * 1.05 ? 70.0f * SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_ARCANE_ORB, task.chargeLevel) : 0.0);
        for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, entombBox, ent -> !SpellDamage.isCaster(ent, task.caster) && ent.isAlive())) {
            BlockPos feetPos = BlockPos.containing(e.position());
            BlockPos eyePos = BlockPos.containing(e.getEyePosition());
            net.minecraft.world.level.block.state.BlockState feetState = world.getBlockState(feetPos);
            net.minecraft.world.level.block.state.BlockState eyeState = world.getBlockState(eyePos);

            // Checks the entity's feet and eye blocks after restoration, so only those the
            // returned blocks close over count as entombed.
            boolean inSolid = feetState.isSolidRender() || eyeState.isSolidRender();

            if (inSolid) {
                // Entombed targets take 35 times the charge multiplier, doubled for mobs, and get
                // block particles from whichever block encloses them.
                SpellDamage.hurt(e, task.caster != null ? world.damageSources().fallingBlock(task.caster) : world.damageSources().inWall(), (e instanceof net.minecraft.world.entity.Mob ? 2.0f : 1.0f) * 35.0f * SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_ARCANE_ORB, task.chargeLevel));
                net.minecraft.world.level.block.state.BlockState blockToBreak = feetState.isSolidRender() ? feetState : eyeState;
                world.sendParticles(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, blockToBreak), e.getX(), e.getY() + 0.5, e.getZ(), 24, 0.3, 0.5, 0.3, 0.15);
            }
        }

        if (task.caster instanceof ServerPlayer sp) {
            sp.sendOverlayMessage(net.minecraft.network.chat.Component.literal("§dCollapsed!"));
        }

        ImpactFxPayload snapFx = new ImpactFxPayload(task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, ImpactFxPayload.TYPE_REASSEMBLY, 10, 1.35f);
        CinematicFxPayload snapShake = new CinematicFxPayload(CinematicFxPayload.EVENT_TRAUMA_SHAKE, task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, 0.82f, 12);
        CinematicFxPayload snapFov = new CinematicFxPayload(CinematicFxPayload.EVENT_FOV_PUNCH, task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, 0.9f, 6);
        net.synenor.platform.Services.NETWORK.sendToNearby(world, task.orbCenter, 96.0, snapFx);
        net.synenor.platform.Services.NETWORK.sendToNearby(world, task.orbCenter, 96.0, snapShake);
        net.synenor.platform.Services.NETWORK.sendToNearby(world, task.orbCenter, 96.0, snapFov);
        world.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, 4, 0.4, 0.4, 0.4, 0.0);
        world.sendParticles(ParticleTypes.SONIC_BOOM, task.orbCenter.x, task.orbCenter.y, task.orbCenter.z, 1, 0.0, 0.0, 0.0, 0.0);
        // Scatters 54 flashes in a circle just above the centre row, each at a random distance
        // between 0.35R and 1.10R.
        for (int s = 0; s < 54; s++) {
            double ang = ((double) s / 54.0) * Math.PI * 2.0;
            double dist = task.maxRadius * (0.35 + world.getRandom().nextDouble() * 0.75);
            double px = task.center.getX() + 0.5 + Math.cos(ang) * dist;
            double pz = task.center.getZ() + 0.5 + Math.sin(ang) * dist;
            world.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF), px, task.center.getY() + 1.05, pz, 1, 0.0, 0.0, 0.0, 0.0);
            world.sendParticles(ParticleTypes.ELECTRIC_SPARK, px, task.center.getY() + 1.1, pz, 2, 0.1, 0.1, 0.1, 0.05);
            world.sendParticles(new DustParticleOptions(ARGB.colorFromVector3f(new Vector3f(0.0f, 0.95f, 1.0f)), 1.5f), px, task.center.getY() + 1.1, pz, 1, 0.0, 0.05, 0.0, 0.02);
        }
        world.playSound(null, task.center, SoundEvents.HEAVY_CORE_PLACE, SoundSource.BLOCKS, 3.5f, 1.05f);
        world.playSound(null, task.center, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 3.0f, 1.4f);
        world.playSound(null, task.center, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.BLOCKS, 3.2f, 1.7f);
        world.playSound(null, task.center, SoundEvents.TRIDENT_THUNDER.value(), SoundSource.BLOCKS, 3.0f, 1.35f);
        world.playSound(null, task.center, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.BLOCKS, 2.8f, 1.8f);
    }

    /**
     * Applies one launch frame. Each display moves to progress times its full expansion, and beams
     * for a strided subset are created or updated.
     */
    private static void updateBlockPositions(SingularityTask task, double progress, int duration) {
        int previousBeamCount = task.beams.size();
        // At most 144 beams; spread them evenly across the displayed blocks
        int beamStride = Math.max(1, (task.displayedPositions.size() + 143) / 144);
        // The index counts skipped displays too, so the stride follows the list positions, not the
        // number of live displays.
        int index = 0;
        for (BlockPos pos : task.displayedPositions) {
            int currentIndex = index++;
            Display.BlockDisplay display = resolveDisplay(task, pos);
            if (display == null) continue;
            Vec3 fullExp = task.fullExpansionMap.getOrDefault(pos, Vec3.ZERO);
            Quaternionf rot = task.baseRotationMap.getOrDefault(pos, new Quaternionf());
            float scale = task.blockScaleMap.getOrDefault(pos, 1.0f);
            Vec3 curOffset = fullExp.scale(progress);
            // The rotation stays at the base rotation during the whole launch, and only the offset
            // changes.

            // The stride is the rounded-up ratio of displays to 144. With 600 displays it is 5,
            // giving beams for indices 0, 5, 10 and so on, 120 in total.
            if (currentIndex % beamStride == 0) {
                Display.BlockDisplay beam = task.beams.get(pos);
                // A beam is created only the first time its block is reached. Later frames reuse
                // the stored entity.
                if (beam == null) {
                    beam = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, task.world);
                    beam.addTag("synenor_displaced");
                    beam.addTag("synenor_managed_displacement");
                    beam.setPos(task.orbCenter);
                    beam.setBlockState(Blocks.AMETHYST_BLOCK.defaultBlockState());
                    beam.setBrightnessOverride(new Brightness(15, 15));
                    beam.setGlowingTag(false);
                    beam.setGlowColorOverride(0xFFFFFFFF);
                    task.world.addFreshEntity(beam);
                    task.beams.put(pos, beam);
                    // Tracking the beam lets updateBeam, sendThreadFx and clearBeams find the live
                    // entity by UUID.
                    SpatialDisplacementManager.trackEntity(beam.getUUID(), beam);
                }
                updateBeam(task, pos, curOffset, duration);
            }
            // Stores this frame as the last transform, so the nudge and the return build on it.
            task.lastOffsetMap.put(pos, curOffset);
            task.lastRotationMap.put(pos, rot);
            display.setTransformationInterpolationDelay(0);
            display.setTransformationInterpolationDuration(duration);
            display.setTransformation(net.synenor.spatial.SpatialMath.createPivotTransform(curOffset, rot, scale));
        }
        // Resends the thread list only when beams were added in this frame, so clients learn the
        // new entity ids.
        if (task.beams.size() != previousBeamCount) {
            sendThreadFx(task, 0);
        }
    }

    /**
     * Tells nearby clients which beam entities form the threads, and the recall duration matching
     * the display interpolation being sent. Does nothing when there are no beams.
     */
    private static void sendThreadFx(SingularityTask task, int recallTicks) {
        if (task.beams.isEmpty()) return;
        // Resolves each beam through the manager and keeps only live ones. A discarded beam drops
        // out of the list.
        List<Integer> ids = task.beams.values().stream()
                .map(beam -> SpatialDisplacementManager.getActiveEntity(beam.getUUID()))
                .filter(Objects::nonNull)
                .filter(Entity::isAlive)
                .map(Entity::getId)
                .toList();
        SingularityThreadsPayload payload = new SingularityThreadsPayload(ids, recallTicks);
        net.synenor.platform.Services.NETWORK.sendToNearby(task.world, task.orbCenter, 96.0, payload);
    }

    /**
     * Counts tasks in every level, including ones not yet removed.
     */
    public static int getActiveTaskCount() {
        return ACTIVE_TASKS.size();
    }

    /**
     * Stretches the beam from the orb centre to the block's centre plus its current offset,
     * interpolating over the same duration as the display.
     */
    private static void updateBeam(SingularityTask task, BlockPos pos, Vec3 offset, int duration) {
        Display.BlockDisplay beam = task.beams.get(pos);
        if (beam == null) return;
        // Uses the manager's live copy of the beam. A beam the manager no longer tracks is left
        // alone.
        beam = SpatialDisplacementManager.getActiveEntity(beam.getUUID());
        if (beam == null) return;
        beam.setTransformationInterpolationDelay(0);
        beam.setTransformationInterpolationDuration(duration);
        beam.setTransformation(net.synenor.spatial.SpatialMath.createThinBeamTransform(
                task.orbCenter,
                Vec3.atCenterOf(pos).add(offset),
                0.012f));
    }

    /**
     * Finds the live display entity for a block, or returns null so callers skip it.
     */
    private static Display.BlockDisplay resolveDisplay(SingularityTask task, BlockPos pos) {
        if (task.visualOnly) {
            Display.BlockDisplay d = task.visualDisplays.get(pos);
            if (d == null) return null;
            Display.BlockDisplay loaded = SpatialDisplacementManager.getActiveEntity(d.getUUID());
            // Prefers the manager's live copy, then the stored entity if it is still alive.
            return loaded != null && loaded.isAlive() ? loaded : (d.isAlive() ? d : null);
        }
        // In non-visual mode the display belongs to the displacement record, and the record's UUID
        // is the only link to it.
        net.synenor.spatial.DisplacedBlockRecord record = SpatialDisplacementManager.getActiveRecord(task.world.dimension(), pos);
        if (record == null || record.displayEntityUuid == null) return null;
        Display.BlockDisplay display = SpatialDisplacementManager.getActiveEntity(record.displayEntityUuid);
        return display != null && display.isAlive() ? display : null;
    }

    /**
     * Hands each visual-only display to the manager for discard, then empties the map.
     */
    private static void clearVisualDisplays(SingularityTask task) {
        for (Display.BlockDisplay d : task.visualDisplays.values()) {
            SpatialDisplacementManager.discardVisualDisplay(d);
        }
        task.visualDisplays.clear();
    }

    /**
     * Untracks each beam and discards the manager's live copy if present, otherwise the stored
     * entity.
     */
    private static void clearBeams(SingularityTask task) {
        for (Display.BlockDisplay original : task.beams.values()) {
            Display.BlockDisplay loaded = SpatialDisplacementManager.getActiveEntity(original.getUUID());
            SpatialDisplacementManager.untrackEntity(original.getUUID());
            (loaded != null ? loaded : original).discard();
        }
        task.beams.clear();
    }

    /**
     * Entry point for non-player casters. It passes the caster and terrain flag through the
     * thread-locals read by the SingularityTask constructor.
     */
    public static void queueCalamityDetonationAsEntity(net.minecraft.server.level.ServerLevel world, BlockPos center, double maxRadius, net.minecraft.world.entity.LivingEntity caster, boolean allowTerrainDamage) {
        API_CASTER.set(caster);
        API_ALLOW_TERRAIN.set(allowTerrainDamage);
        try {
            queueCalamityDetonation(world, center, maxRadius, caster instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null);
        } finally {
            // Clearing in finally keeps a failed or finished call from leaking its caster or flag
            // into later calls on the same thread.
            API_CASTER.remove();
            API_ALLOW_TERRAIN.remove();
        }
    }

    /**
     * Drops every task without running the restoration step. Only beam and visual-only display
     * entities are discarded here.
     */
    public static void clearAllTasks() {
        ACTIVE_TASKS.forEach(task -> {
            clearBeams(task);
            clearVisualDisplays(task);
        });
        ACTIVE_TASKS.clear();
    }
}
