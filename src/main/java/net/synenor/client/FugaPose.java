/*
 * Computes the arm, body and leg rotations for a caster during a cast, driven by the phase and age
 * of the frame that FugaRenderer returns. apply blends the arms() targets into the model parts by
 * a weight that fades out in phase 2, moves the shoulder pivots to follow the body twist, and
 * hands the result to CastPoseLock. stance does the same for the legs in phases 0 and 1. hand and
 * handFocus reuse arms() for phase 0 to estimate hand positions in block units, optionally pulling
 * the right hand toward FugaAimRig.
 */
package net.synenor.client;

import net.synenor.api.client.SyneNorClientApi;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FugaPose {
    /**
     * Body yaw in radians at full draw in phase 0; later phases add up to .23 more as release
     * grows.
     */
    static final float TWIST = 0.85F;
    static final double CLAP = 95;

    private FugaPose() {
    }

    /**
     * Target rotations in radians, plus the weight that apply uses to lerp from the current pose
     * toward them.
     */
    public record Arms(float rightPitch, float rightYaw, float rightRoll, float leftPitch, float leftYaw,
                       float leftRoll, float bodyYaw, float weight) {
    }

    public static boolean apply(int casterId, float partial, ModelPart rightArm, ModelPart leftArm, ModelPart body,
                                ModelPart head) {
        if (BlockDominionPose.shouldOverrideCutscenePose(casterId)) return false;
        if (SyneNorClientApi.shouldSuppressVanillaPoseById(casterId)) return false;
        FugaRenderer.Frame f = FugaRenderer.frameFor(casterId, partial);
        // Returning false leaves the model untouched: there is no frame, the phase is past 2, or
        // phase 2 has reached age 14, the end of the range over which weight fades.
        if (f == null || f.phase() > 2 || (f.phase() == 2 && f.age() >= 14)) return false;
        // When the aim rig is available in phase 0, head yaw is neither fed to the arms nor kept
        // on the head, so the arms and head both face straight ahead.
        boolean aligned = f.phase() == 0 && FugaAimRig.availableFor.test(casterId);
        Arms a = arms(f.phase(), f.age(), head.xRot, aligned ? 0 : head.yRot);
        if (aligned) head.yRot = 0;
        float w = a.weight();
        rightArm.xRot = Mth.lerp(w, rightArm.xRot, a.rightPitch());
        rightArm.yRot = Mth.lerp(w, rightArm.yRot, a.rightYaw());
        rightArm.zRot = Mth.lerp(w, rightArm.zRot, a.rightRoll());
        leftArm.xRot = Mth.lerp(w, leftArm.xRot, a.leftPitch());
        leftArm.yRot = Mth.lerp(w, leftArm.yRot, a.leftYaw());
        leftArm.zRot = Mth.lerp(w, leftArm.zRot, a.leftRoll());
        body.yRot = Mth.lerp(w, body.yRot, a.bodyYaw());
        // Shoulder pivots sit on a radius-5 circle turned by the unweighted body yaw; at yaw 0
        // this gives the default x of -5 and 5 and z of 0.
        rightArm.x = -5 * (float) Math.cos(a.bodyYaw());
        rightArm.z = 5 * (float) Math.sin(a.bodyYaw());
        leftArm.x = 5 * (float) Math.cos(a.bodyYaw());
        leftArm.z = -5 * (float) Math.sin(a.bodyYaw());
        // Capture runs last so the lock holds the final values.
        CastPoseLock.capture(rightArm, leftArm, body, head);
        return true;
    }

    public static Arms arms(int phase, double age, float pitch, float yaw) {
        // Age is clamped to 200 in phase 0, and later phases use 200, so release always starts
        // from the fully drawn pose.
        double charge = phase == 0 ? Math.min(age, 200) : 200;
        // pull rises over charge 48 to 64 and is multiplied back out over 90 to 95.
        float pull = FugaCinematic.smooth(charge, 48, 64) * (1 - FugaCinematic.smooth(charge, 90, CLAP));
        float draw = FugaCinematic.smooth(charge, 144, 190);
        float settle = FugaCinematic.smooth(charge, 172, 200);
        float idle = phase == 0 && age > 200
                ? (float) Math.sin((age - 200) * .065) * .009F * FugaCinematic.smooth(age, 200, 212)
                : 0;
        // With draw at 0 the arms hang forward at -1.35 pitch and pull swings their yaw from ±.55
        // toward ∓.22; with draw at 1 they point at -π/2 (right at -1.5 after phase 0).
        float rightPitch = Mth.lerp(draw, -1.35F - .32F * pull, phase == 0 ? -(float) Math.PI / 2 : -1.5F);
        float leftPitch = Mth.lerp(draw, -1.35F + .26F * pull, -(float) Math.PI / 2);
        float rightYaw = Mth.lerp(draw, Mth.lerp(pull, -.55F, .22F), -.5F);
        float leftYaw = Mth.lerp(draw, Mth.lerp(pull, .55F, -.22F), phase == 0 ? .1F : .42F);
        // Head pitch and yaw are scaled by draw, so the arms follow the view only once drawn.
        rightPitch += pitch * draw + (phase == 0 ? idle : 0);
        leftPitch += pitch * draw;
        rightYaw += yaw * draw;
        leftYaw += yaw * draw;
        // Phase 1 ramps release over ages 0 to 7 and relax over 7 to 18; phase 2 holds both at 1.
        float release = phase == 0 ? 0 : phase == 1 ? FugaCinematic.smooth(age, 0, 7) : 1;
        float relax = phase == 1 ? FugaCinematic.smooth(age, 7, 18) : phase == 2 ? 1 : 0;
        rightPitch += release * .2F;
        rightYaw -= release * .22F;
        leftPitch -= release * (1 - relax) * .32F;
        // rest moves the arms 80% of the way toward -.2 pitch and 0 yaw; at rest .8 a right pitch
        // of -1.5 becomes .2 × -1.5 + .8 × -.2 = -.46.
        float rest = relax * .8F;
        rightPitch = Mth.lerp(rest, rightPitch, -.2F);
        rightYaw = Mth.lerp(rest, rightYaw, 0);
        leftPitch = Mth.lerp(rest, leftPitch, -.2F);
        leftYaw = Mth.lerp(rest, leftYaw, 0);
        float weight = phase == 2 ? 1 - FugaCinematic.smooth(age, 0, 14) : 1;
        // Zero at settle 0 and 1, peaking at .04 when settle is .5.
        float tension = .04F * (float) Math.sin(Math.PI * settle);
        // Right roll goes from -.12 at draw 0 to 0 (phase 0) or -.08 at draw 1, minus .2 ×
        // release. After phase 0 body yaw grows toward .85 + .23 = 1.08 and is scaled by 1 - rest.
        return new Arms(rightPitch - (phase == 0 ? 0 : tension), rightYaw,
                -.12F * (1 - draw) - (phase == 0 ? 0 : .08F) * draw - release * .2F,
                leftPitch, leftYaw, .12F * (1 - draw),
                phase == 0 ? TWIST * draw
                        : ((TWIST + .23F * release) * draw + tension) * (1 - rest), weight);
    }

    /**
     * Adds onto the legs' current rotations and offsets rather than replacing them. draw ramps in
     * over ages 144 to 190 of phase 0 and back out over 10 to 24 of phase 1.
     */
    public static void stance(int casterId, float partial, ModelPart rightLeg, ModelPart leftLeg) {
        if (BlockDominionPose.shouldOverrideCutscenePose(casterId)) return;
        FugaRenderer.Frame f = FugaRenderer.frameFor(casterId, partial);
        if (f == null || f.phase() > 1) return;
        float draw = f.phase() == 0 ? FugaCinematic.smooth(f.age(), 144, 190)
                : 1 - FugaCinematic.smooth(f.age(), 10, 24);
        float hips = .595F * draw;
        rightLeg.xRot += .34F * draw;
        leftLeg.xRot -= .18F * draw;
        rightLeg.yRot += hips;
        leftLeg.yRot += hips;
        // Moves the legs apart along z; at draw 1, hips is .595 and each leg moves about 1.9 × .56
        // ≈ 1.07.
        rightLeg.z += 1.9F * Mth.sin(hips);
        leftLeg.z -= 1.9F * Mth.sin(hips);
        CastPoseLock.capture(rightLeg, leftLeg);
    }

    static Vec3 handFocus(double age, float pitch) {
        return handFocus(age, pitch, false);
    }

    static Vec3 handFocus(double age, float pitch, boolean rig) {
        // Midpoint of the two hands.
        return hand(age, pitch, true, rig).add(hand(age, pitch, false, rig)).scale(.5);
    }

    static Vec3 hand(double age, float pitch, boolean right) {
        return hand(age, pitch, right, false);
    }

    static Vec3 hand(double age, float pitch, boolean right, boolean rig) {
        // Always evaluates the phase 0 pose with zero yaw.
        Arms a = arms(0, age, pitch, 0);
        Vec3 h = right ? wrist(a.rightPitch(), a.rightYaw(), a.rightRoll(), true)
                : wrist(a.leftPitch(), a.leftYaw(), a.leftRoll(), false);
        double side = right ? -1 : 1;
        // Shifts the hand by how far the shoulder pivot moved from its default ±5, in blocks; a
        // body yaw of 0 adds nothing.
        h = h.add(-side * 5 * (Math.cos(a.bodyYaw()) - 1) / 16, 0,
                side * 5 * Math.sin(a.bodyYaw()) / 16);
        // Only the right hand is blended toward FugaAimRig.hand, by FugaAimRig.weight(age).
        return right && rig ? h.lerp(FugaAimRig.hand(age, pitch), FugaAimRig.weight(age)) : h;
    }

    // Hand position in block units relative to the body, from the arm rotation.
    private static Vec3 wrist(float pitch, float yaw, float roll, boolean right) {
        // Rotates a point 9 model pixels down the arm (offset ±1 sideways) in Z, Y, X order.
        Vector3f h = new Quaternionf().rotationZYX(roll, yaw, pitch).transform(
                new Vector3f(right ? -1 : 1, 9, 0));
        // Adds the ±5, 2 shoulder pivot, divides by 16 pixels per block, negates x and z, and
        // measures y down from 1.5.
        return new Vec3(-(h.x + (right ? -5 : 5)) / 16.0, 1.5 - (h.y + 2) / 16.0, -h.z / 16.0);
    }
}
