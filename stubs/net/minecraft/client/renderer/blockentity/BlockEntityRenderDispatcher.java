/* Stand-in for Minecraft's BlockEntityRenderDispatcher (cannot be had here): the renderers of block entities; no block entity is drawn here, so it holds none. */
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
    public BlockEntityRenderDispatcher() {}
}
