/*
 * Wires the mod's effects into GameRenderer.renderLevel and two nearby render steps. The
 * projection handed to the projection buffer is copied into synenor$worldProjection. It is used
 * just before render3dHud, where the post-effect managers get the camera rotation, that projection
 * and the partial tick, deferred geometry is flushed, and the post passes render over the finished
 * world. Separately, bobHurt gets extra rotations for shake, Block Dominion roll and Fuga jitter,
 * and renderItemInHand is skipped while certain cinematics run.
 */
package net.synenor.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.synenor.client.AtomicCinematic;
import net.synenor.client.AtomicPostFx;
import net.synenor.client.BlockDominionRenderer;
import net.synenor.client.DominionPostFx;
import net.synenor.client.FugaCinematic;
import net.synenor.client.GatePostFx;
import net.synenor.client.SyneNorCinematicEngine;
import net.synenor.client.SyneNorPostFxManager;
import net.synenor.client.PurpleCinematic;
import net.synenor.client.SilentGateCinematic;
import net.synenor.client.SwordRainCinematic;
import net.synenor.client.compat.SyneNorGeometry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the level render: captures the world projection, runs the mod's post passes
 * before the 3D HUD, applies camera shake and hides the hand during cinematics.
 */
@Mixin(value = GameRenderer.class, remap = false)
public abstract class GameRendererMixin {

    /**
     * Holds the latest captured projection; it stays null until renderLevel has passed the capture
     * point once.
     */
    @Unique
    private Matrix4f synenor$worldProjection;

    @ModifyArg(
            method = "renderLevel",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/ProjectionMatrixBuffer;getBuffer(Lorg/joml/Matrix4f;)Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;"),
            index = 0
    )
    private Matrix4f synenor$captureProjection(Matrix4f worldProjectionMatrix) {
        // A copy is kept, so the stored matrix is independent of the argument object that
        // continues on to the buffer.
        this.synenor$worldProjection = new Matrix4f(worldProjectionMatrix);
        GatePostFx.captureProjection(worldProjectionMatrix);
        // The argument is returned unchanged; the projection is only observed, never altered.
        return worldProjectionMatrix;
    }

    /**
     * Right before the 3D HUD is rendered: feed the camera state to the post effects,
     * flush deferred geometry and run the post passes.
     */
    @Inject(
            method = "renderLevel",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/GameRenderer;render3dHud(Lnet/minecraft/client/renderer/state/level/CameraRenderState;Lnet/minecraft/client/renderer/state/level/PlayerRenderState;Lnet/minecraft/client/renderer/state/OptionsRenderState;Z)V")
    )
    private void synenor$afterWorldComposite(CallbackInfo ci) {
        LevelRenderState levelState = ((GameRenderer) (Object) this).gameRenderState().levelRenderState;
        var cam = levelState.cameraRenderState;
        // Both managers receive the same view rotation, projection and partial tick before any
        // pass renders.
        SyneNorPostFxManager.onWorldRender(cam.viewRotationMatrix, this.synenor$worldProjection, levelState.worldPartialTicks);
        AtomicPostFx.capture(cam.viewRotationMatrix, this.synenor$worldProjection, levelState.worldPartialTicks);
        // Deferred geometry is flushed before any post pass runs, in the order fixed here.
        SyneNorGeometry.flushDeferred();
        SyneNorPostFxManager.renderAfterWorld();
        AtomicPostFx.renderAfterWorld();
        DominionPostFx.renderAfterWorld();
    }

    /**
     * Camera shake and Block Dominion roll, applied before vanilla's bob/hurt tilt.
     */
    @Inject(method = "bobHurt", at = @At("HEAD"))
    private void synenor$applyScreenShake(CameraRenderState cameraState, PoseStack matrices, CallbackInfo ci) {
        // These rotations are applied before vanilla's bob and hurt tilt run on the same stack.
        SyneNorCinematicEngine.applyScreenShake(matrices, cameraState.cameraEntityPartialTicks);
        AtomicCinematic.applyShake(matrices, cameraState.cameraEntityPartialTicks);
        float domRoll = BlockDominionRenderer.cameraRollDegrees(cameraState.cameraEntityPartialTicks);
        // Rolls of 0.01 degrees or less are skipped, so no rotation is pushed when Block Dominion
        // has nothing to apply.
        if (Math.abs(domRoll) > 0.01f) {
            matrices.rotate(Axis.ZP.rotationDegrees(domRoll));
        }
        // Fuga: two-frequency roll/pitch jitter
        float t = Minecraft.getInstance().level.getGameTime() + cameraState.cameraEntityPartialTicks;
        float shake = FugaCinematic.shake(cameraState.cameraEntityPartialTicks);
        // Roll and pitch use frequencies 2.7 and 3.9, so they don't move in step, and pitch is 60%
        // of roll; with shake 2, roll stays within 2 degrees and pitch within 1.2. A shake of 0
        // makes both rotations zero.
        matrices.rotate(Axis.ZP.rotationDegrees((float) Math.sin(t * 2.7) * shake));
        matrices.rotate(Axis.XP.rotationDegrees((float) Math.sin(t * 3.9) * shake * 0.6f));
    }

    @Inject(
            method = "renderItemInHand",
            at = @At("HEAD"),
            cancellable = true
    )
    private void synenor$atomicHideHand(CameraRenderState cameraState, PlayerRenderState playerState, GpuTextureView hudFramebuffer, CallbackInfo ci) {
        // Any one of these cinematics hides the hand; SwordRain is asked through hidesHand rather
        // than active.
        if (AtomicCinematic.active() || FugaCinematic.active() || SilentGateCinematic.active()
                || SwordRainCinematic.hidesHand() || PurpleCinematic.active()) {
            ci.cancel();
        }
    }
}
