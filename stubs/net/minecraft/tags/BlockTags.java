/* Stand-in for Minecraft's BlockTags (cannot be had here): the block tags SyneNor names; a block's tags are given where the block is made. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> CROPS = tag("crops");
    public static final TagKey<Block> FLOWERS = tag("flowers");
    public static final TagKey<Block> LEAVES = tag("leaves");
    public static final TagKey<Block> LOGS = tag("logs");
    public static final TagKey<Block> SAPLINGS = tag("saplings");

    private static TagKey<Block> tag(String name) { return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)); }
}
