/* Stand-in for Mojang's sampler cache (cannot be had here): hands out one sampler per filter mode. */
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import java.util.EnumMap;
import java.util.Map;

public class SamplerCache {
    private final Map<FilterMode, GpuSampler> clamped = new EnumMap<>(FilterMode.class);

    SamplerCache() {}

    public GpuSampler getClampToEdge(FilterMode filter) { return clamped.computeIfAbsent(filter, f -> new GpuSampler(f, true)); }
}
