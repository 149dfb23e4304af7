/*
 * Hands each humanoid entity, its render state and the partial tick to AtomicPoseFrames right
 * after vanilla fills that state.
 */
package net.synenor.mixin;

import net.synenor.client.AtomicPoseFrames;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HumanoidMobRenderer.class, remap = false)
public abstract class AtomicPoseCaptureMixin {
	/**
	 * Capture the entity's cast pose data into the humanoid render state once it has been extracted.
	 */
	@Inject(method = "extractHumanoidRenderState", at = @At("TAIL"))
	private static void synenor$extractAtomicPose(LivingEntity entity, HumanoidRenderState state, float partial, ItemModelResolver itemModelResolver, CallbackInfo ci) {
		// Running at the tail means vanilla's fields are already set when the capture runs.
		// AtomicPoseMixin and AtomicFacingMixin later look pose data up by this same state.
		AtomicPoseFrames.capture(entity, state, partial);
	}
}
