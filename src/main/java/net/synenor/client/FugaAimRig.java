/*
 * Computes three arm joints for the draw pose, in model units of 16 per block, from the hand
 * positions FugaPose.hand gives at the real pitch and at zero pitch. joints() pulls the hand back
 * along the pitch direction and places the elbow behind it. hand() maps the point 7/8 of the way
 * from elbow to tip back to block units.
 */
package net.synenor.client;

import java.util.function.IntPredicate;

import net.minecraft.world.phys.Vec3;

/** Three-joint arm rig for the draw pose. */
public final class FugaAimRig {
    private FugaAimRig() {}
    /**
     * Rejects every id until it is replaced.
     */
    public static IntPredicate availableFor = id -> false;

    public record Joints(Vec3 shoulder, Vec3 elbow, Vec3 tip) {}

    public static float weight(double age) {
        return age < 144 ? 0f : FugaCinematic.smooth(age, 144, 184);
    }

    public static Joints joints(double age, float pitch) {
        float turn = FugaPose.arms(0, age, pitch, 0).bodyYaw();
        Vec3 shoulder = new Vec3(-5.0 * Math.cos(turn), 2.0, 5.0 * Math.sin(turn));
        Vec3 front = FugaPose.hand(age, pitch, false, false);
        Vec3 level = FugaPose.hand(age, 0f, false, false);
        Vec3 frontModel = new Vec3(-front.x * 16.0, (1.5 - front.y) * 16.0, -front.z * 16.0);
        double drawLength = 3.0 + level.z * 16.0;
        Vec3 direction = new Vec3(0.0, Math.sin(pitch), -Math.cos(pitch));
        Vec3 hand = frontModel.subtract(direction.scale(drawLength));
        Vec3 rear = hand.subtract(direction.scale(5.0));
        Vec3 elbow = new Vec3(-5.5, rear.y, rear.z - 1.5 * Math.cos(pitch));
        // Extending elbow-to-hand by 8/7 puts the hand at 7/8 of the segment, which hand()
        // recovers with lerp 0.875.
        Vec3 tip = elbow.add(hand.subtract(elbow).scale(8.0 / 7.0));
        return new Joints(shoulder, elbow, tip);
    }

    public static Vec3 hand(double age, float pitch) {
        Joints j = joints(age, pitch);
        Vec3 p = j.elbow().lerp(j.tip(), 0.875);
        return new Vec3(-p.x / 16.0, 1.5 - p.y / 16.0, -p.z / 16.0);
    }
}
