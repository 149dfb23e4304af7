/* Stand-in for Minecraft's AvatarRenderState (cannot be had here): the render state of a player-shaped humanoid; it adds nothing read here. */
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {}
