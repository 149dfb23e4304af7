/* Stand-in for Minecraft's FirstPersonHandsAndItemsRenderState (cannot be had here): the first-person hands as copied out for one frame; it holds nothing read here. */
package net.minecraft.client.renderer.state.level;

public class FirstPersonHandsAndItemsRenderState {}
