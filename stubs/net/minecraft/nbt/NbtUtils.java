/* Stand-in for Minecraft's NbtUtils (cannot be had here): writes a block state as its block's name and property values, and reads it back. */
package net.minecraft.nbt;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {}

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag props = state.writeProperties();
        if (!props.isEmpty()) tag.put("Properties", props);
        return tag;
    }

    /** The state named by the tag, or air when the block is unknown. */
    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        Block block = blocks.getValue(Identifier.parse(tag.getStringOr("Name", "minecraft:air")));
        if (block == null) return Blocks.AIR.defaultBlockState();
        return block.defaultBlockState().readProperties(tag.getCompoundOrEmpty("Properties"));
    }
}
