/*
 * Renders a fired ArcaneOrbEntity. extractRenderState copies the entity's charge level and
 * velocity into a State. submit then aims the pose along that velocity, spins it, and draws
 * ArcaneOrbModel sized and brightened by the charge level.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.synenor.entity.ArcaneOrbEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class ArcaneOrbEntityRenderer extends EntityRenderer<ArcaneOrbEntity, ArcaneOrbEntityRenderer.State> {

    public ArcaneOrbEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * submit receives only this state, so any entity data it needs must be copied here in
     * extractRenderState.
     */
    public static final class State extends EntityRenderState {
        int chargeLevel;
        net.minecraft.world.phys.Vec3 velocity = net.minecraft.world.phys.Vec3.ZERO;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ArcaneOrbEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.chargeLevel = entity.getChargeLevel();
        state.velocity = entity.getDeltaMovement();
    }

    @Override
    public void submit(State state, PoseStack matrices,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        float t = state.ageInTicks;
        int chargeLevel = state.chargeLevel;
        // For chargeLevel 3, tier is 1.0 and baseScale is 0.16 + 0.15 = 0.31; for 0, tier is 0 and
        // the scale is 0.16.
        float tier = chargeLevel / 3.0f;

        float baseScale = 0.16f + chargeLevel * 0.05f;

        matrices.pushPose();
        matrices.translate(0.0f, 0.15f, 0.0f);

        net.minecraft.world.phys.Vec3 vel = state.velocity;
        // Orientation is skipped below a squared speed of 0.001 (about 0.032 per tick), so a
        // near-stationary orb keeps its unrotated frame.
        if (vel.lengthSqr() > 0.001) {
            double hDist = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
            // Yaw comes from the horizontal components and pitch from vertical over horizontal
            // distance, so the Y then XN rotations turn local Z toward the direction of travel.
            float velYaw = (float) (Mth.atan2(vel.x, vel.z) * (180.0 / Math.PI));
            float velPitch = (float) (Mth.atan2(vel.y, hDist) * (180.0 / Math.PI));

            matrices.rotate(Axis.YP.rotationDegrees(velYaw));
            matrices.rotate(Axis.XN.rotationDegrees(velPitch));
        }

        // Spins the orb about its travel axis at 65 degrees per tick of age.
        matrices.rotate(Axis.ZP.rotationDegrees(t * 65.0f));

        ArcaneOrbModel.render(matrices.last().pose(), baseScale, t, tier);

        matrices.popPose();
        super.submit(state, matrices, collector, camera);
    }

}
