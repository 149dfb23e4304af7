/*
 * Overrides the humanoid arms, body and head after vanilla animation for entities in a wand cast.
 * Fuga's pose wins outright. Otherwise the Atomic pose, sampled from AtomicSequence curves at the
 * pose age, is blended over vanilla's angles and mirrored for the left hand. The finished parts
 * are then handed to CastPoseLock.
 */
package net.synenor.mixin;

import net.synenor.api.client.SyneNorClientApi;
import net.synenor.client.AtomicPoseFrames;
import net.synenor.client.AtomicRenderer;
import net.synenor.client.BlockDominionPose;
import net.synenor.client.CastPoseLock;
import net.synenor.client.FugaPose;
import net.synenor.skill.AtomicSequence;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HumanoidModel.class, remap = false)
public abstract class AtomicPoseMixin {
	@Shadow
	@Final
	public ModelPart rightArm;

	@Shadow
	@Final
	public ModelPart leftArm;

	@Shadow
	@Final
	public ModelPart body;

	@Shadow
	@Final
	public ModelPart head;

	@Shadow
	@Final
	public ModelPart hat;

	@Shadow
	@Final
	public ModelPart rightLeg;

	@Shadow
	@Final
	public ModelPart leftLeg;

	/**
	 * After vanilla's humanoid setup, apply the Fuga pose if it is active; otherwise apply the
	 * two-handed Atomic cast pose unless another pose overrides or suppresses it, then store the
	 * result in CastPoseLock.
	 */
	@Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
	private void synenor$raiseWand(HumanoidRenderState state, CallbackInfo ci) {
		// When Fuga applies, it also sets the legs, and the method returns before
		// CastPoseLock.capture, so only the Atomic path is captured.
		if (FugaPose.apply(AtomicPoseFrames.entityId(state), AtomicPoseFrames.partial(state), rightArm, leftArm, body, head)) {
			FugaPose.stance(AtomicPoseFrames.entityId(state), AtomicPoseFrames.partial(state), rightLeg, leftLeg);
			return;
		}
		var pose = AtomicPoseFrames.get(state);
		if (pose == null) return;
		if (BlockDominionPose.shouldOverrideCutscenePose(pose.entityId())) {
			return;
		}
		if (SyneNorClientApi.shouldSuppressVanillaPoseById(pose.entityId())) {
			return;
		}
		AtomicRenderer.Frame frame = pose.frame();
		double renderTime = pose.age();
		float lift = AtomicSequence.armRaise(renderTime);
		float sway = AtomicSequence.armSpread(renderTime);
		float activation = AtomicSequence.activation(renderTime);
		float wrap = AtomicSequence.armWindup(renderTime);
		float turn = AtomicSequence.facing(renderTime);
		boolean right = pose.rightHand();
		// The primary arm is the one on the rightHand side. The (right ? 1 : -1) factors below
		// mirror yaw and roll, so the left-handed pose is a reflection of the right.
		var primaryArm = right ? rightArm : leftArm;
		var supportArm = right ? leftArm : rightArm;
		float resting = 1.0F - AtomicSequence.phase(renderTime, 774.0, 802.0);
		float bodyCommitment = AtomicSequence.phase(renderTime, 320.0, 360.0) * resting;
		// Vanilla pitches are saved before being overwritten so that the later lerp by resting can
		// fade back to them.
		float primaryPitch = primaryArm.xRot;
		float supportPitch = supportArm.xRot;
		primaryArm.xRot = AtomicSequence.armPitch(renderTime);
		primaryArm.yRot = (right ? 1 : -1) * (-0.64F * lift * (1.0F - wrap) * (1.0F - sway) + 0.55F * wrap) * resting;
		primaryArm.zRot = (right ? 1 : -1) * (0.02F * lift * (1.0F - sway) * (1.0F - wrap) - 0.72F * wrap + 1.15F * sway);

		// Mth.lerp(delta, start, end) is start + delta * (end - start): lift 0 gives -0.12 - 1.3 *
		// activation, and lift 1 gives -2.16. The next line pulls that toward -1.05 by wrap; with
		// lift 1 and wrap 0.5 it is -2.16 + 1.11 * 0.5 = -1.605.
		float supportLift = Mth.lerp(lift, -0.12F - 1.3F * activation, -2.16F);
		supportLift = supportLift + (-1.05F - supportLift) * wrap;
		supportArm.xRot = supportLift * (1.0F - sway) - 0.12F * sway;
		supportArm.zRot = (right ? -1 : 1) * (0.02F * lift * (1.0F - sway) * (1.0F - wrap) - 0.88F * wrap + 1.32F * sway) * resting;
		supportArm.yRot = (right ? 1 : -1) * (0.64F * lift * (1.0F - sway) * (1.0F - wrap) - 0.525F * wrap) * resting;

		// With resting at 1 the cast pitch stands, and at 0 vanilla's pitch returns. Primary yaw
		// and support roll and yaw were already scaled by resting, and primary roll is scaled
		// here.
		primaryArm.xRot = Mth.lerp(resting, primaryPitch, primaryArm.xRot);
		supportArm.xRot = Mth.lerp(resting, supportPitch, supportArm.xRot);
		primaryArm.zRot *= resting;

		body.yRot = body.yRot * (1.0F - turn) - 0.12F * bodyCommitment * (1.0F - turn) + 0.2F * wrap;
		body.zRot = -0.035F * bodyCommitment * (1.0F - turn);

		// The hold offset is zero without a frame; otherwise it comes from the frame's waitTicks
		// through holdIdle and is faded by one minus the phase over 406 to 410.
		float hold = frame == null ? 0.0F : AtomicSequence.holdIdle(frame.waitTicks()) * (1.0F - AtomicSequence.phase(renderTime, AtomicSequence.WAIT_TICK, 410.0));
		primaryArm.xRot += hold;
		supportArm.xRot -= hold * 0.8F;
		body.zRot += hold * 0.2F;
		// Entity id plus the cast start time scaled by 0.01 gives each caster and each cast a
		// different gaze value for headLook.
		double gaze = pose.entityId() + (frame == null ? 0.0 : frame.startedAt() * 0.01);
		Vec3 look = AtomicSequence.headLook(renderTime, gaze);
		float attention = AtomicSequence.phase(renderTime, 0.0, 14.0) * resting;
		// Every head angle is multiplied by one minus turn, so as turn reaches 1 the head settles
		// to zero relative to the turned body.
		head.xRot = Mth.lerp(attention, head.xRot, (float) look.x) * (1.0F - turn);
		head.yRot = AtomicSequence.blendHeadYaw(head.yRot, (float) look.y, attention) * (1.0F - turn);
		head.zRot = Mth.lerp(attention, head.zRot, (float) look.z) * (1.0F - turn);
		CastPoseLock.capture(rightArm, leftArm, body, head);
	}
}
