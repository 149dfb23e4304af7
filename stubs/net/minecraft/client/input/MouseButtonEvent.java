/* Stand-in for Minecraft's MouseButtonEvent (not served by any registry): a mouse button pressed or let go at a point in GUI units. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {}
