/* Stand-in for Minecraft's ItemUseAnimation (not served by any registry): the pose shown while an item is used. */
package net.minecraft.world.item;

public enum ItemUseAnimation { NONE, BOW }
