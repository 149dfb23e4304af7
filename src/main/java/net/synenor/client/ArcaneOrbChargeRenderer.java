/*
 * Draws the in-hand charge orb for every player in the current level who is using a SyneNorItem in
 * skill mode 1. The orb is placed 2.15 blocks along the player's view and grows with use time.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.synenor.item.SyneNorItem;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class ArcaneOrbChargeRenderer {

    public static void render(PoseStack matrices, Camera cameraObj, float tickDelta) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) return;

        Vec3 camPos = cameraObj.position();

        for (Player player : client.level.players()) {
            if (!player.isUsingItem()) continue;
            ItemStack stack = player.getUseItem();
            if (!(stack.getItem() instanceof SyneNorItem)) continue;
            // Skill mode 1 is the charged orb
            if (SyneNorItem.getSkillMode(stack) != 1) continue;

            int ticksUsing = player.getTicksUsingItem();
            float t = ticksUsing + tickDelta;

            Vec3 look = player.getViewVector(tickDelta);
            Vec3 eye = player.getEyePosition(tickDelta);

            Vec3 pos = eye.add(look.scale(2.15)).add(0, -0.16, 0);
            // The pose is translated by the offset from the camera, so the orb is drawn relative
            // to the camera position.
            Vec3 renderPos = pos.subtract(camPos);

            // Grows for 45 ticks and then holds at 1; for example, 22.5 ticks gives 0.5. Over that
            // range the scale rises from 0.11 to 0.25, plus a sine pulse that widens from ±0.004
            // to ±0.01.
            float ramp = Math.min(1.0f, t / 45.0f);

            matrices.pushPose();
            matrices.translate(renderPos.x, renderPos.y, renderPos.z);
            // Rotating by the camera rotation turns the flat disc drawn by renderCharge to face
            // the viewer.
            matrices.rotate(cameraObj.rotation());

            float breathe = (float) Math.sin(t * 0.18f) * (0.004f + ramp * 0.006f);
            float scale = 0.11f + ramp * 0.14f + breathe;

            ArcaneOrbModel.renderCharge(matrices.last().pose(), scale, t, ramp);

            matrices.popPose();
        }
    }
}
