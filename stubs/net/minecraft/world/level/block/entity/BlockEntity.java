/* Stand-in for Minecraft's BlockEntity (cannot be had here): the extra data a block keeps, saved as a tag with its block's name. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    private CompoundTag data = new CompoundTag();
    private boolean removed, changed;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public BlockPos getBlockPos() { return pos; }
    public BlockState getBlockState() { return state; }
    public CompoundTag saveWithFullMetadata(HolderLookup.Provider lookup) {
        CompoundTag tag = data.copy();
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }
    /** Takes the saved data back from a tag-backed input. */
    public void loadWithComponents(ValueInput input) {
        if (input instanceof net.minecraft.world.level.storage.TagValueInput t) {
            data = t.tag().copy();
            for (String k : new String[] {"x", "y", "z"}) data.remove(k);
        }
        changed = true;
    }
    public void setChanged() { changed = true; }
    public void clearRemoved() { removed = false; }
}
