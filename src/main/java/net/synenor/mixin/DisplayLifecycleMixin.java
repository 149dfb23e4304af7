/*
 * Before each tick of a Display entity, block displays are handed to
 * SpatialDisplacementManager.tickManagedDisplay, so its per-tick handling runs before vanilla's
 * tick body; other display kinds are untouched.
 */
package net.synenor.mixin;

import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Display.class)
public abstract class DisplayLifecycleMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void synenor$reattachDisplacedDisplay(CallbackInfo ci) {
        if ((Object) this instanceof Display.BlockDisplay display) {
            SpatialDisplacementManager.tickManagedDisplay(display);
        }
    }
}
