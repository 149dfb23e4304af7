/* Stand-in for Minecraft's MobCategory (not served by any registry): the spawn category of an entity type. */
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, MISC }
