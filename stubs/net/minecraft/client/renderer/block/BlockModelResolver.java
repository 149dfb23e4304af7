/* Stand-in for Minecraft's BlockModelResolver (cannot be had here): sets up a block model render state from a block state's model and the block's tint colours. */
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {
    private final ModelManager modelManager;
    private final BlockColors blockColors;
    private final RandomSource random = RandomSource.createThreadLocalInstance(42L);

    public BlockModelResolver(ModelManager modelManager, BlockColors blockColors) {
        this.modelManager = modelManager;
        this.blockColors = blockColors;
    }

    /** Replaces what the render state held with the model of this block state; the same state always gives the same parts. */
    public void update(BlockModelRenderState renderState, BlockState blockState, BlockDisplayContext displayContext) {
        renderState.clear();
        List<BlockStateModelPart> parts = new ArrayList<>();
        random.setSeed(42L);
        modelManager.getBlockStateModelSet().get(blockState).collectParts(random, parts);
        for (BlockStateModelPart part : parts) {
            for (Direction side : Direction.values()) for (BakedQuad quad : part.getQuads(side)) renderState.add(quad, tint(blockState, quad));
            for (BakedQuad quad : part.getQuads(null)) renderState.add(quad, tint(blockState, quad));
        }
    }

    /** 0xRRGGBB; white for an untinted quad. */
    private int tint(BlockState blockState, BakedQuad quad) {
        int index = quad.materialInfo().tintIndex();
        BlockTintSource source = index < 0 ? null : blockColors.getTintSource(blockState, index);
        return source == null ? 0xFFFFFF : source.color(blockState);
    }
}
