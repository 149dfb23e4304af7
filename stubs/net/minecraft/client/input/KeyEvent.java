/* Stand-in for Minecraft's KeyEvent (not served by any registry): a keyboard key pressed or let go, with its scancode and modifier bits. */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {}
