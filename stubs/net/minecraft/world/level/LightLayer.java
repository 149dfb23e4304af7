/* Stand-in for Minecraft's LightLayer (cannot be had here): sky light or block light. */
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
