/*
 * Draws each block projectile as its own block model spinning about its centre, plus two smaller,
 * time-lagged copies trailing behind it while it moves. extractRenderState copies the block state,
 * volley flag, velocity and entity id from the entity into a reusable State and refreshes the
 * cached block model there; submit then works only from that State. When the projectile moves,
 * submit also hands its position, heading, id and a palette built from its block to
 * BlockDominionRenderer for the wake.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.synenor.entity.DominionBlockProjectileEntity;
import net.synenor.skill.BlockDominionPalette;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the actual source block as the projectile mesh, followed by
 * fading echoes of past positions receding opposite the travel vector,
 * and queues a wake effect for the projectile.
 */
public class DominionBlockEntityRenderer
        extends EntityRenderer<DominionBlockProjectileEntity, DominionBlockEntityRenderer.State> {

    private static final BlockDisplayContext DISPLAY_CTX = BlockDisplayContext.create();

    private final BlockModelResolver blockModelResolver;

    public DominionBlockEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.blockModelResolver = ctx.getBlockModelResolver();
    }

    public static final class State extends EntityRenderState {
        final BlockModelRenderState blockModel = new BlockModelRenderState();
        BlockState blockState = Blocks.STONE.defaultBlockState();
        boolean volley;
        Vec3 velocity = Vec3.ZERO;
        int entityId;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DominionBlockProjectileEntity entity, State state, float partial) {
        super.extractRenderState(entity, state, partial);
        state.blockState = entity.getBlockState();
        // Refreshes the cached model every frame, so a projectile whose block state changes
        // renders the new block.
        this.blockModelResolver.update(state.blockModel, state.blockState, DISPLAY_CTX);
        state.volley = entity.isVolley();
        state.velocity = entity.getDeltaMovement();
        state.entityId = entity.getId();
    }

    @Override
    public void submit(State state, PoseStack matrices, SubmitNodeCollector collector, CameraRenderState cameraState) {
        float time = state.ageInTicks;
        // Volley projectiles are drawn slightly larger and, further down, trail further back.
        float scale = state.volley ? 0.88F : 0.78F;
        // Palette derived from the projectile's block state.
        BlockDominionPalette pal = BlockDominionPalette.resolveStates(List.of(state.blockState));

        // ---- Main body: the actual block mesh ------------------------
        matrices.pushPose();
        // Spin is tied to ageInTicks at 38 degrees per tick about Y, then 27 about X.
        matrices.rotate(Axis.YP.rotationDegrees(time * 38.0F));
        matrices.rotate(Axis.XP.rotationDegrees(time * 27.0F));
        matrices.scale(scale, scale, scale);
        // Centres the unit-cube model on the origin before the scale and spins take effect, so it
        // turns about its middle rather than a corner.
        matrices.translate(-0.5, -0.5, -0.5);
        state.blockModel.submit(matrices, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        matrices.popPose();

        Vec3 vel = state.velocity;
        // Speeds below 0.1 blocks per tick (0.01 squared) draw no echoes and queue no wake, which
        // also avoids normalizing a near-zero vector.
        if (vel.lengthSqr() > 0.01) {
            Vec3 dir = vel.normalize();

            // ---- Spatial time-echo: recent past positions ------------
            for (int echo = 1; echo <= 2; echo++) {
                // Echoes sit behind the body along the heading: 0.68 and 1.36 blocks for a volley,
                // otherwise 0.52 and 1.04.
                double lag = echo * (state.volley ? 0.68 : 0.52);
                // Each echo loses 24% of the body scale per step: for a non-volley projectile 0.78
                // becomes about 0.593, then about 0.406.
                float echoScale = scale * (1.0F - echo * 0.24F);
                matrices.pushPose();
                matrices.translate(-dir.x * lag, -dir.y * lag, -dir.z * lag);
                // Echoes reuse the body's spin as it was 1.4 and 2.8 ticks earlier, so they read
                // as past positions.
                matrices.rotate(Axis.YP.rotationDegrees((time - echo * 1.4F) * 38.0F));
                matrices.rotate(Axis.XP.rotationDegrees((time - echo * 1.4F) * 27.0F));
                matrices.scale(echoScale, echoScale, echoScale);
                matrices.translate(-0.5, -0.5, -0.5);
                state.blockModel.submit(matrices, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
                matrices.popPose();
            }

            // Passes the position stored in the render state rather than the pose stack, together
            // with the normalized heading and the palette built above.
            BlockDominionRenderer.queueProjectileWake(
                    new Vec3(state.x, state.y, state.z), dir, state.volley, state.entityId, pal);
        }

        // Base submit runs last, with the pose stack back at the entity origin.
        super.submit(state, matrices, collector, cameraState);
    }
}
