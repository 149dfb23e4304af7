/*
 * Mixin interface applied to Display.BlockDisplay, letting outside code call its setBlockState
 * through an added public method.
 */
package net.synenor.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// BlockDisplay 这个「子类」用的 setBlockState 那个钩
@Mixin(Display.BlockDisplay.class)
public interface BlockDisplayAccessor {
    /**
     * The string names the target method; the synenor$ prefix keeps the added method distinct.
     */
    @Invoker("setBlockState")
    void synenor$setBlockState(BlockState state);
}
