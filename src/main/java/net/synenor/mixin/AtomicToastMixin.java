/*
 * Keeps toasts off screen during cinematics by cancelling their render-state extraction.
 */
package net.synenor.mixin;

import net.synenor.client.AtomicCinematic;
import net.synenor.client.FugaCinematic;
import net.synenor.client.SilentGateCinematic;
import net.synenor.client.SwordRainCinematic;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ToastManager.class, remap = false)
public abstract class AtomicToastMixin {
	/**
	 * Skip toast rendering while the Atomic, Fuga, Silent Gate or Sword Rain cinematic is active.
	 */
	@Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
	private void synenor$atomicDeferToasts(CallbackInfo ci) {
		// Cancelling at the head extracts no toasts for that frame; when none of these cinematics
		// is active the method falls through and vanilla proceeds.
		if (AtomicCinematic.active() || FugaCinematic.active() || SilentGateCinematic.active() || SwordRainCinematic.active()) ci.cancel();
	}
}
