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

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.config.SyneNorConfig;
import net.synenor.network.BlockDominionStatePayload;
import net.synenor.skill.BlockDominionBrain;
import net.synenor.skill.BlockDominionPalette;
import net.synenor.skill.BlockDominionRules;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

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

    /*
     * Turns each per-player Block Dominion state packet into client-side visual state and one-off
     * effects. Each packet overwrites that player's ClientFormation from its flag bits and fields. It
     * then reconciles the formation's VisualBlock list against the packet's block-state ids and runs
     * the effects for the packet's event kind. Static maps and capped lists hold formations, cages,
     * pillars, tracers, meteor blasts, parries and step flashes between packets. receive calls reset()
     * whenever the client level is not the one last seen. Cages and pillars are opened by one event
     * kind and advanced or closed by later ones for the same player (and target). The volley-charge
     * and ambient sound loops are driven by comparing flags with the values from the previous packet.
     */
    /*
     * Client-side entry points for the Block Dominion skill.
     */

    // ── Public API ────────────────────────────────────────────

    public static void receive(BlockDominionStatePayload payload) {
        ClientLevel current = Minecraft.getInstance().level;
        // A level change (including becoming null) calls reset() before any new state is stored,
        // so entries from the previous level are not mixed with the new one.
        if (current != world) {
            reset();
            world = current;
        }
        // With no level loaded, the packet is dropped after the reset.
        if (world == null) return;

        // Game time at receipt; every effect, morph and pickup created by this packet uses it as
        // its start tick.
        long now = world.getGameTime();
        BlockDominionRules.Mode mode = BlockDominionRules.Mode.byOrdinal(payload.mode());
        // Only OFF with an empty block list tears the player down, removing the formation and
        // pillar and stopping both sounds. Cages for this caster stay in ACTIVE_CAGES. OFF with
        // blocks still present continues normally.
        if (mode == BlockDominionRules.Mode.OFF && payload.blockStateIds().length == 0) {
            FORMATIONS.remove(payload.playerId());
            ACTIVE_PILLARS.remove(payload.playerId());
            BlockDominionSounds.stopLoop(payload.playerId());
            BlockDominionSounds.stopVolleyCharge(payload.playerId());
            return;
        }

        ClientFormation f = FORMATIONS.computeIfAbsent(payload.playerId(), k -> new ClientFormation());
        // Previous values are captured before the overwrite below so stow, volley and formation
        // transitions can be detected later in this call.
        boolean wasStowed = f.stowed;
        boolean wasVolley = f.volleyCharging;
        BlockDominionBrain.FormationKind prevFormation = f.formation;

        f.mode = mode;
        // Flag bits map as follows: 1 stowed, 2 volley charging, 4 hidden in cutscene, 8 flying,
        // 16 boosting, 32 air stairs, 64 rapid fire, 128 umbrella, 256 glide, 512 stair ascending,
        // 1024 liquid stride, 2048 sovereign perch, 4096 meteor diving, 8192 and 16384 meteor
        // tier.
        f.stowed = (payload.flags() & 1) != 0;
        f.volleyCharging = (payload.flags() & 2) != 0;
        f.hiddenInCutscene = (payload.flags() & 4) != 0;
        f.flying = (payload.flags() & 8) != 0;
        f.boosting = (payload.flags() & 16) != 0;
        f.glideMode = (payload.flags() & 256) != 0;
        f.airStairs = (payload.flags() & 32) != 0;
        f.stairAscending = (payload.flags() & 512) != 0;
        f.umbrella = (payload.flags() & 128) != 0;
        f.rapidFiring = (payload.flags() & 64) != 0;
        f.liquidStride = (payload.flags() & 1024) != 0;
        f.sovereignPerch = (payload.flags() & 2048) != 0;
        f.meteorDiving = (payload.flags() & 4096) != 0;
        // The highest tier bit wins. For example, flags 4096|8192 give tier 2, while 16384 gives 3
        // whatever else is set. 8192 without 4096 still gives 2, and diving with neither tier bit
        // gives 1.
        f.meteorTier = (payload.flags() & 16384) != 0 ? 3
                : (payload.flags() & 8192) != 0 ? 2
                : f.meteorDiving ? 1 : 0;
        f.volleyTicks = payload.volleyTicks();
        f.formation = BlockDominionBrain.FormationKind.byOrdinal(payload.formationKind());
        f.threatPrimary = new Vec3(payload.threat1X(), payload.threat1Y(), payload.threat1Z());
        f.threatSecondary = new Vec3(payload.threat2X(), payload.threat2Y(), payload.threat2Z());
        f.lastUpdateTick = now;

        // The owner may be out of the client's entity range. Its position is then taken from the
        // event coordinates, without the 1.25 chest offset.
        Entity owner = world.getEntity(payload.playerId());
        Vec3 ownerPos = owner != null
                ? owner.position().add(0, 1.25, 0)
                : new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
        Minecraft mc = Minecraft.getInstance();
        // Screen-space effects (shockwaves, impact frames, full-volume local sounds) below are
        // only triggered when this packet describes the viewing player.
        boolean isLocal = mc.player != null && mc.player.getId() == payload.playerId();

        // ids is the server's full current block multiset, not a delta. Order matters only for the
        // order in which new blocks are appended.
        int[] ids = payload.blockStateIds();
        int oldSize = f.blocks.size();
        // Reconcile current visuals with the authoritative permanent block multiset.
        // Removed blocks stay in removedBlocks so pillar/cage events can animate them.
        Map<Integer, Integer> targetCounts = new HashMap<>();
        // Counts per state id, e.g. ids [A, C] give {A:1, C:1}.
        for (int id : ids) {
            targetCounts.merge(id, 1, Integer::sum);
        }

        Map<Integer, Integer> keptCounts = new HashMap<>();
        List<VisualBlock> removedBlocks = new ArrayList<>();
        // Walking from the end lets remove(i) leave unvisited indices unshifted, and keeps the
        // later copies of a duplicated id. Example: blocks [A, A, B] with targets {A:1, C:1}: B is
        // removed, A at index 1 is kept, A at index 0 is removed. removedBlocks is then [B, A] and
        // blocks becomes [A].
        for (int i = f.blocks.size() - 1; i >= 0; i--) {
            int curId = Block.getId(f.blocks.get(i).state);
            int want = targetCounts.getOrDefault(curId, 0);
            int have = keptCounts.getOrDefault(curId, 0);
            if (have < want) {
                keptCounts.put(curId, have + 1);
            } else {
                // Removed blocks keep their current positions so cage, pillar and default events
                // below can launch visuals from where they were.
                removedBlocks.add(f.blocks.remove(i));
            }
        }

        List<BlockState> toAdd = new ArrayList<>();
        // Seeded with kept counts, so only the shortfall is added. In the example above, A is
        // already satisfied and only C is decoded and appended.
        Map<Integer, Integer> addedSoFar = new HashMap<>(keptCounts);
        for (int id : ids) {
            int have = addedSoFar.getOrDefault(id, 0);
            int want = targetCounts.getOrDefault(id, 0);
            if (have < want) {
                addedSoFar.put(id, have + 1);
                toAdd.add(decodeState(id));
            }
        }

        boolean isSurgeEvent = payload.eventKind() == 11;
        // Floored at 1 so the surge and delay formulas never divide by zero. They still
        // special-case a single block, since addedCount - 1 would be 0.
        int addedCount = Math.max(1, toAdd.size());
        for (int idx = 0; idx < toAdd.size(); idx++) {
            BlockState st = toAdd.get(idx);
            boolean isPickup = payload.eventKind() == 1 || isSurgeEvent;
            Vec3 spawnPos;
            if (isSurgeEvent) {
                // Surge blocks start on a spiral around the event point, with radius growing from
                // 2.2 to 5.6 across the batch and odd indices pushed out another 0.45. With 3
                // added: idx 0 gives radius 2.2, idx 1 gives 3.9 + 0.45 = 4.35, idx 2 gives 5.6.
                // The angle advances per index and drifts with game time.
                double frac = addedCount <= 1 ? 0.0 : idx / (double) (addedCount - 1);
                double ang = idx * 2.3999632 + now * 0.17;
                double rad = 2.2 + frac * 3.4 + (idx % 2) * 0.45;
                spawnPos = new Vec3(payload.eventX() + Math.cos(ang) * rad,
                        payload.eventY() - 0.18,
                        payload.eventZ() + Math.sin(ang) * rad);
            } else {
                spawnPos = isPickup
                        ? new Vec3(payload.eventX(), payload.eventY(), payload.eventZ())
                        : ownerPos;
            }
            // Surge blocks grow from nothing, pickups start near full size, and other additions
            // start small at the owner.
            float startScale = isSurgeEvent ? 0.0f : isPickup ? 0.94f : 0.25f;
            // Both size and idx grow with each add, so phases step by 2 × 1.37 per block. With 3
            // existing blocks: idx 0 gets 4.11, and idx 1 gets 6.85 mod 6.283 = 0.567.
            VisualBlock vb = new VisualBlock(st, spawnPos, startScale, ((f.blocks.size() + idx) * 1.37f) % 6.283f);
            if (isPickup) {
                vb.pickupOrigin = spawnPos;
                vb.pickupStartTick = now;
                vb.lockSparked = false;
                if (isSurgeEvent) {
                    vb.surgeTech = true;
                    // Integer stagger spreads surge arrivals over 15 ticks. With 4 blocks the
                    // delays are 0, 5, 10 and 15.
                    vb.pickupDelay = addedCount <= 1 ? 0 : idx * 15 / (addedCount - 1);
                    vb.pickupDuration = 10;
                } else {
                    vb.surgeTech = false;
                    vb.pickupDelay = 0;
                    vb.pickupDuration = 11;
                }
            }
            f.blocks.add(vb);
        }

        // Palette follows the carried block states whenever any remain. An emptied formation keeps
        // its previous palette after volley (4), orbital (12) or meteor (16) events, or if it
        // already had blocks before this packet. Gold is set only for a formation that was empty
        // and stays empty under any other event.
        if (!f.blocks.isEmpty()) {
            List<BlockState> states = new ArrayList<>(f.blocks.size());
            for (VisualBlock vb : f.blocks) states.add(vb.state);
            f.palette = BlockDominionPalette.resolveStates(states);
        } else if (payload.eventKind() != 4
                && payload.eventKind() != 12
                && payload.eventKind() != 16
                && oldSize == 0) {
            f.palette = BlockDominionPalette.SOVEREIGN_GOLD;
        }

        // Snapshot used by every effect in this call; effects that store it keep this palette even
        // if later packets change the formation's.
        BlockDominionPalette pal = f.palette;

        // Layout morph — fires when the formation shape changed
        if (prevFormation != f.formation && f.blocks.size() > 1 && owner != null) {
            reassignNearestSlots(f, owner, now);
            triggerFormationAssemblyWave(f, prevFormation, now);
        }

        switch (payload.eventKind()) {
            case 1 -> { // pickup
                Vec3 origin = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                DominionParticles.spawnRingBurst(origin, new Vec3(0, 1, 0), 0.55, 8, 0.14,
                        pal.primaryR, pal.primaryG, pal.primaryB, DominionParticles.STYLE_SHARD);
                BlockDominionSounds.play(origin, SoundEvents.DEEPSLATE_BREAK, 0.42f,
                        0.9f + Math.min(ids.length, 48) * 0.008f);
                BlockDominionSounds.play(origin, BlockDominionSounds.PICKUP, 0.5f,
                        0.94f + Math.min(ids.length, 48) * 0.008f);
            }
            case 2 -> { // parry
                // For parries the event coordinates carry a direction toward the threat, not a
                // position.
                Vec3 threatDir = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                if (PARRIES.size() >= 16) PARRIES.remove(0);
                PARRIES.add(new ParryBurst(payload.playerId(), threatDir,
                        decodeState(payload.eventBlockId()), now));
                Vec3 impactPt = ownerPos.add(threatDir.normalize().scale(1.35));
                DominionParticles.spawnRingBurst(impactPt, threatDir, 0.9, 22, 0.28,
                        pal.hotR, pal.hotG, pal.hotB, DominionParticles.STYLE_SHARD);
                BlockDominionSounds.play(ownerPos, BlockDominionSounds.PARRY, 0.9f, 1.02f);
                BlockDominionSounds.play(ownerPos, SoundEvents.SHIELD_BLOCK.value(), 0.58f, 1.12f);
                if (isLocal) DominionPostFx.triggerShockwave(0.42f, 8, pal);
                // spread tech across shield
                triggerEdgeSpread(f, now, threatDir.normalize().scale(1.35), 4.6, 13.0, 1.0f);
            }
            case 3 -> { // volley shot
                Vec3 muzzle = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                // Without the owner entity the aim falls back to +Z.
                Vec3 aim = owner != null ? owner.getViewVector(1.0f).normalize() : new Vec3(0, 0, 1);
                if (MUZZLE_TRACERS.size() >= 16) MUZZLE_TRACERS.remove(0);
                MUZZLE_TRACERS.add(new MuzzleTracer(muzzle, aim, now, pal));
                BlockDominionSounds.play(muzzle, BlockDominionSounds.FIRE, 0.84f,
                        0.94f + (float) ((now % 5) * 0.04));
            }
            case 4, 12 -> { // basic volley or orbital barrage release
                // Orbital release aims the wave straight up and uses a larger radius, longer
                // shockwave and one more impact frame than the basic volley.
                boolean orbital = payload.eventKind() == 12;
                BlockDominionSounds.stopVolleyCharge(payload.playerId());
                BlockDominionSounds.play(ownerPos, BlockDominionSounds.VOLLEY_RELEASE,
                        1.1f, orbital ? 0.88f : 1.0f);
                Vec3 aim = owner != null ? owner.getViewVector(1.0f) : new Vec3(0, 0, 1);
                addWave(payload.playerId(),
                        orbital ? new Vec3(0, 1, 0) : aim,
                        orbital ? 6.4 : 5.2, 14, now, pal);
                DominionParticles.spawnRingBurst(ownerPos.add(orbital ? new Vec3(0, 2.2, 0) : aim.scale(1.5)),
                        orbital ? new Vec3(0, 1, 0) : aim,
                        orbital ? 2.4 : 1.8, 34, 0.34,
                        pal.hotR, pal.hotG, pal.hotB, DominionParticles.STYLE_SHARD);
                if (isLocal) {
                    DominionPostFx.triggerShockwave(orbital ? 1.0f : 0.78f, orbital ? 16 : 12, pal);
                    // now & 0x3F folds game time into 0..63 as the value passed to
                    // triggerImpactFrame.
                    triggerImpactFrame(orbital ? 4 : 3, 1.0f, (int) (now & 0x3F), pal);
                }
            }
            case 5 -> { // unfold burst
                f.unfoldStartTick = now;
                addWave(payload.playerId(), new Vec3(0, 1, 0), 3.4, 14, now, pal);
                DominionParticles.spawnRingBurst(ownerPos, new Vec3(0, 1, 0), 1.4, 16, 0.18,
                        pal.primaryR, pal.primaryG, pal.primaryB, DominionParticles.STYLE_SHARD);
                if (isLocal) DominionPostFx.triggerShockwave(0.36f, 9, pal);
                // spread tech from center across whole body
                triggerEdgeSpread(f, now + 4, Vec3.ZERO, 4.4, 13.0, 0.72f);
                BlockDominionSounds.play(ownerPos, BlockDominionSounds.UNFOLD, 0.7f, 1.05f);
            }
            case 7 -> { // fold into wings / takeoff
                f.leftWingTrail.clear();
                f.rightWingTrail.clear();
                f.lastFlapSoundTick = now;
                addWave(payload.playerId(), new Vec3(0, 1, 0), 3.8, 12, now, pal);
                DominionParticles.spawnRingBurst(ownerPos, new Vec3(0, 1, 0), 1.6, 22, 0.24,
                        pal.primaryR, pal.primaryG, pal.primaryB, DominionParticles.STYLE_SHARD);
                if (isLocal) DominionPostFx.triggerShockwave(0.42f, 10, pal);
                BlockDominionSounds.play(ownerPos, BlockDominionSounds.WING_FLAP, 0.78f, 0.98f);
                BlockDominionSounds.play(ownerPos, SoundEvents.WIND_CHARGE_BURST.value(), 0.52f, 1.05f);
            }
            case 8 -> { // landing / deck return
                f.leftWingTrail.clear();
                f.rightWingTrail.clear();
                // Landing sound is suppressed while the formation is hidden for a cutscene.
                if (!f.hiddenInCutscene) {
                    BlockDominionSounds.play(ownerPos, BlockDominionSounds.UNFOLD, 0.45f, 0.82f);
                }
            }
            case 9 -> { // flight boost
                Vec3 aim = owner != null ? owner.getViewVector(1.0f) : new Vec3(0, 0, 1);
                addWave(payload.playerId(), aim, 4.2, 12, now, pal);
                DominionParticles.spawnRingBurst(ownerPos, aim, 1.5, 16, 0.30,
                        pal.hotR, pal.hotG, pal.hotB, DominionParticles.STYLE_EMBER);
                BlockDominionSounds.play(ownerPos, BlockDominionSounds.FLIGHT_BOOST, 0.88f, 1.04f);
                if (isLocal) DominionPostFx.triggerShockwave(0.54f, 10, pal);
            }
            case 10 -> { // liquid step
                Vec3 stepPos = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                if (STEP_FLASHES.size() >= 18) STEP_FLASHES.remove(0);
                STEP_FLASHES.add(new StepFlash(stepPos, now, pal));
                BlockDominionSounds.play(stepPos, SoundEvents.DEEPSLATE_STEP, 0.58f,
                        0.96f + (float) ((now % 4) * 0.04));
                BlockDominionSounds.play(stepPos, BlockDominionSounds.STEP, 0.34f,
                        0.98f + (float) ((now % 4) * 0.04));
            }
            case 11 -> { // surge: blocks gathered from a ring around the event position
                Vec3 base = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                addWave(payload.playerId(), new Vec3(0, 1, 0), 7.8, 16, now, pal);
                DominionParticles.spawnRingBurst(base.add(0, 0.35, 0), new Vec3(0, 1, 0), 3.6, 42, 0.30,
                        pal.primaryR, pal.primaryG, pal.primaryB, DominionParticles.STYLE_SHARD);
                // Ten smoke puffs at 36-degree steps on a 2.6 radius ring, each drifting outward
                // and up.
                for (int s = 0; s < 10; s++) {
                    double a = Math.PI * 2.0 * s / 10.0;
                    Vec3 p = base.add(Math.cos(a) * 2.6, 0.25, Math.sin(a) * 2.6);
                    DominionParticles.spawnSmoke(p, new Vec3(Math.cos(a) * 0.08, 0.09, Math.sin(a) * 0.08),
                            0.72f, 18, pal.midR, pal.midG, pal.midB, 110);
                }
                if (isLocal) DominionPostFx.triggerShockwave(0.88f, 14, pal);
                triggerEdgeSpread(f, now + 12, Vec3.ZERO, 4.8, 14.0, 0.78f);
                BlockDominionSounds.play(base, BlockDominionSounds.SURGE, 1.05f, 0.96f);
            }
            case 13 -> { // hero landing impact
                f.leftWingTrail.clear();
                f.rightWingTrail.clear();

                Vec3 landPos = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                BlockDominionPose.triggerHeroLanding(payload.playerId(), now);

                // Non-meteor upheaval: the flag is false and the tier is 0, using the formation
                // palette.
                spawnSeismicUpheaval(landPos, now, pal, false, 0);

                // Kick orbiting blocks outward from the landing point.
                for (VisualBlock vb : f.blocks) {
                    Vec3 out = vb.pos.subtract(landPos);
                    Vec3 horiz = new Vec3(out.x, 0, out.z);
                    // A block straight above or below the landing point has no horizontal
                    // direction and is kicked along +X. Each block gets 0.45 outward plus 0.18
                    // upward velocity.
                    Vec3 dir = horiz.lengthSqr() > 0.0001 ? horiz.normalize() : new Vec3(1, 0, 0);
                    vb.vel = dir.scale(0.45).add(0, 0.18, 0);
                }

                addWave(payload.playerId(), new Vec3(0, 1, 0), 6.8, 16, now, pal);
                DominionParticles.spawnRingBurst(landPos.add(0, 0.18, 0), new Vec3(0, 1, 0), 2.8, 44, 0.34,
                        pal.hotR, pal.hotG, pal.hotB, DominionParticles.STYLE_SHARD);
                for (int s = 0; s < 10; s++) {
                    double ang = Math.PI * 2.0 * s / 10.0;
                    DominionParticles.spawnSmoke(landPos.add(Math.cos(ang) * 2.1, 0.28, Math.sin(ang) * 2.1),
                            new Vec3(Math.cos(ang) * 0.14, 0.08, Math.sin(ang) * 0.14),
                            0.68f, 18, pal.midR, pal.midG, pal.midB, 115);
                }

                if (isLocal) DominionPostFx.triggerShockwave(0.68f, 12, pal);
                BlockDominionSounds.play(landPos, BlockDominionSounds.WING_FLAP, 0.95f, 0.66f);
                BlockDominionSounds.play(landPos, BlockDominionSounds.IMPACT, 0.88f, 0.80f);
            }
            case 14 -> { // Bullet cage
                Vec3 anchor = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                int targetId = payload.eventBlockId();
                List<BlockState> cageBlocks = new ArrayList<>(8);
                List<Vec3> launchOrigins = new ArrayList<>(8);
                // A cage always has 8 blocks. The blocks the server just removed from the
                // formation come first and launch from their current positions. Any shortfall
                // borrows states from the remaining formation, cycling by index, or deepslate
                // bricks if none remain. These extra blocks launch from an 8-point ring of radius
                // 1.8 around the owner.
                for (int i = 0; i < 8; i++) {
                    if (i < removedBlocks.size()) {
                        VisualBlock src = removedBlocks.get(i);
                        cageBlocks.add(src.state);
                        launchOrigins.add(src.pos);
                    } else {
                        BlockState bs = f.blocks.isEmpty()
                                ? Blocks.DEEPSLATE_BRICKS.defaultBlockState()
                                : f.blocks.get(i % f.blocks.size()).state;
                        cageBlocks.add(bs);
                        double ang = Math.PI * 2.0 * i / 8.0;
                        launchOrigins.add(ownerPos.add(Math.cos(ang) * 1.8, 0.25, Math.sin(ang) * 1.8));
                    }
                }
                // The cage's angular offset follows the caster's yaw in radians, or 0.35 when the
                // caster is not loaded. Event 17 uses the same fallback.
                double yawOff = owner != null ? Math.toRadians(owner.getYRot()) : 0.35;
                ACTIVE_CAGES.put(cageKey(payload.playerId(), targetId),
                        new ClientCage(payload.playerId(), targetId, anchor, cageBlocks,
                                launchOrigins, now, pal, yawOff));
                DominionParticles.spawnRingBurst(anchor, new Vec3(0, 1, 0), 1.65, 28, 0.26,
                        pal.primaryR, pal.primaryG, pal.primaryB, DominionParticles.STYLE_SHARD);
                if (isLocal) DominionPostFx.triggerShockwave(0.42f, 9, pal);
                BlockDominionSounds.play(anchor, BlockDominionSounds.SHIELD_LOCK, 0.98f, 0.88f);
            }
            case 15 -> { // Bullet cage release
                int targetId = payload.eventBlockId();
                // Removing the cage ends its rendering. A monument is left only if an impale event
                // marked the victim as killed; spear directions are then reused from that event or
                // recomputed as 6 from the cage yaw.
                ClientCage old = ACTIVE_CAGES.remove(cageKey(payload.playerId(), targetId));
                if (old != null) {
                    Vec3 endPos = old.impalePos != null ? old.impalePos : old.anchor;
                    if (old.impaled && old.victimKilled) {
                        Vec3[] dirs = old.impaleDirs != null
                                ? old.impaleDirs
                                : BlockDominionBrain.cageSpearDirections(6, old.yawOffset);
                        spawnImpaledMonument(world, endPos, old.blocks, dirs, now, old.palette);
                    }
                    DominionParticles.spawnRingBurst(endPos, new Vec3(0, 1, 0), 1.35, 18, 0.20,
                            old.palette.primaryR, old.palette.primaryG, old.palette.primaryB, DominionParticles.STYLE_SHARD);
                }
            }
            case 16 -> { // Meteor crash impact, scaled by tier
                f.leftWingTrail.clear();
                f.rightWingTrail.clear();
                Vec3 impactPos = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                // Tier arrives in eventBlockId and is clamped to 1..3, so out-of-range values
                // still produce an effect.
                int tier = Mth.clamp(payload.eventBlockId(), 1, 3);
                BlockDominionPose.triggerHeroLanding(payload.playerId(), now);
                spawnSeismicUpheaval(impactPos, now, BlockDominionPalette.INFERNO_OBSIDIAN, true, tier);

                // Kick grows with tier: tier 1 gives 0.93 outward and 0.38 up; tier 3 gives 1.49
                // outward and 0.66 up.
                double kickScale = 0.65 + tier * 0.28;
                for (VisualBlock vb : f.blocks) {
                    Vec3 out = vb.pos.subtract(impactPos);
                    Vec3 horiz = new Vec3(out.x, 0, out.z);
                    Vec3 dir = horiz.lengthSqr() > 0.0001 ? horiz.normalize() : new Vec3(1, 0, 0);
                    vb.vel = dir.scale(kickScale).add(0, 0.24 + tier * 0.14, 0);
                }

                if (METEOR_BLASTS.size() >= 8) METEOR_BLASTS.remove(0);
                METEOR_BLASTS.add(new MeteorBlast(impactPos, tier, now));
                // Two waves: an inferno-palette outer one and a formation-palette inner one. At
                // tier 2 they get radius 15.9 over 26 ticks and radius 9.3 over 18 ticks.
                addWave(payload.playerId(), new Vec3(0, 1, 0), 7.5 + tier * 4.2, 18 + tier * 4,
                        now, BlockDominionPalette.INFERNO_OBSIDIAN);
                addWave(payload.playerId(), new Vec3(0, 1, 0), 4.5 + tier * 2.4, 14 + tier * 2,
                        now, pal);
                DominionParticles.spawnRingBurst(impactPos.add(0, 0.25, 0), new Vec3(0, 1, 0), 2.8 + tier * 1.6,
                        36 * tier, 0.38 + tier * 0.12, 255, tier == 3 ? 82 : 128, tier == 3 ? 20 : 32, DominionParticles.STYLE_EMBER);
                DominionParticles.spawnRingBurst(impactPos.add(0, 0.20, 0), new Vec3(0, 1, 0), 2.2 + tier * 1.1,
                        24 * tier, 0.34 + tier * 0.08, 255, 238, 165, DominionParticles.STYLE_SHARD);
                // Smoke count is 8 per tier, spread evenly. Tier 3 gives 24 puffs on a 5.5 radius
                // ring.
                for (int s = 0; s < 8 * tier; s++) {
                    double ang = Math.PI * 2.0 * s / (8.0 * tier);
                    double r = 1.6 + tier * 1.3;
                    DominionParticles.spawnSmoke(impactPos.add(Math.cos(ang) * r, 0.35, Math.sin(ang) * r),
                            new Vec3(Math.cos(ang) * (0.14 + tier * 0.06), 0.12 + tier * 0.06,
                                    Math.sin(ang) * (0.14 + tier * 0.06)),
                            0.75f + tier * 0.32f, 22 + tier * 5, 255, tier == 3 ? 76 : 118, 24, 145);
                }

                if (isLocal) {
                    DominionPostFx.triggerShockwave(1.0f, 16 + tier * 4, BlockDominionPalette.INFERNO_OBSIDIAN);
                    triggerImpactFrame(2 + tier, 1.0f, (int) (now & 0x3F),
                            BlockDominionPalette.INFERNO_OBSIDIAN);
                    // The viewing player hears the crash through playLocalFull; others get
                    // positional sounds at the impact with higher volume. Pitch drops 0.10 per
                    // tier in both cases.
                    BlockDominionSounds.playLocalFull(BlockDominionSounds.METEOR_CATACLYSM, 1.15f + tier * 0.25f, 1.04f - tier * 0.10f);
                    BlockDominionSounds.playLocalFull(BlockDominionSounds.IMPACT, 0.95f + tier * 0.20f, 0.72f - tier * 0.05f);
                } else {
                    BlockDominionSounds.play(impactPos, BlockDominionSounds.METEOR_CATACLYSM, 1.5f + tier * 0.45f, 1.04f - tier * 0.10f);
                    BlockDominionSounds.play(impactPos, BlockDominionSounds.IMPACT, 1.2f + tier * 0.25f, 0.72f - tier * 0.05f);
                }
            }
            case 17 -> { // enemy impaled on a cage spear
                Vec3 hitPos = new Vec3(payload.eventX(), payload.eventY(), payload.eventZ());
                // eventBlockId packs the target id shifted left once with the killed flag in bit
                // 0. For example, 85 gives target 42, killed.
                int packed = payload.eventBlockId();
                int targetId = packed >>> 1;
                boolean killed = (packed & 1) != 0;
                ClientCage cage = ACTIVE_CAGES.get(cageKey(payload.playerId(), targetId));
                // Spear directions are computed even with no cage so the particles still fan out.
                Vec3[] dirs = BlockDominionBrain.cageSpearDirections(6,
                        cage != null ? cage.yawOffset : 0.35);
                if (cage != null) {
                    cage.impaled = true;
                    cage.impaleTick = now;
                    cage.victimKilled = killed;
                    cage.impalePos = hitPos;
                    cage.impaleDirs = dirs;
                }
                for (Vec3 d : dirs) {
                    DominionParticles.spawnRingBurst(hitPos.add(d.scale(1.1)), d, 0.92, 12, 0.36,
                            pal.hotR, pal.hotG, pal.hotB, DominionParticles.STYLE_SHARD);
                    DominionParticles.spawn(hitPos.add(d.scale(0.55)), d.scale(0.42),
                            0.24f, 14, 0.90, 0.0, pal.primaryR, pal.primaryG, pal.primaryB, DominionParticles.STYLE_EMBER);
                }
                // Killed with no known cage still leaves a monument, built from a single deepslate
                // brick state.
                if (killed && cage == null) {
                    spawnImpaledMonument(world, hitPos, List.of(Blocks.DEEPSLATE_BRICKS.defaultBlockState()), dirs, now, pal);
                }
                if (isLocal) {
                    DominionPostFx.triggerShockwave(0.86f, 15, pal);
                    triggerImpactFrame(2, 0.95f, (int) (now & 0x3F), pal);
                    BlockDominionSounds.playLocalFull(BlockDominionSounds.CAGE_IMPALE, 1.15f, 0.94f);
                } else {
                    BlockDominionSounds.play(hitPos, BlockDominionSounds.CAGE_IMPALE, 1.25f, 0.94f);
                }
            }
            case 18 -> { // one wing broken: refill its slots from the mirrored intact side
                // Only the sign of eventBlockId matters: negative selects side -1, anything else
                // side 1.
                int brokenSide = payload.eventBlockId() < 0 ? -1 : 1;
                int count = f.blocks.size();
                if (owner != null && count > 0) {
                    Vec3 yawFwd = yawForward(owner);
                    float wPitch = BlockDominionPose.bodyPitchDegrees(owner.getId(), 1.0f);
                    float wRoll = BlockDominionPose.bodyRollDegrees(owner.getId(), 1.0f);
                    float wAero = BlockDominionPose.glideWeight(owner.getId(), 1.0f);
                    Vec3 wingAnchor = owner.position().add(0, Mth.lerp(wAero, 1.25, 0.95), 0);
                    boolean boosted = f.formation == BlockDominionBrain.FormationKind.WINGS_BOOST;
                    // With 12 or more blocks the first two are spine slots (side 0). The rest
                    // alternate sides by index offset: even offsets are -1, odd are 1.
                    int spineCount = count >= 12 ? 2 : 0;
                    int transferred = 0;
                    int totalTransfer = Math.max(1, (count - spineCount) / 2);
                    for (int i = 0; i < count; i++) {
                        VisualBlock vb = f.blocks.get(i);
                            int targetSide = i < spineCount ? 0 : ((((i - spineCount) & 1) == 0) ? -1 : 1);
                        if (targetSide == brokenSide) {
                            // Each broken-side block starts at the pose of its neighbour on the
                            // intact side: index i+1 for even offsets, i-1 for odd, clamped to the
                            // list. With 14 blocks, i = 2 (side -1) mirrors 3, and i = 3 (side 1)
                            // mirrors 2.
                            int mirrorIdx = ((i - spineCount) % 2 == 0) ? Math.min(count - 1, i + 1) : Math.max(spineCount, i - 1);
                            BlockDominionBrain.WingPose intactWp = BlockDominionBrain.wingPose(mirrorIdx, Math.max(count, mirrorIdx + 1),
                                    now, yawFwd, boosted, wPitch, wRoll, wAero);
                            Vec3 srcPos = wingAnchor.add(intactWp.offset());
                            vb.pos = srcPos;
                            vb.prevPos = srcPos;
                            vb.morphOrigin = srcPos;
                            vb.morphStartTick = now;
                            // Transfers are staggered across about 6 ticks. With 14 blocks,
                            // totalTransfer is 6 and delays run 0 to 5; the cap keeps delays at 6
                            // or below.
                            vb.morphDelay = Math.min(6, transferred * 6 / totalTransfer);
                            vb.morphDuration = 8;
                            vb.morphArcLift = 0.62;
                            vb.lockSparked = false;
                            transferred++;
                        } else {
                            // Intact-side and spine blocks only re-seat in place with a short, low
                            // arc, and are marked already sparked.
                            vb.morphOrigin = vb.pos;
                            vb.morphStartTick = now;
                            vb.morphDelay = 0;
                            vb.morphDuration = 6;
                            vb.morphArcLift = 0.14;
                            vb.lockSparked = true;
                        }
                    }
                    triggerEdgeSpread(f, now + 9, Vec3.ZERO, 5.6, 16.0, 0.92f);
                    BlockDominionSounds.play(ownerPos, BlockDominionSounds.SHIELD_LOCK, 0.56f, 1.26f);
                }
            }
            case 19 -> { // vertical pillar started
                // The pillar's maximum height in blocks arrives in eventBlockId and is floored at
                // 1.
                int maxH = Math.max(1, payload.eventBlockId());
                ClientPillar pillar = new ClientPillar(payload.playerId(), payload.eventX(),
                        payload.eventY(), payload.eventZ(), maxH, now, pal);
                // The pillar is built from the blocks the server just took. If none were removed,
                // it uses a single segment copied from the last formation block (or deepslate
                // bricks) starting at the owner.
                if (!removedBlocks.isEmpty()) {
                    for (VisualBlock src : removedBlocks) pillar.addSegment(src.state, src.pos, now);
                } else {
                    BlockState bs = f.blocks.isEmpty()
                            ? Blocks.DEEPSLATE_BRICKS.defaultBlockState()
                            : f.blocks.get(f.blocks.size() - 1).state;
                    pillar.addSegment(bs, ownerPos, now);
                }
                ACTIVE_PILLARS.put(payload.playerId(), pillar);
                Vec3 base = new Vec3(pillar.baseX, pillar.baseY + 0.15, pillar.baseZ);
                DominionParticles.spawnRingBurst(base, new Vec3(0, 1, 0), 1.55, 22, 0.22,
                        pal.primaryR, pal.primaryG, pal.primaryB, DominionParticles.STYLE_SHARD);
                BlockDominionSounds.play(base, BlockDominionSounds.SHIELD_LOCK, 0.80f, 0.86f);
            }
            case 20 -> { // pillar growth stopped
                ClientPillar pillar = ACTIVE_PILLARS.get(payload.playerId());
                if (pillar != null) {
                    for (VisualBlock src : removedBlocks) pillar.addSegment(src.state, src.pos, now);
                    // Freeze at the server's height and flash the top.
                    pillar.rising = false;
                    // The server's stop height arrives in eventY, floored at 0.5. prevHeight is
                    // set equal so both stored heights agree at the freeze.
                    pillar.height = Math.max(0.5, payload.eventY());
                    pillar.prevHeight = pillar.height;
                    pillar.stoppedAtTick = now;
                    pillar.spreadStartTick = now;
                    Vec3 top = new Vec3(pillar.baseX, pillar.baseY + pillar.height, pillar.baseZ);
                    DominionParticles.spawnRingBurst(top, new Vec3(0, 1, 0), 1.35, 18, 0.20,
                            pillar.palette.hotR, pillar.palette.hotG, pillar.palette.hotB, DominionParticles.STYLE_SHARD);
                    BlockDominionSounds.play(top, BlockDominionSounds.SHIELD_LOCK, 0.68f, 1.18f);
                }
            }
            case 21 -> { // pillar released — returning blocks start spread along the pillar column
                ClientPillar old = ACTIVE_PILLARS.remove(payload.playerId());
                // With no stored pillar, a 2-block column is assumed whose base is 2 below the
                // event point.
                double baseX = old != null ? old.baseX : payload.eventX();
                double baseY = old != null ? old.baseY : payload.eventY() - 2.0;
                double baseZ = old != null ? old.baseZ : payload.eventZ();
                double h = old != null ? old.height : 2.0;
                // Returning blocks are the ones appended by this packet, at the end of the list.
                // With 5 returned and height 2, they start at 0.2, 0.6, 1.0, 1.4 and 1.8 above the
                // base.
                int startIdx = Math.max(0, f.blocks.size() - toAdd.size());
                int returned = Math.max(1, f.blocks.size() - startIdx);
                for (int i = startIdx; i < f.blocks.size(); i++) {
                    VisualBlock vb = f.blocks.get(i);
                    double frac = (i - startIdx + 0.5) / returned;
                    Vec3 segPos = new Vec3(baseX, baseY + frac * h, baseZ);
                    vb.pos = segPos;
                    vb.prevPos = segPos;
                    vb.pickupOrigin = segPos;
                    vb.pickupStartTick = now;
                    vb.pickupDelay = 0;
                    vb.pickupDuration = 8;
                    vb.surgeTech = false;
                }
                triggerEdgeSpread(f, now + 6, Vec3.ZERO, 5.2, 14.0, 0.82f);
            }
            default -> {
                // Blocks removed while a pillar is still rising join its column;
                // a positive eventBlockId means eventY carries the server's pillar top.
                ClientPillar pillar = ACTIVE_PILLARS.get(payload.playerId());
                // Only a rising pillar accepts new segments. Each removed block's start time is
                // offset by a further 0.35 ticks so the segments join one after another.
                if (pillar != null && pillar.rising) {
                    for (int ri = 0; ri < removedBlocks.size(); ri++) {
                        VisualBlock src = removedBlocks.get(ri);
                        pillar.addSegment(src.state, src.pos, now + ri * 0.35);
                    }
                    if (payload.eventBlockId() > 0) {
                        // The server top is turned into a height above the base, clamped to
                        // 0..maxBlocks, and can only raise the client height, never lower it.
                        double serverH = Mth.clamp(payload.eventY() - pillar.baseY,
                                0.0, pillar.maxBlocks);
                        pillar.height = Math.max(pillar.height, serverH);
                    }
                }
                // Unstowing triggers the unfold effect only on packets with no specific event
                // kind.
                if (wasStowed && !f.stowed) {
                    f.unfoldStartTick = now;
                    addWave(payload.playerId(), new Vec3(0, 1, 0), 3.3, 14, now, pal);
                    BlockDominionSounds.play(ownerPos, BlockDominionSounds.UNFOLD, 0.7f, 1.05f);
                }
            }
        }

        // Formation shield just activated — ignite the whole shell once.
        if (!prevFormation.isShield() && f.formation.isShield() && !f.blocks.isEmpty()) {
            f.shieldStartTick = now;
            triggerEdgeSpread(f, now + 4, f.threatPrimary.normalize().scale(1.4), 4.6, 15.0, 0.92f);
            BlockDominionSounds.play(ownerPos, BlockDominionSounds.SHIELD_LOCK, 0.72f,
                    f.formation == BlockDominionBrain.FormationKind.SHIELD_DOME ? 0.85f : 1.08f);
        }

        // Volley charge started or ended — start or stop the charge sound
        if (!wasVolley && f.volleyCharging) {
            triggerEdgeSpread(f, now + 4, Vec3.ZERO, 5.2, 15.0, 0.82f);
            int pid = payload.playerId();
            BlockDominionSounds.startVolleyCharge(pid, () -> {
                if (world == null) return null;
                Entity e = world.getEntity(pid);
                return e == null ? null : e.position().add(0, 1.3, 0);
            }, () -> {
                ClientFormation cf = FORMATIONS.get(pid);
                return cf != null && cf.volleyCharging && !cf.hiddenInCutscene;
            });
        } else if (wasVolley && !f.volleyCharging) {
            BlockDominionSounds.stopVolleyCharge(payload.playerId());
        }

        // Called on every packet that keeps the formation, so the ambient loop tracks the latest
        // mode and flags.
        updateAmbientLoop(payload.playerId(), mode, f);
    }

    /*
     * Holds the client-side visual state for block formations: a map of per-player formations, a
     * capped queue of wave bursts and a capped list of landing flashes, all using the shared static
     * world reference. reassignNearestSlots works out a target position for every block from the
     * current formation kind, then reorders the block list so each slot takes the nearest current
     * block. triggerFormationAssemblyWave stamps per-block morph timing so blocks travel from where
     * they are now. updateAmbientLoop starts or stops a per-player flight sound, and its suppliers
     * re-read the formation map each time they are polled. sampleLiquidSurface finds a fluid surface
     * near the owner's feet.
     */

    private static void addWave(int playerId, Vec3 axis, double maxRadius, int duration, long now,
            BlockDominionPalette pal) {
        // Bursts are appended in time order, so removing index 0 drops the oldest once 16 are
        // stored.
        if (WAVES.size() >= 16) WAVES.remove(0);
        WAVES.add(new WaveBurst(playerId, axis, maxRadius, duration, now, pal));
    }

    private static void spawnSeismicUpheaval(Vec3 center, long now, BlockDominionPalette pal, boolean meteor, int tier) {
        if (world == null) return;
        // A meteor at tier 2 gives 6.4 + 4.4 = 10.8, stored as 12.42 after the 1.15 scale. A
        // non-meteor always gives 8.4, stored as 9.66.
        double maxR = meteor ? 6.4 + tier * 2.2 : 8.4;
        // At most 8 flashes are kept, and the oldest is evicted first.
        if (LANDING_FLASHES.size() >= 8) LANDING_FLASHES.remove(0);
        LANDING_FLASHES.add(new LandingFlash(center, maxR * 1.15, now, pal, meteor, tier));
    }

    private static void updateAmbientLoop(int pid, BlockDominionRules.Mode mode, ClientFormation f) {
        // The loop runs only during manual-mode flight with at least one block; any other state
        // stops it.
        if (mode == BlockDominionRules.Mode.MANUAL && f.flying && !f.blocks.isEmpty()) {
            BlockDominionSounds.ensureLoop(pid, BlockDominionSounds.FLIGHT_LOOP,
                    () -> {
                        if (world == null) return null;
                        Entity e = world.getEntity(pid);
                        return e == null ? null : e.position().add(0, 1.25, 0);
                    },
                    () -> {
                        ClientFormation cf = FORMATIONS.get(pid);
                        // Each supplier re-reads the map instead of capturing f, so it sees later
                        // mode, flight or cutscene changes and also the removal of the entry.
                        return cf != null && cf.mode == BlockDominionRules.Mode.MANUAL && cf.flying && !cf.hiddenInCutscene;
                    },
                    () -> {
                        ClientFormation cf = FORMATIONS.get(pid);
                        if (cf == null || !cf.flying || cf.hiddenInCutscene) return 0.0;
                        Entity e = world == null ? null : world.getEntity(pid);
                        double spd = e == null ? 0.0 : e.getDeltaMovement().length();
                        // At speed 1.0 while boosting this gives 0.44 + 0.20 = 0.64. At rest
                        // without boost the 0.0 is raised to the 0.04 floor.
                        return Mth.clamp(spd * 0.44 + (cf.boosting ? 0.20 : 0.0), 0.04, 0.90);
                    },
                    () -> {
                        ClientFormation cf = FORMATIONS.get(pid);
                        if (cf == null) return 1.0;
                        Entity e = world == null ? null : world.getEntity(pid);
                        double spd = e == null ? 0.0 : e.getDeltaMovement().length();
                        // At speed 1.0 while boosting this gives 0.84 + 0.24 + 0.14 = 1.22, inside
                        // the 0.82–1.38 range.
                        return Mth.clamp(0.84 + spd * 0.24 + (cf.boosting ? 0.14 : 0.0), 0.82, 1.38);
                    });
        } else {
            BlockDominionSounds.stopLoop(pid);
        }
    }

    /**
     * Turns yaw into a horizontal unit vector. Yaw 0 gives (0, 0, 1), and yaw 90 gives (-1, 0, 0).
     * Living entities use body rotation rather than head rotation.
     */
    private static Vec3 yawForward(Entity owner) {
        float yaw = owner instanceof LivingEntity living ? living.yBodyRot : owner.getYRot();
        float yawRad = (float) Math.toRadians(yaw);
        return new Vec3(-Mth.sin(yawRad), 0, Mth.cos(yawRad));
    }

    /**
     * rotLerp blends the previous and current yaw by tickDelta along the shorter arc, so going
     * from 350 to 10 passes through 0 instead of sweeping back through 180.
     */
    private static Vec3 liveBodyYawForward(Entity owner, float tickDelta) {
        float yaw = owner instanceof LivingEntity living
                ? Mth.rotLerp(tickDelta, living.yBodyRotO, living.yBodyRot)
                : Mth.rotLerp(tickDelta, owner.yRotO, owner.getYRot());
        float yawRad = (float) Math.toRadians(yaw);
        return new Vec3(-Mth.sin(yawRad), 0, Mth.cos(yawRad));
    }

    /**
     * Targets are computed at partial tick 1.0. Reordering blocks to the nearest slots keeps them
     * from crossing paths when the layout changes.
     */
    private static void reassignNearestSlots(ClientFormation f, Entity owner, long now) {
        int n = f.blocks.size();
        Vec3 chest = owner.position().add(0, 1.25, 0);
        Vec3 look = owner.getViewVector(1.0f);
        Vec3 yawFwd = yawForward(owner);
        // unfold rises from 0 to 1 over 8 ticks, so 4 ticks after the start it is 0.5. volley
        // rises the same way over 20 ticks.
        float unfold = Mth.clamp((now - f.unfoldStartTick) / 8.0f, 0.0f, 1.0f);
        float volley = Mth.clamp(f.volleyTicks / 20.0f, 0.0f, 1.0f);
        float wingPitchDeg = f.formation.isWings() ? BlockDominionPose.bodyPitchDegrees(owner.getId(), 1.0f) : 0.0f;
        float wingRollDeg = f.formation.isWings() ? BlockDominionPose.bodyRollDegrees(owner.getId(), 1.0f) : 0.0f;
        float wingAeroFrac = f.formation.isWings() ? BlockDominionPose.glideWeight(owner.getId(), 1.0f) : 0.0f;
        // The wing anchor drops from 1.25 to 0.95 above the feet as glide weight rises, so a
        // weight of 0.5 gives 1.10.
        Vec3 wingAnchor = owner.position().add(0, Mth.lerp(wingAeroFrac, 1.25, 0.95), 0);

        List<Vec3> current = new ArrayList<>(n);
        List<Vec3> targets = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            current.add(f.blocks.get(i).pos);
            // Branch order decides the pose. Meteor dive wins, then active hover, then other wings
            // unless perched. Everything else, including a perched wing formation, uses
            // chest-relative slot offsets.
            if (f.formation == BlockDominionBrain.FormationKind.METEOR_DIVE) {
                targets.add(wingAnchor.add(
                        BlockDominionBrain.meteorDivePose(i, n, now, yawFwd, wingPitchDeg, wingRollDeg).offset()));
            } else if (useActiveHoverBeats(f)) {
                targets.add(wingAnchor.add(
                        BlockDominionBrain.activeHoverWingPose(i, n, now, yawFwd, wingPitchDeg, wingRollDeg).offset()));
            } else if (f.formation.isWings() && !useSovereignPerch(f)) {
                targets.add(wingAnchor.add(BlockDominionBrain.wingPose(i, n, now, yawFwd,
                                f.formation == BlockDominionBrain.FormationKind.WINGS_BOOST, wingPitchDeg, wingRollDeg,
                                wingAeroFrac).offset()));
            } else {
                targets.add(chest.add(BlockDominionBrain.slotOffset(f.formation, i, n, now, look, f.threatPrimary,
                        f.threatSecondary, unfold, volley)));
            }
        }
        // perm[slot] holds the index of the current block chosen for that slot.
        int[] perm = BlockDominionBrain.assignNearestSlots(current, targets);
        List<VisualBlock> reordered = new ArrayList<>(n);
        for (int slot = 0; slot < n; slot++) {
            int src = perm[slot];
            // An index outside 0..n-1 falls back to the block already at that slot.
            reordered.add(src >= 0 && src < n ? f.blocks.get(src) : f.blocks.get(slot));
        }
        // The list is refilled in place, so the list object held by f stays the same.
        f.blocks.clear();
        f.blocks.addAll(reordered);
    }

    private static void triggerFormationAssemblyWave(ClientFormation f, BlockDominionBrain.FormationKind prev, long now) {
        // True only when the config flag is on and exactly one of the old and new kinds is the
        // perch.
        boolean perchShift = SyneNorConfig.CLIENT.dominionWingPerch
                && (prev == BlockDominionBrain.FormationKind.SOVEREIGN_PERCH)
                        != (f.formation == BlockDominionBrain.FormationKind.SOVEREIGN_PERCH);

        // Switching between two wing kinds without a perch change, or between two stepping kinds,
        // leaves morphs already in progress untouched.
        if (prev.isWings() && f.formation.isWings() && !perchShift) return;
        if (prev.isStepping() && f.formation.isStepping()) return;
        int n = f.blocks.size();
        for (int i = 0; i < n; i++) {
            VisualBlock vb = f.blocks.get(i);
            // Each morph starts from the block's present position, so a change mid-morph continues
            // smoothly.
            vb.morphOrigin = vb.pos;
            vb.morphStartTick = now;
            vb.lockSparked = false;
            if (prev.isWings() && f.formation.isWings() && perchShift) {
                vb.morphDelay = 0;
                vb.morphDuration = 9;
                vb.morphArcLift = 0.14;
                vb.lockSparked = true;
            } else if (f.formation.isWings()) {
                // Delays are staggered across the list. With n = 10, block 9 gets 99 / 10 = 9, and
                // no delay exceeds 10.
                vb.morphDelay = Math.min(10, i * 11 / Math.max(1, n));
                vb.morphDuration = 7;
                vb.morphArcLift = 0.64;
            } else if (f.formation.isVolley()) {
                vb.morphDelay = Math.min(6, i * 7 / Math.max(1, n));
                vb.morphDuration = 7;
                vb.morphArcLift = 0.72;
            } else if (f.formation == BlockDominionBrain.FormationKind.RAILGUN_RING) {
                // Railgun blocks 0–4 get delays 0, 0, 1, 1, 2; all later blocks get 2.
                vb.morphDelay = i < 5 ? i / 2 : 2;
                vb.morphDuration = 6;
                vb.morphArcLift = 0.36;
            } else if (f.formation.isShield()) {
                // Shield blocks alternate between delay 0 and delay 1.
                vb.morphDelay = i % 2;
                vb.morphDuration = 5;
                vb.morphArcLift = 0.24;
            } else if (f.formation.isStepping()) {
                vb.morphDelay = i < 7 ? i / 2 : 1;
                vb.morphDuration = 6;
                vb.morphArcLift = 0.30;
            } else {
                vb.morphDelay = Math.min(4, i * 5 / Math.max(1, n));
                vb.morphDuration = 7;
                vb.morphArcLift = 0.34;
            }
        }
    }

    // Y of a fluid surface at or just below the owner's feet, or NaN when there is none
    private static double sampleLiquidSurface(Entity owner) {
        if (world == null || owner == null) return Double.NaN;
        BlockPos feet = owner.blockPosition();
        // Only the feet block and the block below it are checked, the feet block first.
        for (BlockPos p : new BlockPos[]{feet, feet.below()}) {
            // A surface needs fluid in the block and no fluid directly above it.
            if (!world.getFluidState(p).isEmpty() && world.getFluidState(p.above()).isEmpty()) {
                // Fluid at y = 62 gives a surface of 62.96, which is returned only if the owner's
                // Y is between 61.75 and 63.61.
                double surf = p.getY() + 0.96;
                if (owner.getY() <= surf + 0.65 && owner.getY() >= p.getY() - 0.25) return surf;
            }
        }
        return Double.NaN;
    }

    /*
     * Runs the client-side tick for block-dominion visuals. Static registries hold formations, cages,
     * pillars and short-lived effects. tick ages each one against the level's game time and removes it
     * once it is too old. It then moves every visual block of each live formation toward a target
     * computed by BlockDominionBrain. A change of level, or a missing level, calls reset, and a paused
     * client stops the tick before any age advances. For each formation the order is: step anchors and
     * pose inputs, then each block's position through one of three paths (pickup flight, morph arc,
     * steady follow), then scale and rotation, then particles.
     */

    /**
     * Must be called once per client tick. Ages use world.getGameTime(), so effect lifetimes
     * follow game ticks, not frames.
     */
    public static void tick(Minecraft client) {
        if (client == null || client.level == null) {
            reset();
            return;
        }
        if (client.level != world) {
            reset();
            world = client.level;
        }
        // The level check above still runs while paused, but returning here freezes every age,
        // particle and block position until play resumes.
        if (client.isPaused()) {
            return;
        }
        long now = world.getGameTime();
        if (impactFrameTicks > 0) {
            impactFrameTicks--;
        }
        DominionPostFx.tick();
        DominionParticles.tick();
        updateLocalCinematicCameraAndPostFx(client);
        // Formations are pruned before the per-formation loop, so a stale owner gets no further
        // block updates in the same tick.
        FORMATIONS.entrySet().removeIf(staleEntry -> {
            boolean stale = now - staleEntry.getValue().lastUpdateTick > 100L;
            if (stale) {
                BlockDominionSounds.stopLoop(staleEntry.getKey());
                BlockDominionSounds.stopVolleyCharge(staleEntry.getKey());
            }
            return stale;
        });
        // Each check uses a strict greater-than, so an effect outlives its nominal span by one
        // tick. A parry started at tick 100 is still present at 114 and removed at 115.
        PARRIES.removeIf(p -> now - p.startTick > 14L);
        WAVES.removeIf(w -> now - w.startTick > w.duration);
        STEP_FLASHES.removeIf(s -> now - s.startTick > 16L);
        MUZZLE_TRACERS.removeIf(m -> now - m.startTick > 7L);
        METEOR_BLASTS.removeIf(b -> now - b.startTick > 20L + b.tier * 7L);
        LANDING_FLASHES.removeIf(lf -> now - lf.startTick > (lf.meteor ? 18 : 14));
        ACTIVE_CAGES.entrySet().removeIf(e -> now - e.getValue().startTick > 72L);
        ACTIVE_PILLARS.entrySet().removeIf(e -> {
            ClientPillar p = e.getValue();
            // prevHeight is copied before any change, so retracting pillars keep prevHeight equal
            // to height.
            p.prevHeight = p.height;
            if (p.rising) {
                // 拔地升起，直到满高
                p.height = Math.min(p.maxBlocks, p.height + 0.54);
                return now - p.startTick > 140L; // 安全上限
            }
            // 收柱：实体消失或阵型已不存在 → 移除
            return world.getEntity(e.getKey()) == null || !FORMATIONS.containsKey(e.getKey());
        });
        IMPALED_MONUMENTS.removeIf(m -> now - m.startTick > 120L);
        // 地标残骸：持续低矮冒烟 + 主色粉尘
        if (now % 3L == 0L && !IMPALED_MONUMENTS.isEmpty()) {
            for (ImpaledMonument mon : IMPALED_MONUMENTS) {
                DominionParticles.spawnSmoke(mon.pinPos.add((Math.random() - 0.5) * 0.85, 0.25 + Math.random() * 0.4,
                                (Math.random() - 0.5) * 0.85),
                        new Vec3(0.0, 0.045, 0.0), 0.52f, 22, mon.palette.darkR, mon.palette.darkG, mon.palette.darkB, 115);
                DominionParticles.spawn(mon.pinPos.add((Math.random() - 0.5) * 0.9, 0.15, (Math.random() - 0.5) * 0.9),
                        new Vec3((Math.random() - 0.5) * 0.03, 0.065, (Math.random() - 0.5) * 0.03),
                        0.16f, 18, 0.92, 0, mon.palette.primaryR, mon.palette.primaryG, mon.palette.primaryB, DominionParticles.STYLE_EMBER);
            }
        }
        // An owner not found in the level is skipped entirely. Its blocks keep last tick's pos and
        // prev values, and lastOwnerChest is not refreshed.
        for (Map.Entry<Integer, ClientFormation> entry : FORMATIONS.entrySet()) {
            Entity owner = world.getEntity(entry.getKey());
            if (owner == null) {
                continue;
            }
            ClientFormation f = entry.getValue();
            f.stepPalette();
            if (f.volleyCharging) {
                f.volleyTicks++;
            }

            // The chest point, 1.25 above the owner's feet, is the centre for most formation
            // offsets and for the arc and radial maths below.
            Vec3 chest = owner.position().add(0, 1.25, 0);
            // Jumps of 25 blocks or more (teleports, first frame) count as
            // zero owner movement so blocks are not dragged along.
            Vec3 ownerDelta = (f.lastOwnerChest != null && f.lastOwnerChest.distanceToSqr(chest) < 25 * 25)
                    ? chest.subtract(f.lastOwnerChest) : Vec3.ZERO;
            // Stored every tick, so ownerDelta is always a one-tick displacement.
            f.lastOwnerChest = chest;

            Vec3 look = owner.getViewVector(1.0f);
            // Unfolding ramps over 8 ticks and volley charge over 20: 4 ticks after
            // unfoldStartTick gives 0.5, and volleyTicks = 10 also gives 0.5.
            float unfoldProgress = Mth.clamp((now - f.unfoldStartTick) / 8.0f, 0.0f, 1.0f);
            float volleyProgress = Mth.clamp(f.volleyTicks / 20.0f, 0.0f, 1.0f);

            // 脚步阵型用独立 slot 当地面锚点：0 为脚下，1 为前瞻落点，
            // 其余为排队的旧足位。
            if (f.formation.isStepping()) {
                Vec3 feet = owner.position();
                Vec3 yawFwdStep = yawForward(owner);
                Vec3 moveVec = new Vec3(ownerDelta.x, 0, ownerDelta.z);
                // Below 0.02 blocks of horizontal chest motion (0.0004 squared), the entity's own
                // delta movement is tried. If that is also tiny, the yaw-facing direction is used,
                // so moveDir is never a zero vector.
                if (moveVec.lengthSqr() < 0.0004) {
                    Vec3 dm = owner.getDeltaMovement();
                    moveVec = new Vec3(dm.x, 0, dm.z);
                }
                Vec3 moveDir = moveVec.lengthSqr() > 0.0004 ? moveVec.normalize() : yawFwdStep;
                boolean liquid = (f.formation == BlockDominionBrain.FormationKind.LIQUID_STRIDE);
                // Liquid: the sole sits just below the sampled surface (or the feet,
                // whichever is lower), centered on the block under the feet.
                double liquidSurf = liquid ? sampleLiquidSurface(owner) : Double.NaN;
                // With feet at y 64.0 over a surface at 63.9, a liquid sole sits at 63.69. On land
                // the sole is always 63.82.
                double soleY = liquid ? ((Double.isNaN(liquidSurf) ? feet.y : Math.min(feet.y, liquidSurf)) - 0.21)
                        : feet.y - 0.18;
                // 陆行：以 feet.y - 0.18 为基准
                Vec3 underFoot = liquid
                        ? new Vec3(Mth.floor(feet.x) + 0.5, soleY, Mth.floor(feet.z) + 0.5)
                        : new Vec3(feet.x, soleY, feet.z);
                // Ahead steps on land are raised 0.34 when climbing stairs and lowered 0.28
                // otherwise. Liquid steps stay flat.
                double nextStepY = liquid ? soleY : soleY + (f.stairAscending ? 0.34 : -0.28);
                Vec3 aheadPreview;
                if (liquid) {
                    // Liquid steps snap to block centres. If the cell one block ahead is still the
                    // feet cell, one axis is bumped by one, with ties going to x. Feet (10.2, 5.1)
                    // with moveDir (0.6, 0.8) floor to (10, 5), the same cell, so z becomes 6 and
                    // the preview lands at (10.5, 6.5).
                    int ax = Mth.floor(feet.x + moveDir.x * 1.0);
                    int az = Mth.floor(feet.z + moveDir.z * 1.0);
                    if (ax == Mth.floor(feet.x) && az == Mth.floor(feet.z)) {
                        ax += Math.abs(moveDir.x) >= Math.abs(moveDir.z) ? (moveDir.x >= 0 ? 1 : -1) : 0;
                        az += Math.abs(moveDir.z) > Math.abs(moveDir.x) ? (moveDir.z >= 0 ? 1 : -1) : 0;
                    }
                    aheadPreview = new Vec3(ax + 0.5, soleY, az + 0.5);
                } else {
                    aheadPreview = new Vec3(feet.x + moveDir.x * 0.96, nextStepY, feet.z + moveDir.z * 0.96);
                }
                f.stepSlots[0] = underFoot;
                f.stepSlots[1] = aheadPreview;
                // Slots 2 to 6 form a ring of older footprints. When the feet move far enough from
                // lastStepAnchor, that anchor is written to the cursor slot and the cursor
                // advances.
                if (f.stepCount >= 2 && f.lastStepAnchor != null) {
                    double dx = underFoot.x - f.lastStepAnchor.x;
                    double dz = underFoot.z - f.lastStepAnchor.z;
                    double horizDist = Math.sqrt(dx * dx + dz * dz);
                    double dy = Math.abs(underFoot.y - f.lastStepAnchor.y);
                    // 陆行：水平 ≥0.92 或高差 ≥0.34 时推进队列；液面：水平 ≥0.95。
                    boolean advance = liquid ? horizDist >= 0.95 : (horizDist >= 0.92 || dy >= 0.34);
                    if (advance) {
                        int slotIdx = f.stepCursor;
                        f.stepSlots[slotIdx] = f.lastStepAnchor;
                        // The cursor cycles through 2 to 6: from 6 it wraps to 2 + (5 % 5) = 2.
                        // stepCount caps at 7, so at most slots 0 to 6 are anchored.
                        f.stepCursor = 2 + ((slotIdx - 2 + 1) % 5);
                        if (f.stepCount < 7) {
                            f.stepCount++;
                        }
                        f.lastStepAnchor = underFoot;
                        // 推进时给该块一段 4 tick 的短弧 morph，而不改写 scale。
                        if (slotIdx < f.blocks.size()) {
                            VisualBlock rec = f.blocks.get(slotIdx);
                            rec.morphOrigin = rec.pos;
                            rec.morphStartTick = now;
                            rec.morphDelay = 0;
                            rec.morphDuration = 4;
                            rec.morphArcLift = 0.16;
                        }
                    }
                } else {
                    // First stepping tick, or a missing anchor: one trailing footprint is seeded
                    // behind the feet. stepCount 3 and cursor 3 then make the next advance fill
                    // slot 3.
                    double backY = liquid ? soleY : soleY + (f.stairAscending ? -0.34 : 0.28);
                    f.stepSlots[2] = liquid
                            ? new Vec3(Mth.floor(feet.x - moveDir.x * 1.0) + 0.5, soleY, Mth.floor(feet.z - moveDir.z * 1.0) + 0.5)
                            : new Vec3(feet.x - moveDir.x * 0.94, backY, feet.z - moveDir.z * 0.94);
                    f.stepCount = 3;
                    f.stepCursor = 3;
                    f.lastStepAnchor = underFoot;
                }
            } else {
                // Leaving a stepping formation clears the queue, so entering one again re-seeds it
                // from scratch.
                f.stepCount = 0;
                f.stepCursor = 2;
                f.lastStepAnchor = null;
            }

            // 把阵型状态喂给实体姿态层。
            if (owner instanceof LivingEntity living) {
                BlockDominionPose.tickEntity(living, f.flying, f.glideMode, f.boosting,
                        f.volleyCharging, f.meteorDiving || f.formation.isMeteorDive(), now);
            }

            // 陨落收翼：meteorFold 朝 (下落时 ? tier收起量 : 0) 平滑追踪。
            f.prevMeteorFold = f.meteorFold;
            // Meteor dives fold by tier: tier 3 or more gives 1, tier 2 gives 0.66, anything lower
            // gives 0.34. Outside a dive the target is 0. At a 0.2 lerp per tick, folding from 0
            // toward 1 reads 0.2, 0.36, 0.488.
            float targetFold = f.formation.isMeteorDive()
                    ? (f.meteorTier >= 3 ? 1.0f : f.meteorTier == 2 ? 0.66f : 0.34f) : 0.0f;
            f.meteorFold = Mth.lerp(0.2f, f.meteorFold, targetFold);
            Vec3 yawFwd = yawForward(owner);
            boolean perch = useSovereignPerch(f);
            boolean activeBeats = useActiveHoverBeats(f);
            // Full perch weight gives a perchScale of 0, which cancels body pitch, roll and glide
            // in every wing pose.
            float perchScale = 1.0f - BlockDominionPose.perchWeight(owner.getId(), 1.0f);
            float wingPitchDeg = BlockDominionPose.bodyPitchDegrees(owner.getId(), 1.0f) * perchScale;
            float wingRollDeg = BlockDominionPose.bodyRollDegrees(owner.getId(), 1.0f) * perchScale;
            float wingAeroFrac = activeBeats
                    ? 0.0f : BlockDominionPose.glideWeight(owner.getId(), 1.0f) * perchScale;
            // The wing anchor drops from 1.25 to 0.95 above the feet as glide weight rises: 0.5
            // gives 1.10. Active hover beats keep it at 1.25.
            Vec3 wingAnchor = owner.position().add(0, Mth.lerp(wingAeroFrac, 1.25, 0.95), 0);
            int count = f.blocks.size();
            for (int i = 0; i < count; i++) {
                VisualBlock vb = f.blocks.get(i);
                // Previous position, scale and rotation are captured before any path below changes
                // them.
                vb.prevPos = vb.pos;
                vb.prevScale = vb.scale;
                vb.prevRot.set(vb.rot);

                BlockDominionBrain.WingPose cachedWingPose = null;
                // Step slots: index 0 is the live footprint, index 1 the ahead
                // preview, the rest are queued anchors.
                boolean isAnchoredStep = f.formation.isStepping() && i < f.stepCount && f.stepSlots[i] != null;
                boolean isLiveFootStep = f.formation.isStepping() && i == 0 && f.stepSlots[0] != null;
                boolean isAheadStep = f.formation.isStepping() && i == 1 && f.stepSlots[1] != null;
                Vec3 target;
                Vec3 targetScale;
                if (isAnchoredStep) {
                    target = f.stepSlots[i];
                    // 足位块为扁平小块。
                    targetScale = f.formation == BlockDominionBrain.FormationKind.LIQUID_STRIDE
                            ? new Vec3(0.96, 0.42, 0.96) : new Vec3(0.9, 0.36, 0.9);
                } else if (f.hiddenInCutscene && f.formation.isWings()) {
                    // 过场中隐藏时：不带俯仰/横滚/滑翔的翼形。
                    cachedWingPose = BlockDominionBrain.wingPose(i, count, now, yawFwd, false, 0f, 0f, 0f);
                    target = chest.add(cachedWingPose.offset());
                    targetScale = cachedWingPose.scale();
                } else if (perch) {
                    cachedWingPose = BlockDominionBrain.sovereignPerchPose(i, count, now, yawFwd);
                    target = chest.add(cachedWingPose.offset());
                    targetScale = cachedWingPose.scale();
                } else if (activeBeats) {
                    cachedWingPose = BlockDominionBrain.activeHoverWingPose(i, count, now, yawFwd,
                            wingPitchDeg, wingRollDeg);
                    target = wingAnchor.add(cachedWingPose.offset());
                    targetScale = cachedWingPose.scale();
                } else if (f.formation.isMeteorDive()) {
                    // 陨落冲刺姿态
                    cachedWingPose = BlockDominionBrain.meteorDivePose(i, count, now, yawFwd,
                            wingPitchDeg, wingRollDeg, f.meteorFold);
                    target = wingAnchor.add(cachedWingPose.offset());
                    targetScale = cachedWingPose.scale();
                } else if (f.formation.isWings()) {
                    cachedWingPose = BlockDominionBrain.wingPose(i, count, now, yawFwd,
                            f.formation == BlockDominionBrain.FormationKind.WINGS_BOOST,
                            wingPitchDeg, wingRollDeg, wingAeroFrac);
                    target = wingAnchor.add(cachedWingPose.offset());
                    targetScale = cachedWingPose.scale();
                } else {
                    Vec3 offset = BlockDominionBrain.slotOffset(
                            f.formation,
                            i,
                            count,
                            now,
                            look,
                            f.threatPrimary,
                            f.threatSecondary,
                            unfoldProgress,
                            volleyProgress
                    );
                    target = chest.add(offset);
                    targetScale = targetBlockScaleVec(f, i, unfoldProgress, volleyProgress);
                }

                long pickupAge = now - vb.pickupStartTick;
                long morphAge = now - vb.morphStartTick;
                boolean surgeQueued = false;
                boolean surgeStage1 = false;
                boolean surgeStage2 = false;
                // A pickup flight covers ages from 0 up to, but not including, pickupDelay +
                // pickupDuration. Later ticks fall through to the morph or steady paths.
                if (vb.pickupOrigin != null && pickupAge >= 0 && pickupAge < vb.pickupDelay + vb.pickupDuration) {
                    if (vb.surgeTech) {
                        long localAge = pickupAge - vb.pickupDelay;
                        // During its delay a surge block sits at its origin with zero scale.
                        // surgeQueued stops the scale lerp below from growing it.
                        if (localAge < 0) {
                            surgeQueued = true;
                            vb.pos = vb.pickupOrigin;
                            vb.prevPos = vb.pickupOrigin;
                            vb.vel = Vec3.ZERO;
                            vb.scale = Vec3.ZERO;
                            vb.prevScale = Vec3.ZERO;
                        } else {
                            Vec3 radialOut = target.subtract(chest);
                            Vec3 outDir = radialOut.lengthSqr() > 0.04 ? radialOut.normalize() : new Vec3(0, 1, 0);
                            Vec3 stagePos = target.add(outDir.scale(1.18)).add(0, 0.36, 0);
                            // The surge is split into an outward stage and a final snap of 4
                            // ticks: pickupDuration 12 gives 8 ticks of stage 1 and 4 of stage 2.
                            int stage1Ticks = Math.max(1, vb.pickupDuration - 4);

                            if (localAge == 0) {
                                vb.pos = vb.pickupOrigin;
                                vb.prevPos = vb.pickupOrigin;
                                vb.scale = targetScale.scale(0.45);
                                vb.prevScale = Vec3.ZERO;
                                DominionParticles.spawn(vb.pickupOrigin.add(0, 0.25, 0), new Vec3(0, 0.14, 0), 0.16f, 8, 0.85, 0, f.pr(), f.pg(), f.pb(), DominionParticles.STYLE_SHARD);
                                if (i % 3 == 0) {
                                    // Pitch rises with block index: with 10 blocks, the click for
                                    // block 9 plays at 0.92 + 1.0 × 0.55 = 1.47. Only every third
                                    // block clicks.
                                    float frac = count <= 1 ? 0.0f : (float) i / (count - 1);
                                    BlockDominionSounds.play(vb.pickupOrigin, SoundEvents.STONE_BUTTON_CLICK_ON, 0.18f, 0.92f + frac * 0.55f);
                                }
                            }

                            if (localAge < stage1Ticks) {
                                surgeStage1 = true;
                                // u starts at 1 / stage1Ticks, so the block already moves on its
                                // first surge tick. The nested lerps trace a quadratic Bezier
                                // through a point lifted 1.15 and pushed 0.65 outward, with cubic
                                // ease-out.
                                double u = (localAge + 1.0) / stage1Ticks;
                                double ease = 1.0 - (1.0 - u) * (1.0 - u) * (1.0 - u);
                                Vec3 mid = vb.pickupOrigin.lerp(stagePos, 0.5).add(outDir.scale(0.65)).add(0, 1.15, 0);
                                Vec3 a = vb.pickupOrigin.lerp(mid, ease);
                                Vec3 b = mid.lerp(stagePos, ease);
                                Vec3 nextPos = a.lerp(b, ease);
                                vb.vel = nextPos.subtract(vb.pos);
                                vb.pos = nextPos;
                            } else {
                                surgeStage2 = true;
                                int stage2Ticks = Math.max(1, vb.pickupDuration - stage1Ticks);
                                double v = Mth.clamp((localAge - stage1Ticks + 1.0) / stage2Ticks, 0.0, 1.0);
                                // v = 0.5 gives a snap of about 0.32, so most of the approach to
                                // the target happens in the last ticks.
                                double snap = Math.pow(v, 1.65); // 后段出现短促锁定吸附，而非无限平滑
                                Vec3 nextPos = stagePos.lerp(target, snap);
                                vb.vel = nextPos.subtract(vb.pos);
                                vb.pos = nextPos;
                                // The lockSparked guard makes each block spark only once. The 1.18
                                // overshoot in scale is pulled back by the scale lerp further
                                // down. The last block also plays the shield lock and ring burst,
                                // and fires the full-wing flash when armed with 48 or more wing
                                // blocks.
                                if (localAge == vb.pickupDuration - 1 && !vb.lockSparked) {
                                    vb.lockSparked = true;
                                    vb.scale = targetScale.scale(1.18);
                                    for (int sp = 0; sp < 3; sp++) {
                                        double sa = Math.PI * 2.0 * sp / 3.0 + i * 0.7;
                                        Vec3 spVel = outDir.scale(0.08).add(
                                                Math.cos(sa) * 0.07, 0.05, Math.sin(sa) * 0.07);
                                        DominionParticles.spawn(target, spVel, 0.14f, 8, 0.84, 0, f.hr(), f.hg(), f.hb(), DominionParticles.STYLE_STAR);
                                    }
                                    float frac = count <= 1 ? 1.0f : (float) i / (count - 1);
                                    if (i % 2 == 0 || i == count - 1) {
                                        BlockDominionSounds.play(target, SoundEvents.IRON_TRAPDOOR_CLOSE, 0.20f, 1.15f + frac * 0.65f);
                                    }
                                    if (i == count - 1) {
                                        BlockDominionSounds.play(chest, BlockDominionSounds.SHIELD_LOCK, 0.42f, 1.38f);
                                        DominionParticles.spawnRingBurst(chest, new Vec3(0, 1, 0), 1.65, 18, 0.20, f.hr(), f.hg(), f.hb(), DominionParticles.STYLE_STAR);
                                        if (f.formation.isWings() && count >= 48 && f.fullWingArmed) {
                                            triggerFullWingLockFlash(client, f, owner, chest, now);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (pickupAge < 2) {
                        // 起飞微震：前两 tick 微抖 + 脱离地面（±0.05）
                        double j = (pickupAge == 0 ? 0.05 : -0.05);
                        // Age 0 offsets by +0.05 in x and −0.05 in z with no lift. Age 1 reverses
                        // the offset and lifts 0.06.
                        vb.pos = vb.pickupOrigin.add(j, 0.06 * pickupAge, -j);
                        vb.vel = Vec3.ZERO;
                    } else {
                        // After the jitter, t = (age − 2) / 9 with quadratic ease-out: age 5 gives
                        // t ≈ 0.333 and ease ≈ 0.556, along a Bezier whose control point is raised
                        // 1.45.
                        double t = (pickupAge - 2) / 9.0;
                        double ease = 1.0 - (1.0 - t) * (1.0 - t);
                        // 控制点 +1.45 上抬 → 出现"上升后收束"的弧线，
                        // 不是直线平移。两段二次贝塞尔 A=origin→mid, B=mid→target, lerp 之间。
                        Vec3 mid = vb.pickupOrigin.lerp(target, 0.5).add(0, 1.45, 0);
                        Vec3 a = vb.pickupOrigin.lerp(mid, ease);
                        Vec3 b = mid.lerp(target, ease);
                        Vec3 nextPos = a.lerp(b, ease);
                        vb.vel = nextPos.subtract(vb.pos);
                        vb.pos = nextPos;
                    }
                } else if (vb.morphOrigin != null && !isLiveFootStep && morphAge >= 0 && morphAge < vb.morphDelay + vb.morphDuration) {
                    // A morph cancels any leftover pickup. The live footprint is excluded so it
                    // always snaps under the feet.
                    vb.pickupOrigin = null;
                    vb.surgeTech = false;
                    // Shifting morphOrigin, and the held position during the delay, by ownerDelta
                    // makes the whole arc travel with the owner.
                    vb.morphOrigin = vb.morphOrigin.add(ownerDelta);
                    if (morphAge < vb.morphDelay) {
                        vb.pos = vb.pos.add(ownerDelta);
                    } else {
                        long localMorph = morphAge - vb.morphDelay;
                        double u = Mth.clamp((localMorph + 1.0) / Math.max(1.0, vb.morphDuration), 0.0, 1.0);
                        // 飞翼/齐射：前 65% 快速走完 72%，余下放慢落锁；
                        // 其余阵型为三次缓出。
                        boolean techSnap = f.formation.isWings() || f.formation.isVolley();
                        // Wings and volley curves reach exactly 0.72 at u = 0.65. At u = 0.325
                        // they give (1 − 0.5^2.2) × 0.72 ≈ 0.563, ahead of the cubic curve's 0.70
                        // × … used by other formations only in shape, not endpoint. Every curve
                        // ends at 1.
                        double ease = techSnap
                                ? (u < 0.65 ? (1.0 - Math.pow(1.0 - u / 0.65, 2.2)) * 0.72
                                : 0.72 + Math.pow((u - 0.65) / 0.35, 1.5) * 0.28)
                                : 1.0 - (1.0 - u) * (1.0 - u) * (1.0 - u);
                        Vec3 startPos = vb.morphOrigin;
                        // Arc control point pushed radially outward from the chest by the morph arc lift.
                        Vec3 radial = startPos.subtract(chest);
                        Vec3 pushDir = radial.lengthSqr() > 0.04 ? radial.normalize() : new Vec3(0, 1, 0);
                        // Midpoint between start and target, pushed out by arc lift
                        // and lifted by 0.28× arc.
                        Vec3 mid = startPos.lerp(target, 0.48).add(pushDir.scale(vb.morphArcLift)).add(0, vb.morphArcLift * 0.28, 0);
                        // Secondary clamp: never let the peak dip within 1.3 blocks of head.
                        Vec3 headPos = chest.add(0, 0.37, 0);
                        Vec3 fromHead = mid.subtract(headPos);
                        double headDistSq = fromHead.lengthSqr();
                        // A control point closer than 1.3 blocks to the head point, 0.37 above the
                        // chest, is moved to exactly 1.3 from it along the same direction. A point
                        // sitting on the head falls back to pushDir.
                        if (headDistSq < 1.3 * 1.3) {
                            Vec3 out = headDistSq > 0.0001 ? fromHead.normalize() : pushDir;
                            mid = headPos.add(out.scale(1.3));
                        }
                        Vec3 a = startPos.lerp(mid, ease);
                        Vec3 b = mid.lerp(target, ease);
                        Vec3 nextPos = a.lerp(b, ease);
                        vb.vel = nextPos.subtract(vb.pos);
                        vb.pos = nextPos;
                        // Same one-time lock spark as the surge path, with a 1.14 overshoot and
                        // clicks on every third block plus the last.
                        if (techSnap && localMorph == vb.morphDuration - 1 && !vb.lockSparked) {
                            vb.lockSparked = true;
                            vb.scale = targetScale.scale(1.14);
                            DominionParticles.spawn(target, pushDir.scale(0.08),
                                    0.13f, 7, 0.84, 0, f.hr(), f.hg(), f.hb(), DominionParticles.STYLE_STAR);
                            if (i % 3 == 0 || i == count - 1) {
                                float frac = count <= 1 ? 1.0f : (float) i / (count - 1);
                                BlockDominionSounds.play(target, SoundEvents.IRON_TRAPDOOR_CLOSE, 0.16f, 1.22f + frac * 0.58f);
                            }
                            // 翼满编落锁（最后一块）。
                            if (i == count - 1 && f.formation.isWings() && count >= 48
                                    && f.fullWingArmed) {
                                triggerFullWingLockFlash(client, f, owner, chest, now);
                            }
                        }
                    }
                } else {
                    // Clearing both origins marks the block as settled. The full-wing check after
                    // the loop relies on this to know that assembly is over.
                    vb.pickupOrigin = null;
                    vb.surgeTech = false;
                    vb.morphOrigin = null;

                    // 脚下足位与飞翼直接贴到目标；其余块随 owner 位移平移并弹簧追赶目标。
                    if (!isLiveFootStep && !f.formation.isWings()) {
                        // Snap when more than 48 blocks away; otherwise:
                        //   carry  = share of the owner's movement transferred directly
                        //   follow = spring strength toward the target
                        if (vb.pos.distanceToSqr(target) > 2304.0) {
                            // 2304 is 48 squared. A block more than 48 blocks from its target
                            // jumps there, and its previous position is set to match.
                            vb.pos = target;
                            vb.prevPos = target;
                            vb.vel = Vec3.ZERO;
                        } else {
                            // 前瞻足位：0.9 直接跟随 owner 位移。
                            double carry = isAheadStep ? 0.9
                                    : isAnchoredStep ? 0.0
                                    : f.formation.isShield() ? (f.flying ? 1.0 : 0.94)
                                    : f.formation == BlockDominionBrain.FormationKind.RAILGUN_RING ? 0.9 : 0.76;
                            vb.pos = vb.pos.add(ownerDelta.scale(carry));
                            double follow = isAheadStep ? 0.68
                                    : isAnchoredStep ? 0.48
                                    : f.formation.isShield() ? (f.flying ? 0.54 : 0.44)
                                    : f.formation == BlockDominionBrain.FormationKind.RAILGUN_RING ? 0.46
                                    : f.volleyCharging ? 0.30 : (f.stowed ? 0.34 : 0.24);
                            // 速度平滑的弹簧追赶。
                            Vec3 desiredVel = target.subtract(vb.pos).scale(follow);
                            // A target 1 block away with follow 0.24 wants a velocity of 0.24.
                            // From rest, the blend gives about 0.149 on the first tick.
                            vb.vel = vb.vel.lerp(desiredVel, 0.62);
                            vb.pos = vb.pos.add(vb.vel);
                        }
                    } else {
                        // The live footprint and wing blocks land exactly on target. vel still
                        // records the jump.
                        vb.vel = target.subtract(vb.pos);
                        vb.pos = target;
                    }
                }

                if (!surgeQueued) {
                    // 飞翼的尺寸跟随更快。
                    vb.scale = vb.scale.lerp(targetScale, f.formation.isWings() ? 0.36 : 0.26);
                }
                // Spin speeds up while stowed (0.06) and more while volley-charging (0.11). The
                // idle rate is 0.036.
                vb.spinPhase += f.stowed ? 0.06f : (f.volleyCharging ? 0.11f : 0.036f);

                // The wing pose's three axes become the matrix columns in JOML's column-major
                // constructor. setFromNormalized expects them to be orthonormal.
                Quaternionf targetRot = cachedWingPose != null
                        ? new Quaternionf().setFromNormalized(new Matrix3f(
                            (float) cachedWingPose.axisX().x, (float) cachedWingPose.axisX().y, (float) cachedWingPose.axisX().z,
                            (float) cachedWingPose.axisY().x, (float) cachedWingPose.axisY().y, (float) cachedWingPose.axisY().z,
                            (float) cachedWingPose.axisZ().x, (float) cachedWingPose.axisZ().y, (float) cachedWingPose.axisZ().z))
                        : computeTargetOrientation(
                            f, i, count, vb.pos, chest, look, yawFwd, now,
                            vb.spinPhase, wingPitchDeg, wingRollDeg, wingAeroFrac);
                // The first update snaps rotation and previous rotation together, so a new block
                // does not swing in from identity.
                if (!vb.rotInit) {
                    vb.rot.set(targetRot);
                    vb.prevRot.set(targetRot);
                    vb.rotInit = true;
                } else if (surgeStage1) {
                    // Stage 1 of a surge tumbles by fixed angles each tick. Stage 2 slerps back
                    // toward the target orientation.
                    vb.rot.rotateY(0.46f).rotateX(0.28f);
                } else if (surgeStage2) {
                    vb.rot.slerp(targetRot, 0.62f);
                } else if (f.formation.isWings() && vb.morphOrigin == null && vb.pickupOrigin == null) {
                    // 稳态飞翼块直接贴齐目标四元数，不做 slerp 平滑。
                    vb.rot.set(targetRot);
                } else {
                    // Wings and shields turn faster, at 0.36 per tick, than other formations at
                    // 0.24.
                    float rotRate = (f.formation.isWings() || f.formation.isShield()) ? 0.36f : 0.24f;
                    vb.rot.slerp(targetRot, rotRate);
                }
            }

            // 满编飞翼全部落锁（无块在收束）时触发锁定闪光；非满编时重新武装。
            if (f.formation.isWings() && count >= 48) {
                if (f.fullWingArmed) {
                    boolean anyAssembling = false;
                    for (int i = 0; i < count; i++) {
                        VisualBlock vb = f.blocks.get(i);
                        if (vb.pickupOrigin != null || vb.morphOrigin != null) {
                            anyAssembling = true;
                            break;
                        }
                    }
                    if (!anyAssembling) {
                        triggerFullWingLockFlash(client, f, owner, chest, now);
                    }
                }
            } else {
                f.fullWingArmed = true;
            }

            // Particles are emitted after every block has moved, so they use this tick's
            // positions.
            emitTickParticles(f, owner, wingAnchor, yawFwd, now, wingPitchDeg, wingRollDeg, wingAeroFrac);
        }
        // Called once per tick after all formations, with the same game time used above.
        BlockDominionPose.prune(now);
    }

    /*
     * Drives the client-side look of block-dominion formations from static state shared by every call:
     * the current world, queued projectile wakes, impact-flash values and camera roll and FOV. Each
     * tick, updateLocalCinematicCameraAndPostFx eases the local player's camera roll and FOV toward
     * targets set by flight speed, boost, meteor dive and volley charge, and sends blur and bloom
     * levels to DominionPostFx. emitTickParticles spawns wing trails, motes, sparks, ground wash and
     * flap sounds for each formation, using altitudeAboveTerrain for the wash. renderHud draws the
     * HUD, the manual guide and a flat impact-flash overlay used when post-effects are not ready.
     * queueProjectileWake keeps at most one wake per projectile entity and resets state when the
     * client level changes, and render draws blocks in one flushed batch before the volumetric pass.
     */
    /*
     * Has only static fields and methods, so every formation and frame shares the state below.
     */

    private static void triggerFullWingLockFlash(Minecraft client,
                                                 ClientFormation f,
                                                 Entity owner,
                                                 Vec3 chest,
                                                 long now) {
        // Cleared first so one arming gives exactly one flash.
        f.fullWingArmed = false;
        // Cinematic snap flash: outward energy rim + tiny scale pop.
        triggerEdgeSpread(f, now, Vec3.ZERO, 5.8, 18.0, 1.12f);
        int n = f.blocks.size();
        for (int i = 0; i < n; i++) {
            VisualBlock vb = f.blocks.get(i);
            // Multiplies the current scale, so a repeat flash before the scale settles compounds
            // (1.12 × 1.12 ≈ 1.25).
            vb.scale = vb.scale.scale(1.12);
            // Only even-index blocks emit motes, so ten blocks give five.
            if ((i % 2) == 0) {
                Vec3 out = vb.pos.subtract(chest);
                // A block within 0.01 of the chest (squared 1e-4) has no usable direction and
                // falls back to straight up instead of normalizing a near-zero vector.
                Vec3 dir = out.lengthSqr() > 1e-4 ? out.normalize() : new Vec3(0, 1, 0);
                DominionParticles.spawn(vb.pos, dir.scale(0.11).add(0, 0.04, 0), 0.19f, 12, 0.86,
                        0.0, 255, 246, 212, DominionParticles.STYLE_STAR);
            }
        }
        DominionParticles.spawnRingBurst(chest, new Vec3(0, 1, 0), 2.35, 26, 0.26,
                f.hr(), f.hg(), f.hb(), DominionParticles.STYLE_STAR);
        BlockDominionSounds.play(chest, BlockDominionSounds.SHIELD_LOCK, 0.58f, 1.48f);
        BlockDominionSounds.play(chest, SoundEvents.AMETHYST_BLOCK_CHIME, 0.72f, 1.24f);
        // The screen shockwave is only for the local player's own formation; other owners get
        // particles and sound only.
        if (client != null && client.player != null && owner.getId() == client.player.getId()) {
            DominionPostFx.triggerShockwave(0.30f, 10, f.palette);
        }
    }

    private static void updateLocalCinematicCameraAndPostFx(Minecraft client) {
        // Saved before anything else so the early-return path also records the previous tick.
        prevCamRollDeg = camRollDeg;
        prevCamFovMul = camFovMul;

        ClientFormation local = localFormation();
        LocalPlayer player = client.player;
        // Without an active visible formation everything relaxes: roll eases 24% per tick toward 0
        // (6° becomes 4.56°), FOV 22% toward 1, ambient blur and bloom are zeroed, and yaw is
        // still sampled so the next flight starts without a stale delta.
        if (local == null || player == null || local.mode == BlockDominionRules.Mode.OFF || local.hiddenInCutscene) {
            camRollDeg = Mth.lerp(0.24f, camRollDeg, 0f);
            camFovMul = Mth.lerp(0.22f, camFovMul, 1f);
            lastPlayerYaw = player != null ? player.getYRot() : Float.NaN;
            DominionPostFx.setAmbientState(0f, 0f, null);
            return;
        }

        double speed = player.getDeltaMovement().length();
        float targetRoll = 0f;
        float targetFov = 1f;
        float targetBlur = 0f;
        float targetBloom = 0f;

        if (local.flying) {
            float yaw = player.getYRot();
            // wrapDegrees keeps the delta in -180..180, so turning from 359° to 1° gives 2° rather
            // than -358°.
            float yawDelta = Float.isNaN(lastPlayerYaw) ? 0f : Mth.wrapDegrees(yaw - lastPlayerYaw);
            lastPlayerYaw = yaw;
            // -1, 0 or 1 from the left and right keys.
            int strafe = (client.options.keyRight.isDown() ? 1 : 0) - (client.options.keyLeft.isDown() ? 1 : 0);
            float bankGain = local.glideMode ? 1f : 0.65f;
            float speedScale = Mth.clamp((float) (speed / 0.85), 0.35f, 1.25f);
            // Example: strafing right with a 5° yaw change in glide at speed 0.85 gives speedScale
            // 1 and roll (4.2 + 2.1) = 6.3°, just inside the ±6.5 clamp; outside glide it is 6.3 ×
            // 0.65 ≈ 4.1°.
            targetRoll = Mth.clamp((strafe * 4.2f + yawDelta * 0.42f) * bankGain * speedScale, -6.5f, 6.5f);

            // Maps speed 0.65..2.2 onto 0..1; speed 1.425 gives 0.5.
            float speedFrac = Mth.clamp((float) ((speed - 0.65) / 1.55), 0f, 1f);
            boolean meteor = local.meteorDiving || local.formation.isMeteorDive();
            // Tier is at least 1 during a dive and 0 otherwise, so the tier terms vanish outside a
            // dive.
            int mTier = meteor ? Math.max(1, local.meteorTier) : 0;
            // At speedFrac 0.5: a tier-2 dive gives blur 0.40, a boost gives max(0.32, 0.28) =
            // 0.32, plain flight 0.14.
            targetBlur = meteor ? 0.20f + mTier * 0.10f
                    : local.boosting ? Math.max(0.32f, speedFrac * 0.56f)
                    : speedFrac * 0.28f;
            // At speedFrac 0.5 a boost gives FOV 1.0425, as does a tier-2 dive (0.055 + 0.03 =
            // 0.085).
            targetFov = 1f + speedFrac * (meteor ? 0.055f + mTier * 0.015f
                    : local.boosting ? 0.085f : 0.045f);
            targetBloom = meteor ? 0.28f + mTier * 0.10f
                    : local.boosting ? 0.30f : speedFrac > 0.25f ? 0.12f : 0f;

            // A meteor dive holds a higher trauma floor than a boost, rising
            // with its tier and fold.
            if (meteor) {
                // Tier 1 floors at 0.32, tier 2 at 0.46, tier 3 and above at 0.58, plus 0.08 per
                // unit of fold.
                float diveFloor = (mTier >= 3 ? 0.58f : mTier == 2 ? 0.46f : 0.32f) + local.meteorFold * 0.08f;
                SyneNorCinematicEngine.holdTrauma(diveFloor);
            } else if (local.boosting) {
                SyneNorCinematicEngine.holdTrauma(0.18f + speedFrac * 0.12f);
            }
        } else {
            // On the ground yaw is still tracked so takeoff starts with no delta.
            lastPlayerYaw = player.getYRot();
        }

        // Volley charge replaces the flight FOV with a zoom-in; at 10 of 20 ticks FOV is 0.9775,
        // bloom at least 0.30 and trauma 0.25.
        if (local.volleyCharging) {
            float vp = Mth.clamp(local.volleyTicks / 20f, 0f, 1f);
            targetFov = 1f - vp * 0.045f;
            targetBloom = Math.max(targetBloom, 0.16f + vp * 0.28f);
            SyneNorCinematicEngine.holdTrauma(0.14f + vp * 0.22f);
        } else if (local.formation == BlockDominionBrain.FormationKind.RAILGUN_RING) {
            targetBloom = Math.max(targetBloom, 0.20f);
        }

        // Targets are approached, not snapped, so roll and FOV settle over several ticks.
        camRollDeg = Mth.lerp(0.22f, camRollDeg, targetRoll);
        camFovMul = Mth.lerp(0.18f, camFovMul, targetFov);
        DominionPostFx.setAmbientState(targetBlur, targetBloom, local.palette);
    }

    // ---- 파티클 (권능 팔레트)

    /** Per-tick presentation: wing trails, wake motes and sparks, ground wash,
     *  ambient motes and flap audio. */
    private static void emitTickParticles(ClientFormation f, Entity owner, Vec3 wingAnchor, Vec3 yawFwd,
                                          long now, float wingPitchDeg, float wingRollDeg,
                                          float wingAeroFrac) {
        // Nothing is emitted while the formation is hidden in a cutscene.
        if (f.hiddenInCutscene) return;
        int count = f.blocks.size();
        // Colour triples are read once per call and reused by every spawn below.
        int pr = f.pr(), pg = f.pg(), pb = f.pb();
        int hr = f.hr(), hg = f.hg(), hb = f.hb();
        int dr = f.dr(), dg = f.dg(), db = f.db();
        int mr = f.mr(), mg = f.mg(), mb = f.mb();

        // count > 0 also guarantees the now % count index used for idle motes.
        if (f.mode == BlockDominionRules.Mode.MANUAL && count > 0) {
            // Wings: tip trails while moving fast, wake motes, ground wash
            // and flap audio.
            if (f.formation.isWings() && !useSovereignPerch(f)) {
                boolean meteor = f.formation.isMeteorDive();
                // A meteor dive counts as boosted for trail, sound and wash choices.
                boolean boosted = f.formation == BlockDominionBrain.FormationKind.WINGS_BOOST || meteor;
                double speedSq = owner.getDeltaMovement().lengthSqr();
                // Boosted wings always count as fast; otherwise speed must exceed 0.22 blocks per
                // tick.
                boolean movingFast = boosted || meteor || speedSq > 0.22 * 0.22;
                Vec3 lTip = meteor
                        ? wingAnchor.add(BlockDominionBrain.meteorWingTipOffset(true, now, yawFwd,
                        wingPitchDeg, wingRollDeg, f.meteorFold))
                        : wingAnchor.add(BlockDominionBrain.wingTipOffset(true, now, yawFwd, boosted,
                        wingPitchDeg, wingRollDeg, wingAeroFrac));
                Vec3 rTip = meteor
                        ? wingAnchor.add(BlockDominionBrain.meteorWingTipOffset(false, now, yawFwd,
                        wingPitchDeg, wingRollDeg, f.meteorFold))
                        : wingAnchor.add(BlockDominionBrain.wingTipOffset(false, now, yawFwd, boosted,
                        wingPitchDeg, wingRollDeg, wingAeroFrac));
                if (movingFast) {
                    Vec3 prevL = f.leftWingTrail.peekLast();
                    // A tip point is only recorded once it moved more than 0.14 from the last
                    // sample, giving even spacing; pushTrail caps each trail at 18 points.
                    if (prevL == null || prevL.distanceToSqr(lTip) > 0.14 * 0.14) pushTrail(f.leftWingTrail, lTip);
                    Vec3 prevR = f.rightWingTrail.peekLast();
                    if (prevR == null || prevR.distanceToSqr(rTip) > 0.14 * 0.14) pushTrail(f.rightWingTrail, rTip);
                } else {
                    // When slow, one point drops per tick, so a full 18-point trail fades in 18
                    // ticks.
                    if (!f.leftWingTrail.isEmpty()) f.leftWingTrail.pollFirst();
                    if (!f.rightWingTrail.isEmpty()) f.rightWingTrail.pollFirst();
                }
                // Motes drift back along the owner's motion at 32% of its velocity.
                Vec3 wake = owner.getDeltaMovement().scale(-0.32);
                // Meteor dives emit warm sparks around the wing anchor instead of
                // tip motes; the tier scales their count, spread and size.
                if (!meteor) {
                // Boosted wings emit every tick; unboosted ones only above 0.2 blocks per tick and
                // on even ticks.
                if (boosted || speedSq > 0.04 && (now % 2L == 0L)) {
                    DominionParticles.spawn(lTip, wake.add((Math.random() - 0.5) * 0.04,
                            (Math.random() - 0.5) * 0.04, (Math.random() - 0.5) * 0.04),
                            boosted ? 0.16f : 0.11f, boosted ? 10 : 12, 0.88, 0.0,
                            boosted ? hr : pr, boosted ? hg : pg, boosted ? hb : pb, DominionParticles.STYLE_STAR);
                    DominionParticles.spawn(rTip, wake.add((Math.random() - 0.5) * 0.04,
                            (Math.random() - 0.5) * 0.04, (Math.random() - 0.5) * 0.04),
                            boosted ? 0.16f : 0.11f, boosted ? 10 : 12, 0.88, 0.0,
                            boosted ? hr : pr, boosted ? hg : pg, boosted ? hb : pb, DominionParticles.STYLE_STAR);
                }
                } else {
                    int mTier = Math.max(1, f.meteorTier);
                    // Tier 1 gives 3 sparks, tier 2 gives 5, tier 3 gives 8 with spread 1.31.
                    int sparkCount = mTier == 3 ? 8 : mTier == 2 ? 5 : 3;
                    double spread = 0.65 + mTier * 0.22;
                    for (int k = 0; k < sparkCount; k++) {
                        Vec3 sparkPos = wingAnchor.add((Math.random() - 0.5) * spread,
                                (Math.random() - 0.5) * 0.5, (Math.random() - 0.5) * spread);
                        // The first mTier + 1 sparks use the lighter colour; on tier 3, later
                        // even-index sparks use green 78 instead of 128.
                        int eg = k < mTier + 1 ? 236 : (mTier == 3 && (k % 2 == 0) ? 78 : 128);
                        int eb = k < mTier + 1 ? 158 : 22;
                        DominionParticles.spawn(sparkPos, wake.scale(0.38).add(
                                        (Math.random() - 0.5) * 0.08, 0.04,
                                        (Math.random() - 0.5) * 0.08),
                                0.11f + mTier * 0.025f + (float) Math.random() * 0.04f,
                                6 + mTier, 0.84, 0.0, 255, eg, eb, DominionParticles.STYLE_EMBER);
                    }
                }

                // Ground wash below the flyer; a slow hover only washes every
                // fourth tick.
                boolean idleHover = !boosted && speedSq < 0.09;    // < ~0.3 b/t
                // Moving flight washes every tick; an idle hover only every fourth tick.
                if (!idleHover || now % 4L == 0L) {
                    // A missing world, unloaded chunk or no ground within range yields 99, which
                    // the range check rejects.
                    double alt = altitudeAboveTerrain(owner);
                    if (alt >= 0.2 && alt <= 6.5) {
                        // Strength falls off linearly to zero at 6.5 blocks; at 3.25 blocks while
                        // boosted it is 0.5 × 1.4 = 0.7.
                        double kWash = (1.0 - alt / 6.5) * (boosted ? 1.4 : 1.0);
                        Vec3 groundPt = new Vec3(owner.getX(), owner.getY() - alt + 0.15, owner.getZ());
                        int puffs = boosted ? 4 : (idleHover ? 1 : 2);
                        for (int p = 0; p < puffs; p++) {
                            double ang = Math.random() * Math.PI * 2.0;
                            double rOut = 0.8 + Math.random() * 1.6;
                            double spd = (0.14 + Math.random() * 0.18) * kWash;
                            Vec3 dir = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
                            // Hover: fewer, smaller puffs — this is a
                            // footprint, not a dust storm.
                            float puffSize = idleHover ? (float) (0.42 + 0.24 * kWash)
                                    : (float) (0.52 + 0.35 * kWash);
                            // Puffs alternate between two colour triples by index parity; alpha at
                            // kWash 0.7 while moving is 94, and is clamped to 35..170.
                            DominionParticles.spawnSmoke(groundPt.add(dir.scale(rOut)),
                                    dir.scale(spd).add(0.0, 0.04, 0.0), puffSize,
                                    idleHover ? 12 : 16, (p & 1) == 0 ? mr : dr,
                                    (p & 1) == 0 ? mg : dg, (p & 1) == 0 ? mb : db,
                                    Mth.clamp((int) ((idleHover ? 95 : 135) * kWash), 35, 170));
                            // Only the first puff of a non-hover wash adds a spark.
                            if (p == 0 && !idleHover) {
                                DominionParticles.spawn(groundPt.add(dir.scale(rOut)),
                                        dir.scale(spd * 1.4).add(0.0, 0.08, 0.0), 0.15f, 12, 0.88,
                                        0.004, pr, pg, pb, DominionParticles.STYLE_SHARD);
                            }
                        }
                    }
                }
                // Flap sound at most once every 29 ticks, and never while boosted.
                if (!boosted && now - f.lastFlapSoundTick >= 29L) {
                    f.lastFlapSoundTick = now;
                    BlockDominionSounds.play(wingAnchor, BlockDominionSounds.WING_FLAP,
                            0.32f, 0.88f + (float) (Math.random() * 0.12));
                }
            } else {
                // Trails are dropped at once when wings are not showing, unlike the gradual fade
                // above.
                f.leftWingTrail.clear();
                f.rightWingTrail.clear();
                // Idle aura: a slow palette mote breathing around the dominion.
                if (!f.stowed && now % 3L == 0L) {
                    // now % count cycles through the blocks, one sample every third tick.
                    VisualBlock sample = f.blocks.get((int) (now % count));
                    DominionParticles.spawnAmbient(sample.pos, 0.24, 0.024, pr, pg, pb, DominionParticles.STYLE_STAR);
                }
                if (f.formation == BlockDominionBrain.FormationKind.RAIN_UMBRELLA) {
                    Vec3 roof = owner.position().add((Math.random() - 0.5) * 1.9, 2.95,
                            (Math.random() - 0.5) * 1.9);
                    DominionParticles.spawn(roof, new Vec3((Math.random() - 0.5) * 0.06, 0.05,
                            (Math.random() - 0.5) * 0.06), 0.11f, 10, 0.86, 0.008, 185, 224, 255, DominionParticles.STYLE_STAR);
                }
            }
        } else if (f.mode == BlockDominionRules.Mode.AUTO && (now % 2L == 0L)) {
            // A faint orbiting mote so idle auto-dominions read as "alive".
            double ang = (now * 0.52) % (Math.PI * 2);
            // Radius steps through 1.6 to 8.95 blocks over an 8-tick cycle.
            double rad = 1.6 + (now % 8L) * 1.05;
            Vec3 p = owner.position().add(Math.cos(ang) * rad, 0.25, Math.sin(ang) * rad);
            DominionParticles.spawnAmbient(p, 0.35, 0.045, pr, pg, pb, DominionParticles.STYLE_EMBER);
        }
    }

    /**
     * Returns distance from the owner's feet to the top of the ground below, or 99 when it cannot
     * be measured.
     */
    private static double altitudeAboveTerrain(Entity owner) {
        if (world == null || owner == null) return 99.0;
        int bx = Mth.floor(owner.getX());
        int bz = Mth.floor(owner.getZ());
        // bx >> 4 and bz >> 4 are the chunk coordinates; an unloaded chunk is not read.
        if (!world.getChunkSource().hasChunk(bx >> 4, bz >> 4)) return 99.0;
        int groundY = findLocalGroundY(world, bx, bz, Mth.floor(owner.getY()), 0, 8);
        if (groundY == Integer.MIN_VALUE) return 99.0;
        // Ground top is groundY + 1; feet at y 65.0 over a ground block at 63 give 1.0.
        return owner.getY() - (groundY + 1);
    }

    /**
     * Scans downward from refY + up to refY - down, clamped to the level height, for the first
     * solid full block whose block above is air or not a full block; Integer.MIN_VALUE when none
     * is found.
     */
    private static int findLocalGroundY(ClientLevel level, int bx, int bz, int refY, int up, int down) {
        int lo = Math.max(level.getMinY(), refY - down);
        // Keeps y + 1 at or below getMaxY() for the block-above check.
        int hi = Math.min(level.getMaxY() + 1 - 2, refY + up);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = hi; y >= lo; y--) {
            cursor.set(bx, y, bz);
            BlockState st = level.getBlockState(cursor);
            // Air, fluid-holding and partial blocks never count as ground.
            if (st.isAir() || !st.getFluidState().isEmpty() || !st.isCollisionShapeFullBlock(level, cursor)) continue;
            cursor.set(bx, y + 1, bz);
            BlockState above = level.getBlockState(cursor);
            if (above.isAir() || !above.isCollisionShapeFullBlock(level, cursor)) return y;
        }
        return Integer.MIN_VALUE;
    }

    private static void pushTrail(ArrayDeque<Vec3> trail, Vec3 pt) {
        // Bounded to 18 points; the oldest is discarded first.
        if (trail.size() >= WING_TRAIL_LEN) trail.removeFirst();
        trail.addLast(pt);
    }

    /** Target scale of a block for the current formation and its index in it. */
    private static Vec3 targetBlockScaleVec(ClientFormation f, int index, float unfoldProgress, float volleyProgress) {
        // Shields use one uniform scale.
        if (f.formation.isShield()) return new Vec3(0.74, 0.74, 0.74);
        if (f.formation == BlockDominionBrain.FormationKind.AIR_STAIRS) {
            // The first seven blocks are flat steps; any further blocks are small cubes.
            return index < 7 ? new Vec3(0.86, 0.28, 0.86) : new Vec3(0.46, 0.46, 0.46);
        }
        if (f.formation == BlockDominionBrain.FormationKind.RAIN_UMBRELLA && index < 7) {
            return new Vec3(0.78, 0.22, 0.78);
        }
        if (f.formation == BlockDominionBrain.FormationKind.RAILGUN_RING && index < 5) {
            // The first five ring blocks are stretched along z only.
            return new Vec3(0.32, 0.32, 0.78);
        }
        // All other cases use one uniform scale from the rules, which depend on stowed state,
        // unfold and volley progress.
        float s = BlockDominionRules.blockScale(f.stowed, unfoldProgress, f.volleyCharging, volleyProgress);
        return new Vec3(s, s, s);
    }

    public static void renderHud(GuiGraphicsExtractor graphics) {
        Minecraft mc = Minecraft.getInstance();
        ClientFormation local = localFormation();
        if (local != null && mc != null && mc.player != null) {
            int cap = BlockDominionRules.clampCapacity(SyneNorConfig.SERVER.blockDominionCapacity);
            // Volley charge is full at 20 ticks.
            float vp = Mth.clamp(local.volleyTicks / 20f, 0f, 1f);
            BlockDominionHud.render(graphics, local.mode, local.formation,
                    local.blocks.size(), cap,
                    local.flying, local.glideMode, local.boosting,
                    local.stairAscending, local.volleyCharging, vp,
                    local.palette, mc.player.getDeltaMovement().length(), local.meteorTier,
                    localActiveCageCount());
        }
        // Manual-mode guide strip; its flight part only while flying.
        boolean manualActive = local != null && local.mode == BlockDominionRules.Mode.MANUAL
                && !local.hiddenInCutscene;
        // The guide is drawn even without a formation, inactive and in the default palette.
        BlockDominionHud.renderGuide(graphics, manualActive,
                manualActive && local.flying,
                local != null ? local.palette : BlockDominionPalette.SOVEREIGN_GOLD);

        // The flat overlay only appears when frames remain, the config enables it and
        // DominionPostFx is not ready.
        if (impactFrameTicks <= 0 || !SyneNorConfig.CLIENT.impactFrames || DominionPostFx.ready()) return;
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        float frac = Mth.clamp((float) impactFrameTicks / Math.max(1, impactFrameMax), 0f, 1f);
        float alpha = Mth.clamp(frac * impactFrameIntensity, 0f, 1f);
        int alphaByte = Mth.clamp((int) (alpha * 228f), 0, 255);
        // Byte values of 3 or below are too faint to draw.
        if (alphaByte <= 3) return;
        // The overlay uses 32% of the alpha, capped at 120.
        int flashAlpha = Mth.clamp((int) (alphaByte * 0.32f), 0, 120);
        int argb = (flashAlpha << 24)
                | ((impactR & 0xFF) << 16)
                | ((impactG & 0xFF) << 8)
                | (impactB & 0xFF);
        graphics.fill(0, 0, w, h, argb);
    }

    /** Queues a wake for a projectile, replacing any earlier one for the same
        entity; keeps at most 64. */
    public static void queueProjectileWake(Vec3 worldPos,
                                           Vec3 dir,
                                           boolean volley,
                                           int entityId,
                                           BlockDominionPalette palette) {
        // Ignored while a shadow pass is rendering.
        if (AtomicPostFx.inShadowPass()) return;
        // Reset state when the client level has changed.
        Minecraft client = Minecraft.getInstance();
        // A new level's state is discarded before any wake is added to it.
        if (client != null && client.level != null) {
            if (world == null) world = client.level;
            else if (client.level != world) {
                reset();
                world = client.level;
            }
        }
        // Last write wins per projectile.
        ProjectileWake next = new ProjectileWake(worldPos, dir, volley, entityId, palette);
        // Linear scan is cheap because the list never exceeds 64 entries.
        for (int i = 0; i < PROJECTILE_WAKES.size(); i++) {
            if (PROJECTILE_WAKES.get(i).entityId == entityId) {
                PROJECTILE_WAKES.set(i, next);
                return;
            }
        }
        // When full, the oldest wake is evicted.
        if (PROJECTILE_WAKES.size() >= 64) PROJECTILE_WAKES.remove(0);
        PROJECTILE_WAKES.add(next);
    }

    public static void render(PoseStack matrices, Camera camera, float tickDelta) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) return;

        // A fresh buffer per frame; endBatch flushes block geometry before the volumetric pass
        // draws.
        MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
        renderBlocks(matrices, camera, bufferSource, tickDelta);
        bufferSource.endBatch();
        renderVolumetric(matrices, camera, tickDelta);
    }

    /*
     * Draws the client-side blocks for the dominion skill each frame. These are owner formations,
     * short parry bursts, six-bar cages with capping plates and closing lances, lingering impaled
     * monuments, and growing pillars. All state sits in static maps and lists that renderBlocks reads.
     * Animations use game time plus tickDelta minus each element's start tick, shaped by ease-out
     * curves. Each element is moved relative to the camera, rotated, scaled and shifted by -0.5 so the
     * unit block is centred on its point. Everything is drawn through one shared dispatcher into one
     * buffer source.
     */

    /**
     * Renders every cached dominion element for one frame; tickDelta is the fraction of the
     * current tick used to interpolate positions and animation times.
     */
    public static void renderBlocks(PoseStack matrices, Camera camera, MultiBufferSource consumers, float tickDelta) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) return;
        // Cached entity ids only mean something in the level they came from, so reset() is called
        // before the new level is remembered.
        if (client.level != world) { reset(); world = client.level; }
        // Nothing is cached, so no batch is begun.
        if (FORMATIONS.isEmpty() && ACTIVE_CAGES.isEmpty() && ACTIVE_PILLARS.isEmpty()
                && IMPALED_MONUMENTS.isEmpty() && PARRIES.isEmpty()) return;

        Vec3 camPos = camera.position();
        // Fractional tick clock shared by all animations, e.g. game time 1000 with tickDelta 0.25
        // gives 1000.25.
        double time = world.getGameTime() + tickDelta;
        // True while any local cinematic runs; it only affects formations owned by the local
        // player.
        boolean localCutscene = AtomicCinematic.active()
                || FugaCinematic.active()
                || SilentGateCinematic.active()
                || SwordRainCinematic.active()
                || PurpleCinematic.active();

        BlockRenderDispatcher blockRenderer = DOMINION_BLOCK_RENDERER;
        // With no consumers supplied, a fresh BufferSource is created so drawing can still
        // proceed.
        MultiBufferSource bufferSource = consumers != null ? consumers : new MultiBufferSource.BufferSource();
        bufferSource.beginBatch();

        for (Map.Entry<Integer, ClientFormation> entry : FORMATIONS.entrySet()) {
            Entity owner = world.getEntity(entry.getKey());
            // Owners beyond 96 blocks (squared distance 9216) are skipped.
            if (owner == null || owner.distanceToSqr(camPos) > 96 * 96.0) continue;
            ClientFormation f = entry.getValue();
            boolean isLocal = client.player != null && owner.getId() == client.player.getId();
            boolean inCutscene = f.hiddenInCutscene || (isLocal && localCutscene);
            // The hide decision combines the formation's own cutscene flag, the local cinematic
            // state, the mode, the formation kind and the client wings setting.
            if (!shouldShowInCutscene(f.hiddenInCutscene, isLocal && localCutscene, f.mode, f.formation, SyneNorConfig.CLIENT.dominionCutsceneWings)) continue;
            // First person means the local player with an attached camera; this turns on
            // near-camera clipping and alpha fading below.
            boolean firstPerson = isLocal && !camera.isDetached();
            Vec3 interpPos = owner.getPosition(tickDelta);
            Vec3 chest = interpPos.add(0, 1.25, 0);

            // Only MANUAL mode formations draw blocks in this pass.
            if (f.mode == BlockDominionRules.Mode.MANUAL) {
                int count = f.blocks.size();
                Vector3fc lookV = camera.forwardVector();
                Vec3 camLook = new Vec3(lookV.x(), lookV.y(), lookV.z());
                boolean isWings = f.formation.isWings();
                boolean perch = !inCutscene && useSovereignPerch(f);
                boolean activeBeats = !inCutscene && useActiveHoverBeats(f);
                Vec3 liveYawFwd = isWings ? liveBodyYawForward(owner, tickDelta) : Vec3.ZERO;
                // The damping is one minus the perch weight, applied to pitch, roll and glide. At
                // full perch they drop to zero, so a perched owner holds a level pose.
                float perchScale = isWings ? 1f - BlockDominionPose.perchWeight(owner.getId(), tickDelta) : 1f;
                float livePitch = isWings && !inCutscene
                        ? BlockDominionPose.bodyPitchDegrees(owner.getId(), tickDelta) * perchScale : 0f;
                float liveRoll = isWings && !inCutscene
                        ? BlockDominionPose.bodyRollDegrees(owner.getId(), tickDelta) * perchScale : 0f;
                // Glide weight is forced to zero during active hover beats so the two poses do not
                // stack.
                float liveAero = isWings && !inCutscene && !activeBeats
                        ? BlockDominionPose.glideWeight(owner.getId(), tickDelta) * perchScale : 0f;
                float liveFold = isWings && !inCutscene
                        ? Mth.lerp(tickDelta, f.prevMeteorFold, f.meteorFold) : 0f;
                double activeBobY = activeBeats
                        ? BlockDominionBrain.activeBeatBodyBob(time) * BlockDominionPose.hoverWeight(owner.getId(), tickDelta) : 0;
                // The wing anchor height moves from 1.25 to 0.95 as glide goes 0 to 1. For
                // example, liveAero 0.5 gives 1.10, plus the hover bob. During cutscenes it stays
                // at chest height.
                Vec3 liveWingAnchor = inCutscene ? chest : interpPos.add(0, Mth.lerp(liveAero, 1.25, 0.95) + activeBobY, 0);
                for (int i = 0; i < count; i++) {
                    VisualBlock vb = f.blocks.get(i);

                    Vec3 sc = vb.prevScale.lerp(vb.scale, tickDelta);
                    // A block whose interpolated scale is under 0.04 on all three axes is too
                    // small to see and is skipped.
                    if (sc.x < 0.04 && sc.y < 0.04 && sc.z < 0.04) continue;
                    Vec3 renderWorld;
                    Quaternionf renderRot;
                    // Wing poses are computed procedurally only for blocks not in pickup or morph
                    // transit. Those in transit use their interpolated tick position and rotation
                    // instead.
                    if (isWings && vb.pickupOrigin == null && vb.morphOrigin == null) {
                        BlockDominionBrain.WingPose wp;
                        // Pose priority is cutscene, then perch, then active beats, then meteor
                        // dive, then the default wing pose.
                        if (inCutscene) {

                            // Cutscene wings use the plain pose with no boost and zero pitch, roll
                            // and glide, so body motion does not leak in.
                            wp = BlockDominionBrain.wingPose(i, count, time, liveYawFwd, false, 0, 0, 0);
                            renderWorld = liveWingAnchor.add(wp.offset());
                        } else if (perch) {
                            wp = BlockDominionBrain.sovereignPerchPose(i, count, time, liveYawFwd);
                            // The perch pose is offset from the chest rather than the live wing
                            // anchor.
                            renderWorld = chest.add(wp.offset());
                        } else if (activeBeats) {
                            wp = BlockDominionBrain.activeHoverWingPose(i, count, time, liveYawFwd, livePitch, liveRoll);
                            renderWorld = liveWingAnchor.add(wp.offset());
                        } else if (f.formation.isMeteorDive()) {
                            wp = BlockDominionBrain.meteorDivePose(i, count, time, liveYawFwd, livePitch, liveRoll, liveFold);
                            renderWorld = liveWingAnchor.add(wp.offset());
                        } else {
                            wp = BlockDominionBrain.wingPose(i, count, time, liveYawFwd, f.formation == BlockDominionBrain.FormationKind.WINGS_BOOST, livePitch, liveRoll, liveAero);
                            renderWorld = liveWingAnchor.add(wp.offset());
                        }
                        // JOML's Matrix3f constructor fills columns, so axisX, axisY and axisZ
                        // become the matrix columns. setFromNormalized expects these axes to be
                        // orthonormal.
                        Matrix3f basisMat = new Matrix3f(
                                (float) wp.axisX().x, (float) wp.axisX().y, (float) wp.axisX().z,
                                (float) wp.axisY().x, (float) wp.axisY().y, (float) wp.axisY().z,
                                (float) wp.axisZ().x, (float) wp.axisZ().y, (float) wp.axisZ().z);
                        renderRot = new Quaternionf().setFromNormalized(basisMat);
                    } else {
                        // Off the wing path, position is lerped and rotation slerped from the
                        // previous tick's values to the current ones.
                        renderWorld = vb.prevPos.lerp(vb.pos, tickDelta);
                        renderRot = new Quaternionf(vb.prevRot).slerp(vb.rot, tickDelta);
                    }
                    // Blocks that would clip the camera are skipped entirely.
                    if (isCameraClipped(renderWorld, sc, camPos, firstPerson, f.formation)) continue;

                    MultiBufferSource blockDst = bufferSource;
                    // In first person each block goes through a translucent wrapper whose alpha
                    // depends on its place relative to the camera and look direction.
                    if (firstPerson) {
                        float fpAlpha = firstPersonBlockAlpha(renderWorld, camPos, camLook, f.formation);
                        blockDst = TranslucentBlockBuffer.wrap(bufferSource, fpAlpha);
                    }
                    int light = sampleLight(renderWorld, owner);
                    // The pose stack is applied in reverse to vertices. The unit cube is first
                    // centred by -0.5, then scaled, rotated, and finally moved to its
                    // camera-relative spot, so scaling and rotation happen about the block's
                    // centre.
                    matrices.pushPose();
                    matrices.translate(renderWorld.x - camPos.x, renderWorld.y - camPos.y, renderWorld.z - camPos.z);
                    matrices.rotate(renderRot);
                    matrices.scale((float) sc.x, (float) sc.y, (float) sc.z);
                    matrices.translate(-0.5, -0.5, -0.5);
                    blockRenderer.renderSingleBlock(vb.state, matrices, blockDst, light, OverlayTexture.NO_OVERLAY);
                    matrices.popPose();
                }
                // The satellite swarm is drawn only when the formation is not stowed and has
                // blocks.
                if (!f.stowed && count > 0) {
                    renderSatelliteStoneSwarm(matrices, bufferSource, blockRenderer, f, owner, camPos, camLook, time, tickDelta, firstPerson);
                }
            }
        }

        for (ParryBurst b : PARRIES) {
            Entity owner = world.getEntity(b.playerId);
            if (owner == null || owner.distanceToSqr(camPos) > 96 * 96.0) continue;
            // A burst lives 10 ticks. For example, at age 5, t is 0.5 and scale is (1 - 0.25) *
            // 0.96 = 0.72. Past about age 9.74 the scale falls to 0.05 or below and the burst is
            // skipped.
            float age = (float) (time - b.startTick);
            if (age < 0 || age > 10) continue;
            float t = age / 10f;
            float scale = (1f - t * t) * 0.96f;
            if (scale <= 0.05f) continue;
            Vec3 chest = owner.getPosition(tickDelta).add(0, 1.15, 0);
            // The block drifts out from the chest along its direction, from 1.22 to 1.70 blocks
            // over the burst.
            Vec3 pos = chest.add(b.direction.scale(1.22 + t * 0.48));
            boolean parryFirstPerson = client.player != null && owner.getId() == client.player.getId() && !camera.isDetached();
            if (isCameraClipped(pos, new Vec3(scale, scale, scale), camPos, parryFirstPerson, BlockDominionBrain.FormationKind.SHIELD_SINGLE)) continue;
            // The local player's own parry is drawn at 0.36 alpha in first person so it does not
            // block the view.
            MultiBufferSource parryDst = parryFirstPerson ? TranslucentBlockBuffer.wrap(bufferSource, 0.36f) : bufferSource;
            int light = sampleLight(pos, owner);
            matrices.pushPose();
            matrices.translate(pos.x - camPos.x, pos.y - camPos.y, pos.z - camPos.z);
            matrices.rotate(faceDirection(b.direction));
            // After facing the parry direction the block spins 16 degrees per tick about its own Z
            // axis, reaching 160 degrees at the end.
            matrices.rotate(Axis.ZP.rotationDegrees(age * 16f));
            matrices.scale(scale, scale, scale);
            matrices.translate(-0.5, -0.5, -0.5);
            blockRenderer.renderSingleBlock(b.state, matrices, parryDst, light, OverlayTexture.NO_OVERLAY);
            matrices.popPose();
        }

        for (ClientCage cage : ACTIVE_CAGES.values()) {
            Entity target = world.getEntity(cage.targetId);
            if (target != null) {
                cage.bbWidth = target.getBbWidth();
                cage.bbHeight = target.getBbHeight();
            }

            // The cage centre is the impale position once impaled. Otherwise it is the live target
            // at 52% of its height, and if the target is gone or dead it falls back to the stored
            // anchor.
            Vec3 center = cage.impaled && cage.impalePos != null ? cage.impalePos
                    : target != null && target.isAlive() ? target.getPosition(tickDelta).add(0, target.getBbHeight() * 0.52, 0)
                    : cage.anchor;
            if (center.distanceToSqr(camPos) > 96 * 96.0) continue;
            double age = Math.max(0, time - cage.startTick);
            // Both counts are kept at least 1 so the modulo indexing below never divides by zero.
            int n = Math.max(1, cage.blocks.size());
            int originsN = Math.max(1, cage.launchOrigins.size());
            int light = sampleLight(center, target != null ? target : client.player);

            // Shatter runs for 10 ticks after the impale tick. For example, shatterT 0.5 gives an
            // ease of 0.75 and a shatterScale of 1 - 0.425 = 0.575.
            double shatterT = cage.impaled && cage.impaleTick >= 0
                    ? Mth.clamp((time - cage.impaleTick) / 10.0, 0.0, 1.0) : 0;
            double shatterEase = 1.0 - (1.0 - shatterT) * (1.0 - shatterT);
            float shatterScale = (float) Math.max(0, 1.0 - shatterT * 0.85);

            // Ring radius and half height follow the target's hitbox within clamps. The default
            // 0.7 by 1.8 box gives radius 0.7*0.85+0.62 = 1.215 and half height 1.8*0.56+0.22 =
            // 1.228. A 0.6 wide box gives 1.13, which is clamped up to 1.18.
            double lockRadius = Mth.clamp(cage.bbWidth * 0.85 + 0.62, 1.18, 4.6);
            double halfH = Mth.clamp(cage.bbHeight * 0.56 + 0.22, 1.14, 4.2);

            // These ratios compare the size against a 1.22 radius and 1.16 half height baseline,
            // so a default-sized target gives ratios close to 1.
            double scaleR = lockRadius / 1.22;
            double scaleH = halfH / 1.16;

            // Bars thicken with the square root of the radial ratio, kept between 1 and 1.65, so
            // large targets do not get very fat bars.
            float thickScale = (float) Mth.clamp(Math.sqrt(scaleR), 1.0, 1.65);
            double baseYaw = cage.yawOffset;

            if (shatterScale > 0.06f) {

                // Six bars sit 60 degrees apart, starting at the cage's yaw offset.
                for (int i = 0; i < 6; i++) {
                    double ang = baseYaw + (Math.PI * 2.0 / 6.0) * i;

                    // Each bar starts 0.42 ticks after the previous one. It flies for 6.2 ticks on
                    // a cubic ease-out, and its lock phase runs from 4.8 to 7.4 ticks of bar age.
                    double barAge = Math.max(0.0, age - i * 0.42);
                    double flyT = Mth.clamp(barAge / 6.2, 0.0, 1.0);
                    double flyEase = 1.0 - (1.0 - flyT) * (1.0 - flyT) * (1.0 - flyT);
                    double lockT = Mth.clamp((barAge - 4.8) / 2.6, 0.0, 1.0);
                    double lockEase = 1.0 - (1.0 - lockT) * (1.0 - lockT);
                    // While locking, the bar dips inward by up to 0.12 times the radial ratio,
                    // deepest at lockT 0.5.
                    double snapBounce = lockT > 0 && lockT < 1.0
                            ? -Math.sin(lockT * Math.PI) * 0.12 * scaleR : 0.0;

                    Vec3 radialOut = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                    // On shatter, bars are pushed out by up to 2.85 times the radial ratio. Even
                    // bars rise 0.65 and odd bars 0.20, both times the height ratio.
                    Vec3 finalPos = center.add(radialOut.scale(lockRadius + snapBounce + shatterEase * 2.85 * scaleR))
                            .add(0, shatterEase * (0.65 - (i % 2) * 0.45) * scaleH, 0);

                    Vec3 origin = cage.launchOrigins.get(i % originsN);
                    // Flight aims at twice the lock radius, so the bar then closes inward onto the
                    // ring.
                    Vec3 preLockPos = center.add(radialOut.scale(lockRadius * 2.0));
                    Vec3 arcMid = origin.lerp(preLockPos, 0.48)
                            .add(radialOut.scale(1.15 * scaleR)).add(0, 0.72 * scaleH, 0);
                    Vec3 flightPos = origin.lerp(arcMid, flyEase).lerp(arcMid.lerp(preLockPos, flyEase), flyEase);
                    Vec3 p = flyT < 1.0 ? flightPos : preLockPos.lerp(finalPos, lockEase);
                    // During flight each bar grows from a 0.5 cube into a slim upright bar, 2.32
                    // times the height ratio tall. All axes also shrink with the shatter scale.
                    float sx = (float) Mth.lerp(flyEase, 0.50, 0.25 * thickScale) * shatterScale;
                    float sy = (float) Mth.lerp(flyEase, 0.50, 2.32 * scaleH) * shatterScale;
                    float sz = (float) Mth.lerp(flyEase, 0.50, 0.23 * thickScale) * shatterScale;
                    // Shatter tilts alternate bars by +120 and -120 degrees about X.
                    float shatterTilt = (float) (shatterEase * 120.0 * ((i & 1) == 0 ? 1.0 : -1.0));
                    matrices.pushPose();
                    matrices.translate(p.x - camPos.x, p.y - camPos.y, p.z - camPos.z);
                    matrices.rotate(Axis.YP.rotationDegrees((float) (-Math.toDegrees(ang) + 90.0)));
                    if (shatterT > 0.01) matrices.rotate(Axis.XP.rotationDegrees(shatterTilt));
                    matrices.scale(sx, sy, sz);
                    matrices.translate(-0.5, -0.5, -0.5);
                    blockRenderer.renderSingleBlock(cage.blocks.get(i % n), matrices, bufferSource, light, OverlayTexture.NO_OVERLAY);
                    matrices.popPose();

                    // Rim beams appear once a bar is a quarter into its lock. There is one at the
                    // top (0.96) and one at the bottom (-0.92) of the height ratio, placed at the
                    // mid-angle toward the next bar.
                    if (lockT > 0.25) {
                        double nextAng = baseYaw + (Math.PI * 2.0 / 6.0) * ((i + 1) % 6);
                        double midAng = (ang + nextAng) * 0.5;
                        Vec3 midRad = new Vec3(Math.cos(midAng), 0, Math.sin(midAng));
                        double beamR = lockRadius * 0.88 + shatterEase * 2.4 * scaleR;
                        // Beams grow from zero to full as lockT goes from 0.25 to 1. Their length
                        // along Z is 1.02 times the lock radius.
                        float beamScale = (float) Mth.clamp((lockT - 0.25) / 0.75, 0.0, 1.0) * shatterScale;
                        for (int rim = 0; rim < 2; rim++) {
                            double rimY = (rim == 0 ? 0.96 : -0.92) * scaleH + (rim == 0 ? shatterEase * 0.8 : -shatterEase * 0.4);
                            Vec3 bp = center.add(midRad.scale(beamR)).add(0, rimY, 0);
                            matrices.pushPose();
                            matrices.translate(bp.x - camPos.x, bp.y - camPos.y, bp.z - camPos.z);
                            matrices.rotate(Axis.YP.rotationDegrees((float) -Math.toDegrees(midAng)));
                            matrices.scale(0.18f * thickScale * beamScale, 0.18f * thickScale * beamScale,
                                    (float) (lockRadius * 1.02) * beamScale);
                            matrices.translate(-0.5, -0.5, -0.5);
                            // Beam materials are offset by one and two from the bar's index so
                            // neighbouring pieces differ.
                            blockRenderer.renderSingleBlock(cage.blocks.get((i + rim + 1) % n), matrices, bufferSource, light, OverlayTexture.NO_OVERLAY);
                            matrices.popPose();
                        }
                    }
                }

                // Two caps, top then bottom, start at ages 2.4 and 3.2. Each flies for 5.6 ticks,
                // then slams in over 2.4 ticks starting 4.4 ticks into its flight.
                for (int cap = 0; cap < 2; cap++) {
                    double capY = (cap == 0 ? 1.18 : -1.08) * scaleH;
                    double capAge = Math.max(0.0, age - (2.4 + cap * 0.8));
                    double flyT = Mth.clamp(capAge / 5.6, 0.0, 1.0);
                    double flyEase = 1.0 - (1.0 - flyT) * (1.0 - flyT) * (1.0 - flyT);
                    double slamT = Mth.clamp((capAge - 4.4) / 2.4, 0.0, 1.0);
                    double slamEase = 1.0 - (1.0 - slamT) * (1.0 - slamT);

                    // Caps use launch origins and materials 6 and 7, just after the six bars.
                    Vec3 origin = cage.launchOrigins.get((6 + cap) % originsN);
                    // Caps overshoot past their rest height before slamming back to it. The top
                    // cap rises 1.8 and the bottom drops 0.7 on shatter, both times the height
                    // ratio.
                    Vec3 preSlam = center.add(0, (cap == 0 ? 2.75 : -2.45) * scaleH, 0);
                    Vec3 finalCap = center.add(0, capY
                            + (cap == 0 ? shatterEase * 1.8 : -shatterEase * 0.7) * scaleH, 0);
                    Vec3 arcMid = origin.lerp(preSlam, 0.50).add(0, (cap == 0 ? 1.35 : -0.65) * scaleH, 0);
                    Vec3 pos = flyT < 1.0
                            ? origin.lerp(arcMid, flyEase).lerp(arcMid.lerp(preSlam, flyEase), flyEase)
                            : preSlam.lerp(finalCap, slamEase);
                    float platW = (float) Mth.lerp(flyEase, 0.50, 1.56 * scaleR) * shatterScale;
                    float platH = (float) Mth.lerp(flyEase, 0.50, 0.17 * thickScale) * shatterScale;
                    // Each cap is drawn twice, turned 45 degrees apart, to form an eight-pointed
                    // plate.
                    for (int k = 0; k < 2; k++) {
                        matrices.pushPose();
                        matrices.translate(pos.x - camPos.x, pos.y - camPos.y, pos.z - camPos.z);
                        matrices.rotate(Axis.YP.rotationDegrees((float) (Math.toDegrees(baseYaw) + k * 45.0)));

                        matrices.scale(platW, platH, platW);
                        matrices.translate(-0.5, -0.5, -0.5);
                        blockRenderer.renderSingleBlock(cage.blocks.get((6 + cap) % n), matrices, bufferSource, light, OverlayTexture.NO_OVERLAY);
                        matrices.popPose();
                    }
                }

            }
            // Lances appear from cage age 16, or at once when impaled.
            if (age >= 16.0 || cage.impaled) {

                Vec3[] dirs = BlockDominionBrain.cageSpearDirections(6, cage.yawOffset);
                // Lance distance never scales below 1. Size scales by the square root of the
                // radial ratio, clamped to 1 to 1.55.
                double lanceDistScale = Math.max(1.0, scaleR);
                float lanceSizeScale = (float) Mth.clamp(Math.sqrt(scaleR), 1.0, 1.55);
                for (int s = 0; s < dirs.length; s++) {

                    // Each lance forms 0.85 ticks after the previous one and takes 8.5 ticks. When
                    // impaled it is treated as fully formed.
                    double spearAge = Math.max(0, age - 16.0 - s * 0.85);
                    double formFrac = cage.impaled ? 1.0 : Mth.clamp(spearAge / 8.5, 0, 1);
                    double formEase = 1.0 - (1.0 - formFrac) * (1.0 - formFrac);
                    double thrustDist;
                    // On impale each lance, staggered 0.45 ticks, thrusts from 4.35 to -0.42 (past
                    // the centre) over 2.6 ticks on a cubic ease-out.
                    if (cage.impaled && cage.impaleTick >= 0) {
                        double impAge = Math.max(0.0, time - cage.impaleTick - s * 0.45);
                        double slam = Mth.clamp(impAge / 2.6, 0.0, 1.0);
                        double slamEase = 1.0 - (1.0 - slam) * (1.0 - slam) * (1.0 - slam);
                        thrustDist = Mth.lerp(slamEase, 4.35 * lanceDistScale, -0.42 * lanceDistScale);
                    } else {
                        // Charge runs for 22 ticks after age 16. Past 0.66 of it (about age 30.5)
                        // the lances draw back, up to 1.15 extra at age 38.
                        double chargeFrac = Mth.clamp((age - 16.0) / Math.max(1, 22), 0.0, 1.0);
                        double cockBack = chargeFrac > 0.66
                                ? Math.pow((chargeFrac - 0.66) / 0.34, 1.5) * 1.15 * lanceDistScale : 0.0;
                        // While forming, the standoff closes from 4.95 to 3.35, times the distance
                        // scale.
                        thrustDist = Mth.lerp(formEase, 4.95 * lanceDistScale, 3.35 * lanceDistScale) + cockBack;
                    }
                    Vec3 dir = dirs[s];

                    // Before the impale, lances tremble after age 25 with amplitude 0.035, rising
                    // to 0.075 after age 31.
                    double jitter = !cage.impaled && age > 25.0
                            ? Math.sin(time * 2.8 + s * 1.9) * (age > 31.0 ? 0.075 : 0.035) : 0.0;
                    // The anchor is set back from the centre against each direction, so each lance
                    // points inward at the cage.
                    Vec3 lanceAnchor = center.subtract(dir.scale(thrustDist + jitter));
                    // Each lance takes a tip and shaft material from consecutive pairs in the
                    // block list.
                    BlockState tipMat = cage.blocks.get((s * 2) % n);
                    BlockState shaftMat = cage.blocks.get((s * 2 + 1) % n);
                    renderStoneLance(matrices, bufferSource, blockRenderer, lanceAnchor, dir, camPos,
                            (float) Mth.clamp(formEase * 1.12, 0.0, 1.0) * lanceSizeScale, (float) formFrac, tipMat, shaftMat, light);
                }
            }
        }

        for (ImpaledMonument mon : IMPALED_MONUMENTS) {
            if (mon.pinPos.distanceToSqr(camPos) > 96 * 96.0) continue;
            double age = Math.max(0, time - mon.startTick);
            if (age < 0 || age > 120) continue;
            // Over the last 14 ticks, fade drops to 0 and the lances sink up to 0.65. For example,
            // age 113 gives fade 0.5 and sink 0.325.
            double fade = age > 106.0 ? Mth.clamp((120.0 - age) / 14.0, 0, 1) : 1.0;
            // Over the first 4 ticks the lances drive from 1.35 back to 0.32 past the pin point.
            double settle = Math.min(1.0, age / 4.0);
            double sink = (1.0 - fade) * 0.65;
            int n = Math.max(1, mon.blocks.size());
            int light = sampleLight(mon.pinPos, client.player);
            for (int s = 0; s < mon.spearDirs.length; s++) {
                Vec3 dir = mon.spearDirs[s];
                // A shudder decays over the first 6 ticks, with amplitude up to 0.04.
                double shudder = age < 6.0 ? Math.sin(age * 2.8 + s) * (1.0 - age / 6.0) * 0.04 : 0;
                Vec3 anchor = mon.pinPos.add(0, -sink, 0)
                        .subtract(dir.scale(Mth.lerp(settle, 1.35, -0.32) + shudder));
                BlockState tipMat = mon.blocks.get((s * 2) % n);
                BlockState shaftMat = mon.blocks.get((s * 2 + 1) % n);
                renderStoneLance(matrices, bufferSource, blockRenderer, anchor, dir, camPos,
                        (float) (0.96 * fade), tipMat, shaftMat, light);
            }
        }

        // Pillars are culled at 128 blocks, measured from the top centre at the current height.
        for (ClientPillar pillar : ACTIVE_PILLARS.values()) {
            Entity caster = world.getEntity(pillar.casterId);
            double h = pillar.renderedHeight(caster, tickDelta);
            Vec3 topCenter = new Vec3(pillar.baseX, pillar.baseY + h, pillar.baseZ);
            if (topCenter.distanceToSqr(camPos) > 128 * 128.0) continue;
            // The top 0.22 of the height is the cap, and the rest is split into unit segments. For
            // example, h 3.5 gives a shaft of 3.28 and 4 segments, with the last one 0.28 tall.
            double capH = 0.22;
            double shaftTop = Math.max(0.0, h - capH);
            int segCount = shaftTop > 0.08 ? Mth.ceil(shaftTop) : 0;
            int n = Math.max(1, pillar.blocks.size());
            BlockState fallback = Blocks.DEEPSLATE_BRICKS.defaultBlockState();

            for (int i = 0; i < segCount; i++) {
                // Each segment's height fraction is its share of the shaft. It is centred at i
                // plus half that fraction, so a partial top segment is squashed from the bottom
                // up.
                double segFrac = Mth.clamp(shaftTop - i, 0.0, 1.0);
                if (segFrac <= 0.08) continue;
                Vec3 slotPos = new Vec3(pillar.baseX, pillar.baseY + i + segFrac * 0.5, pillar.baseZ);
                // With no pillar blocks, deepslate bricks are drawn.
                BlockState state = pillar.blocks.isEmpty() ? fallback : pillar.blocks.get(i % n);

                // Without a recorded birth tick, segment i is treated as born at startTick + i /
                // 0.54, about 1.85 ticks apart.
                double born = i < pillar.blockBornTicks.size()
                        ? pillar.blockBornTicks.get(i).doubleValue() : pillar.startTick + i / 0.54;
                double flyT = Mth.clamp((time - born) / 4.8, 0.0, 1.0);
                double flyEase = 1.0 - (1.0 - flyT) * (1.0 - flyT) * (1.0 - flyT);
                Vec3 drawPos = slotPos;
                float scaleMul = 1.0f;
                if (flyT < 1.0) {
                    Vec3 origin;
                    // Without a recorded origin, segments start on a ring of radius 2.1, 0.75
                    // above their slot. Successive indices are spaced 2.3999632 radians apart.
                    if (i < pillar.blockOrigins.size()) origin = pillar.blockOrigins.get(i);
                    else {
                        double ang = i * 2.3999632;
                        origin = slotPos.add(Math.cos(ang) * 2.1, 0.75, Math.sin(ang) * 2.1);
                    }
                    // Segments fly on the same nested-lerp quadratic curve, with a midpoint raised
                    // 0.42. They grow from 0.52 to full scale as they fly.
                    Vec3 arcMid = origin.lerp(slotPos, 0.5).add(0, 0.42, 0);
                    drawPos = origin.lerp(arcMid, flyEase).lerp(arcMid.lerp(slotPos, flyEase), flyEase);
                    scaleMul = (float) Mth.lerp(flyEase, 0.52, 1.0);
                }
                // The 0.94 scale leaves thin seams between stacked segments.
                float sx = 0.94f * scaleMul;
                float sy = (float) (0.94 * segFrac) * scaleMul;
                float sz = 0.94f * scaleMul;
                int light = sampleLight(drawPos, caster != null ? caster : client.player);
                matrices.pushPose();
                matrices.translate(drawPos.x - camPos.x, drawPos.y - camPos.y, drawPos.z - camPos.z);
                matrices.scale(sx, sy, sz);
                matrices.translate(-0.5, -0.5, -0.5);
                blockRenderer.renderSingleBlock(state, matrices, bufferSource,
                        light, OverlayTexture.NO_OVERLAY);
                matrices.popPose();
            }

            // The cap reuses the top segment's material, or index 0 when there are no segments.
            BlockState capState = pillar.blocks.isEmpty() ? fallback
                    : pillar.blocks.get(Math.max(0, segCount - 1) % n);
            int capLight = sampleLight(topCenter, caster != null ? caster : client.player);
            matrices.pushPose();
            // The cap is centred half its height below h, so its top sits exactly at h. It is 1.12
            // wide, overhanging the 0.94 shaft.
            matrices.translate(pillar.baseX - camPos.x, pillar.baseY + h - capH * 0.5 - camPos.y, pillar.baseZ - camPos.z);
            matrices.scale(1.12f, (float) capH, 1.12f);
            matrices.translate(-0.5, -0.5, -0.5);
            blockRenderer.renderSingleBlock(capState, matrices, bufferSource,
                    capLight, OverlayTexture.NO_OVERLAY);
            matrices.popPose();
        }

    }

    /*
     * Draws the client-side visuals of a block-dominion skill from static state: keyed registries of
     * formations, cages and pillars, plus lists of short-lived effects. renderVolumetric is the
     * per-frame entry point. It resets that state when the level changes, returns early when
     * everything is empty, and runs a body pass and then a second pass. Projectile wakes are cleared
     * after every frame. Block geometry goes through a private dispatcher that reads baked model quads
     * and bakes directional and light shading into vertex colors. It writes them into a
     * MultiBufferSource batch, which splits opaque and translucent vertices and draws both at
     * endBatch. Helpers decide cutscene visibility, camera-clip distance and first-person fade, and
     * place orbiting stone shards and a ground-sampled stone ring around an owner entity.
     */

    /** Always declines to defer; the volumetric layers are drawn in-line. */
    public static boolean deferForShaderPack(PoseStack stack, Camera cam, float ftick) {
        return false;
    }

    /** Drops the deferred frame and any pending projectile wakes. */
    public static void flushDeferred() {
        deferredVolumetric = null;
        PROJECTILE_WAKES.clear();
    }

    /**
     * Frame time is game ticks plus the partial tick, so animations move smoothly between ticks:
     * tick 1000 with tickDelta 0.25 gives time 1000.25.
     */
    public static void renderVolumetric(PoseStack matrices, Camera camera, float tickDelta) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            // Never let wakes accumulate while no world is active.
            PROJECTILE_WAKES.clear();
            return;
        }
        // A different level object means the stored effects came from another world, so they are
        // reset before world is replaced and used by the passes.
        if (client.level != world) {
            reset();
            world = client.level;
        }
        // The level check runs before this early return, so world is current even on frames with
        // nothing to draw; the wake list is already empty here, so skipping the finally-clear
        // loses nothing.
        if (FORMATIONS.isEmpty() && ACTIVE_CAGES.isEmpty() && ACTIVE_PILLARS.isEmpty()
                && MUZZLE_TRACERS.isEmpty() && METEOR_BLASTS.isEmpty()
                && PARRIES.isEmpty() && WAVES.isEmpty() && STEP_FLASHES.isEmpty()
                && LANDING_FLASHES.isEmpty() && PROJECTILE_WAKES.isEmpty()) {
            return;
        }
        double time = world.getGameTime() + tickDelta;
        // True while any of the local cinematics is playing.
        boolean localCutscene = AtomicCinematic.active()
                || FugaCinematic.active() || SilentGateCinematic.active()
                || SwordRainCinematic.active()
                || PurpleCinematic.active();
        try {
            // Body pass first, then the remaining layers.
            renderVolumetricPass(matrices, camera, time, tickDelta, client, localCutscene, true);
            renderVolumetricPass(matrices, camera, time, tickDelta, client, localCutscene, false);
        } finally {
            // One-frame wakes: clear even if the pass threw, so
            // per-projectile wakes never stack across frames.
            PROJECTILE_WAKES.clear();
        }
    }

    /**
     * One batch of block vertices: beginBatch opens the opaque builder, emitQuad appends to
     * opaqueBuf or transVerts, and endBatch draws the opaque mesh first and the translucent
     * vertices second, then empties both.
     */
    public static class MultiBufferSource {
        BufferBuilder opaqueBuf;             // opaque quads, drawn without blending
        /**
         * Translucent vertices are kept as plain values, so their builder only exists inside
         * endBatch, after the opaque mesh has been built and drawn.
         */
        private record TransVert(float x, float y, float z, float u, float v, int r, int g, int b, int a) {}
        final ArrayList<TransVert> transVerts = new ArrayList<>();
        boolean hasQuads;   // does opaqueBuf hold at least one quad?
        /**
         * Does nothing while a batch is open, so every renderSingleBlock call between two endBatch
         * calls shares one builder; transVerts is cleared only when a new builder is opened.
         */
        void beginBatch() {
            if (opaqueBuf == null) {
                // All opaque block quads of a batch go into one builder, drawn at endBatch.
                opaqueBuf = SyneNorGeometry.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                hasQuads = false;
                transVerts.clear();
            }
        }
        public void endBatch() {
            if (opaqueBuf != null) {
                // build() is only called when at least one opaque quad was written; the builder
                // reference is dropped either way, so the next beginBatch opens a fresh one.
                MeshData built = hasQuads ? opaqueBuf.build() : null;
                opaqueBuf = null;
                hasQuads = false;
                if (built != null) {
                    // Render state is set in full before the draw rather than trusting what the
                    // previous draw left; depth writes stay on so translucent vertices drawn
                    // afterwards are hidden behind these opaque ones.
                    SyneNorGeometry.disableBlend();
                    SyneNorGeometry.defaultBlendFunc();
                    SyneNorGeometry.enableDepthTest();
                    SyneNorGeometry.depthMask(true);
                    SyneNorGeometry.disableCull();
                    SyneNorGeometry.dominion(false);
                    SyneNorGeometry.bluered(false);
                    SyneNorGeometry.textured();
                    SyneNorGeometry.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
                    SyneNorGeometry.setShaderColor(1f, 1f, 1f, 1f);
                    SyneNorGeometry.draw(built);
                    SyneNorGeometry.colored();
                }
            }
            if (!transVerts.isEmpty()) {
                // Translucent vertices are drawn blended, without depth writes.
                BufferBuilder tb = SyneNorGeometry.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                int n = transVerts.size();
                for (int i = 0; i < n; i++) {
                    TransVert tv = transVerts.get(i);
                    tb.addVertex(tv.x, tv.y, tv.z)
                            .setUv(tv.u, tv.v)
                            .setColor(tv.r, tv.g, tv.b, tv.a);
                }
                // The list is emptied before building, so no vertex can be drawn twice even if the
                // build yields nothing.
                transVerts.clear();
                MeshData tBuilt = tb.build();
                if (tBuilt != null) {
                    SyneNorGeometry.enableBlend();
                    SyneNorGeometry.defaultBlendFunc();
                    SyneNorGeometry.enableDepthTest();
                    SyneNorGeometry.depthMask(false);
                    SyneNorGeometry.disableCull();
                    SyneNorGeometry.dominion(false);
                    SyneNorGeometry.bluered(false);
                    SyneNorGeometry.textured();
                    SyneNorGeometry.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
                    SyneNorGeometry.setShaderColor(1f, 1f, 1f, 1f);
                    SyneNorGeometry.draw(tBuilt);
                    // Depth writes and blending are switched back so draws after the batch do not
                    // inherit the translucent state.
                    SyneNorGeometry.depthMask(true);
                    SyneNorGeometry.disableBlend();
                    SyneNorGeometry.colored();
                }
            }
        }

        /**
         * Adds nothing to its parent; renderAutoGravitySwarm takes this subtype, while
         * renderSatelliteStoneSwarm accepts the base class.
         */
        public static final class BufferSource extends MultiBufferSource {}
    }

    /**
     * Single shared dispatcher; its parts list, random source and tmpPos are reused scratch, so
     * calls must not overlap.
     */
    private static final BlockRenderDispatcher DOMINION_BLOCK_RENDERER = new BlockRenderDispatcher();

    /**
     * Emits the baked-model quads of a {@link BlockState} into a {@link MultiBufferSource},
     * with directional and light-based shading baked into the vertex color.
     */
    private static final class BlockRenderDispatcher {
        private final List<BlockStateModelPart> parts = new ArrayList<>();
        private final RandomSource rand = RandomSource.createThreadLocalInstance(42L);
        // Scratch for per-vertex positions so we don't heap-alloc three floats per call.
        private final Vector3f tmpPos = new Vector3f();

        void renderSingleBlock(BlockState state, PoseStack matrices,
                               MultiBufferSource bufferSource,
                               int light, int overlay) {
            // The alpha is read before the null check, so the call happens even when no buffer is
            // given and nothing is drawn.
            float alpha = TranslucentBlockBuffer.consumeAlpha();
            if (bufferSource == null) return;

            bufferSource.beginBatch();
            Minecraft mc = Minecraft.getInstance();
            BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(state);
            // The reused list is emptied so parts of the previous block state are not drawn again.
            parts.clear();
            // Reseed so the same block state always yields the same parts.
            rand.setSeed(42L);
            model.collectParts(rand, parts);

            Matrix4f pose = matrices.last().pose();
            BlockColors colors = mc.getBlockColors();
            // Bake the brighter of block and sky light into the shade.
            int bl = LightCoordsUtil.block(light);
            int sl = LightCoordsUtil.sky(light);
            float brightByte = Math.max(bl, sl);
            // Brighter light channel mapped from 0..15 onto 0.26..1.0: both channels at 0 give
            // 0.26, 15 gives 1.0, and block 7 with sky 3 uses 7, giving 0.26 + 0.74 × 7/15 ≈
            // 0.605.
            float lightShade = Mth.clamp(0.26F + 0.74F * (brightByte / 15.0F), 0.26F, 1.0F);

            for (BlockStateModelPart part : parts) {
                // Every direction's quads, then the unculled set (null key).
                for (Direction dir : Direction.values()) {
                    for (BakedQuad q : part.getQuads(dir)) {
                        emitQuad(state, colors, pose, bufferSource, q, lightShade, alpha);
                    }
                }
                for (BakedQuad q : part.getQuads(null)) {
                    emitQuad(state, colors, pose, bufferSource, q, lightShade, alpha);
                }
            }
        }

        /**
         * Final vertex color is the tint (white if none) times dirShade times lightShade. For an
         * untinted east face at lightShade 0.605: 255 × 0.64 × 0.605 ≈ 98.7, truncated to 98 for
         * r, g and b.
         */
        private void emitQuad(BlockState state, BlockColors colors, Matrix4f pose,
                              MultiBufferSource buf, BakedQuad q, float lightShade,
                              float alpha) {
            // Flat directional shade: top bright, sides mid, bottom dark.
            float dirShade = switch (q.direction()) {
                case UP -> 1.0F;
                case DOWN -> 0.52F;
                case NORTH, SOUTH -> 0.8F;
                case EAST, WEST -> 0.64F;
            };
            float shade = dirShade * lightShade;
            int r = 255, g = 255, b = 255;
            // tintIndex < 0 leaves the quad white; otherwise ask the block's tint source.
            int ti = q.materialInfo().tintIndex();
            if (ti >= 0) {
                BlockTintSource src = colors.getTintSource(state, ti);
                if (src != null) {
                    int tint = src.color(state);
                    // The tint is read as 0xRRGGBB; its top byte is ignored because vertex alpha
                    // comes from the alpha argument.
                    r = (tint >> 16) & 0xFF;
                    g = (tint >> 8) & 0xFF;
                    b = tint & 0xFF;
                }
            }
            int cr = Mth.clamp((int) (r * shade), 0, 255);
            int cg = Mth.clamp((int) (g * shade), 0, 255);
            int cb = Mth.clamp((int) (b * shade), 0, 255);

            // Never let the alpha byte reach 0.
            int alphaByte = Mth.clamp(Math.round(alpha * 255f), 1, 255);

            for (int v = 0; v < 4; v++) {
                Vector3fc p = q.position(v);
                // The full pose is applied on the CPU into the reused tmpPos, so vertices land in
                // the camera-relative space set up by callers that translate by minus the camera
                // position.
                tmpPos.set(p.x(), p.y(), p.z()).mulPosition(pose);
                long uv = q.packedUV(v);
                float u = UVPair.unpackU(uv);
                float tv = UVPair.unpackV(uv);
                // Below 0.99 alpha the vertex goes to the translucent list, else to the opaque buffer.
                if (alpha < 0.99f) {
                    buf.transVerts.add(new MultiBufferSource.TransVert(
                            tmpPos.x, tmpPos.y, tmpPos.z,
                            u, tv, cr, cg, cb, alphaByte
                    ));
                } else {
                    buf.opaqueBuf.addVertex(tmpPos.x, tmpPos.y, tmpPos.z)
                            .setUv(u, tv)
                            .setColor(cr, cg, cb, 255);
                }
            }
            // Only opaque quads set this flag, so endBatch builds the opaque mesh only when it
            // received vertices.
            if (alpha >= 0.99f) {
                buf.hasQuads = true;
            }
        }
    }

    /** Light at a world position, falling back to above the owner when the position is inside a solid block. */
    private static int sampleLight(Vec3 worldPos, Entity owner) {
        // A position inside a solid-rendering block would sample that block's own light, so the
        // cell above the owner's block position is sampled instead.
        BlockPos lightPos = BlockPos.containing(worldPos);
        if (world.getBlockState(lightPos).isSolidRender()) {
            lightPos = owner.blockPosition().above();
        }
        return LightCoordsUtil.getLightCoords(world, lightPos);
    }

    /**
     * Visible whenever neither the per-object hide flag nor a local cutscene applies. Otherwise it
     * is shown only if wings are allowed, the mode is MANUAL and the formation is non-null and
     * reports isWings.
     */
    static boolean shouldShowInCutscene(boolean hiddenInCutscene, boolean isLocalCutscene,
                                        BlockDominionRules.Mode mode,
                                        BlockDominionBrain.FormationKind formation,
                                        boolean allowCutsceneWings) {
        if (!hiddenInCutscene && !isLocalCutscene) return true;
        // Only manual wing formations may stay visible during a cutscene.
        return allowCutsceneWings && mode == BlockDominionRules.Mode.MANUAL
                && formation != null && formation.isWings();
    }

    /**
     * Half of the scaled block's box diagonal, plus a margin, gives the clearance. With no scale
     * (0.75 per axis) the diagonal is √1.6875 ≈ 1.299 and half is ≈ 0.650. The clearance is then
     * 0.990 first-person with wings, 0.950 first-person otherwise and 0.870 third-person. Squared
     * distances avoid a square root.
     */
    static boolean isCameraClipped(Vec3 blockPos, Vec3 blockScale, Vec3 camPos, boolean firstPerson,
                                   BlockDominionBrain.FormationKind form) {
        double sx = blockScale == null ? 0.75 : Math.abs(blockScale.x);
        double sy = blockScale == null ? 0.75 : Math.abs(blockScale.y);
        double sz = blockScale == null ? 0.75 : Math.abs(blockScale.z);
        double halfRadius = 0.5 * Math.sqrt(sx * sx + sy * sy + sz * sz);
        double minClear;
        if (firstPerson) {
            minClear = form != null && form.isWings()
                    ? Math.max(0.92, halfRadius + 0.34)
                    : Math.max(0.88, halfRadius + 0.3);
        } else {
            minClear = Math.max(0.68, halfRadius + 0.22);
        }
        return blockPos.distanceToSqr(camPos) < minClear * minClear;
    }

    /** First-person alpha: blocks close in front of the view are faded more. */
    private static float firstPersonBlockAlpha(Vec3 pos, Vec3 camPos, Vec3 camLook,
                                               BlockDominionBrain.FormationKind form) {
        // form must be non-null. The 0.0001 guard skips normalizing a near-zero vector. With a
        // unit camLook, shields fade to 0.22 when within about 44° of the view (dot > 0.72) and
        // under 2.8 blocks (2.8² = 7.84); other formations fade to 0.38 within about 47° and 3.2
        // blocks (3.2² = 10.24).
        Vec3 rel = pos.subtract(camPos);
        double distSq = rel.lengthSqr();
        if (form.isShield()) {
            if (distSq > 0.0001) {
                double dot = rel.normalize().dot(camLook);
                if (dot > 0.72 && distSq < 7.839999999999999) return 0.22F;
            }
            return 0.34F;
        }
        if (distSq > 0.0001) {
            double dot = rel.normalize().dot(camLook);
            if (dot > 0.68 && distSq < 10.240000000000002) return 0.38F;
        }
        return 0.56F;
    }

    /** Small stone shards orbiting a sample of an idle formation's blocks. */
    private static void renderSatelliteStoneSwarm(PoseStack matrices, MultiBufferSource bufferSource,
                                                  BlockRenderDispatcher blockRenderer, ClientFormation f,
                                                  Entity owner, Vec3 camPos, Vec3 camLook,
                                                  double time, float tickDelta, boolean firstPerson) {
        // Only idle formations with the owner within 40 blocks of the camera (40² = 1600) get
        // shards.
        if (f.formation != BlockDominionBrain.FormationKind.IDLE) return;
        double distSq = owner.distanceToSqr(camPos);
        if (distSq > 1600.0) return;
        int count = f.blocks.size();
        // One shard per four blocks, capped at 10, spread by a stride: 20 blocks give 5 shards at
        // indices 0, 4, 8, 12, 16, and 50 blocks give 10 shards with stride 5.
        int maxShards = Math.min(10, count / 4);
        if (maxShards <= 0) return;
        int stride = Math.max(1, count / maxShards);
        for (int i = 0; i < count; i += stride) {
            VisualBlock vb = f.blocks.get(i);
            Vec3 host = vb.prevPos.lerp(vb.pos, tickDelta);
            // Every orbit parameter is hashed from a seed that depends only on i, so each shard
            // keeps its radius, phase and size while time moves it around its host.
            long sd = 3100L + i * 73L;
            double ang = DominionShader.hash(sd) * Math.PI * 2.0 + time * 0.055;
            double rad = 0.5 + 0.4 * DominionShader.hash(sd + 2L);
            double vert = Math.sin(ang * 1.4 + sd) * 0.28;
            Vec3 pos = host.add(Math.cos(ang) * rad, vert, Math.sin(ang) * rad);
            // Skip shards right at the first-person eye.
            if (firstPerson && pos.distanceToSqr(camPos) < 0.30250000000000005) continue;
            float s = (float) (0.14 + 0.08 * DominionShader.hash(sd + 3L));
            int light = sampleLight(pos, owner);
            matrices.pushPose();
            matrices.translate(pos.x - camPos.x, pos.y - camPos.y, pos.z - camPos.z);
            matrices.rotate(Axis.YP.rotationDegrees((float) (time * 3.5 + i * 41)));
            matrices.rotate(Axis.XP.rotationDegrees((float) (time * 2.4 + i * 27)));
            matrices.scale(s, s, s);
            // Applied to vertices first, this moves the unit block model's center to the origin,
            // so the scale and rotations above pivot around the shard's center.
            matrices.translate(-0.5, -0.5, -0.5);
            // Vertices only accumulate in bufferSource here; nothing reaches the screen until its
            // endBatch runs.
            blockRenderer.renderSingleBlock(vb.state, matrices, bufferSource, light, OverlayTexture.NO_OVERLAY);
            matrices.popPose();
        }
    }

    /** Ring of ground-sampled stones hovering around the owner. */
    private static void renderAutoGravitySwarm(PoseStack matrices, MultiBufferSource.BufferSource bufferSource,
                                               BlockRenderDispatcher blockRenderer, Entity owner, Vec3 camPos,
                                               double time, float tickDelta, boolean firstPerson) {
        Vec3 base = owner.getPosition(tickDelta);
        int stoneCount = 42;
        for (int i = 0; i < stoneCount; i++) {
            long sd = 6100L + i * 53L;
            // Alternate stones orbit in opposite directions.
            double dirSign = (i & 1) == 0 ? 1.0 : -1.0;
            // The 42 base angles are evenly spaced (2π/42 apart), and each stone adds its own
            // hashed angular speed signed by dirSign.
            double angle = Math.PI * 2.0 * i / stoneCount
                    + time * (0.015 + 0.012 * DominionShader.hash(sd)) * dirSign;
            // Orbit radius starts at 2.0 blocks plus a hashed offset scaled by 7.8.
            double dist = 2.0 + DominionShader.hash(sd + 1L) * 7.8;
            double wx = base.x + Math.cos(angle) * dist;
            double wz = base.z + Math.sin(angle) * dist;
            int bx = Mth.floor(wx);
            int bz = Mth.floor(wz);
            // Columns in chunks the client has not loaded are skipped; the shift by 4 is a floor
            // division by 16, so it also gives the right chunk for negative coordinates.
            if (!world.getChunkSource().hasChunk(bx >> 4, bz >> 4)) continue;
            int groundTopY = findLocalGroundY(world, bx, bz, Mth.floor(base.y), 5, 7);
            // Integer.MIN_VALUE means no ground was found near the owner's height, so the stone is
            // skipped.
            if (groundTopY == Integer.MIN_VALUE) continue;
            BlockPos samplePos = new BlockPos(bx, groundTopY, bz);
            BlockState ground = world.getBlockState(samplePos);
            // Fall back to deepslate when the sampled block isn't a solid full block.
            if (ground.isAir() || !ground.getFluidState().isEmpty()
                    || !ground.isCollisionShapeFullBlock(world, samplePos)) {
                ground = Blocks.DEEPSLATE.defaultBlockState();
            }
            // The +1 puts the stone above the top of the ground block, then it floats 0.45 plus a
            // hashed height, bobbing by up to ±0.24.
            double hoverY = groundTopY + 1 + 0.45 + DominionShader.hash(sd + 2L) * 1.45
                    + Math.sin(time * 0.11 + i * 1.3) * 0.24;
            Vec3 p = new Vec3(wx, hoverY, wz);
            // 1.5625 is 1.25 squared: first-person stones within 1.25 blocks of the eye are
            // skipped.
            if (firstPerson && p.distanceToSqr(camPos) < 1.5625) continue;
            // The three axes get separate hashed scales, so each stone is a slightly uneven box
            // rather than a cube.
            float sx = (float) (0.2 + DominionShader.hash(sd + 3L) * 0.3);
            float sy = (float) (0.18 + DominionShader.hash(sd + 4L) * 0.34);
            float sz = (float) (0.2 + DominionShader.hash(sd + 5L) * 0.28);
            int light = sampleLight(p, owner);
            matrices.pushPose();
            matrices.translate(p.x - camPos.x, p.y - camPos.y, p.z - camPos.z);
            matrices.rotate(Axis.YP.rotationDegrees((float) (time * 3.8 + i * 37)));
            matrices.rotate(Axis.XP.rotationDegrees((float) (time * 2.6 + i * 23)));
            matrices.scale(sx, sy, sz);
            matrices.translate(-0.5, -0.5, -0.5);
            blockRenderer.renderSingleBlock(ground, matrices, bufferSource, light, OverlayTexture.NO_OVERLAY);
            matrices.popPose();
        }
    }

    /*
     * Chooses rotations for the blocks of a formation and draws a three-piece stone lance from blocks.
     * computeTargetOrientation picks one rotation per block from the formation kind and the block's
     * index. Shield kinds aim at threat directions, and volley kinds aim along the look vector.
     * Wing-style kinds turn a WingPose basis from BlockDominionBrain into a quaternion. faceDirection
     * is the shared helper that turns local +Z toward a vector. renderStoneLance uses it to aim two
     * tip pieces and a shaft, and an assembly factor spreads those pieces apart.
     */

    /**
     * The first matching branch wins, so the order is part of the rules: RAILGUN_RING blocks from
     * index 5 up and stepping or umbrella blocks from index 7 up fall through to the later
     * branches, ending in the tumbling default.
     */
    private static Quaternionf computeTargetOrientation(ClientFormation f, int index, int count,
                                                        Vec3 blockPos,
                                                        Vec3 chest, Vec3 look, Vec3 yawFwd, double time,
                                                        float spinPhase,
                                                        float wingPitchDeg, float wingRollDeg, float wingAeroFrac) {
        if (f.formation == BlockDominionBrain.FormationKind.SHIELD_SINGLE) {
            return faceDirection(f.threatPrimary);
        }

        if (f.formation == BlockDominionBrain.FormationKind.SHIELD_MULTI) {
            // Rounding up gives the primary threat the extra block: with a count of 5, half is 3,
            // so indices 0-2 face the primary threat and 3-4 face the secondary one.
            int half = (count + 1) / 2;
            return faceDirection(index < half ? f.threatPrimary : f.threatSecondary);
        }

        if (f.formation == BlockDominionBrain.FormationKind.SHIELD_DOME) {
            Vec3 radial = blockPos.subtract(chest);
            // A block sitting on the chest point has no usable radial direction, so it faces the
            // look vector instead.
            return faceDirection(radial.lengthSqr() > 1.0E-4 ? radial : look);
        }

        // && binds tighter than ||, so the index < 5 limit applies only to RAILGUN_RING, while
        // volley kinds cover every index. The Z spin is applied after facing, so it rolls the
        // block about the look axis at 28 degrees per unit of spinPhase.
        if (f.formation.isVolley() || f.formation == BlockDominionBrain.FormationKind.RAILGUN_RING && index < 5) {
            return faceDirection(look).mul(Axis.ZP.rotationDegrees(spinPhase * 28.0F));
        }

        if (f.formation.isStepping() && index < 7) {
            // An identity rotation keeps these blocks axis-aligned.
            return new Quaternionf();
        }

        if (f.formation == BlockDominionBrain.FormationKind.RAIN_UMBRELLA && index < 7) {
            // Each block is offset 60 degrees from the previous one and all of them turn at 1.4
            // degrees per unit of time; for example, index 3 at time 0 sits at 180 degrees.
            return Axis.YP.rotationDegrees((float)(time * 1.4 + index * 60.0F));
        }

        if (useSovereignPerch(f)) {
            BlockDominionBrain.WingPose wp = BlockDominionBrain.sovereignPerchPose(index, count, time, yawFwd);
            // JOML's Matrix3f constructor fills columns, so axisX, axisY and axisZ become the
            // images of local X, Y and Z. setFromNormalized expects those columns to be
            // orthonormal.
            Matrix3f basisMat = new Matrix3f(
                (float) wp.axisX().x,
                (float) wp.axisX().y,
                (float) wp.axisX().z,
                (float) wp.axisY().x,
                (float) wp.axisY().y,
                (float) wp.axisY().z,
                (float) wp.axisZ().x,
                (float) wp.axisZ().y,
                (float) wp.axisZ().z
            );

            return new Quaternionf().setFromNormalized(basisMat);
        }

        if (useActiveHoverBeats(f)) {
            BlockDominionBrain.WingPose wp = BlockDominionBrain.activeHoverWingPose(index, count, time, yawFwd, wingPitchDeg, wingRollDeg);
            Matrix3f basisMat = new Matrix3f(
                (float) wp.axisX().x,
                (float) wp.axisX().y,
                (float) wp.axisX().z,
                (float) wp.axisY().x,
                (float) wp.axisY().y,
                (float) wp.axisY().z,
                (float) wp.axisZ().x,
                (float) wp.axisZ().y,
                (float) wp.axisZ().z
            );

            return new Quaternionf().setFromNormalized(basisMat);
        }

        if (f.formation.isMeteorDive()) {
            BlockDominionBrain.WingPose wp = BlockDominionBrain.meteorDivePose(index, count, time, yawFwd, wingPitchDeg, wingRollDeg, f.meteorFold);
            Matrix3f basisMat = new Matrix3f(
                (float) wp.axisX().x,
                (float) wp.axisX().y,
                (float) wp.axisX().z,
                (float) wp.axisY().x,
                (float) wp.axisY().y,
                (float) wp.axisY().z,
                (float) wp.axisZ().x,
                (float) wp.axisZ().y,
                (float) wp.axisZ().z
            );

            return new Quaternionf().setFromNormalized(basisMat);
        }

        if (f.formation.isWings()) {
            BlockDominionBrain.WingPose wp = BlockDominionBrain.wingPose(
                index,
                count,
                time,
                yawFwd,
                f.formation == BlockDominionBrain.FormationKind.WINGS_BOOST,
                wingPitchDeg,
                wingRollDeg,
                wingAeroFrac
            );
            Matrix3f basisMat = new Matrix3f(
                (float) wp.axisX().x,
                (float) wp.axisX().y,
                (float) wp.axisX().z,
                (float) wp.axisY().x,
                (float) wp.axisY().y,
                (float) wp.axisY().z,
                (float) wp.axisZ().x,
                (float) wp.axisZ().y,
                (float) wp.axisZ().z
            );

            return new Quaternionf().setFromNormalized(basisMat);
        } else {
            // 57.295776 converts spinPhase from radians to degrees. The 19-degree step per index
            // staggers the tumble: at a spinPhase of 1, index 2 gets about 57.3 degrees of yaw and
            // 37.2 + 38 = 75.2 degrees of pitch.
            float spin = spinPhase * 57.295776F;
            return Axis.YP.rotationDegrees(spin).mul(Axis.XP.rotationDegrees(spin * 0.65F + index * 19.0F));
        }
    }

    private static Quaternionf faceDirection(Vec3 dir) {
        // A null or near-zero vector falls back to +Z, which makes the result the identity
        // rotation.
        Vec3 n = dir != null && !(dir.lengthSqr() < 1.0E-4) ? dir.normalize() : new Vec3(0, 0, 1);

        return new Quaternionf()
            .rotationTo(
                new Vector3f(0.0F, 0.0F, 1.0F),
                new Vector3f((float) n.x, (float) n.y, (float) n.z)
            );
    }

    private static void renderStoneLance(
        PoseStack matrices,
        MultiBufferSource bufferSource,
        BlockRenderDispatcher blockRenderer,
        Vec3 anchor,
        Vec3 dir,
        Vec3 camPos,
        float scaleMul,
        BlockState tipMat,
        BlockState shaftMat,
        int light
    ) {
        // With assembleT of 1 the spread is 0, so the lance is drawn fully assembled.
        renderStoneLance(matrices, bufferSource, blockRenderer, anchor, dir, camPos, scaleMul, 1.0F, tipMat, shaftMat, light);
    }

    private static void renderStoneLance(
        PoseStack matrices,
        MultiBufferSource bufferSource,
        BlockRenderDispatcher blockRenderer,
        Vec3 anchor,
        Vec3 dir,
        Vec3 camPos,
        float scaleMul,
        float assembleT,
        BlockState tipMat,
        BlockState shaftMat,
        int light
    ) {
        // At this scale the lance is too small to matter, so nothing is drawn.
        if (scaleMul <= 0.04F) return;
        float aT = Mth.clamp(assembleT, 0.0F, 1.0F);
        // This is a cubic ease-out: an aT of 0.5 gives 0.875, leaving a spread of 0.125, so the
        // pieces close in quickly at first and then slow down.
        float aEase = 1.0F - (1.0F - aT) * (1.0F - aT) * (1.0F - aT);
        float spread = 1.0F - aEase;
        Quaternionf orient = faceDirection(dir);
        matrices.pushPose();
        // Positions are made relative to the camera before rotating, so the lance turns about its
        // own anchor.
        matrices.translate(anchor.x - camPos.x, anchor.y - camPos.y, anchor.z - camPos.z);
        matrices.rotate(orient);
        matrices.scale(scaleMul, scaleMul, scaleMul);
        matrices.pushPose();
        // The long tip sits 0.82 ahead when assembled. The 45-degree roll turns its square section
        // into a diamond, and at full spread it drifts to 1.97 ahead while spinning an extra 135
        // degrees.
        matrices.translate(spread * 0.55, spread * 0.72, 0.82 + spread * 1.15);
        matrices.rotate(Axis.ZP.rotationDegrees(45.0F + spread * 135.0F));
        matrices.scale(0.2F, 0.2F, 1.38F);
        // Shifting by -0.5 centers the unit block on the origin, so the rotation and scale above
        // act about its middle.
        matrices.translate(-0.5, -0.5, -0.5);
        blockRenderer.renderSingleBlock(tipMat, matrices, bufferSource, light, OverlayTexture.NO_OVERLAY);
        matrices.popPose();
        matrices.pushPose();
        // The second tip-material block is a flat 0.42 by 0.42 collar near the anchor, and it
        // swings outward as the spread rises.
        matrices.translate(-spread * 0.75, spread * 0.4, 0.06);
        matrices.rotate(Axis.ZP.rotationDegrees(45.0F - spread * 210.0F));
        matrices.scale(0.42F, 0.42F, 0.16F);
        matrices.translate(-0.5, -0.5, -0.5);
        blockRenderer.renderSingleBlock(tipMat, matrices, bufferSource, light, OverlayTexture.NO_OVERLAY);
        matrices.popPose();
        matrices.pushPose();
        // The shaft trails behind at z -1.25 when assembled and is pushed back to -2.9 and down
        // 0.45 at full spread.
        matrices.translate(0.0, -spread * 0.45, -1.25 - spread * 1.65);
        matrices.rotate(Axis.ZP.rotationDegrees(spread * 90.0F));
        matrices.scale(0.14F, 0.14F, 2.55F);
        matrices.translate(-0.5, -0.5, -0.5);
        blockRenderer.renderSingleBlock(shaftMat, matrices, bufferSource, light, OverlayTexture.NO_OVERLAY);
        matrices.popPose();
        // This pops the outer pose pushed before the anchor translation, leaving the stack as it
        // was on entry.
        matrices.popPose();
    }

    /*
     * Draws the client-side effects of block dominion, including formations, parries, shockwaves,
     * cages, pillars, tracers, meteor blasts, landing flashes and projectile wakes. Static maps and
     * lists hold the state of each effect, and renderVolumetricPass reads them once per pass. It turns
     * each live entry into camera-relative quads in a single POSITION_TEX_COLOR buffer and draws that
     * buffer once at the end. Every lifetime is measured in ticks as `time - startTick`, so entries
     * older than their duration, or not yet started, are skipped rather than drawn. The bodyPass flag
     * picks the blend mode and which effects are emitted; most effects appear only in the additive
     * pass.
     */
    /*
     * Holds only static state and helpers; every collection below is shared by all calls, so the
     * render pass reads whatever the current tick has recorded.
     */

    // ======================================================================
    // Volumetric pass
    // ======================================================================

    /**
     * Draws all dominion VFX into one buffer. The body pass uses regular alpha blending,
     * the other pass additive blending.
     */
    private static void renderVolumetricPass(PoseStack matrices, Camera camera, double time, float tickDelta,
                                             Minecraft mc, boolean localCutscene, boolean bodyPass) {
        // All geometry is emitted relative to the camera position, so each world point has camPos
        // subtracted before it is passed to the emitters.
        Vec3 camPos = camera.position();
        Vector3fc leftV = camera.leftVector();
        Vector3fc upV = camera.upVector();
        // The camera's left vector is negated to get the right vector, which gives billboards and
        // streaks a right/up pair that faces the viewer.
        Vec3 camRight = new Vec3(-leftV.x(), -leftV.y(), -leftV.z());
        Vec3 camUp = new Vec3(upV.x(), upV.y(), upV.z());
        // Converts ticks to seconds (20 ticks per second) and wraps after an hour, so the float
        // passed to the shader stays small.
        float seconds = (float) ((time / 20.0) % 3600.0);
        SyneNorGeometry.enableBlend();
        if (bodyPass) {
            SyneNorGeometry.defaultBlendFunc();
        } else {
            SyneNorGeometry.additiveBlend();
        }
        SyneNorGeometry.enableDepthTest();
        // Depth testing stays on, so the effects are hidden behind solid geometry, but depth
        // writes are off, so overlapping translucent quads do not cut each other out.
        SyneNorGeometry.depthMask(false);
        SyneNorGeometry.disableCull();
        SyneNorGeometry.setShaderColor(1f, 1f, 1f, 1f);
        DominionShader.bind(seconds);
        // Any state set above is undone in the finally block, even if an emitter throws partway
        // through the buffer.
        try {
            BufferBuilder buffer = SyneNorGeometry.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            Matrix4f mat = matrices.last().pose();
            // This flag is set whenever an emitter adds geometry, and the buffer is built and
            // drawn only if at least one did.
            boolean emitted = false;

            // ---------- persistent formation VFX (per live owner) ----------
            for (var entry : FORMATIONS.entrySet()) {
                ClientFormation f = entry.getValue();
                Entity owner = world.getEntity(entry.getKey());
                // 96 * 96 = 9216 is the squared distance limit, which avoids a square root while
                // culling owners more than 96 blocks away.
                if (owner == null || owner.distanceToSqr(camPos) > 96 * 96) continue;
                boolean isLocal = mc.player != null && owner.getId() == mc.player.getId();
                // The owner counts as hidden for cutscene visuals if its formation says so, or if
                // it is the local player during a local cutscene; this flag later suppresses the
                // wings.
                boolean inCutsceneVisual = f.hiddenInCutscene || (isLocal && localCutscene);
                // The owner is skipped entirely when shouldShowInCutscene returns false for its
                // cutscene flags, mode, formation kind and the cutscene-wings client option.
                if (!shouldShowInCutscene(f.hiddenInCutscene, isLocal && localCutscene, f.mode, f.formation,
                                SyneNorConfig.CLIENT.dominionCutsceneWings)) continue;
                // First person means the owner is the local player and the camera is not detached;
                // it is passed to the emitters that change what they draw for the viewer's own
                // body.
                boolean firstPerson = isLocal && !camera.isDetached();

                // The chest anchor is 1.25 blocks above the interpolated feet position, already
                // relative to the camera.
                Vec3 chest = owner.getPosition(tickDelta).add(0, 1.25, 0).subtract(camPos);
                Vec3 look = owner.getViewVector(tickDelta);
                Vec3 forward = new Vec3(look.x, 0, look.z);
                // The look vector is flattened to the horizontal plane; when looking straight up
                // or down the flat vector is near zero, so +Z is used instead.
                forward = forward.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : forward.normalize();

                // Only manual-mode formations with at least one block reach the pickup flights and
                // the formation effects; all other owners stop here.
                if (f.mode != BlockDominionRules.Mode.MANUAL || f.blocks.isEmpty()) continue;
                int count = f.blocks.size();
                // Pickup flights: bolts from each block's pickup origin to its current position.
                for (int i = 0; i < count; i++) {
                    VisualBlock b = f.blocks.get(i);
                    if (b.pickupOrigin != null) {
                        double age = time - b.pickupStartTick;
                        // Each pickup flight lasts 11 ticks and fades linearly from alpha 215;
                        // e.g. at age 5.5 the alpha is 215 * 0.5 = 107.
                        if (age >= 0 && age < 11.0) {
                            int a = (int) (215 * (1.0 - age / 11.0));
                            Vec3 from = b.pickupOrigin.subtract(camPos);
                            // The bolt ends at the block's position interpolated by tickDelta, so
                            // it follows the block smoothly between ticks.
                            Vec3 to = b.prevPos.lerp(b.pos, tickDelta).subtract(camPos);
                            // The body pass draws a wider bolt (0.080 against 0.045) in a
                            // different colour trio; the additive pass draws the narrower one over
                            // it, and the seed 200 + i keeps each block's bolt distinct.
                            if (bodyPass) {
                                DominionShader.emitLiveBolt(buffer, mat, from, to, 6, 0.22, 0.080, 200L + i, time,
                                                f.dr(), f.dg(), f.db(), a);
                            } else {
                                DominionShader.emitLiveBolt(buffer, mat, from, to, 6, 0.22, 0.045, 200L + i, time,
                                                f.pr(), f.pg(), f.pb(), a);
                            }
                            emitted = true;
                        }
                    }
                }
                // The kind checks form a chain, so at most one formation effect is drawn per
                // owner; wings also require that useSovereignPerch is false and that the owner is
                // not hidden for a cutscene.
                if (f.formation == BlockDominionBrain.FormationKind.IDLE) {
                    emitIdleSwarmVfx(buffer, mat, f, chest, forward, camRight, camUp, time, tickDelta, camPos, firstPerson, bodyPass);
                    emitted = true;
                } else if (f.formation.isShield()) {
                    emitShieldVfx(buffer, mat, f, chest, forward, time, tickDelta, camPos, firstPerson, bodyPass);
                    emitted = true;
                } else if (f.formation.isVolley()) {
                    emitVolleyVfx(buffer, mat, f, chest, look, camRight, camUp, time, tickDelta, camPos, bodyPass);
                    emitted = true;
                } else if (f.formation == BlockDominionBrain.FormationKind.RAILGUN_RING) {
                    emitRailgunVfx(buffer, mat, f, chest, look, camRight, camUp, time, tickDelta, camPos, bodyPass);
                    emitted = true;
                } else if (f.formation.isStepping()) {
                    emitAirStairsVfx(buffer, mat, f, camRight, camUp, time, tickDelta, camPos, bodyPass);
                    emitted = true;
                } else if (f.formation == BlockDominionBrain.FormationKind.RAIN_UMBRELLA) {
                    emitUmbrellaVfx(buffer, mat, f, chest, time, bodyPass);
                    emitted = true;
                } else if (f.formation.isWings() && !useSovereignPerch(f) && !inCutsceneVisual) {
                    emitWingsVfx(buffer, mat, f, owner, chest, look, forward, camRight, camUp, time, tickDelta, camPos, firstPerson, bodyPass);
                    emitted = true;
                }
                // Edge spread is tried for every drawn owner, but only in the additive pass, and
                // it counts as emitted only when it returns true.
                if (!bodyPass && emitFormationEdgeSpread(buffer, mat, f, owner, chest, time, tickDelta, camPos, firstPerson)) emitted = true;
            }

            // ---------- Dominion Parry rays ----------
            if (!bodyPass) for (ParryBurst burst : PARRIES) {
                Entity owner = world.getEntity(burst.playerId);
                if (owner == null || owner.distanceToSqr(camPos) > 96 * 96) continue;
                double age = time - burst.startTick;
                if (age < 0 || age >= 7.0) continue;
                double t = age / 7.0;
                ClientFormation pf = FORMATIONS.get(burst.playerId);
                // Owners with no formation entry fall back to the SOVEREIGN_GOLD palette.
                BlockDominionPalette pal = pf != null ? pf.palette : BlockDominionPalette.SOVEREIGN_GOLD;
                Vec3 chest = owner.getPosition(tickDelta).add(0, 1.15, 0).subtract(camPos);
                // The impact point sits 1.32 blocks from a chest point at 1.15 height, along the
                // stored unit direction.
                Vec3 impact = chest.add(burst.direction.scale(1.32));
                Vec3[] uw = DominionShader.basis(burst.direction);
                // Alpha falls with the square of the remaining time; e.g. at t = 0.5 it is 215 *
                // 0.25 = 53.
                int a = (int) (215 * (1.0 - t) * (1.0 - t));
                for (int s = 0; s < 6; s++) {
                    // Six streaks are spaced 60 degrees apart around the direction, turned by 0.35
                    // rad, and start between 0.18 and 1.13 blocks from the impact as t grows.
                    double ang = s * (Math.PI / 3.0) + 0.35;
                    Vec3 rad = uw[0].scale(Math.cos(ang)).add(uw[1].scale(Math.sin(ang)));
                    Vec3 start = impact.add(rad.scale(0.18 + t * 0.95));
                    DominionShader.emitVelocityStreak(buffer, mat, start, rad, 0.55 + t * 0.45,
                                    0.032 * (1.0 - t * 0.65), 50 + s, pal.hotR, pal.hotG, pal.hotB, a);
                }
                // A white billboard flash covers only the first 3 ticks; it grows from size 0.34
                // to 0.56 while its alpha falls from 185 to 0.
                if (age < 3.0) {
                    double ft = age / 3.0;
                    DominionShader.emitBillboard(buffer, mat, impact, camRight, camUp,
                                    0.34 + ft * 0.22, ft * 0.4, DominionShader.FX_SPARK, 56, 255, 248, 220, (int) (185 * (1.0 - ft)));
                }
                emitted = true;
            }

            // ---------- blast Dominion shockwaves ----------
            for (WaveBurst w : WAVES) {
                Entity owner = world.getEntity(w.playerId);
                if (owner == null || owner.distanceToSqr(camPos) > 96 * 96) continue;
                double age = time - w.startTick;
                if (age < 0 || age >= w.duration) continue;
                double t = age / w.duration;
                // The ease-out curve gives fast early growth; e.g. t = 0.5 gives ease 0.75.
                double ease = 1.0 - (1.0 - t) * (1.0 - t);
                Vec3 origin = owner.getPosition(tickDelta).add(0, 1.15, 0).subtract(camPos);
                int a = (int) (135 * (1.0 - t) * (1.0 - t));
                if (!bodyPass) {
                    // A mostly vertical axis (|y| > 0.85) draws a ground pool just above the
                    // owner's feet; any other axis draws a cone pushed 0.8 blocks along that axis
                    // from the chest.
                    if (Math.abs(w.axis.y) > 0.85) {
                        DominionShader.emitGroundPool(buffer, mat, owner.getPosition(tickDelta).add(0, 0.08, 0).subtract(camPos),
                                        1.2 + ease * w.maxRadius * 1.1, (int) (w.seed % 97L), w.pR, w.pG, w.pB, (int) (a * 0.85));
                    } else {
                        DominionShader.emitFresnelCone(buffer, mat, origin.add(w.axis.scale(0.8)), w.axis,
                                        1.8 + ease * 2.4, 0.75 + ease * w.maxRadius * 0.55, 18, 6,
                                        (int) (w.seed % 97L), w.pR, w.pG, w.pB, a);
                    }
                    emitted = true;
                }
            }

            if (!bodyPass) {
                // ---------- Cage: closing wireframe ring + spear volley ----------
                for (ClientCage cage : ACTIVE_CAGES.values()) {
                    Entity target = world.getEntity(cage.targetId);
                    // The cage follows a live target at 52% of its bounding-box height; once the
                    // target is gone or dead, it stays at the stored anchor.
                    Vec3 worldCenter = target != null && target.isAlive()
                                    ? target.getPosition(tickDelta).add(0, target.getBbHeight() * 0.52, 0) : cage.anchor;
                    Vec3 center = worldCenter.subtract(camPos);
                    if (center.lengthSqr() > 96 * 96) continue;
                    // Age is clamped at zero, so a cage whose start tick is still ahead is treated
                    // as just started instead of being skipped.
                    double age = Math.max(0, time - cage.startTick);

                    // Closing ring of block wireframes swept by a brightening wave.
                    if (age >= 6.5 && age < 21.0 && !cage.impaled) {
                        double cAge = age - 6.5;
                        float cEnv = (float) Math.max(0.0, 1.0 - cAge / 14.5);
                        // The ring size comes from the target box; with the defaults 0.7 and 1.8,
                        // lockRadius is 0.7 * 0.85 + 0.62 = 1.215 and halfH is 1.8 * 0.56 + 0.22 =
                        // 1.228, both inside their clamps.
                        double lockRadius = Mth.clamp(cage.bbWidth * 0.85 + 0.62, 1.18, 4.6);
                        double halfH = Mth.clamp(cage.bbHeight * 0.56 + 0.22, 1.14, 4.2);
                        double scaleR = lockRadius / 1.22;
                        double scaleH = halfH / 1.16;
                        // Thickness grows only for targets larger than the base size; with the
                        // defaults, sqrt(1.215 / 1.22) is about 0.998, so the clamp keeps it at
                        // 1.0.
                        float thickScale = (float) Mth.clamp(Math.sqrt(scaleR), 1.0, 1.65);
                        // The wave radius grows linearly over 9.5 ticks to lockRadius + halfH +
                        // 1.2; with the defaults that is 3.643, so it passes the ring at cAge of
                        // about 9.5 * 1.215 / 3.643, roughly 3.2.
                        double waveR = cAge / 9.5 * (lockRadius + halfH + 1.2);
                        for (int i = 0; i < 6; i++) {
                            double ang = cage.yawOffset + (Math.PI / 3.0) * i;
                            Vec3 rad = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                            Vec3 pPos = center.add(rad.scale(lockRadius));
                            // Every wireframe sits exactly lockRadius from the centre, so all six
                            // share the same band value at any given moment.
                            double d = pPos.distanceTo(center);
                            float band = Math.max(0f, 1f - (float) Math.abs(d - waveR) / 1.45f);
                            // The 0.28 floor keeps blocks faintly visible when the wave is away
                            // from them; with band 0, intensity falls to 0.05 or below once cEnv
                            // is at most 0.18, which happens near cAge 11.9.
                            float intensity = Math.min(1f, band * band * 1.15f + 0.28f) * cEnv;
                            if (intensity <= 0.05f) continue;
                            Vec3 az = rad;
                            Vec3 ay = new Vec3(0, 1, 0);
                            // The frame is built per block: az points outward, ay is world up, and
                            // ax is their cross product, so each wireframe faces the centre.
                            Vec3 ax = ay.cross(az).normalize();
                            // The colour moves from the palette's hot colour toward near-white as
                            // the wave passes over the block.
                            int rC = Mth.clamp((int) Mth.lerp(band, cage.palette.hotR, 255f), 0, 255);
                            int gC = Mth.clamp((int) Mth.lerp(band, cage.palette.hotG, 248f), 0, 255);
                            int bC = Mth.clamp((int) Mth.lerp(band, cage.palette.hotB, 224f), 0, 255);
                            int aC = Mth.clamp((int) (intensity * 230f), 0, 255);
                            emitBlockEdgeWireframe(buffer, mat, pPos, ax, ay, az,
                                            0.128 * thickScale, 1.17 * scaleH, 0.118 * thickScale,
                                            0.014 + band * 0.018, 170 + i, rC, gC, bC, aC);
                        }
                        emitted = true;
                    }

                    // Spears appear only from tick 16, or once the cage is impaled; before that,
                    // the loop moves on to the next cage.
                    if (age < 16.0 && !cage.impaled) continue;
                    Vec3[] dirs = BlockDominionBrain.cageSpearDirections(6, cage.yawOffset);
                    // After impaling, six streaks fly outward for 6 ticks; the continue then skips
                    // the charge-up whether or not the burst is still visible.
                    if (cage.impaled && cage.impaleTick >= 0) {
                        double impAge = time - cage.impaleTick;
                        if (impAge >= 0 && impAge < 6.0) {
                            double it = impAge / 6.0;
                            int ia = (int) (220 * (1.0 - it) * (1.0 - it));
                            for (int s = 0; s < dirs.length; s++) {
                                Vec3 d = dirs[s];
                                DominionShader.emitVelocityStreak(buffer, mat, center.add(d.scale(0.85 + it * 2.2)), d,
                                                1.45 + it * 1.1, 0.048 * (1.0 - it * 0.65), 70 + s, 255, 244, 210, ia);
                            }
                            emitted = true;
                        }
                        continue;
                    }
                    // Charge ramps from 0 to 1 over the 22 ticks after tick 16; e.g. age 30.5
                    // gives 14.5 / 22, about 0.66, the point where cocking starts.
                    double charge = Mth.clamp((age - 16.0) / Math.max(1, 22), 0.0, 1.0);
                    boolean cocking = charge > 0.66;
                    if (charge > 0.25) {
                        // Alpha is charge * 70 before cocking (for example 35 at charge 0.5), then
                        // jumps to 115 + (charge - 0.66) * 280 (for example 154 at charge 0.8),
                        // and is capped at 210 below.
                        int la = (int) (cocking ? 115.0 + (charge - 0.66) * 280.0 : charge * 70.0);
                        for (int s = 0; s < dirs.length; s++) {
                            // The spear tips sit behind the centre, opposite each spear direction,
                            // and pull back from 2.65 to 3.55 blocks once cocking starts.
                            Vec3 tipPos = center.subtract(dirs[s].scale(cocking ? 3.55 : 2.65));
                            DominionShader.emitLiveBolt(buffer, mat, tipPos, center, 2, 0.0,
                                            cocking ? 0.011 : 0.007, 7100L + s * 23L, time,
                                            cocking ? 255 : cage.palette.hotR,
                                            cocking ? 242 : cage.palette.hotG,
                                            cocking ? 205 : cage.palette.hotB, Mth.clamp(la, 0, 210));
                            if (cocking) {
                                DominionShader.emitBillboard(buffer, mat, tipPos, camRight, camUp,
                                                0.22 + (charge - 0.66) * 0.45, time * 0.15 + s, DominionShader.FX_SPARK, 90 + s, 255, 246, 215, 195);
                            }
                        }
                        emitted = true;
                    }
                }

                // ---------- Pillars: rising wireframe front, then a downward spread wave ----------
                for (ClientPillar pillar : ACTIVE_PILLARS.values()) {
                    Entity caster = world.getEntity(pillar.casterId);
                    // The rendered height depends on the caster entity and tickDelta, and the
                    // whole pillar is culled on the distance from the camera to its top.
                    double h = pillar.renderedHeight(caster, tickDelta);
                    Vec3 topRel = new Vec3(pillar.baseX - camPos.x, pillar.baseY + h - camPos.y, pillar.baseZ - camPos.z);
                    if (topRel.lengthSqr() > 128 * 128) continue;
                    Vec3 ax = new Vec3(1, 0, 0);
                    Vec3 ay = new Vec3(0, 1, 0);
                    Vec3 az = new Vec3(0, 0, 1);
                    double capH = 0.22;
                    // The shaft only fills the space below the cap.
                    double shaftTop = Math.max(0, h - capH);
                    // The shaft splits into one-block segments, and a sliver of 0.08 or less gives
                    // no segments; e.g. h = 3.5 gives shaftTop 3.28 and 4 segments.
                    int segCount = shaftTop > 0.08 ? Mth.ceil(shaftTop) : 0;

                    if (pillar.rising) {
                        // Only the top five segments are drawn, brightest at the rising front.
                        int first = Math.max(0, segCount - 5);
                        for (int i = first; i < segCount; i++) {
                            double segFrac = Mth.clamp(shaftTop - i, 0, 1);
                            if (segFrac <= 0.08) continue;
                            // The band is 1 for the top segment and falls by 0.2 per segment; e.g.
                            // with 4 segments, i = 3 gives 1.0 and i = 0 gives 0.4.
                            float band = 1f - (segCount - 1 - i) / 5f;
                            float intensity = 0.28f + band * band * 0.72f;
                            // Each segment is centred halfway up its filled part; for the top one
                            // of the 3.28 example, segFrac 0.28 puts it at baseY + 3.14, with a
                            // height scaled by 0.28.
                            Vec3 p = new Vec3(pillar.baseX - camPos.x, pillar.baseY + i + segFrac * 0.5 - camPos.y,
                                            pillar.baseZ - camPos.z);
                            int rC = Mth.clamp((int) Mth.lerp(band, pillar.palette.hotR, 255f), 0, 255);
                            int gC = Mth.clamp((int) Mth.lerp(band, pillar.palette.hotG, 250f), 0, 255);
                            int bC = Mth.clamp((int) Mth.lerp(band, pillar.palette.hotB, 228f), 0, 255);
                            int aC = Mth.clamp((int) (intensity * 235f), 0, 255);
                            emitBlockEdgeWireframe(buffer, mat, p, ax, ay, az, 0.476,
                                            0.476 * segFrac, 0.476, 0.013 + band * 0.016,
                                            200 + (i & 31), rC, gC, bC, aC);
                        }
                        // The cap is drawn slightly wider than the segments (0.568 against 0.476)
                        // and sits directly under the top of the pillar.
                        emitBlockEdgeWireframe(buffer, mat, topRel.add(0, -capH * 0.5, 0),
                                        ax, ay, az, 0.568, capH * 0.5 + 0.005, 0.568, 0.022,
                                        232, 255, 248, 224, 240);
                        emitted = true;
                    } else {
                        // Once rising ends, a wave travels down from the top of the shaft for 18
                        // ticks while everything fades with env.
                        double age = time - pillar.spreadStartTick;
                        if (age >= 0 && age < 18.0) {
                            float env = (float) Math.max(0.0, 1.0 - age / 18.0);
                            int maxShown = Math.min(segCount, 18);
                            // k counts segments down from the top; at most 18 are shown, and the
                            // wave reaches past the last one after 11 ticks; e.g. 10 segments at
                            // age 5.5 put waveDepth at 6.
                            double waveDepth = age / 11.0 * (maxShown + 2.0);
                            for (int k = 0; k < maxShown; k++) {
                                int i = segCount - 1 - k;
                                double segFrac = Mth.clamp(shaftTop - i, 0, 1);
                                if (segFrac <= 0.08) continue;
                                float band = Math.max(0f, 1f - (float) Math.abs(k - waveDepth) / 2.2f);
                                // Segments the wave has already passed keep a fading trail worth
                                // up to 0.35; e.g. with waveDepth 6, k = 4 gets (1 - 2 / 4) * 0.35
                                // = 0.175.
                                float trail = k < waveDepth ? Math.max(0f, 1f - (float) ((waveDepth - k) / 4.0)) * 0.35f : 0f;
                                float intensity = Math.min(1f, band * band * 1.2f + trail) * env;
                                if (intensity <= 0.05f) continue;
                                Vec3 p = new Vec3(pillar.baseX - camPos.x, pillar.baseY + i + segFrac * 0.5 - camPos.y,
                                                pillar.baseZ - camPos.z);
                                int rC = Mth.clamp((int) Mth.lerp(band, pillar.palette.hotR, 255f), 0, 255);
                                int gC = Mth.clamp((int) Mth.lerp(band, pillar.palette.hotG, 250f), 0, 255);
                                int bC = Mth.clamp((int) Mth.lerp(band, pillar.palette.hotB, 228f), 0, 255);
                                int aC = Mth.clamp((int) (intensity * 240f), 0, 255);
                                emitBlockEdgeWireframe(buffer, mat, p, ax, ay, az, 0.476,
                                                0.476 * segFrac, 0.476, 0.013 + band * 0.018,
                                                200 + (i & 31), rC, gC, bC, aC);
                            }
                            emitted = true;
                        }
                    }
                }

                // ---------- WAND: muzzle tracers / meteor blasts / landing flashes ----------
                boolean camFirstPerson = !camera.isDetached();

                // Muzzle tracers.
                for (MuzzleTracer tr : MUZZLE_TRACERS) {
                    double age = time - tr.startTick;
                    if (age < 0 || age >= 5.0) continue;
                    double t = age / 5.0;
                    Vec3 orig = tr.origin.subtract(camPos);
                    if (orig.lengthSqr() > 96 * 96) continue;
                    int a = (int) ((camFirstPerson ? 115 : 155) * (1.0 - t) * (1.0 - t));
                    // In first person the bolt starts 2.4 blocks out instead of 0.6 and is dimmer
                    // (115 against 155), so it begins further ahead of the viewer.
                    Vec3 start = orig.add(tr.dir.scale(camFirstPerson ? 2.4 + t * 5.0 : 0.6 + t * 3.5));
                    Vec3 end = start.add(tr.dir.scale(4.5 + t * 5.0));
                    DominionShader.emitLiveBolt(buffer, mat, start, end, 3, 0.020, 0.022 * (1.0 - t * 0.65),
                                    tr.startTick * 17L, time, tr.palette.hotR, tr.palette.hotG, tr.palette.hotB, a);
                    emitted = true;
                }

                // Meteor blasts — emitFresnelDome rising layers + ground pool flash.
                for (MeteorBlast blast : METEOR_BLASTS) {
                    // Bigger tiers last longer: tier 1 lasts 27 ticks, tier 2 lasts 34 and tier 3
                    // lasts 41.
                    double dur = 20 + blast.tier * 7;
                    double age = time - blast.startTick;
                    if (age < 0 || age >= dur) continue;
                    Vec3 p = blast.pos.subtract(camPos);
                    if (p.lengthSqr() > 140 * 140) continue;
                    double t = age / dur;
                    // A cubic ease-out, e.g. t = 0.5 gives 0.875; the radius starts at 22% of its
                    // maximum, so a tier 3 shell begins at 3.85 blocks and ends at 17.5.
                    double ease = 1.0 - (1.0 - t) * (1.0 - t) * (1.0 - t);
                    double fade = (1.0 - t) * (1.0 - t);
                    int tier = blast.tier;
                    double outerR = (tier == 3 ? 17.5 : tier == 2 ? 12.0 : 7.0) * (0.22 + 0.78 * ease);

                    // Expanding sphere shell
                    DominionShader.emitFresnelDome(buffer, mat, p.add(0, 0.15, 0), new Vec3(0, 1, 0),
                                    outerR, 1.6964600329384885, 36, 16, DominionShader.FX_SHELL, 0x5B, 255, tier == 3 ? 64 : 110, tier == 3 ? 12 : 24,
                                    (int) (235 * fade));
                    DominionShader.emitGroundPool(buffer, mat, p.add(0, 0.10, 0), outerR * 0.96, 0x5C,
                                    255, tier == 3 ? 82 : 118, 22, (int) (210 * (1.0 - t * 0.72)));
                    // Higher tiers add more layers: tier 2 adds one inner dome, and tier 3 adds
                    // two more, one of them lifted by up to 45% of the radius as the blast grows.
                    if (tier >= 2) {
                        DominionShader.emitFresnelDome(buffer, mat, p.add(0, 0.20, 0), new Vec3(0, 1, 0),
                                        outerR * 0.68, 1.7278759594743864, 32, 14, DominionShader.FX_SHELL, 0x5D, 255, 192, 54, (int) (220 * fade));
                    }
                    if (tier == 3) {
                        DominionShader.emitFresnelDome(buffer, mat, p.add(0, 0.25, 0), new Vec3(0, 1, 0),
                                        outerR * 0.42, 1.82212373908208, 28, 12, DominionShader.FX_SHELL, 0x5F, 255, 248, 205, (int) (240 * fade * fade));
                        DominionShader.emitFresnelDome(buffer, mat, p.add(0, outerR * 0.45 * ease, 0), new Vec3(0, 1, 0),
                                        outerR * 0.48, 2.9845130209103035, 32, 14, DominionShader.FX_SHELL, 0x60, 255, 118, 28, (int) (175 * fade));
                    }
                    emitted = true;
                }

                // Landing flashes — bright core + expanding footprint ring (ground-flush).
                for (LandingFlash lf : LANDING_FLASHES) {
                    // Meteor landings last 16 ticks and other landings 12.
                    double dur = lf.meteor ? 16 : 12;
                    double age = time - lf.startTick;
                    if (age < 0 || age >= dur) continue;
                    Vec3 p = lf.pos.subtract(camPos);
                    if (p.lengthSqr() > 130 * 130) continue;
                    double t = age / dur;
                    double ease = 1.0 - (1.0 - t) * (1.0 - t) * (1.0 - t);
                    double fade = (1.0 - t) * (1.0 - t);
                    // The footprint radius grows from 20% to 105% of maxRadius as ease goes from 0
                    // to 1.
                    double rad = lf.maxRadius * (0.20 + 0.85 * ease);
                    DominionShader.emitGroundPool(buffer, mat, p.add(0, 0.08, 0), rad * 0.55,
                                    0x3D, 255, 250, 232, (int) (235 * fade * fade));
                    DominionShader.emitGroundPool(buffer, mat, p.add(0, 0.06, 0), rad,
                                    0x3E, lf.palette.hotR, lf.palette.hotG, lf.palette.hotB, (int) (190 * fade));
                    if (age < 9.0) { // initial shock spray
                        double st = age / 9.0;
                        int sa = (int) (210 * (1.0 - st) * (1.0 - st));
                        // Twelve streaks are placed 30 degrees apart, turned by 0.13 rad, and move
                        // outward to about 0.88 of maxRadius beyond 0.8 blocks while rising
                        // slightly.
                        for (int k = 0; k < 12; k++) {
                            double ang = 2 * Math.PI * k / 12 + 0.13;
                            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                            Vec3 sp = p.add(dir.scale(0.8 + st * lf.maxRadius * 0.88)).add(0, 0.22 + st * 0.25, 0);
                            DominionShader.emitVelocityStreak(buffer, mat, sp, dir, 0.75 + st * 0.95,
                                            0.042 * (1.0 - st * 0.6), 63 + k, lf.palette.hotR, lf.palette.hotG, lf.palette.hotB, sa);
                        }
                    }
                    emitted = true;
                }
            }

            // Wake trails for in-flight dominion projectiles / volley projectiles.
            for (ProjectileWake wake : PROJECTILE_WAKES) {
                Vec3 rel = wake.worldPos.subtract(camPos);
                if (rel.lengthSqr() > 128 * 128) continue;
                double length = wake.volley ? 4.4 : 3.0;
                Vec3[] wakePts = new Vec3[6];
                // Six points run from `length` behind the projectile to 0.15 ahead of it; e.g. a
                // volley wake spans -4.4 to +0.15 along its direction.
                for (int i = 0; i < 6; i++) {
                    double u = i / 5.0;
                    wakePts[i] = rel.add(wake.dir.scale(-length * (1.0 - u) + 0.15 * u));
                }
                if (bodyPass) {
                    // The masked entity id gives each projectile a stable seed in 0 to 63, so its
                    // trail pattern does not change between frames.
                    DominionShader.emitTrail(buffer, mat, wakePts, wake.volley ? 0.42 : 0.28, DominionShader.FX_BRUSH, wake.entityId & 63,
                                    wake.palette.darkR, wake.palette.darkG, wake.palette.darkB, 92);
                } else {
                    DominionShader.emitFresnelCone(buffer, mat, rel.add(wake.dir.scale(0.58)), wake.dir,
                                    wake.volley ? 2.8 : 2.0, wake.volley ? 0.92 : 0.68, 16, 6, wake.entityId & 31,
                                    wake.palette.primaryR, wake.palette.primaryG, wake.palette.primaryB, 175);
                    DominionShader.emitTrail(buffer, mat, wakePts, wake.volley ? 0.28 : 0.18, DominionShader.FX_PLASMA, (wake.entityId + 17) & 63,
                                    wake.palette.hotR, wake.palette.hotG, wake.palette.hotB, 165);
                }
                emitted = true;
            }

            // Particles are drawn into the same buffer.
            if (DominionParticles.emitPass(buffer, mat, camera, tickDelta, bodyPass)) emitted = true;

            if (emitted) SyneNorGeometry.draw(buffer.build());
        } finally {
            // These calls undo the depth-mask, culling and blend changes made before the try
            // block, whether or not anything was drawn.
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.enableCull();
            SyneNorGeometry.defaultBlendFunc();
            SyneNorGeometry.disableBlend();
            SyneNorGeometry.dominion(false);
        }
    }

    /*
     * Draws the extra visual effects for block formations: lightning bolts between blocks, thrust
     * cones, wing-tip trails, ground pools and a wireframe wave that sweeps over the blocks. Each
     * emitter reads a ClientFormation, blends each block's previous and current position, rotation or
     * scale by tickDelta, and writes geometry through DominionShader into the given VertexConsumer and
     * matrix. Block positions are turned camera-relative by subtracting camPos, and anchors built from
     * chest are used in that same space. Most emitters return early on the body pass, so they draw
     * only on the other pass. Wing geometry comes from BlockDominionBrain and BlockDominionPose, keyed
     * by the owner's id, so it follows the same wing placement.
     */

    private static void emitIdleSwarmVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Vec3 chest, Vec3 forward,
            Vec3 camRight, Vec3 camUp, double time, float tickDelta, Vec3 camPos, boolean firstPerson, boolean bodyPass) {
    }

    /** Railgun: live bolts linking the first barrel blocks in a closed loop. */
    private static void emitRailgunVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Vec3 chest, Vec3 look,
            Vec3 camRight, Vec3 camUp, double time, float tickDelta, Vec3 camPos, boolean bodyPass) {
        // The loop covers at most the first five blocks, and the modulo joins the last one back to
        // the first. With three blocks the bolts run 0→1, 1→2 and 2→0. With one block both ends of
        // the bolt are the same block, and with none nothing is drawn.
        int barrelBlocks = Math.min(5, f.blocks.size());
        if (!bodyPass) {
            for (int i = 0; i < barrelBlocks; i++) {
                // Both ends are blended between previous and current position, then made
                // camera-relative. The seed grows by 19 per segment, so each bolt gets its own
                // shape.
                Vec3 p1 = f.blocks.get(i).prevPos.lerp(f.blocks.get(i).pos, tickDelta).subtract(camPos);
                Vec3 p2 = f.blocks.get((i + 1) % barrelBlocks).prevPos.lerp(f.blocks.get((i + 1) % barrelBlocks).pos, tickDelta).subtract(camPos);
                // Inter-block energy follows the live line between blocks.
                DominionShader.emitLiveBolt(v, m, p1, p2, 4, 0.04, 0.016, 4750L + i * 19L, time,
                        f.hr(), f.hg(), f.hb(), 125);
            }
        }
    }

    /**
     * Wings: wing-tip trails, thrust cones for boosted and meteor-dive wings, arcs between
     * wing blocks at higher meteor tiers, and a ground pool where the dive path hits a block.
     */
    private static void emitWingsVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Entity owner, Vec3 chest, Vec3 look,
            Vec3 forward, Vec3 camRight, Vec3 camUp, double time, float tickDelta, Vec3 camPos,
            boolean firstPerson, boolean bodyPass) {
        if (bodyPass) return;

        boolean meteor = f.formation.isMeteorDive();
        // A meteor dive is treated as at least tier 1 even when meteorTier is 0; other wing kinds
        // use tier 0.
        int mTier = meteor ? Math.max(1, f.meteorTier) : 0;
        // Meteor dives count as boosted too, which matters only for the trail alpha; the tip
        // offsets take the meteor branch.
        boolean boosted = f.formation == BlockDominionBrain.FormationKind.WINGS_BOOST || meteor;
        float wingPitchDeg = BlockDominionPose.bodyPitchDegrees(owner.getId(), tickDelta);
        float wingRollDeg = BlockDominionPose.bodyRollDegrees(owner.getId(), tickDelta);
        // Glide-engagement fraction, used for the wing anchor drop and the wing tip offsets.
        float wingAeroFrac = BlockDominionPose.glideWeight(owner.getId(), tickDelta);
        // Live fold progress, lerped to the partial tick so the fold reads smooth.
        float liveFold = Mth.lerp(tickDelta, f.prevMeteorFold, f.meteorFold);
        // Body-frame forward from the interpolated render yaw.
        Vec3 yawFwd = liveBodyYawForward(owner, tickDelta);
        // The anchor sinks below the chest as glide engages. A glide fraction of 0.5 gives a drop
        // of 0.15, and full glide gives 0.3.
        Vec3 wingAnchor = chest.add(0.0, Mth.lerp(wingAeroFrac, 0.0, -0.3), 0.0);

        // Meteor tips are placed from the fold progress, while other wings use the boosted flag
        // and glide fraction. Each offset is added to the anchor, so the tip lands in the
        // camera-relative space the trail needs.
        Vec3 liveLeftTip = meteor
            ? wingAnchor.add(BlockDominionBrain.meteorWingTipOffset(true, time, yawFwd, wingPitchDeg, wingRollDeg, liveFold))
            : wingAnchor.add(BlockDominionBrain.wingTipOffset(true, time, yawFwd, boosted, wingPitchDeg, wingRollDeg, wingAeroFrac));
        Vec3 liveRightTip = meteor
            ? wingAnchor.add(BlockDominionBrain.meteorWingTipOffset(false, time, yawFwd, wingPitchDeg, wingRollDeg, liveFold))
            : wingAnchor.add(BlockDominionBrain.wingTipOffset(false, time, yawFwd, boosted, wingPitchDeg, wingRollDeg, wingAeroFrac));

        // Wing-tip trails and cones are skipped in first person.
        if (!firstPerson) {
            // Trail widths are 0.34, 0.38 and 0.42 for meteor tiers 1 to 3, 0.34 for boosted wings
            // and 0.20 otherwise. Seeds 41 and 42 keep the two wings' trails different.
            double trailW = meteor ? 0.30 + mTier * 0.04 : (boosted ? 0.34 : 0.20);
            emitWingTrail(v, m, f, f.leftWingTrail, liveLeftTip, camPos, trailW, 41, boosted, meteor);
            emitWingTrail(v, m, f, f.rightWingTrail, liveRightTip, camPos, trailW, 42, boosted, meteor);

            if (meteor) {
                // Thrust cones along the rotated body axis.
                Vec3 bodyAxis = BlockDominionBrain.rotateWingVec(new Vec3(0, 1, 0), yawFwd, wingPitchDeg, wingRollDeg);
                // When the rotated up vector comes out almost zero (squared length at most 1e-4),
                // the look direction is used instead so normalizing stays well defined.
                Vec3 axis = bodyAxis.lengthSqr() > 1.0e-4 ? bodyAxis.normalize() : look.normalize();
                // Higher tiers get larger and more cones.
                if (mTier == 3) {
                    // The cones are nested and their centers step down along the axis (1.65, 1.38,
                    // 1.12 at tier 3). Colours move from deep orange on the outermost cone to near
                    // white on the innermost.
                    DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.65)), axis, 3.4, 2.2,
                        28, 10, 44, 255, 58, 12, 210);
                    DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.38)), axis, 2.7, 1.54,
                        24, 8, 45, 255, 152, 24, 200);
                    DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.12)), axis, 2.0, 0.98,
                        20, 7, 48, 255, 248, 210, 195);
                } else if (mTier == 2) {
                    DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.45)), axis, 2.9, 1.84,
                        26, 9, 45, 255, 86, 18, 195);
                    DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.18)), axis, 2.2, 1.18,
                        22, 7, 47, 255, 212, 92, 180);
                } else {
                    DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.25)), axis, 2.5, 1.46,
                        24, 8, 45, 255, 118, 26, 175);
                    DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.02)), axis, 1.7, 0.9,
                        20, 6, 48, 255, 238, 168, 160);
                }

                // Higher tiers crackle a few lightning arcs between wing blocks.
                if (mTier >= 2 && f.blocks.size() >= 6) {
                    // Tier 3 draws four arcs and tier 2 draws two; at least six blocks are
                    // required.
                    int arcs = mTier == 3 ? 4 : 2;
                    for (int a = 0; a < arcs; a++) {
                        // The starting block moves by one every 3 time units, and each arc is
                        // offset by 5. With 10 blocks at time 7: arc 0 joins blocks 2 and 5, and
                        // arc 1 joins blocks 7 and 0.
                        int i1 = (a * 5 + (int)(time / 3.0)) % f.blocks.size();
                        int i2 = (i1 + 3) % f.blocks.size();
                        Vec3 p1 = f.blocks.get(i1).prevPos.lerp(f.blocks.get(i1).pos, tickDelta).subtract(camPos);
                        Vec3 p2 = f.blocks.get(i2).prevPos.lerp(f.blocks.get(i2).pos, tickDelta).subtract(camPos);
                        // An arc is drawn only when its two blocks are less than 3 units apart
                        // (squared 9), so it never stretches across the whole formation.
                        if (p1.distanceToSqr(p2) < 9.0) {
                            DominionShader.emitLiveBolt(v, m, p1, p2, 6, 0.12, mTier == 3 ? 0.028 : 0.020, 8800L + a * 23L, time,
                                255, mTier == 3 ? 236 : 165, mTier == 3 ? 150 : 48, 175);
                        }
                    }
                }
            } else if (boosted) {
                Vec3 vel = owner.getDeltaMovement();
                // The cone points along the velocity once speed exceeds 0.2 (squared 0.04); below
                // that it falls back to the look direction.
                Vec3 axis = vel.lengthSqr() > 0.04 ? vel.normalize() : look.normalize();
                DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.25)), axis, 2.8, 1.65, 20, 6, 45,
                    f.hr(), f.hg(), f.hb(), 78);
            }
        }

        // Ground pool: ray-cast along the movement direction each frame; the pool grows and
        // brightens as the impact point gets closer.
        if (meteor) {
            Vec3 vel = owner.getDeltaMovement();
            Vec3 axis = vel.lengthSqr() > 0.04 ? vel.normalize() : look.normalize();
            // The ray reaches 19, 24 or 29 blocks for tiers 1 to 3.
            double maxRay = 14.0 + mTier * 5.0;
            // The ray starts 0.8 above the interpolated owner position. It stays in world
            // coordinates because the clip works in world space; the hit point is made
            // camera-relative only when the pool is emitted.
            Vec3 start = owner.getPosition(tickDelta).add(0.0, 0.8, 0.0);
            // The ray hits block collision shapes only, ignores fluids and is given the owner as
            // its entity. A miss draws no pool.
            BlockHitResult hit = world.clip(new ClipContext(start,
                start.add(axis.scale(maxRay)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
            if (hit.getType() == HitResult.Type.BLOCK) {
                Vec3 hitPos = hit.getLocation();
                // kProx rises from 0 at the ray's end to 1 at its start. Tier 2 with a hit 6 away
                // gives kProx 0.75, poolR 2.2+2.8+0.75×5.6 = 9.4, and wash alpha (int)(0.75×205) =
                // 153. The cap of 215 only applies at tier 3 very close in.
                double kProx = Mth.clamp(1.0 - start.distanceTo(hitPos) / maxRay, 0.0, 1.0);
                double poolR = 2.2 + mTier * 1.4 + kProx * (2.4 + mTier * 1.6);
                int aWash = Mth.clamp((int)(kProx * (165 + mTier * 20)), 0, 215);
                // The pool is lifted 0.08 above the hit point so it sits just over the surface.
                DominionShader.emitGroundPool(v, m,
                    hitPos.add(0, 0.08, 0).subtract(camPos),
                    poolR, 49, 255, mTier == 3 ? 68 : 112, mTier == 3 ? 14 : 26, aWash);
            }
        }
    }

    private static void emitUmbrellaVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Vec3 chest, double time,
            boolean bodyPass) {
    }

    private static void emitAirStairsVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Vec3 camRight, Vec3 camUp,
            double time, float tickDelta, Vec3 camPos, boolean bodyPass) {
    }

    /** Shield: short bolts arcing between nearby shield blocks. */
    private static void emitShieldVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Vec3 chest, Vec3 forward,
            double time, float tickDelta, Vec3 camPos, boolean firstPerson, boolean bodyPass) {
        int count = f.blocks.size();
        if (!bodyPass && count >= 4) {
            // One arc per six blocks, with at most four. With 18 blocks there are 3 arcs, and with
            // 4 or 5 blocks there are none, even though the guard above passes.
            int arcs = Math.min(4, count / 6);
            for (int a = 0; a < arcs; a++) {
                // The pairing moves by one block every 5 time units. Each arc links a block with
                // the one two places later, wrapping at the end of the list.
                int i1 = (a * 4 + (int) (time / 5.0)) % count, i2 = (i1 + 2) % count;
                Vec3 p1 = f.blocks.get(i1).prevPos.lerp(f.blocks.get(i1).pos, tickDelta).subtract(camPos);
                Vec3 p2 = f.blocks.get(i2).prevPos.lerp(f.blocks.get(i2).pos, tickDelta).subtract(camPos);
                // The arc is skipped unless the blocks are within about 2.55 units (squared 6.5).
                // The alpha is cut to 45 in first person.
                if (p1.distanceToSqr(p2) < 6.5) {
                    DominionShader.emitLiveBolt(v, m, p1, p2, 4, 0.04, 0.014, 2400L + a * 19L, time,
                        f.hr(), f.hg(), f.hb(), firstPerson ? 45 : 95);
                }
            }
        }
    }

    /** Volley: bolts from sampled blocks converging onto a focal point. */
    private static void emitVolleyVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Vec3 chest, Vec3 look,
            Vec3 camRight, Vec3 camUp, double time, float tickDelta, Vec3 camPos, boolean bodyPass) {
        if (bodyPass) return;
        // Volley progress climbs from 0 to 1 over the first 20 volley ticks, then stays at 1.
        float vp = Mth.clamp(f.volleyTicks / 20.0f, 0.0f, 1.0f);
        boolean orbital = f.formation == BlockDominionBrain.FormationKind.ORBITAL_METEOR;
        // The orbital meteor focuses 3 above the chest; every other volley focuses 2.15 ahead
        // along the look direction.
        Vec3 focal = orbital
            ? chest.add(0.0, 3.0, 0.0)
            : chest.add(look.normalize().scale(2.15));
        int count = f.blocks.size();
        // About five blocks are sampled. With 12 blocks the step is 2, giving bolts from blocks 0,
        // 2, 4, 6, 8 and 10. With fewer than 5 every block is used, and with none nothing is
        // drawn.
        int step = Math.max(1, count / 5);
        for (int i = 0; i < count; i += step) {
            Vec3 bp = f.blocks.get(i).prevPos.lerp(f.blocks.get(i).pos, tickDelta).subtract(camPos);
            // Bolt width and alpha grow with progress; alpha goes from 25 at the start to 120 at
            // full charge.
            DominionShader.emitLiveBolt(v, m, bp, focal, 4, 0.05, 0.012 + vp * 0.008, 2900L + i * 13L, time,
                f.hr(), f.hg(), f.hb(), (int) (95.0f * vp + 25.0f));
        }
    }

    /** Auto-field: an expanding, fading ground pulse at the feet. */
    private static void emitAutoFieldVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Vec3 feet, Vec3 camRight,
            Vec3 camUp, double time, boolean bodyPass) {
        if (bodyPass) return;
        // The radius climbs from 1.6 toward 10.0, then wraps back to 1.6. One cycle lasts about 38
        // time units (8.4 / 0.22).
        double pulseR = 1.6 + ((time * 0.22) % 8.4);
        // Alpha fades linearly with radius: 60 at radius 1.6, close to 0 just before the wrap.
        int pulseA = (int) (72.0 * (1.0 - pulseR / 10.0));
        DominionShader.emitGroundPool(v, m, feet.add(0, 0.03, 0), pulseR, 36, f.pr(), f.pg(), f.pb(), pulseA);
    }

    // ── Geometry helpers ───────────────────────────────────────────────

    /**
     * Draws one wing's trail from the tip history plus the live tip, smoothed by one
     * corner-cutting pass, painted as a base ribbon plus a narrower core ribbon.
     */
    private static void emitWingTrail(VertexConsumer v, Matrix4f m, ClientFormation f, ArrayDeque<Vec3> trail,
            Vec3 liveTipCamRel, Vec3 camPos, double width, int seed, boolean boosted, boolean meteor) {
        // At least two history points are needed; with the live tip that makes three or more,
        // which the smoothing loop needs.
        if (trail.size() < 2) return;
        Vec3[] pts = new Vec3[trail.size() + 1];
        int i = 0;
        for (Vec3 p : trail) {
            pts[i++] = p.subtract(camPos);
        }
        // The live tip goes last, so the trail always ends at the tip's current position and not
        // at the last recorded one.
        pts[i] = liveTipCamRel;
        // One corner-cutting pass: keeps the end points, replaces each inner corner by two points.
        int pass = 0;
        while (pass < 1 && pts.length >= 3) {
            // n points become 2(n−1) points. Each inner corner is replaced by points 75% along the
            // segment before it and 25% along the segment after it. Four points become six.
            Vec3[] next = new Vec3[(pts.length - 1) * 2];
            next[0] = pts[0];
            int w = 1;
            for (int j = 0; j < pts.length - 2; j++) {
                next[w++] = pts[j].lerp(pts[j + 1], 0.75);
                next[w++] = pts[j + 1].lerp(pts[j + 2], 0.25);
            }
            next[w] = pts[pts.length - 1];
            pts = next;
            pass++;
        }
        // Meteor-Dive uses a fixed orange tail; other wings use the formation palette,
        // brighter while boosted.
        int outR = meteor ? 255 : f.pr();
        int outG = meteor ? 112 : f.pg();
        int outB = meteor ? 24 : f.pb();
        int coreR = meteor ? 255 : f.hr();
        int coreG = meteor ? 236 : f.hg();
        int coreB = meteor ? 158 : f.hb();
        int outAlpha = meteor ? 195 : (boosted ? 165 : 112);
        int coreAlpha = meteor ? 245 : (boosted ? 232 : 165);
        DominionShader.emitTrail(v, m, pts, width, DominionShader.FX_PLASMA, seed, outR, outG, outB, outAlpha);
        // The core ribbon is 42% of the base width and uses a different seed, so its wobble does
        // not repeat the base ribbon.
        DominionShader.emitTrail(v, m, pts, width * 0.42, DominionShader.FX_PLASMA, seed + 19, coreR, coreG, coreB, coreAlpha);
    }

    // ── Formation edge+spread ──────────────────────────────────────────

    /**
     * Paints the formation's extent: a wave rolls outward from the origin and lights up
     * each block's wireframe edges as the front passes, leaving a dimmer wake behind.
     *
     * @return true if at least one block was drawn this pass
     */
    private static boolean emitFormationEdgeSpread(VertexConsumer v, Matrix4f m, ClientFormation f, Entity owner,
            Vec3 chest, double time, float tickDelta, Vec3 camPos, boolean firstPerson) {
        double age = time - f.edgeSpreadStartTick;
        // Nothing is drawn before the spread starts, once its duration has passed, or when there
        // are no blocks; false tells the caller nothing was drawn.
        if (age < 0.0 || age >= f.edgeSpreadDuration || f.blocks.isEmpty()) return false;
        // The envelope fades linearly from 1 at the start to 0 at the end of the duration.
        float env = (float) Math.max(0.0, 1.0 - age / f.edgeSpreadDuration);
        // The front reaches edgeSpreadMaxDist at 64% of the duration and keeps growing after that.
        // With a duration of 20, a max distance of 6 and an age of 8, the radius is 8/12.8×6 =
        // 3.75. The floor of 1 keeps very short durations from dividing by almost nothing.
        double waveRadius = (age / Math.max(1.0, f.edgeSpreadDuration * 0.64)) * f.edgeSpreadMaxDist;
        int n = f.blocks.size();
        // Dimmer in first person, less so for shields.
        float viewScale = firstPerson ? (f.formation.isShield() ? 0.72f : 0.55f) : 1.0f;

        // Wing blocks are placed from the brain's wing poses, so the wave follows the live wing placement.
        boolean isWings = f.formation.isWings();
        boolean perch = useSovereignPerch(f);
        boolean activeBeats = useActiveHoverBeats(f);
        boolean meteor = f.formation.isMeteorDive();
        boolean boosted = f.formation == BlockDominionBrain.FormationKind.WINGS_BOOST || meteor;
        Vec3 yawFwd = isWings ? liveBodyYawForward(owner, tickDelta) : Vec3.ZERO;
        // Body pitch, roll and glide are faded out by the perch weight.
        float perchScale = isWings ? 1.0f - BlockDominionPose.perchWeight(owner.getId(), tickDelta) : 1.0f;
        float wingPitchDeg = isWings ? BlockDominionPose.bodyPitchDegrees(owner.getId(), tickDelta) * perchScale : 0.0f;
        float wingRollDeg = isWings ? BlockDominionPose.bodyRollDegrees(owner.getId(), tickDelta) * perchScale : 0.0f;
        // Glide is forced to 0 during active hover beats, so the anchor drop then comes only from
        // the bob.
        float wingAeroFrac = isWings && !activeBeats
            ? BlockDominionPose.glideWeight(owner.getId(), tickDelta) * perchScale : 0.0f;
        float liveFold = isWings ? Mth.lerp(tickDelta, f.prevMeteorFold, f.meteorFold) : 0.0f;
        // Active-hover adds the body bob to the wing anchor.
        double activeBobY = activeBeats
            ? BlockDominionBrain.activeBeatBodyBob(time) * BlockDominionPose.hoverWeight(owner.getId(), tickDelta) : 0.0;
        Vec3 wingAnchor = chest.add(0.0, Mth.lerp(wingAeroFrac, 0.0, -0.3) + activeBobY, 0.0);
        // The wave starts at the wing anchor for wings that are not perched, otherwise at the
        // chest, and is then moved by the formation's origin offset.
        Vec3 waveOrigin = (isWings && !perch ? wingAnchor : chest).add(f.edgeSpreadOriginOffset);
        boolean drew = false;
        for (int i = 0; i < n; i++) {
            VisualBlock vb = f.blocks.get(i);
            // Blocks shrunk to near nothing on all axes show no wireframe.
            Vec3 sc = vb.prevScale.lerp(vb.scale, tickDelta);
            // Skipped only when all three axes have shrunk under 0.04; a block flat on one or two
            // axes still shows its wireframe.
            if (sc.x < 0.04 && sc.y < 0.04 && sc.z < 0.04) continue;
            Vec3 center;
            Vec3 ax, ay, az;
            // Wing blocks that have neither a pickup nor a morph origin follow the brain's
            // computed pose. Blocks still in transit, and blocks of any other formation, use their
            // own blended transform.
            if (isWings && vb.pickupOrigin == null && vb.morphOrigin == null) {
                BlockDominionBrain.WingPose wp = perch
                    ? BlockDominionBrain.sovereignPerchPose(i, n, time, yawFwd)
                    : activeBeats
                    ? BlockDominionBrain.activeHoverWingPose(i, n, time, yawFwd, wingPitchDeg, wingRollDeg)
                    : meteor
                    ? BlockDominionBrain.meteorDivePose(i, n, time, yawFwd, wingPitchDeg, wingRollDeg, liveFold)
                    : BlockDominionBrain.wingPose(i, n, time, yawFwd, boosted, wingPitchDeg, wingRollDeg, wingAeroFrac);
                // Perch poses are placed from the chest, while every other wing pose is placed
                // from the anchor.
                center = (perch ? chest : wingAnchor).add(wp.offset());
                ax = wp.axisX();
                ay = wp.axisY();
                az = wp.axisZ();
            } else {
                center = vb.prevPos.lerp(vb.pos, tickDelta).subtract(camPos);
                // A copy of prevRot is slerped, because JOML's slerp changes the quaternion it is
                // called on and would otherwise alter the stored previous rotation.
                Quaternionf q = new Quaternionf(vb.prevRot).slerp(vb.rot, tickDelta);
                Vector3f vx = q.transform(new Vector3f(1.0f, 0.0f, 0.0f));
                Vector3f vy = q.transform(new Vector3f(0.0f, 1.0f, 0.0f));
                Vector3f vz = q.transform(new Vector3f(0.0f, 0.0f, 1.0f));
                ax = new Vec3(vx.x, vx.y, vx.z);
                ay = new Vec3(vy.x, vy.y, vy.z);
                az = new Vec3(vz.x, vz.y, vz.z);
            }
            double d = center.distanceTo(waveOrigin);
            // Bright band around the wave front plus a fading wake behind it.
            float frontDist = (float) Math.abs(d - waveRadius);
            // The band is 1 on the front and falls to 0 at 1.32 units from it. The wake is 0.4
            // just behind the front and fades to 0 two units behind. With a radius of 3.75 and a
            // block at distance 3.0, band is 0.43 and the wake is 0.25, giving (0.187×1.22 + 0.25)
            // ≈ 0.48 before the intensity, envelope and view scaling.
            float band = Math.max(0.0f, 1.0f - frontDist / 1.32f);
            float trail = d < waveRadius ? Math.max(0.0f, 1.0f - (float) ((waveRadius - d) / 2.0)) * 0.40f : 0.0f;
            float intensity = Math.min(1.0f, (band * band * 1.22f + trail) * f.edgeSpreadIntensity) * env * viewScale;
            // Very faint blocks (intensity at most 0.05) are skipped so they add no geometry.
            if (intensity <= 0.05f) continue;
            // Colour moves from the formation highlight toward a warm white as the band peaks.
            int rCol = Mth.clamp((int) Mth.lerp(band, f.hr(), 255.0f), 0, 255);
            int gCol = Mth.clamp((int) Mth.lerp(band, f.hg(), 250.0f), 0, 255);
            int bCol = Mth.clamp((int) Mth.lerp(band, f.hb(), 228.0f), 0, 255);
            int alpha = Mth.clamp((int) (intensity * 245.0f), 0, 255);
            // Edges thicken near the wave front.
            double edgeW = 0.014 + band * 0.020;
            // Half-extents slightly larger than the nominal half-size of the block.
            emitBlockEdgeWireframe(v, m, center, ax, ay, az, sc.x * 0.506, sc.y * 0.506, sc.z * 0.506,
                edgeW, 140 + (i & 31), rCol, gCol, bCol, alpha);
            drew = true;
        }
        // True if at least one block passed both the scale and intensity checks.
        return drew;
    }

    /** Twelve block edges as curved ribbons. */
    private static void emitBlockEdgeWireframe(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 ax, Vec3 ay, Vec3 az,
            double hx, double hy, double hz, double halfWidth, int seed, int r, int g, int b, int alpha) {
        // Alpha of 3 or less would be almost invisible, so nothing is emitted.
        if (alpha <= 3) return;
        // The half-extent vectors lie along the block's own axes. Corner cXYZ takes + on an axis
        // where its digit is 1 and − where it is 0.
        Vec3 ex = ax.scale(hx), ey = ay.scale(hy), ez = az.scale(hz);
        Vec3 c000 = center.subtract(ex).subtract(ey).subtract(ez);
        Vec3 c100 = center.add(ex).subtract(ey).subtract(ez);
        Vec3 c010 = center.subtract(ex).add(ey).subtract(ez);
        Vec3 c110 = center.add(ex).add(ey).subtract(ez);
        Vec3 c001 = center.subtract(ex).subtract(ey).add(ez);
        Vec3 c101 = center.add(ex).subtract(ey).add(ez);
        Vec3 c011 = center.subtract(ex).add(ey).add(ez);
        Vec3 c111 = center.add(ex).add(ey).add(ez);
        double[] ws = { halfWidth, halfWidth };
        // The rows list the four edges along x, then the four along y, then the four along z, each
        // joining corners that differ in one digit.
        Vec3[][] edges = {
            {c000, c100}, {c010, c110}, {c001, c101}, {c011, c111},
            {c000, c010}, {c100, c110}, {c001, c011}, {c101, c111},
            {c000, c001}, {c100, c101}, {c010, c011}, {c110, c111}
        };
        for (int e = 0; e < edges.length; e++) {
            // Both ends of each edge get the same half-width. The seed is taken modulo 97, so
            // consecutive edges get different shapes.
            DominionShader.emitCurvedRibbon(v, m, edges[e], ws, null, DominionShader.FX_BOLT, (seed + e) % 97, r, g, b, alpha);
        }
    }
}
