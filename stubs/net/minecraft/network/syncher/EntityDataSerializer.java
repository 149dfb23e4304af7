/* Stand-in for Minecraft's EntityDataSerializer (cannot be had here): names the type of a synced entity value. */
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(String name) {
}
