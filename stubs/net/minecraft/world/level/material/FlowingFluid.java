/*
 * Stand-in for Minecraft's FlowingFluid (cannot be had here): a fluid that spreads; WATER is
 * the one that flows here (a water block's level is 0 for a source, 1 to 7 as it flows away). Every
 * fifth tick the server level flows each water block one step: down into a block it may pass into
 * (canMaybePassThrough), else, standing on ground, to the four sides one amount less (canPassThrough),
 * never over as much water; spreadTo places it. Flowing water does not recede.
 */
package net.minecraft.world.level.material;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class FlowingFluid extends Fluid {
    public static final Property<Integer> LEVEL = new Property<>("level", List.of(0, 1, 2, 3, 4, 5, 6, 7));
    public static final FlowingFluid WATER = new FlowingFluid() {};

    /** One step of the fluid at the position. */
    public void flow(ServerLevel level, BlockPos pos, FluidState fluid) {
        BlockState state = level.getBlockState(pos);
        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        if (belowState.getFluidState().getAmount() < 7
                && canMaybePassThrough(level, pos, state, Direction.DOWN, below, belowState, belowState.getFluidState())) {
            spreadTo(level, below, belowState, Direction.DOWN, FluidState.ofAmount(7));
            return;
        }
        if (fluid.getAmount() <= 1 || belowState.canBeReplaced()) return;   // spreads only over ground
        FluidState next = FluidState.ofAmount(fluid.getAmount() - 1);
        for (Direction side : List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST)) {
            BlockPos to = pos.relative(side);
            BlockState toState = level.getBlockState(to);
            if (toState.getFluidState().getAmount() < next.getAmount()
                    && canPassThrough(level, this, pos, state, side, to, toState, toState.getFluidState())) {
                spreadTo(level, to, toState, side, next);
            }
        }
    }

    protected boolean canPassThrough(BlockGetter level, Fluid fluid, BlockPos from, BlockState fromState, Direction direction, BlockPos to, BlockState toState, FluidState toFluid) {
        return toState.canBeReplaced();
    }
    protected boolean canMaybePassThrough(BlockGetter level, BlockPos from, BlockState fromState, Direction direction, BlockPos to, BlockState toState, FluidState toFluid) {
        return toState.canBeReplaced();
    }
    protected void spreadTo(LevelAccessor level, BlockPos to, BlockState toState, Direction direction, FluidState fluid) {
        level.setBlock(to, fluid.createLegacyBlock(), 3);
    }
}
