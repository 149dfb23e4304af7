/*
 * Keeps the server-side state of the Block Dominion ability for each player in a concurrent map
 * keyed by UUID, plus a few volatile client-side entity-id markers. Mutating entry points such as
 * setFlightStyle and setWingFlight create the player's state lazily through stateOf. Read-only
 * queries use a plain lookup and return a neutral value (false, 0 or OFF) for unknown players
 * without creating state. After changing the mode, formation or flight style, the mutators call
 * sync so nearby clients see the new state. Flight input is stored only while wing flight is on.
 */
package net.synenor.skill;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.synenor.config.SyneNorConfig;
import net.synenor.entity.DominionBlockProjectileEntity;
import net.synenor.item.SyneNorItem;
import net.synenor.mixin.ServerGamePacketListenerAccessor;
import net.synenor.network.BlockDominionInputPayload;
import net.synenor.network.BlockDominionStatePayload;
import net.synenor.network.CannonPressurePayload;
import net.synenor.network.CinematicFxPayload;
import net.synenor.platform.Services;
import net.synenor.spatial.DisplacedBlockRecord;
import net.synenor.spatial.DisplacementPersistentState;
import net.synenor.spatial.SpatialDisplacementManager;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Server-side state for the Block Dominion ability: per-player mode, block
 * reserve, formation, wing flight, pillars, cages and seismic waves.
 */
public final class BlockDominionManager {
    /**
     * Only static members follow, so the class cannot be instantiated.
     */
    private BlockDominionManager() {}

    /** Reach for block pickup. */
    private static final double PICKUP_REACH = 7.5;
    private static final double SYNC_RADIUS = 96.0;

    // ── sound ids ────────────────────────────────────────────────────────
    private static final SoundEvent IMPACT_SFX = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("synenor", "dominion_impact"));
    private static final SoundEvent FIRE_SFX = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("synenor", "dominion_fire"));
    private static final SoundEvent PICKUP_SFX = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("synenor", "dominion_pickup"));
    private static final SoundEvent UNFOLD_SFX = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("synenor", "dominion_unfold"));
    private static final SoundEvent CAGE_FORGE_SFX = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("synenor", "dominion_cage_forge"));
    private static final SoundEvent METEOR_IGNITE_SFX = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("synenor", "dominion_meteor_ignite"));

    // ── live state ───────────────────────────────────────────────────────

    private record DroppedBlock(BlockPos pos, BlockState state) {}

    /**
     * Holds the dimension, the tick of deactivation, whether a death caused it, and every dropped
     * block with its position, as one value stored in PlayerState.recall.
     */
    private record RecallSnapshot(ResourceKey<Level> dimension, long deactivatedAtTick, boolean died,
                                  List<DroppedBlock> blocks) {}

    /**
     * One pending volley shot: the block to fire, offsets along the side, up and forward axes, and
     * a delay in ticks; instances wait in PlayerState.volleyQueue.
     */
    private record QueuedShot(BlockState state, double sideOffset, double upOffset, double fwdOffset,
                              int delayTicks) {}

    /**
     * One mutable bundle per player, created by stateOf and kept in STATES; the tick fields hold
     * game-time values, as lastFlightPacketTick is set from level().getGameTime().
     */
    private static final class PlayerState {
        /**
         * Starts OFF, and getMode also answers OFF when no state exists, so a fresh state and a
         * missing one read the same.
         */
        BlockDominionRules.Mode mode = BlockDominionRules.Mode.OFF;
        /**
         * The held blocks; reserveCount reports its size, and setWingFlight refuses take-off with
         * fewer than six entries.
         */
        final List<BlockState> reserve = new ArrayList<>();
        boolean conjuredReserve;
        boolean stowed;
        boolean hiddenInCutscene;
        boolean resumeFlightAfterCutscene;
        int pausedWingFlightTicks;
        boolean volleyCharging;
        int volleyChargeTicks;
        boolean volleyAerial;
        boolean rapidFiring;
        int rapidShotsFired;
        int nextRapidFireTick;
        long postParryInvulnUntil = -1L;
        float postParryBlockedAmount = 0.0F;
        long lastHeartbeatTick = -1L;
        int volleySilenceLeft;
        /**
         * Read by isSovereignPerchActive and isUmbrellaActive; setAutoDefense and setWingFlight
         * overwrite it with wing formations.
         */
        BlockDominionBrain.FormationKind formation = BlockDominionBrain.FormationKind.IDLE;
        /**
         * The primary threat direction defaults to the unit vector along +Z rather than zero,
         * while the secondary one starts at zero and is reset to zero when setAutoDefense leaves a
         * shield formation.
         */
        Vec3 threatPrimary = new Vec3(0.0, 0.0, 1.0);
        Vec3 threatSecondary = Vec3.ZERO;
        boolean wingFlying;
        boolean wingBoosting;
        boolean wingGlideMode;
        boolean airStairsActive;
        boolean stairAscending;
        boolean rainingOverhead;
        boolean liquidStrideActive;
        boolean sovereignPerchActive;
        boolean meteorDiveActive;
        /**
         * Reset to 0 on every take-off in setWingFlight.
         */
        int wingFlightTicks;
        int hoverIdleTicks;
        int meteorDiveTicks;
        int meteorDiveTier;
        /**
         * NaN until a dive sets it, so any comparison against it is false before then.
         */
        double meteorDiveStartY = Double.NaN;
        long stairAscendUntil = -1000L;
        int flightForward;
        int flightStrafe;
        int flightVertical;
        boolean flightBoostInput;
        /**
         * Only setFlightControls writes this, and only for calls marked as coming from a client
         * packet.
         */
        long lastFlightPacketTick = -1000L;
        long lastStepEventTick = -1000L;
        long lastPickupTick = -1000L;
        long lastSurgeTick = -1000L;
        long lastCageTick = -1000L;
        long lastPillarTick = -1000L;
        long safeFallUntil = -1L;
        /**
         * Kept in step with the player's delta movement: setWingFlight and setFlightStyle write
         * the same vector to both.
         */
        Vec3 flightVel = Vec3.ZERO;
        /**
         * Null while no pillar exists; hasActivePillar and isPerchedOnPillar test exactly this.
         */
        ActivePillar activePillar;
        final List<ActiveCage> activeCages = new ArrayList<>();
        final List<SeismicWave> seismicWaves = new ArrayList<>();
        final ArrayDeque<QueuedShot> volleyQueue = new ArrayDeque<>();
        final Map<Integer, Long> wingSlashCooldowns = new HashMap<>();
        RecallSnapshot recall;
    }

    /**
     * A column rooted at a fixed base point whose height starts at 0; isPerchedOnPillar treats its
     * top as baseY + height and counts it only once rising is false.
     */
    private static final class ActivePillar {
        /**
         * Block states in this pillar; a start adds exactly one from the reserve, and a recall
         * copies them back in list order.
         */
        final List<BlockState> blocks = new ArrayList<>();
        /**
         * Dimension where the pillar started; jumpOffSkyPillar drops the pillar when the player is
         * in another one.
         */
        final ResourceKey<Level> dimension;
        /**
         * Player position at start; height is measured upward from baseY.
         */
        final double baseX;
        final double baseY;
        final double baseZ;
        /**
         * Limit from pillarMaxHeight for the reserve size at start; the start sync also sends it
         * to the client.
         */
        final int maxBlocks;
        final long startTick;
        /**
         * Current top above baseY; stopSkyPillar may lower it to the player's height but never
         * raise it.
         */
        double height;
        /**
         * True from creation until stopSkyPillar; toggleSkyPillar stops a rising pillar and
         * recalls a stopped one.
         */
        boolean rising = true;
        /**
         * -1 while rising, otherwise the game time of the stop.
         */
        long stoppedAtTick = -1L;
        /**
         * Only jumpOffSkyPillar writes it here, raising it to at least 4.
         */
        int awayTicks;

        ActivePillar(ResourceKey<Level> dimension, double baseX, double baseY, double baseZ, int maxBlocks,
                     long startTick) {
            this.dimension = dimension;
            this.baseX = baseX;
            this.baseY = baseY;
            this.baseZ = baseZ;
            this.maxBlocks = maxBlocks;
            this.startTick = startTick;
            this.height = 0.0;
        }
    }

    /**
     * A ring that spreads out from a fixed center in one dimension, running from minRadius to
     * maxRadius at waveSpeed, with displacedCount measured against maxBlocks.
     */
    private static final class SeismicWave {
        final net.minecraft.resources.ResourceKey<Level> dimension;

        final Vec3 center;

        /**
         * Also the starting ring radius; columns closer than this are never lifted.
         */
        final double minRadius;

        final double maxRadius;

        /**
         * Ring growth in blocks per advance call.
         */
        final double waveSpeed;

        /**
         * Scales both the lift and the outward push.
         */
        final double strength;

        final int maxBlocks;

        /**
         * Columns already handled, as Long keys; being a set, a column added twice is kept once.
         */
        final Set<Long> visitedCols = new HashSet<>();

        double currentRadius;

        /**
         * Blocks lifted so far across all calls; loops stop when it reaches maxBlocks.
         */
        int displacedCount;

        SeismicWave(net.minecraft.resources.ResourceKey<Level> dimension, Vec3 center,
                    double minRadius, double maxRadius, double waveSpeed, double strength, int maxBlocks) {
            this.dimension = dimension;
            this.center = center;
            this.minRadius = minRadius;
            this.maxRadius = maxRadius;
            this.waveSpeed = waveSpeed;
            this.strength = strength;
            this.maxBlocks = maxBlocks;
            // The ring begins at its inner edge, not at the center.
            this.currentRadius = minRadius;
        }
    }

    /**
     * One cage around the entity with id targetId; endTick is the only time bound that can change,
     * and impaleTick stays -1 until an impale happens.
     */
    private static final class ActiveCage {
        final int targetId;
        final List<BlockState> blocks;
        final Vec3 anchor;
        final long startTick;
        long endTick;
        final ResourceKey<Level> dimension;
        boolean impaled;
        long impaleTick = -1L;
        boolean victimKilled;

        ActiveCage(int targetId, List<BlockState> blocks, Vec3 anchor, long startTick, long endTick,
                   ResourceKey<Level> dimension) {
            this.targetId = targetId;
            // The list is stored as passed in, not copied, so the caller and the cage share it.
            this.blocks = blocks;
            this.anchor = anchor;
            this.startTick = startTick;
            this.endTick = endTick;
            this.dimension = dimension;
        }
    }

    /** Entity id of the player the client last saw perched on a pillar. */
    private static volatile int clientPerchedPillarEntityId = -1;

    /**
     * A single static slot, so only one entity id is marked at a time; -1 means none.
     */
    public static void setClientPerchedOnPillar(int entityId) {
        clientPerchedPillarEntityId = entityId;
    }

    /**
     * The non-negative check keeps the -1 "none" value from ever matching.
     */
    public static boolean isClientPerchedOnPillar(int entityId) {
        return entityId >= 0 && clientPerchedPillarEntityId == entityId;
    }

    /** Client-side entity id markers for Elytra suppression and wing flight. */
    private static volatile int clientElytraSuppressedEntityId = -1;
    /**
     * Same single-slot pattern as the pillar marker: one id at a time, -1 for none, and each
     * getter rejects negative ids.
     */
    private static volatile int clientWingFlyingEntityId = -1;

    public static void setClientElytraSuppressed(int entityId) {
        clientElytraSuppressedEntityId = entityId;
    }

    public static boolean isClientElytraSuppressed(int entityId) {
        return entityId >= 0 && clientElytraSuppressedEntityId == entityId;
    }

    public static void setClientWingFlying(int entityId) {
        clientWingFlyingEntityId = entityId;
    }

    public static boolean isClientWingFlying(int entityId) {
        return entityId >= 0 && clientWingFlyingEntityId == entityId;
    }

    /** Whether the player's blocks hold the Sovereign Perch formation. */
    public static boolean isSovereignPerchActive(Player player) {
        // Decided from the formation field, not from the sovereignPerchActive flag.
        if (player == null) return false;
        PlayerState state = STATES.get(player.getUUID());
        return state != null && state.formation == BlockDominionBrain.FormationKind.SOVEREIGN_PERCH;
    }

    /**
     * True from the moment a pillar exists, including while it is still rising.
     */
    public static boolean hasActivePillar(ServerPlayer player) {
        if (player == null) return false;
        PlayerState st = STATES.get(player.getUUID());
        return st != null && st.activePillar != null;
    }

    /** True when the player stands on top of their finished pillar and is not flying. */
    public static boolean isPerchedOnPillar(ServerPlayer player) {
        if (player == null) return false;
        PlayerState st = STATES.get(player.getUUID());
        // A pillar still rising, or a player in wing flight, never counts as perched.
        if (st == null || st.activePillar == null || st.activePillar.rising || st.wingFlying) return false;
        double dx = player.getX() - st.activePillar.baseX;
        double dz = player.getZ() - st.activePillar.baseZ;
        double topY = st.activePillar.baseY + st.activePillar.height;
        // 1.5625 is 1.25 squared, so the player must be within 1.25 blocks of the pillar axis
        // horizontally; with baseY 64 and height 5 the top is 69, and Y must lie between 67.85 and
        // 69.65.
        return dx * dx + dz * dz <= 1.5625 && player.getY() >= topY - 1.15 && player.getY() <= topY + 0.65;
    }

    /**
     * Elytra use is blocked while this player is in wing flight, owns a pillar, or is
     * movement-locked by any of the other listed ability managers.
     */
    public static boolean shouldSuppressElytraServer(ServerPlayer player) {
        if (player == null) return false;
        return isWingFlying(player) || hasActivePillar(player) || AtomicManager.movementLocked(player)
                || FugaManager.movementLocked(player) || SilentGateManager.movementLocked(player)
                || SwordRainManager.movementLocked(player) || BlueRedManager.movementLocked(player);
    }

    /**
     * Entries are added only through stateOf; every query path uses get and leaves the map
     * unchanged.
     */
    private static final Map<UUID, PlayerState> STATES = new ConcurrentHashMap<>();
    /** Auto-defense toggle per player, kept apart from {@link PlayerState};
     *  unknown players read as on. */
    private static final Map<UUID, Boolean> AUTO_DEFENSE_PREF = new ConcurrentHashMap<>();

    /** Projectiles deflected by a block shield. */
    private static final Map<Projectile,
            Boolean> DEFLECTED_PROJECTILES = Collections.synchronizedMap(new WeakHashMap<>());

    /** Per-thread caster markers used while damage is being applied. */
    private static final ThreadLocal<UUID> SELF_DAMAGE_CASTER = new ThreadLocal<>();
    private static final ThreadLocal<UUID> SHIELD_BREAK_BYPASS = new ThreadLocal<>();

    /** Fallback blocks used when no copyable block lies beneath the caster. */
    private static final BlockState[] SAFE_CONJURE_PALETTE = {
            Blocks.STONE.defaultBlockState(),
            Blocks.DEEPSLATE.defaultBlockState(),
            Blocks.COBBLESTONE.defaultBlockState(),
            Blocks.ANDESITE.defaultBlockState(),
            Blocks.SMOOTH_BASALT.defaultBlockState(),
            Blocks.TUFF.defaultBlockState()
    };

    /** Whether the server config lets Block Dominion damage terrain. */
    static boolean canModifyTerrain() {
        // Passes the Block Dominion terrain-damage setting through the config's terrain check, so
        // both must allow it.
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        return cfg.terrain(cfg.blockDominionTerrainDamage);
    }

    /** Only full, solid blocks without fluid or block entity may be copied. */
    private static boolean isCopyableVisualBlock(ServerLevel world, BlockPos pos) {
        // Bounds and loaded-chunk checks come first, so getBlockState is never reached for a
        // position outside the world or in an unloaded chunk.
        if (pos == null || !world.isInWorldBounds(pos) || !world.hasChunkAt(pos)) return false;
        BlockState state = world.getBlockState(pos);
        return !state.isAir()
                && state.getFluidState().isEmpty()
                && !state.hasBlockEntity()
                && state.isCollisionShapeFullBlock(world, pos);
    }

    /** Copies the first suitable block at {@code near} or up to four below it;
     *  otherwise picks from the safe palette by index. */
    private static BlockState conjurePaletteBlock(
            ServerLevel world, BlockPos near, int index) {
        if (world != null && near != null) {
            // Scans five positions, from dy 0 down to dy -4 inclusive, and returns the first
            // copyable one.
            for (int dy = 0; dy >= -4; dy--) {
                BlockPos p = near.offset(0, dy, 0);
                if (isCopyableVisualBlock(world, p)) return world.getBlockState(p);
            }
        }
        // floorMod keeps negative indices in range: with six entries, index -1 gives 5 (TUFF) and
        // index 7 gives 1 (DEEPSLATE).
        return SAFE_CONJURE_PALETTE[Math.floorMod(index, SAFE_CONJURE_PALETTE.length)];
    }

    private static PlayerState stateOf(UUID id) {
        // Creates and stores an empty state on first use, so calling this on a query path would
        // leave an entry behind.
        return STATES.computeIfAbsent(id, k -> new PlayerState());
    }

    public static BlockDominionRules.Mode getMode(Player player) {
        if (player == null) return BlockDominionRules.Mode.OFF;
        PlayerState state = STATES.get(player.getUUID());
        return state == null ? BlockDominionRules.Mode.OFF : state.mode;
    }

    public static boolean isActive(Player player) {
        return getMode(player) != BlockDominionRules.Mode.OFF;
    }

    // ── auto-defense preference ─────────────────────────────────────────

    /** Default-on getter. */
    public static boolean isAutoDefenseEnabled(Player player) {
        // A null player reads as enabled, matching the default for players with no stored
        // preference.
        if (player == null) return true;
        return AUTO_DEFENSE_PREF.getOrDefault(player.getUUID(), true);
    }

    /**
     * Combines whether the player is in wing flight (false with no state) with the stored
     * preference, and leaves the decision to BlockDominionRules.
     */
    static boolean isAutoDefenseActive(Player player, PlayerState st) {
        return BlockDominionRules.isAutoDefenseActive(
                st != null && st.wingFlying,
                isAutoDefenseEnabled(player));
    }

    /** Stores the toggle; turning it off during wing flight drops a shield
     *  formation back to the wing formation. Re-syncs while the mode is on. */
    public static void setAutoDefense(ServerPlayer player, boolean enabled) {
        if (player == null) return;
        // The preference is stored even when the player has no state yet, so it survives until the
        // ability is first used.
        AUTO_DEFENSE_PREF.put(player.getUUID(), enabled);
        PlayerState st = STATES.get(player.getUUID());
        if (st != null && st.mode != BlockDominionRules.Mode.OFF) {
            // Only a disable during wing flight while a shield formation is shown takes effect
            // here; the boost flag picks the boost or hover wing formation.
            if (!enabled && st.wingFlying && st.formation.isShield()) {
                st.formation = st.wingBoosting
                        ? BlockDominionBrain.FormationKind.WINGS_BOOST
                        : BlockDominionBrain.FormationKind.WINGS_HOVER;
                st.threatSecondary = Vec3.ZERO;
            }
            // Clients are re-synced only while the mode is on; with mode OFF the preference change
            // is stored silently.
            sync(player, st, BlockDominionRules.EVENT_SYNC, player.getX(),
                    player.getY() + 1.2, player.getZ(), 0);
        }
    }

    /** Number of blocks the player holds in reserve (0 without state). */
    public static int reserveCount(Player player) {
        if (player == null) return 0;
        PlayerState state = STATES.get(player.getUUID());
        return state == null ? 0 : state.reserve.size();
    }

    public static boolean isWingFlying(Player player) {
        if (player == null) return false;
        PlayerState state = STATES.get(player.getUUID());
        return state != null && state.wingFlying;
    }

    /** Whether a meteor dive is active during wing flight. */
    public static boolean isMeteorDiving(Player player) {
        // Needs wing flight and the dive flag together; a stale dive flag on a grounded player
        // reads false.
        if (player == null) return false;
        PlayerState state = STATES.get(player.getUUID());
        return state != null && state.wingFlying && state.meteorDiveActive;
    }

    public static int meteorDiveTier(Player player) {
        if (player == null) return 0;
        PlayerState state = STATES.get(player.getUUID());
        // The tier reads as 0 outside wing flight, whatever value is stored.
        return state != null && state.wingFlying ? state.meteorDiveTier : 0;
    }

    public static boolean isAirStairsActive(Player player) {
        if (player == null) return false;
        PlayerState state = STATES.get(player.getUUID());
        return state != null && state.airStairsActive;
    }

    public static boolean isGlideMode(Player player) {
        if (player == null) return false;
        PlayerState state = STATES.get(player.getUUID());
        return state != null && state.wingGlideMode;
    }

    public static boolean isUmbrellaActive(Player player) {
        if (player == null) return false;
        PlayerState state = STATES.get(player.getUUID());
        return state != null && state.formation == BlockDominionBrain.FormationKind.RAIN_UMBRELLA;
    }

    public static boolean isLiquidStrideActive(Player player) {
        if (player == null) return false;
        PlayerState state = STATES.get(player.getUUID());
        return state != null && state.liquidStrideActive;
    }

    public static boolean hasActiveCage(Player player) {
        if (player == null) return false;
        PlayerState state = STATES.get(player.getUUID());
        return state != null && !state.activeCages.isEmpty();
    }

    public static int activeCageCount(Player player) {
        if (player == null) return 0;
        PlayerState state = STATES.get(player.getUUID());
        return state == null ? 0 : state.activeCages.size();
    }

    public static void setFlightStyle(ServerPlayer player, boolean glide) {
        if (player == null) return;
        // Uses stateOf, so changing the style creates state for a player who has none.
        PlayerState st = stateOf(player.getUUID());
        st.wingGlideMode = glide;
        // 0.25 is 0.5 squared, so the push applies only when speed is under 0.5 blocks per tick;
        // it sets velocity to 0.65 along the normalized view direction.
        if (st.wingFlying && glide && st.flightVel.lengthSqr() < 0.25) {
            // Entering glide from near standstill gives a forward push along the view.
            st.flightVel = player.getViewVector(1.0F).normalize().scale(0.65);
            player.setDeltaMovement(st.flightVel);
            // Marks the new velocity to be sent to the client, since the server changed it outside
            // normal movement.
            player.syncVelocity = true;
        }
        if (st.mode != BlockDominionRules.Mode.OFF) sync(player, st, BlockDominionRules.EVENT_SYNC,
                player.getX(), player.getY() + 1.25, player.getZ(), 0);
    }

    public static void toggleFlightStyle(ServerPlayer player) {
        if (player == null) return;
        // The current style comes from isGlideMode, which reads false when no state exists, so the
        // first toggle selects glide.
        setFlightStyle(player, !isGlideMode(player));
    }

    /** Starts or stops wing flight. Starting needs manual mode, at least six
     *  reserve blocks, a living non-spectator outside a cutscene, and a ready
     *  cooldown. Returns whether flight is on (enable) or was stopped (disable). */
    public static boolean setWingFlight(ServerPlayer player, boolean enable) {
        if (player == null) return false;
        PlayerState st = stateOf(player.getUUID());
        if (enable) {
            // Preconditions are checked before the already-flying test, so a flying player who no
            // longer meets them gets false here instead of true.
            if (st.mode != BlockDominionRules.Mode.MANUAL || st.reserve.size() < BlockDominionRules.MIN_FLIGHT_BLOCKS
                    || st.hiddenInCutscene || !player.isAlive() || player.isSpectator()) return false;
            // An ongoing flight returns true without touching the cooldown or resetting any flight
            // state.
            if (st.wingFlying) return true;
            // The cooldown is checked only for a real take-off, after all other preconditions
            // pass.
            if (!SkillCooldowns.ready(player, SyneNorItem.MODE_BLOCK_DOMINION)) return false;
            st.wingFlying = true;
            st.wingFlightTicks = 0;
            st.wingBoosting = false;
            st.airStairsActive = false;   // air-stairs and flight are mutually exclusive
            Vec3 cur = player.getDeltaMovement();
            // Initial upward lift on take-off.
            st.flightVel = new Vec3(cur.x, Math.max(0.32, cur.y + 0.22), cur.z);
            // Ability flight is switched off and pushed to the client so it does not run alongside
            // wing flight.
            if (player.getAbilities().flying) {
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
            // Gravity is disabled for the whole flight, and gliding, swimming and accumulated fall
            // distance are cleared so nothing carries over from before take-off.
            player.setNoGravity(true);
            if (player.isFallFlying()) player.stopFallFlying();
            if (player.isSwimming()) player.setSwimming(false);
            player.fallDistance = 0.0;
            player.setDeltaMovement(st.flightVel);
            player.syncVelocity = true;
            Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(
                    1, player.getX(), player.getY(),
                    player.getZ(), 1.06F, 6));
            // Every take-off starts in the hover wing formation, and the following sync sends it
            // out.
            st.formation = BlockDominionBrain.FormationKind.WINGS_HOVER;
            sync(player, st, BlockDominionRules.EVENT_FLIGHT_START, player.getX(),
                    player.getY() + 1.25, player.getZ(), 0);
            return true;
        }
        // Disabling when not flying does nothing and returns false; otherwise
        // stopWingFlightInternal does the teardown.
        if (!st.wingFlying) return false;
        stopWingFlightInternal(player, st, true);
        return true;
    }

    public static void setFlightControls(ServerPlayer player, int forward, int strafe,
                                         int vertical, boolean boost, boolean fromClientPacket) {
        if (player == null) return;
        PlayerState st = STATES.get(player.getUUID());
        // Input is dropped unless the player is already in wing flight, and no state is created
        // for unknown players.
        if (st == null || !st.wingFlying) return;
        // Each axis is clamped to -1..1, so a value of 5 is stored as 1 and -3 as -1.
        st.flightForward = Mth.clamp(forward, -1, 1);
        st.flightStrafe = Mth.clamp(strafe, -1, 1);
        st.flightVertical = Mth.clamp(vertical, -1, 1);
        st.flightBoostInput = boost;
        // Only client-packet input stamps the receive tick; server-side calls leave it unchanged.
        if (fromClientPacket) st.lastFlightPacketTick = player.level().getGameTime();
    }

    /*
     * Resolves a block-powered meteor landing on the server. The caster's block reserve is drained,
     * nearby living entities are damaged, set on fire and thrown outward, and then, if terrain editing
     * is allowed, a crater is carved, spent blocks are scattered past its rim and a seismic wave is
     * queued on the player's state. Radius, damage and crater size come from the tier clamped to 1–3,
     * the meteor charge and how many blocks the reserve held before the strike. Waves live in a
     * per-player list capped at three; each is advanced once when created, then every tick until it
     * reports completion, leaves the ticking dimension, or terrain edits are switched off.
     */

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
            case 3 -> Mth.lerp(meteorCharge, 16.5, BlockDominionRules.METEOR_STRIKE_MAX_RADIUS);
            case 2 -> Mth.lerp(meteorCharge, 11.2, 13.8);
            default -> Mth.lerp(meteorCharge, BlockDominionRules.METEOR_STRIKE_MIN_RADIUS, 8.2);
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

    /*
     * Runs the server side of the wand's skill mode 9: it routes client input packets to per-player
     * handlers, raises and recalls a pillar built from reserve blocks, stops element flight, releases
     * cutscenes and steps an outward ring wave that displaces surface blocks. Per-player data lives in
     * a PlayerState held in STATES by UUID, and handlers return early when a player has none. Pillar
     * start, stop and recall move blocks between PlayerState.reserve and ActivePillar.blocks, and each
     * change ends with a sync call whose event number lets the client mirror it. The wave advances one
     * ring per advanceSeismicWave call until that call reports completion.
     */

    /** 两次启动垂直阵之间的最短间隔 (tick)。 */
    private static final long PILLAR_INTERVAL_TICKS = 14L;

    /**
     * Widens the ring by waveSpeed, capped at maxRadius, and lifts each column whose horizontal
     * distance first lands in the new band; returns true once the ring hits maxRadius or the block
     * budget is spent, telling the caller to stop stepping.
     */
    private static boolean advanceSeismicWave(ServerLevel world, SeismicWave wave, UUID ownerUuid) {
        double prevR = wave.currentRadius;
        double nextR = Math.min(wave.maxRadius, prevR + wave.waveSpeed);
        wave.currentRadius = nextR;
        int cx = Mth.floor(wave.center.x);
        int cz = Mth.floor(wave.center.z);
        // The scan square is one block wider than the ring, e.g. nextR 3.5 scans dx and dz from -5
        // to 5.
        int scanR = Mth.ceil(nextR) + 1;
        int minY = world.getMinY() + 1;
        int maxY = world.getMaxY() + 1 - 1;
        for (int dx = -scanR; dx <= scanR && wave.displacedCount < wave.maxBlocks; dx++) {
            for (int dz = -scanR; dz <= scanR && wave.displacedCount < wave.maxBlocks; dz++) {
                double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
                if (dist < wave.minRadius) continue;
                // 每柱只由第一次进入波环的那个 tick 触发。
                if (dist < prevR - 0.15 || dist > nextR) continue;
                int bx = cx + dx;
                int bz = cz + dz;
                // Packs x into the high 32 bits and z into the low 32; the mask stops a negative z
                // from sign-extending over x, e.g. bx 3, bz -1 gives 0x00000003FFFFFFFF.
                long colKey = (((long) bx) << 32) | (bz & 0xffffffffL);
                // A column is marked visited before the chunk and surface checks, so a column
                // skipped below is never retried by later rings.
                if (!wave.visitedCols.add(colKey)) continue;
                // Columns in unloaded chunks are skipped; chunk coordinates are block coordinates
                // shifted right by 4.
                if (!world.getChunkSource().hasChunk(bx >> 4, bz >> 4)) continue;

                // The surface is searched only from 5 above to 7 below the wave center's Y, so
                // terrain far from that height stays put.
                int groundY = findLocalSurfaceY(world, bx, bz, Mth.floor(wave.center.y), 5, 7);
                if (groundY == Integer.MIN_VALUE) continue;
                // Extends the column up through at most 6 consecutive non-air, non-fluid blocks
                // above the ground, stopping at the first air or fluid.
                int topY = groundY;
                int maxTreeY = Math.min(maxY, groundY + 6);
                for (int y = groundY + 1; y <= maxTreeY; y++) {
                    BlockPos p = new BlockPos(bx, y, bz);
                    BlockState aboveSt = world.getBlockState(p);
                    if (aboveSt.isAir() || !aboveSt.getFluidState().isEmpty()) break;
                    topY = y;
                }
                // One block below the surface is lifted too, unless that falls under the world
                // floor margin.
                int botY = Math.max(minY, groundY - 1);
                if (topY < botY) continue;

                // Runs from 0 at minRadius to 1 at maxRadius; the divisor is at least 1, so a tiny
                // span cannot blow it up.
                double radialFrac = Mth.clamp((dist - wave.minRadius) / Math.max(1.0, wave.maxRadius - wave.minRadius), 0.0, 1.0);
                // 放射向外 + 角向纹理: 相邻柱体力量连续变化。
                double ang = Math.atan2(dz, dx);
                Vec3 radial = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
                // plate ranges from 0.48 to 1.16 and varies with angle and distance.
                double plate = 0.82 + 0.34 * Math.sin(ang * 5.0 + wave.center.x * 0.25) * Math.cos(dist * 0.65);
                // Example: minRadius 2, maxRadius 10 and dist 6 give radialFrac 0.5, a lift of 2.1
                // × strength × plate and an outward push of 0.32 × strength, so near columns rise
                // higher than far ones.
                float liftY = (float) (Mth.lerp(radialFrac, 3.25, 0.95) * wave.strength * plate);
                float outDist = (float) (Mth.lerp(radialFrac, 0.48, 0.16) * wave.strength);
                Vector3f disp = new Vector3f((float) (radial.x * outDist), liftY, (float) (radial.z * outDist));

                int colHeight = topY - botY + 1;
                // Columns of one or two blocks tilt more, 28 down to 10 degrees, against 12 down
                // to 5 for taller ones; a 3-block column at radialFrac 0.5 tilts 8.5 degrees.
                float tiltDeg = (float) Mth.lerp(radialFrac, colHeight > 2 ? 12.0 : 28.0, colHeight > 2 ? 5.0 : 10.0);
                // Horizontal axis perpendicular to the radial direction, so each column tips
                // within its own radial plane.
                Vector3f tiltAxis = new Vector3f((float) -radial.z, 0.0f, (float) radial.x);
                if (tiltAxis.lengthSquared() < 0.0001f) tiltAxis.set(1.0f, 0.0f, 0.0f);
                else tiltAxis.normalize();
                Quaternionf rot = new Quaternionf().rotationAxis((float) Math.toRadians(tiltDeg), tiltAxis);
                // Falls from 22 to 15 outward; the int cast truncates, so 18.5 becomes 18.
                int lifetime = (int) Mth.lerp(radialFrac, 22.0, 15.0);

                boolean liftedAny = false;
                BlockState sampleForDust = null;
                // Walks from the top down, so when the budget runs out the upper blocks are the
                // ones already lifted; air, fluids, block entities and blocks canDisplace rejects
                // are skipped without ending the column.
                for (int y = topY; y >= botY && wave.displacedCount < wave.maxBlocks; y--) {
                    BlockPos pos = new BlockPos(bx, y, bz);
                    BlockState st = world.getBlockState(pos);
                    if (st.isAir() || !st.getFluidState().isEmpty()) continue;
                    if (world.getBlockEntity(pos) != null) continue;
                    if (!SpatialDisplacementManager.canDisplace(world, pos, st)) continue;
                    // Each call gets its own Vector3f and Quaternionf instances rather than the
                    // shared disp and rot.
                    SpatialDisplacementManager.displaceBlock(
                            world, pos, new Vector3f(disp), new Quaternionf(rot),
                            new Vector3f(1.0f, 1.0f, 1.0f),
                            lifetime, -1, true,
                            DisplacedBlockRecord.DisplacementMode.TIMED_LIFECYCLE,
                            ownerUuid, null, 0.0);
                    wave.displacedCount++;
                    liftedAny = true;
                    // The first block lifted, the topmost, supplies the dust texture.
                    if (sampleForDust == null) sampleForDust = st;
                }
                // Dust appears only where bx + bz is a multiple of 4, which thins particles to
                // diagonal stripes.
                if (liftedAny && sampleForDust != null && ((bx + bz) & 3) == 0) {
                    world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, sampleForDust),
                            bx + 0.5, botY + 0.85, bz + 0.5,
                            4, 0.3, 0.18, 0.3, 0.14);
                }
            }
        }
        // The 0.0001 tolerance lets a radius clamped to maxRadius count as finished despite
        // floating-point error.
        return nextR >= wave.maxRadius - 0.0001 || wave.displacedCount >= wave.maxBlocks;
    }

    /**
     * Scans downward from refY + up to refY - down, clamped to the world margins, and returns the
     * first Y holding a full-collision non-fluid block whose block above is air or not a full
     * cube; Integer.MIN_VALUE means none. Example: refY 64 with up 5 and down 7 checks 69 down to
     * 57.
     */
    private static int findLocalSurfaceY(ServerLevel world, int bx, int bz, int refY, int up, int down) {
        int lo = Math.max(world.getMinY() + 1, refY - down);
        // Stopping two below the top keeps y + 1 inside the build height.
        int hi = Math.min(world.getMaxY() + 1 - 2, refY + up);
        // One mutable cursor is reused for both the candidate and the block above it.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = hi; y >= lo; y--) {
            cursor.set(bx, y, bz);
            BlockState st = world.getBlockState(cursor);
            if (st.isAir() || !st.getFluidState().isEmpty()
                    || !st.isCollisionShapeFullBlock(world, cursor)) continue;
            cursor.set(bx, y + 1, bz);
            BlockState above = world.getBlockState(cursor);
            if (above.isAir() || !above.isCollisionShapeFullBlock(world, cursor)) return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * True when any of the six neighbours lies outside the world, or is loaded and is air or not a
     * full collision cube; neighbours in unloaded chunks count as covered.
     */
    private static boolean isExposedBlock(ServerLevel world, BlockPos pos) {
        for (Direction dir : Direction.values()) {
            BlockPos adj = pos.relative(dir);
            // 世界边界外的邻格视为暴露面。
            if (!world.isInWorldBounds(adj)) return true;
            if (world.hasChunkAt(adj)) {
                BlockState adjState = world.getBlockState(adj);
                if (adjState.isAir() || !adjState.isCollisionShapeFullBlock(world, adj)) return true;
            }
        }
        return false;
    }

    private static void startWingCooldown(ServerPlayer player) {
        // The config value for skill 9 sets the length; zero or less starts no cooldown.
        int cd = SyneNorConfig.skillCooldownTicks(SyneNorItem.MODE_BLOCK_DOMINION, 1);
        if (cd > 0) SkillCooldowns.start(player, SyneNorItem.MODE_BLOCK_DOMINION, cd);
    }

    private static void stopWingFlightInternal(ServerPlayer player, PlayerState st, boolean broadcast) {
        // Returns at once unless flying, so repeat calls are harmless; otherwise clears flight,
        // dive and input state so the next takeoff starts from rest.
        if (!st.wingFlying) return;
        st.wingFlying = false;
        st.wingFlightTicks = 0;
        st.wingBoosting = false;
        st.meteorDiveActive = false;
        st.meteorDiveTicks = 0;
        st.meteorDiveTier = 0;
        st.meteorDiveStartY = Double.NaN;
        st.flightForward = 0;
        st.flightStrafe = 0;
        st.flightVertical = 0;
        st.flightBoostInput = false;
        st.flightVel = Vec3.ZERO;
        player.setNoGravity(false);
        // Resetting fall distance keeps the time spent airborne from counting once gravity
        // returns.
        player.fallDistance = 0.0;
        if (broadcast) {
            // Formation falls back to STOWED or IDLE, then sync event 8 goes out 1.25 above the
            // player's position.
            st.formation = st.stowed ? BlockDominionBrain.FormationKind.STOWED : BlockDominionBrain.FormationKind.IDLE;
            sync(player, st, BlockDominionRules.EVENT_FLIGHT_END, player.getX(), player.getY() + 1.25, player.getZ(), 0);
        }
    }

    public static boolean isSelfDamage(ServerPlayer player) {
        UUID caster = SELF_DAMAGE_CASTER.get();
        // True only when this thread's recorded caster is this player; false for a null player or
        // when nothing is recorded.
        return caster != null && player != null && caster.equals(player.getUUID());
    }

    /* ===== query methods ===== */

    public static boolean holdsBlockDominion(Player player) {
        if (player == null) return false;
        ItemStack main = player.getMainHandItem();
        // True when either hand holds a wand in skill mode 9; the main hand is checked first.
        if (main.getItem() instanceof SyneNorItem && SyneNorItem.getSkillMode(main) == SyneNorItem.MODE_BLOCK_DOMINION) return true;
        ItemStack off = player.getOffhandItem();
        return off.getItem() instanceof SyneNorItem && SyneNorItem.getSkillMode(off) == SyneNorItem.MODE_BLOCK_DOMINION;
    }

    static boolean inCutscene(ServerPlayer player) {
        // True while any of the five managers locks movement; handleReleaseCutscene uses it to
        // decide whether the array may reappear.
        return AtomicManager.movementLocked(player) || FugaManager.movementLocked(player)
                || SilentGateManager.movementLocked(player)
                || SwordRainManager.movementLocked(player)
                || BlueRedManager.movementLocked(player);
    }

    static boolean isSkillInvulnerable(ServerPlayer player) {
        // The same five managers checked for invulnerability instead of movement lock.
        return AtomicManager.invulnerable(player) || FugaManager.invulnerable(player)
                || SilentGateManager.invulnerable(player) || SwordRainManager.invulnerable(player)
                || BlueRedManager.invulnerable(player);
    }

    /**
     * 客户端请求结束蓝红演出: 解除演出后, 若玩家不再处于任何演出中,
     * 恢复被隐藏的阵列, 并在条件满足时续上被暂停的元素飞行。
     */
    private static void handleReleaseCutscene(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return;
        // Released before inCutscene is recomputed, so the check below sees the released state.
        BlueRedManager.releaseCutscene(player);
        PlayerState st = STATES.get(player.getUUID());
        if (st == null) return;
        boolean newHidden = inCutscene(player);
        if (st.hiddenInCutscene && !newHidden) {
            st.hiddenInCutscene = false;
            // 续上演出前暂停的元素飞行, 并保留已飞行的时长。
            if (st.resumeFlightAfterCutscene) {
                st.resumeFlightAfterCutscene = false;
                int resumedTicks = st.pausedWingFlightTicks;
                st.pausedWingFlightTicks = 0;
                // Flight resumes only in manual mode, with at least six reserve blocks and while
                // airborne; the stored tick count is restored only if setWingFlight succeeds.
                if (st.mode == BlockDominionRules.Mode.MANUAL && st.reserve.size() >= BlockDominionRules.MIN_FLIGHT_BLOCKS && !player.onGround()) {
                    if (setWingFlight(player, true)) st.wingFlightTicks = resumedTicks;
                    // The safe-fall window extends to 25 ticks after the last heartbeat even when
                    // takeoff failed.
                    st.safeFallUntil = Math.max(st.safeFallUntil, st.lastHeartbeatTick + 25L);
                }
            }
            // Sync event 0 goes out whenever the array is unhidden, whether or not flight resumed.
            sync(player, st, BlockDominionRules.EVENT_SYNC, player.getX(), player.getY() + 1.25, player.getZ(), 0);
        }
    }

    /* ===== main input dispatch ===== */

    public static void handleInput(ServerPlayer player, BlockDominionInputPayload payload) {
        // Actions 10 and 11 run before the alive, disabled-skill and dimension checks, so they
        // still work when the skill is otherwise refused.
        if (player != null && payload.action() == BlockDominionInputPayload.ACTION_SET_AUTO_DEFENSE) {
            setAutoDefense(player, payload.autoDefenseEnabled());
            return;
        }
        if (player != null && payload.action() == BlockDominionInputPayload.ACTION_RELEASE_CUTSCENE) {
            handleReleaseCutscene(player);
            return;
        }
        if (player == null || !player.isAlive() || player.isSpectator()) return;
        if (SyneNorConfig.SERVER.skillDisabled(SyneNorItem.MODE_BLOCK_DOMINION)) return;
        ServerLevel world = player.level();
        if (!SyneNorConfig.SERVER.isDimensionAllowed(world.dimension().identifier().toString())) {
            player.sendOverlayMessage(Component.translatable("message.synenor.dimension_blocked"));
            return;
        }
        // 元素飞行开关: 在 !holdsBlockDominion 判断之前处理, 手动模式下不持杖也可起飞。
        if (payload.action() == BlockDominionInputPayload.ACTION_TOGGLE_FLIGHT) {
            PlayerState st = STATES.get(player.getUUID());
            // Acts as a toggle: active flight always stops, while takeoff needs the wand in hand
            // or manual mode.
            if (st != null && st.wingFlying) {
                setWingFlight(player, false);
            } else if (holdsBlockDominion(player) || (st != null && st.mode == BlockDominionRules.Mode.MANUAL)) {
                // 起飞前先收回正在使用的垂直阵。
                if (st != null && st.activePillar != null) {
                    // While the cooldown runs, the pillar stays and no takeoff happens.
                    if (!SkillCooldowns.ready(player, SyneNorItem.MODE_BLOCK_DOMINION)) return;
                    recallActivePillar(world, player, st, true);
                }
                setWingFlight(player, true);
            }
            return;
        }
        // Actions 3, 5, 6 and 9 need no wand in hand.
        if (payload.action() == BlockDominionInputPayload.ACTION_FLIGHT_CONTROL) {
            setFlightControls(player, payload.flightForward(), payload.flightStrafe(), payload.flightVertical(),
                    payload.flightBoost(), true);
            return;
        }
        if (payload.action() == BlockDominionInputPayload.ACTION_TOGGLE_FLIGHT_STYLE) {
            toggleFlightStyle(player);
            return;
        }
        // 动作 6 不做处理。
        if (payload.action() == BlockDominionInputPayload.ACTION_STAIR_INTENT) {
            return;
        }
        if (payload.action() == BlockDominionInputPayload.ACTION_PILLAR_JUMP) {
            jumpOffSkyPillar(player);
            return;
        }
        // Without the wand only action 8 with an existing pillar goes through, which can stop or
        // recall it but never start one.
        if (!holdsBlockDominion(player)) {
            if (payload.action() == BlockDominionInputPayload.ACTION_TOGGLE_PILLAR) {
                PlayerState st = STATES.get(player.getUUID());
                if (st != null && st.activePillar != null) toggleSkyPillar(player);
            }
            return;
        }
        // Unknown action values fall through with no effect.
        if (payload.action() == BlockDominionInputPayload.ACTION_CYCLE_MODE) {
            cycleMode(player);
        } else if (payload.action() == BlockDominionInputPayload.ACTION_PICKUP) {
            tryPickUpBlock(player, payload.targetPos());
        } else if (payload.action() == BlockDominionInputPayload.ACTION_EARTHEN_SURGE) {
            triggerEarthenSurge(player);
        } else if (payload.action() == BlockDominionInputPayload.ACTION_CAGE_ENTITY) {
            triggerMonolithCage(player, payload.cageEntityId());
        } else if (payload.action() == BlockDominionInputPayload.ACTION_TOGGLE_PILLAR) {
            toggleSkyPillar(player);
        }
    }

    /* ===== sky pillar ===== */

    /**
     * 垂直阵开关: 正在上升的阵会被停住, 已停住的阵会被收回;
     * 没有活动的阵时, 从后备中取一块方块启动新阵并把玩家托起。
     */
    public static boolean toggleSkyPillar(ServerPlayer player) {
        if (player == null || !player.isAlive() || player.isSpectator()) return false;
        PlayerState st = STATES.get(player.getUUID());
        // Manual mode with the array neither stowed nor hidden is required for stopping and
        // recalling as well as for starting.
        if (st == null || st.mode != BlockDominionRules.Mode.MANUAL || st.stowed || st.hiddenInCutscene) return false;
        ServerLevel world = player.level();
        long now = world.getGameTime();
        if (st.activePillar != null) {
            if (st.activePillar.rising) stopSkyPillar(world, player, st, now);
            else recallActivePillar(world, player, st, true);
            return true;
        }
        // 元素飞行或齐射进行中时不能启动垂直阵。
        if (st.wingFlying || st.volleyCharging || !st.volleyQueue.isEmpty()) return false;
        // stopSkyPillar also sets lastPillarTick, so a new pillar waits 14 ticks after either a
        // start or a stop.
        if (now - st.lastPillarTick < PILLAR_INTERVAL_TICKS) return false;
        // maxH is computed from the reserve size before a block is taken.
        int maxH = BlockDominionRules.pillarMaxHeight(st.reserve.size());
        if (maxH <= 0) return false;
        ActivePillar pillar = new ActivePillar(world.dimension(), player.getX(), player.getY(), player.getZ(), maxH, now);
        // Takes the last reserve entry, so the most recently added block forms the base.
        pillar.blocks.add(st.reserve.remove(st.reserve.size() - 1));
        if (st.reserve.isEmpty()) st.conjuredReserve = false;
        st.activePillar = pillar;
        st.lastPillarTick = now;
        st.safeFallUntil = now + 40L;
        player.setNoGravity(true);
        player.fallDistance = 0.0;
        // No gravity plus an initial 0.54 upward velocity starts the lift, and syncVelocity flags
        // it for sending.
        player.setDeltaMovement(0.0, BlockDominionRules.PILLAR_RISE_SPEED, 0.0);
        player.syncVelocity = true;
        world.playSound(null, pillar.baseX, pillar.baseY, pillar.baseZ,
                SoundEvents.DEEPSLATE_PLACE, SoundSource.PLAYERS, 1.05F, 0.72F);
        world.playSound(null, pillar.baseX, pillar.baseY, pillar.baseZ,
                IMPACT_SFX, SoundSource.PLAYERS, 0.52F, 0.90F);
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, pillar.blocks.get(0)),
                pillar.baseX, pillar.baseY + 0.25, pillar.baseZ, 20, 0.55, 0.20, 0.55, 0.14);
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(
                0, pillar.baseX, pillar.baseY, pillar.baseZ, 0.18f, 5));
        // Sync event 19 carries maxH as its last argument.
        sync(player, st, BlockDominionRules.EVENT_PILLAR_START, pillar.baseX, pillar.baseY, pillar.baseZ, maxH);
        return true;
    }

    /**
     * 跳离垂直阵: 停住上升中的阵, 恢复重力, 给一段向上的速度和防摔保护时间。
     * 阵本身保留, 不会被收回。
     */
    public static boolean jumpOffSkyPillar(ServerPlayer player) {
        if (player == null || !player.isAlive() || player.isSpectator()) return false;
        PlayerState st = STATES.get(player.getUUID());
        if (st == null || st.activePillar == null) return false;
        ServerLevel world = player.level();
        long now = world.getGameTime();
        ActivePillar pillar = st.activePillar;
        // A pillar from another dimension is dropped without returning its blocks to the reserve,
        // and the call reports failure.
        if (!world.dimension().equals(pillar.dimension)) {
            st.activePillar = null;
            player.setNoGravity(false);
            return false;
        }
        if (pillar.rising) stopSkyPillar(world, player, st, now);
        player.setNoGravity(false);
        player.fallDistance = 0.0;
        st.safeFallUntil = Math.max(st.safeFallUntil, now + 45L);
        // Example: falling at -0.2 becomes 0.66, while rising at 0.9 stays 0.9.
        Vec3 cur = player.getDeltaMovement();
        // 保留水平速度, 竖直速度至少给一小段向上的跳跃。
        player.setDeltaMovement(cur.x, Math.max(0.66, cur.y), cur.z);
        player.syncVelocity = true;
        // awayTicks only ever rises here, to at least 4.
        pillar.awayTicks = Math.max(pillar.awayTicks, 4);
        world.playSound(null, player.getX(), player.getY(), player.getZ(),
                UNFOLD_SFX, SoundSource.PLAYERS, 0.55F, 1.24F);
        return true;
    }

    private static void stopSkyPillar(ServerLevel world, ServerPlayer player, PlayerState st, long now) {
        ActivePillar pillar = st.activePillar;
        // No-op unless rising, so a second stop changes nothing.
        if (pillar == null || !pillar.rising) return;
        pillar.rising = false;
        pillar.stoppedAtTick = now;
        // Resets the interval timer that toggleSkyPillar checks.
        st.lastPillarTick = now;
        if (player.getY() > pillar.baseY + 0.25) {
            // Height can shrink to the player's height but never grow: with height 6, a player 4
            // above base gives 4, one 8 above keeps 6, and the floor is 0.5.
            pillar.height = Mth.clamp(player.getY() - pillar.baseY, 0.5, Math.max(0.5, pillar.height));
        }
        // 停在垂直阵顶端附近时清掉竖直速度并减缓水平速度。
        double topY = pillar.baseY + pillar.height;
        if (Math.abs(player.getY() - topY) < 2.2) {
            player.setDeltaMovement(player.getDeltaMovement().x * 0.4, 0.0, player.getDeltaMovement().z * 0.4);
            player.syncVelocity = true;
        }
        world.playSound(null, pillar.baseX, topY, pillar.baseZ,
                SoundEvents.DEEPSLATE_PLACE, SoundSource.PLAYERS, 0.92F, 1.08F);
        // Event 20 passes the height relative to the base, not an absolute Y, plus the pillar's
        // block count.
        sync(player, st, BlockDominionRules.EVENT_PILLAR_STOP, pillar.baseX, pillar.height, pillar.baseZ, pillar.blocks.size());
    }

    /** recall the climbed shaft: blocks fold back into the reserve, up to its capacity. */
    private static void recallActivePillar(ServerLevel world, ServerPlayer player, PlayerState st, boolean broadcast) {
        ActivePillar pillar = st.activePillar;
        if (pillar == null) return;
        // Cleared first, so the pillar is gone even when the reserve is already full.
        st.activePillar = null;
        // 元素飞行中由飞行接管无重力, 此时不能恢复重力。
        if (!st.wingFlying) player.setNoGravity(false);
        // Blocks beyond capacity are discarded: with cap 8, a reserve of 7 and three pillar
        // blocks, only the first is returned.
        int cap = BlockDominionRules.clampCapacity(SyneNorConfig.SERVER.blockDominionCapacity);
        for (BlockState bs : pillar.blocks) {
            if (st.reserve.size() >= cap) break;
            st.reserve.add(bs);
        }
        if (broadcast) {
            double topY = pillar.baseY + pillar.height;
            world.playSound(null, pillar.baseX, topY, pillar.baseZ,
                    UNFOLD_SFX, SoundSource.PLAYERS, 0.65F, 1.18F);
            // Event 21 reports the pillar's full block count, including any blocks dropped for
            // lack of room.
            sync(player, st, BlockDominionRules.EVENT_PILLAR_END, pillar.baseX, topY, pillar.baseZ, pillar.blocks.size());
        }
    }

    /*
     * Runs the server side of a block-reserve skill: each tick a pillar is built under the caster from
     * blocks taken off the end of PlayerState.reserve, and up to three cages can hold living targets
     * in the air until a second trigger on the same target impales them. Per-player state lives in
     * STATES, keyed by UUID. Every visible change is pushed to the caster's client through sync, with
     * a numeric channel and a payload. Impale damage runs while SELF_DAMAGE_CASTER holds the caster's
     * UUID. Cages leave through releaseCage, which restores the target's gravity when the caster is
     * still in the cage's dimension.
     */

    /**
     * Called per tick with the caster's state. It has two phases: while rising it grows the pillar
     * and lifts the player; afterwards it keeps the player perched on top, and it recalls the
     * pillar after ten straight ticks away.
     */
    private static void tickActivePillar(ServerLevel world, ServerPlayer player, PlayerState st, long now) {
        ActivePillar pillar = st.activePillar;
        if (pillar == null) return;

        // If the player changed dimensions the pillar is in another world's coords.
        if (!world.dimension().equals(pillar.dimension)) {
            st.activePillar = null;
            // Gravity is restored only when wing flight is off, so an active flight keeps its
            // no-gravity setting.
            if (!st.wingFlying) player.setNoGravity(false);
            return;
        }
        if (st.wingFlying || st.stowed || st.hiddenInCutscene) { recallActivePillar(world, player, st, true); return; }

        // Horizontal offset from the pillar axis, kept squared so both radius tests avoid a square
        // root.
        double dx0 = player.getX() - pillar.baseX;
        double dz0 = player.getZ() - pillar.baseZ;
        double horizSq = dx0 * dx0 + dz0 * dz0;

        if (pillar.rising) {
            // Check approximate head height against a ceiling
            BlockPos head1 = BlockPos.containing(pillar.baseX, player.getY() + 2.05, pillar.baseZ);
            BlockPos head2 = BlockPos.containing(pillar.baseX, player.getY() + 2.75, pillar.baseZ);
            boolean ceilingHit = isPillarCeiling(world, head1) || isPillarCeiling(world, head2);
            // While rising, drifting more than 2.2 blocks off the axis (horizSq above 4.84) or
            // touching solid blocks at about head height ends growth early.
            if (ceilingHit || horizSq > 2.2D * 2.2D) { stopSkyPillar(world, player, st, now); return; }

            // Height grows 0.54 per tick; e.g. a height of 1.9 becomes 2.44, so targetBlocks is 3
            // and one more block is moved from the reserve.
            double nextHeight = Math.min(pillar.maxBlocks, pillar.height + BlockDominionRules.PILLAR_RISE_SPEED);
            int targetBlocks = Mth.ceil(nextHeight);
            boolean outOfReserve = false;
            while (pillar.blocks.size() < targetBlocks) {
                if (st.reserve.isEmpty()) { outOfReserve = true; break; }
                pillar.blocks.add(st.reserve.remove(st.reserve.size() - 1));
                // Sound and particles fire on every third block placed. Pitch climbs 0.012 per
                // block up to 1.31; at 30 blocks it is 0.76 + 0.36 = 1.12.
                if (pillar.blocks.size() % 3 == 0) {
                    float pitch = 0.76F + Math.min(0.55F, pillar.blocks.size() * 0.012F);
                    world.playSound(null, pillar.baseX, pillar.baseY + pillar.height, pillar.baseZ,
                            SoundEvents.DEEPSLATE_PLACE, SoundSource.PLAYERS, 0.58F, pitch);
                    world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, pillar.blocks.get(pillar.blocks.size() - 1)),
                            pillar.baseX, pillar.baseY + pillar.height, pillar.baseZ, 5, 0.45D, 0.15D, 0.45D, 0.08D);
                }
            }
            // The conjuredReserve flag is cleared whenever the reserve is drained, both here and
            // when a cage is cast.
            if (st.reserve.isEmpty()) st.conjuredReserve = false;
            // Capping at the placed block count means that running out of reserve leaves the
            // height level with the last real block.
            pillar.height = Math.min(nextHeight, pillar.blocks.size());
            double targetY = pillar.baseY + pillar.height;

            // Pull toward pillar XZ while rising
            double pullX = (pillar.baseX - player.getX()) * 0.22D;
            double pullZ = (pillar.baseZ - player.getZ()) * 0.22D;
            player.setNoGravity(true);
            if (player.isFallFlying()) player.stopFallFlying();
            player.fallDistance = 0.0F;
            // The vertical speed matches the 0.54 growth step, so the player rises with the top
            // while the XZ pull recentres them.
            player.setDeltaMovement(pullX, BlockDominionRules.PILLAR_RISE_SPEED, pullZ);
            // Syncs only on every third tick to limit packets while rising.
            if (now % 3L == 0L) sync(player, st, BlockDominionRules.EVENT_SYNC, pillar.baseX, targetY, pillar.baseZ, pillar.blocks.size());
            // The small tolerance absorbs floating-point drift from repeated 0.54 steps before
            // comparing with maxBlocks.
            if (outOfReserve || pillar.height >= pillar.maxBlocks - 0.0001D) stopSkyPillar(world, player, st, now);
            return;
        }

        // Player counts as on top while within a 1.25 block horizontal radius.
        double topY = pillar.baseY + pillar.height;
        // The vertical window runs from 1.15 below the top to 0.65 above it, so a short hop or a
        // slight sink still counts.
        boolean onTop = horizSq <= 1.5625D
                && player.getY() >= topY - 1.15D
                && player.getY() <= topY + 0.65D;
        if (onTop) {
            pillar.awayTicks = 0;
            player.fallDistance = 0.0F;
            // Only at or just above the surface is the player held up. Higher up, gravity returns
            // so jumps arc normally and land back in this branch.
            if (player.getY() <= topY + 0.08D) {
                player.setNoGravity(true);
                if (player.isFallFlying()) player.stopFallFlying();
                player.setOnGround(true);
                Vec3 cur = player.getDeltaMovement();
                // When sunk more than 0.04 below the top, the player is lifted at 0.7 times the
                // gap, capped at 0.32; e.g. 0.2 below gives 0.14. Otherwise downward speed is
                // clipped to zero.
                double vy = player.getY() < topY - 0.04D ? Math.min(0.32D, (topY - player.getY()) * 0.7D)
                        : Math.max(0.0D, cur.y);
                // Hit push while standing on the pillar: blend toward pillar center so hits
                // do not knock the caster off.
                if (player.hurtTime > 0) {
                    double pullX = (pillar.baseX - player.getX()) * 0.25D;
                    double pullZ = (pillar.baseZ - player.getZ()) * 0.25D;
                    player.setDeltaMovement(cur.x * 0.15D + pullX, vy, cur.z * 0.15D + pullZ);
                    player.syncVelocity = true;
                } else {
                    player.setDeltaMovement(cur.x, vy, cur.z);
                }
            } else {
                player.setNoGravity(false);
            }
        } else {
            player.setNoGravity(false);
            pillar.awayTicks++;
            // Ten consecutive ticks off the top recall the pillar. Any tick back on top resets the
            // count.
            if (pillar.awayTicks >= 10) { recallActivePillar(world, player, st, true); return; }
        }
    }

    /**
     * Unloaded or out-of-bounds positions, air, fluids and blocks without collision never count as
     * a ceiling, so rising only stops on solid blocks.
     */
    private static boolean isPillarCeiling(ServerLevel world, BlockPos pos) {
        if (!world.isInWorldBounds(pos) || !world.hasChunkAt(pos)) return false;
        BlockState bs = world.getBlockState(pos);
        return !bs.isAir() && bs.getFluidState().isEmpty() && !bs.getCollisionShape(world, pos).isEmpty();
    }

    /**
     * Returns true only when a cage is created or an existing one impales. A second call on an
     * already caged target impales it once the cage is at least 8 ticks old, is not yet impaled
     * and is in this dimension; any other repeat on that target returns false.
     */
    public static boolean triggerMonolithCage(ServerPlayer player, int targetEntityId) {
        if (player == null || !player.isAlive() || player.isSpectator()) return false;
        PlayerState st = STATES.get(player.getUUID());
        if (st == null || st.mode != BlockDominionRules.Mode.MANUAL || st.stowed || st.hiddenInCutscene) return false;
        ServerLevel world = player.level();
        long now = world.getGameTime();

        for (ActiveCage existingCage : st.activeCages) {
            if (existingCage.targetId == targetEntityId) {
                if (!existingCage.impaled && now - existingCage.startTick >= 8L
                        && world.dimension().equals(existingCage.dimension)) {
                    Entity existing = world.getEntity(targetEntityId);
                    if (existing instanceof LivingEntity cagedTarget && cagedTarget.isAlive()) {
                        executeCageImpale(world, player, st, existingCage, cagedTarget, now);
                        return true;
                    }
                }
                return false;
            }
        }
        // At most three cages at once, with at least six game ticks between new cages.
        if (st.activeCages.size() >= BlockDominionRules.CAGE_MAX_ACTIVE) return false;
        if (now - st.lastCageTick < BlockDominionRules.CAGE_COOLDOWN_TICKS) return false;

        int cost = BlockDominionRules.CAGE_BLOCK_COST;
        // A cage costs eight blocks, taken from the end of the reserve, and the call fails before
        // touching anything when fewer remain.
        if (st.reserve.size() < cost) return false;
        Entity raw = world.getEntity(targetEntityId);
        if (!(raw instanceof LivingEntity target) || !target.isAlive()
                || SpellDamage.isCaster(target, player) || !SpellDamage.affects(target, player)) return false;
        // 484 is 22 squared, so targets must be within 22 blocks.
        if (target.distanceToSqr(player) > BlockDominionRules.CAGE_RANGE * BlockDominionRules.CAGE_RANGE) return false;

        List<BlockState> cageBlocks = new ArrayList<>(cost);
        for (int i = 0; i < cost; i++) cageBlocks.add(st.reserve.remove(st.reserve.size() - 1));
        if (st.reserve.isEmpty()) st.conjuredReserve = false;
        // A caged player loses wing flight so the cage's gravity lock is not overridden by it.
        if (target instanceof ServerPlayer spTarget && BlockDominionManager.isWingFlying(spTarget)) {
            BlockDominionManager.setWingFlight(spTarget, false);
        }
        // Lift the anchor by about half the entity height
        double liftY = Math.max(1.45D, target.getBbHeight() * 0.55D + 0.45D);
        Vec3 anchor = target.position().add(0.0D, liftY, 0.0D);
        st.activeCages.add(new ActiveCage(target.getId(), cageBlocks, anchor, now, now + BlockDominionRules.CAGE_DURATION_TICKS, world.dimension()));
        st.lastCageTick = now;
        // Gravity stays off until releaseCage, or until an impale kills the target.
        target.setNoGravity(true);
        target.setDeltaMovement(0.0D, 0.34D, 0.0D);
        target.syncVelocity = true;
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, anchor.x, anchor.y, anchor.z, 1.04F, 6));
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, anchor.x, anchor.y, anchor.z, 0.14F, 5));
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, cageBlocks.get(0)), anchor.x, anchor.y, anchor.z, 24,
                0.65D, 0.85D, 0.65D, 0.14D);
        sync(player, st, BlockDominionRules.EVENT_CAGE_START, anchor.x, anchor.y, anchor.z, target.getId());
        return true;
    }

    /**
     * Damages the caged target and shocks bystanders, then shortens the cage's life: 14 more ticks
     * if the target died, 22 if it survived, never extending the original endTick.
     */
    private static void executeCageImpale(ServerLevel world, ServerPlayer player, PlayerState st, ActiveCage cage,
                                            LivingEntity target, long now) {
        // The impaled flag makes a repeated call a no-op, so damage lands once per cage.
        if (cage == null || cage.impaled) return;
        cage.impaled = true;
        cage.impaleTick = now;
        Vec3 hitPos = target.position().add(0.0D, target.getBbHeight() * 0.52D, 0.0D);
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // Base damage scaled by 2.75 and the global multiplier, plus a 1.5× bonus against mobs.
        float dmg = cfg.blockDominionDamage * 2.75F * cfg.damageMultiplier
                * (target instanceof Mob ? 1.50F : 1.0F);
        // The previous value is saved and restored in finally, so a nested cast on the same thread
        // gets back the outer caster, or an empty slot, even if a hurt call throws.
        UUID previousSelf = SELF_DAMAGE_CASTER.get();
        SELF_DAMAGE_CASTER.set(player.getUUID());
        try {
            if (SpellDamage.affects(target, player)) {
                SpellDamage.hurt(target, world.damageSources().fallingBlock(player), dmg);
                // Finish off weakened mobs with at most 120 max health
                if (target.isAlive() && target instanceof Mob && target.getMaxHealth() <= 120.0F
                        && target.getHealth() <= target.getMaxHealth() * 0.22F) {
                    SpellDamage.hurt(target, world.damageSources().fallingBlock(player), target.getHealth() + 4.0F);
                }
            }

            double shockR = 4.2D;
            AABB shockBox = new AABB(hitPos, hitPos).inflate(shockR);
            for (LivingEntity nearby : world.getEntitiesOfClass(LivingEntity.class, shockBox,
                    e -> e.isAlive() && e != target && !SpellDamage.isCaster(e, player))) {
                double d = nearby.position().distanceTo(hitPos);
                if (d <= shockR && SpellDamage.affects(nearby, player)) {
                    // Falloff is linear with distance but floored at 0.35; at 2.1 blocks it is
                    // 0.5, and at 3.5 blocks the 0.17 result is raised to 0.35.
                    double falloff = Math.max(0.35D, 1.0D - d / shockR);
                    SpellDamage.hurt(nearby, world.damageSources().fallingBlock(player),
                            (float) (dmg * 0.42D * falloff));
                    Vec3 out = nearby.position().subtract(hitPos);
                    // A bystander exactly at the hit point gets a fixed +X push instead of
                    // normalizing a zero vector.
                    Vec3 dir = out.lengthSqr() > 1.0E-4D ? out.normalize() : new Vec3(1.0D, 0.0D, 0.0D);
                    nearby.setDeltaMovement(nearby.getDeltaMovement().add(dir.scale(0.85D * falloff))
                            .add(0.0D, 0.32D, 0.0D));
                    nearby.syncVelocity = true;
                }
            }
        } finally {
            if (previousSelf == null) SELF_DAMAGE_CASTER.remove();
            else SELF_DAMAGE_CASTER.set(previousSelf);
        }

        // isDeadOrDying also catches a target whose health hit zero while it is still flagged
        // alive.
        boolean killed = !target.isAlive() || target.isDeadOrDying();
        cage.victimKilled = killed;
        if (killed) {
            // A killed target gets gravity back and a downward nudge so the body falls out of the
            // cage.
            target.setNoGravity(false);
            target.setDeltaMovement(0.0D, -0.4D, 0.0D);
            target.syncVelocity = true;
            cage.endTick = Math.min(cage.endTick, now + 14L);
        } else {
            target.setDeltaMovement(Vec3.ZERO);
            target.syncVelocity = true;
            cage.endTick = Math.min(cage.endTick, now + 22L);
        }

        // An empty block list falls back to deepslate for the particle material.
        BlockState spearMat = cage.blocks.isEmpty() ? Blocks.DEEPSLATE.defaultBlockState() : cage.blocks.get(0);
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, spearMat), hitPos.x, hitPos.y, hitPos.z, 46,
                0.85D, 0.85D, 0.85D, 0.32D);
        world.sendParticles(ParticleTypes.CRIT, hitPos.x, hitPos.y, hitPos.z, 32, 0.65D, 0.65D, 0.65D, 0.28D);
        world.sendParticles(ParticleTypes.SWEEP_ATTACK, hitPos.x, hitPos.y, hitPos.z, 4, 0.55D, 0.55D, 0.55D, 0.0D);
        Services.NETWORK.sendToNearby(world, hitPos, 96.0D, new CannonPressurePayload(hitPos,
                new Vec3(0.0D, -1.0D, 0.0D), 2, new Vec3(0.0D, 1.0D, 0.0D)));
        world.playSound(null, hitPos.x, hitPos.y, hitPos.z, SoundEvents.TRIDENT_HIT, SoundSource.PLAYERS, 1.25F, 0.72F);
        world.playSound(null, hitPos.x, hitPos.y, hitPos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                0.68F, 0.82F);
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, hitPos.x, hitPos.y, hitPos.z, 1.09F, 9));
        Services.NETWORK.sendToNearby(world, hitPos, 32.0D, new CinematicFxPayload(0, hitPos.x, hitPos.y, hitPos.z, 0.58F, 12));

        // The entity id is shifted left one bit with the kill flag in bit 0; e.g. id 37, killed,
        // packs to 75.
        int packed = (target.getId() << 1) | (killed ? 1 : 0);
        sync(player, st, BlockDominionRules.EVENT_CAGE_IMPALE, hitPos.x, hitPos.y, hitPos.z, packed);
    }

    /**
     * Removes the cage from the caster's list before clearing gravity. When the caster is in
     * another dimension the target is not looked up, and its gravity is left as it was.
     */
    private static void releaseCage(ServerPlayer player, PlayerState st, ActiveCage cage, boolean broadcast) {
        if (cage == null) return;
        st.activeCages.remove(cage);
        ServerLevel world = player.level();
        // Only clear NoGravity if we are still in the cage's dimension
        if (world.dimension().equals(cage.dimension)) {
            Entity raw = world.getEntity(cage.targetId);
            if (raw instanceof LivingEntity target) {
                target.setNoGravity(false);
                target.fallDistance = 0.0F;
            }
        }
        // The client is told about the release only when broadcast is set.
        if (broadcast) sync(player, st, BlockDominionRules.EVENT_CAGE_END, cage.anchor.x, cage.anchor.y, cage.anchor.z, cage.targetId);
    }

    private static void releaseAllCages(ServerPlayer player, PlayerState st, boolean broadcast) {
        if (st.activeCages.isEmpty()) return;
        // Iterates over a copy because releaseCage removes each cage from st.activeCages, which
        // would otherwise break the loop.
        for (ActiveCage cage : new ArrayList<>(st.activeCages)) releaseCage(player, st, cage, broadcast);
    }

    /*
     * Keeps a per-player reserve of block states for the Block Dominion skill and moves blocks between
     * the world and that reserve. Blocks enter through single pickups or an area surge, and leave as
     * rapid manual shots or as a charged volley. A volley is laid out as queued shots with delays.
     * When terrain may not be modified, the reserve is filled with copied or conjured states and the
     * world is left untouched. Every entry point reads and writes the same PlayerState, and most of
     * them end with a sync call so clients see the new reserve and mode. The right-click flow needs
     * its calls in order: beginRightClick, then useTick on each tick of use, then releaseRightClick.
     */
    /**
     * Server-side handling of skill 9 — Block Dominion: the block reserve, pickups, surges and volleys.
     */

    /**
     * Fills the reserve from blocks around the player and returns how many were added. It returns
     * 0 when blocked: outside MANUAL mode, while a volley is charging or queued, during the
     * 30-tick surge cooldown, or with a full reserve.
     */
    public static int triggerEarthenSurge(ServerPlayer player) {
        if (player == null || !player.isAlive() || player.isSpectator()) return 0;
        PlayerState st = stateOf(player.getUUID());
        if (st.mode == BlockDominionRules.Mode.OFF) return 0;
        if (st.mode != BlockDominionRules.Mode.MANUAL || st.volleyCharging || !st.volleyQueue.isEmpty()) return 0;
        ServerLevel world = player.level();
        long now = world.getGameTime();
        if (now - st.lastSurgeTick < BlockDominionRules.SURGE_COOLDOWN_TICKS) return 0;
        int capacity = BlockDominionRules.clampCapacity(SyneNorConfig.SERVER.blockDominionCapacity);
        int room = capacity - st.reserve.size();
        if (room <= 0) return 0;
        // At most 24 per surge. For example, with a capacity of 32 and 20 blocks held, room is 12,
        // so wanted is 12.
        int wanted = Math.min(room, BlockDominionRules.SURGE_MAX_BLOCKS);
        BlockPos feet = player.blockPosition();
        BlockPos under1 = feet.below();
        BlockPos under2 = under1.below();
        // Wing flight counts as airborne even if onGround is true. Airborne players may lift the
        // blocks right under them.
        boolean airborne = st.wingFlying || !player.onGround();
        int r = BlockDominionRules.SURGE_RADIUS;
        int minY = Math.max(world.getMinY(), feet.getY() - 6);
        int maxY = Math.min(world.getMaxY() + 1 - 1, feet.getY() + 6);

        if (!canModifyTerrain()) {
            List<BlockState> sampledPalette = new ArrayList<>();
            for (int dx = -r; dx <= r && sampledPalette.size() < wanted; dx += 2) for (int dz = -r; dz <= r && sampledPalette.size() < wanted; dz += 2) {
                // Only every second column is sampled, within a circle of radius 8. The column at
                // dx=6, dz=6 has 72 > 64, so it is skipped.
                if (dx * dx + dz * dz > r * r) continue; int bx = feet.getX() + dx, bz = feet.getZ() + dz;
                if (!world.getChunkSource().hasChunk(bx >> 4, bz >> 4)) continue;
                // Takes the highest exposed copyable block in each column, then moves on to the
                // next column.
                for (int y = maxY; y >= minY && sampledPalette.size() < wanted; y--) { BlockPos pos = new BlockPos(bx, y, bz); if (!isCopyableVisualBlock(world, pos) || !isExposedBlock(world, pos)) continue; sampledPalette.add(world.getBlockState(pos)); break; }
            }
            BlockState lastState = Blocks.STONE.defaultBlockState();
            for (int i = 0; i < wanted; i++) {
                // Cycles through the sampled states to fill all wanted slots. If nothing was
                // sampled, palette blocks are conjured instead, so this branch always adds exactly
                // wanted entries.
                BlockState bs = sampledPalette.isEmpty() ? conjurePaletteBlock(world, feet.below(), st.reserve.size() + i) : sampledPalette.get(i % sampledPalette.size()); st.reserve.add(bs); lastState = bs;
                if (i % 2 == 0) {
                    double ang = Math.PI * 2.0 * i / Math.max(1, wanted), rad = 2.0 + (i % 4) * 0.85; world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, bs), player.getX()+Math.cos(ang)*rad, player.getY()+0.4, player.getZ()+Math.sin(ang)*rad, 5, 0.25,0.25,0.25, 0.14);
                }
            }
            // conjuredReserve marks that the reserve holds copies and not blocks taken from the
            // world.
            st.conjuredReserve = true; st.lastSurgeTick = now;
            SyneNorAdvancements.award(player, "use_9");
            Services.NETWORK.sendToNearby(world, player.position(), 24.0, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.48F, 11));
            Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, player.getX(), player.getY(), player.getZ(), 1.07F, 8));
            sync(player, st, BlockDominionRules.EVENT_SURGE, player.getX(), player.getY(), player.getZ(), Block.getId(lastState));
            return wanted;
        }
        List<BlockPos> candidates = new ArrayList<>();
        double maxDistSq = (r + 1.5) * (r + 1.5);
        // Scans every column within a horizontal radius of 8. Each column gives at most 3
        // candidates, found from the top down.
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            int h2 = dx * dx + dz * dz;
            if (h2 > r * r) continue;
            int bx = feet.getX() + dx, bz = feet.getZ() + dz;
            if (!world.getChunkSource().hasChunk(bx >> 4, bz >> 4)) continue;
            // On the ground, the blocks close under the player's feet are left in place.
            int colFound = 0;
            for (int y = maxY; y >= minY && colFound < 3; y--) {
                // h2 < 4 covers the 3x3 columns around the feet, where dx and dz are each in
                // -1..1, at or below foot level. The column at dx=2 has h2 = 4 and is still
                // scanned.
                if (!airborne && h2 < 4 && y <= feet.getY()) continue;
                BlockPos pos = new BlockPos(bx, y, bz);
                // The two blocks directly below the feet are never lifted, even when airborne.
                if (pos.equals(under1) || pos.equals(under2)) continue;
                // A 3D distance check: candidates must lie within 9.5 blocks of the feet, a
                // squared distance of 90.25.
                if (pos.distSqr(feet) > maxDistSq) continue;
                if (!canPickUpWorldBlock(world, pos) || !isExposedBlock(world, pos)) continue;
                candidates.add(pos); colFound++;
            }
        }
        if (candidates.isEmpty()) return 0;
        // Nearest first, so the blocks closest to the player are lifted before distant ones.
        candidates.sort(Comparator.comparingDouble(p -> p.distSqr(feet)));

        int lifted = 0;
        BlockState lastState = Blocks.STONE.defaultBlockState();
        for (BlockPos pos : candidates) {
            if (lifted >= wanted) break;
            BlockState state = world.getBlockState(pos);
            // Removes the block without item drops, because its state goes into the reserve. A
            // failed setBlock skips the block and leaves lifted unchanged.
            if (!world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS)) continue;
            st.reserve.add(state);
            lastState = state;
            lifted++;
            // Particles fire on every second lifted block only.
            if (lifted % 2 == 0) world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.25, 0.25, 0.25, 0.14);
        }
        // When nothing was lifted, the cooldown is not started and no effects are sent.
        if (lifted == 0) return 0;
        st.lastSurgeTick = now;
        SyneNorAdvancements.award(player, "use_9");
        Services.NETWORK.sendToNearby(world, player.position(), 24.0, new CinematicFxPayload(
            0, player.getX(), player.getY(), player.getZ(), 0.48F, 11));
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(
            1, player.getX(), player.getY(), player.getZ(), 1.07F, 8));
        sync(player, st, BlockDominionRules.EVENT_SURGE, player.getX(), player.getY(), player.getZ(), Block.getId(lastState));
        return lifted;
    }

    /** Cycles the mode; leaving manual mode drops the reserve. */
    public static void cycleMode(ServerPlayer player) {
        ServerLevel world = player.level();
        PlayerState st = stateOf(player.getUUID());
        BlockDominionRules.Mode previous = st.mode;
        BlockDominionRules.Mode next = previous.next();
        // Switching to OFF is always allowed. Switching to any other mode does nothing while skill
        // 9 is disabled in the config.
        if (next != BlockDominionRules.Mode.OFF && SyneNorConfig.SERVER.skillDisabled(SyneNorItem.MODE_BLOCK_DOMINION)) return;
        // Active volleys, flight, cages, pillars and movement flags are torn down before the mode
        // changes, so none of them carries over into the new mode.
        cancelVolleyInternal(player, st, false);
        stopWingFlightInternal(player, st, false);
        releaseAllCages(player, st, true);
        recallActivePillar(world, player, st, true);
        st.airStairsActive = false; st.liquidStrideActive = false;
        st.sovereignPerchActive = false; st.hoverIdleTicks = 0; st.rapidFiring = false;
        st.volleyQueue.clear(); st.recall = null;
        // The reserve is dropped only when leaving MANUAL. A move between other modes keeps it.
        if (previous == BlockDominionRules.Mode.MANUAL && next != BlockDominionRules.Mode.MANUAL) dropReserveSpiral(player, st, false);
        st.mode = next;
        st.stowed = !holdsBlockDominion(player);
        st.hiddenInCutscene = inCutscene(player);
        if (next == BlockDominionRules.Mode.MANUAL) SyneNorAdvancements.award(player, "use_9");
        else world.playSound(null, player.getX(), player.getY(), player.getZ(),
            UNFOLD_SFX, SoundSource.PLAYERS, 0.58F, 0.68F);
        // Event 5 on entering MANUAL, otherwise 0.
        sync(player, st, next == BlockDominionRules.Mode.MANUAL ? BlockDominionRules.EVENT_UNFOLD : BlockDominionRules.EVENT_SYNC,
            player.getX(), player.getY() + 1.2, player.getZ(), 0);
    }

    /**
     * Checks that the position is in bounds and its chunk is loaded before reading the state. The
     * block's properties are then passed to BlockDominionRules.canPickUp, which decides.
     */
    private static boolean canPickUpWorldBlock(ServerLevel world, BlockPos pos) {
        if (!world.isInWorldBounds(pos) || !world.hasChunkAt(pos)) return false;
        BlockState state = world.getBlockState(pos);
        return BlockDominionRules.canPickUp(
            state.isAir(), !state.getFluidState().isEmpty(), state.hasBlockEntity(),
            state.getDestroySpeed(world, pos), SpatialDisplacementManager.isPositionDisplaced(world.dimension(), pos),
            state.is(Blocks.BEDROCK) || state.is(Blocks.BARRIER) || state.is(Blocks.DRAGON_EGG)
                || state.is(Blocks.END_PORTAL) || state.is(Blocks.END_PORTAL_FRAME)
                || state.is(Blocks.NETHER_PORTAL),
            state.isCollisionShapeFullBlock(world, pos),
            SyneNorConfig.SERVER.blockDominionAllowUnbreakable);
    }

    /**
     * Lifts the targeted block into the reserve. When terrain may not be modified, a copy of the
     * block (or a conjured palette block) is added instead. Holding the pickup also takes up to two
     * neighbouring blocks.
     */
    public static boolean tryPickUpBlock(ServerPlayer player, BlockPos pos) {
        PlayerState st = stateOf(player.getUUID());
        if (st.mode == BlockDominionRules.Mode.OFF) return false;
        if (st.mode != BlockDominionRules.Mode.MANUAL) return false;
        // No pickups while a volley is charging or queued.
        if (st.volleyCharging || !st.volleyQueue.isEmpty()) return false;
        int capacity = BlockDominionRules.clampCapacity(SyneNorConfig.SERVER.blockDominionCapacity);
        if (st.reserve.size() >= capacity) return false;
        ServerLevel world = player.level();
        // The target must lie within 7.5 blocks of the eyes, a squared distance of 56.25.
        if (pos == null || player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > PICKUP_REACH * PICKUP_REACH) return false;
        long now = world.getGameTime();
        // A pickup within 6 ticks of the last one counts as a held pickup and may take extra
        // blocks.
        boolean continuousHold = now - st.lastPickupTick <= 6L;

        if (!canModifyTerrain()) {
            if (!world.isInWorldBounds(pos) || !world.hasChunkAt(pos)) return false;
            BlockState clicked = world.getBlockState(pos);
            if (clicked.isAir()) return false;
            BlockState state = isCopyableVisualBlock(world, pos)
                ? clicked : conjurePaletteBlock(world, pos, st.reserve.size());
            st.reserve.add(state); st.conjuredReserve = true; st.lastPickupTick = now;
            if (continuousHold && st.reserve.size() < capacity) {
                int extra = 0;
                // In this branch neighbours are not range-checked; they only need to be copyable.
                for (BlockPos nb : new BlockPos[]{pos.north(), pos.south(), pos.east(), pos.west(), pos.above(), pos.north().east(), pos.south().west(), pos.below()}) {
                    if (extra >= 2 || st.reserve.size() >= capacity) break;
                    if (!isCopyableVisualBlock(world, nb)) continue; BlockState ns = world.getBlockState(nb);
                    st.reserve.add(ns); extra++;
                    world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ns), nb.getX()+0.5, nb.getY()+0.5, nb.getZ()+0.5, 5, 0.2,0.2,0.2, 0.1);
                }
                // Pads with copies of the clicked state, so a held pickup adds up to two extras
                // whenever capacity allows.
                while (extra < 2 && st.reserve.size() < capacity) { st.reserve.add(state); extra++; }
            }
            SyneNorAdvancements.award(player, "use_9");
            double cx = pos.getX()+0.5, cy = pos.getY()+0.5, cz = pos.getZ()+0.5;
            world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), cx,cy,cz, 10, 0.25,0.25,0.25, 0.12);
            sync(player, st, BlockDominionRules.EVENT_PICKUP, cx, cy, cz, Block.getId(state)); return true;
        }
        if (!canPickUpWorldBlock(world, pos)) return false;
        BlockState state = world.getBlockState(pos);
        // When the removal fails, the pickup fails and nothing is added.
        if (!world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS)) return false;
        st.reserve.add(state); st.lastPickupTick = now;
        int extra = 0;
        // A held pickup also lifts up to two neighbouring blocks within reach.
        if (continuousHold && st.reserve.size() < capacity)
            for (BlockPos nb : new BlockPos[]{pos.north(), pos.south(), pos.east(), pos.west(), pos.above(),
                pos.north().east(), pos.south().west(), pos.below()}) {
                if (extra >= 2 || st.reserve.size() >= capacity) break;
                // Neighbours may be a little farther than the target, up to 8.5 blocks (72.25
                // squared).
                if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(nb)) > 72.25) continue;
                if (!canPickUpWorldBlock(world, nb)) continue;
                BlockState ns = world.getBlockState(nb);
                if (!world.setBlock(nb, Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS)) continue;
                st.reserve.add(ns); extra++;
                world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ns),
                    nb.getX() + 0.5, nb.getY() + 0.5, nb.getZ() + 0.5, 6, 0.2, 0.2, 0.2, 0.1);
            }
        SyneNorAdvancements.award(player, "use_9");
        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.5, cz = pos.getZ() + 0.5;
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
            cx, cy, cz, 12, 0.25, 0.25, 0.25, 0.12);
        sync(player, st, BlockDominionRules.EVENT_PICKUP, cx, cy, cz, Block.getId(state));
        return true;
    }

    /**
     * Starts a right-click and returns true only when the caller should keep the use going. AUTO
     * mode fires one shot, and an empty reserve triggers a surge; both return false.
     */
    public static boolean beginRightClick(ServerPlayer player) {
        PlayerState st = stateOf(player.getUUID());
        if (st.mode == BlockDominionRules.Mode.OFF) return false;
        if (st.mode == BlockDominionRules.Mode.AUTO) { fireAutoSingle(player, st); return false; }
        if (st.reserve.isEmpty()) { triggerEarthenSurge(player); return false; }
        if (player.isShiftKeyDown()) {
            // Shift starts charging a volley, but only once the skill 9 cooldown is ready.
            if (!SkillCooldowns.ready(player, SyneNorItem.MODE_BLOCK_DOMINION)) return false;
            st.volleyCharging = true; st.volleyChargeTicks = 0; st.volleyAerial = st.wingFlying;
            st.rapidFiring = false;
            sync(player, st, BlockDominionRules.EVENT_SYNC, player.getX(), player.getY()+1.2, player.getZ(), 0);
            return true;
        }
        st.volleyCharging = false; st.rapidFiring = true;
        // Rapid fire shoots once at once. nextRapidFireTick is then set to rapidFireInterval(1),
        // which useTick compares against the use-tick count that starts at 0.
        st.rapidShotsFired = 0; fireManualShot(player, st, 0);
        st.rapidShotsFired = 1; st.nextRapidFireTick = BlockDominionRules.rapidFireInterval(1);
        // Returns false if that first shot emptied the reserve.
        return !st.reserve.isEmpty();
    }

    /**
     * Runs on each tick of an item use. It either advances a volley charge or fires rapid shots;
     * outside MANUAL mode it stops the use.
     */
    public static void useTick(ServerPlayer player, int usedTicks) {
        PlayerState st = STATES.get(player.getUUID());
        if (st == null || st.mode != BlockDominionRules.Mode.MANUAL) { player.stopUsingItem(); return; }
        if (st.volleyCharging) {
            if (st.reserve.isEmpty()) { cancelVolleyInternal(player, st, true); player.stopUsingItem(); return; }
            st.volleyChargeTicks = usedTicks;
            ServerLevel world = player.level();
            // Charge cues play at tick 4 and tick 20.
            if (usedTicks == 4) {
                world.playSound(null, player.getX(), player.getY(), player.getZ(),
                    PICKUP_SFX, SoundSource.PLAYERS, 0.55F, 1.22F);
            } else if (usedTicks == 20) {
                world.playSound(null, player.getX(), player.getY(), player.getZ(),
                    PICKUP_SFX, SoundSource.PLAYERS, 0.75F, 1.48F);
            }
            // Pulses at ticks 0, 6, 12 and 18. At tick 12 the strength is 0.08 + 0.6 * 0.14 =
            // 0.164, and it stops growing at tick 20.
            if (usedTicks % 6 == 0 && usedTicks <= 20) {
                Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(),
                    0.08F + Math.min(1F, usedTicks / 20F) * 0.14F, 6));
            }
            if (usedTicks % 2 == 0) sync(player, st, BlockDominionRules.EVENT_SYNC, player.getX(), player.getY()+1.2, player.getZ(), 0);
            return;
        }
        if (st.rapidFiring) {
            if (st.reserve.isEmpty()) { st.rapidFiring = false; player.stopUsingItem(); return; }
            // After each shot the next one is scheduled relative to the current tick, using an
            // interval based on how many shots have fired so far.
            if (usedTicks >= st.nextRapidFireTick) {
                fireManualShot(player, st, st.rapidShotsFired);
                st.rapidShotsFired++;
                st.nextRapidFireTick = usedTicks + BlockDominionRules.rapidFireInterval(st.rapidShotsFired);
            }
        }
    }

    /**
     * Ends a right-click. Rapid fire just stops with one sync, while a charging volley is turned
     * into queued shots.
     */
    public static void releaseRightClick(ServerPlayer player) {
        PlayerState st = STATES.get(player.getUUID());
        if (st == null) return;
        boolean wasRapid = st.rapidFiring; st.rapidFiring = false;
        if (!st.volleyCharging) {
            if (wasRapid) sync(player, st, BlockDominionRules.EVENT_SYNC, player.getX(), player.getY()+1.2, player.getZ(), 0);
            return;
        }
        int charged = st.volleyChargeTicks;
        // The volley is aerial if it started in flight or the player is flying now.
        boolean aerial = st.volleyAerial || st.wingFlying;
        st.volleyCharging = false; st.volleyChargeTicks = 0; st.volleyAerial = false;
        // The shot count depends on the charge ticks and the reserve size. A count of 0 or less
        // releases nothing and starts no cooldown.
        int fireCount = BlockDominionRules.volleyShotCount(charged, st.reserve.size());
        if (fireCount <= 0) { sync(player, st, BlockDominionRules.EVENT_SYNC, player.getX(), player.getY()+1.2, player.getZ(), 0); return; }
        // order gives the sequence in which snapshot slots are queued. Its index i sets the delay,
        // and slot sets the position.
        int[] order = BlockDominionRules.volleyReleaseOrder(fireCount);
        // Takes the shots from the top of the reserve.
        List<BlockState> snapshot = new ArrayList<>(fireCount);
        // Pops from the end of the reserve, so snapshot[0] is the most recently added block.
        for (int i = 0; i < fireCount && !st.reserve.isEmpty(); i++) snapshot.add(st.reserve.remove(st.reserve.size() - 1));
        if (st.reserve.isEmpty()) st.conjuredReserve = false;
        st.volleyQueue.clear();
        st.volleySilenceLeft = BlockDominionRules.VOLLEY_SILENCE_TICKS;
        if (aerial) {
            // Aerial volleys are staged in rings above the player.
            for (int i = 0; i < order.length; i++) {
                // Slots are dealt round-robin into three rings. For a count of 7, ring 0 holds
                // slots 0, 3 and 6 (ringCount 3), ring 1 holds 1 and 4 (2), and ring 2 holds 2 and
                // 5 (2).
                int slot = order[i]; int ring = slot % 3, ringIdx = slot / 3;
                int ringCount = Math.max(1, (fireCount + 2 - ring) / 3);
                double ang = Math.PI * 2.0 * ringIdx / ringCount;
                double r = 2.15 + ring * 1.45;
                st.volleyQueue.add(new QueuedShot(snapshot.get(slot), Math.cos(ang)*r,
                    2.6 + ring * 0.85, Math.sin(ang)*r*0.72 + 0.55, i / 2));
            }
            // With fewer than 6 blocks left after an aerial volley, safe fall lasts 80 ticks.
            if (st.reserve.size() < BlockDominionRules.MIN_FLIGHT_BLOCKS) st.safeFallUntil = player.level().getGameTime() + 80L;
        } else {
            // Grounded volleys fan out in one or two arcs in front of the player.
            int rows = fireCount > 16 ? 2 : 1;
            for (int i = 0; i < order.length; i++) {
                int slot = order[i];
                // With two rows, even slots go to the near row and odd slots to the far row. A
                // count of 17 gives 9 and 8 columns.
                int row = rows == 2 ? slot % 2 : 0, col = rows == 2 ? slot / 2 : slot;
                int colCount = rows == 2 ? (row == 0 ? (fireCount+1)/2 : fireCount/2) : fireCount;
                // Maps the column index to u in [-1, 1] and then to an angle across the fan. A
                // lone column sits at u = 0, straight ahead.
                double u = colCount <= 1 ? 0 : (double) col / (colCount - 1) * 2 - 1;
                double theta = u * 1.2252211349000193;
                double r = row == 0 ? 2.6 : 3.4;
                st.volleyQueue.add(new QueuedShot(snapshot.get(slot), Math.sin(theta)*r,
                    Math.cos(theta)*r*0.7 + 0.35, 0.8, i / 2));
            }
        }
        // Charge fraction over 20 ticks, limited to at least 0.25. For example, 10 ticks gives
        // 0.5, and 2 ticks gives 0.25.
        float chargeFrac = Mth.clamp(charged / (float) BlockDominionRules.VOLLEY_CHARGE_TICKS, 0.25F, 1F);
        // The cooldown scales with the charge but never drops below 10 ticks. A base of 40 at half
        // charge gives 20.
        SkillCooldowns.start(player, SyneNorItem.MODE_BLOCK_DOMINION, Math.max(10, Math.round(SyneNorConfig.skillCooldownTicks(SyneNorItem.MODE_BLOCK_DOMINION, 1) * chargeFrac)));
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(
            1, player.getX(), player.getY(), player.getZ(), 1.0F + (aerial ? 0.14F : 0.1F) * chargeFrac, 10));
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(
            0, player.getX(), player.getY(), player.getZ(), (aerial ? 0.58F : 0.48F) * chargeFrac, 14));
        sync(player, st, aerial ? BlockDominionRules.EVENT_ORBITAL_BARRAGE : BlockDominionRules.EVENT_VOLLEY, player.getX(), player.getY()+1.2, player.getZ(), 0);
    }

    /*
     * Runs the server side of a block-throwing and block-parrying skill, with per-player state kept in
     * a map keyed by UUID. Shots take a block from the player's reserve, from nearby terrain, or from
     * conjurePaletteBlock, and launchProjectile spawns a DominionBlockProjectileEntity for it. When
     * that entity lands it calls onProjectileImpact, which deals direct and splash damage, may carve a
     * crater and sends effects. tryAbsorbDamage sits in the player's damage path: after
     * BlockDominionRules.decideAbsorb picks a result, it spends a block to cancel the hit, lets part
     * of the hit through, or fires back. Two thread-locals mark damage dealt from inside this class so
     * that re-entrant damage calls can tell it apart.
     */

    /**
     * Stops rapid fire and any charging volley. The volley reset is broadcast, so the sync goes
     * out with code 0.
     */
    public static void cancelCharge(ServerPlayer player) {
        PlayerState st = STATES.get(player.getUUID());
        if (st == null) return;
        st.rapidFiring = false;
        cancelVolleyInternal(player, st, true);
    }

    /**
     * Does nothing unless a volley is charging, so repeated cancels send no extra sync. When
     * broadcast is true, the reset is sent at chest height, 1.2 above the feet.
     */
    private static void cancelVolleyInternal(ServerPlayer player, PlayerState st, boolean broadcast) {
        if (!st.volleyCharging) return;
        st.volleyCharging = false;
        st.volleyChargeTicks = 0;
        if (broadcast) sync(player, st, BlockDominionRules.EVENT_SYNC, player.getX(), player.getY() + 1.2, player.getZ(), 0);
    }

    /**
     * Pops the most recent reserve block (last in, first out), so an empty reserve means no shot
     * and no sync. Clearing conjuredReserve when the last block leaves keeps that flag tied to a
     * non-empty reserve.
     */
    private static void fireManualShot(ServerPlayer player, PlayerState st, int burstIndex) {
        if (st.reserve.isEmpty()) return;
        BlockState block = st.reserve.remove(st.reserve.size() - 1);
        if (st.reserve.isEmpty()) st.conjuredReserve = false;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1f).normalize();
        // The right vector is built from world up unless the view is within about 18 degrees of
        // vertical (|y| of 0.95 or more). There the cross product would shrink toward zero, so the
        // x axis is used instead.
        Vec3 right = look.cross(Math.abs(look.y) < 0.95 ? new Vec3(0,1,0) : new Vec3(1,0,0)).normalize();
        Vec3 up = right.cross(look).normalize();
        // The block appears 1.85 ahead of the eye, 0.38 to the right and 0.20 below. Aiming at a
        // point 28 ahead of the eye makes the shot cross the line of sight near that distance
        // instead of running parallel to it at an offset.
        Vec3 spawnPos = eye.add(look.scale(1.85)).add(right.scale(0.38)).add(up.scale(-0.20));
        Vec3 aimTarget = eye.add(look.scale(28.0));
        Vec3 shotDir = aimTarget.subtract(spawnPos).normalize();
        launchProjectile(player, block, spawnPos, shotDir, false);
        // Sends 0.08 in the slot that the parry path fills with its shake amount, so a shot gives
        // only a light kick.
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.08f, 3));
        sync(player, st, BlockDominionRules.EVENT_FIRE, spawnPos.x, spawnPos.y, spawnPos.z, Block.getId(block));
    }

    /**
     * When terrain may be changed, this tears out the nearest block found within 10 by
     * findNearestAutoBlock. Otherwise it conjures one, passing the game time masked to 0..31 as
     * the index.
     */
    private static void fireAutoSingle(ServerPlayer player, PlayerState st) {
        ServerLevel world = player.level();
        BlockState block; double fx, fy, fz;
        if (!canModifyTerrain()) {
            block = conjurePaletteBlock(world, player.blockPosition().below(), (int) (world.getGameTime() & 31));
            fx = player.getX(); fy = player.getY() + 1.20; fz = player.getZ();
        } else {
            BlockPos found = findNearestAutoBlock(world, player, BlockDominionRules.AUTO_SCAN_RADIUS);
            // No candidate, or a failed removal, ends the shot with no projectile and no sync.
            if (found == null) return;
            block = world.getBlockState(found);
            // Flag 35 is 1|2|32 in the Block update flags: neighbors and clients are updated and
            // item drops are suppressed.
            if (!world.setBlock(found, Blocks.AIR.defaultBlockState(), 35)) return;
            fx = found.getX() + 0.5; fy = found.getY() + 0.5; fz = found.getZ() + 0.5;
            world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block), fx, fy, fz, 10, 0.20, 0.20, 0.20, 0.10);
        }
        Vec3 look = player.getViewVector(1f).normalize();
        // Unlike manual shots, this spawns straight along the view, 1.45 ahead of the eye, with no
        // side offset.
        Vec3 spawnPos = player.getEyePosition().add(look.scale(1.45));
        launchProjectile(player, block, spawnPos, look, false);
        sync(player, st, BlockDominionRules.EVENT_FIRE, spawnPos.x, spawnPos.y, spawnPos.z, Block.getId(block));
    }

    /**
     * Direction is normalized here, so callers may pass any non-zero vector. Speed is read from
     * config on each call. The volley flag goes to the entity, and onProjectileImpact later reads
     * it back through isVolley.
     */
    private static void launchProjectile(ServerPlayer player, BlockState state, Vec3 origin, Vec3 direction, boolean volley) {
        double speed = SyneNorConfig.SERVER.blockDominionProjectileSpeed;
        DominionBlockProjectileEntity proj = new DominionBlockProjectileEntity(player.level(), player, state, volley);
        proj.setPos(origin.x, origin.y, origin.z);
        proj.setDeltaMovement(direction.normalize().scale(speed));
        player.level().addFreshEntity(proj);
    }

    /**
     * Returns true when this method handled the hit: free invulnerability, a clean parry, or a
     * broken parry that re-applied the leftover itself. Returns false on the early checks, on a
     * NONE decision, or when an auto block cannot be removed.
     */
    public static boolean tryAbsorbDamage(ServerPlayer player, DamageSource source, float amount) {
        if (player == null || amount <= 0.0f || !player.isAlive()) return false;
        if (player.getUUID().equals(SHIELD_BREAK_BYPASS.get())) return false;
        // Dispatch rules live on BlockDominionRules.
        boolean bypasses = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        boolean effectImmune = (source.is(DamageTypeTags.IS_FIRE) && (player.hasEffect(MobEffects.FIRE_RESISTANCE) || player.fireImmune()))
                || (source.is(DamageTypeTags.IS_DROWNING) && player.hasEffect(MobEffects.WATER_BREATHING))
                || (source.is(DamageTypeTags.IS_FALL) && player.hasEffect(MobEffects.SLOW_FALLING))
                || (source.is(DamageTypeTags.IS_FREEZING) && !player.canFreeze());
        boolean alreadyInvuln = player.isCreative() || player.isSpectator() || player.getAbilities().invulnerable
                || isSkillInvulnerable(player) || effectImmune;
        boolean ownDamage = isSelfDamage(player)
                || source.getDirectEntity() instanceof DominionBlockProjectileEntity proj && SpellDamage.isCaster(proj.getOwner(), player);
        PlayerState st = STATES.get(player.getUUID());
        BlockDominionRules.Mode mode = st == null ? BlockDominionRules.Mode.OFF : st.mode;
        ServerLevel world = player.level();
        long now = world.getGameTime();
        // For 10 ticks after a clean parry (both ends inclusive), a hit is covered if its amount
        // is at most the larger of 8 and the amount parried. For example, after parrying 5,
        // follow-ups up to 8 are covered; after parrying 12, follow-ups up to 12 are covered.
        boolean inPostParry = st != null && st.postParryInvulnUntil >= now && amount <= Math.max(8.0f, st.postParryBlockedAmount);
        // The terrain scan runs only in AUTO mode, and only for hits that are not bypassing,
        // already negated, self-inflicted or inside the post-parry window.
        BlockPos autoPos = null;
        if (mode == BlockDominionRules.Mode.AUTO && !bypasses && !alreadyInvuln && !ownDamage && !inPostParry)
            autoPos = findNearestAutoBlock(world, player, BlockDominionRules.AUTO_SCAN_RADIUS);
        BlockDominionRules.AbsorbResult decision = BlockDominionRules.decideAbsorb(
                mode, st == null ? 0 : st.reserve.size(), autoPos != null || !canModifyTerrain(),
                bypasses, alreadyInvuln, ownDamage, inPostParry, isAutoDefenseActive(player, st));
        if (decision == BlockDominionRules.AbsorbResult.NONE) return false;
        // FREE_INVULN spends nothing. It only clears fire, fall distance or lost air, and removes
        // any incoming projectile that is not one of this skill's.
        if (decision == BlockDominionRules.AbsorbResult.FREE_INVULN) {
            mitigateStatusEffects(player, source);
            if (source.getDirectEntity() instanceof Projectile incoming && !(incoming instanceof DominionBlockProjectileEntity)) incoming.discard();
            return true;
        }
        // threatDir points from the player's chest toward the damage source: the source position
        // first, then the causing entity at half its height, else the view direction. Offsets
        // under 0.01 blocks keep the fallback so a near-zero vector is never normalized.
        Vec3 playerCenter = player.position().add(0.0, 1.15, 0.0);
        Vec3 threatDir = player.getViewVector(1f).normalize();
        if (source.getSourcePosition() != null) {
            Vec3 d = source.getSourcePosition().subtract(playerCenter);
            if (d.lengthSqr() > 1.0E-4) threatDir = d.normalize();
        } else if (source.getEntity() != null) {
            Vec3 d = source.getEntity().position().add(0.0, source.getEntity().getBbHeight() * 0.5, 0.0).subtract(playerCenter);
            if (d.lengthSqr() > 1.0E-4) threatDir = d.normalize();
        }
        BlockState parriedState; int consumedCount = 1; float bleedThrough = 0.0f;
        // Reserve parries pop from the top. For example, reserve [a,b,c,d] with a cost of 2
        // removes d and then c, and c is the block shown in the burst. A cost above the reserve
        // size is capped, and parryBleedThroughDamage gets the available count to work out the
        // leftover.
        if (decision == BlockDominionRules.AbsorbResult.CONSUME_RESERVE) {
            int available = st.reserve.size();
            int needed = BlockDominionRules.parryBlockCost(amount);
            consumedCount = Math.min(available, needed);
            bleedThrough = BlockDominionRules.parryBleedThroughDamage(amount, available);
            parriedState = st.reserve.get(st.reserve.size() - 1);
            for (int i = 0; i < consumedCount; i++) parriedState = st.reserve.remove(st.reserve.size() - 1);
            if (st.reserve.isEmpty()) st.conjuredReserve = false;
        } else if (!canModifyTerrain()) {
            parriedState = conjurePaletteBlock(world, player.blockPosition().below(), (int) (now & 31));
        } else {
            parriedState = world.getBlockState(autoPos);
            // If the auto block cannot be removed, the hit is not absorbed at all.
            if (!world.setBlock(autoPos, Blocks.AIR.defaultBlockState(), 35)) return false;
            world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, parriedState),
                    autoPos.getX() + 0.5, autoPos.getY() + 0.5, autoPos.getZ() + 0.5, 10, 0.25, 0.25, 0.25, 0.10);
        }
        if (source.getDirectEntity() instanceof Projectile incoming && !(incoming instanceof DominionBlockProjectileEntity)) incoming.discard();
        Vec3 parryPoint = playerCenter.add(threatDir.scale(1.35));
        // Effects scale with blocks spent. Block particles are 14 plus 4 per block, capped at 48,
        // so 3 blocks give 26 and 9 or more reach the cap. Crits are 6 plus 2 per block, capped at
        // 24.
        int burstParticles = Math.min(48, 14 + consumedCount * 4);
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, parriedState), parryPoint.x, parryPoint.y, parryPoint.z, burstParticles, 0.35, 0.35, 0.35, 0.20);
        world.sendParticles(ParticleTypes.CRIT, parryPoint.x, parryPoint.y, parryPoint.z, Math.min(24, 6 + consumedCount * 2), 0.25, 0.25, 0.25, 0.14);
        // A broken parry closes the post-parry window so the next hit is not waved through. It
        // plays the shield-break sound and re-applies only the leftover damage.
        if (bleedThrough > 0.0f) {
            st.postParryInvulnUntil = -1L;
            st.postParryBlockedAmount = 0.0f;
            world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.15f, 0.78f);
            Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.45f, 9));
            sync(player, st, BlockDominionRules.EVENT_PARRY, threatDir.x, threatDir.y, threatDir.z, Block.getId(parriedState));
            UUID prevBypass = SHIELD_BREAK_BYPASS.get();
            SHIELD_BREAK_BYPASS.set(player.getUUID());
            // The previous bypass value is restored rather than cleared, so an outer call for
            // another player keeps its own marker.
            try { SpellDamage.hurt(player, source, bleedThrough); } finally {
                if (prevBypass == null) SHIELD_BREAK_BYPASS.remove(); else SHIELD_BREAK_BYPASS.set(prevBypass);
            }
            return true;
        }
        // A clean parry opens the 10-tick window that the post-parry check reads near the top.
        st.postParryInvulnUntil = now + BlockDominionRules.PARRY_INVULN_TICKS;
        st.postParryBlockedAmount = amount;
        mitigateStatusEffects(player, source);
        // Only terrain-fed parries fire back. The torn-out block is launched from 1.5 along
        // threatDir at the attacker's mid-height, and only if the attacker is living, is not the
        // caster, is affected and is still alive.
        if (decision == BlockDominionRules.AbsorbResult.CONSUME_AUTO_BLOCK
                && source.getEntity() instanceof LivingEntity attacker && !SpellDamage.isCaster(attacker, player) && SpellDamage.affects(attacker, player) && attacker.isAlive()) {
            Vec3 target = attacker.position().add(0.0, attacker.getBbHeight() * 0.5, 0.0);
            Vec3 spawn = playerCenter.add(threatDir.scale(1.50));
            Vec3 dir = target.subtract(spawn);
            if (dir.lengthSqr() > 1.0E-4) launchProjectile(player, parriedState, spawn, dir.normalize(), false);
        }
        // Shake starts at 0.25 for one block, grows 0.03 per block, and caps at 0.42 from 7 blocks
        // upward.
        float shake = Math.min(0.42f, 0.22f + consumedCount * 0.03f);
        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), shake, 6));
        sync(player, st, BlockDominionRules.EVENT_PARRY, threatDir.x, threatDir.y, threatDir.z, Block.getId(parriedState));
        return true;
    }

    /**
     * Eases lingering side effects of an absorbed hit: fire is put out, fall distance is reset,
     * and drowning adds 40 air, capped at the maximum.
     */
    private static void mitigateStatusEffects(ServerPlayer player, DamageSource source) {
        if (source.is(DamageTypeTags.IS_FIRE)) player.clearFire();
        if (source.is(DamageTypeTags.IS_FALL)) player.fallDistance = 0.0D;
        if (source.is(DamageTypeTags.IS_DROWNING)) player.setAirSupply(Math.min(player.getMaxAirSupply(), player.getAirSupply() + 40));
    }

    /**
     * Runs on the server only; client-side calls return at once. The direct hit, splash damage,
     * crystal hits and knockback all run with SELF_DAMAGE_CASTER set to the owner. The crater,
     * network payload, particles and sound follow afterwards.
     */
    public static void onProjectileImpact(DominionBlockProjectileEntity projectile, HitResult hit) {
        if (!(projectile.level() instanceof ServerLevel world)) return;
        Vec3 hitPos = hit.getLocation();
        // A near-stationary projectile falls back to straight down, so the payload direction is
        // never a zero vector.
        Vec3 dir = projectile.getDeltaMovement().lengthSqr() > 1.0E-6 ? projectile.getDeltaMovement().normalize() : new Vec3(0.0, -1.0, 0.0);
        // Block hits use the face that was struck; entity hits use the reverse of the travel
        // direction.
        Vec3 surfaceNormal = hit instanceof BlockHitResult bhr
                ? Vec3.atLowerCornerOf(bhr.getDirection().getUnitVec3i()) : dir.reverse();
        Entity owner = projectile.getOwner();
        BlockState state = projectile.getBlockState();
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // For example, damage 10 with multiplier 1.5 gives a base of 15, and a Mob hit directly
        // takes 30.
        float baseDamage = cfg.blockDominionDamage * cfg.damageMultiplier;
        double blastRadius = cfg.blockDominionBlastRadius;
        double craterRadius = cfg.blockDominionCraterRadius;

        UUID previousSelf = SELF_DAMAGE_CASTER.get();
        if (owner != null) SELF_DAMAGE_CASTER.set(owner.getUUID());
        try {
            if (hit instanceof EntityHitResult ehr) {
                Entity hitEnt = ehr.getEntity();
                if (hitEnt instanceof LivingEntity victim && !SpellDamage.isCaster(victim, owner) && SpellDamage.affects(victim, owner) && projectile.markHit(victim)) {
                    float dmg = baseDamage * (victim instanceof Mob ? 2.0f : 1.0f);
                    SpellDamage.hurt(victim, world.damageSources().fallingBlock(owner), dmg);
                } else if (hitEnt instanceof EndCrystal crystal && crystal.isAlive() && projectile.markHit(crystal)) {
                    SpellDamage.hurt(crystal, world.damageSources().fallingBlock(owner), baseDamage);
                }
            }
            AABB aoe = new AABB(hitPos, hitPos).inflate(blastRadius);
            // hurtExtras gets a per-entity amount: twice the larger of 35% of base and a linear
            // falloff, or zero outside the radius. With radius 4 and base 10, an entity 1 away
            // gets 2×7.5 = 15 and one 3.5 away gets 2×3.5 = 7.
            SpellDamage.hurtExtras(world, aoe, world.damageSources().fallingBlock(owner),
                    e -> e.position().distanceTo(hitPos) <= blastRadius
                            ? 2.0 * Math.max(baseDamage * 0.35, (1.0 - e.position().distanceTo(hitPos) / blastRadius) * baseDamage) : 0.0);
            // End crystals inside the radius take the full base damage with no falloff, once
            // markHit accepts them.
            for (EndCrystal crystal : world.getEntitiesOfClass(EndCrystal.class, aoe, Entity::isAlive)) {
                if (crystal.position().distanceTo(hitPos) <= blastRadius && projectile.markHit(crystal))
                    SpellDamage.hurt(crystal, world.damageSources().fallingBlock(owner), baseDamage);
            }
            // Living splash uses the same 0.35 floor: with radius 4 and distance 3, the factor is
            // max(0.35, 0.25) = 0.35, and Mobs take double. Each accepted entity is pushed 0.95
            // outward plus 0.35 up, or 0.5 straight up when it stands on the impact point.
            for (LivingEntity entity : world.getEntitiesOfClass(LivingEntity.class, aoe, e -> e.isAlive() && !SpellDamage.isCaster(e, owner))) {
                double dist = entity.position().distanceTo(hitPos);
                if (dist <= blastRadius && SpellDamage.affects(entity, owner) && projectile.markHit(entity)) {
                    double falloff = Math.max(0.35, 1.0 - dist / blastRadius);
                    float splashDmg = (float) (baseDamage * falloff) * (entity instanceof Mob ? 2.0f : 1.0f);
                    SpellDamage.hurt(entity, world.damageSources().fallingBlock(owner), splashDmg);
                    Vec3 out = entity.position().subtract(hitPos);
                    Vec3 push = out.lengthSqr() > 1.0E-4 ? out.normalize().scale(0.95).add(0.0, 0.35, 0.0) : new Vec3(0.0, 0.5, 0.0);
                    entity.setDeltaMovement(entity.getDeltaMovement().add(push));
                    entity.syncVelocity = true;
                }
            }
        } finally {
            // Restores the outer caster instead of clearing it, so nested impacts unwind
            // correctly.
            if (previousSelf == null) SELF_DAMAGE_CASTER.remove();
            else SELF_DAMAGE_CASTER.set(previousSelf);
        }

        // Terrain is carved only when the radius exceeds 0.1, the projectile allows it, and the
        // config's terrain switch permits it.
        if (craterRadius > 0.1 && projectile.allowsTerrainDamage() && cfg.terrain(cfg.blockDominionTerrainDamage))
            carveSmallCrater(world, hitPos, craterRadius, owner);

        // Clients within 96 blocks get the pressure effect with strength 2 for volley shots and 1
        // otherwise. The sound pitch varies randomly between 0.92 and 1.08.
        Services.NETWORK.sendToNearby(world, hitPos, 96.0,
                new CannonPressurePayload(hitPos, dir, projectile.isVolley() ? 2 : 1, surfaceNormal));
        world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), hitPos.x, hitPos.y, hitPos.z, 22, 0.45, 0.45, 0.45, 0.22);
        world.sendParticles(ParticleTypes.EXPLOSION, hitPos.x, hitPos.y, hitPos.z, 1, 0.1, 0.1, 0.1, 0.0);
        world.playSound(null, hitPos.x, hitPos.y, hitPos.z, IMPACT_SFX, SoundSource.PLAYERS, projectile.isVolley() ? 1.15f : 0.92f, 0.92f + (float) (Math.random() * 0.16));
    }

    /**
     * Removes every loaded, breakable, non-air block whose offset from the containing block lies
     * within the sphere. For example, radius 2.5 scans a 7-wide cube (r = 3) and keeps offsets
     * with squared length up to 6.25, so (2,1,1) is removed but (2,2,0) stays.
     */
    private static void carveSmallCrater(ServerLevel world, Vec3 center, double radius, Entity owner) {
        int r = Mth.ceil(radius);
        double r2 = radius * radius;
        BlockPos origin = BlockPos.containing(center);
        boolean removedDisplacement = false;
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            if (dx * dx + dy * dy + dz * dz > r2) continue;
            BlockPos pos = origin.offset(dx, dy, dz);
            if (!world.isInWorldBounds(pos) || !world.hasChunkAt(pos)) continue;
            BlockState st = world.getBlockState(pos);
            // A negative destroy speed marks unbreakable blocks, and dragon eggs are kept as well.
            if (st.isAir() || st.getDestroySpeed(world, pos) < 0.0f || st.is(Blocks.DRAGON_EGG)) continue;
            // Displacement records at a carved position are dropped along with the block. The
            // persistent state is marked dirty once, after the loop, if any were removed.
            if (SpatialDisplacementManager.getActiveRecord(world.dimension(), pos) != null) {
                SpatialDisplacementManager.removeActiveRecord(world.dimension(), pos);
                removedDisplacement = true;
            }
            // Flags 2|32 update clients and suppress drops, without neighbor updates.
            world.setBlock(pos, Blocks.AIR.defaultBlockState(), 2 | 32);
        }
        if (removedDisplacement) DisplacementPersistentState.getServerState(world).setDirty();
    }

    /*
     * Runs the per-tick server logic for a player's block-dominion skill, with each player's state
     * kept in a static map keyed by UUID. Each tick it advances seismic waves, expires recall data,
     * fires queued volley shots toward the aimed point, tracks stow and cutscene changes, and drives a
     * custom wing flight with meteor-dive tiers and landing outcomes. It also holds and impales caged
     * targets, asks a planner for a formation, and syncs to the client when anything changed or a
     * heartbeat is due. The flags stateChanged and mobilityChanged build up across the tick and decide
     * the final sync event.
     */

    /**
     * Meant to run once per server tick per player. The order of steps matters because later steps
     * read flags and formation set by earlier ones.
     */
    public static void tickPlayer(ServerPlayer player) {
        PlayerState st = STATES.get(player.getUUID());
        // With no state entry there is nothing to tick; entries are only read and removed here.
        if (st == null) return;
        ServerLevel world = player.level();
        long now = world.getGameTime();
        // Waves advance before the OFF check, so they finish playing out even after the skill is
        // turned off.
        if (!st.seismicWaves.isEmpty()) tickSeismicWaves(player, st, world);
        // Recall data is dropped as soon as the rules say recall is no longer allowed for that
        // deactivation tick and death flag.
        if (st.recall != null && !BlockDominionRules.canRecall(now, st.recall.deactivatedAtTick(), st.recall.died())) st.recall = null;
        if (st.mode == BlockDominionRules.Mode.OFF && st.volleyQueue.isEmpty()) {
            // The entry is kept while recall or waves are pending, so those keep ticking even when
            // the mode is OFF.
            if (st.recall == null && st.seismicWaves.isEmpty()) STATES.remove(player.getUUID());
            return;
        }
        // Skill 9 being disabled, a disallowed dimension or a missing wand also shuts the skill
        // down; the flag passed says whether the player died.
        if (!player.isAlive() || player.isSpectator() || SyneNorConfig.SERVER.skillDisabled(SyneNorItem.MODE_BLOCK_DOMINION)
                || !SyneNorConfig.SERVER.isDimensionAllowed(world.dimension().identifier().toString()) || !SpatialPathWalker.hasSyneNor(player)) {
            deactivate(player, !player.isAlive()); return;
        }
        if (!st.volleyQueue.isEmpty()) {
            // A positive volleySilenceLeft holds back all queued shots, one tick per decrement.
            if (st.volleySilenceLeft > 0) {
                st.volleySilenceLeft--;
            } else {
                // Up to three queued shots per tick, converging on the aimed point
                Vec3 aimDir = player.getViewVector(1f).normalize();
                // The aim point is the first hit within 64 blocks; on a miss it is 48 blocks
                // straight ahead of the eyes.
                HitResult targetHit = player.pick(64.0D, 0.0F, false);
                Vec3 convergeTarget = targetHit.getType() == HitResult.Type.MISS ? player.getEyePosition().add(aimDir.scale(48.0D)) : targetHit.getLocation();
                // Near-vertical aim (|y| >= 0.95) would make a cross product with world up nearly
                // zero, so the X axis is used as the reference there instead.
                Vec3 side = aimDir.cross(Math.abs(aimDir.y) < 0.95D ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
                // camUp is perpendicular to both side and aim, giving an orthonormal frame for
                // placing shot origins.
                Vec3 camUp = side.cross(aimDir).normalize();
                Vec3 chest = player.position().add(0, 1.25, 0);
                for (int launched = 0; launched < 3 && !st.volleyQueue.isEmpty(); launched++) {
                    QueuedShot shot = st.volleyQueue.poll();
                    // Example: side 1.0, up 0.5, fwd 0 puts the origin one block to the side and
                    // half a block up from the chest point, and each shot then heads at the shared
                    // convergeTarget.
                    Vec3 origin = chest.add(side.scale(shot.sideOffset())).add(camUp.scale(shot.upOffset())).add(aimDir.scale(shot.fwdOffset()));
                    Vec3 dir = convergeTarget.subtract(origin);
                    // Falls back to the aim direction when the origin sits on the target, so
                    // normalize never sees a zero vector.
                    if (dir.lengthSqr() < 0.0001D) dir = aimDir;
                    launchProjectile(player, shot.state(), origin, dir.normalize(), true);
                }
                // One fire sound per tick's batch of shots, with pitch randomised between 1.05 and
                // 1.35.
                world.playSound(null, player.getX(), player.getY(), player.getZ(), FIRE_SFX, SoundSource.PLAYERS, 0.58F, 1.05F + (float)(Math.random() * 0.3D));
            }
        }
        boolean newStowed = !holdsBlockDominion(player);
        boolean newHidden = inCutscene(player);
        boolean stateChanged = newStowed != st.stowed || newHidden != st.hiddenInCutscene;
        boolean unfolded = st.stowed && !newStowed;
        // Both transition flags are computed from the old st.stowed before it is overwritten on
        // the next line.
        boolean stowedNow = !st.stowed && newStowed;
        st.stowed = newStowed;
        st.hiddenInCutscene = newHidden;
        // Putting the skill away cancels any volley and stops rapid fire; the sound plays only if
        // blocks are held in reserve.
        if (stowedNow) {
            cancelVolleyInternal(player, st, false);
            st.rapidFiring = false;
            if (!st.reserve.isEmpty()) world.playSound(null, player.getX(), player.getY(), player.getZ(), UNFOLD_SFX, SoundSource.PLAYERS, 0.42F, 1.32F);
        }
        // Mobility event code and its position default to 0 at chest height; landing branches
        // overwrite them and they are passed to sync at the end.
        int mobilityEvent = 0;
        int mobEventBlockId = 0;
        double mobEx = player.getX();
        double mobEy = player.getY() + 1.2D;
        double mobEz = player.getZ();
        boolean mobilityChanged = false;
        if (st.wingFlying) {
            // During a meteor dive, a collision below also counts as grounded, so a dive can end
            // on a surface that onGround does not report yet.
            boolean grounded = player.onGround() || (st.meteorDiveActive && player.verticalCollisionBelow);
            // A landing needs ground contact while not charging and one of three cases: a meteor
            // dive, gliding with vertical speed at most 0.08, or descending input with vertical
            // speed at most 0.02.
            boolean landingFromFlight = grounded && !st.volleyCharging && (st.meteorDiveActive || (st.wingGlideMode && st.flightVel.y <= 0.08D) || (st.flightVertical < 0 && st.flightVel.y <= 0.02D));
            boolean wingExpired = BlockDominionRules.wingFlightExpired(st.wingFlightTicks, SyneNorConfig.SERVER.blockDominionWingMaxTicks);
            // A cutscene pauses flight and saves the tick count, which the non-flying branch uses
            // to resume once the cutscene ends.
            if (st.hiddenInCutscene) {
                st.resumeFlightAfterCutscene = true;
                st.pausedWingFlightTicks = st.wingFlightTicks;
                stopWingFlightInternal(player, st, false);
                st.formation = BlockDominionBrain.FormationKind.WINGS_HOVER;
                st.sovereignPerchActive = false;
                st.safeFallUntil = now + 40L;
                mobilityEvent = BlockDominionRules.EVENT_FLIGHT_END;
                mobilityChanged = true;
            } else if (st.mode == BlockDominionRules.Mode.MANUAL && st.reserve.size() >= BlockDominionRules.MIN_FLIGHT_BLOCKS && !landingFromFlight && !wingExpired) {
                st.wingFlightTicks++;
                // Vanilla flight, gravity, elytra and swimming are all switched off, so movement
                // comes only from st.flightVel.
                if (player.getAbilities().flying) { player.getAbilities().flying = false; player.onUpdateAbilities(); }
                player.setNoGravity(true);
                if (player.isFallFlying()) player.stopFallFlying();
                if (player.isSwimming()) player.setSwimming(false);
                player.fallDistance = 0;
                boolean wasBoosting = st.wingBoosting;
                int prevMeteorTier = st.meteorDiveTier;
                int blockCount = st.reserve.size();
                float yawRad = (float) Math.toRadians(player.getYRot());
                // Horizontal forward vector from yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1,
                // 0, 0).
                Vec3 yawFwd = new Vec3(-Mth.sin(yawRad), 0.0D, Mth.cos(yawRad));
                // While a volley charges, forward and strafe input are zeroed, only upward
                // vertical input is kept and boost is off.
                if (st.volleyCharging) {
                    st.flightVel = BlockDominionRules.stepFlightVelocity(st.flightVel, player.getViewVector(1f), yawFwd, 0, 0, Math.max(0, st.flightVertical), false, blockCount);
                    st.wingBoosting = false;
                } else if (st.wingGlideMode) {
                    boolean glideBoost = st.flightBoostInput || st.flightVertical > 0;
                    st.flightVel = BlockDominionRules.stepGlideVelocity(st.flightVel, player.getViewVector(1f), yawFwd, st.flightStrafe, glideBoost, blockCount);
                    // Boost only counts once speed exceeds 0.65 blocks per tick, compared in
                    // squared form to avoid a square root.
                    st.wingBoosting = glideBoost && st.flightVel.lengthSqr() > 0.65D * 0.65D;
                } else {
                    st.flightVel = BlockDominionRules.stepFlightVelocity(st.flightVel, player.getViewVector(1f), yawFwd, st.flightForward, st.flightStrafe, st.flightVertical, st.flightBoostInput, blockCount);
                    st.wingBoosting = st.flightBoostInput && st.flightVel.lengthSqr() > 0.55D * 0.55D;
                }
                player.setDeltaMovement(st.flightVel);
                boolean divingNow = !st.volleyCharging && BlockDominionRules.isSteepMeteorDive(player.getViewVector(1f), st.flightVel, st.wingGlideMode);
                st.meteorDiveTicks = BlockDominionRules.stepMeteorDiveTicks(st.meteorDiveTicks, divingNow, st.flightVel);
                if (divingNow && st.meteorDiveTicks > 0) {
                    // meteorDiveStartY tracks the highest Y seen during the dive, and NaN means no
                    // dive is in progress.
                    if (Double.isNaN(st.meteorDiveStartY) || player.getY() > st.meteorDiveStartY) st.meteorDiveStartY = player.getY();
                } else if (st.meteorDiveTicks == 0) {
                    st.meteorDiveStartY = Double.NaN;
                }
                // Example: a dive that started at Y 120 with the player now at Y 90 gives
                // dropBlocks 30.
                double dropBlocks = Double.isNaN(st.meteorDiveStartY) ? 0.0D : Math.max(0.0D, st.meteorDiveStartY - player.getY());
                int nextTier = BlockDominionRules.meteorDiveTier(st.meteorDiveTicks, dropBlocks, blockCount, -st.flightVel.y);
                st.meteorDiveTier = nextTier;
                st.meteorDiveActive = nextTier >= 1;
                // Effects and sound fire only on a rise to tier 1, 2 or 3; any tier drop just
                // marks mobility as changed.
                if (nextTier != prevMeteorTier) {
                    mobilityChanged = true;
                    if (nextTier == 1 && prevMeteorTier == 0) {
                        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, player.getX(), player.getY(), player.getZ(), 1.05F, 6));
                        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.28F, 6));
                        world.playSound(null, player.getX(), player.getY(), player.getZ(), METEOR_IGNITE_SFX, SoundSource.PLAYERS, 0.36F, 1.15F);
                    } else if (nextTier == 2 && prevMeteorTier < 2) {
                        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, player.getX(), player.getY(), player.getZ(), 1.07F, 7));
                        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.40F, 8));
                        world.playSound(null, player.getX(), player.getY(), player.getZ(), METEOR_IGNITE_SFX, SoundSource.PLAYERS, 0.48F, 0.96F);
                    } else if (nextTier == 3 && prevMeteorTier < 3) {
                        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, player.getX(), player.getY(), player.getZ(), 1.10F, 9));
                        Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.54F, 10));
                        world.playSound(null, player.getX(), player.getY(), player.getZ(), METEOR_IGNITE_SFX, SoundSource.PLAYERS, 0.60F, 0.80F);
                    }
                }
                if (nextTier >= 1) {
                    // Booms repeat every 9, 7 or 5 ticks for tiers 1, 2 and 3.
                    int boomInterval = nextTier == 3 ? 5 : nextTier == 2 ? 7 : 9;
                    if ((now % boomInterval) == 0L) {
                        // The jitter is derived from game time rather than randomness: at now =
                        // 10, 170 % 7 = 2, so the jitter is 0.08, and it always stays between 0
                        // and 0.24.
                        float pitchJitter = (float)(((now * 17L) % 7L) * 0.04D);
                        world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.24F + nextTier * 0.08F, 0.85F - nextTier * 0.06F + pitchJitter);
                    }
                }
                if (nextTier >= 2 && now % 3L == 0L) {
                    world.sendParticles(ParticleTypes.LAVA, player.getX(), player.getY() - 0.65D, player.getZ(), nextTier == 3 ? 3 : 2, 0.45D, 0.15D, 0.45D, 0.03D);
                }
                if (!st.volleyCharging) applyWingBladeSlash(world, player, st, now, yawFwd);
                // Idle hover needs no input, no glide, charge, boost or dive, and a squared speed
                // under 0.015.
                boolean idleHover = !st.wingGlideMode && !st.volleyCharging && !st.wingBoosting && !st.meteorDiveActive && st.flightForward == 0 && st.flightStrafe == 0 && st.flightVertical == 0 && st.flightVel.lengthSqr() < 0.015D;
                // The counter is capped at 200 so it cannot grow without bound; perch starts at 34
                // ticks of idle hover.
                if (idleHover) st.hoverIdleTicks = Math.min(200, st.hoverIdleTicks + 1);
                else st.hoverIdleTicks = 0;
                boolean perchNow = st.hoverIdleTicks >= BlockDominionRules.PERCH_IDLE_TICKS;
                if (perchNow != st.sovereignPerchActive) {
                    st.sovereignPerchActive = perchNow;
                    mobilityChanged = true;
                }
                // If more than 4 ticks have passed since st.lastFlightPacketTick, the server
                // pushes its velocity to the client.
                if (now - st.lastFlightPacketTick > 4L) player.syncVelocity = true;
                if (st.wingBoosting && !wasBoosting) {
                    mobilityChanged = true;
                    mobilityEvent = BlockDominionRules.EVENT_FLIGHT_BOOST;
                    Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, player.getX(), player.getY(), player.getZ(), 1.13F, 10));
                    Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(0, player.getX(), player.getY(), player.getZ(), 0.34F, 7));
                } else if (!st.wingBoosting && wasBoosting) {
                    mobilityChanged = true;
                }
            } else {
                // This branch ends flight on a landing, an expiry, a mode change or a reserve
                // below 6. A meteor landing takes priority over a hero landing, which needs speed
                // above 0.28 or falling faster than 0.09.
                boolean meteorImpact = landingFromFlight && st.meteorDiveActive && st.meteorDiveTier >= 1;
                boolean heroLand = landingFromFlight && !meteorImpact && (st.flightVel.lengthSqr() > 0.28D * 0.28D || st.flightVel.y < -0.09D);
                // Velocity, drop and tier are read before stopWingFlightInternal runs, so the
                // landing uses the flight's final values rather than whatever that call leaves in
                // st.
                Vec3 landVel = st.flightVel;
                double dropBlocks = Double.isNaN(st.meteorDiveStartY) ? 0.0D : Math.max(0.0D, st.meteorDiveStartY - player.getY());
                int impactTier = Math.max(1, st.meteorDiveTier);
                float impactCharge = BlockDominionRules.meteorDiveCharge(st.meteorDiveTicks, dropBlocks, st.reserve.size());
                stopWingFlightInternal(player, st, false);
                if (meteorImpact) {
                    st.safeFallUntil = now + 20L;
                    detonateMeteorStrike(world, player, st, landVel, impactTier, impactCharge);
                    if (BlockDominionRules.shouldStartLandingCooldown(SyneNorConfig.SERVER.blockDominionLandingCooldown, true, false)) startWingCooldown(player);
                    mobilityEvent = BlockDominionRules.EVENT_METEOR_STRIKE;
                    mobEventBlockId = impactTier;
                    mobEy = player.getY() + 0.15D;
                } else if (heroLand) {
                    st.safeFallUntil = now + 14L;
                    // The player keeps 22% of horizontal momentum, and vertical speed is zeroed on
                    // touchdown.
                    player.setDeltaMovement(landVel.x * 0.22D, 0.0D, landVel.z * 0.22D);
                    player.syncVelocity = true;
                    Vec3 landPos = player.position();
                    // The box reaches 5.8 blocks out horizontally and 2.5 vertically; the distance
                    // check below trims its corners to a 5.8-block radius.
                    AABB shockBox = new AABB(landPos, landPos).inflate(5.8D, 2.5D, 5.8D);
                    for (LivingEntity nearby : world.getEntitiesOfClass(LivingEntity.class, shockBox, e -> e.isAlive() && !SpellDamage.isCaster(e, player) && SpellDamage.affects(e, player))) {
                        double d = nearby.position().distanceTo(landPos);
                        if (d <= 5.8D) {
                            // Example: at d = 2.9 the falloff is 0.5; at d = 5.0 it would be about
                            // 0.14, so it is clamped up to 0.30.
                            double falloff = Math.max(0.30D, 1.0D - (d / 5.8D));
                            Vec3 out = nearby.position().subtract(landPos);
                            Vec3 horiz = new Vec3(out.x, 0.0D, out.z);
                            // An entity directly above or below the landing point has no
                            // horizontal offset, so it is pushed along +X.
                            Vec3 dir = horiz.lengthSqr() > 0.0001D ? horiz.normalize() : new Vec3(1.0D, 0.0D, 0.0D);
                            nearby.setDeltaMovement(nearby.getDeltaMovement().add(dir.scale(0.55D * falloff)).add(0.0D, 0.42D * falloff, 0.0D));
                            nearby.syncVelocity = true;
                        }
                    }
                    Services.NETWORK.sendToNearby(world, landPos, 96.0D, new CannonPressurePayload(landPos.add(0.0D, 0.15D, 0.0D), new Vec3(0, -1, 0), 2, new Vec3(0, 1, 0)));
                    Services.NETWORK.sendToNearby(world, landPos, 48.0D, new CinematicFxPayload(0, landPos.x, landPos.y, landPos.z, 0.56F, 14));
                    Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(1, landPos.x, landPos.y, landPos.z, 1.09F, 8));
                    world.playSound(null, landPos.x, landPos.y, landPos.z, SoundEvents.DEEPSLATE_BREAK, SoundSource.PLAYERS, 1.15F, 0.65F);
                    if (canModifyTerrain()) startSeismicWave(st, world, landPos, 1.55D, 8.2D, 0.85D, 1.00D, 240);
                    if (BlockDominionRules.shouldStartLandingCooldown(SyneNorConfig.SERVER.blockDominionLandingCooldown, false, true)) startWingCooldown(player);
                    mobilityEvent = BlockDominionRules.EVENT_HERO_LAND;
                    mobEy = player.getY() + 0.1D;
                } else if (wingExpired) {
                    // Expiry guarantees at least 40 ticks of fall protection without shortening
                    // any window already running, and always starts the cooldown.
                    st.safeFallUntil = Math.max(st.safeFallUntil, now + 40L);
                    startWingCooldown(player);
                    mobilityEvent = BlockDominionRules.EVENT_FLIGHT_END;
                } else {
                    mobilityEvent = BlockDominionRules.EVENT_FLIGHT_END;
                }
                mobilityChanged = true;
            }
        } else {
            // Flight resumes with the saved tick count only if the player is still eligible and
            // airborne; otherwise the saved count is discarded.
            if (st.resumeFlightAfterCutscene && !st.hiddenInCutscene) {
                st.resumeFlightAfterCutscene = false;
                int resumedTicks = st.pausedWingFlightTicks;
                st.pausedWingFlightTicks = 0;
                if (st.mode == BlockDominionRules.Mode.MANUAL && st.reserve.size() >= BlockDominionRules.MIN_FLIGHT_BLOCKS && !player.onGround() && player.isAlive() && !player.isSpectator()) {
                    if (setWingFlight(player, true)) st.wingFlightTicks = resumedTicks;
                    st.safeFallUntil = now + 20L;
                    mobilityChanged = true;
                }
            }
            // Outside flight, the dive and hover state is reset, and mobility is flagged only if
            // something visible was actually on.
            st.hoverIdleTicks = 0;
            st.meteorDiveTicks = 0;
            st.meteorDiveStartY = Double.NaN;
            if (st.sovereignPerchActive || st.meteorDiveActive || st.meteorDiveTier != 0) {
                st.sovereignPerchActive = false;
                st.meteorDiveActive = false;
                st.meteorDiveTier = 0;
                mobilityChanged = true;
            }
        }
        if (st.activePillar != null) tickActivePillar(world, player, st, now);
        if (!st.activeCages.isEmpty()) {
            // The loop runs over a copy because releaseCage and impale can change st.activeCages
            // mid-iteration.
            for (ActiveCage cage : new ArrayList<>(st.activeCages)) {
                // A cage whose target is in another dimension resolves to null and is released.
                Entity raw = world.dimension().equals(cage.dimension) ? world.getEntity(cage.targetId) : null;
                // A cage is released on a missing target, at endTick, or when the target dies
                // before an impale; after an impale, a dead target keeps the cage alive until
                // endTick.
                if (!(raw instanceof LivingEntity target) || now >= cage.endTick || (!target.isAlive() && !cage.impaled)) {
                    releaseCage(player, st, cage, true);
                    mobilityChanged = true; continue;
                }
                long age = now - cage.startTick;
                // Cage timeline by age: placement sounds at tick 7, the forge sound at tick 16,
                // and the impale at tick 38, which skips the hold step for that tick.
                if (!cage.impaled && age == 7L) {
                    world.playSound(null, cage.anchor.x, cage.anchor.y, cage.anchor.z, SoundEvents.DEEPSLATE_PLACE, SoundSource.PLAYERS, 0.95F, 0.56F);
                    world.playSound(null, cage.anchor.x, cage.anchor.y, cage.anchor.z, IMPACT_SFX, SoundSource.PLAYERS, 0.55F, 0.72F);
                }
                if (!cage.impaled && age == BlockDominionRules.CAGE_SPEAR_FORM_TICK) world.playSound(null, cage.anchor.x, cage.anchor.y, cage.anchor.z, CAGE_FORGE_SFX, SoundSource.PLAYERS, 0.98F, 1.0F);
                if (!cage.impaled && age >= BlockDominionRules.CAGE_IMPALE_TICK) { executeCageImpale(world, player, st, cage, target, now); continue; }
                if (target.isAlive()) {
                    // Hold the caged target suspended at the cage anchor
                    Vec3 pull = cage.anchor.subtract(target.position()).scale(0.32D);
                    target.setNoGravity(true); target.setDeltaMovement(pull); target.fallDistance = 0; target.syncVelocity = true;
                }
            }
        }
        // These flags are cleared every tick before the checks below read them.
        st.liquidStrideActive = false;
        st.airStairsActive = false;
        st.stairAscending = false;
        // The rain check runs every 4 ticks, offset by entity id so that players do not all check
        // on the same tick.
        if (((now + player.getId()) % 4L) == 0L) {
            BlockPos headAbove = player.blockPosition().above(2);
            boolean rainNow = world.isRaining() && world.canSeeSky(headAbove);
            if (rainNow != st.rainingOverhead) { st.rainingOverhead = rainNow; mobilityChanged = true; }
        }
        // Fall distance is zeroed through the whole safe-fall window, including its last tick.
        if (st.safeFallUntil >= now) player.fallDistance = 0;
        // Keep the server's flying-kick check from triggering while airborne by this skill
        if ((st.wingFlying || st.activePillar != null || st.airStairsActive || st.liquidStrideActive || st.safeFallUntil >= now) && player.connection != null) {
            ((ServerGamePacketListenerAccessor) player.connection).synenor$setAboveGroundTickCount(0);
        }
        // Proactive deflection runs only in MANUAL mode with a shield formation, outside cutscenes
        // and with reserve blocks; a successful deflect forces a sync.
        boolean autoDefense = isAutoDefenseActive(player, st);
        if (autoDefense && st.mode == BlockDominionRules.Mode.MANUAL && st.formation.isShield() && !st.hiddenInCutscene && !st.reserve.isEmpty()) {
            if (tryProactiveKineticDeflect(world, player, st, now)) stateChanged = true;
        }
        boolean brainChanged = false;
        // The planner runs every other tick, offset by entity id, or at once when state or
        // mobility changed this tick.
        if (st.mode == BlockDominionRules.Mode.MANUAL && !st.hiddenInCutscene && (((now + player.getId()) % 2L) == 0L || stateChanged || mobilityChanged)) {
            // Threats are scanned only when auto-defense is on, blocks are held and no volley is
            // charging; otherwise the planner gets an empty list.
            List<BlockDominionBrain.ThreatSample> threats = autoDefense && !st.reserve.isEmpty() && !st.volleyCharging ? scanThreats(world, player) : List.of();
            BlockDominionBrain.BrainPlan plan = BlockDominionBrain.plan(threats, st.reserve.size(), st.stowed, st.volleyCharging, st.wingFlying, st.wingBoosting, st.airStairsActive, st.rapidFiring, st.rainingOverhead, st.liquidStrideActive, st.sovereignPerchActive, st.meteorDiveActive);
            // The formation also updates when the kind is unchanged but a shield's threat
            // directions shifted enough.
            if (plan.kind() != st.formation || (plan.kind().isShield() && (BlockDominionBrain.directionChangedSignificantly(plan.primaryDir(), st.threatPrimary) || BlockDominionBrain.directionChangedSignificantly(plan.secondaryDir(), st.threatSecondary)))) {
                st.formation = plan.kind(); st.threatPrimary = plan.primaryDir(); st.threatSecondary = plan.secondaryDir(); brainChanged = true;
            }
        } else if (st.mode != BlockDominionRules.Mode.MANUAL) st.formation = BlockDominionBrain.FormationKind.IDLE;
        // Event priority is stow (6), then unfold (5), then the mobility event. When nothing
        // changed, a plain heartbeat sync still goes out once 40 ticks have passed since the last
        // one.
        if (stateChanged || brainChanged || mobilityChanged) {
            int evt = stowedNow ? BlockDominionRules.EVENT_STOW : (unfolded ? BlockDominionRules.EVENT_UNFOLD : (mobilityEvent != 0 ? mobilityEvent : BlockDominionRules.EVENT_SYNC));
            sync(player, st, evt, mobEx, mobEy, mobEz, mobEventBlockId);
        } else if (now - st.lastHeartbeatTick >= 40L) sync(player, st, BlockDominionRules.EVENT_SYNC, player.getX(), player.getY() + 1.2D, player.getZ(), 0);
    }

    /*
     * Keeps per-player state for a block-wielding skill, keyed by player UUID, and runs its
     * server-side behaviour. That behaviour covers wing-blade slashes in flight, parrying incoming
     * projectiles with reserve blocks, scanning nearby threats for auto-defense, and saving and
     * restoring the reserve. The lifecycle hooks (deactivate, leave, disconnect, dimension change,
     * clearAll) first end volleys, wing flight, cages and any pillar, then change the mode and push
     * the result to the client through sync. Parried projectiles are tracked in a shared weak map so
     * each can only be sent back once, and a thread-local marks the player as caster for the duration
     * of a damage pass.
     */

    /** Surface height of a liquid at or just below the player's feet, or NaN if there is none in reach. */
    private static double findLiquidStrideSurface(ServerLevel world, ServerPlayer player) {
        BlockPos feet = player.blockPosition();
        // Checks the block at the feet first and then the one below, so a player standing in
        // shallow liquid or just above it both qualify.
        BlockPos[] probe = {feet, feet.below()};
        for (BlockPos p : probe) {
            // The block above must hold no fluid, so only the top layer of a liquid column counts
            // as a surface.
            if (world.hasChunkAt(p) && world.isInWorldBounds(p) && !world.getFluidState(p).isEmpty()
                    && world.getFluidState(p.above()).isEmpty()) {
                // The surface sits 0.96 above the block's base. For water at y=62 it is 62.96, and
                // the player is accepted when their y lies between 61.85 and 63.51.
                double surface = p.getY() + 0.96;
                if (player.getY() <= surface + 0.55 && player.getY() >= p.getY() - 0.15) return surface;
            }
        }
        // NaN means no surface was found. Callers must test it with Double.isNaN, because NaN
        // fails every comparison.
        return Double.NaN;
    }

    /**
     * Cuts living entities beside a flying player. The wing half-span comes from the reserve size
     * and the speed is the larger of the stored flight velocity and the real motion. Each target
     * is hit in a local frame (forward, right, up) around the wing centre, and a target can only
     * be struck again once its 10-tick cooldown has passed.
     */
    private static void applyWingBladeSlash(ServerLevel world, ServerPlayer player, PlayerState st, long now,
            Vec3 yawFwd) {
        int blockCount = st.reserve.size();
        double halfSpan = BlockDominionRules.wingSlashHalfSpan(blockCount);
        if (halfSpan <= 0.0) return;
        double speed = Math.max(st.flightVel.length(), player.getDeltaMovement().length());
        // Below 0.85 blocks per tick there is no cut. The cooldown map is still pruned once every
        // 20 ticks so it does not keep growing.
        if (speed < BlockDominionRules.WING_SLASH_MIN_SPEED) {
            // Too slow to cut; only prune expired cooldowns now and then.
            if (!st.wingSlashCooldowns.isEmpty() && now % 20L == 0L) {
                st.wingSlashCooldowns.values().removeIf(until -> until <= now);
            }
            return;
        }
        if (!st.wingSlashCooldowns.isEmpty()) st.wingSlashCooldowns.values().removeIf(until -> until <= now);
        // Falls back to +Z when the yaw vector is near zero, which keeps normalize from working on
        // a zero vector.
        Vec3 fwd = yawFwd.lengthSqr() > 0.0001 ? yawFwd.normalize() : new Vec3(0.0, 0.0, 1.0);
        // Rotates forward by 90 degrees in the horizontal plane. For example, fwd (0,0,1) gives
        // right (-1,0,0).
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        Vec3 wingCenter = player.position().add(0.0, 1.05, 0.0);
        double minFwd = -2.2;
        // The reach ahead grows with speed. At speed 1.0, maxFwd is 2.45, so the slash covers from
        // 2.2 behind the wing centre to 2.45 ahead of it.
        double maxFwd = 1.6 + speed * 0.85;
        // A coarse box to gather candidates. The exact lateral, forward and height tests are made
        // below.
        AABB scan = player.getBoundingBox().inflate(halfSpan + 0.8, 1.85, halfSpan + 0.8);
        SyneNorConfig.Server cfg = SyneNorConfig.SERVER;
        // The last reserve block supplies the particle material for every hit in this pass.
        BlockState wingMat = st.reserve.get(blockCount - 1);
        boolean slicedAny = false;
        // Mark the player as the caster of this damage pass, restoring any outer value afterwards.
        UUID previousSelf = SELF_DAMAGE_CASTER.get();
        SELF_DAMAGE_CASTER.set(player.getUUID());
        try {
            for (LivingEntity target : world.getEntitiesOfClass(LivingEntity.class, scan,
                    e -> e.isAlive() && !SpellDamage.isCaster(e, player) && SpellDamage.affects(e, player))) {
                Long readyAt = st.wingSlashCooldowns.get(target.getId());
                if (readyAt != null && readyAt > now) continue;
                // Distances are measured from the wing centre to the target's mid-height.
                Vec3 rel = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(wingCenter);
                double lateral = rel.dot(right);
                if (Math.abs(lateral) > halfSpan) continue;
                double along = rel.dot(fwd);
                if (along < minFwd || along > maxFwd || Math.abs(rel.y) > 1.75) continue;
                float dmg = BlockDominionRules.wingSlashDamage(speed, cfg.blockDominionDamage, cfg.damageMultiplier,
                        target instanceof Mob);
                if (dmg <= 0.0F) continue;
                SpellDamage.hurt(target, world.damageSources().fallingBlock(player), dmg);
                st.wingSlashCooldowns.put(target.getId(), now + BlockDominionRules.WING_SLASH_HIT_COOLDOWN_TICKS);
                // Pushes the target outward on the side of the wing that struck it, plus a little
                // forward and upward.
                double sideSign = lateral >= 0.0 ? 1.0 : -1.0;
                Vec3 kick = right.scale(sideSign * 0.55).add(fwd.scale(0.35)).add(0.0, 0.28, 0.0);
                target.push(kick.x, kick.y, kick.z);
                Vec3 hitPos = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
                world.sendParticles(ParticleTypes.SWEEP_ATTACK, hitPos.x, hitPos.y, hitPos.z, 1, 0.0, 0.0, 0.0, 0.0);
                world.sendParticles(ParticleTypes.CRIT, hitPos.x, hitPos.y, hitPos.z, 6, 0.35, 0.35, 0.35, 0.16);
                world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, wingMat),
                        hitPos.x, hitPos.y, hitPos.z, 6, 0.3, 0.3, 0.3, 0.14);
                slicedAny = true;
            }
        } finally {
            if (previousSelf == null) SELF_DAMAGE_CASTER.remove();
            else SELF_DAMAGE_CASTER.set(previousSelf);
        }
        if (slicedAny) {
            // Pitch rises with speed. At speed 1.85 it is 1.05 + 0.18 = 1.23, and the bonus stops
            // at 0.3 from about speed 2.52.
            float pitch = 1.05F + Mth.clamp((float) ((speed - 0.85) * 0.18), 0.0F, 0.3F);
            world.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 0.95F, pitch);
            Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(
                    0, player.getX(), player.getY(), player.getZ(), 0.22F, 4));
        }
    }

    /**
     * The persisted form of a player's skill: the mode, the block registry ids as strings, and
     * whether the reserve was conjured.
     */
    public record SavedState(BlockDominionRules.Mode mode, List<String> blockIds, boolean conjured) {}

    /**
     * Returns null when there is no state or the mode is OFF. Otherwise the ids list holds the
     * reserve first and then the active pillar's blocks, skipping null and air, until the clamped
     * capacity is reached.
     */
    public static SavedState snapshotForPersistence(ServerPlayer player) {
        if (player == null) return null;
        PlayerState st = STATES.get(player.getUUID());
        if (st == null || st.mode == BlockDominionRules.Mode.OFF) return null;
        int cap = BlockDominionRules.clampCapacity(SyneNorConfig.SERVER.blockDominionCapacity);
        List<String> ids = new ArrayList<>(Math.min(cap, st.reserve.size()
                + (st.activePillar == null ? 0 : st.activePillar.blocks.size())));
        for (BlockState bs : st.reserve) {
            if (ids.size() >= cap) break;
            if (bs != null && !bs.isAir()) ids.add(BuiltInRegistries.BLOCK.getKey(bs.getBlock()).toString());
        }
        if (st.activePillar != null) {
            for (BlockState bs : st.activePillar.blocks) {
                if (ids.size() >= cap) break;
                if (bs != null && !bs.isAir()) ids.add(BuiltInRegistries.BLOCK.getKey(bs.getBlock()).toString());
            }
        }
        return new SavedState(st.mode, ids, st.conjuredReserve);
    }

    /**
     * Replaces the player's reserve with the given states, keeping at most the clamped capacity
     * and skipping null and air. It then sets the stowed and cutscene flags from the player's
     * current situation and sends a type-0 sync aimed 1.2 above the feet.
     */
    public static void restoreFromPersistence(ServerPlayer player, BlockDominionRules.Mode mode,
            List<BlockState> blocks, boolean conjured) {
        if (player == null || mode == null || mode == BlockDominionRules.Mode.OFF) return;
        int cap = BlockDominionRules.clampCapacity(SyneNorConfig.SERVER.blockDominionCapacity);
        // stateOf creates the entry if none exists, so restoring also works for a player who has
        // no live state yet.
        PlayerState st = stateOf(player.getUUID());
        st.mode = mode;
        st.reserve.clear();
        if (blocks != null) {
            for (BlockState bs : blocks) {
                if (st.reserve.size() >= cap) break;
                if (bs != null && !bs.isAir()) st.reserve.add(bs);
            }
        }
        // The conjured flag only survives together with a non-empty reserve.
        st.conjuredReserve = conjured && !st.reserve.isEmpty();
        st.stowed = !holdsBlockDominion(player);
        st.hiddenInCutscene = inCutscene(player);
        st.lastHeartbeatTick = -100L;
        sync(player, st, BlockDominionRules.EVENT_SYNC, player.getX(), player.getY() + 1.2, player.getZ(), 0);
        st.lastHeartbeatTick = -100L;
    }

// ---- Deflect / auto-defense --------------------------------------------------

    /**
     * Intercepts incoming projectiles close to the player, paying for each parry
     * with reserve blocks (free during the post-parry window for hits no larger
     * than the one just blocked). A projectile is sent back once; if it comes
     * in again it is discarded.
     */
    private static boolean tryProactiveKineticDeflect(ServerLevel world, ServerPlayer player,
            PlayerState st, long now) {
        Vec3 center = player.position().add(0.0, 1.15, 0.0);
        // A coarse box only. The real reach test below uses squared radii around the chest point.
        AABB sphere = player.getBoundingBox().inflate(3.10);
        boolean interceptedAny = false;
        BlockState lastParriedState = null;
        Vec3 lastThreatDir = null;
        // Passing the player to getEntities excludes the player from the candidates.
        for (Entity entity : world.getEntities(player, sphere, Entity::isAlive)) {
            if (st.reserve.isEmpty()) break;
            if (!(entity instanceof Projectile proj)) continue;
            // The player's own dominion blocks, projectiles lying on the ground and the player's
            // own projectiles are never parried.
            if (proj instanceof DominionBlockProjectileEntity
                    || proj.onGround() || SpellDamage.isCaster(proj.getOwner(), player)) continue;

            Vec3 vel = proj.getDeltaMovement();
            // Skips anything slower than 0.2 blocks per tick, since 0.04 is 0.2 squared.
            if (vel.lengthSqr() < 0.04) continue;
            Vec3 toPlayer = center.subtract(proj.position());
            if (toPlayer.dot(vel) <= 0.0) continue; // ignore projectiles moving away from or parallel to us
            double distNowSq = toPlayer.lengthSqr();
            double distNextSq = center.subtract(proj.position().add(vel)).lengthSqr();
            // Only react once the projectile is in reach now or will be after its next step.
            if (distNowSq <= 8.1225 || distNextSq <= 7.0225) {
                float estDamage = estimateProjectileDamage(proj);
                int cost = BlockDominionRules.parryBlockCost(estDamage);
                // A parry is free within 10 ticks of a paid one, for estimates up to the larger of
                // 8 and the last blocked amount. For example, after paying for a 9-damage hit, a
                // 6-damage arrow in that window costs nothing.
                boolean postParryWindow = st.postParryInvulnUntil >= now
                        && estDamage <= Math.max(8.0F, st.postParryBlockedAmount);
                // When the player cannot pay the full cost, the projectile is left alone and the
                // loop moves on to the next one.
                if (!postParryWindow && st.reserve.size() < cost) continue;
                BlockState parriedState = st.reserve.get(st.reserve.size() - 1);
                if (!postParryWindow) {
                    // Pops the cost off the end of the reserve, and the last block removed sets
                    // the particle material.
                    for (int i = 0; i < cost && !st.reserve.isEmpty(); i++) {
                        parriedState = st.reserve.remove(st.reserve.size() - 1);
                    }
                    if (st.reserve.isEmpty()) st.conjuredReserve = false;
                    // Only paid parries start the window, so a chain of free parries never extends
                    // it.
                    st.postParryInvulnUntil = now + BlockDominionRules.PARRY_INVULN_TICKS;
                    st.postParryBlockedAmount = estDamage;
                }

                Vec3 threatDir = proj.position().subtract(center);
                threatDir = threatDir.lengthSqr() > 0.0001 ? threatDir.normalize() : player.getViewVector(1.0F);

                // The first interception deflects the projectile and records it. A second
                // interception of the same projectile discards it.
                if (DEFLECTED_PROJECTILES.containsKey(proj)) {
                    proj.discard();
                } else {
                    DEFLECTED_PROJECTILES.put(proj, Boolean.TRUE);
                    deflectProjectile(world, player, proj);
                }
                Vec3 parryPoint = center.add(threatDir.scale(1.35));
                world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, parriedState),
                        parryPoint.x, parryPoint.y, parryPoint.z, 12, 0.25, 0.25, 0.25, 0.16);
                world.sendParticles(ParticleTypes.CRIT,
                        parryPoint.x, parryPoint.y, parryPoint.z, 6, 0.2, 0.2, 0.2, 0.14);
                lastParriedState = parriedState;
                lastThreatDir = threatDir;
                interceptedAny = true;
            }
        }
        // Sends only one effect payload and one type-2 sync per tick, carrying the direction and
        // block id of the last parry.
        if (interceptedAny && lastParriedState != null && lastThreatDir != null) {
            Services.NETWORK.sendToPlayer(player, new CinematicFxPayload(
                    0, player.getX(), player.getY(), player.getZ(), 0.20F, 5));
            sync(player, st, BlockDominionRules.EVENT_PARRY,
                    lastThreatDir.x, lastThreatDir.y, lastThreatDir.z, Block.getId(lastParriedState));
        }
        return interceptedAny;
    }

    /**
     * The estimate is ceil(speed × 3) with a floor of 4. At speed 3.0 it gives 9, and any speed
     * below about 1.34 gives 4.
     */
    private static float estimateProjectileDamage(Projectile proj) {
        double speed = proj.getDeltaMovement().length();
        return (float) Math.max(4.0, Math.ceil(speed * 3.0));
    }

    /** Turns the projectile back (towards its living shooter if there is one) and makes the defender its owner. */
    private static void deflectProjectile(ServerLevel world, ServerPlayer defender, Projectile proj) {
        Entity origOwner = proj.getOwner();
        // Aims at 65% of the shooter's height, and only when the shooter is a living, alive entity
        // other than the defender. Otherwise deflectVelocity receives null.
        Vec3 shooterPos = origOwner instanceof LivingEntity living && living.isAlive()
                && !SpellDamage.isCaster(living, defender)
                ? living.position().add(0, living.getBbHeight() * 0.65, 0)
                : null;
        Vec3 deflected = BlockDominionRules.deflectVelocity(
                proj.getDeltaMovement(), proj.position(), shooterPos, 1.85);
        // Once the defender owns the projectile, the isCaster check in tryProactiveKineticDeflect
        // skips it for this player.
        proj.setOwner(defender);
        proj.setDeltaMovement(deflected);
        proj.syncVelocity = true;
        proj.syncVelocity = true;
    }

// ---- Auto-defense trigger ----------------------------------------------------

    private static List<BlockDominionBrain.ThreatSample> scanThreats(ServerLevel world, ServerPlayer player) {
        // Every ThreatSample holds the vector from chest height to the threat (not normalized), a
        // weight, and an explosive flag. Samples closer than 0.05 are dropped so the vector never
        // has zero length.
        List<BlockDominionBrain.ThreatSample> threats = new ArrayList<>();
        Vec3 center = player.position().add(0, 1.15, 0);
        AABB box = player.getBoundingBox().inflate(BlockDominionBrain.THREAT_SCAN_RADIUS);
        for (Entity entity : world.getEntities(player, box, Entity::isAlive)) {
            if (entity.isSpectator()) continue;
            if (entity instanceof Projectile proj) {
                if (proj.onGround()) continue;
                if (proj instanceof DominionBlockProjectileEntity
                        && SpellDamage.isCaster(proj.getOwner(), player)) continue;
                if (SpellDamage.isCaster(proj.getOwner(), player)) continue;
                if (!BlockDominionBrain.isIncomingProjectile(center, proj.position(), proj.getDeltaMovement())) continue;
                Vec3 dir = proj.position().subtract(center);
                double dist = dir.length();
                // An incoming projectile weighs 14 plus the distance it is inside the 16-block
                // box. At 6 blocks away that is 24.
                if (dist > 0.05) threats.add(new BlockDominionBrain.ThreatSample(dir, 14 + (16 - dist), false));
            } else if (entity instanceof PrimedTnt tnt) {
                Vec3 dir = tnt.position().add(0, 0.5, 0).subtract(center);
                double dist = dir.length();
                // Primed TNT only counts within 9 blocks, with a weight of 22 plus the remaining
                // distance, and is flagged as explosive.
                if (dist <= 9 && dist > 0.05) threats.add(new BlockDominionBrain.ThreatSample(dir, 22 + (9 - dist), true));
            } else if (entity instanceof Creeper creeper) {
                Vec3 dir = creeper.position().add(0, 0.9, 0).subtract(center);
                double dist = dir.length();
                // A creeper counts as fusing if it is ignited or currently swelling. A fusing
                // creeper within 7 blocks weighs 24 and is flagged as explosive, while a
                // non-fusing one targeting the player within 5.5 blocks weighs 9.
                boolean fusing = creeper.isIgnited() || creeper.getSwellDir() > 0;
                if ((fusing && dist <= 7) || (creeper.getTarget() == player && dist <= 5.5)) {
                    if (dist > 0.05) threats.add(new BlockDominionBrain.ThreatSample(dir, fusing ? 24 : 9, fusing));
                }
            } else if (entity instanceof Mob mob && mob.getTarget() == player) {
                Vec3 dir = mob.position().add(0, mob.getBbHeight() * 0.5, 0).subtract(center);
                double dist = dir.length();
                boolean ranged = mob instanceof RangedAttackMob;
                // Only mobs targeting this player are scored. For a ranged mob at 10 blocks the
                // weight is 5 + 5 × 0.4 = 7, and for a melee mob at 4 blocks it is 8.5 + 2.5 × 0.4
                // = 9.5.
                double maxRange = ranged ? 15.0 : 6.5;
                if (dist <= maxRange && dist > 0.05) {
                    threats.add(new BlockDominionBrain.ThreatSample(dir, (ranged ? 5.0 : 8.5) + (maxRange - dist) * 0.4, false));
                }
            }
        }
        return threats;
    }

// ---- Helpers -----------------------------------------------------------------

    private static boolean hasDropBelow(ServerLevel world, ServerPlayer player) {
        // Reports a drop only when the block containing the feet (sampled 0.05 below them) and the
        // block under it both have empty collision shapes. An unloaded or out-of-bounds block
        // below counts as no drop.
        BlockPos feet = BlockPos.containing(player.getX(), player.getY() - 0.05, player.getZ());
        BlockPos below1 = feet.below();
        if (!world.isInWorldBounds(below1) || !world.hasChunkAt(below1)) return false;
        return world.getBlockState(feet).getCollisionShape(world, feet).isEmpty()
                && world.getBlockState(below1).getCollisionShape(world, below1).isEmpty();
    }

    /**
     * Teardown order: volleys, wing flight, cages, then the pillar. On death the pillar is dropped
     * and gravity restored; otherwise it is recalled. The reserve is then spilled, the mode set to
     * OFF and a type-0 sync sent. The state entry survives only when the player did not die and a
     * recall is still pending.
     */
    public static void deactivate(ServerPlayer player, boolean died) {
        if (player == null) return;
        PlayerState st = STATES.get(player.getUUID());
        if (st == null) return;
        cancelVolleyInternal(player, st, false);
        stopWingFlightInternal(player, st, false);
        releaseAllCages(player, st, true);
        if (st.activePillar != null) {
            if (!died) recallActivePillar(player.level(), player, st, true);
            else {
                st.activePillar = null;
                player.setNoGravity(false);
            }
        }
        st.airStairsActive = false; st.liquidStrideActive = false; st.sovereignPerchActive = false; st.hoverIdleTicks = 0;
        st.rapidFiring = false;
        st.volleyQueue.clear();
        if (!st.reserve.isEmpty()) dropReserveSpiral(player, st, died);
        st.mode = BlockDominionRules.Mode.OFF;
        st.stowed = false;
        sync(player, st, BlockDominionRules.EVENT_SYNC, player.getX(), player.getY(), player.getZ(), 0);
        if (died || st.recall == null) STATES.remove(player.getUUID());
    }

    /**
     * Disconnect cleanup: forgets the auto-defense preference and the player's
     * state, ending volleys, wing flight, cages and any active pillar.
     */
    public static void onDisconnectPreservingState(ServerPlayer player) {
        if (player == null) return;
        AUTO_DEFENSE_PREF.remove(player.getUUID());
        // The entry is removed before teardown, so the cleanup below works on a detached object
        // and no state is left for the UUID. The reserve is cleared without any drop.
        PlayerState st = STATES.remove(player.getUUID());
        if (st == null) return;
        cancelVolleyInternal(player, st, false);
        stopWingFlightInternal(player, st, false);
        releaseAllCages(player, st, true);
        if (st.activePillar != null) {
            st.activePillar = null;
            player.setNoGravity(false);
        }
        st.reserve.clear();
        st.volleyQueue.clear();
        st.mode = BlockDominionRules.Mode.OFF;
    }

    /**
     * Runs the full deactivation, and on death also makes sure the state entry is gone.
     */
    public static void onLeave(ServerPlayer player, boolean died) {
        deactivate(player, died);
        if (died) STATES.remove(player.getUUID());
    }

    /**
     * Re-binds the player's state to the new {@link ServerLevel}: deactivates in
     * a disallowed dimension, otherwise drops volleys, flight, cages and the
     * pillar, resets per-world timers and keeps the player's reserve and mode.
     */
    public static void onDimensionChange(ServerPlayer player) {
        if (player == null) return;
        PlayerState st = STATES.get(player.getUUID());
        if (st == null) return;
        ServerLevel world = player.level();
        // The check uses the new level's dimension id string. A disallowed dimension gets a full
        // deactivation without the death path.
        if (!SyneNorConfig.SERVER.isDimensionAllowed(world.dimension().identifier().toString())) {
            deactivate(player, false);
            return;
        }
        cancelVolleyInternal(player, st, false);
        stopWingFlightInternal(player, st, false);
        releaseAllCages(player, st, false);
        if (st.activePillar != null) recallActivePillar(world, player, st, false);
        // Seismic waves, queued volleys and slash cooldowns from the old level are discarded. The
        // reserve and mode are left untouched.
        st.seismicWaves.clear();
        st.volleyQueue.clear();
        st.wingSlashCooldowns.clear();
        st.resumeFlightAfterCutscene = false;
        st.rapidFiring = false;
        st.recall = null;
        st.lastHeartbeatTick = -1L;
        // The cooldown timestamps are set back to negative ticks so none of them carries over into
        // the new dimension.
        st.lastFlightPacketTick = -1000L;
        st.lastStepEventTick = -1000L;
        st.lastPickupTick = -1000L;
        st.lastSurgeTick = -1000L;
        st.lastCageTick = -1000L;
        st.lastPillarTick = -1000L;
        st.postParryInvulnUntil = -1L;
        st.postParryBlockedAmount = 0.0F;
        // Gives 20 ticks of fall protection, counted from the new level's game time.
        st.safeFallUntil = world.getGameTime() + 20L;
        // Re-send the active form to the client in the new dimension.
        if (st.mode != BlockDominionRules.Mode.OFF) {
            st.stowed = !holdsBlockDominion(player);
            st.hiddenInCutscene = inCutscene(player);
            sync(player, st, BlockDominionRules.EVENT_SYNC, player.getX(), player.getY() + 1.2, player.getZ(), 0);
            st.lastHeartbeatTick = world.getGameTime() - 32L;
        }
    }

    /**
     * Empties every shared map and resets the client ids. The thread-local removes only affect the
     * thread that calls this method.
     */
    public static void clearAll() {
        STATES.clear();
        AUTO_DEFENSE_PREF.clear();
        DEFLECTED_PROJECTILES.clear();
        SELF_DAMAGE_CASTER.remove();
        SHIELD_BREAK_BYPASS.remove();
        clientPerchedPillarEntityId = -1;
        clientElytraSuppressedEntityId = -1;
        clientWingFlyingEntityId = -1;
    }

    /*
     * Keeps a per-player reserve of blocks on the server and releases, recalls, finds and reports it.
     * On deactivation, dropReserveSpiral either turns the reserve into particles or lands each block
     * in a spiral around the player, using findDropLandingPos. It records each placed block in a
     * RecallSnapshot on the shared PlayerState, and tryRecallBlocks uses up that snapshot once.
     * findNearestAutoBlock scans nearby terrain for the closest block that can be picked up. sync
     * packs the player's state into a payload for clients within 96 blocks. castAsEntity fires block
     * projectiles for any living caster.
     */

    /**
     * Releases the carried reserve on deactivation. When terrain may be modified and
     * the reserve was not conjured, each block drops in a spiral around the player as
     * a falling block; otherwise the reserve disperses as block particles. A recall is
     * armed only for blocks actually placed back into the world, and never after death.
     */
    private static void dropReserveSpiral(ServerPlayer player, PlayerState st, boolean died) {
        ServerLevel world = player.level();
        int count = st.reserve.size();
        // An empty reserve only clears conjuredReserve and leaves any earlier recall snapshot
        // armed.
        if (count == 0) {
            st.conjuredReserve = false;
            return;
        }

        // Conjured reserves, or no terrain rights: disperse as particles.
        if (!canModifyTerrain() || st.conjuredReserve) {
            // At most 12 bursts, each using an evenly spaced reserve entry. For count 30, burst 5
            // uses index 5*30/12 = 12. The bursts sit at equal angles on a ring of radius 1.4.
            int bursts = Math.min(count, 12);
            for (int i = 0; i < bursts; i++) {
                BlockState bs = st.reserve.get(i * count / bursts);
                double ang = (Math.PI * 2.0 * i) / bursts;
                world.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, bs),
                        player.getX() + Math.cos(ang) * 1.4, player.getY() + 1.1, player.getZ() + Math.sin(ang) * 1.4,
                        5, 0.25, 0.25, 0.25, 0.12);
            }
            st.reserve.clear();
            st.conjuredReserve = false;
            // Clearing the recall means an older drop can no longer be pulled back after a
            // particle release.
            st.recall = null;
            world.playSound(null, player.getX(), player.getY(), player.getZ(), UNFOLD_SFX, SoundSource.PLAYERS, 0.72F, 0.78F);
            return;
        }

        // The offsets are indexed once per reserve entry, so the returned array must hold at least
        // count rows.
        int[][] offsets = BlockDominionRules.spiralDropOffsets(count);
        BlockPos origin = player.blockPosition();
        List<DroppedBlock> dropped = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            BlockState blockState = st.reserve.get(i);
            int tx = origin.getX() + offsets[i][0];
            int tz = origin.getZ() + offsets[i][1];
            // A column in an unloaded chunk is skipped, and its block is lost when the reserve is
            // cleared below.
            if (!world.getChunkSource().hasChunk(tx >> 4, tz >> 4)) continue;
            BlockPos landingPos = findDropLandingPos(world, tx, tz, origin.getY());
            if (landingPos == null) continue;
            // Over liquid, the falling block may drop as an item and is not
            // tracked for recall.
            BlockState below = world.getBlockState(landingPos.below());
            BlockState atLanding = world.getBlockState(landingPos);
            boolean liquidColumn = !below.getFluidState().isEmpty() || !atLanding.getFluidState().isEmpty();
            // Stagger some blocks up so they tumble down at different heights.
            int dropHeight = 1 + (i % 3);
            int spawnY = landingPos.getY();
            for (int h = 1; h <= dropHeight; h++) {
                BlockPos candidate = landingPos.above(h);
                if (world.isInWorldBounds(candidate) && world.getBlockState(candidate).isAir()) {
                    spawnY = candidate.getY();
                } else {
                    break;
                }
            }
            BlockPos spawnPos = new BlockPos(tx, spawnY, tz);
            // The usual path spawns a falling block. If the spawn cell is not air, the state is
            // set straight into the landing cell, but only when that cell is air and not over
            // liquid.
            if (world.isInWorldBounds(spawnPos) && world.getBlockState(spawnPos).isAir()) {
                FallingBlockEntity falling = FallingBlockEntity.fall(world, spawnPos, blockState);
                // Blocks over liquid are set to drop as items and are left out of the recall list,
                // so recall never looks for them.
                falling.dropItem = liquidColumn;
                if (!liquidColumn) {
                    dropped.add(new DroppedBlock(landingPos, blockState));
                }
            } else if (!liquidColumn && world.isInWorldBounds(landingPos) && world.getBlockState(landingPos).isAir()) {
                world.setBlock(landingPos, blockState, 3);
                dropped.add(new DroppedBlock(landingPos, blockState));
            }
        }
        // The whole reserve is cleared, including entries skipped above for unloaded chunks or a
        // missing landing spot.
        st.reserve.clear();
        world.playSound(null, player.getX(), player.getY(), player.getZ(), UNFOLD_SFX, SoundSource.PLAYERS, 0.72F, 0.78F);
        // Recall is armed only after a normal deactivation that placed blocks
        // back into the world.
        if (died || dropped.isEmpty()) {
            st.recall = null;
        } else {
            st.recall = new RecallSnapshot(world.dimension(), world.getGameTime(), false, dropped);
        }
    }

    /**
     * Finds where a dropped block in column ({@code x},{@code z}) should rest, searching
     * a window around {@code refY}. If the start cell is not air, walks up to the first
     * air cell; then descends to the first cell with a non-air block beneath it, or to
     * the window floor. Returns null when no air is found above the start cell.
     */
    private static BlockPos findDropLandingPos(ServerLevel world, int x, int z, int refY) {
        // Search window around refY, clamped to the world height. For refY 64 in a tall enough
        // world, minY is 48, maxY is 70 and the search starts at 66.
        int minY = Math.max(world.getMinY() + 1, refY - 16);
        int maxY = Math.min(world.getMaxY() + 1 - 2, refY + 6);
        int startY = Mth.clamp(refY + 2, minY, maxY);

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, startY, z);
        // A solid start cell means the column is buried here. The search climbs to the first air
        // cell, or returns null if none exists up to maxY.
        if (!world.getBlockState(cursor).isAir()) {
            boolean foundAir = false;
            for (int y = startY + 1; y <= maxY; y++) {
                cursor.set(x, y, z);
                if (world.getBlockState(cursor).isAir()) {
                    startY = y;
                    foundAir = true;
                    break;
                }
            }
            if (!foundAir) {
                return null;
            }
        }
        // The search descends from air until the cell below is solid. With solid ground at 63 and
        // air from 64 to 66, it returns y 64.
        for (int y = startY; y >= minY; y--) {
            cursor.set(x, y - 1, z);
            BlockState below = world.getBlockState(cursor);
            if (!below.isAir()) {
                return new BlockPos(x, y, z);
            }
        }
        // No support inside the window, so the block rests on the window floor.
        return new BlockPos(x, minY, z);
    }

    /**
     * Picks the blocks of the last drop back into the reserve, up to capacity, if the
     * recall window still allows it. Only blocks still matching the dropped state are
     * reclaimed. Returns the number of blocks recalled.
     */
    private static int tryRecallBlocks(ServerPlayer player, PlayerState st) {
        RecallSnapshot snap = st.recall;
        // The snapshot is used up before any check, so a failed or partial recall also disarms it.
        st.recall = null;
        if (snap == null || !canModifyTerrain()) {
            return 0;
        }
        ServerLevel world = player.level();
        // Recall only applies in the dimension where the drop happened.
        if (!snap.dimension().equals(world.dimension())) {
            return 0;
        }
        if (!BlockDominionRules.canRecall(
                world.getGameTime(),
                snap.deactivatedAtTick(),
                snap.died())) {
            return 0;
        }
        // Recall stops once the reserve reaches the clamped capacity. Blocks still left in the
        // world cannot be recalled again, because the snapshot is already gone.
        int capacity = BlockDominionRules.clampCapacity(SyneNorConfig.SERVER.blockDominionCapacity);
        int recalled = 0;
        for (DroppedBlock entry : snap.blocks()) {
            if (st.reserve.size() >= capacity) break;
            BlockPos pos = entry.pos();
            if (!world.hasChunkAt(pos) || !world.isInWorldBounds(pos)) continue;
            BlockState current = world.getBlockState(pos);
            // A position counts only if it still holds exactly the dropped state, passes the
            // pickup check and is actually cleared to air. Replaced or changed blocks are skipped.
            if (current.equals(entry.state()) && canPickUpWorldBlock(world, pos)
                    && world.setBlock(pos, Blocks.AIR.defaultBlockState(), 35)) {
                st.reserve.add(current);
                recalled++;
                world.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, current),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        6, 0.2, 0.2, 0.2, 0.08);
            }
        }
        return recalled;
    }

    /**
     * Returns the nearest block that can be picked up within {@code radius} horizontally
     * and a small vertical band around the player. Skips unloaded chunks and the two
     * blocks under the player's feet; blocks farther than two blocks away need air
     * directly above them.
     */
    private static BlockPos findNearestAutoBlock(
            ServerLevel world,
            ServerPlayer player,
            int radius
    ) {
        BlockPos feet = player.blockPosition();
        BlockPos underFeet = feet.below();
        BlockPos best = null;
        double bestDistSq = Double.MAX_VALUE;

        // The vertical band runs from three below the feet to four above, limited to the world's
        // height range.
        int minY = Math.max(world.getMinY(), feet.getY() - 3);
        int maxY = Math.min(world.getMaxY() + 1 - 1, feet.getY() + 4);

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int horizSq = dx * dx + dz * dz;
                // Columns outside the horizontal circle of the radius are skipped, which gives a
                // disc instead of a square.
                if (horizSq > radius * radius) continue;
                int x = feet.getX() + dx;
                int z = feet.getZ() + dz;
                if (!world.getChunkSource().hasChunk(x >> 4, z >> 4)) continue;
                // Distance is checked before the costlier pickup test, so a position no closer
                // than the current best is skipped early. On equal distance, the first position
                // found wins.
                for (int y = maxY; y >= minY; y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // The two cells under the feet are never chosen, so the player's own footing
                    // is never picked.
                    if (pos.equals(underFeet) || pos.equals(underFeet.below())) continue;
                    double d2 = pos.distSqr(feet);
                    if (d2 >= bestDistSq) continue;
                    if (!canPickUpWorldBlock(world, pos)) continue;
                    BlockState above = world.getBlockState(pos.above());
                    // distSqr above 4 means more than two blocks away. Such candidates must have
                    // air on top, while closer blocks may be covered.
                    if (!above.isAir() && d2 > 4.0) {
                        continue;
                    }
                    best = pos;
                    bestDistSq = d2;
                }
            }
        }
        return best;
    }

    /**
     * Marks the heartbeat tick, packs the state flags and reserve block ids, and broadcasts them
     * with an optional event position and block id to clients within 96 blocks.
     */
    private static void sync(
            ServerPlayer player,
            PlayerState st,
            int eventKind,
            double ex,
            double ey,
            double ez,
            int eventBlockId
    ) {
        ServerLevel world = player.level();
        st.lastHeartbeatTick = world.getGameTime();
        // Each flag uses a fixed bit. Meteor tier 2 sets 8192, and tier 3 sets both 8192 and
        // 16384. Bit 32768 is set when auto defense is off.
        int flags = (st.stowed ? BlockDominionRules.FLAG_STOWED : 0)
                | (st.volleyCharging ? BlockDominionRules.FLAG_VOLLEY_CHARGING : 0)
                | (st.hiddenInCutscene ? BlockDominionRules.FLAG_HIDDEN : 0)
                | (st.wingFlying ? BlockDominionRules.FLAG_FLYING : 0)
                | (st.wingBoosting ? BlockDominionRules.FLAG_BOOSTING : 0)
                | (st.airStairsActive ? BlockDominionRules.FLAG_AIR_STAIRS : 0)
                | (st.rapidFiring ? BlockDominionRules.FLAG_RAPID_FIRING : 0)
                | (st.rainingOverhead ? BlockDominionRules.FLAG_UMBRELLA : 0)
                | (st.wingGlideMode ? BlockDominionRules.FLAG_GLIDE_MODE : 0)
                | (st.stairAscending ? BlockDominionRules.FLAG_STAIR_ASCEND : 0)
                | (st.liquidStrideActive ? BlockDominionRules.FLAG_LIQUID_STRIDE : 0)
                | (st.sovereignPerchActive ? BlockDominionRules.FLAG_PERCH : 0)
                | (st.meteorDiveActive ? BlockDominionRules.FLAG_METEOR_DIVE : 0)
                | (st.meteorDiveTier >= 2 ? BlockDominionRules.FLAG_METEOR_TIER2 : 0)
                | (st.meteorDiveTier >= 3 ? BlockDominionRules.FLAG_METEOR_TIER3 : 0)
                | (!isAutoDefenseEnabled(player) ? BlockDominionRules.FLAG_AUTO_DEFENSE_OFF : 0);
        // Each reserve state goes out as its numeric block-state id, in reserve order.
        int[] ids = new int[st.reserve.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Block.getId(st.reserve.get(i));
        }
        // A volley charging while not stowed shows ORBITAL_METEOR when wing flying and VOLLEY_FAN
        // otherwise. Otherwise manual mode shows the stored formation and every other mode shows
        // IDLE.
        BlockDominionBrain.FormationKind form = st.volleyCharging && !st.stowed
                ? (st.wingFlying ? BlockDominionBrain.FormationKind.ORBITAL_METEOR : BlockDominionBrain.FormationKind.VOLLEY_FAN)
                : (st.mode == BlockDominionRules.Mode.MANUAL ? st.formation : BlockDominionBrain.FormationKind.IDLE);
        // Mode and formation are sent as enum ordinals, so reordering either enum changes the
        // values clients receive.
        BlockDominionStatePayload payload = new BlockDominionStatePayload(
                player.getId(),
                st.mode.ordinal(),
                flags,
                st.volleyChargeTicks,
                form.ordinal(),
                (float) st.threatPrimary.x,
                (float) st.threatPrimary.y,
                (float) st.threatPrimary.z,
                (float) st.threatSecondary.x,
                (float) st.threatSecondary.y,
                (float) st.threatSecondary.z,
                ids,
                eventKind,
                ex,
                ey,
                ez,
                eventBlockId
        );
        Services.NETWORK.sendToNearby(world, player.position(), SYNC_RADIUS, payload);
    }

    /**
     * Fires dominion block projectiles from a living caster toward a target point:
     * one for {@code subAction} 1, otherwise a fan of five. Returns {@code false}
     * when any argument is null.
     */
    public static boolean castAsEntity(
            ServerLevel world,
            LivingEntity caster,
            Vec3 targetPos,
            int subAction
    ) {
        // Terrain damage is allowed by default.
        return castAsEntity(world, caster, targetPos, subAction, true);
    }

    /**
     * Spawns one projectile for subAction 1 and five otherwise, with optional terrain damage. It
     * returns false only when world, caster or target is null.
     */
    public static boolean castAsEntity(
            ServerLevel world,
            LivingEntity caster,
            Vec3 targetPos,
            int subAction,
            boolean allowTerrainDamage
    ) {
        if (world == null || caster == null || targetPos == null) {
            return false;
        }
        Vec3 eye = caster.getEyePosition();
        Vec3 delta = targetPos.subtract(eye);
        // If the target nearly coincides with the eye, the caster's look direction is used. The
        // right vector comes from crossing with up. It falls back to +X when aiming straight up or
        // down, where the cross product is near zero.
        Vec3 dir = delta.lengthSqr() < 1.0E-4D
                ? caster.getLookAngle().normalize()
                : delta.normalize();
        Vec3 right = dir.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0E-4D) {
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }
        // The block under the caster leads the palette. Air or fluid there is replaced by
        // deepslate.
        BlockState sampled = world.getBlockState(caster.blockPosition().below());
        if (sampled.isAir() || !sampled.getFluidState().isEmpty()) {
            sampled = Blocks.DEEPSLATE.defaultBlockState();
        }
        BlockState[] palette = new BlockState[] {
                sampled,
                Blocks.STONE.defaultBlockState(),
                Blocks.COBBLESTONE.defaultBlockState(),
                Blocks.BLACKSTONE.defaultBlockState(),
                Blocks.OBSIDIAN.defaultBlockState()
        };
        boolean single = subAction == 1;
        int count = single ? 1 : 5;
        double speed = single ? 3.2 : 3.6;
        for (int i = 0; i < count; i++) {
            // For the five-shot fan, spread runs -1.8, -0.9, 0, 0.9, 1.8 and lift runs 0.9, 0.65,
            // 0.4, 0.65, 0.9, so the outer shots start higher.
            double spread = count == 1 ? 0.0 : (i - (count - 1) * 0.5) * 0.9;
            double lift = count == 1 ? 0.2 : 0.4 + Math.abs(i - 2) * 0.25;
            Vec3 spawn = eye.add(dir.scale(1.6))
                    .add(right.scale(spread))
                    .add(0.0, lift, 0.0);
            Vec3 aim = targetPos.subtract(spawn);
            // Each shot aims from its own spawn point toward the target, so the fan converges
            // there.
            Vec3 shotDir = aim.lengthSqr() < 1.0E-4D ? dir : aim.normalize();
            DominionBlockProjectileEntity proj = new DominionBlockProjectileEntity(
                    world,
                    caster,
                    palette[i % palette.length],
                    !single
            );
            proj.setAllowTerrainDamage(allowTerrainDamage);
            proj.setPos(spawn.x, spawn.y, spawn.z);
            proj.setDeltaMovement(shotDir.scale(speed));
            world.addFreshEntity(proj);
        }
        // The single shot plays at a higher pitch than the fan.
        world.playSound(null, caster.getX(), caster.getY(), caster.getZ(), FIRE_SFX, SoundSource.PLAYERS, 1.0F, single ? 1.15F : 0.9F);
        return true;
    }
}
