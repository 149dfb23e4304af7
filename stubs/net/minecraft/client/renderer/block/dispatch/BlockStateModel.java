/* Stand-in for Minecraft's BlockStateModel (cannot be had here): the baked model of a block state, as the parts it is made of (a random source picks among variants). */
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.util.RandomSource;

@FunctionalInterface
public interface BlockStateModel {
    /** Adds this model's parts to the list. */
    void collectParts(RandomSource random, List<BlockStateModelPart> output);
}
