/* Stand-in for Minecraft's EquipmentSlotGroup (cannot be had here): where an item's attribute modifiers apply. */
package net.minecraft.world.entity;

public enum EquipmentSlotGroup { ANY, MAINHAND, OFFHAND }
