/* Stand-in for Minecraft's AvatarRenderState (not served by any registry): the render state of a player-shaped humanoid; it adds nothing read here. */
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {}
