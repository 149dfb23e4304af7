/* Stand-in for Minecraft's Hud (cannot be had here): the in-game overlay (hotbar, crosshair, ...), in which the loaders' HUD layers are drawn. The vanilla overlay itself is not drawn here; the host draws the loaders' layers when extractRenderState ran. */
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class Hud {
    private boolean hidden, extracted;

    /** Whether the overlay is hidden (F1). */
    public boolean isHidden() { return hidden; }

    /** The overlay of one frame. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) { extracted = !hidden; }

    /** For the host: whether the overlay was drawn since the last call (the loaders' layers go in it). */
    public boolean takeExtracted() {
        boolean was = extracted;
        extracted = false;
        return was;
    }
}
