/*
 * Turns a key press into a stop request for the running cinematics.
 */
package net.synenor.mixin;

import net.synenor.client.AtomicCinematic;
import net.synenor.client.FugaCinematic;
import net.synenor.client.SilentGateCinematic;
import net.synenor.client.SwordRainCinematic;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the player skip the running cinematic with a key press (Escape, press action) while
 * no screen is open; the key press is consumed only in that case.
 */
@Mixin(value = KeyboardHandler.class, remap = false)
public abstract class AtomicKeyboardMixin {
	@Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
	private void synenor$skipAtomic(long window, int action, KeyEvent input, CallbackInfo ci) {
		var minecraft = Minecraft.getInstance();
		// Every condition must hold before anything is skipped: the event must come from the
		// game's own window, be a press of that key, and find one of four cinematics active.
		// Otherwise the method returns and vanilla handles the key.
		if (window != minecraft.getWindow().handle()
				|| input.key() != GLFW.GLFW_KEY_ESCAPE
				|| action != GLFW.GLFW_PRESS
				|| minecraft.gui.screen() != null
				|| !(AtomicCinematic.active() || FugaCinematic.active() || SilentGateCinematic.active() || SwordRainCinematic.active())) return;
		// All four cinematics are told to stop, not only the active one. Cancelling afterwards
		// keeps vanilla from also acting on the same press.
		AtomicCinematic.skip();
		FugaCinematic.skip();
		SilentGateCinematic.escape();
		SwordRainCinematic.escape();
		ci.cancel();
	}
}
