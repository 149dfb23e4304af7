/*
 * Poses the caster's arms and head during sword rain. It picks two joint presets from the frame's
 * timing and weights the blend between them over a tick window. apply fetches the frame and first
 * defers to other pose overrides. It then writes the rotations onto the model parts and passes
 * them to CastPoseLock.
 */
package net.synenor.client;

import net.synenor.api.client.SyneNorClientApi;
import net.synenor.skill.SwordRainSequence;
import net.minecraft.client.model.geom.ModelPart;

public final class SwordRainPose {
    private SwordRainPose() {}

    /**
     * Presets are read by apply in the order right pitch, yaw, roll, then left pitch, yaw, roll,
     * then head pitch. Values are radians, as ModelPart rotations are.
     */
    static final GatePose.Joints HANG = new GatePose.Joints(-0.12F, 0, 0.22F, -0.12F, 0, -0.22F, 0);
    static final GatePose.Joints CROSSED = new GatePose.Joints(0.35F, 0, 0.55F, 0.35F, 0, -0.55F, -0.20F);
    static final GatePose.Joints RAISED = new GatePose.Joints(-0.25F, 0, 2.45F, -0.25F, 0, -2.45F, -0.60F);
    static final GatePose.Joints SPREAD = new GatePose.Joints(-0.30F, 0, 1.90F, -0.30F, 0, -1.90F, -0.45F);
    static final GatePose.Joints WAITING = new GatePose.Joints(-3.05F, 0, 0.08F, -0.06F, 0, -0.12F, 0.50F);
    static final GatePose.Joints COMMAND = new GatePose.Joints(-0.55F, 0.45F, -0.35F, -0.10F, 0, -0.15F, 0.60F);

    /**
     * A non-negative attackAge takes priority over age. Before the attack the pose goes hang to
     * crossed, then toward raised from 79, spread from 150 and waiting from 215. After the attack
     * it goes waiting to command over ticks 0 to 4, back toward waiting from 105, and to hang from
     * 495. The 495 test comes first because those ticks also pass the later tests.
     */
    static GatePose.Joints joints(SwordRainRenderer.Frame f) {
        double a = f.age(), c = f.attackAge();
        if (c >= 0) {
            if (c >= SwordRainSequence.FINISH_TO) return WAITING.mix(HANG, GatePose.sm(c, SwordRainSequence.FINISH_TO, 515));
            if (c < 105) return WAITING.mix(COMMAND, GatePose.heavy(c, 0, 4));
            return COMMAND.mix(WAITING, GatePose.sm(c, 105, 130));
        }
        if (a < 79) return HANG.mix(CROSSED, GatePose.sm(a, 0, 20));
        if (a < 150) return CROSSED.mix(RAISED, GatePose.heavy(a, 79, 87));
        if (a < 215) return RAISED.mix(SPREAD, GatePose.sm(a, 150, 170));
        return SPREAD.mix(WAITING, GatePose.sm(a, 215, SwordRainSequence.BUILD_TICKS));
    }

    /**
     * Returns false to leave the model untouched when another override claims this caster, or when
     * no frame has started yet. Head yaw, head roll and body yaw are set to zero, so only the
     * preset rotations show.
     */
    public static boolean apply(int casterId, float partial, ModelPart rightArm, ModelPart leftArm, ModelPart body, ModelPart head) {
        if (BlockDominionPose.shouldOverrideCutscenePose(casterId)) return false;
        if (SyneNorClientApi.shouldSuppressVanillaPoseById(casterId)) return false;
        SwordRainRenderer.Frame f = SwordRainRenderer.frame(casterId, partial);
        if (f == null || f.age() < 0) return false;
        GatePose.Joints j = joints(f);
        rightArm.xRot = j.rp(); rightArm.yRot = j.ry(); rightArm.zRot = j.rr();
        leftArm.xRot = j.lp(); leftArm.yRot = j.ly(); leftArm.zRot = j.lr();
        head.xRot = j.head(); head.yRot = 0; head.zRot = 0;
        body.yRot = 0;
        CastPoseLock.capture(rightArm, leftArm, body, head);
        return true;
    }
}
