/* Stand-in for Minecraft's ItemOwner (not served by any registry): whatever holds an item being drawn. */
package net.minecraft.world.entity;

public interface ItemOwner {
}
