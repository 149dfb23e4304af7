/*
 * Accessor that Mixin implements on PostPass, returning the reference held in its customUniforms
 * field, a map from string keys to GPU buffers.
 */
package net.synenor.mixin;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.Map;

import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = PostPass.class, remap = false)
public interface PostPassUniformsAccessor {
    @Accessor("customUniforms")
    Map<String, GpuBuffer> synenor$uniforms();
}
