/*
 * Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer (cannot be had here): draws
 * the local player's hands in first person. For each hand, in a pushed pose: a held item is set
 * up through its item model for the first-person display context of that side and submitted at
 * the hand's place; an empty main hand shows the bare arm (a 4 x 12 x 4 pixel box with the skin);
 * an empty off hand shows nothing.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItemsRenderer {
    /**
     * This stub always draws the bare arm with this one default skin, unlike Minecraft, which uses
     * the local player's own skin.
     */
    private static final Identifier PLAYER_SKIN = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");

    private final ItemModelResolver itemModelResolver;
    private final ItemStackRenderState itemState = new ItemStackRenderState();

    public FirstPersonHandsAndItemsRenderer(ItemModelResolver itemModelResolver) { this.itemModelResolver = itemModelResolver; }

    /**
     * This stub ignores the partial tick, pitch and attack strength, unlike Minecraft, which uses
     * them to sway the hand with the view and to animate the swing.
     */
    public void submitArmWithItem(PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state, float partialTick,
                                  float pitch, InteractionHand hand, float attackStrength, ItemStack itemStack, float equipProgress,
                                  PoseStack poseStack, SubmitNodeCollector collector, int lightCoords) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        boolean mainHand = hand == InteractionHand.MAIN_HAND;
        HumanoidArm arm = mainHand ? player.getMainArm() : player.getMainArm().getOpposite();
        poseStack.pushPose();
        if (itemStack.isEmpty()) {
            if (mainHand) renderPlayerArm(poseStack, collector, lightCoords, equipProgress, 0.0F, arm, playerState);
        } else {
            float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
            poseStack.translate(side * 0.56F, -0.52F - equipProgress * 0.6F, -0.72F);
            ItemDisplayContext displayContext = arm == HumanoidArm.RIGHT
                    ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
            itemModelResolver.update(itemState, itemStack, displayContext, Minecraft.getInstance().level, null, player.getId());
            itemState.submit(poseStack, collector, lightCoords, OverlayTexture.NO_OVERLAY, 0);
        }
        poseStack.popPose();
    }

    private void renderPlayerArm(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, float equipProgress,
                                 float swingProgress, HumanoidArm arm, PlayerRenderState state) {
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        poseStack.pushPose();
        poseStack.translate(side * 0.64F, -0.6F - equipProgress * 0.6F, -0.72F);
        poseStack.rotate(Axis.YP.rotationDegrees(side * 45.0F));
        poseStack.rotate(Axis.ZP.rotationDegrees(side * swingProgress * -20.0F));
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(PLAYER_SKIN),
                (pose, consumer) -> armBox(pose, consumer, lightCoords));
        poseStack.popPose();
    }

    /** The arm's six faces, from the shoulder (the origin) down. */
    private static void armBox(PoseStack.Pose pose, VertexConsumer consumer, int lightCoords) {
        float[] min = {-2 / 16F, -12 / 16F, -2 / 16F}, max = {2 / 16F, 0, 2 / 16F};
        int[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (Direction side : Direction.values()) {
            int[] step = {side.getStepX(), side.getStepY(), side.getStepZ()};
            int axis = step[0] != 0 ? 0 : step[1] != 0 ? 1 : 2;
            int b = (axis + 1) % 3, c = (axis + 2) % 3;
            for (int[] corner : corners) {
                float[] p = new float[3];
                p[axis] = step[axis] > 0 ? max[axis] : min[axis];
                p[b] = corner[0] == 0 ? min[b] : max[b];
                p[c] = corner[1] == 0 ? min[c] : max[c];
                consumer.addVertex(pose.pose(), p[0], p[1], p[2]).setColor(255, 255, 255, 255).setUv(corner[0], corner[1])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(lightCoords).setNormal(pose, step[0], step[1], step[2]);
            }
        }
    }
}
