/*
 * Mixin interface applied to Display, exposing its transformation, interpolation, brightness and
 * glow setters as public invokers that helper code reaches by casting a Display.
 */
package net.synenor.mixin;

import com.mojang.math.Transformation;

import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Targeting the base Display class means these invokers exist on every Display subtype, block
 * displays included.
 */
@Mixin(Display.class)
public interface DisplayAccessor {

    @Invoker("setTransformation")
    void synenor$setTransformation(Transformation t);

    /**
     * Both interpolation setters take ticks, passed through unchanged.
     */
    @Invoker("setInterpolationDuration")
    void synenor$setInterpolationDuration(int ticks);

    @Invoker("setInterpolationDelay")
    void synenor$setInterpolationDelay(int ticks);

    @Invoker("setBrightnessOverride")
    void synenor$setBrightnessOverride(Brightness b);

    @Invoker("setGlowColorOverride")
    void synenor$setGlowColorOverride(int c);
}
