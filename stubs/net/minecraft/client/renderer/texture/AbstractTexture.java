/* Stand-in for Minecraft's AbstractTexture (cannot be had here): a texture on the device and the sampler it is read with. */
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class AbstractTexture {
    protected GpuSampler sampler = new GpuSampler(FilterMode.NEAREST, false);
    private final GpuTextureView textureView;

    protected AbstractTexture(String label) { textureView = new GpuTextureView(label); }

    public GpuSampler getSampler() { return sampler; }
    public GpuTextureView getTextureView() { return textureView; }
}
