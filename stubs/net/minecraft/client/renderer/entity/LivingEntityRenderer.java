/*
 * Stand-in for Minecraft's LivingEntityRenderer (cannot be had here): draws a living
 * entity with a model: it turns the pose to the body's yaw (setupRotations), flips into model
 * space, poses the model from the state and submits its parts with the entity's texture.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> {
    protected final M model;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.yBodyRot;
    }

    /** Faces the body's yaw: yaw 0 looks along +Z. */
    protected void setupRotations(S state, PoseStack poseStack, float bodyRot, float entityScale) {
        poseStack.rotate(Axis.YP.rotationDegrees(180.0F - bodyRot));
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        setupRotations(state, poseStack, state.bodyRot, 1.0F);
        // Model space: y down, in pixels from 1.5 blocks up.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        model.setupAnim(state);
        // The collector runs the geometry at once, so the model can draw with the live pose stack.
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(getTextureLocation(state)),
                (pose, consumer) -> model.renderToBuffer(poseStack, consumer, state.lightCoords, OverlayTexture.NO_OVERLAY, -1));
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }
}
