/*
 * All five conditions must hold at once: the event comes from the game's own window, the key code
 * is Escape's, the action is a press rather than a repeat or release, no screen is open, and the purple
 * cinematic is active. Otherwise vanilla handles the key as usual.
 */
package net.synenor.mixin;

import net.synenor.client.PurpleCinematic;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the running purple cinematic when Escape is pressed in the game window
 * while no screen is open; the key press is consumed.
 */
@Mixin(KeyboardHandler.class)
public abstract class PurpleSkipMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void synenor$skipPurple(long windowHandle, int action, KeyEvent input, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (windowHandle == client.getWindow().handle()
                && input.key() == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE
                && action == org.lwjgl.glfw.GLFW.GLFW_PRESS
                && client.gui.screen() == null
                && PurpleCinematic.active()) {
            PurpleCinematic.skip();
            // Cancelling at HEAD keeps this press from reaching vanilla's key handling.
            ci.cancel();
        }
    }
}
