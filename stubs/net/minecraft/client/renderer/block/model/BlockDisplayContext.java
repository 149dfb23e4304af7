/* Stand-in for Minecraft's BlockDisplayContext (cannot be had here): the setting a block model is shown in outside the world; the stand-in models look the same in all, so it carries nothing. */
package net.minecraft.client.renderer.block.model;

public final class BlockDisplayContext {
    private BlockDisplayContext() {}

    public static BlockDisplayContext create() { return new BlockDisplayContext(); }
}
