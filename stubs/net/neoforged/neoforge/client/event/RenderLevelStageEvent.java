/* Stand-in for NeoForge's RenderLevelStageEvent (cannot be had here): posted at each stage of drawing the level. */
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

/**
 * Only two stages exist here, and nothing in this stub posts the event. NeoForge posts it at many
 * more stages of each frame, such as after the sky and after entities.
 */
public class RenderLevelStageEvent extends Event {
    /** The stages mods draw at. */
    public enum Stage { AFTER_TRANSLUCENT_BLOCKS, AFTER_LEVEL }

    private final Stage stage;
    private final PoseStack poseStack;
    private final Camera camera;
    private final DeltaTracker partialTick;
    private final Matrix4f modelView, projection;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Camera camera, DeltaTracker partialTick, Matrix4f modelView, Matrix4f projection) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.camera = camera;
        this.partialTick = partialTick;
        this.modelView = modelView;
        this.projection = projection;
    }

    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public Camera getCamera() { return camera; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Matrix4f getModelViewMatrix() { return modelView; }
    public Matrix4f getProjectionMatrix() { return projection; }
}
