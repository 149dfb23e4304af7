/* Stand-in for Minecraft's EntityDataAccessor (cannot be had here): the key of one synced entity value. */
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
