/*
 * After vanilla's setupRotations finishes, looks up the live entity behind a humanoid render state
 * and lets BlockDominionPose add its body rotations to the same pose stack. The render state
 * carries no entity reference, so AtomicPoseFrames supplies the entity id and partial tick
 * recorded for that state, and the client level resolves the id to the entity.
 */
package net.synenor.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.synenor.client.AtomicPoseFrames;
import net.synenor.client.BlockDominionPose;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the Block Dominion body rotations (see {@link BlockDominionPose}).
 * Runs after vanilla body/head rotations are applied.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class BlockDominionFlightRenderMixin {

    @Inject(method = "setupRotations", at = @At("TAIL"))
    private void synenor$dominionFlightRotations(
            LivingEntityRenderState state,
            PoseStack poseStack,
            float bodyRot,
            float scale,
            CallbackInfo ci
    ) {
        // AtomicPoseFrames is read only from HumanoidRenderState, so other render states get no
        // extra rotation.
        if (!(state instanceof HumanoidRenderState humanoid)) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        int entityId = AtomicPoseFrames.entityId(humanoid);
        Entity entity = level.getEntity(entityId);
        // If the entity has left the level or is not living, vanilla's rotations stand alone.
        if (!(entity instanceof LivingEntity living)) {
            return;
        }
        // The partial tick comes from the state, so the added rotations interpolate with the frame
        // being drawn.
        float pt = AtomicPoseFrames.partial(humanoid);
        BlockDominionPose.applyBodyRotations(living, poseStack, pt);
    }
}
