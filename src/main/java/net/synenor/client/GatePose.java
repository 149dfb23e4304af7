/*
 * Computes the caster's arm and head rotations and the wand's placement from a gate frame's ages.
 * Cast age is first mapped by poseClock() onto the timeline the key poses use. track() eases
 * between timed Joints keys; build() gives the opening pose, and joints() switches to the command
 * keys once a command age exists. apply() writes the result onto model parts. handLocal() and
 * toWorld() turn a pose into a world grip point, and wand() places the wand around that hand, the
 * caster's chest and his side. No mutable state is held here.
 */
package net.synenor.client;

import net.synenor.api.client.SyneNorClientApi;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GatePose {
    private GatePose() {
    }

    /** Arm rotations in model radians for both arms, plus the head pitch. */
    public record Joints(float rp, float ry, float rr, float lp, float ly, float lr, float head) {
        /**
         * t = 0 gives this pose and t = 1 gives o. The factor is not clamped, so a value above 1
         * carries the joints past o.
         */
        Joints mix(Joints o, double t) {
            float k = (float) t;
            return new Joints(
                    Mth.lerp(k, rp, o.rp), Mth.lerp(k, ry, o.ry), Mth.lerp(k, rr, o.rr),
                    Mth.lerp(k, lp, o.lp), Mth.lerp(k, ly, o.ly), Mth.lerp(k, lr, o.lr),
                    Mth.lerp(k, head, o.head));
        }
    }

    /// The key poses of the cast, every value a model radian.
    static final Joints REST = new Joints(-0.1f, 0.0f, 0.05f, -0.1f, 0.0f, -0.05f, 0.0f);
    static final Joints HOVER = new Joints(-0.30f, -0.12f, 0.14f, -0.30f, 0.12f, -0.14f, 0.0f);
    /**
     * FACE, HIP, POINT, THROW and AIM set only the right arm, and LIPS only the left. Each arm is
     * read from its own track, so the zeros on the other side never reach the model.
     */
    static final Joints FACE = new Joints(-1.95f, -0.30f, 0.10f, 0.00f, 0.00f, 0.00f, 0.0f);
    static final Joints HIP = new Joints(-0.80f, -0.45f, 0.10f, 0.00f, 0.00f, 0.00f, 0.0f);
    static final Joints LIPS = new Joints(0.00f, 0.00f, 0.00f, -1.78f, 0.60f, -0.04f, 0.0f);
    static final Joints POINT = new Joints(-2.95f, -0.04f, 0.64f, 0.00f, 0.00f, 0.00f, 0.0f);
    static final Joints THROW = new Joints(-0.95f, -0.05f, 0.06f, 0.00f, 0.00f, 0.00f, 0.0f);
    /// Held through the barrage after the throw.
    static final Joints AIM = new Joints(-1.15f, -0.05f, 0.06f, 0.00f, 0.00f, 0.00f, 0.0f);

    public static final double WAND_SCALE = 0.34;

    /// Distances from the grip point to the wand's tip and to its pommel, in blocks.
    static final double TIP = 0.5950000000000001;

    static final double POMMEL = 0.935;
    static final Vec3 UP = new Vec3(0, 1, 0);

    static double sm(double x) {
        x = Mth.clamp(x, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Remaps t from [a, b] onto [0, 1] before easing: sm(11, 10, 12) = sm(0.5) = 0.5. a and b must
     * differ.
     */
    static double sm(double t, double a, double b) {
        return sm((t - a) / (b - a));
    }

    /**
     * A smootherstep with an added term that speeds up the first part of the
     * move while still starting and landing at rest.
     */
    static double heavy(double x) {
        x = Mth.clamp(x, 0.0, 1.0);
        // Not bounded by 1 inside the range: heavy(0.9) is about 0.991 + 0.045 = 1.036, so a move
        // eased with it overshoots a little before settling at 1.
        return x * x * x * (x * (6.0 * x - 15.0) + 10.0) + 0.16 * x * Math.sin(Math.PI * x);
    }

    static double heavy(double t, double a, double b) {
        return heavy((t - a) / (b - a));
    }

    static double smoother(double t, double a, double b) {
        double x = Mth.clamp((t - a) / (b - a), 0, 1);
        return x * x * x * (x * (x * 6 - 15) + 10);
    }

    private record Key(double t, Joints pose) {
    }

    private static Joints track(double t, Key... keys) {
        return track(t, true, keys);
    }

    /// The pose at {@code t} between timed keys, eased with {@link #heavy} or
    /// with {@link #smoother}; before the first key and after the last the
    /// end poses hold.
    private static Joints track(double t, boolean heavy, Key... keys) {
        // Keys must be in rising time order, with at least one given. A time equal to a key's time
        // falls into the next segment with weight 0. Two keys at the same time only skip the
        // zero-length segment, so no division by zero occurs.
        if (t <= keys[0].t) {
            return keys[0].pose;
        }

        for (int i = 1; i < keys.length; i++) {
            if (t < keys[i].t) {
                return keys[i - 1].pose
                        .mix(
                                keys[i].pose, heavy ? heavy(t, keys[i - 1].t, keys[i].t) : smoother(t, keys[i - 1].t, keys[i].t));
            }
        }

        return keys[keys.length - 1].pose;
    }

    /**
     * Matching points of the cast's timeline ({@code NEW_T}) and of the
     * timeline the pose keys are authored on ({@code OLD_T}).
     */
    private static final double[] NEW_T = {0.0, 290.0, 330.0, 340.0, 400.0, 455.0};
    private static final double[] OLD_T = {0.0, 12.0, 46.0, 70.0, 250.0, 296.0};
    static final double PALM = 10.0;
    static final double SPIN_FROM = 25.0;
    static final double SPIN_TO = 46.0;

    /** Maps cast time onto the pose keys' timeline (piecewise linear). */
    static double poseClock(double t) {
        for (int i = 1; i < NEW_T.length; i++) {
            if (t < NEW_T[i]) {
                // Both tables must have the same length and rise strictly. t = 310 lies in [290,
                // 330) and maps to 12 + 20 · 34 / 40 = 29. The first 290 cast ticks cover only key
                // ticks 0 to 12, and a negative t extrapolates the first segment below 0.
                return OLD_T[i - 1] + (t - NEW_T[i - 1]) * (OLD_T[i] - OLD_T[i - 1]) / (NEW_T[i] - NEW_T[i - 1]);
            }
        }
        // Past 455 the key timeline runs one to one, offset so that 455 maps to 296.
        return OLD_T[OLD_T.length - 1] + (t - NEW_T[NEW_T.length - 1]);
    }

    /** Inverse of {@link #poseClock}: pose-key time back to cast time. */
    static double fromOld(double old) {
        for (int i = 1; i < OLD_T.length; i++) {
            if (old < OLD_T[i]) {
                // fromOld(29) gives 290 + 17 · 40 / 34 = 310, undoing the poseClock() example.
                return NEW_T[i - 1] + (old - OLD_T[i - 1]) * (NEW_T[i] - NEW_T[i - 1]) / (OLD_T[i] - OLD_T[i - 1]);
            }
        }
        return NEW_T[NEW_T.length - 1] + (old - OLD_T[OLD_T.length - 1]);
    }

    /** The pose before the command, at an age already on the pose keys' timeline. */
    private static Joints build(double age) {
        // Right arm: rest to hover by 1, up to the face by 30, down to the hip by 68, held there,
        // then raised to the point by 296.
        Joints r = track(
                age, false,
                new Key(0, REST), new Key(1, HOVER), new Key(12, HOVER),
                new Key(30, FACE), new Key(46, FACE), new Key(68, HIP),
                new Key(258, HIP), new Key(296, POINT));
        // Left arm: up to the lips between 10.59 and 11.83, held until 250, back to rest by 276.
        Joints l = track(
                age, false,
                new Key(0, REST), new Key(10.59, REST), new Key(11.83, LIPS),
                new Key(250, LIPS), new Key(276, REST));
        // The head pitch rises by 0.20 with the left hand and falls back as it leaves. It then
        // eases to -0.14 from 262 to 296 and holds that until the command.
        double chorus = 0.20 * smoother(age, 10.59, 11.83) * (1.0 - sm(age, 250, 276));
        chorus -= 0.14 * smoother(age, 250 + 12, 296);

        return new Joints(r.rp, r.ry, r.rr, l.lp, l.ly, l.lr, (float) chorus);
    }

    /**
     * The full pose for a frame: the opening poses until the command, then
     * point, throw and aim through the barrage, returning to rest after it. A
     * slight breathing motion rides on top throughout.
     */
    public static Joints joints(double age, double command, double endStart) {
        // Only age is remapped; command and endStart stay in cast ticks.
        age = poseClock(age);
        Joints j;
        if (command < 0.0) {
            j = build(age);
        } else {
            // Eased with heavy(): point, throw by 8, aim by 18, held to the barrage end (at least
            // 12), and back to rest 28 ticks later.
            Joints r = track(
                    command,
                    new Key(0, POINT),
                    new Key(8, THROW),
                    new Key(18, AIM),
                    new Key(Math.max(12, endStart), AIM),
                    new Key(Math.max(12, endStart) + 28, REST));

            // The left arm rests, and the head pitch falls from 0.05 to 0 over the 28 ticks after
            // endStart, while the right arm returns.
            j = new Joints(r.rp, r.ry, r.rr, REST.lp, REST.ly, REST.lr, (float) (0.05 * (1.0 - sm(command, endStart, endStart + 28))));
        }

        // Small constant motion so the pose is never perfectly still.
        float breath = (float) Math.sin(age * 0.09) * 0.012f;

        // The breath lifts both arm pitches equally and tilts the rolls in mirrored directions,
        // with half of it on the head. It uses the remapped age.
        return new Joints(j.rp + breath, j.ry, j.rr + breath * 0.6f, j.lp + breath, j.ly, j.lr - breath * 0.6f, j.head + breath * 0.5f);
    }

    /// Command age at which the barrage ends.
    static double endStart(SilentGateRenderer.Frame f) {
        return 12 + f.barrageTicks();
    }

    /// The pose for a renderer frame.
    public static Joints joints(SilentGateRenderer.Frame f) {
        return joints(f.age(), f.commandAge(), endStart(f));
    }

    /**
     * Drives the caster's model parts from the pose while the gate cutscene
     * plays. Returns false, leaving the parts untouched, when another pose
     * takes precedence or no gate frame is running for the caster.
     */
    public static boolean apply(int casterId, float partial, ModelPart rightArm, ModelPart leftArm, ModelPart body, ModelPart head) {
        if (BlockDominionPose.shouldOverrideCutscenePose(casterId)) {
            return false;
        }

        if (SyneNorClientApi.shouldSuppressVanillaPoseById(casterId)) {
            return false;
        }

        SilentGateRenderer.Frame f = SilentGateRenderer.frame(casterId, partial);
        if (f == null || f.age() < 0.0) {
            return false;
        }

        Joints j = joints(f);
        rightArm.xRot = j.rp;
        rightArm.yRot = j.ry;
        rightArm.zRot = j.rr;
        leftArm.xRot = j.lp;
        leftArm.yRot = j.ly;
        leftArm.zRot = j.lr;
        head.xRot = j.head;
        // Head yaw and roll and body yaw are zeroed, so only the pose's head pitch shows and the
        // arms stay aligned with the body yaw that toWorld() uses.
        head.yRot = 0.0f;
        head.zRot = 0.0f;
        body.yRot = 0.0f;
        CastPoseLock.capture(rightArm, leftArm, body, head);

        return true;
    }

    /// A hand's grip point and the direction of its arm.
    public record Hand(Vec3 pos, Vec3 axis) {
    }

    /**
     * The hand in the caster's local space, in blocks: the point {@code len}
     * pixels down the rotated arm, and the arm's downward direction.
     */
    static Hand handLocal(float pitch, float yaw, float roll, boolean right, double len) {
        // rotationZYX turns the arm's model-space vector by pitch about X first, then yaw about Y,
        // then roll about Z.
        Quaternionf q = new Quaternionf().rotationZYX(roll, yaw, pitch);
        // The grip sits 1 pixel to the arm's outer side and len pixels down it. Model Y points
        // down, so (0, 1, 0) is the arm's direction toward the hand.
        Vector3f p = q.transform(new Vector3f(right ? -1 : 1, (float) len, 0));
        Vector3f d = q.transform(new Vector3f(0, 1, 0));

        // Model pixels to blocks: 16 px per block, model Y points down.
        return new Hand(
                new Vec3(-(p.x + (right ? -5 : 5)) / 16, 1.5 - (p.y + 2) / 16, -p.z / 16),
                new Vec3(-d.x, -d.y, -d.z));
    }

    /**
     * Local position to world: local X along the caster's right, Y up, Z
     * along his facing, offset from his feet.
     */
    static Vec3 toWorld(Vec3 feet, double bodyYawDeg, Vec3 local) {
        Vec3 f = Vec3.directionFromRotation(0, (float) bodyYawDeg);
        // For yaw 0, f is (0, 0, 1) and r = f × UP is (-1, 0, 0), so a local (0.375, 0.75, 0)
        // lands at feet + (-0.375, 0.75, 0).
        Vec3 r = f.cross(UP);

        return feet.add(r.scale(local.x)).add(0.0, local.y, 0.0).add(f.scale(local.z));
    }

    /// Like {@link #toWorld}, for a direction, so without the offset.
    static Vec3 dirToWorld(double bodyYawDeg, Vec3 local) {
        Vec3 f = Vec3.directionFromRotation(0, (float) bodyYawDeg);
        Vec3 r = f.cross(UP);

        return r.scale(local.x).add(0.0, local.y, 0.0).add(f.scale(local.z));
    }

    /// The right hand in world space, for a caster standing at {@code feet} with the given body yaw.
    public static Hand rightHand(Joints j, Vec3 feet, double bodyYawDeg) {
        Hand h = handLocal(j.rp, j.ry, j.rr, true, 10.0);
        return new Hand(toWorld(feet, bodyYawDeg, h.pos), dirToWorld(bodyYawDeg, h.axis));
    }

    public static Hand leftHand(Joints j, Vec3 feet, double bodyYawDeg) {
        Hand h = handLocal(j.lp, j.ly, j.lr, false, 10.0);
        return new Hand(toWorld(feet, bodyYawDeg, h.pos), dirToWorld(bodyYawDeg, h.axis));
    }

    public record Wand(Vec3 pos, Vec3 axis, Vec3 face) {
        public Vec3 tip() {
            return pos.add(axis.scale(TIP));
        }

        public Vec3 pommel() {
            return pos.subtract(axis.scale(POMMEL));
        }
    }

    /**
     * The wand's spin angle while it is taken into the hand: a small wind-up
     * back, then one full turn and a bit more.
     */
    public static double spinAngle(double age) {
        // The turn term is 2π + 0.4, so from age 46 on, the -0.4 wind-up and the turn sum to
        // exactly 2π, one full turn. heavy() makes the turn overshoot slightly before that.
        return -0.4 * sm(age, 20.0, 25.0) + 6.683185307179587 * heavy(age, SPIN_FROM, SPIN_TO);
    }

    /** Blend of two unit vectors (lerp plus renormalize). */
    static Vec3 slerp(Vec3 a, Vec3 b, double t) {
        Vec3 v = a.scale(1.0 - t).add(b.scale(t));
        // opposite vectors can cancel out; keep the start then
        return v.lengthSqr() < 1.0E-6 ? a : v.normalize();
    }

    /**
     * The direction the wand's face points: {@code forward} made perpendicular
     * to the axis ({@code right} if forward runs along it), turned by
     * {@code roll} about the axis.
     */
    static Vec3 faceFor(Vec3 axis, Vec3 forward, Vec3 right, double roll) {
        // Removes the part of forward that runs along the axis; the axis must be a unit vector.
        Vec3 f = forward.subtract(axis.scale(forward.dot(axis)));
        if (f.lengthSqr() < 1.0E-4) {
            f = right.subtract(axis.scale(right.dot(axis)));
        }
        f = f.normalize();

        // g = axis × f is perpendicular to both, so roll turns the face about the axis: roll 0
        // gives f, π/2 gives g.
        Vec3 g = axis.cross(f);
        return f.scale(Math.cos(roll)).add(g.scale(Math.sin(roll)));
    }

    /**
     * Where the wand sits and points right now, in world space. Before the
     * command it floats in front of the caster, is taken into the right hand
     * with a spin, held, and let go to hover at his side; after the command
     * it is drawn back from his side into the hand as the barrage ends.
     */
    public static Wand wand(double age, double command, double endStart, Vec3 feet, double bodyYawDeg) {
        Joints j = joints(age, command, endStart);
        // raw keeps the cast-tick age for the 286 to 302 leave window and the front bob;
        // everything else uses the key timeline.
        double raw = age;
        age = poseClock(age);
        Hand hand = rightHand(j, feet, bodyYawDeg);
        Vec3 f = Vec3.directionFromRotation(0, (float) bodyYawDeg);
        Vec3 r = f.cross(UP);
        Vec3 chest = feet.add(f.scale(1.05)).add(r.scale(0.05)).add(0.0, 1.3 + 0.045 * Math.sin(age * 0.12), 0.0);
        // Before the hand takes it, the wand floats further in front and higher up.
        double leave = smoother(raw, 286, 302);
        Vec3 front = feet.add(f.scale(1.5)).add(0.0, 1.5 + 0.03 * Math.sin(raw * 0.05), 0.0);
        // In key time, leave runs from about 11.8 to 22.2 and overlaps take (12 to 30), so the
        // float point slides from the front toward the chest as the wand moves toward the hand.
        chest = front.lerp(chest, leave);

        // Hover point at the caster's right side.
        Vec3 side = feet.add(r.scale(0.85)).add(f.scale(0.12)).add(0.0, 1.15 + 0.05 * Math.sin(age * 0.1), 0.0);
        Vec3 hoverAxis = new Vec3(Math.sin(age * 0.05) * 0.08, 1.0, Math.cos(age * 0.07) * 0.06).normalize();
        double roll = age * 0.05;

        if (command >= 0.0) {
            // During the barrage, back stays 0 and the wand hovers at the side. From endStart + 6
            // to endStart + 40 it is drawn to just above the grip, its axis turns forward and
            // down, and its roll fades out.
            double back = sm(command, endStart + 6, endStart + 40);
            Vec3 held = hand.pos.add(0.0, 0.02, 0.0);
            Vec3 pos = side.lerp(held, back);
            Vec3 axis = slerp(hoverAxis, f.scale(0.85).add(0.0, -0.5, 0.0).normalize(), back);
            return new Wand(pos, axis, faceFor(axis, f, r, roll * (1.0 - back)));
        }

        // Spin in the plane across the arm.
        Vec3 a = hand.axis;
        // lateral is the caster's right with its part along the arm removed. With normal = a ×
        // lateral, the two span the plane in which the axis turns by theta.
        Vec3 lateral = r.subtract(a.scale(r.dot(a))).normalize();
        Vec3 normal = a.cross(lateral).normalize();
        double theta = spinAngle(age);
        Vec3 spinAxis = lateral.scale(Math.cos(theta)).add(normal.scale(Math.sin(theta))).normalize();

        // The spin centre lies 0.1 blocks past the grip, along the arm's downward axis.
        Vec3 spinPos = hand.pos.add(a.scale(0.1));
        // The axis the wand settles on once caught.
        Vec3 gripAxis = r.scale(0.99).add(0.0, 0.14, 0.0).normalize();
        double take = smoother(age, 12.0, 30.0);
        // take (12 to 30) brings the wand from the chest to the spin point and its axis from hover
        // to spin. The spin runs from 25 to 46, then catchK (46 to 56) moves the wand to the grip
        // and onto gripAxis.
        double catchK = smoother(age, 46.0, 56.0);

        Vec3 pos = chest.lerp(spinPos, take).lerp(hand.pos, catchK);
        Vec3 axis = slerp(slerp(hoverAxis, spinAxis, take), gripAxis, catchK);
        // The face turns from the caster's facing to the arm's direction as the wand is taken.
        double flat = sm(age, 16.0, 26.0);
        // The extra half turn, π·(1 − leave)·(1 − flat), flips the face while the wand still
        // floats in front. It is gone once leave or flat reaches 1.
        Vec3 face = faceFor(axis, a.scale(flat).add(f.scale(1.0 - flat)), r, roll * (1.0 - flat) + Math.PI * (1.0 - leave) * (1.0 - flat));
        // Letting go: back to the hover at his side.
        double rel = smoother(age, 248, 272);

        if (rel > 0.0) {
            pos = pos.lerp(side, rel);
            axis = slerp(axis, hoverAxis, rel);
            face = faceFor(axis, f, r, roll * rel);
        }

        return new Wand(pos, axis, face);
    }

    public static Wand wand(SilentGateRenderer.Frame f, Vec3 feet, double bodyYawDeg) {
        return wand(f.age(), f.commandAge(), endStart(f), feet, bodyYawDeg);
    }

    /**
     * How strongly mana gathers at the hand this frame, in [0, 1]: rising at
     * the start, easing off later in the opening, and after the command
     * held through the barrage before fading out.
     */
    public static double manaGain(SilentGateRenderer.Frame f) {
        double a = f.age();
        // Uses the raw cast age: the gain rises over ticks 0 to 22, then eases to 0.55 over 360 to
        // 420.
        double g = sm(a, 0.0, 22.0)
                * (1.0 - 0.45 * sm(a, 360.0, 420.0));

        if (f.commandAge() >= 0.0) {
            double end = endStart(f);
            // After the command the gain is at least 0.7 by 8 ticks in, then fades to 0 between
            // end and end + 233. At age 450, command age 4 and end 52 this gives max(0.55, 0.7 ·
            // 0.5) · 1 = 0.55.
            g = Math.max(g, 0.7 * sm(f.commandAge(), 0.0, 8.0))
                    * (1.0 - sm(f.commandAge(), end, end + 238.0 - 5.0));
        }

        return Math.max(0.0, g);
    }
}
