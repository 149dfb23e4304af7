/*
 * At the end of PlayerModel.setupAnim, writes the locked cast pose back onto the model parts, so
 * it overrides whatever setupAnim set earlier. Entities whose vanilla pose is suppressed are
 * skipped and keep their pose as it is.
 */
package net.synenor.mixin;

import net.synenor.api.client.SyneNorClientApi;
import net.synenor.client.AtomicPoseFrames;
import net.synenor.client.CastPoseLock;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Restores the locked cast pose at the end of the player model setup, unless the vanilla
 * pose is suppressed for this entity.
 */
@Mixin(value = PlayerModel.class, priority = 2000, remap = false)
public abstract class CastPoseLastMixin {

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void synenor$castPoseLast(AvatarRenderState pState, CallbackInfo ci) {
        PlayerModel m = (PlayerModel) (Object) this;
        // The entity id comes from AtomicPoseFrames, because the render state passed in holds no
        // entity object.
        if (SyneNorClientApi.shouldSuppressVanillaPoseById(AtomicPoseFrames.entityId(pState))) {
            return;
        }
        // Six parts are passed in the order right arm, left arm, body, head, right leg, left leg,
        // which must match restore's parameter order.
        if (!CastPoseLock.restore(m.rightArm, m.leftArm, m.body, m.head, m.rightLeg, m.leftLeg)) {
            return;
        }
    }
}
