/*
 * Stand-in for Minecraft's LevelRenderer (cannot be had here): draws the level of a frame.
 * Terrain is not drawn. Each entity that has a renderer (their providers are kept by Fabric API's
 * EntityRendererRegistry) is extracted and submitted with the pose stack moved to it from the
 * camera; the followed entity is skipped in first person. Then the hooks of Fabric API's
 * LevelRenderEvents run, the part Fabric API plays: END_MAIN after the main geometry, and, when
 * the crosshair is on a block, BEFORE_BLOCK_OUTLINE; the outline (12 edges as lines) is drawn only
 * if every hook agrees. NeoForge's RenderLevelStageEvent is posted there too, at each stage in order,
 * the part NeoForge's patch plays.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.DeviceCounters;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public class LevelRenderer {
    private final EntityRendererProvider.Context context;
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private boolean blockOutlineDrawn;

    public LevelRenderer(EntityRendererProvider.Context context) { this.context = context; }

    /** Packed light at a position: block light << 4 in the low 16 bits, sky light << 4 in the high 16. */
    public static int getLightCoords(Level level, BlockPos pos) {
        return level.getBrightness(LightLayer.BLOCK, pos) << 4 | level.getBrightness(LightLayer.SKY, pos) << 20;
    }

    public void renderLevel(GameRenderer gameRenderer, LevelRenderState levelState, PoseStack poseStack, SubmitNodeCollector collector) {
        Minecraft mc = Minecraft.getInstance();
        blockOutlineDrawn = false;
        if (mc.level == null) return;
        Camera camera = gameRenderer.mainCamera();
        for (Entity entity : mc.level.getAllEntities()) {
            if (entity == camera.entity() && !camera.isDetached()) continue;
            EntityRenderer<?, ?> renderer = renderer(entity.getType());
            if (renderer != null) submitEntity(renderer, entity, levelState, poseStack, collector);
        }
        LevelRenderContext hookContext = new LevelRenderContext(poseStack, gameRenderer, levelState);
        LevelRenderEvents.END_MAIN.invoker().endMain(hookContext);
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            blockOutlineDrawn = LevelRenderEvents.BEFORE_BLOCK_OUTLINE.invoker().beforeBlockOutline(hookContext, hit);
            if (blockOutlineDrawn) DeviceCounters.countDraw(24);
        }
        Matrix4f projection = gameRenderer.getProjectionMatrix(gameRenderer.fov());
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage,
                poseStack, camera, mc.getDeltaTracker(), new Matrix4f(levelState.cameraRenderState.viewRotationMatrix), new Matrix4f(projection)));
    }

    /** Whether the last frame drew the outline of the block the crosshair is on. */
    public boolean blockOutlineDrawn() { return blockOutlineDrawn; }

    private EntityRenderer<?, ?> renderer(EntityType<?> type) {
        return renderers.computeIfAbsent(type, t -> {
            EntityRendererProvider<?> provider = EntityRendererRegistry.providers().get(t);
            return provider == null ? null : provider.create(context);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity, S extends EntityRenderState> void submitEntity(EntityRenderer<T, S> renderer, Entity entity,
            LevelRenderState levelState, PoseStack poseStack, SubmitNodeCollector collector) {
        CameraRenderState camera = levelState.cameraRenderState;
        S state = renderer.createRenderState();
        renderer.extractRenderState((T) entity, state, levelState.worldPartialTicks);
        poseStack.pushPose();
        poseStack.translate(state.x - camera.pos.x, state.y - camera.pos.y, state.z - camera.pos.z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }
}
