/*
 * Freezes the local player in place, and optionally its view, while a cinematic holds the lock.
 * Other entities are unaffected because both hooks test for LocalPlayer first.
 */
package net.synenor.mixin;

import net.synenor.client.AtomicCinematic;
import net.synenor.client.FugaCinematic;
import net.synenor.client.PurpleCinematic;
import net.synenor.client.SilentGateCinematic;
import net.synenor.client.SwordRainCinematic;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Entity.class, remap = false)
public abstract class AtomicLocalMovementMixin {
	/**
	 * Cancelling move at the head skips collision and position updates for that call.
	 */
	@Inject(method = "move", at = @At("HEAD"), cancellable = true)
	private void synenor$atomicStill(MoverType moverType, Vec3 movement, CallbackInfo ci) {
		if ((Object) this instanceof LocalPlayer player
				&& (AtomicCinematic.movementLocked() || FugaCinematic.movementLocked() || SilentGateCinematic.movementLocked() || SwordRainCinematic.movementLocked() || PurpleCinematic.movementLocked())) {
			// Stopping elytra flight and zeroing velocity keep motion from building up while
			// frozen, so it is not released when the lock ends. Resetting fallDistance keeps a
			// fall begun before the lock from counting once movement resumes.
			if (player.isFallFlying()) player.stopFallFlying();
			player.setDeltaMovement(Vec3.ZERO);
			player.fallDistance = 0.0;
			ci.cancel();
		}
	}

	/**
	 * Cancels turning of the local player while the Fuga, Silent Gate or Sword Rain cinematic
	 * locks rotation.
	 */
	@Inject(method = "turn", at = @At("HEAD"), cancellable = true)
	private void synenor$fugaFacing(double horizontalTurn, double verticalTurn, CallbackInfo ci) {
		if ((Object) this instanceof LocalPlayer && (FugaCinematic.rotationLocked() || SilentGateCinematic.rotationLocked() || SwordRainCinematic.rotationLocked())) ci.cancel();
	}
}
