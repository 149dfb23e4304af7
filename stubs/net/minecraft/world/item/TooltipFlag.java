/* Stand-in for Minecraft's TooltipFlag (cannot be had here): whether advanced tooltips are on. */
package net.minecraft.world.item;

public enum TooltipFlag { NORMAL, ADVANCED }
