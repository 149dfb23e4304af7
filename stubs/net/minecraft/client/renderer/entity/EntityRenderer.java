/*
 * Stand-in for Minecraft's EntityRenderer (cannot be had here): draws one kind of entity
 * in two steps. extractRenderState copies what the frame needs out of the entity into a render
 * state (position at the partial tick, age, the light at the entity); submit then draws from the
 * state alone, with the pose stack at the entity's position relative to the camera. The base
 * submit draws nothing of its own.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer(EntityRendererProvider.Context context) {}

    public abstract S createRenderState();

    public void extractRenderState(T entity, S state, float partialTick) {
        Vec3 pos = entity.getPosition(partialTick);
        state.x = pos.x;
        state.y = pos.y;
        state.z = pos.z;
        state.ageInTicks = entity.tickCount + partialTick;
        state.lightCoords = entity.level() == null ? 0 : LevelRenderer.getLightCoords(entity.level(), entity.blockPosition());
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {}
}
