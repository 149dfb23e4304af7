/* Stand-in for Minecraft's BlockDisplayContext (not served by any registry): the setting a block model is shown in outside the world; the stand-in models look the same in all, so it carries nothing. */
package net.minecraft.client.renderer.block.model;

public final class BlockDisplayContext {
    private BlockDisplayContext() {}

    public static BlockDisplayContext create() { return new BlockDisplayContext(); }
}
