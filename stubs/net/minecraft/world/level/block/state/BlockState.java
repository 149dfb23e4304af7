/* Stand-in for Minecraft's BlockState (cannot be had here): one state of a block (its property values), with the queries SyneNor makes. */
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) { return block.isTagged(tag); }
    public boolean isAir() { return block.kind() == Block.Kind.AIR; }
    public boolean hasBlockEntity() { return block.hasBlockEntity(); }
    /** A fluid block's fluid: of the amount its level gives (water), else a source; none for other blocks. */
    public FluidState getFluidState() {
        if (block.kind() != Block.Kind.FLUID) return FluidState.EMPTY;
        return hasProperty(FlowingFluid.LEVEL) ? FluidState.ofAmount(8 - getValue(FlowingFluid.LEVEL)) : FluidState.SOURCE;
    }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Shapes here are a full cube or nothing, by kind alone, with level, position and context
        // ignored, while the game uses each block's own shape, so a bed is lower than a cube.
        return block.kind() == Block.Kind.SOLID ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return getCollisionShape(level, pos); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block.kind() == Block.Kind.AIR || block.kind() == Block.Kind.FLUID ? VoxelShape.EMPTY : VoxelShape.BLOCK; }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return block.kind() == Block.Kind.SOLID; }
    /**
     * Every non-solid kind counts as replaceable here, while the game decides this block by block.
     */
    public boolean canBeReplaced() { return block.kind() != Block.Kind.SOLID; }
    public boolean canOcclude() { return block.kind() == Block.Kind.SOLID; }
    public boolean isSolidRender() { return block.kind() == Block.Kind.SOLID; }
    public RenderShape getRenderShape() { return block.kind() == Block.Kind.AIR || block.kind() == Block.Kind.FLUID ? RenderShape.INVISIBLE : RenderShape.MODEL; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.defaultDestroyTime(); }

    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot get property " + p.name() + " as it does not exist in " + block);
        return (T) values.get(p);
    }

    /** The property values by name, as a saved block state holds them. */
    public CompoundTag writeProperties() {
        CompoundTag tag = new CompoundTag();
        values.forEach((p, v) -> tag.putString(p.name(), v.toString()));
        return tag;
    }
    public BlockState readProperties(CompoundTag tag) {
        Map<Property<?>, Comparable<?>> v = new HashMap<>(values);
        for (Property<?> p : block.properties()) {
            for (Comparable<?> c : p.values()) if (c.toString().equals(tag.getStringOr(p.name(), ""))) v.put(p, c);
        }
        return block.stateFor(v);
    }
    @Override public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
