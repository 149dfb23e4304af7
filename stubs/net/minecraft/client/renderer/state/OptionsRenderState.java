/* Stand-in for Minecraft's OptionsRenderState (not served by any registry): the options as copied out for one frame; it holds nothing read here. */
package net.minecraft.client.renderer.state;

public class OptionsRenderState {}
