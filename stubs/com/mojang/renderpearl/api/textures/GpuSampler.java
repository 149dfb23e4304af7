/* Stand-in for Mojang's renderpearl GpuSampler (not served by any registry): how a texture is sampled. */
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter, boolean clampToEdge) {}
