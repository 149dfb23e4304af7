/* Stand-in for Minecraft's OptionsRenderState (cannot be had here): the options as copied out for one frame; it holds nothing read here. */
package net.minecraft.client.renderer.state;

public class OptionsRenderState {}
