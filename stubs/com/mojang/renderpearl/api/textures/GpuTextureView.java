/* Stand-in for Mojang's renderpearl GpuTextureView (cannot be had here): a handle to a texture on the device, named by its label. */
package com.mojang.renderpearl.api.textures;

public final class GpuTextureView {
    private final String label;

    public GpuTextureView(String label) { this.label = label; }

    @Override public String toString() { return "GpuTextureView[" + label + "]"; }
}
