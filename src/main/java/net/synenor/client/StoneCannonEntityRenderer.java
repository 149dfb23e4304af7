/*
 * Renders the cannon projectile as a drill model aimed along its velocity, spinning and growing
 * with charge level and trailed by three helical ribbons. extractRenderState copies the charge
 * level and velocity into the State that submit reads, so submit never touches the entity. Blend,
 * cull and depth settings are changed for the ribbons and restored before the pose is popped and
 * the base submit runs.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.entity.StoneCannonProjectileEntity;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Entity renderer for StoneCannonProjectileEntity
 * that draws a spinning drill model with swirling energy trails.
 */
public class StoneCannonEntityRenderer extends EntityRenderer<StoneCannonProjectileEntity, StoneCannonEntityRenderer.State> {
  public StoneCannonEntityRenderer(EntityRendererProvider.Context context) {
    super(context);
  }

  public static final class State extends EntityRenderState {
    int chargeLevel;
    Vec3 velocity = Vec3.ZERO;
  }

  @Override
  public State createRenderState() {
    return new State();
  }

  @Override
  public void extractRenderState(StoneCannonProjectileEntity entity, State state, float delta) {
    super.extractRenderState(entity, state, delta);
    state.chargeLevel = entity.getChargeLevel();
    state.velocity = entity.getDeltaMovement();
  }

  @Override
  public void submit(State state, PoseStack matrices, SubmitNodeCollector collector, CameraRenderState camera) {
    Vec3 vel = state.velocity;
    double horizontalDist = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
    // Below a squared speed of 0.001 the heading is unreliable, so only the base rendering runs.
    if (vel.lengthSqr() < 0.001) {
      super.submit(state, matrices, collector, camera);
      return;
    }

    // Yaw comes from the horizontal components and pitch from rise over horizontal distance, both
    // converted to degrees.
    float yaw = (float) (Mth.atan2(vel.x, vel.z) * (180F / Math.PI));
    float pitch = (float) (Mth.atan2(vel.y, horizontalDist) * (180F / Math.PI));

    float time = state.ageInTicks;
    int level = state.chargeLevel;
    // Spin speed in degrees per tick rises with charge; level 2 gives 90 per tick and a base scale
    // of 0.66.
    float spin = time * (50.0F + (level * 20.0F));
    float baseScale = 0.38f + (level * 0.14F);

    matrices.pushPose();
    // Orient the model towards the direction of travel, plus custom spin
    matrices.rotate(Axis.YP.rotationDegrees(yaw));
    matrices.rotate(Axis.XN.rotationDegrees(pitch));
    matrices.rotate(Axis.ZP.rotationDegrees(spin));

    // Render spinning core drill model
    StoneCannonModel.render(matrices.last().pose(), baseScale, time, 0.45f);

    // Render swirling energy trail
    SyneNorGeometry.enableBlend();
    SyneNorGeometry.additiveBlend();
    SyneNorGeometry.disableCull();
    SyneNorGeometry.depthMask(false);
    SyneNorGeometry.colored();

    Matrix4f mat = matrices.last().pose();
    int ribbonArms = 3;
    int trailSteps = 24;
    float trailLength = 5.5f + (level * 2.2f);

    int rCol = 245;
    int gCol = 250;
    int bCol = 255;

    // Three arms 120 degrees apart, each drawn as its own triangle strip of 25 vertex pairs.
    for (int arm = 0; arm < ribbonArms; arm++) {
      BufferBuilder buffer = SyneNorGeometry.begin(
          PrimitiveTopology.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);

      float armPhase = arm * ((float)Math.PI * 2f / ribbonArms);

      for (int s = 0; s <= trailSteps; s++) {
        float progress = (float) s / trailSteps;
        // Curling trail layout extended behind drill
        float z = -0.45f * baseScale - progress * trailLength;
        float r = (0.12f + progress * 0.35f) * (0.85f + level * 0.15f);
        // Each arm winds 13.194689 radians along its length and rotates over time, while its
        // radius widens toward the tail.
        float theta = armPhase + progress * 13.194689F - time * 0.25f;

        float cx = r * (float) Math.cos(theta);
        float cy = r * (float) Math.sin(theta);

        float w = 0.018f + progress * 0.025f;
        // The offset follows the circle's tangent, so the two vertices sit half of w on either
        // side of the arm's centerline.
        float nx = -(float) Math.sin(theta) * w * 0.5f;
        float ny = (float) Math.cos(theta) * w * 0.5f;

        float alpha = (1.0f - progress) * (0.75f + level * 0.08f);
        // Alpha falls to zero at the tail; the clamp caps high levels, for example level 4 gives
        // 1.07 × 255 = 272, stored as 255.
        int a = Math.clamp((int) (alpha * 255), 0, 255);

        buffer.addVertex(mat, cx - nx, cy - ny, z).setColor(rCol, gCol, bCol, a);
        buffer.addVertex(mat, cx + nx, cy + ny, z).setColor(rCol, gCol, bCol, a);
      }
      SyneNorGeometry.draw(buffer.buildOrThrow());
    }

    SyneNorGeometry.depthMask(true);
    SyneNorGeometry.enableCull();
    SyneNorGeometry.defaultBlendFunc();
    SyneNorGeometry.disableBlend();
    matrices.popPose();

    super.submit(state, matrices, collector, camera);
  }
}
