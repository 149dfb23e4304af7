/* Stand-in for Minecraft's MoverType (not served by any registry): what moved an entity. */
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER }
