/* Stand-in for Minecraft's RenderShape (not served by any registry): whether a block is drawn as a model. */
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
