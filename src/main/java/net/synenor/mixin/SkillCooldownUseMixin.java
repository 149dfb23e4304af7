/*
 * Checks the wand's current skill mode against the client cooldown tracker before
 * MultiPlayerGameMode.useItem does anything else.
 */
package net.synenor.mixin;

import net.synenor.client.SkillCooldownClient;
import net.synenor.item.SyneNorItem;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Client side: using the wand fails immediately while its current skill is on cooldown. */
@Mixin(MultiPlayerGameMode.class)
public abstract class SkillCooldownUseMixin {
    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void synenor$skillCooldown(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        ItemStack item = player.getItemInHand(hand);
        // The stack is read from the hand being used, so a wand in either hand is checked; other
        // items pass straight to vanilla.
        if (item.getItem() instanceof SyneNorItem
                && !SkillCooldownClient.canUse(SyneNorItem.getSkillMode(item))) {
            // A FAIL returned from HEAD ends useItem before its vanilla body runs for this use.
            cir.setReturnValue(InteractionResult.FAIL);
        }
    }
}
