/*
 * Scales each computed sound volume by the cinematic engine's environment gain after vanilla's
 * calculateVolume returns, except for the PLAYERS and MASTER sources.
 */
package net.synenor.mixin;

import net.synenor.client.SyneNorCinematicEngine;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SoundEngine.class, remap = false)
public abstract class SoundSystemMixin {
    @Inject(method = "calculateVolume(Lnet/minecraft/client/resources/sounds/SoundInstance;)F",
            at = @At("RETURN"),
            cancellable = true)
    private void synenor$applyVacuumSilence(SoundInstance sound, CallbackInfoReturnable<Float> cir) {
        float gain = SyneNorCinematicEngine.getEnvironmentGain();
        // A gain of 0.999 or more counts as full volume, and vanilla's result is left untouched.
        if (gain >= 0.999F) return;

        var category = sound.getSource();
        // PLAYERS and MASTER sounds keep their vanilla volume even while the gain is lowered.
        if (category == SoundSource.PLAYERS
                || category == SoundSource.MASTER) return;

        // The vanilla result is multiplied by the gain; for example, a volume of 0.8 with a gain
        // of 0.25 becomes 0.2.
        cir.setReturnValue(cir.getReturnValue() * gain);
    }
}
