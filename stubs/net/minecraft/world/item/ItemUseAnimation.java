/* Stand-in for Minecraft's ItemUseAnimation (cannot be had here): the pose shown while an item is used. */
package net.minecraft.world.item;

public enum ItemUseAnimation { NONE, BOW }
