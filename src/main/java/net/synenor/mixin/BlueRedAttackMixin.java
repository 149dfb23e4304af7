/*
 * Redirects the client's attack button. Blue/Red eligibility is checked before Block Dominion, and
 * either one stops vanilla attacking and mining.
 */
package net.synenor.mixin;

import net.synenor.client.BlockDominionInput;
import net.synenor.client.BlueRedInput;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reassigns the attack button while the Blue/Red stance or Block Dominion is eligible.
 *
 * <p>{@code startAttack} (one impulse per click) is cancelled; for Block Dominion the
 * click is forwarded to {@link BlockDominionInput#onStartAttack}. {@code continueAttack}
 * (called while the button is held) records the held state in
 * {@code BlueRedInput.attackHeld} and is cancelled, so no block breaking happens.</p>
 */
@Mixin(Minecraft.class)
public abstract class BlueRedAttackMixin {

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void synenor$blueInsteadOfAttack(CallbackInfoReturnable<Boolean> cir) {
        Minecraft mc = (Minecraft) (Object) this;
        // Blue/Red is tested first, so when both are eligible the click is swallowed without
        // reaching BlockDominionInput.onStartAttack.
        if (BlueRedInput.eligible(mc.player)) {
            // A false return tells the caller no attack happened.
            cir.setReturnValue(false);
        } else if (BlockDominionInput.eligible(mc.player)) {
            BlockDominionInput.onStartAttack(mc);
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void synenor$blueInsteadOfMining(boolean leftClick, CallbackInfo ci) {
        // The held flag is written before the eligibility test, so BlueRedInput.attackHeld follows
        // the button on every call, even when vanilla mining goes on.
        BlueRedInput.attackHeld = leftClick;
        Minecraft mc = (Minecraft) (Object) this;
        if (BlueRedInput.eligible(mc.player) || BlockDominionInput.eligible(mc.player)) {
            ci.cancel();
        }
    }

}
