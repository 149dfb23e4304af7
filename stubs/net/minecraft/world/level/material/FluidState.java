/* Stand-in for Minecraft's FluidState (cannot be had here): no fluid, or a fluid of an amount: 8 for a source, 7 down to 1 as water flows away from one. */
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(0);
    public static final FluidState SOURCE = new FluidState(8);
    private static final FluidState[] FLOWING = {EMPTY, new FluidState(1), new FluidState(2), new FluidState(3), new FluidState(4),
            new FluidState(5), new FluidState(6), new FluidState(7), SOURCE};
    private final int amount;

    private FluidState(int amount) { this.amount = amount; }

    /** The state of an amount, 0 (none) to 8 (a source). */
    public static FluidState ofAmount(int amount) { return FLOWING[amount]; }

    public boolean isEmpty() { return amount == 0; }
    public int getAmount() { return amount; }
    /** The block a fluid of this kind stands for: water of this amount (its level 8 - amount), air for none. */
    public BlockState createLegacyBlock() {
        return amount == 0 ? Blocks.AIR.defaultBlockState() : Blocks.WATER.stateFor(Map.of(FlowingFluid.LEVEL, 8 - amount));
    }
}
