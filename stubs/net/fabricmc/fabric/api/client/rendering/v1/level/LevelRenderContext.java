/* Stand-in for Fabric API's level render context (cannot be had here): what a level render hook gets for the frame: the pose stack, the game renderer and the extracted level state. */
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public record LevelRenderContext(PoseStack poseStack, GameRenderer gameRenderer, LevelRenderState levelState) {}
