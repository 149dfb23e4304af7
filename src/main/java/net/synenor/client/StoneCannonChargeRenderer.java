/*
 * Draws a charging drill in front of every player who is using a SyneNorItem in skill mode 4. Its
 * size and intensity grow with how long the item has been held. For each player, the pose is moved
 * to a point 1.85 ahead of the eyes (relative to the camera) and turned toward the aim. Wind is
 * drawn first, then the pose spins and the drill is drawn, with a push and pop around each player.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.synenor.item.SyneNorItem;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class StoneCannonChargeRenderer {
  public static void render(PoseStack matrices, Camera cameraObj, float tickDelta) {
    Minecraft client = Minecraft.getInstance();
    if (client == null || client.level == null) return;

    Vec3 camPos = cameraObj.position();

    for (Player player : client.level.players()) {
      if (!player.isUsingItem()) continue;
      ItemStack activeStack = player.getUseItem();
      if (!(activeStack.getItem() instanceof SyneNorItem) || SyneNorItem.getSkillMode(activeStack) != SyneNorItem.MODE_STONE_CANNON)
        continue;

      int useTicks = player.getTicksUsingItem();
      // Whole use ticks plus the frame fraction keep the animation smooth between ticks.
      float animTime = useTicks + tickDelta;

      Vec3 look = player.getViewVector(tickDelta);
      Vec3 eyePos = player.getEyePosition(tickDelta);

      // Position the charging drill model in front of the player's face
      Vec3 drillCenter = eyePos.add(look.scale(1.85)).add(0, -0.15, 0);
      Vec3 renderPos = drillCenter.subtract(camPos);

      matrices.pushPose();
      matrices.translate(renderPos.x, renderPos.y, renderPos.z);

      // Orient the model towards the player's aim
      float yaw = player.getViewYRot(tickDelta);
      float pitch = player.getViewXRot(tickDelta);
      matrices.rotate(Axis.YP.rotationDegrees(-yaw));
      matrices.rotate(Axis.XP.rotationDegrees(pitch));

      // Spin angle and size grow with the charge time
      float spinAngle = StoneCannonModel.chargeDrillRotation(animTime);
      // Charge saturates at 80 ticks, so the base scale runs from 0.22 to 0.62 and the last render
      // argument from 0.4 to 1.0.
      float chargeRatio = Math.min(1f, animTime / 80f);
      float baseScale = 0.22f + chargeRatio * 0.4f;

      // Render charging wind
      StoneCannonModel.renderChargeWind(matrices.last().pose(), baseScale, animTime, chargeRatio);

      // Render spinning charge drill model
      matrices.rotate(Axis.ZP.rotationDegrees(spinAngle));
      StoneCannonModel.render(matrices.last().pose(), baseScale, animTime, 0.4f + chargeRatio * 0.6f);

      matrices.popPose();
    }
  }
}
