/* Stand-in for Minecraft's KeyEvent (cannot be had here): a keyboard key pressed or let go, with its scancode and modifier bits. */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {}
