/*
 * Resolves a block-powered meteor landing on the server. The caster's block reserve is drained,
 * nearby living entities are damaged, set on fire and thrown outward, and then, if terrain editing
 * is allowed, a crater is carved, spent blocks are scattered past its rim and a seismic wave is
 * queued on the player's state. Radius, damage and crater size come from the tier clamped to 1–3,
 * the meteor charge and how many blocks the reserve held before the strike. Waves live in a
 * per-player list capped at three; each is advanced once when created, then every tick until it
 * reports completion, leaves the ticking dimension, or terrain edits are switched off.
 */
package net.synenor.skill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.synenor.config.SyneNorConfig;
import net.synenor.network.CannonPressurePayload;
import net.synenor.network.CinematicFxPayload;
import net.synenor.platform.Services;
import net.synenor.spatial.DisplacementPersistentState;
import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BlockDominionManager {

    /** Caster whose own strike is currently being resolved; restored after each detonation. */
    private static final ThreadLocal<UUID> SELF_DAMAGE_CASTER = new ThreadLocal<>();

    /**
     * Landing handler for a meteor strike: the order is reserve spend, damage pass, terrain or
     * particle fallback, then effects and network payloads.
     */
    private static void detonateMeteorStrike(ServerLevel world, ServerPlayer player, PlayerState st,
                                             Vec3 landVel, int tier, float meteorCharge) {
        // Out-of-range tiers are pulled into 1–3, so tier 5 behaves as 3 and tier 0 as 1; every
        // later switch relies on this range.
        int t = Mth.clamp(tier, 1, 3);

        // Keeps only 12% of the horizontal landing speed and zeroes vertical speed, and clears
        // fallDistance so the landing itself deals no fall damage; syncVelocity pushes the new
        // motion to the client.
        player.setDeltaMovement(landVel.x * 0.12, 0.0, landVel.z * 0.12);
        player.fallDistance = 0.0;
        player.syncVelocity = true;

        Vec3 impactPos = player.position();
        // Captured before any blocks are removed, because blockFrac must reflect the reserve as it
        // was at impact.
        int reserveBefore = st.reserve.size();
        int blockCost = BlockDominionRules.meteorBlockCost(t, reserveBefore);
        boolean wasConjured = st.conjuredReserve;

        // Uses the top of the reserve (its last element) before it is popped, falling back to
        // deepslate when the reserve is empty; it only tints impact particles when the ground
        // below is air.
        BlockState primaryMat = st.reserve.isEmpty()
                ? Blocks.DEEPSLATE.defaultBlockState()
                : st.reserve.get(st.reserve.size() - 1);

        List<BlockState> spentBlocks = new ArrayList<>(blockCost);
        // Pops from the end and stops early if the reserve runs dry, so spentBlocks may hold fewer
        // than blockCost entries.
        for (int c = 0; c < blockCost && !st.reserve.isEmpty(); c++) {
            spentBlocks.add(st.reserve.remove(st.reserve.size() - 1));
        }
        if (st.reserve.isEmpty()) {
            st.conjuredReserve = false;
        }

        // Example: 24 blocks give 0.5, an empty reserve gives the floor 0.25, and 60 blocks give
        // 1.25 clamped to 1.15.
        double blockFrac = Mth.clamp(reserveBefore / 48.0, 0.25, 1.15);
        // Charge lerps inside a tier band, e.g. tier 2 at charge 0.5 gives radius 12.5.
        double radius = switch (t) {
            case 3 -> Mth.lerp(meteorCharge, 16.5, 18.5);
            case 2 -> Mth.lerp(meteorCharge, 11.2, 13.8);
            default -> Mth.lerp(meteorCharge, 6.5, 8.2);
        };

        // The reserve scales damage more at higher tiers; tier 3 at full charge with blockFrac 1.0
        // gives 138, while tier 1 at charge 0 with blockFrac 0.25 gives 18 × 0.8875 ≈ 16.0.
        float rawDmg = switch (t) {
            case 3 -> (float) (Mth.lerp(meteorCharge, 95.0F, 138.0F) * (0.75 + 0.25 * blockFrac));
            case 2 -> (float) (Mth.lerp(meteorCharge, 42.0F, 58.0F) * (0.80 + 0.20 * blockFrac));
            default -> (float) (Mth.lerp(meteorCharge, 18.0F, 26.0F) * (0.85 + 0.15 * blockFrac));
        };
        // Damage is normalised against 45, so a configured blockDominionDamage of 45 leaves rawDmg
        // unchanged before the global multiplier.
        float baseDmg = rawDmg * (SyneNorConfig.SERVER.blockDominionDamage / 45.0F)
                * SyneNorConfig.SERVER.damageMultiplier;
        int igniteSecs = t == 3 ? 6 : t == 2 ? 4 : 3;

        // The previous value is saved so a strike resolved while another is in progress hands the
        // outer caster back afterwards.
        UUID prevCaster = SELF_DAMAGE_CASTER.get();
        SELF_DAMAGE_CASTER.set(player.getUUID());
        try {
            // The box is square horizontally and 4.5 + 1.5t tall each way (9 at tier 3); the
            // distance checks below trim it to a sphere.
            AABB aoe = new AABB(impactPos, impactPos).inflate(radius, 4.5 + t * 1.5, radius);
            SpellDamage.hurtExtras(world, aoe, world.damageSources().fallingBlock(player), e -> {
                double d = e.position().distanceTo(impactPos);
                if (d > radius) return 0.0;
                // Outside the radius nothing is dealt; inside, the value is twice the larger of a
                // 35% floor and linear falloff, e.g. at half radius 2 × 0.5 × baseDmg.
                return 2 * Math.max(baseDmg * 0.35, (1.0 - d / radius) * baseDmg);
            });

            for (LivingEntity entity : world.getEntitiesOfClass(LivingEntity.class, aoe,
                    e -> e.isAlive() && !SpellDamage.isCaster(e, player))) {
                double dist = entity.position().distanceTo(impactPos);
                if (dist > radius) continue;
                if (!SpellDamage.affects(entity, player)) continue;

                // Falloff never drops below 0.45 at tier 3 or 0.35 otherwise, so an entity at the
                // edge still takes that share; Mob instances then take 1.5×.
                double falloff = Math.max(t == 3 ? 0.45 : 0.35, 1.0 - dist / radius);
                float dmg = (float) (baseDmg * falloff) * (entity instanceof Mob ? 1.5F : 1.0F);
                SpellDamage.hurt(entity, world.damageSources().fallingBlock(player), dmg);
                entity.igniteForSeconds(igniteSecs);

                Vec3 out = entity.position().subtract(impactPos);
                Vec3 horiz = new Vec3(out.x, 0, out.z);
                // An entity exactly at the centre has no horizontal direction, so it is pushed
                // along +X instead of normalising a zero vector.
                Vec3 dir = horiz.lengthSqr() > 0.0001 ? horiz.normalize() : new Vec3(1, 0, 0);
                // Example: tier 2 at falloff 0.5 adds 1.075 horizontal speed and a fixed 1.11
                // upward.
                double push = (1.05 + t * 0.55) * falloff;
                entity.setDeltaMovement(entity.getDeltaMovement().add(dir.scale(push)).add(0, 0.55 + t * 0.28, 0));
                entity.syncVelocity = true;
            }
        } finally {
            // Removing rather than setting null leaves no value behind on the thread once the
            // outermost strike finishes.
            if (prevCaster == null) {
                SELF_DAMAGE_CASTER.remove();
            } else {
                SELF_DAMAGE_CASTER.set(prevCaster);
            }
        }

        // Tier 3 at charge 0.5 gives 8.9, tier 2 at charge 0.5 gives 5.2, and tier 1 is always
        // 2.9.
        double craterR = t == 3 ? (8.4 + meteorCharge * 1.0) : (t == 2 ? 4.8 + meteorCharge * 0.8 : 2.9);
        if (canModifyTerrain()) {
            carveVolcanicCrater(world, impactPos, craterR, t, player);
            // Conjured reserves are never scattered, and an empty spend list has nothing to place.
            if (!wasConjured && !spentBlocks.isEmpty()) {
                scatterMeteorWingBlocks(world, impactPos, craterR, t, spentBlocks);
            }
            // The wave starts just inside the crater rim but no closer than 2; at tier 1 it runs
            // from 2.6 to 9.2 with strength 1.43 and a cap of 260.
            double rimStart = Math.max(2.0, craterR - 0.3);
            startSeismicWave(st, world, impactPos, rimStart, rimStart + 5.2 + t * 1.4, 0.95, 1.15 + t * 0.28, 220 + t * 40);
        } else if (!spentBlocks.isEmpty()) {
            // Terrain edits disabled: show the spent blocks as particle bursts around the impact only.
            int bursts = Math.min(spentBlocks.size(), t >= 3 ? 16 : t == 2 ? 10 : 5);
            // Bursts are spaced evenly around a ring past the crater edge, every third one
            // stepping 0.9 further out; the count is capped by the blocks spent, so get(b) stays
            // in range.
            for (int b = 0; b < bursts; b++) {
                double ang = Math.PI * 2 * b / bursts;
                double dist = craterR + 1.2 + (b % 3) * 0.9;
                world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, spentBlocks.get(b)),
                        impactPos.x + Math.cos(ang) * dist, impactPos.y + 0.5,
                        impactPos.z + Math.sin(ang) * dist, 6, 0.25, 0.2, 0.25, 0.14);
            }
        }

        // Dust uses the block under the player so it matches the landing surface, with primaryMat
        // used when that is air.
        BlockState groundState = world.getBlockState(player.blockPosition().below());
        if (groundState.isAir()) groundState = primaryMat;
        // Counts and spread scale with tier, e.g. 120 block particles with 4.2 horizontal spread
        // at tier 3.
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState),
                impactPos.x, impactPos.y + 0.3, impactPos.z,
                40 * t, 1.4 * t, 0.45 * t, 1.4 * t, 0.36 + t * 0.08);
        world.sendParticles(ParticleTypes.FLAME, impactPos.x, impactPos.y + 0.3, impactPos.z,
                34 * t, 1.3 * t, 0.4 * t, 1.3 * t, 0.22 + t * 0.08);
        world.sendParticles(ParticleTypes.LAVA, impactPos.x, impactPos.y + 0.4, impactPos.z,
                16 * t, 1.2 * t, 0.35 * t, 1.2 * t, 0.12);
        world.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, impactPos.x, impactPos.y + 0.4, impactPos.z,
                18 * t, 1.4 * t, 0.45 * t, 1.4 * t, 0.08 + t * 0.03);

        // Tiers 2 and 3 send level 3 to everyone within 96 blocks; tier 1 sends level 2.
        Services.NETWORK.sendToNearby(world, impactPos, 96.0d, new CannonPressurePayload(
                impactPos.add(0.0D, 0.2D, 0.0D),
                new Vec3(0.0D, -1.0D, 0.0D),
                t >= 2 ? 3 : 2,
                new Vec3(0.0D, 1.0D, 0.0D)));

        // Nearby players get mode 0 with per-tier values 0.96/24, 0.78/18 or 0.58/14, while the
        // caster alone gets mode 1.
        Services.NETWORK.sendToNearby(world, impactPos, 64.0d, new CinematicFxPayload(
                0, impactPos.x, impactPos.y, impactPos.z,
                switch (t) { case 3 -> 0.96F; case 2 -> 0.78F; default -> 0.58F; },
                t == 3 ? 24 : (t == 2 ? 18 : 14)));
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(
                1, impactPos.x, impactPos.y, impactPos.z,
                t == 3 ? 1.18F : (t == 2 ? 1.12F : 1.07F), t == 3 ? 12 : 9));
        // Volume rises and pitch falls with tier, e.g. 2.95 volume at pitch 0.50 for tier 3;
        // thunder is added only from tier 2.
        world.playSound(null, impactPos.x, impactPos.y, impactPos.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                1.45F + t * 0.5F, 0.68F - t * 0.06F);
        if (t >= 2) {
            world.playSound(null, impactPos.x, impactPos.y, impactPos.z,
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS,
                    1.55F + t * 0.45F, 0.72F - t * 0.06F);
        }
    }

    /** Carves a volcanic bowl; higher tiers seed a magma/basalt rim and scattered fires. */
    private static void carveVolcanicCrater(ServerLevel world, Vec3 center, double radius,
                                            int tier, Entity owner) {
        // The scan is a cube of half-size r, and depth is 68% of the radius rounded up, e.g.
        // radius 5.2 gives r = 6 and maxDepth 4.
        int r = Mth.ceil(radius);
        int maxDepth = Mth.ceil(radius * 0.68);
        // Origin sits slightly below the impact point so the block the player landed on falls
        // inside the bowl.
        BlockPos origin = BlockPos.containing(center.x, center.y - 0.35, center.z);
        boolean removedDisplacement = false;
        // Seeded from game time and origin, so rim and fire rolls repeat for the same tick and
        // position.
        Random rng = new Random(world.getGameTime() * 31 + origin.asLong());

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double hDist = Math.sqrt(dx * dx + dz * dz);
                // Columns beyond radius + 0.8 are skipped before any vertical work, trimming the
                // square scan to a disc.
                if (hDist > radius + 0.8) continue;

                for (int dy = 2; dy >= -maxDepth; dy--) {
                    // Dividing depth by 0.68 stretches it, so the bowl bottoms out near 0.68 ×
                    // radius; above the origin a 0.9 factor lets it reach slightly higher.
                    double ny = dy < 0 ? dy / 0.68 : dy * 0.9;
                    double dist = Math.sqrt(dx * dx + ny * ny + dz * dz);
                    BlockPos pos = origin.offset(dx, dy, dz);
                    // Out-of-bounds and unloaded positions are skipped, so carving never loads
                    // chunks.
                    if (!world.isInWorldBounds(pos) || !world.hasChunkAt(pos)) continue;
                    BlockState st = world.getBlockState(pos);
                    // Air, unbreakable blocks (negative destroy speed), dragon eggs and anything
                    // with a block entity are never carved or converted.
                    if (st.isAir() || st.getDestroySpeed(world, pos) < 0 || st.is(Blocks.DRAGON_EGG)) continue;
                    if (world.getBlockEntity(pos) != null) continue;

                    // Example at radius 5.2 on the centre column: dy −3 gives an effective
                    // distance of 4.41 and is cleared, while dy −4 gives 5.88 and falls into the
                    // 1.15-wide rim shell.
                    if (dist <= radius) {
                        // A displacement record at a carved position is dropped, and the save is
                        // marked dirty once after the loop.
                        if (SpatialDisplacementManager.getActiveRecord(world.dimension(), pos) != null) {
                            SpatialDisplacementManager.removeActiveRecord(world.dimension(), pos);
                            removedDisplacement = true;
                        }
                        // UPDATE_SUPPRESS_DROPS means carved blocks leave no items.
                        world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
                    } else if (tier >= 2 && dist <= radius + 1.15 && dy <= 0 && st.getFluidState().isEmpty()
                            && SpatialDisplacementManager.getActiveRecord(world.dimension(), pos) == null) {
                        // One roll per rim block: tier 3 gives 26% magma and 20% basalt, tier 2
                        // gives 15% magma and 13% basalt, and otherwise the block stays.
                        double roll = rng.nextDouble();
                        if (roll < (tier == 3 ? 0.26 : 0.15)) {
                            world.setBlock(pos, Blocks.MAGMA_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
                        } else if (roll < (tier == 3 ? 0.46 : 0.28)) {
                            world.setBlock(pos, Blocks.BASALT.defaultBlockState(), Block.UPDATE_CLIENTS);
                        }
                    }
                }

                // Only columns well inside the radius can burn, with a 22% or 11% chance per
                // column by tier.
                if (tier >= 2 && hDist <= radius - 0.5 && rng.nextDouble() < (tier == 3 ? 0.22 : 0.11)) {
                    // Scans down one layer deeper than the carve and lights the first air block
                    // resting on a solid-render block, then stops, so each column gets at most one
                    // fire.
                    for (int dy = 2; dy >= -maxDepth - 1; dy--) {
                        BlockPos firePos = origin.offset(dx, dy, dz);
                        BlockPos below = firePos.below();
                        if (!world.isInWorldBounds(firePos) || !world.isInWorldBounds(below)
                                || !world.hasChunkAt(firePos) || !world.getBlockState(firePos).isAir()
                                || !world.getBlockState(below).isSolidRender()) continue;
                        world.setBlock(firePos, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
                        break;
                    }
                }
            }
        }
        if (removedDisplacement) {
            DisplacementPersistentState.getServerState(world).setDirty();
        }
    }

    /**
     * Places a limited number of the spent reserve blocks on the ground around
     * the rim of a meteor crater, searching for the surface near the strike height.
     *
     * @return how many blocks were placed in the world
     */
    static int scatterMeteorWingBlocks(ServerLevel world, Vec3 impactPos, double craterR,
                                       int tier, List<BlockState> spentBlocks) {
        if (!canModifyTerrain() || world == null || impactPos == null
                || spentBlocks == null || spentBlocks.isEmpty()) return 0;
        int targetCount = BlockDominionRules.meteorScatterCount(tier, spentBlocks.size());
        if (targetCount <= 0) return 0;

        // The same seeding pattern as the crater makes placements repeat for a given tick and
        // impact block.
        Random rng = new Random(world.getGameTime() * 31L + BlockPos.containing(impactPos).asLong());
        // The scatter ring starts just inside the crater edge (never under 1.5) and extends 3.6 +
        // tier blocks past it.
        double minRim = Math.max(1.5, craterR - 0.5);
        double maxRim = craterR + 3.6 + tier * 1.0;
        double baseAngle = rng.nextDouble() * Math.PI * 2.0;
        // Three tries per wanted block; each try's angle is evenly spaced from baseAngle plus up
        // to ±0.175 rad of jitter, and its distance is random within the ring.
        int attempts = targetCount * 3;
        int placed = 0;
        int blockCursor = 0;
        List<BlockPos> placedPositions = new ArrayList<>(targetCount);

        for (int a = 0; a < attempts && placed < targetCount && blockCursor < spentBlocks.size(); a++) {
            double angle = baseAngle + Math.PI * 2.0 * a / attempts + (rng.nextDouble() - 0.5) * 0.35;
            double dist = Mth.lerp(rng.nextDouble(), minRim, maxRim);
            int tx = Mth.floor(impactPos.x + Math.cos(angle) * dist);
            int tz = Mth.floor(impactPos.z + Math.sin(angle) * dist);
            // Columns in chunks that are not loaded are skipped.
            if (!world.getChunkSource().hasChunk(tx >> 4, tz >> 4)) continue;
            int groundY = findLocalSurfaceY(world, tx, tz, Mth.floor(impactPos.y), 6, 9);
            // Integer.MIN_VALUE is the no-surface result, so that try is abandoned.
            if (groundY == Integer.MIN_VALUE) continue;

            BlockPos placePos = new BlockPos(tx, groundY + 1, tz);
            // Neither the spot nor the block beneath it may be displaced.
            if (!world.isInWorldBounds(placePos) || !world.hasChunkAt(placePos)
                    || SpatialDisplacementManager.isPositionDisplaced(world.dimension(), placePos)
                    || SpatialDisplacementManager.isPositionDisplaced(world.dimension(), placePos.below())) continue;

            boolean tooClose = false;
            for (BlockPos prev : placedPositions) {
                // A squared distance below 2.25 means within 1.5 blocks of an earlier placement.
                if (prev.distSqr(placePos) < 2.25) { tooClose = true; break; }
            }
            if (tooClose) continue;

            BlockState atPlace = world.getBlockState(placePos);
            // Only air or replaceable non-fluid blocks are overwritten, so water and solid ground
            // are never replaced.
            boolean replaceable = atPlace.isAir() || (atPlace.canBeReplaced() && atPlace.getFluidState().isEmpty());
            if (!replaceable || atPlace.hasBlockEntity() || world.getBlockEntity(placePos) != null
                    || atPlace.is(Blocks.DRAGON_EGG)) continue;

            BlockState mat = null;
            // The cursor only moves forward, so unusable states (null, air, fluids, block
            // entities, dragon eggs) are skipped for good and a state consumed by a failed
            // setBlock is not retried.
            while (blockCursor < spentBlocks.size()) {
                BlockState candidate = spentBlocks.get(blockCursor++);
                if (candidate == null || candidate.isAir() || !candidate.getFluidState().isEmpty()
                        || candidate.hasBlockEntity() || candidate.is(Blocks.DRAGON_EGG)) continue;
                mat = candidate;
                break;
            }
            // Once no usable material remains, further attempts cannot place anything, so the loop
            // ends.
            if (mat == null) break;

            if (world.setBlock(placePos, mat, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) {
                placedPositions.add(placePos);
                placed++;
                world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, mat),
                        placePos.getX() + 0.5, placePos.getY() + 0.45, placePos.getZ() + 0.5,
                        6, 0.28, 0.22, 0.28, 0.10);
                if (tier >= 2) {
                    world.sendParticles(ParticleTypes.FLAME, placePos.getX() + 0.5, placePos.getY() + 0.65,
                            placePos.getZ() + 0.5, 3, 0.2, 0.15, 0.2, 0.03);
                }
            }
        }
        return placed;
    }

    /**
     * Per-wave expansion state; only currentRadius, displacedCount and visitedCols change after
     * construction.
     */
    private static final class SeismicWave {
        final ResourceKey<Level> dimension;
        final Vec3 center;
        final double minRadius;
        final double maxRadius;
        final double waveSpeed;
        final double strength;
        final int maxBlocks;
        final Set<Long> visitedCols = new HashSet<>();
        double currentRadius;
        int displacedCount;

        SeismicWave(ResourceKey<Level> dimension, Vec3 center, double minRadius, double maxRadius,
                    double waveSpeed, double strength, int maxBlocks) {
            this.dimension = dimension;
            this.center = center;
            this.minRadius = minRadius;
            this.maxRadius = maxRadius;
            this.waveSpeed = waveSpeed;
            this.strength = strength;
            this.maxBlocks = maxBlocks;
            // Expansion begins at the inner radius rather than at the impact centre.
            this.currentRadius = minRadius;
        }
    }

    private static void startSeismicWave(PlayerState st, ServerLevel world, Vec3 center,
                                         double minRadius, double maxRadius, double waveSpeed,
                                         double strength, int maxBlocks) {
        // At most three waves are kept, and the oldest (index 0) is dropped to make room.
        if (st.seismicWaves.size() >= 3) {
            st.seismicWaves.remove(0);
        }
        SeismicWave wave = new SeismicWave(world.dimension(), center, minRadius, maxRadius,
                waveSpeed, strength, maxBlocks);
        st.seismicWaves.add(wave);
        // The first step runs immediately with a null UUID, while later steps from the tick pass
        // the player's UUID.
        advanceSeismicWave(world, wave, null);
    }

    private static void tickSeismicWaves(ServerPlayer player, PlayerState st, ServerLevel world) {
        // Disabling terrain edits discards every pending wave instead of pausing it.
        if (!canModifyTerrain()) {
            st.seismicWaves.clear();
            return;
        }
        Iterator<SeismicWave> it = st.seismicWaves.iterator();
        while (it.hasNext()) {
            SeismicWave wave = it.next();
            // Waves are tied to the dimension they started in and are dropped when ticked in
            // another.
            if (!world.dimension().equals(wave.dimension)) {
                it.remove();
                continue;
            }
            // A true result means the wave is done; removal goes through the iterator to avoid a
            // concurrent modification error.
            if (advanceSeismicWave(world, wave, player.getUUID())) {
                it.remove();
            }
        }
    }

}
