/*
 * Chooses rotations for the blocks of a formation and draws a three-piece stone lance from blocks.
 * computeTargetOrientation picks one rotation per block from the formation kind and the block's
 * index. Shield kinds aim at threat directions, and volley kinds aim along the look vector.
 * Wing-style kinds turn a WingPose basis from BlockDominionBrain into a quaternion. faceDirection
 * is the shared helper that turns local +Z toward a vector. renderStoneLance uses it to aim two
 * tip pieces and a shaft, and an assembly factor spreads those pieces apart.
 */
package net.synenor.client;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.synenor.skill.BlockDominionBrain;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BlockDominionRenderer {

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

}
