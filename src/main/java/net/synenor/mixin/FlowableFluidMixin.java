/*
 * Keeps fluids out of block positions that SpatialDisplacementManager marks as displaced in the
 * same dimension. Three FlowingFluid methods are cut off at HEAD: the two pass-through tests
 * answer false, and spreadTo returns without placing fluid. Both the planning of a flow and its
 * placement are therefore blocked for a displaced target.
 */
package net.synenor.mixin;

import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FlowingFluid.class, remap = false)
public abstract class FlowableFluidMixin {
    /**
     * Only a ServerLevel gives a dimension key to look up, so on any other BlockGetter the
     * position counts as unprotected and vanilla decides.
     */
    private static boolean protectedPosition(BlockGetter world, BlockPos pos) {
        return world instanceof ServerLevel level && SpatialDisplacementManager.isPositionDisplaced(level.dimension(), pos);
    }

    @Inject(method = "canPassThrough", at = @At("HEAD"), cancellable = true)
    private void synenor$flow(BlockGetter level, Fluid fluid, BlockPos from, BlockState fromState, Direction direction, BlockPos to, BlockState toState, FluidState toFluid, CallbackInfoReturnable<Boolean> cir) {
        // Only the destination position is tested; the source position is not checked.
        if (protectedPosition(level, to)) cir.setReturnValue(false);
    }

    @Inject(method = "canMaybePassThrough", at = @At("HEAD"), cancellable = true)
    private void synenor$down(BlockGetter level, BlockPos from, BlockState fromState, Direction down, BlockPos to, BlockState toState, FluidState toFluid, CallbackInfoReturnable<Boolean> cir) {
        // The downward test uses the same destination-only rule as canPassThrough.
        if (protectedPosition(level, to)) cir.setReturnValue(false);
    }

    @Inject(method = "spreadTo", at = @At("HEAD"), cancellable = true)
    private void synenor$destination(LevelAccessor level, BlockPos to, BlockState toState, Direction direction, FluidState fluid, CallbackInfo ci) {
        // spreadTo takes a LevelAccessor, which goes through the same helper, so a spread that
        // reaches this method without the checks above is still stopped.
        if (protectedPosition(level, to)) ci.cancel();
    }
}
