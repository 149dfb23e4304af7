/* Stand-in for NeoForge's VanillaGuiLayers (cannot be had here): the names of the game's HUD layers. */
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

public final class VanillaGuiLayers {
    private VanillaGuiLayers() {}

    public static final Identifier CAMERA_OVERLAYS = Identifier.withDefaultNamespace("camera_overlays");
}
