/*
 * Stand-in for Minecraft's FlowingFluid (cannot be had here): a fluid that spreads. The
 * stand-in world does not simulate flowing fluids, so nothing calls these; they are the methods
 * the mod's FlowableFluidMixin targets: whether the fluid may pass into a block, and the spread.
 */
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FlowingFluid extends Fluid {
    protected boolean canPassThrough(BlockGetter level, Fluid fluid, BlockPos from, BlockState fromState, Direction direction, BlockPos to, BlockState toState, FluidState toFluid) {
        return toState.canBeReplaced();
    }
    protected boolean canMaybePassThrough(BlockGetter level, BlockPos from, BlockState fromState, Direction direction, BlockPos to, BlockState toState, FluidState toFluid) {
        return toState.canBeReplaced();
    }
    protected void spreadTo(LevelAccessor level, BlockPos to, BlockState toState, Direction direction, FluidState fluid) {}
}
