/*
 * Keeps a per-entity flight pose for the BlockDominion skill on the client and turns it into body
 * and limb transforms at render time. tickEntity runs once per game tick: it picks target pitch,
 * roll and mode weights (glide, hover, perch, landing) from movement and skill flags, and eases
 * the stored values toward them. The render-side methods then interpolate between each value and
 * its previous-tick copy by partialTick. They either rotate the whole body on the PoseStack or
 * blend arm, leg and head rotations into the model parts. State lives in a static map keyed by
 * entity id, which prune and reset clear.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.synenor.api.client.SyneNorClientApi;
import net.synenor.skill.BlockDominionBrain;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class BlockDominionPose {

    /**
     * Every eased value has a prev copy written at the start of each tick, so that renderers can
     * interpolate smoothly between two ticks.
     */
    private static final class PoseState {
        float pitchDeg;
        float prevPitchDeg;
        float rollDeg;
        float prevRollDeg;
        float glideWeight;
        float prevGlideWeight;
        float hoverWeight;
        float prevHoverWeight;
        float perchWeight;
        float prevPerchWeight;
        float landWeight;
        float prevLandWeight;
        /**
         * Starts far in the past, so landAge begins well above 22 and no landing settle plays
         * until triggerHeroLanding sets this field.
         */
        long landStartTick = -1000L;
        /**
         * NaN marks that no yaw has been seen yet, so the first flying tick gets a yaw delta of
         * zero rather than a jump.
         */
        float lastYaw = Float.NaN;
        long lastTick;
    }

    /**
     * Holds one entry per entity id that has been ticked or has landed; entries stay until prune
     * drops stale ones or reset clears the map.
     */
    private static final Map<Integer, PoseState> STATES = new HashMap<>();

    private BlockDominionPose() {
    }

    public static void reset() {
        STATES.clear();
    }

    /** Starts the grounding settle animation for the given entity. */
    public static void triggerHeroLanding(int entityId, long nowTick) {
        // Creates the state if needed and stamps lastTick, so an entity that was never ticked is
        // not dropped by the next prune before its landing plays.
        PoseState st = STATES.computeIfAbsent(entityId, k -> new PoseState());
        st.landStartTick = nowTick;
        st.lastTick = nowTick;
    }

    public static void tickEntity(LivingEntity entity, boolean flying, boolean glideMode, boolean boosting, boolean volleyCharging, long nowTick) {
        // Same as the full overload with meteorDive false.
        tickEntity(entity, flying, glideMode, boosting, volleyCharging, false, nowTick);
    }

    public static void tickEntity(LivingEntity entity, boolean flying, boolean glideMode, boolean boosting, boolean volleyCharging, boolean meteorDive, long nowTick) {
        if (entity == null) {
            return;
        }
        PoseState st = STATES.computeIfAbsent(entity.getId(), k -> new PoseState());
        // Saves the current values as the previous frame before any target is applied, which the
        // partial-tick getters rely on.
        st.prevPitchDeg = st.pitchDeg;
        st.prevRollDeg = st.rollDeg;
        st.prevGlideWeight = st.glideWeight;
        st.prevHoverWeight = st.hoverWeight;
        st.prevPerchWeight = st.perchWeight;
        st.prevLandWeight = st.landWeight;
        st.lastTick = nowTick;

        Vec3 vel = entity.getDeltaMovement();
        double speed = vel.length();
        double horizSpeed = Math.sqrt(vel.x * vel.x + vel.z * vel.z);

        float targetPitch = 0.0F;
        float targetRoll = 0.0F;
        float targetGlide = 0.0F;
        float targetHover = 0.0F;
        float targetPerch = 0.0F;

        if (flying && !volleyCharging) {
            float yaw = entity.getYRot();
            // wrapDegrees keeps the delta in the range -180 to 180, so turning from 179 to -179
            // gives +2 rather than -358.
            float yawDelta = Float.isNaN(st.lastYaw) ? 0.0F : Mth.wrapDegrees(yaw - st.lastYaw);
            st.lastYaw = yaw;

            // Perch takes priority over every other flight mode and zeroes pitch and roll, so the
            // body stays upright.
            if (BlockDominionRenderer.isSovereignPerchVisual(entity.getId())) {
                targetPerch = 1.0F;
                targetHover = 0.0F;
                targetGlide = 0.0F;
                targetPitch = 0.0F;
                targetRoll = 0.0F;
            } else if (meteorDive) {
                targetGlide = 1.0F;
                // Below a speed of 0.14 the velocity direction is unreliable, so the look vector
                // is used instead.
                Vec3 dir = speed > 0.14 ? vel.normalize() : entity.getViewVector(1.0F);
                double dh = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
                float divePitchDeg = (float) Math.toDegrees(Math.atan2(-dir.y, Math.max(0.01, dh)));
                // The dive is held nearly head-down. Level travel gives 86, which is clamped up to
                // 128. A straight drop gives atan2(1, 0.01) ≈ 89.4°, so 86 + 76.9 ≈ 162.9, inside
                // the 166 cap.
                targetPitch = Mth.clamp(86.0F + divePitchDeg * 0.86F, 128.0F, 166.0F);
                targetRoll = Mth.clamp(yawDelta * 1.2F, -16.0F, 16.0F);
            } else if (glideMode || boosting && speed > 0.65) {
                targetGlide = 1.0F;
                Vec3 dir = speed > 0.14 ? vel.normalize() : entity.getViewVector(1.0F);
                double dh = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
                // The 0.02 floor on the horizontal part avoids atan2(…, 0) for a purely vertical
                // direction. A straight-down glide gives about 88.9°, so the pitch is 82 + 76.4 ≈
                // 158.4.
                float flightPitchDeg = (float) Math.toDegrees(Math.atan2(-dir.y, Math.max(0.02, dh)));
                /// Pitch follows the flight direction, roll follows turning.
                targetPitch = Mth.clamp(82.0F + flightPitchDeg * 0.86F, 10.0F, 160.0F);
                // Roll is scaled by how horizontal the body is. At a pitch of 82 the factor is
                // about 0.99, and a 5° turn gives 5 × 2.1 × 0.99 ≈ 10.4° of roll. At a pitch of 10
                // the factor drops to its 0.15 floor.
                float horizFactor = Mth.clamp((float) Math.sin(Math.toRadians(targetPitch)), 0.15F, 1.0F);
                targetRoll = Mth.clamp(yawDelta * 2.1F * horizFactor, -24.0F, 24.0F);
            } else {
                targetHover = 1.0F;
                // The hover lean grows with horizontal speed up to 0.72. At 0.36 the lean is 0.5,
                // so the pitch is 6 + 14 = 20°.
                float speedLean = Mth.clamp((float) (horizSpeed / 0.72), 0.0F, 1.0F);
                targetPitch = 6.0F + speedLean * 28.0F;
                targetRoll = Mth.clamp(yawDelta * 0.95F, -12.0F, 12.0F);
            }
        } else {
            // Yaw is still tracked while not flying, so the first flying tick does not see a large
            // stale turn.
            st.lastYaw = entity.getYRot();
        }

        // Each tick closes 22% of the gap to the target, so about 92% is reached after ten ticks.
        // Perch eases slower, at 0.16.
        st.pitchDeg = Mth.lerp(0.22F, st.pitchDeg, targetPitch);
        st.rollDeg = Mth.lerp(0.22F, st.rollDeg, targetRoll);
        st.glideWeight = Mth.lerp(0.22F, st.glideWeight, targetGlide);
        st.hoverWeight = Mth.lerp(0.22F, st.hoverWeight, targetHover);
        st.perchWeight = Mth.lerp(0.16F, st.perchWeight, targetPerch);

        long landAge = nowTick - st.landStartTick;
        // The landing target is full for ticks 0–11 after the trigger and then fades linearly over
        // ticks 12–21. At tick 17 it is 1 − 5/10 = 0.5, and from tick 22 on it is 0. It only
        // applies while not flying.
        float targetLand = (!flying && landAge >= 0 && landAge < 22)
                ? (landAge < 12 ? 1.0F : Mth.clamp(1.0F - (landAge - 12) / 10.0F, 0.0F, 1.0F))
                : 0.0F;
        // Landing rises fast (0.55) and settles slower (0.28), so the squat snaps in and eases
        // out.
        st.landWeight = Mth.lerp(targetLand > st.landWeight ? 0.55F : 0.28F, st.landWeight, targetLand);
    }

    public static void prune(long nowTick) {
        // Removes any entity not ticked or landed within the last 40 ticks.
        STATES.entrySet().removeIf(e -> nowTick - e.getValue().lastTick > 40L);
    }

    /**
     * Winged or volley-charging entities keep their pose; for the local player only while no cutscene
     * is active and movement is not locked.
     */
    static boolean shouldOverrideCutscenePose(boolean wingFlying, boolean volleyCharging,
            boolean isLocal, boolean cutsceneActive, boolean movementLocked) {
        // Without wing flight or volley charging there is no pose to keep. Otherwise a remote
        // entity always keeps its pose, and the local player keeps it only while both the cutscene
        // and the movement lock are off.
        if (!wingFlying && !volleyCharging) {
            return false;
        }
        return !isLocal || (!cutsceneActive && !movementLocked);
    }

    public static boolean shouldOverrideCutscenePose(int entityId) {
        boolean wingFlying = BlockDominionRenderer.isEntityWingFlying(entityId);
        boolean volleyCharging = BlockDominionRenderer.isEntityVolleyCharging(entityId);
        if (!wingFlying && !volleyCharging) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        // A missing client or player counts as not local, which lets the override through.
        boolean isLocal = mc != null && mc.player != null && mc.player.getId() == entityId;
        return shouldOverrideCutscenePose(wingFlying, volleyCharging,
                isLocal, SyneNorClientApi.isCutsceneActive(), SyneNorClientApi.isMovementLocked());
    }

    static float effectiveBodyPitch(float pitchDeg, float swimAmount) {
        // Fades pitch out while swimming. A swim amount of 0.5 halves a 40° pitch to 20°, and swim
        // values outside 0–1 are clamped.
        return pitchDeg * (1.0F - Mth.clamp(swimAmount, 0.0F, 1.0F));
    }

    public static float bodyPitchDegrees(int entityId, float partialTick) {
        // Entities without state report a neutral zero instead of failing.
        PoseState st = STATES.get(entityId);
        if (st == null) {
            return 0.0F;
        }
        return Mth.lerp(partialTick, st.prevPitchDeg, st.pitchDeg);
    }

    public static float bodyRollDegrees(int entityId, float partialTick) {
        PoseState st = STATES.get(entityId);
        if (st == null) {
            return 0.0F;
        }
        return Mth.lerp(partialTick, st.prevRollDeg, st.rollDeg);
    }

    public static float glideWeight(int entityId, float partialTick) {
        PoseState st = STATES.get(entityId);
        if (st == null) {
            return 0.0F;
        }
        // Weights are clamped because the eased values can pass slightly outside 0–1 in between.
        return Mth.clamp(Mth.lerp(partialTick, st.prevGlideWeight, st.glideWeight), 0.0F, 1.0F);
    }

    public static float perchWeight(int entityId, float partialTick) {
        PoseState st = STATES.get(entityId);
        if (st == null) {
            return 0.0F;
        }
        return Mth.clamp(Mth.lerp(partialTick, st.prevPerchWeight, st.perchWeight), 0.0F, 1.0F);
    }

    public static float hoverWeight(int entityId, float partialTick) {
        PoseState st = STATES.get(entityId);
        if (st == null) {
            return 0.0F;
        }
        return Mth.clamp(Mth.lerp(partialTick, st.prevHoverWeight, st.hoverWeight), 0.0F, 1.0F);
    }

    public static void applyBodyRotations(LivingEntity entity, PoseStack matrices, float partialTick) {
        // Vanilla elytra and spin-attack rendering already rotate the body, so this pose is
        // skipped for them.
        if (entity == null || entity.isFallFlying() || entity.isAutoSpinAttack()) {
            return;
        }
        PoseState st = STATES.get(entity.getId());
        if (st == null) {
            return;
        }
        float glide = Mth.lerp(partialTick, st.prevGlideWeight, st.glideWeight);
        float hover = Mth.lerp(partialTick, st.prevHoverWeight, st.hoverWeight);
        float perch = Mth.lerp(partialTick, st.prevPerchWeight, st.perchWeight);
        float land = Mth.lerp(partialTick, st.prevLandWeight, st.landWeight);
        // The strongest of the four weights decides whether anything is drawn; below 0.01 the body
        // is left untouched.
        float total = Math.max(Math.max(glide, hover), Math.max(perch, land));
        if (total < 0.01F) {
            return;
        }
        // The landing crouch is used only when landing dominates and all flight weights are under
        // 0.15. It sinks the body by 0.26 × land and tilts it up to 24° forward about a pivot 0.85
        // up.
        if (land > 0.02F && glide < 0.15F && hover < 0.15F && perch < 0.15F) {
            matrices.translate(0.0, -0.26 * land, 0.0);
            matrices.translate(0.0, 0.85, 0.0);
            matrices.rotate(Axis.XP.rotationDegrees(-24.0F * land));
            matrices.translate(0.0, -0.85, 0.0);
            return;
        }
        float pitch = effectiveBodyPitch(
                Mth.lerp(partialTick, st.prevPitchDeg, st.pitchDeg),
                entity.getSwimAmount(partialTick)
        );
        float roll = Mth.lerp(partialTick, st.prevRollDeg, st.rollDeg);
        boolean activeBeats = BlockDominionRenderer.isActiveHoverBeatsVisual(entity.getId());
        // With active hover beats the bob follows game time through activeBeatBodyBob, scaled by
        // hover. A small perch sway is added on top.
        if (activeBeats && hover > 0.02F) {
            double beatTime = (entity.level() != null ? entity.level().getGameTime() : entity.tickCount)
                    + partialTick;
            double beatBob = BlockDominionBrain.activeBeatBodyBob(beatTime) * hover;
            double fallbackBob = perch > 0.02F
                    ? Math.sin((entity.tickCount + partialTick) * 0.14D) * 0.065D * perch * 0.55D
                    : 0.0D;
            matrices.translate(0.0, beatBob + fallbackBob, 0.0);
        } else {
            // The plain bob is a sine wave with a period of about 45 ticks (2π / 0.14) and an
            // amplitude of 0.065 times the stronger of hover and 0.55 × perch.
            float bobWeight = Math.max(hover, perch * 0.55F);
            if (bobWeight > 0.02F) {
                float t = (entity.tickCount + partialTick) * 0.14F;
                matrices.translate(0.0, Math.sin(t) * 0.065 * bobWeight, 0.0);
            }
        }
        // Moving up 0.95 and back down afterwards makes roll and pitch pivot around the torso
        // instead of the feet. Tiny angles under 0.05° are skipped.
        matrices.translate(0.0, 0.95, 0.0);
        if (Math.abs(roll) > 0.05F) {
            matrices.rotate(Axis.ZP.rotationDegrees(roll));
        }
        if (Math.abs(pitch) > 0.05F) {
            matrices.rotate(Axis.XP.rotationDegrees(-pitch));
        }
        matrices.translate(0.0, -0.95, 0.0);
    }

    public static void applyLimbPose(LivingEntity entity, float partialTick, ModelPart head, ModelPart body, ModelPart rightArm, ModelPart leftArm, ModelPart rightLeg, ModelPart leftLeg, ModelPart hat) {
        // Returns early when the API suppresses vanilla posing, and below that when another skill
        // renderer has a frame for this entity, unless the flight pose is allowed to override
        // cutscenes.
        if (entity == null || SyneNorClientApi.shouldSuppressVanillaPose(entity)) {
            return;
        }
        if (!shouldOverrideCutscenePose(entity.getId())
                && (AtomicRenderer.frameFor(entity.getId(), partialTick) != null
                || FugaRenderer.frameFor(entity.getId(), partialTick) != null
                || SilentGateRenderer.frame(entity.getId(), partialTick) != null
                || SwordRainRenderer.frame(entity.getId(), partialTick) != null)) {
            return;
        }
        BlockDominionBrain.FormationKind form = BlockDominionRenderer.formationOf(entity.getId());
        // Volley and orbital casting formations use a fixed raised-arm pose that does not depend
        // on PoseState. The tremor is a ±0.035 rad sine with opposite signs on the two arms.
        if (form == BlockDominionBrain.FormationKind.VOLLEY_FAN || form == BlockDominionBrain.FormationKind.ORBITAL_METEOR) {
            boolean orbital = form == BlockDominionBrain.FormationKind.ORBITAL_METEOR;
            float t = (entity.tickCount + partialTick) * 0.25F;
            float tremor = (float) Math.sin(t * 2.2F) * 0.035F;
            /// Raised casting arms with a slight tremor; higher for the orbital meteor.
            rightArm.xRot = (orbital ? -2.28F : -1.55F) + tremor;
            rightArm.zRot = 0.34F;
            leftArm.xRot = (orbital ? -2.18F : -1.35F) - tremor;
            leftArm.zRot = -0.34F;
            /// Orbital meteor also sets the legs apart.
            if (orbital) {
                rightLeg.xRot = 0.14F;
                leftLeg.xRot = -0.30F;
            }
            // Every branch that writes a pose hands the final head, arm and leg parts to
            // CastPoseLock.capture.
            CastPoseLock.capture(head, rightArm, leftArm, rightLeg, leftLeg);
            return;
        }
        PoseState st = STATES.get(entity.getId());
        if (st == null) {
            return;
        }
        float glide = Mth.lerp(partialTick, st.prevGlideWeight, st.glideWeight);
        float hover = Mth.lerp(partialTick, st.prevHoverWeight, st.hoverWeight);
        float perch = Mth.lerp(partialTick, st.prevPerchWeight, st.perchWeight);
        float land = Mth.lerp(partialTick, st.prevLandWeight, st.landWeight);
        if (glide < 0.02F && hover < 0.02F && perch < 0.02F && land < 0.02F) {
            return;
        }
        float t = entity.tickCount + partialTick;
        // The landing pose wins only when landing is above 0.02 and the flight weights are all
        // below 0.25. Each part is lerped toward the crouch by the clamped landing weight.
        if (land > 0.02F && glide < 0.25F && hover < 0.25F && perch < 0.25F) {
            float w = Mth.clamp(land, 0.0F, 1.0F);
            head.xRot = Mth.lerp(w, head.xRot, 0.22F);
            rightArm.xRot = Mth.lerp(w, rightArm.xRot, -1.05F);
            rightArm.zRot = Mth.lerp(w, rightArm.zRot, -0.18F);
            leftArm.xRot = Mth.lerp(w, leftArm.xRot, 0.85F);
            leftArm.zRot = Mth.lerp(w, leftArm.zRot, -0.45F);
            rightLeg.xRot = Mth.lerp(w, rightLeg.xRot, -0.78F);
            rightLeg.zRot = Mth.lerp(w, rightLeg.zRot, 0.14F);
            leftLeg.xRot = Mth.lerp(w, leftLeg.xRot, 0.62F);
            leftLeg.zRot = Mth.lerp(w, leftLeg.zRot, -0.14F);
            CastPoseLock.capture(head, rightArm, leftArm, rightLeg, leftLeg);
            return;
        }

        float sum = glide + hover + perch;
        if (sum < 0.001F) {
            return;
        }
        // The weights are normalised into shares, and their clamped sum sets the overall strength.
        // For glide 0.3 and hover 0.3, the sum is 0.6, each share is 0.5, and the blend is applied
        // at 0.6.
        float w = Mth.clamp(sum, 0.0F, 1.0F);
        float fg = glide / sum;
        float fh = hover / sum;
        float fp = perch / sum;
        float flutter = (float) Math.sin(t * 0.45F) * 0.035F;
        float pitch = Mth.lerp(partialTick, st.prevPitchDeg, st.pitchDeg);
        boolean diving = form == BlockDominionBrain.FormationKind.METEOR_DIVE;
        // The head tilt follows pitch between 12° and 80°. At a pitch of 46 it is halfway, at −0.6
        // rad. Meteor dive fixes it at −0.82.
        float targetHead = diving
                ? -0.82F
                : Mth.lerp(Mth.clamp((pitch - 12.0F) / 68.0F, 0.0F, 1.0F), -0.42F, -0.78F);
        float armBack = diving ? 0.74F : 0.56F;
        float armSpread = diving ? 0.16F : 0.32F;
        double worldTime = (entity.level() != null ? entity.level().getGameTime() : entity.tickCount)
                + partialTick;
        boolean activeBeats = BlockDominionRenderer.isActiveHoverBeatsVisual(entity.getId());
        // Active hover beats use a faster, larger sway tied to game time; otherwise a slow 0.05
        // rad sway tied to tickCount is used.
        float sway = activeBeats
                ? (float) Math.sin(worldTime * 0.25 - 1.35) * 0.14F
                : (float) Math.sin(t * 0.11F) * 0.05F;
        float perchSway = (float) Math.sin(t * 0.08F) * 0.025F;

        if (fg > 0.001F) {
            // The head is only posed by the glide share.
            head.xRot = Mth.lerp(w * fg, head.xRot, targetHead);
        }
        // Each limb target is a share-weighted sum of the glide, hover and perch poses, with
        // flutter and sway mirrored between the left and right sides.
        float rArmX = fg * (armBack + flutter) + fh * (-0.42F + sway * 0.6F) + fp * (-0.74F - perchSway);
        float rArmY = fg * -0.18F + fp * -0.38F;
        float rArmZ = fg * armSpread + fh * 0.18F + fp * 0.16F;
        float lArmX = fg * (armBack - flutter) + fh * (-0.14F - sway * 0.6F) + fp * (-0.82F + perchSway);
        float lArmY = fg * 0.18F + fp * 0.55F;
        float lArmZ = fg * -armSpread + fh * -0.24F + fp * -0.18F;
        /// Leg pose blended from the glide, hover and perch weights.
        float rLegX = fg * (0.16F + flutter * 0.6F)
                + fh * (0.18F + sway * 0.4F)
                + fp * 0.04F;
        float rLegZ = fg * 0.05F + fh * 0.06F + fp * 0.05F;
        float lLegX = fg * (0.22F - flutter * 0.6F)
                + fh * (-0.34F - sway * 0.4F)
                + fp * -0.04F;
        float lLegZ = fg * -0.05F + fh * -0.06F + fp * -0.05F;

        // The yRot values are written only for the arms; the legs keep their yRot.
        rightArm.xRot = Mth.lerp(w, rightArm.xRot, rArmX);
        rightArm.yRot = Mth.lerp(w, rightArm.yRot, rArmY);
        rightArm.zRot = Mth.lerp(w, rightArm.zRot, rArmZ);
        leftArm.xRot = Mth.lerp(w, leftArm.xRot, lArmX);
        leftArm.yRot = Mth.lerp(w, leftArm.yRot, lArmY);
        leftArm.zRot = Mth.lerp(w, leftArm.zRot, lArmZ);
        rightLeg.xRot = Mth.lerp(w, rightLeg.xRot, rLegX);
        rightLeg.zRot = Mth.lerp(w, rightLeg.zRot, rLegZ);
        leftLeg.xRot = Mth.lerp(w, leftLeg.xRot, lLegX);
        leftLeg.zRot = Mth.lerp(w, leftLeg.zRot, lLegZ);
        CastPoseLock.capture(head, rightArm, leftArm, rightLeg, leftLeg);
    }
}
