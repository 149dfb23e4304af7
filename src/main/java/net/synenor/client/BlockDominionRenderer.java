/*
 * Keeps the client-side visual state for the block dominion skill in static maps and lists, so it
 * lives for the whole client session until reset() clears it. Formations are keyed by entity id,
 * cages by a packed caster/target key and pillars by caster id. Short-lived effects (monuments,
 * tracers, blasts, flashes, wakes, parries, waves, step flashes) sit in their own lists. The
 * public query methods look up the local player's formation through the player's entity id and
 * combine its mode with the cutscene flag. Camera roll and FOV are stored as previous/current
 * pairs and interpolated by partial tick.
 */
package net.synenor.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.synenor.config.SyneNorConfig;
import net.synenor.skill.BlockDominionBrain;
import net.synenor.skill.BlockDominionPalette;
import net.synenor.skill.BlockDominionRules;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * All state is static, so the private constructor only keeps the class from being instantiated.
 */
public final class BlockDominionRenderer {
    private BlockDominionRenderer() {}

    /**
     * One block of a formation; position, scale and rotation keep previous copies so drawing can
     * interpolate between ticks. Pickup and morph start ticks default to -1000, far before any
     * real game tick.
     */
    private static final class VisualBlock {
        BlockState state;
        Vec3 pos;
        Vec3 prevPos;
        Vec3 vel = Vec3.ZERO;
        Vec3 scale;
        Vec3 prevScale;
        float spinPhase;
        final Quaternionf rot = new Quaternionf();
        final Quaternionf prevRot = new Quaternionf();
        boolean rotInit;
        Vec3 pickupOrigin;
        long pickupStartTick = -1000L;
        int pickupDelay = 0;
        int pickupDuration = 11;
        boolean surgeTech = false;
        boolean lockSparked = false;
        Vec3 morphOrigin;
        long morphStartTick = -1000L;
        int morphDuration = 8;
        int morphDelay = 0;
        double morphArcLift = 0.0;

        /**
         * Previous position and scale start equal to the current ones, so the first interpolated
         * frame does not sweep in from elsewhere; scale is uniform on all three axes.
         */
        VisualBlock(BlockState state, Vec3 startPos, float startScale, float spinPhase) {
            this.state = state;
            this.pos = startPos;
            this.prevPos = startPos;
            this.scale = new Vec3(startScale, startScale, startScale);
            this.prevScale = this.scale;
            this.spinPhase = spinPhase;
        }
    }

    private static final class ParryBurst {
        final int playerId;
        final Vec3 direction;
        final BlockState state;
        final long startTick;

        ParryBurst(int playerId, Vec3 direction, BlockState state, long startTick) {
            this.playerId = playerId;
            // A squared length of 0.0001 or less (length of 0.01 or less) falls back to +Z, so the
            // stored direction is always unit length.
            this.direction = direction.lengthSqr() > 0.0001 ? direction.normalize() : new Vec3(0.0, 0.0, 1.0);
            this.state = state;
            this.startTick = startTick;
        }
    }

    private static final class WaveBurst {
        final int playerId;
        final Vec3 axis;
        final double maxRadius;
        final int duration;
        final long startTick;
        final long seed;
        final int pR;
        final int pG;
        final int pB;
        final int dR;
        final int dG;
        final int dB;

        WaveBurst(int playerId, Vec3 axis, double maxRadius, int duration, long startTick, BlockDominionPalette pal) {
            this.playerId = playerId;
            // A near-zero axis falls back to +Y, the same way ParryBurst falls back to +Z.
            this.axis = axis.lengthSqr() > 0.0001 ? axis.normalize() : new Vec3(0.0, 1.0, 0.0);
            this.maxRadius = maxRadius;
            this.duration = duration;
            this.startTick = startTick;
            // The seed mixes start tick and player id, for example tick 100 and player 5 give 3700
            // + 65 = 3765. The int id is promoted to long before multiplying.
            this.seed = startTick * 37L + playerId * 13L;
            // Palette colours are copied at creation, so a later palette change on the formation
            // does not recolour a running wave.
            this.pR = pal.primaryR;
            this.pG = pal.primaryG;
            this.pB = pal.primaryB;
            this.dR = pal.darkR;
            this.dG = pal.darkG;
            this.dB = pal.darkB;
        }
    }

    private static final class StepFlash {
        final Vec3 pos;
        final long startTick;
        final int pR;
        final int pG;
        final int pB;
        final int dR;
        final int dG;
        final int dB;

        /**
         * Like WaveBurst, the flash keeps its own copy of the primary and dark colours from the
         * palette it was created with.
         */
        StepFlash(Vec3 pos, long startTick, BlockDominionPalette pal) {
            this.pos = pos;
            this.startTick = startTick;
            this.pR = pal.primaryR;
            this.pG = pal.primaryG;
            this.pB = pal.primaryB;
            this.dR = pal.darkR;
            this.dG = pal.darkG;
            this.dB = pal.darkB;
        }
    }

    /**
     * Used as the initial capacity of each wing trail deque.
     */
    private static final int WING_TRAIL_LEN = 18;

    /**
     * Per-entity formation mirrored on the client; defaults are mode OFF, formation IDLE and the
     * sovereign gold palette. Colours are floats so stepPalette can blend in fractional steps.
     */
    private static final class ClientFormation {
        BlockDominionRules.Mode mode = BlockDominionRules.Mode.OFF;
        BlockDominionBrain.FormationKind formation = BlockDominionBrain.FormationKind.IDLE;
        BlockDominionPalette palette = BlockDominionPalette.SOVEREIGN_GOLD;

        // Current palette colours, smoothed toward the palette's colours in stepPalette.
        float pR = 248f;
        float pG = 206f;
        float pB = 84f;

        float hR = 255f;
        float hG = 240f;
        float hB = 174f;

        float dR = 30f;
        float dG = 22f;
        float dB = 14f;

        float mR = 148f;
        float mG = 108f;
        float mB = 38f;

        /**
         * Each colour accessor rounds its float channel and clamps it to 0..255, for example 247.6
         * becomes 248.
         */
        int pr() {
            return Mth.clamp(Math.round(pR), 0, 255);
        }

        int pg() {
            return Mth.clamp(Math.round(pG), 0, 255);
        }

        int pb() {
            return Mth.clamp(Math.round(pB), 0, 255);
        }

        int hr() {
            return Mth.clamp(Math.round(hR), 0, 255);
        }

        int hg() {
            return Mth.clamp(Math.round(hG), 0, 255);
        }

        int hb() {
            return Mth.clamp(Math.round(hB), 0, 255);
        }

        int dr() {
            return Mth.clamp(Math.round(dR), 0, 255);
        }

        int dg() {
            return Mth.clamp(Math.round(dG), 0, 255);
        }

        int db() {
            return Mth.clamp(Math.round(dB), 0, 255);
        }

        int mr() {
            return Mth.clamp(Math.round(mR), 0, 255);
        }

        int mg() {
            return Mth.clamp(Math.round(mG), 0, 255);
        }

        int mb() {
            return Mth.clamp(Math.round(mB), 0, 255);
        }

        /** Smoothly blends the current palette toward the target palette so colour changes never pop. */
        void stepPalette() {
            // Each call closes 14% of the remaining gap, for example a channel at 248 heading for
            // 100 becomes 248 + 0.14 × (100 − 248) = 227.28. The gap shrinks by a factor of 0.86
            // per call, so about 22% is left after ten calls.
            float rate = 0.14f;
            pR = Mth.lerp(rate, pR, palette.primaryR);
            pG = Mth.lerp(rate, pG, palette.primaryG);
            pB = Mth.lerp(rate, pB, palette.primaryB);
            hR = Mth.lerp(rate, hR, palette.hotR);
            hG = Mth.lerp(rate, hG, palette.hotG);
            hB = Mth.lerp(rate, hB, palette.hotB);
            dR = Mth.lerp(rate, dR, palette.darkR);
            dG = Mth.lerp(rate, dG, palette.darkG);
            dB = Mth.lerp(rate, dB, palette.darkB);
            mR = Mth.lerp(rate, mR, palette.midR);
            mG = Mth.lerp(rate, mG, palette.midG);
            mB = Mth.lerp(rate, mB, palette.midB);
        }
        /**
         * State flags for the formation; the public queries read them together with mode and
         * hiddenInCutscene.
         */
        boolean stowed;
        boolean volleyCharging;
        boolean hiddenInCutscene;
        boolean flying;
        boolean boosting;
        boolean glideMode;
        boolean airStairs;
        boolean stairAscending;
        boolean umbrella;
        boolean rapidFiring;
        boolean liquidStride;
        boolean sovereignPerch;
        boolean meteorDiving;
        int meteorTier;
        float meteorFold;
        float prevMeteorFold;
        int volleyTicks;
        /**
         * These tick markers start at -1000, well before any real tick.
         */
        long unfoldStartTick = -1000L;
        long shieldStartTick = -1000L;
        long lastFlapSoundTick = -1000L;
        long edgeSpreadStartTick = -1000L;
        Vec3 edgeSpreadOriginOffset = Vec3.ZERO;
        /**
         * Edge spread defaults; triggerEdgeSpread overwrites all five fields together.
         */
        double edgeSpreadMaxDist = 5.8;
        double edgeSpreadDuration = 16.0;
        float edgeSpreadIntensity = 1.0f;
        boolean fullWingArmed = true;
        long lastUpdateTick;
        Vec3 threatPrimary = new Vec3(0.0, 0.0, 1.0);
        Vec3 threatSecondary = Vec3.ZERO;
        Vec3 lastOwnerChest;
        /**
         * Visual blocks of the formation; localReserveCount reports the size of this list for the
         * local player.
         */
        final List<VisualBlock> blocks = new ArrayList<>();
        final ArrayDeque<Vec3> leftWingTrail = new ArrayDeque<>(WING_TRAIL_LEN);
        final ArrayDeque<Vec3> rightWingTrail = new ArrayDeque<>(WING_TRAIL_LEN);
        /**
         * Fixed array of seven step slots, with stepCount and stepCursor kept alongside it.
         */
        final Vec3[] stepSlots = new Vec3[7];
        int stepCount;
        int stepCursor;
        Vec3 lastStepAnchor;
    }

    /**
     * Formation per entity id; a missing entry reads as inactive, IDLE and the gold palette in the
     * queries below.
     */
    private static final Map<Integer, ClientFormation> FORMATIONS = new HashMap<>();

    /** Active cages, keyed by {@link #cageKey(int, int)}. */
    private static final Map<Long, ClientCage> ACTIVE_CAGES = new HashMap<>();
    /** One pillar per caster id. */
    private static final Map<Integer, ClientPillar> ACTIVE_PILLARS = new HashMap<>();

    /**
     * A finished impalement left in the world: pin position, block materials, spear directions,
     * start tick and palette.
     */
    private record ImpaledMonument(Vec3 pinPos, List<BlockState> blocks, Vec3[] spearDirs, long startTick,
            BlockDominionPalette palette) {}

    private static final List<ImpaledMonument> IMPALED_MONUMENTS = new ArrayList<>();
    private static void spawnImpaledMonument(ClientLevel world, Vec3 hitPos, List<BlockState> mats, Vec3[] dirs,
            long now, BlockDominionPalette pal) {
        // Snap the pin height onto nearby ground when the hit is close to it; keep at most 10 monuments.
        double pinY = hitPos.y;
        // Chunk coordinates come from the block coordinates shifted right by 4; the ground search
        // runs only when that chunk is loaded.
        int gx = Mth.floor(hitPos.x);
        int gz = Mth.floor(hitPos.z);
        if (world != null && world.getChunkSource().hasChunk(gx >> 4, gz >> 4)) {
            int approx = Mth.floor(hitPos.y);
            int groundY = findLocalGroundY(world, gx, gz, approx, 4, 7);
            // Integer.MIN_VALUE is the no-ground result.
            if (groundY != Integer.MIN_VALUE) {
                // For example, ground at 63 gives feet at 64.44. A hit at 65.5 is within 2.4 and
                // is pinned at 64.44, while a hit at 67 (2.56 away) keeps its own height.
                double feet = groundY + 1.44;
                if (Math.abs(hitPos.y - feet) <= 2.4) {
                    pinY = feet;
                }
            }
        }
        // The oldest monument (index 0) is dropped before adding, so the list never holds more
        // than 10.
        if (IMPALED_MONUMENTS.size() >= 10) {
            IMPALED_MONUMENTS.remove(0);
        }
        // Only the height is snapped; x and z are always taken from the hit.
        IMPALED_MONUMENTS.add(new ImpaledMonument(new Vec3(hitPos.x, pinY, hitPos.z), mats, dirs, now, pal));
    }

    private static final record MuzzleTracer(Vec3 origin, Vec3 dir, long startTick, BlockDominionPalette palette) {}

    private static final record MeteorBlast(Vec3 pos, int tier, long startTick) {}

    private static final record LandingFlash(Vec3 pos, double maxRadius, long startTick, BlockDominionPalette palette, boolean meteor, int tier) {}

    private static final record ProjectileWake(Vec3 worldPos, Vec3 dir, boolean volley, int entityId, BlockDominionPalette palette) {}

    /**
     * Effect lists for tracers, meteor blasts, landing flashes and projectile wakes; reset()
     * empties all of them.
     */
    private static final List<MuzzleTracer> MUZZLE_TRACERS = new ArrayList<>();
    private static final List<MeteorBlast> METEOR_BLASTS = new ArrayList<>();
    private static final List<LandingFlash> LANDING_FLASHES = new ArrayList<>();
    private static final List<ProjectileWake> PROJECTILE_WAKES = new ArrayList<>();

    /**
     * Cage state for one caster/target pair, stored under cageKey. impaleTick stays -1 until an
     * impale is recorded, and the bounding box defaults to 0.7 by 1.8.
     */
    private static final class ClientCage {
        final int casterId;
        final int targetId;
        final Vec3 anchor;
        final java.util.List<BlockState> blocks;
        final java.util.List<Vec3> launchOrigins;
        final long startTick;
        final BlockDominionPalette palette;
        final double yawOffset;
        boolean impaled;
        long impaleTick = -1L;
        boolean victimKilled;
        Vec3 impalePos;
        Vec3[] impaleDirs;
        float bbWidth = 0.7f;
        float bbHeight = 1.8f;

        ClientCage(int casterId, int targetId, Vec3 anchor, java.util.List<BlockState> blocks,
                java.util.List<Vec3> launchOrigins, long startTick, BlockDominionPalette palette, double yawOffset) {
            this.casterId = casterId;
            this.targetId = targetId;
            this.anchor = anchor;
            this.blocks = blocks;
            this.launchOrigins = launchOrigins;
            this.startTick = startTick;
            this.palette = palette;
            this.yawOffset = yawOffset;
        }
    }

    /**
     * Rising pillar for one caster, with base coordinates, current and previous height for
     * interpolation, and per-segment data.
     */
    private static final class ClientPillar {
        final int casterId;
        final double baseX;
        final double baseY;
        final double baseZ;
        final int maxBlocks;
        final long startTick;
        final BlockDominionPalette palette;
        final java.util.List<BlockState> blocks = new java.util.ArrayList<>();
        final java.util.List<Vec3> blockOrigins = new java.util.ArrayList<>();
        final java.util.List<Double> blockBornTicks = new java.util.ArrayList<>();
        double height = 0.0;
        double prevHeight = 0.0;
        boolean rising = true;
        long stoppedAtTick = -1L;
        long spreadStartTick;

        ClientPillar(int casterId, double baseX, double baseY, double baseZ, int maxBlocks, long startTick,
                BlockDominionPalette palette) {
            this.casterId = casterId;
            this.baseX = baseX;
            this.baseY = baseY;
            this.baseZ = baseZ;
            // A zero or negative block limit is raised to 1.
            this.maxBlocks = Math.max(1, maxBlocks);
            this.startTick = startTick;
            this.palette = palette;
            // The spread timer starts at the pillar's own start tick.
            this.spreadStartTick = startTick;
        }

        /**
         * The three segment lists are appended together, so index i in each of them always refers
         * to the same segment.
         */
        void addSegment(BlockState state, Vec3 origin, double bornTick) {
            blocks.add(state);
            blockOrigins.add(origin);
            blockBornTicks.add(bornTick);
        }

        /** Drawn height, clamped so nothing floats above a nearby caster standing lower down. */
        double renderedHeight(Entity caster, float partialTicks) {
            // The interpolated height is never below 0.18.
            double h = Math.max(0.18, Mth.lerp(partialTicks, prevHeight, height));
            if (caster != null) {
                Vec3 cPos = caster.getPosition(partialTicks);
                double dx = cPos.x - baseX;
                double dz = cPos.z - baseZ;
                // Clipping applies only when the caster is within 1.65 blocks horizontally and the
                // pillar is rising or the caster is below its top. For example, base 64, height 3
                // and caster at 65.2 give min(3, max(0.18, 1.2)) = 1.2.
                if (dx * dx + dz * dz <= 1.65 * 1.65 && (rising || cPos.y < baseY + h)) {
                    h = Math.min(h, Math.max(0.18, cPos.y - baseY));
                }
            }
            return h;
        }
    }

    /** Fallback impact frame state, used when post FX is not ready. */
    private static int impactFrameTicks;
    /**
     * Fallback frame length, effect seed, strength and colour, filled by triggerImpactFrame; the
     * default colour is a warm gold.
     */
    private static int impactFrameMax = 3;
    private static int impactFrameSeed;
    private static float impactFrameIntensity = 1.0f;
    private static int impactR = 255;
    private static int impactG = 218;
    private static int impactB = 108;

    /**
     * Camera roll and FOV multiplier, each kept as a previous/current pair for the partial-tick
     * interpolation in the getters below.
     */
    private static float camRollDeg;
    private static float prevCamRollDeg;
    private static float camFovMul = 1.0f;
    private static float prevCamFovMul = 1.0f;
    /**
     * NaN means no yaw has been recorded yet.
     */
    private static float lastPlayerYaw = Float.NaN;

    private static final java.util.List<ParryBurst> PARRIES = new java.util.ArrayList<>();
    private static final java.util.List<WaveBurst> WAVES = new java.util.ArrayList<>();
    private static final java.util.List<StepFlash> STEP_FLASHES = new java.util.ArrayList<>();
    /**
     * Render matrices, camera and partial tick captured for a later volumetric draw; reset() drops
     * it.
     */
    private static DeferredVolumetric deferredVolumetric;
    private static ClientLevel world;

    private record DeferredVolumetric(Matrix4f pose, Matrix4f modelView, Matrix4f projection, Camera camera,
            float partialTicks) {}

    /**
     * Clears every static map and list and resets the particle, post FX, pose and sound helpers.
     * Roll returns to 0 and FOV to 1, so the camera getters return neutral values until the next
     * update.
     */
    public static void reset() {
        FORMATIONS.clear();
        ACTIVE_CAGES.clear();
        ACTIVE_PILLARS.clear();
        IMPALED_MONUMENTS.clear();
        MUZZLE_TRACERS.clear();
        METEOR_BLASTS.clear();
        LANDING_FLASHES.clear();
        PROJECTILE_WAKES.clear();
        deferredVolumetric = null;
        PARRIES.clear();
        WAVES.clear();
        STEP_FLASHES.clear();
        DominionParticles.clear();
        DominionPostFx.reset();
        BlockDominionPose.reset();
        impactFrameTicks = 0;
        prevCamRollDeg = 0f; camRollDeg = 0f;
        prevCamFovMul = 1f; camFovMul = 1f;
        lastPlayerYaw = Float.NaN;
        world = null;
        BlockDominionSounds.reset();
    }

    /** Local camera roll in degrees, interpolated by partial tick. */
    public static float cameraRollDegrees(float partialTicks) {
        // For example, previous 2, current 4 and partialTicks 0.5 give 3 degrees.
        return Mth.lerp(partialTicks, prevCamRollDeg, camRollDeg);
    }

    /** Local FOV multiplier (partial-tick interpolated). 1.0 = unaltered. */
    public static double fovMultiplier(float partialTicks) {
        return Mth.lerp(partialTicks, prevCamFovMul, camFovMul);
    }

    public static boolean isLocalManualActive() {
        // True only in MANUAL mode and while not hidden by a cutscene.
        ClientFormation f = localFormation();
        return f != null && f.mode == BlockDominionRules.Mode.MANUAL && !f.hiddenInCutscene;
    }

    public static int localReserveCount() {
        ClientFormation f = localFormation();
        // Zero when the local player has no formation.
        return f == null ? 0 : f.blocks.size();
    }

    /** Packs caster id (high 32 bits) and target id (low 32 bits) into one key. */
    private static long cageKey(int casterId, int targetId) {
        // The mask stops a negative target id from sign-extending. Caster 1 and target -1 pack to
        // 0x00000001FFFFFFFF; without the mask, -1 would fill the high 32 bits and erase the
        // caster.
        return (long) casterId << 32 | targetId & 0xffffffffL;
    }

    public static boolean hasLocalActiveCage() {
        // Delegates to the count, which scans every cage.
        return localActiveCageCount() > 0;
    }

    public static boolean hasLocalPillar() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.player != null && ACTIVE_PILLARS.containsKey(mc.player.getId());
    }

    public static boolean isLocalPillarRising() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) {
            ClientPillar p = ACTIVE_PILLARS.get(mc.player.getId());
            return p != null && p.rising;
        }
        return false;
    }

    public static int localPillarBlockCount() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) {
            ClientPillar p = ACTIVE_PILLARS.get(mc.player.getId());
            // Reports whichever is larger, the segment count or the rounded-up height. For
            // example, 3 segments and height 4.2 give 5.
            return p == null ? 0 : Math.max(p.blocks.size(), Mth.ceil(p.height));
        }
        return 0;
    }

    /** Local pillar as {baseX, baseY, baseZ, height, rising (1 or 0)}, or null when there is none. */
    public static double[] localPillarState() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) {
            ClientPillar p = ACTIVE_PILLARS.get(mc.player.getId());
            if (p == null) {
                return null;
            }
            // The rising flag is encoded as 1.0 or 0.0 because the array holds doubles.
            return new double[]{p.baseX, p.baseY, p.baseZ, p.height, p.rising ? 1.0 : 0.0};
        }
        return null;
    }

    private static void triggerEdgeSpread(ClientFormation f, long startTick, Vec3 originOffset, double maxDist,
            double duration, float intensity) {
        // A null formation is ignored, and a null origin offset is stored as zero.
        if (f == null) {
            return;
        }
        f.edgeSpreadStartTick = startTick;
        f.edgeSpreadOriginOffset = originOffset == null ? Vec3.ZERO : originOffset;
        f.edgeSpreadMaxDist = maxDist;
        f.edgeSpreadDuration = duration;
        f.edgeSpreadIntensity = intensity;
    }

    public static int localActiveCageCount() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) {
            int myId = mc.player.getId();
            int n = 0;
            // A linear scan counting only cages whose caster is the local player.
            for (ClientCage c : ACTIVE_CAGES.values()) {
                if (c.casterId == myId) {
                    n++;
                }
            }
            return n;
        }
        return 0;
    }

    public static boolean isLocalWingFlying() {
        ClientFormation f = localFormation();
        // Wing flight counts only in MANUAL mode and while not hidden by a cutscene.
        return f != null && f.mode == BlockDominionRules.Mode.MANUAL && f.flying && !f.hiddenInCutscene;
    }

    public static boolean isLocalAirStairs() {
        ClientFormation f = localFormation();
        // Air stairs never report true while flying.
        return f != null && f.mode == BlockDominionRules.Mode.MANUAL && f.airStairs && !f.flying && !f.hiddenInCutscene;
    }

    public static boolean isLocalGlideMode() {
        ClientFormation f = localFormation();
        // Unlike the flight checks, glide, stowed and volley charging ignore mode and the cutscene
        // flag.
        return f != null && f.glideMode;
    }

    public static boolean isLocalStowed() {
        ClientFormation f = localFormation();
        return f != null && f.stowed;
    }

    public static boolean isLocalHiddenInCutscene() {
        // Reads the player directly instead of going through localFormation; a missing player
        // gives false.
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null) {
            return false;
        }
        ClientFormation f = FORMATIONS.get(me.getId());
        return f != null && f.hiddenInCutscene;
    }

    public static boolean isLocalVolleyCharging() {
        ClientFormation f = localFormation();
        return f != null && f.volleyCharging;
    }

    public static boolean isEntityActive(int entityId) {
        ClientFormation f = FORMATIONS.get(entityId);
        // Any mode other than OFF counts as active unless hidden by a cutscene.
        return f != null && f.mode != BlockDominionRules.Mode.OFF && !f.hiddenInCutscene;
    }

    public static boolean isEntityWingFlying(int entityId) {
        ClientFormation f = FORMATIONS.get(entityId);
        return f != null && f.mode == BlockDominionRules.Mode.MANUAL && f.flying && !f.hiddenInCutscene;
    }

    public static boolean isEntityVolleyCharging(int entityId) {
        ClientFormation f = FORMATIONS.get(entityId);
        return f != null && f.volleyCharging;
    }

    public static BlockDominionPalette localPalette() {
        ClientFormation f = localFormation();
        // Falls back to the gold palette when the local player has no formation.
        return f == null ? BlockDominionPalette.SOVEREIGN_GOLD : f.palette;
    }

    private static boolean useSovereignPerch(ClientFormation f) {
        // For a SOVEREIGN_PERCH formation, the perch config flag decides which one shows: perch
        // when the flag is on, active hover beats when it is off. Exactly one of the two is true.
        return f.formation == BlockDominionBrain.FormationKind.SOVEREIGN_PERCH && SyneNorConfig.CLIENT.dominionWingPerch;
    }

    public static boolean isSovereignPerchVisual(int entityId) {
        ClientFormation f = FORMATIONS.get(entityId);
        return f != null && f.mode == BlockDominionRules.Mode.MANUAL && !f.hiddenInCutscene && useSovereignPerch(f);
    }

    private static boolean useActiveHoverBeats(ClientFormation f) {
        return f.formation == BlockDominionBrain.FormationKind.SOVEREIGN_PERCH
                && !SyneNorConfig.CLIENT.dominionWingPerch;
    }

    public static boolean isActiveHoverBeatsVisual(int entityId) {
        ClientFormation f = FORMATIONS.get(entityId);
        return f != null && f.mode == BlockDominionRules.Mode.MANUAL && !f.hiddenInCutscene && useActiveHoverBeats(f);
    }

    /** Visible formation; a perch with the perch option off shows as wings hover. */
    public static BlockDominionBrain.FormationKind formationOf(int entityId) {
        ClientFormation f = FORMATIONS.get(entityId);
        if (f != null && f.mode == BlockDominionRules.Mode.MANUAL && !f.hiddenInCutscene) {
            if (f.formation == BlockDominionBrain.FormationKind.SOVEREIGN_PERCH
                    && !SyneNorConfig.CLIENT.dominionWingPerch) {
                return BlockDominionBrain.FormationKind.WINGS_HOVER;
            }
            return f.formation;
        }
        return BlockDominionBrain.FormationKind.IDLE;
    }

    private static ClientFormation localFormation() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) {
            return FORMATIONS.get(mc.player.getId());
        }
        return null;
    }

    private static void triggerImpactFrame(int ticks, float intensity, int seed, BlockDominionPalette pal) {
        // When post FX is ready, only the tick count and palette are passed on; intensity and seed
        // are used only by the fallback.
        if (DominionPostFx.ready()) {
            DominionPostFx.triggerImpact(ticks, pal);
            return;
        }
        // The remaining ticks keep the longer of the running frame and the new one, while the
        // maximum is taken from this call and floored at 1. For example, 5 remaining and a new 3
        // leave 5 ticks with a maximum of 3.
        impactFrameTicks = Math.max(impactFrameTicks, ticks);
        impactFrameMax = Math.max(1, ticks);
        impactFrameIntensity = intensity;
        impactFrameSeed = seed;
        impactR = pal.primaryR;
        impactG = pal.primaryG;
        impactB = pal.primaryB;
    }

    private static BlockState decodeState(int id) {
        // A zero or negative id, or a state that is null or air, all fall back to stone, so a
        // decoded block is never air.
        if (id <= 0) {
            return Blocks.STONE.defaultBlockState();
        }
        BlockState state = Block.stateById(id);
        return state == null || state.isAir() ? Blocks.STONE.defaultBlockState() : state;
    }
}
