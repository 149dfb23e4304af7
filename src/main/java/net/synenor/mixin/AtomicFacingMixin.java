/*
 * Turns a casting humanoid's whole body toward the yaw saved in its cast frame, using pose data
 * looked up from the render state that AtomicPoseCaptureMixin filled.
 */
package net.synenor.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.synenor.client.AtomicPoseFrames;
import net.synenor.client.AtomicRenderer;
import net.synenor.client.BlockDominionPose;
import net.synenor.skill.AtomicSequence;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LivingEntityRenderer.class, remap = false)
public abstract class AtomicFacingMixin {
	/**
	 * Turn the whole body from its render yaw toward the yaw stored in the cast frame, weighted by
	 * the facing phase of the sequence.
	 */
	@Inject(method = "setupRotations", at = @At("TAIL"))
	private void synenor$face(
			LivingEntityRenderState state,
			PoseStack poseStack,
			float bodyRot,
			float entityScale,
			CallbackInfo ci
	) {
		if (!(state instanceof HumanoidRenderState humanoidState)) return;
		var pose = AtomicPoseFrames.get(humanoidState);
		if (pose == null || pose.frame() == null) return;
		if (BlockDominionPose.shouldOverrideCutscenePose(pose.entityId())) return;
		AtomicRenderer.Frame frame = pose.frame();
		// For a standing entity, vanilla's setupRotations has already rotated by 180 minus
		// bodyRot. Adding bodyRot minus the frame yaw at a facing value of 1 therefore leaves 180
		// minus the frame yaw, as if the body yaw were the frame's. wrapDegrees picks the shorter
		// turn: bodyRot 170 and yaw -170 give 340, which wraps to -20.
		poseStack.rotate(Axis.YP.rotationDegrees(Mth.wrapDegrees(bodyRot - frame.yaw()) * AtomicSequence.facing(frame.age())));
	}
}
