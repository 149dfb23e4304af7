/* Stand-in for Minecraft's PlayerRenderState (cannot be had here): the local player as copied out for one frame; it holds nothing read here (the hand renderer asks the client for its player). */
package net.minecraft.client.renderer.state.level;

public class PlayerRenderState {}
