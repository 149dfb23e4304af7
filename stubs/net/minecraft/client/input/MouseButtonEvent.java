/* Stand-in for Minecraft's MouseButtonEvent (cannot be had here): a mouse button pressed or let go at a point in GUI units. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {}
