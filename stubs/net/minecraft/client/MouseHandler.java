/*
 * Stand-in for Minecraft's MouseHandler (cannot be had here): takes the mouse's moves,
 * buttons and wheel. With a screen open they go to the screen (a move with a button held is a
 * drag); otherwise the buttons press and let go the key mappings bound to them. The position is
 * kept in window pixels, as the window reports it.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos, ypos;
    private int heldButton = -1;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    private double guiX() { return xpos / minecraft.getWindow().getGuiScale(); }
    private double guiY() { return ypos / minecraft.getWindow().getGuiScale(); }

    /** For the host: the mouse moves to a point given in GUI units; with a button held, the open screen sees a drag. */
    public void onMove(double guiX, double guiY) {
        double dx = guiX - guiX(), dy = guiY - guiY();
        int scale = minecraft.getWindow().getGuiScale();
        xpos = guiX * scale;
        ypos = guiY * scale;
        Screen screen = minecraft.gui.screen();
        if (screen != null && heldButton >= 0) screen.mouseDragged(new MouseButtonEvent(guiX, guiY, heldButton), dx, dy);
    }

    /** For the host: a button (0 left, 1 right, 2 middle) goes down or comes up where the mouse is. */
    public void onButton(int button, boolean down) {
        MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), button);
        InputConstants.Key key = new InputConstants.Key(InputConstants.Type.MOUSE, button);
        Screen screen = minecraft.gui.screen();
        if (down) {
            heldButton = button;
            if (screen != null) screen.mouseClicked(event, false);
            else KeyMapping.set(key, true);
        } else {
            if (heldButton == button) heldButton = -1;
            KeyMapping.set(key, false);
            if (screen != null) screen.mouseReleased(event);
        }
    }

    /** For the host: the wheel turns (positive scrollY is up) where the mouse is; the open screen gets it. */
    public void onScroll(double scrollX, double scrollY) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.mouseScrolled(guiX(), guiY(), scrollX, scrollY);
    }
}
