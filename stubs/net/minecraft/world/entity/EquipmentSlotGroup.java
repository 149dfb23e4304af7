/* Stand-in for Minecraft's EquipmentSlotGroup (not served by any registry): where an item's attribute modifiers apply. */
package net.minecraft.world.entity;

public enum EquipmentSlotGroup { ANY, MAINHAND, OFFHAND }
