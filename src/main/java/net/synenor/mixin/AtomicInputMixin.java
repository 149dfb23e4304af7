/*
 * Empties the keyboard movement input while any cinematic locks movement.
 */
package net.synenor.mixin;

import net.synenor.client.AtomicCinematic;
import net.synenor.client.FugaCinematic;
import net.synenor.client.PurpleCinematic;
import net.synenor.client.SilentGateCinematic;
import net.synenor.client.SwordRainCinematic;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyboardInput.class, remap = false)
public abstract class AtomicInputMixin extends ClientInput {
	/**
	 * Running at the tail of tick overwrites what vanilla just read from the keys. Pressed keys
	 * and the analog move vector both read as idle for the rest of that tick, so jump, sneak and
	 * sprint are cleared along with walking.
	 */
	@Inject(method = "tick", at = @At("TAIL"))
	private void synenor$atomicInput(CallbackInfo ci) {
		if (AtomicCinematic.movementLocked() || FugaCinematic.movementLocked() || SilentGateCinematic.movementLocked() || SwordRainCinematic.movementLocked() || PurpleCinematic.movementLocked()) {
			this.keyPresses = Input.EMPTY;
			this.moveVector = Vec2.ZERO;
		}
	}
}
