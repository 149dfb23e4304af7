/*
 * Lets the client cinematics take over the camera and field of view. After vanilla has aligned the
 * camera with its entity, the current position and rotation are offered to each cinematic in a
 * fixed priority order, and the first non-null pose replaces them. Separately, the FOV that
 * vanilla computed passes through every cinematic's multiplier and adjustment in turn. The final
 * value is handed to FugaCinematic.recordFov.
 */
package net.synenor.mixin;

import net.synenor.client.AtomicCinematic;
import net.synenor.client.BlockDominionRenderer;
import net.synenor.client.FugaCinematic;
import net.synenor.client.SyneNorCinematicEngine;
import net.synenor.client.PurpleCinematic;
import net.synenor.client.SilentGateCinematic;
import net.synenor.client.SwordRainCinematic;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Camera.class, remap = false)
public abstract class AtomicCameraMixin {
	/**
	 * Written by the camera override; vanilla uses this flag to treat the view as third-person.
	 */
	@Shadow
	private boolean detached;

	@Shadow
	public abstract Vec3 position();

	@Shadow
	public abstract float yRot();

	@Shadow
	public abstract float xRot();

	@Shadow
	public abstract Entity entity();

	@Shadow
	protected abstract void setPosition(Vec3 position);

	@Shadow
	protected abstract void setRotation(float yRot, float xRot);

	/**
	 * Cinematic camera override: the first cinematic that returns a pose places the camera.
	 *
	 * The camera counts as detached when Fuga shows the caster, in third person, or when the pose
	 * is more than one block away from the player's eyes.
	 */
	@Inject(method = "update", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;alignWithEntity(F)V", shift = At.Shift.AFTER))
	private void synenor$atomicCamera(DeltaTracker deltaTracker, CallbackInfo ci) {
		// The same partial tick is passed to every cinematic and to the detach check, so all of
		// them use one frame time.
		var partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
		var pose = AtomicCinematic.camera(partialTick, position(), yRot(), xRot());
		if (pose == null) pose = FugaCinematic.camera(partialTick, position(), yRot(), xRot());
		if (pose == null) pose = SilentGateCinematic.camera(partialTick, position(), yRot(), xRot());
		if (pose == null) pose = SwordRainCinematic.camera(partialTick, position(), yRot(), xRot());
		if (pose == null) pose = PurpleCinematic.camera(partialTick, position(), yRot(), xRot());
		// Without an entity there are no eyes to measure against, so the override is skipped and
		// vanilla's placement stands.
		if (pose != null && entity() != null) {
			boolean fugaCaster = FugaCinematic.showCaster(partialTick);
			detached = fugaCaster || !Minecraft.getInstance().options.getCameraType().isFirstPerson()
					|| pose.position().distanceToSqr(entity().getEyePosition(partialTick)) > 1.0D;
			setPosition(pose.position());
			setRotation(pose.yaw(), pose.pitch());
		}
	}

	/**
	 * Scales the FOV by the cinematic multipliers, passes it through each cinematic's FOV
	 * adjustment and records the result in FugaCinematic via recordFov().
	 */
	@Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
	private void synenor$dynamicFov(float partialTicks, CallbackInfoReturnable<Float> cir) {
		// Multipliers are applied first and the cinematic adjustments after, each receiving the
		// previous result, so reordering these steps changes the final FOV.
		float fov = (float) (cir.getReturnValue() * SyneNorCinematicEngine.getFovMultiplier(partialTicks) * BlockDominionRenderer.fovMultiplier(partialTicks));
		fov = (float) AtomicCinematic.fov(fov, partialTicks);
		fov = (float) FugaCinematic.fov(fov, partialTicks);
		fov = (float) PurpleCinematic.fov(fov, partialTicks);
		fov = (float) SwordRainCinematic.fov(fov, partialTicks);
		FugaCinematic.recordFov(fov);
		// The return value is replaced only when the chain changed it; when every step leaves it
		// untouched, vanilla's value is kept as is.
		if (fov != cir.getReturnValue()) cir.setReturnValue(fov);
	}
}
