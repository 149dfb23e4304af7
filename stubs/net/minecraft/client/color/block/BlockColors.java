/* Stand-in for Minecraft's BlockColors (cannot be had here): the tint sources of tinted blocks, by tint index; here the grass block's top (a fixed plains green, there are no biomes). */
package net.minecraft.client.color.block;

import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = Map.of(Blocks.GRASS_BLOCK, List.of(state -> 0x91BD59));

    public BlockColors() {}

    /** The source for that tint index of the block, or null when the block has none there. */
    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        List<BlockTintSource> list = sources.get(state.getBlock());
        return list == null || tintIndex < 0 || tintIndex >= list.size() ? null : list.get(tintIndex);
    }
}
