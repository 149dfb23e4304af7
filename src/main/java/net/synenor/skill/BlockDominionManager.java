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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.synenor.config.SyneNorConfig;
import net.synenor.network.CinematicFxPayload;
import net.synenor.platform.Services;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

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
        final List<BlockState> blocks = new ArrayList<>();
        final ResourceKey<Level> dimension;
        final double baseX;
        final double baseY;
        final double baseZ;
        final int maxBlocks;
        final long startTick;
        double height;
        boolean rising = true;
        long stoppedAtTick = -1L;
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

        final double minRadius;

        final double maxRadius;

        final double waveSpeed;

        final double strength;

        final int maxBlocks;

        /**
         * Columns already handled, as Long keys; being a set, a column added twice is kept once.
         */
        final Set<Long> visitedCols = new HashSet<>();

        double currentRadius;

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
            sync(player, st, 0, player.getX(),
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
        if (st.mode != BlockDominionRules.Mode.OFF) sync(player, st, 0,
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
            if (st.mode != BlockDominionRules.Mode.MANUAL || st.reserve.size() < 6
                    || st.hiddenInCutscene || !player.isAlive() || player.isSpectator()) return false;
            // An ongoing flight returns true without touching the cooldown or resetting any flight
            // state.
            if (st.wingFlying) return true;
            // The cooldown is checked only for a real take-off, after all other preconditions
            // pass.
            if (!SkillCooldowns.ready(player, 9)) return false;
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
            sync(player, st, 7, player.getX(),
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
}
