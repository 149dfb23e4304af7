/*
 * Stand-in for Minecraft's GameRenderer (cannot be had here): draws a frame of the level.
 * renderLevel, which the host calls once a frame: the main camera follows the player; the frame's
 * level state is filled (partial tick; camera position, world-to-view rotation and partial tick);
 * bobHurt adds view bobbing and hurt tilt to the projection (none here); the projection (perspective
 * at the camera's field of view, window aspect) is written to the level projection buffer; the
 * LevelRenderer submits the entities and runs the level hooks; then render3dHud draws the hands in
 * first person. All geometry goes through one SubmitNodeCollector, which counts it on the device.
 * The host reads the last frame's field of view, bob/hurt tilt and whether the hands were drawn.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.DeviceCounters;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.Arrays;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();
    private final PlayerRenderState playerRenderState = new PlayerRenderState();
    private final OptionsRenderState optionsRenderState = new OptionsRenderState();
    private final FirstPersonHandsAndItemsRenderState handsRenderState = new FirstPersonHandsAndItemsRenderState();
    private final RenderTarget mainRenderTarget = new RenderTarget("Main");
    private final ProjectionMatrixBuffer levelProjectionMatrixBuffer = new ProjectionMatrixBuffer("level");
    private final SubmitNodeCollector submitNodeCollector = new SubmitNodeCollector();
    /** Made on the first frame, once the client's model managers exist. */
    private LevelRenderer levelRenderer;
    private FirstPersonHandsAndItemsRenderer handsRenderer;
    private float fov;
    private final Matrix4f bobHurt = new Matrix4f();
    /** The device counters (draw calls, vertices) when the hands began to be drawn in the last frame; -1 when they were not. */
    private final long[] handsFrom = {-1, -1};

    public GameRenderer() {}

    public Camera mainCamera() { return mainCamera; }
    public GameRenderState gameRenderState() { return gameRenderState; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }

    /** The level renderer, for the host to read what the last frame drew; null before the first frame. */
    public LevelRenderer levelRenderer() { return levelRenderer; }
    /** For the host: the last frame's field of view in degrees, its bob/hurt tilt, and where on the device the hands began (or -1). */
    public float fov() { return fov; }
    public Matrix4f bobHurtPose() { return bobHurt; }
    public long[] handsFrom() { return handsFrom; }

    /** The shader for untextured coloured geometry, by name (the device compiles nothing). */
    public static String getPositionColorShader() { return "core/position_color"; }

    public void renderLevel(DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (levelRenderer == null) {
            ItemModelResolver items = new ItemModelResolver(mc.getModelManager());
            levelRenderer = new LevelRenderer(new EntityRendererProvider.Context(
                    new BlockModelResolver(mc.getModelManager(), mc.getBlockColors()), items));
            handsRenderer = new FirstPersonHandsAndItemsRenderer(items);
        }
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        mainCamera.update(deltaTracker);
        LevelRenderState levelState = gameRenderState.levelRenderState;
        levelState.worldPartialTicks = partialTick;
        CameraRenderState cameraState = levelState.cameraRenderState;
        cameraState.pos = mainCamera.position();
        cameraState.viewRotationMatrix.rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        cameraState.cameraEntityPartialTicks = partialTick;

        PoseStack bob = new PoseStack();
        bobHurt(cameraState, bob);
        bobHurt.set(bob.last().pose());
        fov = mainCamera.calculateFov(partialTick);
        Matrix4f projection = getProjectionMatrix(fov).mul(bob.last().pose());
        levelProjectionMatrixBuffer.getBuffer(projection);

        levelRenderer.renderLevel(this, levelState, new PoseStack(), submitNodeCollector);
        Arrays.fill(handsFrom, -1);
        render3dHud(cameraState, playerRenderState, optionsRenderState, !mainCamera.isDetached());
    }

    /** The perspective projection at the field of view (degrees), for the window's aspect, out to four times the render distance. */
    public Matrix4f getProjectionMatrix(float fov) {
        Window window = Minecraft.getInstance().getWindow();
        return new Matrix4f().perspective((float) Math.toRadians(fov), (float) window.getWidth() / window.getHeight(),
                0.05F, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16 * 4.0F);
    }

    /** View bobbing and the tilt when hurt; the stand-in adds neither. */
    private void bobHurt(CameraRenderState cameraState, PoseStack poseStack) {}

    /** What is drawn over the level in 3D: the hands when the view is first person. */
    private void render3dHud(CameraRenderState cameraState, PlayerRenderState playerState, OptionsRenderState optionsState, boolean firstPerson) {
        if (firstPerson) renderItemInHand(cameraState, playerState, mainRenderTarget.getColorTextureView());
    }

    private void renderItemInHand(CameraRenderState cameraState, PlayerRenderState playerState, GpuTextureView hudFramebuffer) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.level() == null) return;
        handsFrom[0] = DeviceCounters.drawCalls();
        handsFrom[1] = DeviceCounters.vertices();
        int light = LevelRenderer.getLightCoords(player.level(), player.blockPosition());
        float partialTick = cameraState.cameraEntityPartialTicks;
        float pitch = player.getXRot();
        PoseStack poseStack = new PoseStack();
        handsRenderer.submitArmWithItem(playerState, handsRenderState, partialTick, pitch, InteractionHand.MAIN_HAND, 1.0F,
                player.getMainHandItem(), 0.0F, poseStack, submitNodeCollector, light);
        handsRenderer.submitArmWithItem(playerState, handsRenderState, partialTick, pitch, InteractionHand.OFF_HAND, 1.0F,
                player.getOffhandItem(), 0.0F, poseStack, submitNodeCollector, light);
    }
}
