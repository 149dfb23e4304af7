/* Stand-in for Minecraft's ToastManager (cannot be had here): the pop-up notices in the corner of the screen, drawn over each frame; none are shown here. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    /** The toasts of one frame: none. */
    public void extractRenderState(GuiGraphicsExtractor graphics) {}
}
