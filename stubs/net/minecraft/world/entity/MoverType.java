/* Stand-in for Minecraft's MoverType (cannot be had here): what moved an entity. */
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER }
