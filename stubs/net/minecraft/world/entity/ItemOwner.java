/* Stand-in for Minecraft's ItemOwner (cannot be had here): whatever holds an item being drawn. */
package net.minecraft.world.entity;

public interface ItemOwner {
}
