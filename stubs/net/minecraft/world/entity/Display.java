/* Stand-in for Minecraft's Display entity (cannot be had here): a drawn-only entity with a transformation that it moves to over an interpolation time. */
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.util.Brightness;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
    private Transformation transformation = Transformation.IDENTITY, previous = Transformation.IDENTITY;
    private int interpolationDelay, interpolationDuration, interpolationStart;
    private Brightness brightnessOverride;
    private int glowColorOverride = -1;
    private boolean glowing;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    /** Starts moving from the current transformation to t, after the delay and over the duration. */
    public void setTransformation(Transformation t) {
        previous = transformation;
        transformation = t;
        interpolationStart = tickCount + interpolationDelay;
    }
    /** How far the current move has gone, 0 to 1, at the partial tick. */
    public float calculateInterpolationProgress(float partialTick) {
        if (interpolationDuration <= 0) return 1f;
        return Math.max(0f, Math.min(1f, (tickCount - interpolationStart + partialTick) / interpolationDuration));
    }
    /** What the client draws: the transformation, interpolated by progress. */
    public RenderState renderState() { return new RenderState(new TransformationInterpolator(previous, transformation)); }

    public record RenderState(TransformationInterpolator transformation) {}

    /** Blends two transformations: translation and scale linearly, rotations along the shorter arc. */
    public record TransformationInterpolator(Transformation from, Transformation to) {
        public Transformation get(float t) {
            return new Transformation(from.translation().lerp(to.translation(), t), from.leftRotation().slerp(to.leftRotation(), t),
                    from.scale().lerp(to.scale(), t), from.rightRotation().slerp(to.rightRotation(), t));
        }
    }
    public void setTransformationInterpolationDelay(int ticks) { interpolationDelay = ticks; }
    public void setTransformationInterpolationDuration(int ticks) { interpolationDuration = ticks; }
    public void setInterpolationDelay(int ticks) { interpolationDelay = ticks; }
    public void setInterpolationDuration(int ticks) { interpolationDuration = ticks; }
    public void setBrightnessOverride(Brightness b) { brightnessOverride = b; }
    public void setGlowColorOverride(int c) { glowColorOverride = c; }
    public void setGlowingTag(boolean b) { glowing = b; }

    /** A display does nothing of its own in a tick. */
    @Override public void tick() {}

    /** A display that shows one block state. */
    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }

        public BlockState getBlockState() { return blockState; }
        public void setBlockState(BlockState state) { blockState = state; }
    }
}
