/*
 * Computes hand and arm poses for the wand's Blue-Red mode and switches the camera around casting.
 * motion reads phase ages from BlueRedRenderer, where a negative age means the phase is not
 * running, turns them into targets and eases them per player in SHOWN, so every render frame sees
 * smooth values. The first-person and third-person methods then turn one Motion snapshot into
 * offsets and rotations. tickCamera keeps its own state in before, cut and idle; idle counts
 * calls, so its delay assumes one call per tick.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.synenor.api.client.SyneNorClientApi;
import net.synenor.config.SyneNorConfig;
import net.synenor.config.WandSkin;
import net.synenor.item.SyneNorItem;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The Blue-Red hand poses: first-person main and off hand, third-person arms, and the camera switch
 * while casting.
 */
public final class BlueRedHand {
    private BlueRedHand() {}

    /** Whether the main hand holds the wand in Blue-Red mode (skill mode 8). */
    public static boolean holds(Player player) {
        ItemStack stack = player.getMainHandItem();
        return stack.getItem() instanceof SyneNorItem
                && SyneNorItem.getSkillMode(stack) == 8;
    }

    /**
     * Whether the wand is drawn as a bare hand: always with the fist skin, otherwise only with the
     * bare-hand option and in skill modes 8, 6 or 10.
     */
    public static boolean bareHand(Player player) {
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof SyneNorItem)) return false;
        if (SyneNorConfig.CLIENT.wandSkin == WandSkin.FIST) return true;
        if (!SyneNorConfig.CLIENT.bareHand) return false;
        int mode = SyneNorItem.getSkillMode(stack);
        return mode == 8
                || mode == 6
                || mode == 10;
    }

    /** A snapshot of the smoothed motion phases in one render frame. */
    record Motion(double blue, double red, double punch, double clasp, double claspTight,
                  double hpPunch, double now) {}

    /**
     * Maps each entity id to its eased blue, red, clasp and clasp tightness, with the clock value
     * of the last update in slot 4.
     */
    private static final Map<Integer, double[]> SHOWN = new HashMap<>();
    /** Camera type before casting forced third person, and before the cinematic forced first person. */
    private static CameraType before, cut;
    /**
     * Counts calls since casting was last active, and advances only while before holds a saved
     * camera.
     */
    private static int idle;

    static Motion motion(int id, float partial) {
        double blueAge = BlueRedRenderer.blueAge(id, partial);
        double redAge = BlueRedRenderer.redChargeAge(id, partial);
        double since = BlueRedRenderer.sinceShot(id, partial);
        double shotAge = BlueRedRenderer.shotChargeAge(id, partial);
        double hpAge = BlueRedRenderer.sinceHollowPurple(id, partial);
        double now = BlueRedRenderer.now(partial);
        // At least 1, so the division below never uses zero or a negative setting.
        double charge = Math.max(1, SyneNorConfig.SERVER.redChargeTicks);
        double blueTarget = blueAge < 0 ? 0 : 1;
        // Red holds half strength as soon as it starts and reaches 1 at the configured charge
        // time. With 20 charge ticks, an age of 10 gives 0.5 + 0.5 × 0.5 = 0.75.
        double redTarget = redAge < 0 ? 0 : 0.5 + 0.5 * Math.min(1, redAge / charge);
        // The clasp starts with the shot charge and tightens over 18 ticks.
        double clasp = shotAge >= 0 ? 1 : 0;
        // An age of 9 gives 0.15 + 0.85 × 0.5 = 0.575, and from 18 on it stays at 1.
        double claspTight = shotAge < 0 ? 0 : 0.15 + 0.85 * Math.min(1, shotAge / 18.0);
        // Ease the shown phases towards their targets over elapsed time; one step covers at most 5 ticks.
        double[] shown = SHOWN.computeIfAbsent(id, k -> new double[] {0, 0, 0, 0, now});
        // If the clock went back, restart from now.
        if (now < shown[4]) shown[4] = now;
        // k is the share of each gap closed in this step. One tick gives 1 − e^(−0.4) ≈ 0.33 and
        // the 5-tick cap about 0.86, while a second call at the same clock value gives 0, so extra
        // renders within a tick ease no further.
        double k = 1 - Math.exp(-Math.min(5, now - shown[4]) / 2.5);
        shown[0] += (blueTarget - shown[0]) * k;
        shown[1] += (redTarget - shown[1]) * k;
        shown[2] += (clasp - shown[2]) * k;
        shown[3] += (claspTight - shown[3]) * k;
        // Storing the clock after the step makes each call ease only by the time since the
        // previous call.
        shown[4] = now;
        // Forget players whose hands have settled, so the map does not grow.
        if (blueTarget == 0 && redTarget == 0 && clasp == 0
                && shown[0] < 1e-3 && shown[1] < 1e-3 && shown[2] < 1e-3) SHOWN.remove(id);
        // punch and hpPunch are not eased; they decay straight from the time since their shot, and
        // are 0 before any shot. For example, 3 ticks after a shot, punch is e^(−1) ≈ 0.37.
        return new Motion(shown[0], shown[1], since < 0 ? 0 : Math.exp(-since / 3.0),
                shown[2], shown[3], hpAge < 0 ? 0 : Math.exp(-hpAge / 5.5), now);
    }

    /** First-person main hand offset: breathing, tremble and the pose of each phase. */
    static Vec3 offset(Motion m, int side) {
        double now = m.now();
        // Gives a slow sway that is present even at rest.
        double breath = 0.012 * Math.sin(now * 0.07);
        // Tremble grows with each active phase and scales the noise added to x and y. Red adds
        // more shake as it charges, reaching 0.011 at full red.
        double tremble = 0.004 * m.blue() + (0.003 + 0.008 * m.red()) * m.red()
                + 0.005 * m.clasp() * m.claspTight();
        // The clasp brings the hand towards the center of the view.
        double knitX = -side * (0.14 + 0.16 * m.claspTight()) * m.clasp();
        double knitY = (0.04 + 0.08 * m.claspTight()) * m.clasp() + 0.05 * m.hpPunch();
        double knitZ = (-0.08 - 0.08 * m.claspTight()) * m.clasp() - 0.28 * m.hpPunch();
        // Blue moves the hand inward, up and towards −z, red moves it outward, down and towards
        // +z, and a punch moves it up to 0.30 towards −z.
        double x = side * (-0.10 * m.blue() + 0.04 * m.red() - 0.06 * m.punch())
                + knitX + tremble * BlueRedDraw.snoise(11, now * 1.7);
        double y = breath + 0.10 * m.blue() - 0.05 * m.red() + 0.05 * m.punch()
                + knitY + tremble * BlueRedDraw.snoise(12, now * 1.9);
        double z = -0.18 * m.blue() + 0.10 * m.red() - 0.30 * m.punch()
                + knitZ;
        return new Vec3(x, y, z);
    }

    /** Moves and turns the first-person main hand. */
    public static void firstPerson(PoseStack pose, Player player, float partial) {
        Motion m = motion(player.getId(), partial);
        // Mirrors every offset and turn for a left-handed player.
        int side = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        Vec3 o = offset(m, side);
        pose.translate(o.x, o.y, o.z);
        // Turns are skipped once the clasp has eased below 1e-3, where they would be negligible.
        if (m.clasp() > 1e-3) {
            pose.rotate(Axis.YP.rotation((float) (side * 0.2 * m.claspTight() * m.clasp())));
            pose.rotate(Axis.ZP.rotation((float) (side * 0.14 * m.claspTight() * m.clasp())));
        }
    }

    /** Whether the off hand currently takes part in the clasp. */
    public static boolean hasOffhandClasp(Player player, float partial) {
        // Uses a higher threshold than the 1e-3 for the main-hand turns, so the off hand joins
        // only once the clasp is clearly under way.
        return holds(player) && motion(player.getId(), partial).clasp() > 0.02;
    }

    /** Pure first-person clasp gate: only a visible local camera may show the two-hand clasp. */
    static boolean isFirstPersonClaspActive(
        boolean firstPerson, boolean invisible, boolean holdsBlueRed, boolean chargingShot) {
        return firstPerson && !invisible && holdsBlueRed && chargingShot;
    }

    /** The clasp gate for the local player and camera. */
    public static boolean isLocalFirstPersonClaspActive() {
        Minecraft mc = Minecraft.getInstance();
        // No client, player or options means no clasp.
        if (mc == null || mc.player == null || mc.options == null) return false;
        LocalPlayer p = mc.player;
        return isFirstPersonClaspActive(
            mc.options.getCameraType().isFirstPerson(), p.isInvisible(), holds(p),
            BlueRedRenderer.isChargingShot(p.getId()));
    }

    /** Moves and turns the first-person off hand into the clasp, and lowers it out of view otherwise. */
    public static void firstPersonOffhand(PoseStack pose, Player player, float partial) {
        Motion m = motion(player.getId(), partial);
        // offSide is always the opposite of the main arm's side.
        int offSide = player.getMainArm() == HumanoidArm.RIGHT ? -1 : 1;
        double clasp = m.clasp(), tight = m.claspTight(), now = m.now();
        double tremble = 0.005 * clasp * tight;
        // With no clasp, the off hand sits 0.22 out to its own side and 0.30 down, out of view. At
        // full clasp and tightness, it moves 0.30 towards the middle and 0.12 up, matching the
        // main hand's knit offsets.
        double tx = -offSide * (0.14 + 0.16 * tight) * clasp + offSide * 0.22 * (1 - clasp)
                + tremble * BlueRedDraw.snoise(31, now * 1.7);
        double ty = (0.04 + 0.08 * tight) * clasp - 0.30 * (1 - clasp)
                + 0.012 * Math.sin(now * 0.07) + tremble * BlueRedDraw.snoise(32, now * 1.9);
        double tz = (-0.08 - 0.08 * tight) * clasp;
        pose.translate(tx, ty, tz);
        // These turns are applied every time; with no clasp, both angles are zero.
        pose.rotate(Axis.YP.rotation((float) (offSide * 0.2 * tight * clasp)));
        pose.rotate(Axis.ZP.rotation((float) (offSide * 0.14 * tight * clasp)));
    }

    // ============================================================ Camera

    /**
     * Switches to third person while casting and back once casting has been idle for 15 ticks;
     * the Purple cinematic forces first person instead.
     */
    static void tickCamera() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Without a player, both saved cameras are dropped, so a later player starts with no saved
        // state.
        if (player == null) {
            before = cut = null;
            return;
        }
        if (PurpleCinematic.active()) {
            // Only the first tick of the cinematic saves the camera and switches it; later ticks
            // return without touching the camera.
            if (cut == null) {
                // Remember the camera from before casting, if casting had already switched it.
                cut = before != null ? before : mc.options.getCameraType();
                before = null;
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            }
            return;
        }
        // After the cinematic, cut is cleared either way, and casting may switch to third person
        // again on this same tick.
        if (cut != null) {
            // restore only if the camera is still in first person
            if (mc.options.getCameraType().isFirstPerson()) mc.options.setCameraType(cut);
            cut = null;
        }
        // A partial of 0 samples the ages at the tick boundary.
        double shot = BlueRedRenderer.sinceShot(player.getId(), 0);
        double hp = BlueRedRenderer.sinceHollowPurple(player.getId(), 0);
        // Casting counts as active through every charge phase and for 25 ticks after a shot or 35
        // after a Hollow Purple, and never when the option is off.
        boolean active = SyneNorConfig.CLIENT.blueRedThirdPerson
                && (BlueRedRenderer.blueAge(player.getId(), 0) >= 0
                || BlueRedRenderer.redChargeAge(player.getId(), 0) >= 0
                || BlueRedRenderer.shotChargeAge(player.getId(), 0) >= 0
                || (shot >= 0 && shot < 25) || (hp >= 0 && hp < 35));
        // Any active tick sets idle to 0. Otherwise idle only counts up while a camera is saved,
        // so the restore comes on the 16th inactive tick in a row.
        if (active) {
            idle = 0;
            // The camera is saved once per cast; a camera already in a third-person view is saved
            // but not changed.
            if (before == null) {
                before = mc.options.getCameraType();
                if (before.isFirstPerson()) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
        } else if (before != null && ++idle > 15) {
            // Leave the camera alone if the player changed it meanwhile.
            if (mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK)
                mc.options.setCameraType(before);
            // before is cleared even when the camera was left alone, so the next cast saves
            // afresh.
            before = null;
        }
    }

    /** The rotations of both third-person arms in one frame, with the weight to blend them in. */
    record ClaspPose(float rightX, float rightY, float rightZ,
                     float leftX, float leftY, float leftZ, float weight) {}

    /** Wraps an angle into [-pi, pi); non-finite angles become 0. */
    static float wrapRadians(float rad) {
        // NaN or infinity would carry into every blend that uses the angle, so they become 0.
        if (!Float.isFinite(rad)) return 0f;
        float pi = 3.1415927f;
        // Angles already in range are returned unchanged.
        if (rad >= -pi && rad < pi) return rad;
        double twoPi = Math.PI * 2.0;
        // Java's % keeps the sign of the dividend, so adding 2π and taking % again maps negatives
        // into [0, 2π) before shifting back. For example, 4.0 gives 0.8584 − 3.1416 ≈ −2.2832,
        // which is 4.0 − 2π.
        double wrapped = ((rad + Math.PI) % twoPi + twoPi) % twoPi - Math.PI;
        float result = (float) wrapped;
        // Rounding to float can land exactly on π, which is folded to −π to keep the upper bound
        // open.
        if (result >= pi) result = -pi;
        return result;
    }

    /**
     * Both arms clasped in front of the body, blending towards the aiming pose of the main arm and
     * a raised off arm as the Hollow Purple shot takes over.
     */
    static ClaspPose thirdPersonClasp(double clasp, double tight, double hpPunch, double now,
                                      float headPitch, float headYaw, boolean rightMain) {
        headYaw = wrapRadians(headYaw);
        // The weight says how strongly this pose overrides the vanilla arms; a fading shot alone
        // carries it to at most 0.95.
        float weight = (float) Math.min(1.0, clasp + hpPunch * 0.95);
        float t = (float) Math.max(0.0, Math.min(1.0, tight));
        float breath = (float) (0.014 * Math.sin(now * 0.14));
        float tremble = (float) (0.012 * t * BlueRedDraw.snoise(23, now * 1.9));
        // Both arms lift from −1.28 to −1.48 radians as the clasp tightens, and they follow 60% of
        // the head pitch.
        float pitch = Mth.lerp(t, -1.28f, -1.48f) + headPitch * 0.60f + breath + tremble;
        // A tighter clasp turns both arms further inward and rolls them more.
        float inward = Mth.lerp(t, 0.24f, 0.60f);
        float roll = Mth.lerp(t, 0.08f, 0.24f);
        // Right and left take opposite inward turns and rolls, so the hands meet in front, and
        // both follow 65% of the head yaw.
        float knitRightX = pitch, knitRightY = headYaw * 0.65f - inward, knitRightZ = -roll;
        float knitLeftX = pitch, knitLeftY = headYaw * 0.65f + inward, knitLeftZ = roll;
        // Share of the shot in the pose; "shootRight" is the aiming main arm, "shootLeft" the off arm.
        float rel = (float) (hpPunch / Math.max(1e-4, clasp + hpPunch));
        // The aiming arm lies a quarter turn below the head pitch with a 0.06 yaw offset, and the
        // off arm is raised with a 0.25 yaw offset and a 0.22 roll, all mirrored for a left main
        // arm.
        float shootRightX = headPitch - 1.5707964f, shootRightY = headYaw - (rightMain ? 0.06f : -0.06f);
        float shootLeftX = -0.85f + headPitch * 0.35f, shootLeftY = headYaw + (rightMain ? 0.25f : -0.25f);
        float shootLeftZ = rightMain ? 0.22f : -0.22f;
        float shootRightZ = 0f;
        // With a right main arm, the right arm takes the aiming pose and the left the off pose;
        // with a left main arm, the roles swap.
        float rx = Mth.lerp(rel, knitRightX, rightMain ? shootRightX : shootLeftX);
        float ry = Mth.lerp(rel, knitRightY, rightMain ? shootRightY : shootLeftY);
        float rz = Mth.lerp(rel, knitRightZ, rightMain ? shootRightZ : shootLeftZ);
        float lx = Mth.lerp(rel, knitLeftX, rightMain ? shootLeftX : shootRightX);
        float ly = Mth.lerp(rel, knitLeftY, rightMain ? shootLeftY : shootRightY);
        float lz = Mth.lerp(rel, knitLeftZ, rightMain ? shootLeftZ : shootRightZ);
        return new ClaspPose(rx, ry, rz, lx, ly, lz, weight);
    }

    /**
     * Third-person arm poses: the clasp when present, otherwise the main arm aims along the head.
     */
    public static void thirdPerson(LivingEntity entity, float partial,
                            ModelPart rightArm, ModelPart leftArm, ModelPart head) {
        // Only a player holding the wand in Blue-Red mode is posed; everyone else keeps the
        // vanilla arms.
        if (!(entity instanceof Player player) || !holds(player)) return;
        // Another skill's visuals may take over the vanilla pose.
        if (SyneNorClientApi.shouldSuppressVanillaPose(entity)) return;
        Motion m = motion(entity.getId(), partial);

        // The clasp uses the head rotation already set on the model for this frame.
        var pose = thirdPersonClasp(m.clasp(), m.claspTight(), m.hpPunch(), m.now(),
                head.xRot, head.yRot, player.getMainArm() == HumanoidArm.RIGHT);
        // Above the threshold, the clasp replaces the aiming branch entirely. Each angle blends
        // from its vanilla value by the weight, so a half-faded clasp sits halfway between the
        // two.
        if (pose.weight() >= 1e-3f) {
            float k = pose.weight();
            rightArm.xRot = Mth.lerp(k, rightArm.xRot, pose.rightX());
            rightArm.yRot = Mth.lerp(k, rightArm.yRot, pose.rightY());
            rightArm.zRot = Mth.lerp(k, rightArm.zRot, pose.rightZ());
            leftArm.xRot = Mth.lerp(k, leftArm.xRot, pose.leftX());
            leftArm.yRot = Mth.lerp(k, leftArm.yRot, pose.leftY());
            leftArm.zRot = Mth.lerp(k, leftArm.zRot, pose.leftZ());
            // Only this clasp branch hands the arms to CastPoseLock; the aiming branch below does
            // not.
            CastPoseLock.capture(rightArm, leftArm);
            return;
        }

        // The strength is the larger of blue and red plus the punch, capped at 1.
        double amount = Math.min(1.0, Math.max(m.blue(), m.red()) + m.punch());
        if (amount < 1e-3) return;
        ModelPart arm = player.getMainArm() == HumanoidArm.RIGHT ? rightArm : leftArm;
        float side = player.getMainArm() == HumanoidArm.RIGHT ? 1f : -1f;
        // Aim along the head; the red charge lowers the arm a little until the punch.
        float aim = head.xRot - (float) (1.5707964) + (float) (0.35 * m.red() * (1 - m.punch()));
        arm.xRot = Mth.lerp((float) amount, arm.xRot, aim);
        // The arm follows the head yaw with a 0.1 offset, mirrored for a left main arm.
        arm.yRot = Mth.lerp((float) amount, arm.yRot, head.yRot - 0.1f * side);
    }
}
