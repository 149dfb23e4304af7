/* Stand-in for NeoForge's IClientItemExtensions (cannot be had here): client-side hooks an item can give, here its own renderer. */
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }
}
