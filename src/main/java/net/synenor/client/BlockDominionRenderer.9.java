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
package net.synenor.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.config.SyneNorConfig;
import net.synenor.skill.BlockDominionBrain;
import net.synenor.skill.BlockDominionPalette;
import net.synenor.skill.BlockDominionRules;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3fc;

/**
 * Holds only static state and helpers; every collection below is shared by all calls, so the
 * render pass reads whatever the current tick has recorded.
 */
public final class BlockDominionRenderer {
    /** A parry flash around a player, pointing toward the parried hit. */
    private static final class ParryBurst {
        /**
         * Entity id of the player the burst is drawn around; it is looked up in the world each
         * frame, and the burst is skipped while that entity is missing.
         */
        final int playerId;
        final Vec3 direction;
        final BlockState state;
        final long startTick;

        ParryBurst(int playerId, Vec3 direction, BlockState state, long startTick) {
            this.playerId = playerId;
            // Stores a unit vector so later scaling (for example `direction.scale(1.32)`) gives
            // true distances; a near-zero input (length below 0.01) falls back to +Z rather than
            // normalizing to NaN.
            this.direction = direction.lengthSqr() > 1.0e-4 ? direction.normalize() : new Vec3(0, 0, 1);
            this.state = state;
            this.startTick = startTick;
        }
    }

    /** An expanding shockwave; palette colours are copied at creation. */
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
            // Same guard as the parry direction, but the fallback is +Y; a vertical axis makes the
            // render pass choose the ground-pool branch, because `abs(axis.y) > 0.85`.
            this.axis = axis.lengthSqr() > 1.0e-4 ? axis.normalize() : new Vec3(0, 1, 0);
            this.maxRadius = maxRadius;
            this.duration = duration;
            this.startTick = startTick;
            // Derived from the start tick and player id so that two waves get different shader
            // seeds; e.g. tick 100 and player 5 give 3700 + 65 = 3765, used later as `seed % 97` =
            // 79.
            seed = startTick * 37L + playerId * 13L;
            // The primary colour is copied into fields here, so the wave keeps the colours it
            // started with even if the owner's formation palette later changes.
            pR = pal.primaryR;
            pG = pal.primaryG;
            pB = pal.primaryB;
            // The dark trio is copied alongside the primary one, although the render pass in this
            // file reads only pR, pG and pB.
            dR = pal.darkR;
            dG = pal.darkG;
            dB = pal.darkB;
        }
    }

    /**
     * Client-side state for one cage around a target, keyed in ACTIVE_CAGES; the fixed fields come
     * from the constructor, and the impale fields change afterwards.
     */
    private static final class ClientCage {
        final int casterId;
        final int targetId;
        final Vec3 anchor;
        final List<BlockState> blocks;
        final List<Vec3> launchOrigins;
        final long startTick;
        final BlockDominionPalette palette;
        final double yawOffset;
        /**
         * Once true, the closing ring and the charge-up are no longer drawn; the cage shows the
         * outward spear burst only if impaleTick has also been set to zero or more.
         */
        boolean impaled;
        /**
         * A value of -1 means not yet impaled; the burst branch requires `impaleTick >= 0`, so
         * setting impaled without a tick skips the burst.
         */
        long impaleTick = -1L;
        boolean victimKilled;
        Vec3 impalePos;
        Vec3[] impaleDirs;

        ClientCage(int casterId, int targetId, Vec3 anchor, List<BlockState> blocks, List<Vec3> launchOrigins,
                   long startTick, BlockDominionPalette palette, double yawOffset) {
            this.casterId = casterId;
            this.targetId = targetId;
            this.anchor = anchor;
            this.blocks = blocks;
            this.launchOrigins = launchOrigins;
            this.startTick = startTick;
            this.palette = palette;
            this.yawOffset = yawOffset;
        }
        /**
         * These are the target size inputs for the ring radius and height, and they default to a
         * player-like box when they have not been updated.
         */
        float bbWidth = 0.7f;
        float bbHeight = 1.8f;
    }

    /** A recent muzzle shot, drawn as a short tracer bolt. */
    private record MuzzleTracer(Vec3 origin, Vec3 dir, long startTick, BlockDominionPalette palette) {}

    /** A world-anchored meteor blast, tier 1 / 2 / 3. */
    private record MeteorBlast(Vec3 pos, int tier, long startTick) {}

    /** A ground impact flash. */
    private record LandingFlash(Vec3 pos, double maxRadius, long startTick, BlockDominionPalette palette,
                                boolean meteor, int tier) {}

    /** Projectile-following trail state. */
    private record ProjectileWake(Vec3 worldPos, Vec3 dir, boolean volley, int entityId, BlockDominionPalette palette) {}

    /**
     * Formation state keyed by the owner's entity id; only owners within 96 blocks of the camera
     * are drawn.
     */
    private static final Map<Integer, ClientFormation> FORMATIONS = new HashMap<>();
    /**
     * Active cages keyed by a long value; the render pass iterates over the values only and never
     * reads the keys.
     */
    private static final Map<Long, ClientCage> ACTIVE_CAGES = new HashMap<>();
    private static final Map<Integer, ClientPillar> ACTIVE_PILLARS = new HashMap<>();
    /**
     * This list and the ones below are only read by the render pass; expired records stay in place
     * and are skipped by their age checks.
     */
    private static final List<MuzzleTracer> MUZZLE_TRACERS = new ArrayList<>();
    private static final List<MeteorBlast> METEOR_BLASTS = new ArrayList<>();
    private static final List<LandingFlash> LANDING_FLASHES = new ArrayList<>();
    private static final List<ProjectileWake> PROJECTILE_WAKES = new ArrayList<>();
    private static final List<ParryBurst> PARRIES = new ArrayList<>();
    private static final List<WaveBurst> WAVES = new ArrayList<>();
    /**
     * The level used to resolve entity ids; it must be non-null whenever FORMATIONS, PARRIES,
     * WAVES, ACTIVE_CAGES or ACTIVE_PILLARS have entries, because each of those loops calls
     * getEntity on it.
     */
    private static ClientLevel world;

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
                                    0.34 + ft * 0.22, ft * 0.4, 4, 56, 255, 248, 220, (int) (185 * (1.0 - ft)));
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
                                                0.22 + (charge - 0.66) * 0.45, time * 0.15 + s, 4, 90 + s, 255, 246, 215, 195);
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
                                    outerR, 1.6964600329384885, 36, 16, 8, 0x5B, 255, tier == 3 ? 64 : 110, tier == 3 ? 12 : 24,
                                    (int) (235 * fade));
                    DominionShader.emitGroundPool(buffer, mat, p.add(0, 0.10, 0), outerR * 0.96, 0x5C,
                                    255, tier == 3 ? 82 : 118, 22, (int) (210 * (1.0 - t * 0.72)));
                    // Higher tiers add more layers: tier 2 adds one inner dome, and tier 3 adds
                    // two more, one of them lifted by up to 45% of the radius as the blast grows.
                    if (tier >= 2) {
                        DominionShader.emitFresnelDome(buffer, mat, p.add(0, 0.20, 0), new Vec3(0, 1, 0),
                                        outerR * 0.68, 1.7278759594743864, 32, 14, 8, 0x5D, 255, 192, 54, (int) (220 * fade));
                    }
                    if (tier == 3) {
                        DominionShader.emitFresnelDome(buffer, mat, p.add(0, 0.25, 0), new Vec3(0, 1, 0),
                                        outerR * 0.42, 1.82212373908208, 28, 12, 8, 0x5F, 255, 248, 205, (int) (240 * fade * fade));
                        DominionShader.emitFresnelDome(buffer, mat, p.add(0, outerR * 0.45 * ease, 0), new Vec3(0, 1, 0),
                                        outerR * 0.48, 2.9845130209103035, 32, 14, 8, 0x60, 255, 118, 28, (int) (175 * fade));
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
                    DominionShader.emitTrail(buffer, mat, wakePts, wake.volley ? 0.42 : 0.28, 2, wake.entityId & 63,
                                    wake.palette.darkR, wake.palette.darkG, wake.palette.darkB, 92);
                } else {
                    DominionShader.emitFresnelCone(buffer, mat, rel.add(wake.dir.scale(0.58)), wake.dir,
                                    wake.volley ? 2.8 : 2.0, wake.volley ? 0.92 : 0.68, 16, 6, wake.entityId & 31,
                                    wake.palette.primaryR, wake.palette.primaryG, wake.palette.primaryB, 175);
                    DominionShader.emitTrail(buffer, mat, wakePts, wake.volley ? 0.28 : 0.18, 1, (wake.entityId + 17) & 63,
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

}
