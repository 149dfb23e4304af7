/* Stand-in for Minecraft's CameraRenderState (cannot be had here): the camera as copied out for one frame: its position, the rotation from world to view, and the partial tick of the entity it follows. */
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    public float cameraEntityPartialTicks;
}
