/*
 * Replaces the whole HUD with cinematic overlays while any of the five cinematics is active.
 */
package net.synenor.mixin;

import net.synenor.client.AtomicCinematic;
import net.synenor.client.CustomImpactFrameOverlay;
import net.synenor.client.FugaCinematic;
import net.synenor.client.PurpleCinematic;
import net.synenor.client.SilentGateCinematic;
import net.synenor.client.SwordRainCinematic;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Hud.class, remap = false, priority = 500)
public abstract class AtomicGuiMixin {
	/**
	 * While any cinematic is active, draw the cinematic overlays and cancel the rest of the HUD
	 * extraction.
	 */
	@Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
	private void synenor$atomicHideHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
		// Injecting at the head and cancelling means none of vanilla's HUD elements are extracted
		// for that frame. Outside cinematics the method returns without touching anything and
		// vanilla runs normally.
		if (AtomicCinematic.active() || FugaCinematic.active() || SilentGateCinematic.active() || SwordRainCinematic.active() || PurpleCinematic.active()) {
			// Every overlay call is made whichever cinematic triggered the branch, starting with
			// the impact-frame overlay.
			CustomImpactFrameOverlay.render(graphics, deltaTracker);
			AtomicCinematic.render(graphics, deltaTracker);
			FugaCinematic.render(graphics, deltaTracker);
			SilentGateCinematic.render(graphics, deltaTracker);
			SwordRainCinematic.render(graphics, deltaTracker);
			ci.cancel();
		}
	}
}
