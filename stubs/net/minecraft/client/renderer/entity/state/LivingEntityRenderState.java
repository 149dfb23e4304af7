/* Stand-in for Minecraft's LivingEntityRenderState (cannot be had here): the render state of a living entity, with the yaw its body faces. */
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    /** Body yaw in degrees. */
    public float bodyRot;
}
