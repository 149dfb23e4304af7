/*
 * Draws the client-side blocks for the dominion skill each frame. These are owner formations,
 * short parry bursts, six-bar cages with capping plates and closing lances, lingering impaled
 * monuments, and growing pillars. All state sits in static maps and lists that renderBlocks reads.
 * Animations use game time plus tickDelta minus each element's start tick, shaped by ease-out
 * curves. Each element is moved relative to the camera, rotated, scaled and shifted by -0.5 so the
 * unit block is centred on its point. Everything is drawn through one shared dispatcher into one
 * buffer source.
 */
package net.synenor.client;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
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
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3fc;

public final class BlockDominionRenderer {

    /**
     * One parry flash: the owner's entity id, a unit direction, the block to draw and the tick it
     * began; it is drawn only for the first 10 ticks after that.
     */
    private static final class ParryBurst {
        final int playerId;
        final Vec3 direction;
        final BlockState state;
        final long startTick;

        ParryBurst(int playerId, Vec3 direction, BlockState state, long startTick) {
            this.playerId = playerId;
            // Degenerate directions fall back to +Z.
            this.direction = direction.lengthSqr() > 0.0001 ? direction.normalize() : new Vec3(0.0, 0.0, 1.0);
            this.state = state;
            this.startTick = startTick;
        }
    }

    /**
     * Client view of one cage around a target. The impaled, impaleTick and impalePos fields change
     * after construction, and bbWidth and bbHeight are overwritten every frame while the target
     * entity can be found.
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
        boolean impaled;
        long impaleTick = -1L;
        boolean victimKilled;
        Vec3 impalePos;
        Vec3[] impaleDirs;
        /**
         * Fallback hitbox size used to size the cage until the target entity resolves on this
         * client.
         */
        float bbWidth = 0.7F;
        float bbHeight = 1.8F;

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
    }

    /**
     * Pinned lances left at a position after an impale; each is shown for 120 ticks from
     * startTick, fading over the last 14.
     */
    private record ImpaledMonument(Vec3 pinPos, List<BlockState> blocks, Vec3[] spearDirs, long startTick,
            BlockDominionPalette palette) {}

    /**
     * Keyed by the owner's entity id, which is looked up in the current level each frame.
     */
    private static final Map<Integer, ClientFormation> FORMATIONS = new HashMap<>();
    private static final Map<Long, ClientCage> ACTIVE_CAGES = new HashMap<>();
    private static final Map<Integer, ClientPillar> ACTIVE_PILLARS = new HashMap<>();
    private static final List<ImpaledMonument> IMPALED_MONUMENTS = new ArrayList<>();
    private static final List<ParryBurst> PARRIES = new ArrayList<>();
    /**
     * Level the cached state belongs to; compared by identity each frame.
     */
    private static ClientLevel world;

    /**
     * One dispatcher instance is reused for every block drawn here.
     */
    private static final BlockRenderDispatcher DOMINION_BLOCK_RENDERER = new BlockRenderDispatcher();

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

}
