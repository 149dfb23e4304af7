/*
 * Stand-in for Minecraft's KeyboardHandler (cannot be had here): takes the window's key
 * events. The key's held state is recorded for InputConstants.isKeyDown; with a screen open the
 * screen gets the press or release, otherwise the key mappings bound to the key are pressed (a
 * click) or let go. A release always lets the mappings go.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    public static final int RELEASE = 0, PRESS = 1, REPEAT = 2;

    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    /** For the host: a key of the window went down (PRESS), was held (REPEAT) or came up (RELEASE). */
    public void keyPress(long window, int action, KeyEvent event) {
        if (window != minecraft.getWindow().handle()) return;
        InputConstants.setKeyDown(event.key(), action != RELEASE);
        InputConstants.Key key = new InputConstants.Key(InputConstants.Type.KEYBOARD, event.key());
        Screen screen = minecraft.gui.screen();
        if (action == RELEASE) {
            KeyMapping.set(key, false);
            if (screen != null) screen.keyReleased(event);
        } else if (screen != null) {
            screen.keyPressed(event);
        } else if (action == PRESS) {
            KeyMapping.set(key, true);
        }
    }
}
