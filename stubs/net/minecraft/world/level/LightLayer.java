/* Stand-in for Minecraft's LightLayer (not served by any registry): sky light or block light. */
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
