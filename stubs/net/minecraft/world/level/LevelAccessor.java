/* Stand-in for Minecraft's LevelAccessor (cannot be had here): a level that blocks can be read from and written to. */
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
    boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags);
}
