/* Stand-in for Minecraft's HumanoidRenderState (not served by any registry): the render state of a humanoid; it adds nothing read here. */
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends LivingEntityRenderState {}
