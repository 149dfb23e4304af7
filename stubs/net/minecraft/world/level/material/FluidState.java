/* Stand-in for Minecraft's FluidState (cannot be had here): either no fluid or a fluid source. */
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(true);
    public static final FluidState SOURCE = new FluidState(false);
    private final boolean empty;

    private FluidState(boolean empty) { this.empty = empty; }

    public boolean isEmpty() { return empty; }
    /** The block a fluid of this kind stands for: water for a source, air for none. */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        return (empty ? net.minecraft.world.level.block.Blocks.AIR : net.minecraft.world.level.block.Blocks.WATER).defaultBlockState();
    }
}
