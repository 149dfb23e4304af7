/* Stand-in for Minecraft's CloudStatus (cannot be had here): how clouds are drawn. */
package net.minecraft.client;

public enum CloudStatus {
    OFF, FANCY
}
