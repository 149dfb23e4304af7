/* Stand-in for Minecraft's Display entity (not served by any registry): a drawn-only entity with a transformation that it moves to over an interpolation time. */
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.util.Brightness;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.synenor.mixin.BlockDisplayAccessor;
import net.synenor.mixin.DisplayAccessor;

public abstract class Display extends Entity implements DisplayAccessor {
    private Transformation transformation = Transformation.IDENTITY;
    private int interpolationDelay, interpolationDuration;
    private Brightness brightnessOverride;
    private int glowColorOverride = -1;
    private boolean glowing;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation t) { transformation = t; }
    public void setTransformationInterpolationDelay(int ticks) { interpolationDelay = ticks; }
    public void setTransformationInterpolationDuration(int ticks) { interpolationDuration = ticks; }
    public void setInterpolationDelay(int ticks) { interpolationDelay = ticks; }
    public void setInterpolationDuration(int ticks) { interpolationDuration = ticks; }
    public void setBrightnessOverride(Brightness b) { brightnessOverride = b; }
    public void setGlowColorOverride(int c) { glowColorOverride = c; }
    public void setGlowingTag(boolean b) { glowing = b; }

    @Override public void synenor$setTransformation(Transformation t) { setTransformation(t); }
    @Override public void synenor$setInterpolationDuration(int ticks) { setInterpolationDuration(ticks); }
    @Override public void synenor$setInterpolationDelay(int ticks) { setInterpolationDelay(ticks); }
    @Override public void synenor$setBrightnessOverride(Brightness b) { setBrightnessOverride(b); }
    @Override public void synenor$setGlowColorOverride(int c) { setGlowColorOverride(c); }

    /** A display that shows one block state. */
    public static class BlockDisplay extends Display implements BlockDisplayAccessor {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }

        public BlockState getBlockState() { return blockState; }
        public void setBlockState(BlockState state) { blockState = state; }
        @Override public void synenor$setBlockState(BlockState state) { setBlockState(state); }
    }
}
