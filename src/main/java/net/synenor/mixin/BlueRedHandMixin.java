/*
 * Makes the first-person main hand render bare while BlueRedHand.bareHand holds for the local
 * player. Two hooks on submitArmWithItem work together. The argument swap turns the held wand into
 * an empty stack, so vanilla draws an arm instead of the item. The injection after the first
 * pushPose moves that arm through BlueRedHand.firstPerson before vanilla draws it. Both hooks bail
 * out for an invisible player, and the shadowed renderPlayerArm lets the mixin draw an extra
 * offhand arm with vanilla's own arm renderer.
 */
package net.synenor.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.synenor.client.BlueRedHand;
import net.synenor.item.SyneNorItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blue/Red free hand: in first person the held wand is not rendered, the bare hand is.
 *
 * <p>Main hand, two spots:<ul>
 * <li>{@code @ModifyVariable} on the {@code stack} argument: the held wand renders as an
 *     empty hand;</li>
 * <li>{@code @Inject} after the first {@code poseStack.pushPose()}: reposition the hand
 *     pose and, when the offhand is empty and clasped, draw the opposite arm.</li>
 * </ul></p>
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class BlueRedHandMixin {

    /**
     * The empty body is only a placeholder; Mixin binds calls to vanilla's renderPlayerArm.
     */
    @Shadow
    private void renderPlayerArm(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords,
            float equipProgress, float swingProgress, HumanoidArm arm, PlayerRenderState state) {
    }

    /** The held wand in the main hand renders as an empty hand. */
    @ModifyVariable(method = "submitArmWithItem", at = @At("HEAD"), argsOnly = true)
    private ItemStack synenor$hideWandForBareHand(ItemStack stack) {
        LocalPlayer local = Minecraft.getInstance().player;
        if (local == null || local.isInvisible() || stack.isEmpty()) return stack;
        // The identity comparison with getMainHandItem limits the swap to the main-hand stack
        // instance, so a wand in the offhand still renders.
        if (stack.getItem() instanceof SyneNorItem && stack == local.getMainHandItem()
                && BlueRedHand.bareHand(local)) {
            return ItemStack.EMPTY;
        }
        return stack;
    }

    /** After the pose push for the main hand: draw the clasped offhand arm if needed and
     *  reposition the main hand pose. */
    @Inject(method = "submitArmWithItem",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V",
                    shift = At.Shift.AFTER,
                    ordinal = 0))
    private void synenor$bareHandPose(PlayerRenderState pState, FirstPersonHandsAndItemsRenderState state, float partialTick, float pitch, InteractionHand interactionHand, float attackStrength, ItemStack itemStack, float equipProgress, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int lightCoords, CallbackInfo ci) {
        LocalPlayer playerEntity = Minecraft.getInstance().player;
        // Offhand calls return at once; only the main-hand pass is repositioned or adds the
        // clasped arm.
        if (interactionHand != InteractionHand.MAIN_HAND || playerEntity == null
                || playerEntity.isInvisible() || !BlueRedHand.bareHand(playerEntity)) return;
        // An empty, clasped offhand gets its own arm drawn.
        if (playerEntity.getOffhandItem().isEmpty() && BlueRedHand.hasOffhandClasp(playerEntity, partialTick)) {
            // The offhand arm gets its own push and pop, so its transform does not leak into the
            // main-hand pose adjusted below.
            poseStack.pushPose();
            BlueRedHand.firstPersonOffhand(poseStack, playerEntity, partialTick);
            // Zero equip and swing progress draw the clasped arm still, on the side opposite the
            // player's main arm.
            this.renderPlayerArm(poseStack, submitNodeCollector, lightCoords,
                    0.0F, 0.0F,
                    playerEntity.getMainArm().getOpposite(), pState);
            poseStack.popPose();
        }
        // This runs inside vanilla's pushed pose, so the change applies to the main hand about to
        // be drawn and is undone by vanilla's matching pop.
        BlueRedHand.firstPerson(poseStack, playerEntity, partialTick);
    }
}
