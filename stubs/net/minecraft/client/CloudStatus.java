/* Stand-in for Minecraft's CloudStatus (not served by any registry): how clouds are drawn. */
package net.minecraft.client;

public enum CloudStatus {
    OFF, FANCY
}
