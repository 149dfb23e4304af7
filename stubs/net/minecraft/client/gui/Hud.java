/* Stand-in for Minecraft's Hud (cannot be had here): the in-game overlay (hotbar, crosshair, ...). The vanilla overlay itself is not drawn here; the class is also a mixin target. */
package net.minecraft.client.gui;

public class Hud {
    private boolean hidden;

    /** Whether the overlay is hidden (F1). */
    public boolean isHidden() { return hidden; }
}
