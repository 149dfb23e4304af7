/*
 * Runs a multi-phase drill spell on the server. cast picks a target and sizes the spell by charge
 * level, launch gathers surface blocks (either lifting the real blocks through
 * SpatialDisplacementManager or spawning block display copies) and queues a RatioCollapseTask, and
 * tick advances every queued task once per server tick. Each task moves its displays through
 * assembly, tightening into a spiral drill, fast spin, and a bore-in that ends in a slam at
 * IMPACT_TICK. The slam may create a crater cursor that carveCrater consumes in bounded slices on
 * later ticks, and the task leaves the shared ACTIVE_TASKS queue only when the sequence is over
 * and any crater is finished.
 */
package net.synenor.skill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.network.CinematicFxPayload;
import net.synenor.network.DrillWindPayload;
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
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class RatioCollapseManager {

    /**
     * Tick boundaries compared against RatioCollapseTask.ageTicks: ticks 1–38 assemble,
     * 39–ASSEMBLY_END tighten, up to SPIN_END spin, up to SEQUENCE_END bore in, with IMPACT_TICK
     * inside that last window. The phase code also hard-codes 38 and 50, so changing
     * a constant means editing those literals too.
     */
    public static final int ASSEMBLY_END = 88;
    public static final int SPIN_END = 158;
    public static final int IMPACT_TICK = 167;
    public static final int SEQUENCE_END = 176;

    /**
     * Per-thread terrain override read only by the RatioCollapseTask field initializers; null
     * means no override, so it must be set before the task is constructed and removed afterwards,
     * as launchAsEntity does.
     */
    private static final ThreadLocal<Boolean> API_ALLOW_TERRAIN = new ThreadLocal<>();

    /**
     * State of one active cast.
     */
    public static class RatioCollapseTask {
        public final ServerLevel world;
        /**
         * Both terrain flags are fixed at construction: the thread-local override must not be
         * false and the config's terrain gate must pass for the matching setting.
         */
        public final boolean terrainDamage = (API_ALLOW_TERRAIN.get() == null || API_ALLOW_TERRAIN.get())
                && SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.earthDrillTerrainDamage);
        /**
         * Chooses between lifting the real blocks, tracked by displacement records, and spawning
         * display copies that leave the terrain in place.
         */
        public final boolean blockLift = (API_ALLOW_TERRAIN.get() == null || API_ALLOW_TERRAIN.get())
                && SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.earthDrillBlockLift);
        public final LivingEntity caster;
        public final BlockPos center;
        /**
         * Drill centre: the target block's centre raised by drillHoverHeight(boulderRadius); every
         * phase places blocks relative to this point.
         */
        public final Vec3 meteorCore;
        public final double radius;
        public final double boulderRadius;
        public final int maxBlocks;
        public final int craterRadius;
        public final int craterDepth;
        public final float damageMult;
        /**
         * Feeds SyneNorConfig.skillDamageMultiplier; launch overwrites it right after
         * construction.
         */
        public int chargeLevel = 1;
        /**
         * tick increments this before testing the phase windows, so the first processed tick is 1.
         */
        public int ageTicks = 0;
        /**
         * Accumulated spin in radians, raised each tick by the phase's speed; it turns orbit
         * slots, block rotations and drill flutes, and is sent in the wind payload.
         */
        public float orbitAngle = 0F;
        /**
         * Guards the impact block so its damage and payloads run at most once.
         */
        public boolean slammed = false;

        /**
         * Created at IMPACT_TICK only when terrainDamage is on; while it exists and is unfinished
         * the task stays queued and carveCrater runs every tick.
         */
        private SupernovaCraterCursor craterCursor;

        /**
         * Chosen positions in selection order; a position's index here equals its blockIndexMap
         * value, and all maps below are keyed by these same original positions.
         */
        public final List<BlockPos> displacedPositions = new ArrayList<>();
        /**
         * Filled only when blockLift is off, so resolveDisplay and clearVisualDisplays can reach
         * each copy.
         */
        public final Map<BlockPos, Display.BlockDisplay> visualDisplays = new HashMap<>();
        public final Map<BlockPos, Integer> blockIndexMap = new HashMap<>();
        public final Map<BlockPos, Double> initialOrbitAngle = new HashMap<>();
        public final Map<BlockPos, Double> initialOrbitRadius = new HashMap<>();
        public final Map<BlockPos, Double> hoverHeightOffset = new HashMap<>();
        public final Map<BlockPos, Vec3> sphereClusterOffset = new HashMap<>();
        public final Map<BlockPos, Quaternionf> baseRotation = new HashMap<>();

        /**
         * Copies the sizing values and derives meteorCore; storing an immutable copy of center
         * keeps a caller's mutable position from moving the task.
         */
        public RatioCollapseTask(ServerLevel world, LivingEntity caster, BlockPos center, double radius, double boulderRadius, int maxBlocks, int craterRadius, int craterDepth, float damageMult) {
            this.world = world;
            this.caster = caster;
            this.center = center.immutable();
            this.radius = radius;
            this.boulderRadius = boulderRadius;
            this.maxBlocks = maxBlocks;
            this.craterRadius = craterRadius;
            this.craterDepth = craterDepth;
            this.damageMult = damageMult;
            this.meteorCore = Vec3.atCenterOf(center).add(0, drillHoverHeight(boulderRadius), 0);
        }

        /**
         * Same initialisation as the LivingEntity constructor, chosen when the argument's static
         * type is ServerPlayer.
         */
        public RatioCollapseTask(ServerLevel world, ServerPlayer caster, BlockPos center, double radius, double boulderRadius, int maxBlocks, int craterRadius, int craterDepth, float damageMult) {
            this.world = world;
            this.caster = caster;
            this.center = center.immutable();
            this.radius = radius;
            this.boulderRadius = boulderRadius;
            this.maxBlocks = maxBlocks;
            this.craterRadius = craterRadius;
            this.craterDepth = craterDepth;
            this.damageMult = damageMult;
            this.meteorCore = Vec3.atCenterOf(center).add(0, drillHoverHeight(boulderRadius), 0);
        }
    }

    /**
     * Holds running tasks of every level; tick removes through this queue's iterator while launch
     * adds and clearAllTasks clears.
     */
    private static final java.util.Queue<RatioCollapseTask> ACTIVE_TASKS = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /**
     * Casts at charge level 1.
     */
    public static void cast(ServerPlayer player) {
        cast(player, 1);
    }

    /**
     * Targets the block under the crosshair within a charge-dependent reach, then takes every size
     * from fixed tables keyed by charge; any level other than 2–4 uses the level 1 row.
     */
    public static void cast(ServerPlayer player, int chargeLevel) {
        ServerLevel world = player.level();
        double reach = switch (chargeLevel) {
            case 2 -> 45.0;
            case 3 -> 65.0;
            case 4 -> 85.0;
            default -> 28.0;
        };
        // The false argument leaves fluids out of the pick.
        HitResult hit = player.pick(reach, 0.0F, false);
        BlockPos targetPos;
        if (hit.getType() == HitResult.Type.BLOCK && hit instanceof BlockHitResult bHit) {
            targetPos = bHit.getBlockPos();
        } else {
            // On a miss, aims at 70% of the reach along the view, e.g. 19.6 blocks for reach 28,
            // then walks down through air until a non-air block or the world's minimum Y.
            Vec3 targetVec = player.getEyePosition().add(player.getViewVector(1.0F).scale(reach * 0.7));
            targetPos = BlockPos.containing(targetVec);
            while (targetPos.getY() > world.getMinY() && world.getBlockState(targetPos).isAir()) {
                targetPos = targetPos.below();
            }
        }

        double radius = switch (chargeLevel) {
            case 2 -> 13.5;
            case 3 -> 19.0;
            case 4 -> 24.0;
            default -> 9.0;
        };
        double boulderRadius = switch (chargeLevel) {
            case 2 -> 3.6;
            case 3 -> 5.0;
            case 4 -> 6.5;
            default -> 2.5;
        };
        int maxBlocks = switch (chargeLevel) {
            case 2 -> 200;
            case 3 -> 300;
            case 4 -> 420;
            default -> 159;
        };
        int craterRadius = switch (chargeLevel) {
            case 2 -> 13;
            case 3 -> 18;
            case 4 -> 23;
            default -> 8;
        };
        int craterDepth = switch (chargeLevel) {
            case 2 -> 28;
            case 3 -> 41;
            case 4 -> 54;
            default -> 19;
        };
        float damageMult = switch (chargeLevel) {
            case 2 -> 1.8F;
            case 3 -> 2.8F;
            case 4 -> 3.8F;
            default -> 1.2F;
        };

        launch(world, player, targetPos, radius, boulderRadius, maxBlocks, craterRadius, craterDepth, damageMult, chargeLevel);
    }

    /**
     * Fixed sizes for boulder, block count, crater and damage, with charge level 1.
     */
    public static void launch(ServerLevel world, ServerPlayer player, BlockPos center, double radius) {
        launch(world, player, center, radius, 2.5, 159, 8, 16, 1.2F);
    }

    /**
     * Keeps chargeLevel at 1 for damage scaling whatever sizes are passed.
     */
    public static void launch(ServerLevel world, ServerPlayer player, BlockPos center, double radius, double boulderRadius, int maxBlocks, int craterRadius, int craterDepth, float damageMult) {
        launch(world, player, center, radius, boulderRadius, maxBlocks, craterRadius, craterDepth, damageMult, 1);
    }

    /**
     * Builds the task, sends cast effects, selects and prepares blocks, deals the opening hit, and
     * queues the task last so tick never sees it half-built.
     */
    private static void launch(ServerLevel world, LivingEntity player, BlockPos center, double radius, double boulderRadius, int maxBlocks, int craterRadius, int craterDepth, float damageMult, int chargeLevel) {
        RatioCollapseTask task = new RatioCollapseTask(world, player, center, radius, boulderRadius, maxBlocks, craterRadius, craterDepth, damageMult);
        task.chargeLevel = chargeLevel;

        // Shake strength is 0.65 × damageMult capped at 1, e.g. 0.78 for level 1's multiplier of
        // 1.2.
        CinematicFxPayload castShake = new CinematicFxPayload(CinematicFxPayload.EVENT_TRAUMA_SHAKE, player.getX(), player.getY(), player.getZ(), Math.min(1.0f, (0.65f * damageMult)), 14);
        Services.NETWORK.sendToNearby(world, player.position(), 48.0D, castShake);
        // Sent to players within 160 blocks of the core; the last argument is boulderRadius / 2.5,
        // so 1.0 at level 1.
        ImpactFxPayload gravityCorePayload = new ImpactFxPayload(task.meteorCore.x, task.meteorCore.y, task.meteorCore.z, ImpactFxPayload.TYPE_GRAVITY_CORE, 159, (float) (boulderRadius / 2.5));
        Services.NETWORK.sendToNearby(world, task.meteorCore, 160.0D, gravityCorePayload);
        world.sendParticles(ParticleTypes.SONIC_BOOM, task.meteorCore.x, task.meteorCore.y, task.meteorCore.z, 1, 0.0, 0.0, 0.0, 0.0);
        world.sendParticles(ParticleTypes.ELECTRIC_SPARK, task.meteorCore.x, task.meteorCore.y, task.meteorCore.z, 20, 0.4, 0.4, 0.4, 0.1);

        // Only columns whose horizontal distance from center is within radius are scanned; radius
        // 9 gives the disc inside a 19 by 19 square.
        int intR = (int) Math.ceil(task.radius);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        java.util.List<BlockPos> validPositions = new java.util.ArrayList<>();
        java.util.List<BlockState> sampledStates = new java.util.ArrayList<>();
        for (int x = -intR; x <= intR; x++) {
            for (int z = -intR; z <= intR; z++) {
                double dSq = x * x + z * z;
                if (dSq > task.radius * task.radius) continue;

                // Each column is probed from three above the target down through air, stopping at
                // the first non-air block or six below, so only the top solid block of a column is
                // sampled.
                int startY = center.getY() + 3;
                mutable.set(center.getX() + x, startY, center.getZ() + z);

                while (mutable.getY() > center.getY() - 6 && world.getBlockState(mutable).isAir()) {
                    mutable.move(0, -1, 0);
                }

                BlockState state = world.getBlockState(mutable);
                // Non-lift bores should not disappear. Only sample solid, non-fluid terrain.
                if (task.blockLift) {
                    // With lifting, SpatialDisplacementManager.canDisplace decides eligibility;
                    // without it any non-air, non-fluid block counts and up to 64 of their states
                    // are kept as a palette for copies.
                    if (SpatialDisplacementManager.canDisplace(world, mutable, state)) {
                        validPositions.add(mutable.immutable());
                    }
                } else if (!state.isAir() && state.getFluidState().isEmpty()) {
                    validPositions.add(mutable.immutable());
                    if (sampledStates.size() < 64) sampledStates.add(state);
                }
            }
        }

        // Seeding from the packed target makes the shuffle and filler positions repeat for the
        // same target and terrain.
        java.util.Random rng = new java.util.Random(center.asLong());
        java.util.Collections.shuffle(validPositions, rng);
        int count = Math.min(task.maxBlocks, validPositions.size());
        // Used only for display copies when no terrain state was sampled at all.
        BlockState[] fallbackPalette = new BlockState[] {
                Blocks.DEEPSLATE.defaultBlockState(),
                Blocks.STONE.defaultBlockState(),
                Blocks.COBBLESTONE.defaultBlockState(),
                Blocks.BLACKSTONE.defaultBlockState()
        };
        // When block lift is disabled, synthesize deterministic filler positions
        // so a small pool of sampled terrain still forms a full drill.
        if (!task.blockLift && count < task.maxBlocks) {
            // Each filler lies 2 to 2 + max(2, 0.75 × radius) blocks out, e.g. 2–8.75 for radius
            // 9, at one of three heights above the target; duplicates are skipped, so the pool can
            // still end below maxBlocks.
            int needed = task.maxBlocks - count;
            for (int k = 0; k < needed; k++) {
                double ang = rng.nextDouble() * Math.PI * 2.0;
                double dist = 2.0 + rng.nextDouble() * Math.max(2.0, task.radius * 0.75);
                BlockPos synth = BlockPos.containing(center.getX() + Math.cos(ang) * dist,
                        center.getY() + (k % 3),
                        center.getZ() + Math.sin(ang) * dist);
                if (!validPositions.contains(synth)) validPositions.add(synth);
            }
            // With lifting on this block is skipped, so count stays at the number of eligible
            // blocks.
            count = Math.min(task.maxBlocks, validPositions.size());
        }
        for (int i = 0; i < count; i++) {
            BlockPos pos = validPositions.get(i);
            // A position hash in 0..1 gives a stable base tilt of up to ±25° about X and ±45°
            // about Y.
            float hash = (float) SpatialMath.hash01(pos);
            Quaternionf rot = new Quaternionf()
                    .rotateX((float) Math.toRadians(25.0 * Math.sin(hash * 6.28)))
                    .rotateY((float) Math.toRadians(45.0 * Math.cos(hash * 6.28)));

            if (task.blockLift) {
                // Lifts the real block with zero offset and unit scale; the duration argument
                // works out to 88 + 158 − 88 + 2 = 160. The tick phases then set this display's
                // transform themselves.
                SpatialDisplacementManager.displaceBlock(
                        world,
                        pos,
                        new Vector3f(0.0F, 0.0F, 0.0F),
                        rot,
                        new Vector3f(1.0F, 1.0F, 1.0F),
                        ASSEMBLY_END + SPIN_END - ASSEMBLY_END + 2,
                        0,
                        true,
                        DisplacedBlockRecord.DisplacementMode.CUSTOM_SCRIPTED,
                        player.getUUID(),
                        null,
                        0.0,
                        task.terrainDamage
                );
            } else {
                // Filler positions are usually air, so their copy takes a sampled state cycled by
                // index, or the stone palette when nothing was sampled.
                BlockState state = world.getBlockState(pos);
                if (state.isAir() || !state.getFluidState().isEmpty()) {
                    state = sampledStates.isEmpty()
                            ? fallbackPalette[i % fallbackPalette.length]
                            : sampledStates.get(i % sampledStates.size());
                }
                Display.BlockDisplay visual = SpatialDisplacementManager.spawnVisualDisplay(world, pos, state, BlockPos.containing(task.meteorCore));
                task.visualDisplays.put(pos, visual);
            }

            // Orbit slot measured from the core in the horizontal plane: angle from atan2, radius
            // at least 1.8 × boulderRadius (4.5 for 2.5) so blocks right under the core still
            // circle it.
            double dx = pos.getX() + 0.5 - task.meteorCore.x;
            double dz = pos.getZ() + 0.5 - task.meteorCore.z;
            double initAngle = Math.atan2(dz, dx);
            double initRad = Math.max(task.boulderRadius * 1.8, Math.sqrt((dx * dx) + (dz * dz)));
            // Vertical band of ±0.8 × boulderRadius around the core, ±2 for radius 2.5, from the
            // same hash.
            double yBand = (hash - 0.5) * (task.boulderRadius * 1.6);

            task.displacedPositions.add(pos);
            task.blockIndexMap.put(pos, i);
            task.initialOrbitAngle.put(pos, initAngle);
            task.initialOrbitRadius.put(pos, initRad);
            task.hoverHeightOffset.put(pos, yBand);
            task.baseRotation.put(pos, rot);
            task.sphereClusterOffset.put(pos, computeBoulderClusterOffset(i, count, task.boulderRadius));
        }

        // The opening hit reaches 1.25 × radius beyond the target block's box, 11.25 blocks each
        // side for radius 9.
        AABB vortexBox = new AABB(center).inflate(task.radius * 1.25);
        SpellDamage.hurtExtras(world, vortexBox, world.damageSources().indirectMagic(player, player), target -> 8.0F * task.damageMult * SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_RATIO_COLLAPSE, task.chargeLevel));
        // Everyone but the caster, compared by identity, is pushed up 0.48 and hurt for 4 ×
        // damageMult × the config factor, doubled for Mobs: 9.6 for a mob at level 1 before that
        // factor.
        for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, vortexBox, ent -> ent != player)) {
            e.push(0.0, 0.48, 0.0);
            e.syncVelocity = true;
            SpellDamage.hurt(e, world.damageSources().indirectMagic(player, player), (e instanceof Mob ? 2.0F : 1.0F) * (4.0F * task.damageMult * SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_RATIO_COLLAPSE, task.chargeLevel)));
        }

        ACTIVE_TASKS.add(task);
    }

    /**
     * Golden-angle sphere spread: acos of a linear value spaces points evenly in height, theta
     * advances by π(1+√5) per index, and the radius grows from 0.65 toward 1.0 of radius. Index 0
     * of 4 gives phi ≈ 0.72 rad and r ≈ 0.77 × radius; one point or fewer gives the centre.
     */
    public static Vec3 computeBoulderClusterOffset(int index, int total, double radius) {
        if (total <= 1) return Vec3.ZERO;
        double phi = Math.acos(1.0 - 2.0 * (index + 0.5) / total);
        double theta = Math.PI * (1.0 + Math.sqrt(5.0)) * index;
        double r = radius * (0.65 + 0.35 * Math.sqrt((index + 0.5) / total));
        return new Vec3(r * Math.sin(phi) * Math.cos(theta), r * Math.cos(phi), r * Math.sin(phi) * Math.sin(theta));
    }

    /**
     * Offset of one block within a tapered three-flute spiral drill around the core.
     * Every fifth block sits on an inner layer.
     */
    public static Vec3 computeSpiralDrillOffset(int index, int total, double boulderRadius, float spinAngle) {
        if (total <= 1) return Vec3.ZERO;
        // h runs over (0,1), so low indices form the narrow lower tip: localY spans −0.62 to +0.38
        // of a 3.2 × boulderRadius length (−4.96 to +3.04 for 2.5), and the cone radius grows from
        // 0.12 to 0.12 + 1.18 × boulderRadius.
        double h = (index + 0.5) / total;
        double drillLength = boulderRadius * 3.2;
        double localY = (h - 0.62) * drillLength;
        double maxConeR = boulderRadius * 1.18;
        double coneR = 0.12 + maxConeR * Math.pow(h, 0.72);
        int flute = index % 3; // multi-flute cylindrical drill bit
        // Flutes sit 120° apart, twist 2.5 turns over the length and turn with spinAngle. With
        // total 159 and radius 2.5, index 79 gives h = 0.5, localY = −0.96, cone radius ≈ 1.91,
        // flute 1 and the outer layer since 79 % 5 ≠ 0.
        double spiralTwist = h * Math.PI * 5.0;
        double angle = flute * (Math.PI * 2.0 / 3.0) + spiralTwist + spinAngle;
        double radialLayer = (index % 5 == 0) ? 0.45 : 1.0; // leaves a visible boring core
        double r = coneR * radialLayer;
        return new Vec3(Math.cos(angle) * r, localY, Math.sin(angle) * r);
    }

    /**
     * Advances each task of this level by one tick; tasks of other levels are skipped without
     * ageing. Phases form an if/else chain on ageTicks, and a task is removed only after
     * SEQUENCE_END once it has no unfinished crater cursor.
     */
    public static void tick(ServerLevel world) {
        Iterator<RatioCollapseTask> it = ACTIVE_TASKS.iterator();
        while (it.hasNext()) {
            RatioCollapseTask task = it.next();
            if (task.world != world) continue;

            task.ageTicks++;
            // Clamped to 1 so the spiral fraction and the cable spacing never divide by zero when
            // no blocks were chosen.
            int totalBlocks = Math.max(1, task.displacedPositions.size());

            if (task.ageTicks <= SPIN_END) {
                // Red energy gathering around the core and flowing into it.
                double coreR = Math.max(0.38, task.boulderRadius * 0.26);
                for (int f = 0; f < 3; f++) {
                    double ang = world.getRandom().nextDouble() * Math.PI * 2.0;
                    double elev = (world.getRandom().nextDouble() - 0.5) * Math.PI;
                    double fx = task.meteorCore.x + Math.cos(elev) * Math.cos(ang) * coreR;
                    double fy = task.meteorCore.y + Math.sin(elev) * coreR;
                    double fz = task.meteorCore.z + Math.cos(elev) * Math.sin(ang) * coreR;
                    world.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                            ARGB.colorFromVector3f(new Vector3f(1.0F, 0.05F, 0.12F)), 1.6F),
                            fx, fy, fz, 1, 0.0, 0.02, 0.0, 0.04);
                    if (f % 2 == 0) {
                        world.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                                ARGB.colorFromVector3f(new Vector3f(0.90F, 0.0F, 0.18F)), 1.3F),
                                fx, fy, fz, 1, 0.0, 0.01, 0.0, 0.02);
                        world.sendParticles(ParticleTypes.ELECTRIC_SPARK, fx, fy, fz, 1, 0.01, 0.01, 0.01, 0.02);
                    }
                }
                for (int s = 0; s < 4; s++) {
                    // Inflow points start 2.8–7.3 blocks out; with a count of zero sendParticles
                    // uses the offsets as a direction scaled by speed, so they fly at the core.
                    double spawnDist = 2.8 + world.getRandom().nextDouble() * 4.5;
                    double sTheta = world.getRandom().nextDouble() * Math.PI * 2.0;
                    double sPhi = (world.getRandom().nextDouble() - 0.5) * Math.PI;
                    double sx = task.meteorCore.x + Math.cos(sPhi) * Math.cos(sTheta) * spawnDist;
                    double sy = task.meteorCore.y + Math.sin(sPhi) * spawnDist;
                    double sz = task.meteorCore.z + Math.cos(sPhi) * Math.sin(sTheta) * spawnDist;
                    Vec3 toCenter = task.meteorCore.subtract(sx, sy, sz).normalize().scale(0.40);
                    world.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                            ARGB.colorFromVector3f(new Vector3f(1.0F, 0.10F, 0.22F)), 1.2F),
                            sx, sy, sz, 0, toCenter.x, toCenter.y, toCenter.z, 0.40);
                    if (s % 2 == 0) {
                        world.sendParticles(ParticleTypes.REVERSE_PORTAL, sx, sy, sz, 1,
                                toCenter.x * 0.35, toCenter.y * 0.35, toCenter.z * 0.35, 0.06);
                    }
                }
            }

            if (task.ageTicks <= 38) {
                // Phase 1: Assembly
                float t = task.ageTicks / 38.0F;
                float smoothT = 0.5F - 0.5F * (float) Math.cos(t * Math.PI);

                // Speed 0.12 × t² reaches 0.12 rad per tick at tick 38, exactly phase 2's starting
                // speed, so the spin has no jump.
                float spinSpeed1 = 0.12F * (t * t);
                task.orbitAngle += spinSpeed1;

                // Transforms go out every second tick with two-tick interpolation, so clients
                // blend across the skipped tick.
                if (task.ageTicks % 2 == 0) {
                    for (BlockPos pos : task.displacedPositions) {
                        // Positions whose display is gone are skipped; the getOrDefault fallbacks
                        // only apply to positions missing from the maps.
                        Display.BlockDisplay display = resolveDisplay(task, pos);
                        if (display == null) continue;

                        int idx = task.blockIndexMap.getOrDefault(pos, 0);
                        double initAngle = task.initialOrbitAngle.getOrDefault(pos, 0.0);
                        double initRad = task.initialOrbitRadius.getOrDefault(pos, 5.0);
                        double hoverY = task.hoverHeightOffset.getOrDefault(pos, 0.0);

                        double curAngle = initAngle + task.orbitAngle;
                        Vec3 targetHoverWorld = new Vec3(
                                task.meteorCore.x + Math.cos(curAngle) * initRad,
                                task.meteorCore.y + hoverY,
                                task.meteorCore.z + Math.sin(curAngle) * initRad
                        );
                        // The offset from the block's own centre is the line to its orbit slot
                        // scaled by smoothT, so at t = 1 the block sits exactly in the slot.
                        Vec3 curDisp = targetHoverWorld.subtract(Vec3.atCenterOf(pos)).scale(smoothT);

                        Quaternionf baseRot = task.baseRotation.getOrDefault(pos, new Quaternionf());
                        Quaternionf rot = new Quaternionf(baseRot).rotateY(-task.orbitAngle);

                        display.setTransformationInterpolationDelay(0);
                        display.setTransformationInterpolationDuration(2);
                        display.setTransformation(SpatialMath.createPivotTransform(curDisp, rot, 1.0f));

                        // Stray gravity cables connecting individual debris pieces to central gravity singularity
                        if (idx % Math.max(1, totalBlocks / 14) == 0) {
                            Vec3 blockWorld = Vec3.atCenterOf(pos).add(curDisp);
                            Vec3 thread = blockWorld.subtract(task.meteorCore);
                            double dLen = thread.length();
                            if (dLen > 0.8) {
                                // Cables of 0.8 or less are skipped; longer ones get 3–8 steps at
                                // about 1.2 per block, e.g. length 5 gives 6 steps with dust at
                                // 1/6 … 5/6, leaving both ends bare.
                                int steps = Math.min(8, Math.max(3, (int) (dLen * 1.2)));
                                for (int st = 1; st < steps; st++) {
                                    double fr = (double) st / steps;
                                    world.sendParticles(new net.minecraft.core.particles.DustParticleOptions(ARGB.colorFromVector3f(new Vector3f(1.0F, 0.22F, 0.38F)), 0.35F),
                                            task.meteorCore.x + thread.x * fr, task.meteorCore.y + thread.y * fr, task.meteorCore.z + thread.z * fr,
                                            1, 0.0, 0.0, 0.0, 0.0);
                                }
                                world.sendParticles(ParticleTypes.ELECTRIC_SPARK, blockWorld.x, blockWorld.y, blockWorld.z, 1, 0.01, 0.01, 0.01, 0.01);
                            }
                        }
                    }
                }
            } else if (task.ageTicks <= ASSEMBLY_END) {
                // Phase 2: Directional Tightening - Locked orbiting formation
                float p2 = (task.ageTicks - 38) / 50.0F;
                // p2 runs from 0.02 at tick 39 to 1 at ASSEMBLY_END; smoothstep 3p² − 2p³ eases
                // both ends.
                float smoothP2 = p2 * p2 * (3.0F - 2.0F * p2);

                // Speed rises from 0.12 to 0.40 rad per tick, meeting phase 3's starting speed at
                // tick 88.
                float currentSpinSpeed = 0.12F + (p2 * 0.28F);
                task.orbitAngle += currentSpinSpeed;

                if (task.ageTicks % 2 == 0) {
                    for (BlockPos pos : task.displacedPositions) {
                        Display.BlockDisplay display = resolveDisplay(task, pos);
                        if (display == null) continue;

                        int idx = task.blockIndexMap.getOrDefault(pos, 0);
                        double initAngle = task.initialOrbitAngle.getOrDefault(pos, 0.0);
                        double initRad = task.initialOrbitRadius.getOrDefault(pos, 5.0);
                        double hoverY = task.hoverHeightOffset.getOrDefault(pos, 0.0);

                        double curAngle = initAngle + task.orbitAngle;
                        // The orbit radius shrinks toward 1.4 × boulderRadius and the height band
                        // halves, and that point is blended into the drill slot by the same
                        // smoothP2, so at tick 88 every block is in drill formation.
                        double curOrbitRad = Mth.lerp(smoothP2, initRad, task.boulderRadius * 1.4);

                        Vec3 swirlingOrbitOffset = new Vec3(
                            Math.cos(curAngle) * curOrbitRad,
                            hoverY * (1.0 - (smoothP2 * 0.5)),
                            Math.sin(curAngle) * curOrbitRad
                        );

                        Vec3 drillTargetOff = computeSpiralDrillOffset(idx, totalBlocks, task.boulderRadius, task.orbitAngle);
                        Vec3 localOff = swirlingOrbitOffset.lerp(drillTargetOff, smoothP2);

                        Vec3 finalWorld = task.meteorCore.add(localOff);
                        Vec3 finalDisp = finalWorld.subtract(Vec3.atCenterOf(pos));

                        Quaternionf baseRot = task.baseRotation.getOrDefault(pos, new Quaternionf());
                        // Slerps from the orbit pose to the shared drill pose, a Y turn plus a 35°
                        // tilt about X, so each block's own tilt fades out over the phase.
                        Quaternionf targetDrillRot = new Quaternionf().rotateY(-task.orbitAngle).rotateX((float) Math.toRadians(35.0));
                        Quaternionf startRot = new Quaternionf(baseRot).rotateY(-task.orbitAngle);
                        Quaternionf drillRot = new Quaternionf(startRot).slerp(targetDrillRot, smoothP2);

                        display.setTransformationInterpolationDelay(0);
                        display.setTransformationInterpolationDuration(2);
                        display.setTransformation(SpatialMath.createPivotTransform(finalDisp, drillRot, 1.0f));

                        if (idx % Math.max(1, totalBlocks / 14) == 0) {
                            // Measured from the core this is just localOff.
                            Vec3 blockWorld = task.meteorCore.add(localOff);
                            Vec3 thread = blockWorld.subtract(task.meteorCore);
                            double dLen = thread.length();
                            if (dLen > 0.8) {
                                int steps = Math.min(8, Math.max(3, (int) (dLen * 1.2)));
                                for (int st = 1; st < steps; st++) {
                                    double fr = (double) st / steps;
                                    world.sendParticles(new net.minecraft.core.particles.DustParticleOptions(ARGB.colorFromVector3f(new Vector3f(1.0F, 0.22F, 0.38F)), 0.35F),
                                            task.meteorCore.x + thread.x * fr, task.meteorCore.y + thread.y * fr, task.meteorCore.z + thread.z * fr,
                                            1, 0.0, 0.0, 0.0, 0.0);
                                }
                                world.sendParticles(ParticleTypes.ELECTRIC_SPARK, blockWorld.x, blockWorld.y, blockWorld.z, 1, 0.01, 0.01, 0.01, 0.01);
                            }
                        }
                    }
                }

                // Inward gravitational crushing pull
                if (task.ageTicks % 6 == 0) {
                    // On ticks 42 to 84 in steps of six, every non-caster within 1.2 × radius of
                    // the target's box gets a 0.24 push straight toward the core.
                    AABB suctionBox = new AABB(task.center).inflate(task.radius * 1.2);
                    for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, suctionBox, ent -> !SpellDamage.isCaster(ent, task.caster))) {
                        Vec3 pull = task.meteorCore.subtract(e.position()).normalize().scale(0.24);
                        e.push(pull.x, pull.y, pull.z);
                        e.syncVelocity = true;
                    }
                }
            } else if (task.ageTicks <= SPIN_END) {
                // Phase 3: Full Supernova Spin - Aggressive high-speed crimson rotation
                float drillProg = (task.ageTicks - ASSEMBLY_END) / (float) (SPIN_END - ASSEMBLY_END);
                float drillSpinSpeed = 0.40F + (drillProg * 0.45F);
                task.orbitAngle += drillSpinSpeed;

                // Wind packets start at tick 104, where speed first reaches 0.5 (0.40 + 16/70 ×
                // 0.45 ≈ 0.503).
                if (drillSpinSpeed >= 0.5F) {
                    sendDrillWind(task, task.meteorCore, drillSpinSpeed);
                }

                for (BlockPos pos : task.displacedPositions) {
                    Display.BlockDisplay display = resolveDisplay(task, pos);
                    if (display == null) continue;

                    int idx = task.blockIndexMap.getOrDefault(pos, 0);
                    // Per-block thresholds 0.20 + 0.06 × (idx % 11) span 0.20–0.80, so blocks turn
                    // to magma in staggered groups as speed climbs from about 0.57 to 0.78;
                    // nothing here turns them back.
                    float drillSpeed = 0.4F + Math.min(1.0F, (task.ageTicks - ASSEMBLY_END) / (float) (SPIN_END - ASSEMBLY_END)) * 0.45F;
                    float heat = drillHeat(drillSpeed);
                    if (heat > 0.20F + (idx % 11) * 0.06F) {
                        display.setBlockState(Blocks.MAGMA_BLOCK.defaultBlockState());
                    }

                    Vec3 drillOff = computeSpiralDrillOffset(idx, totalBlocks, task.boulderRadius, task.orbitAngle);
                    Vec3 finalWorld = task.meteorCore.add(drillOff);
                    Vec3 finalDisp = finalWorld.subtract(Vec3.atCenterOf(pos));

                    Quaternionf drillRot = new Quaternionf().rotateY(-task.orbitAngle).rotateX((float) Math.toRadians(35.0));

                    display.setTransformationInterpolationDelay(0);
                    // Updated every tick, so the interpolation drops to one tick.
                    display.setTransformationInterpolationDuration(1);
                    display.setTransformation(SpatialMath.createPivotTransform(finalDisp, drillRot, 1.0f));
                }

                // Radial supernova electric corona shedding from bore
                double drillLen = task.boulderRadius * 3.2;
                // Twelve corona points per tick on roughly the drill's cone, with unseeded random
                // heights; flames join from tick 112.
                for (int k = 0; k < 12; k++) {
                    double h = Math.random();
                    double coneR = 0.15 + (task.boulderRadius * 1.2 * Math.pow(h, 0.72));
                    double ang = task.orbitAngle + k * (Math.PI / 6.0) + h * 8.0;

                    double px = task.meteorCore.x + Math.cos(ang) * coneR;
                    double py = task.meteorCore.y + ((h - 0.62) * drillLen);
                    double pz = task.meteorCore.z + Math.sin(ang) * coneR;

                    world.sendParticles(new net.minecraft.core.particles.DustParticleOptions(ARGB.colorFromVector3f(new Vector3f(1.0F, 0.02F, 0.05F)), 2.2F), px, py, pz, 1, 0.05, 0.05, 0.05, 0.0);
                    if (task.ageTicks >= 112 && k % 2 == 0) {
                        world.sendParticles(ParticleTypes.FLAME, px, py, pz, 0, -Math.sin(ang) * 0.30, 0.10, Math.cos(ang) * 0.30, 0.60);
                    }
                    if (k % 2 == 0) {
                        world.sendParticles(new net.minecraft.core.particles.DustParticleOptions(ARGB.colorFromVector3f(new Vector3f(0.85F, 0.0F, 0.12F)), 1.6F), px, py, pz, 1, -Math.sin(ang) * 0.25, 0.05, Math.cos(ang) * 0.25, 0.02);
                        world.sendParticles(ParticleTypes.ELECTRIC_SPARK, px, py, pz, 1, 0.04, 0.04, 0.04, 0.03);
                    }
                }
            } else if (task.ageTicks <= SEQUENCE_END) {
                // Phase 4: Supernova Drilling Bore-in
                float boreProg = (task.ageTicks - SPIN_END) / 10.0F;
                // boreProg is 0.1 at tick 159 and 1 at tick 168; squaring it makes the drill start
                // slowly and speed up downward.
                float clampedBore = Mth.clamp(boreProg, 0.0F, 1.0F);

                task.orbitAngle += 0.95F;

                // Bore target is 0.6 × craterDepth below the target block's centre, 11.4 blocks
                // for depth 19.
                Vec3 drillTargetCenter = Vec3.atCenterOf(task.center).subtract(0.0, task.craterDepth * 0.60, 0.0);
                Vec3 currentDrillCenter = task.meteorCore.lerp(drillTargetCenter, clampedBore * clampedBore);
                sendDrillWind(task, currentDrillCenter, 0.95F);

                // Displays and contact damage update only through tick 169, two ticks past impact;
                // after that the displays are no longer moved until cleared at tick 172.
                if (task.ageTicks <= 169) {
                    for (BlockPos pos : task.displacedPositions) {
                        Display.BlockDisplay display = resolveDisplay(task, pos);
                        if (display == null) continue;

                        int idx = task.blockIndexMap.getOrDefault(pos, 0);
                        // Speed is now clamped at 0.85, so heat is 1 and every block passes its
                        // threshold.
                        float drillSpeed = 0.4F + Math.min(1.0F, (task.ageTicks - ASSEMBLY_END) / (float) (SPIN_END - ASSEMBLY_END)) * 0.45F;
                        float heat = drillHeat(drillSpeed);
                        if (heat > 0.20F + (idx % 11) * 0.06F) {
                            display.setBlockState(Blocks.MAGMA_BLOCK.defaultBlockState());
                        }

                        Vec3 drillOff = computeSpiralDrillOffset(idx, totalBlocks, task.boulderRadius, task.orbitAngle);
                        Vec3 slamDisp = currentDrillCenter.add(drillOff).subtract(Vec3.atCenterOf(pos));
                        Quaternionf drillRot = new Quaternionf().rotateY(-task.orbitAngle).rotateX((float) Math.toRadians(35.0));

                        display.setTransformationInterpolationDelay(0);
                        display.setTransformationInterpolationDuration(1);
                        display.setTransformation(SpatialMath.createPivotTransform(slamDisp, drillRot, 1.0f));
                    }

                    // Contact box follows the drill, 2.2 × boulderRadius wide and 3.6 × tall (5.5
                    // × 9 × 5.5 for 2.5); occupants take 10 × damageMult per tick, doubled for
                    // Mobs, and are pushed down.
                    AABB drillPenetrateBox = AABB.ofSize(currentDrillCenter, task.boulderRadius * 2.2, task.boulderRadius * 3.6, task.boulderRadius * 2.2);
                    SpellDamage.hurtExtras(world, drillPenetrateBox, world.damageSources().fallingBlock(task.caster), target -> 20.0F * task.damageMult * SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_RATIO_COLLAPSE, task.chargeLevel));
                    for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, drillPenetrateBox, ent -> !SpellDamage.isCaster(ent, task.caster))) {
                        SpellDamage.hurt(e, world.damageSources().fallingBlock(task.caster), (e instanceof Mob ? 2.0F : 1.0F) * (10.0F * task.damageMult * SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_RATIO_COLLAPSE, task.chargeLevel)));
                        e.push(0.0, -0.45, 0.0);
                        e.syncVelocity = true;
                    }

                    world.sendParticles(new net.minecraft.core.particles.DustParticleOptions(ARGB.colorFromVector3f(new Vector3f(1.0F, 0.10F, 0.05F)), 2.5F), currentDrillCenter.x, currentDrillCenter.y, currentDrillCenter.z, 25, task.boulderRadius * 0.6, 1.5, task.boulderRadius * 0.6, 0.1);
                }

                // Central Crush Blast Slam Impact
                if (task.ageTicks == IMPACT_TICK && !task.slammed) {
                    task.slammed = true;
                    // Blast box spans 1.45 × radius horizontally and runs from craterDepth + 4
                    // below the target to 0.8 × radius above it.
                    AABB slamBox = new AABB(
                            task.center.getX() - task.radius * 1.45,
                            task.center.getY() - task.craterDepth - 4.0,
                            task.center.getZ() - task.radius * 1.45,
                            task.center.getX() + task.radius * 1.45,
                            task.center.getY() + task.radius * 0.8,
                            task.center.getZ() + task.radius * 1.45
                    );
                    SpellDamage.hurtExtras(world, slamBox, world.damageSources().fallingBlock(task.caster), target -> {
                        double dist = target.position().distanceTo(Vec3.atCenterOf(task.center));
                        return 2.0 * Math.max(35.0, ((1.0 - (dist / (task.radius * 1.45))) * 75.0 + 25.0) * task.damageMult) * SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_RATIO_COLLAPSE, task.chargeLevel);
                    });

                    for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, slamBox, ent -> !SpellDamage.isCaster(ent, task.caster))) {
                        // Damage falls linearly from 100 × damageMult at the centre to 25 ×
                        // damageMult at 1.45 × radius, floored at 35: level 1 gives 120 at the
                        // centre and 35 at the edge, before the config factor and Mob doubling.
                        double dist = e.position().distanceTo(Vec3.atCenterOf(task.center));
                        float dmg = (float) Math.max(35.0, ((1.0 - (dist / (task.radius * 1.45))) * 75.0 + 25.0) * task.damageMult) * SyneNorConfig.skillDamageMultiplier(SyneNorItem.MODE_RATIO_COLLAPSE, task.chargeLevel);
                        SpellDamage.hurt(e, world.damageSources().fallingBlock(task.caster), (e instanceof Mob ? 2.0F : 1.0F) * dmg);
                        // Knockback points away from the target centre at 2.2 × damageMult, plus
                        // 0.85 upward.
                        Vec3 diff = e.position().subtract(Vec3.atCenterOf(task.center)).normalize().scale(2.2 * task.damageMult).add(0.0, 0.85, 0.0);
                        e.push(diff.x, diff.y, diff.z);
                        e.syncVelocity = true;
                    }

                    ImpactFxPayload slamPayload = new ImpactFxPayload(task.center.getX() + 0.5, task.center.getY() + 0.5, task.center.getZ() + 0.5, ImpactFxPayload.TYPE_SEISMIC_SLAM, 34, 2.2F * task.damageMult);
                    CinematicFxPayload slamCinematic = new CinematicFxPayload(CinematicFxPayload.EVENT_METEOR_SLAM, task.center.getX() + 0.5, task.center.getY() + 0.5, task.center.getZ() + 0.5, Math.min(1.0f, 1.0f * task.damageMult), 26);
                    Services.NETWORK.sendToNearby(world, Vec3.atCenterOf(task.center), 96.0D, slamPayload);
                    Services.NETWORK.sendToNearby(world, Vec3.atCenterOf(task.center), 96.0D, slamCinematic);
                    // Without terrain damage no cursor exists, so the task ends on the first tick
                    // after SEQUENCE_END.
                    task.craterCursor = task.terrainDamage ? new SupernovaCraterCursor(task.craterRadius) : null;
                }

                // At tick 172, five ticks after impact, lifted blocks are put back and display
                // copies removed.
                if (task.ageTicks == 172 && !task.terrainDamage) {
                    if (task.blockLift) SpatialDisplacementManager.restorePositions(world, task.displacedPositions);
                    clearVisualDisplays(task);
                }

                if (task.ageTicks == 172 && task.terrainDamage) {
                    clearVisualDisplays(task);
                    // Same seed as launch, so the fling pattern repeats for the same target.
                    java.util.Random rng = new java.util.Random(task.center.asLong());
                    int flingCount = 0;
                    // Every position's record is removed here; each existing record is flung with
                    // chance 0.55 until min(65, maxBlocks / 3) is reached (53 for 159), and a
                    // flung block is magma 35% of the time, else its original state.
                    int maxFling = Math.min(65, task.maxBlocks / 3);

                    for (BlockPos pos : task.displacedPositions) {
                        DisplacedBlockRecord record = SpatialDisplacementManager.removeActiveRecord(world.dimension(), pos);
                        if (record != null && flingCount < maxFling && rng.nextFloat() < 0.55f) {
                            flingCount++;
                            double fAngle = rng.nextDouble() * Math.PI * 2.0;
                            double fSpeed = 0.50 + rng.nextDouble() * 0.85;

                            // Flung blocks start three blocks out along their angle, 1.5 above the
                            // target, with outward speed 0.50–1.35 and upward speed 0.55–1.10.
                            double spawnX = task.center.getX() + 0.5 + Math.cos(fAngle) * 3.0;
                            double spawnY = task.center.getY() + 1.5;
                            double spawnZ = task.center.getZ() + 0.5 + Math.sin(fAngle) * 3.0;

                            BlockState flungState = rng.nextFloat() < 0.35f ? Blocks.MAGMA_BLOCK.defaultBlockState() : record.originalState;
                            FallingBlockEntity falling = FallingBlockEntity.fall(world, BlockPos.containing(spawnX, spawnY, spawnZ), flungState);
                            falling.setDeltaMovement(Math.cos(fAngle) * fSpeed, 0.55 + rng.nextDouble() * 0.55, Math.sin(fAngle) * fSpeed);
                            falling.syncVelocity = true;
                        }
                    }
                }
            } else if (task.craterCursor == null || task.craterCursor.finished()) {
                // Reached only after SEQUENCE_END; a task with a crater stays until its cursor is
                // finished.
                it.remove();
            }

            // Carving runs every tick from 168 on, overlapping the end of the bore-in, until the
            // cursor finishes.
            if (task.ageTicks > IMPACT_TICK && task.craterCursor != null && !task.craterCursor.finished()) {
                carveCrater(task);
            }
        }
    }

    /**
     * Handles up to 96 cursor columns per call; columns outside the circle or in unloaded chunks
     * still use the budget and are not revisited. Each column is cleared from three above the
     * target down to its depth, with a floor block at the bottom. The live config is rechecked, so
     * nothing advances while that setting is off.
     */
    private static void carveCrater(RatioCollapseTask task) {
        if (!task.terrainDamage || !SyneNorConfig.SERVER.terrain(SyneNorConfig.SERVER.earthDrillTerrainDamage)) return;
        ServerLevel world = task.world;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        boolean changedRecords = false;

        for (int column = 0; column < 96 && !task.craterCursor.finished(); column++) {
            int x = task.craterCursor.x();
            int z = task.craterCursor.z();
            task.craterCursor.advance();
            if (x * x + z * z > task.craterRadius * task.craterRadius) continue;

            pos.set(task.center.getX() + x, task.center.getY(), task.center.getZ() + z);
            if (!world.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) continue;

            double distance = Math.hypot(x, z);
            // Three-armed spiral groove, the same sine as the depth ripple; where it exceeds 0.15
            // the floor becomes magma.
            double groove = Math.sin(Math.atan2(z, x) * 3.0 + distance * 0.85);
            int depth = drillCraterDepth(x, z, task.craterRadius, task.craterDepth);
            for (int y = 3; y >= -depth; y--) {
                pos.setY(task.center.getY() + y);
                if (!world.isInWorldBounds(pos) || !world.getWorldBorder().isWithinBounds(pos)) continue;
                BlockState state = world.getBlockState(pos);
                // A position still held by a displacement record is judged by its original block,
                // and that record is dropped before the position is overwritten.
                DisplacedBlockRecord record = SpatialDisplacementManager.getActiveRecord(world.dimension(), pos);
                if (record != null) state = record.originalState;
                // Air, dragon eggs and unbreakable blocks (negative destroy speed) are left in
                // place.
                if (state.isAir() || state.is(Blocks.DRAGON_EGG) || state.getDestroySpeed(world, pos) < 0F) continue;

                if (record != null) {
                    SpatialDisplacementManager.removeActiveRecord(world.dimension(), pos);
                    changedRecords = true;
                }
                BlockState replacement = Blocks.AIR.defaultBlockState();
                if (y == -depth) {
                    // Elsewhere the floor follows the position hash: below 0.45 blackstone, below
                    // 0.86 cobblestone, else obsidian.
                    double heat = SpatialMath.hash01(pos);
                    replacement = (groove > 0.15
                            ? Blocks.MAGMA_BLOCK
                            : heat < 0.45 ? Blocks.BLACKSTONE : heat < 0.86 ? Blocks.COBBLESTONE : Blocks.OBSIDIAN)
                            .defaultBlockState();
                }
                world.setBlock(pos, replacement, 50);
            }
        }
        // Persistent displacement state is marked dirty only when records were removed.
        if (changedRecords) DisplacementPersistentState.getServerState(world).setDirty();
    }

    /**
     * Crater depth of one column: deepest at the center, tapering to the rim,
     * with a small spiral groove ripple.
     */
    public static int drillCraterDepth(int x, int z, int radius, int maxDepth) {
        // Radius 8, depth 19: the centre gives edge 1 and sin(0) = 0, so 19; x = 4, z = 0 gives
        // 0.5^1.55 × 19 ≈ 6.49 plus 0.5 × sin(3.4) × 1.5 ≈ −0.19, rounding to 6; at or past the
        // rim edge is 0, so depth 0.
        double distance = Math.hypot(x, z);
        double edge = Math.max(0.0, 1.0 - distance / radius);
        return (int) Math.round(Math.pow(edge, 1.55) * maxDepth + edge * Math.sin(Math.atan2(z, x) * 3.0 + distance * 0.85) * 1.5);
    }

    /**
     * Height of the drill core above the target; drills with a radius above 5
     * are lifted further.
     */
    public static double drillHoverHeight(double radius) {
        // Radius 2.5 gives 18 + 5.5 = 23.5; radius 6.5 gives 18 + 14.3 + 3.0 = 35.3.
        return 18.0 + radius * 2.2 + Math.max(0.0, radius - 5.0) * 2.0;
    }

    /**
     * Smooth 0..1 fade of the drill wind as the speed rises from 0.5 to 0.6.
     */
    public static float drillWindVisibility(float speed) {
        // Speed 0.55 gives t = 0.5 and visibility 0.5; 0.5 or less gives 0, 0.6 or more gives 1.
        float t = Mth.clamp((speed - 0.50F) / 0.10F, 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /**
     * Linear heat from 0 at speed 0.50 to 1 at 0.85, e.g. 0.675 gives 0.5; the phases compare it
     * with per-block magma thresholds.
     */
    public static float drillHeat(float speed) {
        return Mth.clamp((speed - 0.50F) / 0.35F, 0F, 1F);
    }

    /**
     * Sends the drill wind state to nearby clients.
     */
    private static void sendDrillWind(RatioCollapseTask task, Vec3 center, float speed) {
        // The first field is the packed target position, identical in every packet of one task;
        // the rest are the current drill centre, boulder radius, spin angle and speed, sent within
        // 128 blocks of that centre.
        DrillWindPayload payload = new DrillWindPayload(task.center.asLong(), center.x, center.y, center.z,
                (float) task.boulderRadius, task.orbitAngle, speed);
        Services.NETWORK.sendToNearby(task.world, center, 128.0D, payload);
    }

    /**
     * Counts tasks of all levels, including ones only waiting on crater carving.
     */
    public static int getActiveTaskCount() {
        return ACTIVE_TASKS.size();
    }

    /**
     * Without lifting, prefers the manager's live entity for the stored copy's UUID and falls back
     * to the stored reference while alive; with lifting, the display comes from the position's
     * active record. Returns null otherwise, which callers treat as skip.
     */
    private static Display.BlockDisplay resolveDisplay(RatioCollapseTask task, BlockPos pos) {
        if (!task.blockLift) {
            Display.BlockDisplay d = task.visualDisplays.get(pos);
            if (d == null) return null;
            Display.BlockDisplay loaded = SpatialDisplacementManager.getActiveEntity(d.getUUID());
            return loaded != null && loaded.isAlive() ? loaded : (d.isAlive() ? d : null);
        }
        DisplacedBlockRecord record = SpatialDisplacementManager.getActiveRecord(task.world.dimension(), pos);
        if (record != null && record.displayEntityUuid != null) {
            Display.BlockDisplay display = SpatialDisplacementManager.getActiveEntity(record.displayEntityUuid);
            return display != null && display.isAlive() ? display : null;
        }
        return null;
    }

    /**
     * Discards only display copies; lifted blocks and their records are untouched here.
     */
    private static void clearVisualDisplays(RatioCollapseTask task) {
        for (Display.BlockDisplay d : task.visualDisplays.values()) {
            SpatialDisplacementManager.discardVisualDisplay(d);
        }
        task.visualDisplays.clear();
    }

    /**
     * Entry for non-player casters: clamps the level to 1–4 and uses its own table, which differs
     * from cast in boulder radius, block count and crater radius. The thread-local is set only
     * around launch, where the task's flags read it, and removed in finally so an exception cannot
     * leave it set for later casts on this thread.
     */
    public static void launchAsEntity(ServerLevel world, LivingEntity caster, BlockPos center, int chargeLevel, boolean allowTerrainDamage) {
        int lvl = Math.max(1, Math.min(4, chargeLevel));
        double radius = switch (lvl) { case 2 -> 13.5; case 3 -> 19.0; case 4 -> 24.0; default -> 9.0; };
        double boulderRadius = switch (lvl) { case 2 -> 3.5; case 3 -> 4.6; case 4 -> 5.8; default -> 2.5; };
        int maxBlocks = switch (lvl) { case 2 -> 240; case 3 -> 350; case 4 -> 480; default -> 150; };
        int craterRadius = switch (lvl) { case 2 -> 13; case 3 -> 17; case 4 -> 22; default -> 9; };
        int craterDepth = switch (lvl) { case 2 -> 28; case 3 -> 41; case 4 -> 54; default -> 19; };
        float damageMult = switch (lvl) { case 2 -> 1.8F; case 3 -> 2.8F; case 4 -> 3.8F; default -> 1.2F; };
        API_ALLOW_TERRAIN.set(allowTerrainDamage);
        try {
            launch(world, caster, center, radius, boulderRadius, maxBlocks, craterRadius, craterDepth, damageMult, lvl);
        } finally {
            API_ALLOW_TERRAIN.remove();
        }
    }

    /**
     * Drops every task of all levels after discarding their display copies; lifted blocks are not
     * restored here.
     */
    public static void clearAllTasks() {
        ACTIVE_TASKS.forEach(RatioCollapseManager::clearVisualDisplays);
        ACTIVE_TASKS.clear();
    }
}
