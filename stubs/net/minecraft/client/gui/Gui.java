/* Stand-in for Minecraft's Gui (cannot be had here): what the client shows over the level: the HUD and the open screen, if any. */
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    /** The open screen, or null when none is. */
    public Screen screen() { return screen; }

    /** Minecraft.setScreenAndShow keeps the screen here. */
    public void setScreen(Screen screen) { this.screen = screen; }
}
