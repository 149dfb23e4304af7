/* Stand-in for Minecraft's LevelRenderState (cannot be had here): the level as copied out for one frame: the partial tick the world is drawn at and the camera. */
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public float worldPartialTicks;
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
