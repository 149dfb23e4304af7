/*
 * Cancels or short-circuits four Player behaviours at method HEAD while Block Dominion state holds
 * for that player. Each hook branches on side. A ServerPlayer is checked through
 * BlockDominionManager's server queries, and any other Player through its client queries keyed by
 * entity id, so the same injected code serves both logical sides. Food exhaustion is the exception
 * and is checked on the server only. The mixin keeps no state of its own; every decision is read
 * from BlockDominionManager at call time.
 */
package net.synenor.mixin;

import net.synenor.skill.BlockDominionManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Player tweaks for Block Dominion:
 * <ul>
 *   <li>No food exhaustion on the server while wing flying.</li>
 *   <li>No sneak-edge clamp while perched on a pillar.</li>
 *   <li>Elytra flight is suppressed while Block Dominion asks for it.</li>
 *   <li>No swimming state while wing flying.</li>
 * </ul>
 */
@Mixin(Player.class)
public abstract class BlockDominionFlightExhaustionMixin {

    @Inject(method = "causeFoodExhaustion", at = @At("HEAD"), cancellable = true)
    private void synenor$blockDominionNoFlightExhaustion(float exhaustion, CallbackInfo ci) {
        // Only server players are checked here; on the client the hook returns at once and vanilla
        // exhaustion runs unchanged.
        if (!((Object) this instanceof ServerPlayer p)) {
            return;
        }
        if (BlockDominionManager.isWingFlying(p)) {
            // Cancelling at HEAD means the exhaustion amount is never added while wing flying,
            // whatever its size.
            ci.cancel();
        }
    }

    @Inject(method = "maybeBackOffFromEdge", at = @At("HEAD"), cancellable = true)
    private void synenor$allowPillarSneaking(Vec3 movement, MoverType moverType, CallbackInfoReturnable<Vec3> cir) {
        boolean pillar;
        if ((Object) this instanceof ServerPlayer sp) {
            // The server asks with the player object, while the client branch passes only the
            // entity id to the client-side lookup.
            pillar = BlockDominionManager.isPerchedOnPillar(sp);
        } else if ((Object) this instanceof Player lp) {
            pillar = BlockDominionManager.isClientPerchedOnPillar(lp.getId());
        } else {
            return;
        }
        if (pillar) {
            // Returning the original movement vector from HEAD skips vanilla's edge back-off, so a
            // sneaking player perched on a pillar can move past its edge instead of being held
            // back.
            cir.setReturnValue(movement);
        }
    }

    // Elytra: never take over while Block Dominion suppresses it.
    @Inject(method = "tryToStartFallFlying", at = @At("HEAD"), cancellable = true)
    private void synenor$suppressTryElytra(CallbackInfoReturnable<Boolean> cir) {
        boolean suppress;
        if ((Object) this instanceof ServerPlayer sp) {
            suppress = BlockDominionManager.shouldSuppressElytraServer(sp);
        } else if ((Object) this instanceof Player lp) {
            suppress = BlockDominionManager.isClientElytraSuppressed(lp.getId());
        } else {
            return;
        }
        if (suppress) {
            // Reporting false makes the elytra start attempt fail, so gliding does not begin.
            cir.setReturnValue(false);
        }
    }

    /**
     * startFallFlying is guarded as well, so a call that reaches it without going through
     * tryToStartFallFlying is also stopped under the same server or client condition.
     */
    @Inject(method = "startFallFlying", at = @At("HEAD"), cancellable = true)
    private void synenor$suppressStartElytra(CallbackInfo ci) {
        boolean suppress;
        if ((Object) this instanceof ServerPlayer sp) {
            suppress = BlockDominionManager.shouldSuppressElytraServer(sp);
        } else if ((Object) this instanceof Player lp) {
            suppress = BlockDominionManager.isClientElytraSuppressed(lp.getId());
        } else {
            return;
        }
        if (suppress) {
            ci.cancel();
        }
    }

    // While wing flying, keep the player out of the swimming state and skip the vanilla update.
    @Inject(method = "updateSwimming", at = @At("HEAD"), cancellable = true)
    private void synenor$suppressWingSwimming(CallbackInfo ci) {
        boolean wingFlying;
        if ((Object) this instanceof ServerPlayer sp) {
            wingFlying = BlockDominionManager.isWingFlying(sp);
        } else if ((Object) this instanceof Player lp) {
            wingFlying = BlockDominionManager.isClientWingFlying(lp.getId());
        } else {
            return;
        }
        if (wingFlying) {
            ((Player) (Object) this).setSwimming(false);
            ci.cancel();
        }
    }
}
