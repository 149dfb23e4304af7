/* Stand-in for Minecraft's DoubleBlockHalf (cannot be had here): the lower or upper half of a two-block-tall block. */
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    LOWER, UPPER;

    public DoubleBlockHalf getOpposite() { return this == LOWER ? UPPER : LOWER; }
    @Override public String toString() { return name().toLowerCase(); }
}
