/*
 * Exposes class_572's method_30155 so FugaVanillaBowMixin can run that arm-positioning step
 * directly.
 */
package net.synenor.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_572;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_572.class)
public interface FugaBowInvoker{@Invoker("method_30155")void synenor$vanillaLeftBow(class_1309 entity);}
