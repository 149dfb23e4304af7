/* Stand-in for Minecraft's Brightness (cannot be had here): a block light and a sky light level, each 0..15. */
package net.minecraft.util;

public record Brightness(int block, int sky) {}
