/*
 * Static wrappers that hide the accessor casts: each method casts the given Display to the
 * matching Mixin interface and forwards its argument to the invoker unchanged. Callers never touch
 * the accessors directly, and nothing is stored between calls.
 */
package net.synenor.util;

import com.mojang.math.Transformation;

import net.synenor.mixin.BlockDisplayAccessor;
import net.synenor.mixin.DisplayAccessor;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 通过 {@link DisplayAccessor}、{@link BlockDisplayAccessor} 调用 Display/BlockDisplay 的 setter 方法。
 */
public class DisplayHelper {
    /**
     * The cast only succeeds at runtime because Mixin makes Display implement DisplayAccessor;
     * without the mixin applied it would throw ClassCastException.
     */
    public static void setTransformation(Display display, Transformation transformation) {
        ((DisplayAccessor) display).synenor$setTransformation(transformation);
    }

    public static void setInterpolationDuration(Display display, int duration) {
        ((DisplayAccessor) display).synenor$setInterpolationDuration(duration);
    }

    public static void setInterpolationDelay(Display display, int delay) {
        ((DisplayAccessor) display).synenor$setInterpolationDelay(delay);
    }

    public static void setBrightnessOverride(Display display, Brightness brightness) {
        ((DisplayAccessor) display).synenor$setBrightnessOverride(brightness);
    }

    public static void setGlowColorOverride(Display display, int glowColorOverride) {
        ((DisplayAccessor) display).synenor$setGlowColorOverride(glowColorOverride);
    }

    /**
     * Requiring BlockDisplay here keeps this cast to the one subclass that BlockDisplayAccessor
     * targets, so other Display types cannot reach it.
     */
    public static void setBlockState(Display.BlockDisplay display, BlockState state) {
        ((BlockDisplayAccessor) display).synenor$setBlockState(state);
    }
}
