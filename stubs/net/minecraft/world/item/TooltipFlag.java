/* Stand-in for Minecraft's TooltipFlag (not served by any registry): whether advanced tooltips are on. */
package net.minecraft.world.item;

public enum TooltipFlag { NORMAL, ADVANCED }
