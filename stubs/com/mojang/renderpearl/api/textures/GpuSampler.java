/* Stand-in for Mojang's renderpearl GpuSampler (cannot be had here): how a texture is sampled. */
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean clampToEdge) {}
