/* Stand-in for Minecraft's BlockTintSource (cannot be had here): the colour (0xRRGGBB) a tinted face of a block state is multiplied by. */
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state);
}
