/* Stand-in for Minecraft's HumanoidRenderState (cannot be had here): the render state of a humanoid; it adds nothing read here. */
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends LivingEntityRenderState {}
