/*
 * Accessor that Mixin implements on PostChain, returning the reference held in its private passes
 * field.
 */
package net.synenor.mixin;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = PostChain.class, remap = false)
public interface PostEffectProcessorAccessor {
    @Accessor("passes")
    List<PostPass> getPasses();
}
