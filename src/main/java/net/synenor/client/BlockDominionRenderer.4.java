/*
 * Runs the client-side tick for block-dominion visuals. Static registries hold formations, cages,
 * pillars and short-lived effects. tick ages each one against the level's game time and removes it
 * once it is too old. It then moves every visual block of each live formation toward a target
 * computed by BlockDominionBrain. A change of level, or a missing level, calls reset, and a paused
 * client stops the tick before any age advances. For each formation the order is: step anchors and
 * pose inputs, then each block's position through one of three paths (pickup flight, morph arc,
 * steady follow), then scale and rotation, then particles.
 */
package net.synenor.client;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.synenor.skill.BlockDominionBrain;
import net.synenor.skill.BlockDominionPalette;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

public final class BlockDominionRenderer {
    /** 插入地面的方块地标：位置、方块、矛向与调色板，到时清除。 */
    private record ImpaledMonument(Vec3 pinPos, List<BlockState> blocks, Vec3[] spearDirs, long startTick,
                                   BlockDominionPalette palette) {}

    /** 枪口曳光：起点与开火方向。 */
    private record MuzzleTracer(Vec3 origin, Vec3 dir, long startTick, BlockDominionPalette palette) {}

    /** 陨星着陆冲击：位置与 tier。 */
    private record MeteorBlast(Vec3 pos, int tier, long startTick) {}

    /**
     * 落地时地面的短命平面冲击环。
     * 独立于 ClientCage 的生命周期。
     */
    private record LandingFlash(Vec3 pos, double maxRadius, long startTick, BlockDominionPalette palette,
                                boolean meteor, int tier) {}

    /**
     * Keyed by owner entity id. An entry whose lastUpdateTick falls more than 100 ticks behind
     * game time is dropped, and the loop and volley-charge sounds under the same id are stopped.
     */
    private static final Map<Integer, ClientFormation> FORMATIONS = new HashMap<>();
    /**
     * Each cage is removed once more than 72 ticks past its startTick, whatever its key.
     */
    private static final Map<Long, ClientCage> ACTIVE_CAGES = new HashMap<>();
    /**
     * Keyed by entity id, the same key used against FORMATIONS when deciding whether a retracting
     * pillar should go.
     */
    private static final Map<Integer, ClientPillar> ACTIVE_PILLARS = new HashMap<>();
    private static final List<ImpaledMonument> IMPALED_MONUMENTS = new ArrayList<>();
    private static final List<MuzzleTracer> MUZZLE_TRACERS = new ArrayList<>();

    private static final List<MeteorBlast> METEOR_BLASTS = new ArrayList<>();
    private static final List<LandingFlash> LANDING_FLASHES = new ArrayList<>();
    /**
     * Parries last 14 ticks, waves their own duration and step flashes 16, all measured from
     * startTick.
     */
    private static final List<ParryBurst> PARRIES = new ArrayList<>();
    private static final List<WaveBurst> WAVES = new ArrayList<>();
    private static final List<StepFlash> STEP_FLASHES = new ArrayList<>();
    /**
     * Compared by identity each tick. A different level instance calls reset before being adopted,
     * so entries never outlive the level they were created in.
     */
    private static ClientLevel world;

    /**
     * Counts down by one per unpaused tick and never goes below zero here.
     */
    private static int impactFrameTicks;

    /**
     * Must be called once per client tick. Ages use world.getGameTime(), so effect lifetimes
     * follow game ticks, not frames.
     */
    public static void tick(Minecraft client) {
        if (client == null || client.level == null) {
            reset();
            return;
        }
        if (client.level != world) {
            reset();
            world = client.level;
        }
        // The level check above still runs while paused, but returning here freezes every age,
        // particle and block position until play resumes.
        if (client.isPaused()) {
            return;
        }
        long now = world.getGameTime();
        if (impactFrameTicks > 0) {
            impactFrameTicks--;
        }
        DominionPostFx.tick();
        DominionParticles.tick();
        updateLocalCinematicCameraAndPostFx(client);
        // Formations are pruned before the per-formation loop, so a stale owner gets no further
        // block updates in the same tick.
        FORMATIONS.entrySet().removeIf(staleEntry -> {
            boolean stale = now - staleEntry.getValue().lastUpdateTick > 100L;
            if (stale) {
                BlockDominionSounds.stopLoop(staleEntry.getKey());
                BlockDominionSounds.stopVolleyCharge(staleEntry.getKey());
            }
            return stale;
        });
        // Each check uses a strict greater-than, so an effect outlives its nominal span by one
        // tick. A parry started at tick 100 is still present at 114 and removed at 115.
        PARRIES.removeIf(p -> now - p.startTick > 14L);
        WAVES.removeIf(w -> now - w.startTick > w.duration);
        STEP_FLASHES.removeIf(s -> now - s.startTick > 16L);
        MUZZLE_TRACERS.removeIf(m -> now - m.startTick > 7L);
        METEOR_BLASTS.removeIf(b -> now - b.startTick > 38L);
        LANDING_FLASHES.removeIf(lf -> now - lf.startTick > (lf.meteor ? 18 : 14));
        ACTIVE_CAGES.entrySet().removeIf(e -> now - e.getValue().startTick > 72L);
        ACTIVE_PILLARS.entrySet().removeIf(e -> {
            ClientPillar p = e.getValue();
            // prevHeight is copied before any change, so retracting pillars keep prevHeight equal
            // to height.
            p.prevHeight = p.height;
            if (p.rising) {
                // 拔地升起，直到满高
                p.height = Math.min(p.maxBlocks, p.height + 0.54);
                return now - p.startTick > 140L; // 安全上限
            }
            // 收柱：实体消失或阵型已不存在 → 移除
            return world.getEntity(e.getKey()) == null || !FORMATIONS.containsKey(e.getKey());
        });
        IMPALED_MONUMENTS.removeIf(m -> now - m.startTick > 120L);
        // 地标残骸：持续低矮冒烟 + 主色粉尘
        if (now % 3L == 0L && !IMPALED_MONUMENTS.isEmpty()) {
            for (ImpaledMonument mon : IMPALED_MONUMENTS) {
                DominionParticles.spawnSmoke(mon.pinPos.add((Math.random() - 0.5) * 0.85, 0.25 + Math.random() * 0.4,
                                (Math.random() - 0.5) * 0.85),
                        new Vec3(0.0, 0.045, 0.0), 0.52f, 22, mon.palette.darkR, mon.palette.darkG, mon.palette.darkB, 115);
                DominionParticles.spawn(mon.pinPos.add((Math.random() - 0.5) * 0.9, 0.15, (Math.random() - 0.5) * 0.9),
                        new Vec3((Math.random() - 0.5) * 0.03, 0.065, (Math.random() - 0.5) * 0.03),
                        0.16f, 18, 0.92, 0, mon.palette.primaryR, mon.palette.primaryG, mon.palette.primaryB, 1);
            }
        }
        // An owner not found in the level is skipped entirely. Its blocks keep last tick's pos and
        // prev values, and lastOwnerChest is not refreshed.
        for (Map.Entry<Integer, ClientFormation> entry : FORMATIONS.entrySet()) {
            Entity owner = world.getEntity(entry.getKey());
            if (owner == null) {
                continue;
            }
            ClientFormation f = entry.getValue();
            f.stepPalette();
            if (f.volleyCharging) {
                f.volleyTicks++;
            }

            // The chest point, 1.25 above the owner's feet, is the centre for most formation
            // offsets and for the arc and radial maths below.
            Vec3 chest = owner.position().add(0, 1.25, 0);
            // Jumps of 25 blocks or more (teleports, first frame) count as
            // zero owner movement so blocks are not dragged along.
            Vec3 ownerDelta = (f.lastOwnerChest != null && f.lastOwnerChest.distanceToSqr(chest) < 25 * 25)
                    ? chest.subtract(f.lastOwnerChest) : Vec3.ZERO;
            // Stored every tick, so ownerDelta is always a one-tick displacement.
            f.lastOwnerChest = chest;

            Vec3 look = owner.getViewVector(1.0f);
            // Unfolding ramps over 8 ticks and volley charge over 20: 4 ticks after
            // unfoldStartTick gives 0.5, and volleyTicks = 10 also gives 0.5.
            float unfoldProgress = Mth.clamp((now - f.unfoldStartTick) / 8.0f, 0.0f, 1.0f);
            float volleyProgress = Mth.clamp(f.volleyTicks / 20.0f, 0.0f, 1.0f);

            // 脚步阵型用独立 slot 当地面锚点：0 为脚下，1 为前瞻落点，
            // 其余为排队的旧足位。
            if (f.formation.isStepping()) {
                Vec3 feet = owner.position();
                Vec3 yawFwdStep = yawForward(owner);
                Vec3 moveVec = new Vec3(ownerDelta.x, 0, ownerDelta.z);
                // Below 0.02 blocks of horizontal chest motion (0.0004 squared), the entity's own
                // delta movement is tried. If that is also tiny, the yaw-facing direction is used,
                // so moveDir is never a zero vector.
                if (moveVec.lengthSqr() < 0.0004) {
                    Vec3 dm = owner.getDeltaMovement();
                    moveVec = new Vec3(dm.x, 0, dm.z);
                }
                Vec3 moveDir = moveVec.lengthSqr() > 0.0004 ? moveVec.normalize() : yawFwdStep;
                boolean liquid = (f.formation == BlockDominionBrain.FormationKind.LIQUID_STRIDE);
                // Liquid: the sole sits just below the sampled surface (or the feet,
                // whichever is lower), centered on the block under the feet.
                double liquidSurf = liquid ? sampleLiquidSurface(owner) : Double.NaN;
                // With feet at y 64.0 over a surface at 63.9, a liquid sole sits at 63.69. On land
                // the sole is always 63.82.
                double soleY = liquid ? ((Double.isNaN(liquidSurf) ? feet.y : Math.min(feet.y, liquidSurf)) - 0.21)
                        : feet.y - 0.18;
                // 陆行：以 feet.y - 0.18 为基准
                Vec3 underFoot = liquid
                        ? new Vec3(Mth.floor(feet.x) + 0.5, soleY, Mth.floor(feet.z) + 0.5)
                        : new Vec3(feet.x, soleY, feet.z);
                // Ahead steps on land are raised 0.34 when climbing stairs and lowered 0.28
                // otherwise. Liquid steps stay flat.
                double nextStepY = liquid ? soleY : soleY + (f.stairAscending ? 0.34 : -0.28);
                Vec3 aheadPreview;
                if (liquid) {
                    // Liquid steps snap to block centres. If the cell one block ahead is still the
                    // feet cell, one axis is bumped by one, with ties going to x. Feet (10.2, 5.1)
                    // with moveDir (0.6, 0.8) floor to (10, 5), the same cell, so z becomes 6 and
                    // the preview lands at (10.5, 6.5).
                    int ax = Mth.floor(feet.x + moveDir.x * 1.0);
                    int az = Mth.floor(feet.z + moveDir.z * 1.0);
                    if (ax == Mth.floor(feet.x) && az == Mth.floor(feet.z)) {
                        ax += Math.abs(moveDir.x) >= Math.abs(moveDir.z) ? (moveDir.x >= 0 ? 1 : -1) : 0;
                        az += Math.abs(moveDir.z) > Math.abs(moveDir.x) ? (moveDir.z >= 0 ? 1 : -1) : 0;
                    }
                    aheadPreview = new Vec3(ax + 0.5, soleY, az + 0.5);
                } else {
                    aheadPreview = new Vec3(feet.x + moveDir.x * 0.96, nextStepY, feet.z + moveDir.z * 0.96);
                }
                f.stepSlots[0] = underFoot;
                f.stepSlots[1] = aheadPreview;
                // Slots 2 to 6 form a ring of older footprints. When the feet move far enough from
                // lastStepAnchor, that anchor is written to the cursor slot and the cursor
                // advances.
                if (f.stepCount >= 2 && f.lastStepAnchor != null) {
                    double dx = underFoot.x - f.lastStepAnchor.x;
                    double dz = underFoot.z - f.lastStepAnchor.z;
                    double horizDist = Math.sqrt(dx * dx + dz * dz);
                    double dy = Math.abs(underFoot.y - f.lastStepAnchor.y);
                    // 陆行：水平 ≥0.92 或高差 ≥0.34 时推进队列；液面：水平 ≥0.95。
                    boolean advance = liquid ? horizDist >= 0.95 : (horizDist >= 0.92 || dy >= 0.34);
                    if (advance) {
                        int slotIdx = f.stepCursor;
                        f.stepSlots[slotIdx] = f.lastStepAnchor;
                        // The cursor cycles through 2 to 6: from 6 it wraps to 2 + (5 % 5) = 2.
                        // stepCount caps at 7, so at most slots 0 to 6 are anchored.
                        f.stepCursor = 2 + ((slotIdx - 2 + 1) % 5);
                        if (f.stepCount < 7) {
                            f.stepCount++;
                        }
                        f.lastStepAnchor = underFoot;
                        // 推进时给该块一段 4 tick 的短弧 morph，而不改写 scale。
                        if (slotIdx < f.blocks.size()) {
                            VisualBlock rec = f.blocks.get(slotIdx);
                            rec.morphOrigin = rec.pos;
                            rec.morphStartTick = now;
                            rec.morphDelay = 0;
                            rec.morphDuration = 4;
                            rec.morphArcLift = 0.16;
                        }
                    }
                } else {
                    // First stepping tick, or a missing anchor: one trailing footprint is seeded
                    // behind the feet. stepCount 3 and cursor 3 then make the next advance fill
                    // slot 3.
                    double backY = liquid ? soleY : soleY + (f.stairAscending ? -0.34 : 0.28);
                    f.stepSlots[2] = liquid
                            ? new Vec3(Mth.floor(feet.x - moveDir.x * 1.0) + 0.5, soleY, Mth.floor(feet.z - moveDir.z * 1.0) + 0.5)
                            : new Vec3(feet.x - moveDir.x * 0.94, backY, feet.z - moveDir.z * 0.94);
                    f.stepCount = 3;
                    f.stepCursor = 3;
                    f.lastStepAnchor = underFoot;
                }
            } else {
                // Leaving a stepping formation clears the queue, so entering one again re-seeds it
                // from scratch.
                f.stepCount = 0;
                f.stepCursor = 2;
                f.lastStepAnchor = null;
            }

            // 把阵型状态喂给实体姿态层。
            if (owner instanceof LivingEntity living) {
                BlockDominionPose.tickEntity(living, f.flying, f.glideMode, f.boosting,
                        f.volleyCharging, f.meteorDiving || f.formation.isMeteorDive(), now);
            }

            // 陨落收翼：meteorFold 朝 (下落时 ? tier收起量 : 0) 平滑追踪。
            f.prevMeteorFold = f.meteorFold;
            // Meteor dives fold by tier: tier 3 or more gives 1, tier 2 gives 0.66, anything lower
            // gives 0.34. Outside a dive the target is 0. At a 0.2 lerp per tick, folding from 0
            // toward 1 reads 0.2, 0.36, 0.488.
            float targetFold = f.formation.isMeteorDive()
                    ? (f.meteorTier >= 3 ? 1.0f : f.meteorTier == 2 ? 0.66f : 0.34f) : 0.0f;
            f.meteorFold = Mth.lerp(0.2f, f.meteorFold, targetFold);
            Vec3 yawFwd = yawForward(owner);
            boolean perch = useSovereignPerch(f);
            boolean activeBeats = useActiveHoverBeats(f);
            // Full perch weight gives a perchScale of 0, which cancels body pitch, roll and glide
            // in every wing pose.
            float perchScale = 1.0f - BlockDominionPose.perchWeight(owner.getId(), 1.0f);
            float wingPitchDeg = BlockDominionPose.bodyPitchDegrees(owner.getId(), 1.0f) * perchScale;
            float wingRollDeg = BlockDominionPose.bodyRollDegrees(owner.getId(), 1.0f) * perchScale;
            float wingAeroFrac = activeBeats
                    ? 0.0f : BlockDominionPose.glideWeight(owner.getId(), 1.0f) * perchScale;
            // The wing anchor drops from 1.25 to 0.95 above the feet as glide weight rises: 0.5
            // gives 1.10. Active hover beats keep it at 1.25.
            Vec3 wingAnchor = owner.position().add(0, Mth.lerp(wingAeroFrac, 1.25, 0.95), 0);
            int count = f.blocks.size();
            for (int i = 0; i < count; i++) {
                VisualBlock vb = f.blocks.get(i);
                // Previous position, scale and rotation are captured before any path below changes
                // them.
                vb.prevPos = vb.pos;
                vb.prevScale = vb.scale;
                vb.prevRot.set(vb.rot);

                BlockDominionBrain.WingPose cachedWingPose = null;
                // Step slots: index 0 is the live footprint, index 1 the ahead
                // preview, the rest are queued anchors.
                boolean isAnchoredStep = f.formation.isStepping() && i < f.stepCount && f.stepSlots[i] != null;
                boolean isLiveFootStep = f.formation.isStepping() && i == 0 && f.stepSlots[0] != null;
                boolean isAheadStep = f.formation.isStepping() && i == 1 && f.stepSlots[1] != null;
                Vec3 target;
                Vec3 targetScale;
                if (isAnchoredStep) {
                    target = f.stepSlots[i];
                    // 足位块为扁平小块。
                    targetScale = f.formation == BlockDominionBrain.FormationKind.LIQUID_STRIDE
                            ? new Vec3(0.96, 0.42, 0.96) : new Vec3(0.9, 0.36, 0.9);
                } else if (f.hiddenInCutscene && f.formation.isWings()) {
                    // 过场中隐藏时：不带俯仰/横滚/滑翔的翼形。
                    cachedWingPose = BlockDominionBrain.wingPose(i, count, now, yawFwd, false, 0f, 0f, 0f);
                    target = chest.add(cachedWingPose.offset());
                    targetScale = cachedWingPose.scale();
                } else if (perch) {
                    cachedWingPose = BlockDominionBrain.sovereignPerchPose(i, count, now, yawFwd);
                    target = chest.add(cachedWingPose.offset());
                    targetScale = cachedWingPose.scale();
                } else if (activeBeats) {
                    cachedWingPose = BlockDominionBrain.activeHoverWingPose(i, count, now, yawFwd,
                            wingPitchDeg, wingRollDeg);
                    target = wingAnchor.add(cachedWingPose.offset());
                    targetScale = cachedWingPose.scale();
                } else if (f.formation.isMeteorDive()) {
                    // 陨落冲刺姿态
                    cachedWingPose = BlockDominionBrain.meteorDivePose(i, count, now, yawFwd,
                            wingPitchDeg, wingRollDeg, f.meteorFold);
                    target = wingAnchor.add(cachedWingPose.offset());
                    targetScale = cachedWingPose.scale();
                } else if (f.formation.isWings()) {
                    cachedWingPose = BlockDominionBrain.wingPose(i, count, now, yawFwd,
                            f.formation == BlockDominionBrain.FormationKind.WINGS_BOOST,
                            wingPitchDeg, wingRollDeg, wingAeroFrac);
                    target = wingAnchor.add(cachedWingPose.offset());
                    targetScale = cachedWingPose.scale();
                } else {
                    Vec3 offset = BlockDominionBrain.slotOffset(
                            f.formation,
                            i,
                            count,
                            now,
                            look,
                            f.threatPrimary,
                            f.threatSecondary,
                            unfoldProgress,
                            volleyProgress
                    );
                    target = chest.add(offset);
                    targetScale = targetBlockScaleVec(f, i, unfoldProgress, volleyProgress);
                }

                long pickupAge = now - vb.pickupStartTick;
                long morphAge = now - vb.morphStartTick;
                boolean surgeQueued = false;
                boolean surgeStage1 = false;
                boolean surgeStage2 = false;
                // A pickup flight covers ages from 0 up to, but not including, pickupDelay +
                // pickupDuration. Later ticks fall through to the morph or steady paths.
                if (vb.pickupOrigin != null && pickupAge >= 0 && pickupAge < vb.pickupDelay + vb.pickupDuration) {
                    if (vb.surgeTech) {
                        long localAge = pickupAge - vb.pickupDelay;
                        // During its delay a surge block sits at its origin with zero scale.
                        // surgeQueued stops the scale lerp below from growing it.
                        if (localAge < 0) {
                            surgeQueued = true;
                            vb.pos = vb.pickupOrigin;
                            vb.prevPos = vb.pickupOrigin;
                            vb.vel = Vec3.ZERO;
                            vb.scale = Vec3.ZERO;
                            vb.prevScale = Vec3.ZERO;
                        } else {
                            Vec3 radialOut = target.subtract(chest);
                            Vec3 outDir = radialOut.lengthSqr() > 0.04 ? radialOut.normalize() : new Vec3(0, 1, 0);
                            Vec3 stagePos = target.add(outDir.scale(1.18)).add(0, 0.36, 0);
                            // The surge is split into an outward stage and a final snap of 4
                            // ticks: pickupDuration 12 gives 8 ticks of stage 1 and 4 of stage 2.
                            int stage1Ticks = Math.max(1, vb.pickupDuration - 4);

                            if (localAge == 0) {
                                vb.pos = vb.pickupOrigin;
                                vb.prevPos = vb.pickupOrigin;
                                vb.scale = targetScale.scale(0.45);
                                vb.prevScale = Vec3.ZERO;
                                DominionParticles.spawn(vb.pickupOrigin.add(0, 0.25, 0), new Vec3(0, 0.14, 0), 0.16f, 8, 0.85, 0, f.pr(), f.pg(), f.pb(), 3);
                                if (i % 3 == 0) {
                                    // Pitch rises with block index: with 10 blocks, the click for
                                    // block 9 plays at 0.92 + 1.0 × 0.55 = 1.47. Only every third
                                    // block clicks.
                                    float frac = count <= 1 ? 0.0f : (float) i / (count - 1);
                                    BlockDominionSounds.play(vb.pickupOrigin, SoundEvents.STONE_BUTTON_CLICK_ON, 0.18f, 0.92f + frac * 0.55f);
                                }
                            }

                            if (localAge < stage1Ticks) {
                                surgeStage1 = true;
                                // u starts at 1 / stage1Ticks, so the block already moves on its
                                // first surge tick. The nested lerps trace a quadratic Bezier
                                // through a point lifted 1.15 and pushed 0.65 outward, with cubic
                                // ease-out.
                                double u = (localAge + 1.0) / stage1Ticks;
                                double ease = 1.0 - (1.0 - u) * (1.0 - u) * (1.0 - u);
                                Vec3 mid = vb.pickupOrigin.lerp(stagePos, 0.5).add(outDir.scale(0.65)).add(0, 1.15, 0);
                                Vec3 a = vb.pickupOrigin.lerp(mid, ease);
                                Vec3 b = mid.lerp(stagePos, ease);
                                Vec3 nextPos = a.lerp(b, ease);
                                vb.vel = nextPos.subtract(vb.pos);
                                vb.pos = nextPos;
                            } else {
                                surgeStage2 = true;
                                int stage2Ticks = Math.max(1, vb.pickupDuration - stage1Ticks);
                                double v = Mth.clamp((localAge - stage1Ticks + 1.0) / stage2Ticks, 0.0, 1.0);
                                // v = 0.5 gives a snap of about 0.32, so most of the approach to
                                // the target happens in the last ticks.
                                double snap = Math.pow(v, 1.65); // 后段出现短促锁定吸附，而非无限平滑
                                Vec3 nextPos = stagePos.lerp(target, snap);
                                vb.vel = nextPos.subtract(vb.pos);
                                vb.pos = nextPos;
                                // The lockSparked guard makes each block spark only once. The 1.18
                                // overshoot in scale is pulled back by the scale lerp further
                                // down. The last block also plays the shield lock and ring burst,
                                // and fires the full-wing flash when armed with 48 or more wing
                                // blocks.
                                if (localAge == vb.pickupDuration - 1 && !vb.lockSparked) {
                                    vb.lockSparked = true;
                                    vb.scale = targetScale.scale(1.18);
                                    for (int sp = 0; sp < 3; sp++) {
                                        double sa = Math.PI * 2.0 * sp / 3.0 + i * 0.7;
                                        Vec3 spVel = outDir.scale(0.08).add(
                                                Math.cos(sa) * 0.07, 0.05, Math.sin(sa) * 0.07);
                                        DominionParticles.spawn(target, spVel, 0.14f, 8, 0.84, 0, f.hr(), f.hg(), f.hb(), 0);
                                    }
                                    float frac = count <= 1 ? 1.0f : (float) i / (count - 1);
                                    if (i % 2 == 0 || i == count - 1) {
                                        BlockDominionSounds.play(target, SoundEvents.IRON_TRAPDOOR_CLOSE, 0.20f, 1.15f + frac * 0.65f);
                                    }
                                    if (i == count - 1) {
                                        BlockDominionSounds.play(chest, BlockDominionSounds.SHIELD_LOCK, 0.42f, 1.38f);
                                        DominionParticles.spawnRingBurst(chest, new Vec3(0, 1, 0), 1.65, 18, 0.20, f.hr(), f.hg(), f.hb(), 0);
                                        if (f.formation.isWings() && count >= 48 && f.fullWingArmed) {
                                            triggerFullWingLockFlash(client, f, owner, chest, now);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (pickupAge < 2) {
                        // 起飞微震：前两 tick 微抖 + 脱离地面（±0.05）
                        double j = (pickupAge == 0 ? 0.05 : -0.05);
                        // Age 0 offsets by +0.05 in x and −0.05 in z with no lift. Age 1 reverses
                        // the offset and lifts 0.06.
                        vb.pos = vb.pickupOrigin.add(j, 0.06 * pickupAge, -j);
                        vb.vel = Vec3.ZERO;
                    } else {
                        // After the jitter, t = (age − 2) / 9 with quadratic ease-out: age 5 gives
                        // t ≈ 0.333 and ease ≈ 0.556, along a Bezier whose control point is raised
                        // 1.45.
                        double t = (pickupAge - 2) / 9.0;
                        double ease = 1.0 - (1.0 - t) * (1.0 - t);
                        // 控制点 +1.45 上抬 → 出现"上升后收束"的弧线，
                        // 不是直线平移。两段二次贝塞尔 A=origin→mid, B=mid→target, lerp 之间。
                        Vec3 mid = vb.pickupOrigin.lerp(target, 0.5).add(0, 1.45, 0);
                        Vec3 a = vb.pickupOrigin.lerp(mid, ease);
                        Vec3 b = mid.lerp(target, ease);
                        Vec3 nextPos = a.lerp(b, ease);
                        vb.vel = nextPos.subtract(vb.pos);
                        vb.pos = nextPos;
                    }
                } else if (vb.morphOrigin != null && !isLiveFootStep && morphAge >= 0 && morphAge < vb.morphDelay + vb.morphDuration) {
                    // A morph cancels any leftover pickup. The live footprint is excluded so it
                    // always snaps under the feet.
                    vb.pickupOrigin = null;
                    vb.surgeTech = false;
                    // Shifting morphOrigin, and the held position during the delay, by ownerDelta
                    // makes the whole arc travel with the owner.
                    vb.morphOrigin = vb.morphOrigin.add(ownerDelta);
                    if (morphAge < vb.morphDelay) {
                        vb.pos = vb.pos.add(ownerDelta);
                    } else {
                        long localMorph = morphAge - vb.morphDelay;
                        double u = Mth.clamp((localMorph + 1.0) / Math.max(1.0, vb.morphDuration), 0.0, 1.0);
                        // 飞翼/齐射：前 65% 快速走完 72%，余下放慢落锁；
                        // 其余阵型为三次缓出。
                        boolean techSnap = f.formation.isWings() || f.formation.isVolley();
                        // Wings and volley curves reach exactly 0.72 at u = 0.65. At u = 0.325
                        // they give (1 − 0.5^2.2) × 0.72 ≈ 0.563, ahead of the cubic curve's 0.70
                        // × … used by other formations only in shape, not endpoint. Every curve
                        // ends at 1.
                        double ease = techSnap
                                ? (u < 0.65 ? (1.0 - Math.pow(1.0 - u / 0.65, 2.2)) * 0.72
                                : 0.72 + Math.pow((u - 0.65) / 0.35, 1.5) * 0.28)
                                : 1.0 - (1.0 - u) * (1.0 - u) * (1.0 - u);
                        Vec3 startPos = vb.morphOrigin;
                        // Arc control point pushed radially outward from the chest by the morph arc lift.
                        Vec3 radial = startPos.subtract(chest);
                        Vec3 pushDir = radial.lengthSqr() > 0.04 ? radial.normalize() : new Vec3(0, 1, 0);
                        // Midpoint between start and target, pushed out by arc lift
                        // and lifted by 0.28× arc.
                        Vec3 mid = startPos.lerp(target, 0.48).add(pushDir.scale(vb.morphArcLift)).add(0, vb.morphArcLift * 0.28, 0);
                        // Secondary clamp: never let the peak dip within 1.3 blocks of head.
                        Vec3 headPos = chest.add(0, 0.37, 0);
                        Vec3 fromHead = mid.subtract(headPos);
                        double headDistSq = fromHead.lengthSqr();
                        // A control point closer than 1.3 blocks to the head point, 0.37 above the
                        // chest, is moved to exactly 1.3 from it along the same direction. A point
                        // sitting on the head falls back to pushDir.
                        if (headDistSq < 1.3 * 1.3) {
                            Vec3 out = headDistSq > 0.0001 ? fromHead.normalize() : pushDir;
                            mid = headPos.add(out.scale(1.3));
                        }
                        Vec3 a = startPos.lerp(mid, ease);
                        Vec3 b = mid.lerp(target, ease);
                        Vec3 nextPos = a.lerp(b, ease);
                        vb.vel = nextPos.subtract(vb.pos);
                        vb.pos = nextPos;
                        // Same one-time lock spark as the surge path, with a 1.14 overshoot and
                        // clicks on every third block plus the last.
                        if (techSnap && localMorph == vb.morphDuration - 1 && !vb.lockSparked) {
                            vb.lockSparked = true;
                            vb.scale = targetScale.scale(1.14);
                            DominionParticles.spawn(target, pushDir.scale(0.08),
                                    0.13f, 7, 0.84, 0, f.hr(), f.hg(), f.hb(), 0);
                            if (i % 3 == 0 || i == count - 1) {
                                float frac = count <= 1 ? 1.0f : (float) i / (count - 1);
                                BlockDominionSounds.play(target, SoundEvents.IRON_TRAPDOOR_CLOSE, 0.16f, 1.22f + frac * 0.58f);
                            }
                            // 翼满编落锁（最后一块）。
                            if (i == count - 1 && f.formation.isWings() && count >= 48
                                    && f.fullWingArmed) {
                                triggerFullWingLockFlash(client, f, owner, chest, now);
                            }
                        }
                    }
                } else {
                    // Clearing both origins marks the block as settled. The full-wing check after
                    // the loop relies on this to know that assembly is over.
                    vb.pickupOrigin = null;
                    vb.surgeTech = false;
                    vb.morphOrigin = null;

                    // 脚下足位与飞翼直接贴到目标；其余块随 owner 位移平移并弹簧追赶目标。
                    if (!isLiveFootStep && !f.formation.isWings()) {
                        // Snap when more than 48 blocks away; otherwise:
                        //   carry  = share of the owner's movement transferred directly
                        //   follow = spring strength toward the target
                        if (vb.pos.distanceToSqr(target) > 2304.0) {
                            // 2304 is 48 squared. A block more than 48 blocks from its target
                            // jumps there, and its previous position is set to match.
                            vb.pos = target;
                            vb.prevPos = target;
                            vb.vel = Vec3.ZERO;
                        } else {
                            // 前瞻足位：0.9 直接跟随 owner 位移。
                            double carry = isAheadStep ? 0.9
                                    : isAnchoredStep ? 0.0
                                    : f.formation.isShield() ? (f.flying ? 1.0 : 0.94)
                                    : f.formation == BlockDominionBrain.FormationKind.RAILGUN_RING ? 0.9 : 0.76;
                            vb.pos = vb.pos.add(ownerDelta.scale(carry));
                            double follow = isAheadStep ? 0.68
                                    : isAnchoredStep ? 0.48
                                    : f.formation.isShield() ? (f.flying ? 0.54 : 0.44)
                                    : f.formation == BlockDominionBrain.FormationKind.RAILGUN_RING ? 0.46
                                    : f.volleyCharging ? 0.30 : (f.stowed ? 0.34 : 0.24);
                            // 速度平滑的弹簧追赶。
                            Vec3 desiredVel = target.subtract(vb.pos).scale(follow);
                            // A target 1 block away with follow 0.24 wants a velocity of 0.24.
                            // From rest, the blend gives about 0.149 on the first tick.
                            vb.vel = vb.vel.lerp(desiredVel, 0.62);
                            vb.pos = vb.pos.add(vb.vel);
                        }
                    } else {
                        // The live footprint and wing blocks land exactly on target. vel still
                        // records the jump.
                        vb.vel = target.subtract(vb.pos);
                        vb.pos = target;
                    }
                }

                if (!surgeQueued) {
                    // 飞翼的尺寸跟随更快。
                    vb.scale = vb.scale.lerp(targetScale, f.formation.isWings() ? 0.36 : 0.26);
                }
                // Spin speeds up while stowed (0.06) and more while volley-charging (0.11). The
                // idle rate is 0.036.
                vb.spinPhase += f.stowed ? 0.06f : (f.volleyCharging ? 0.11f : 0.036f);

                // The wing pose's three axes become the matrix columns in JOML's column-major
                // constructor. setFromNormalized expects them to be orthonormal.
                Quaternionf targetRot = cachedWingPose != null
                        ? new Quaternionf().setFromNormalized(new Matrix3f(
                            (float) cachedWingPose.axisX().x, (float) cachedWingPose.axisX().y, (float) cachedWingPose.axisX().z,
                            (float) cachedWingPose.axisY().x, (float) cachedWingPose.axisY().y, (float) cachedWingPose.axisY().z,
                            (float) cachedWingPose.axisZ().x, (float) cachedWingPose.axisZ().y, (float) cachedWingPose.axisZ().z))
                        : computeTargetOrientation(
                            f, i, count, vb.pos, chest, look, yawFwd, now,
                            vb.spinPhase, wingPitchDeg, wingRollDeg, wingAeroFrac);
                // The first update snaps rotation and previous rotation together, so a new block
                // does not swing in from identity.
                if (!vb.rotInit) {
                    vb.rot.set(targetRot);
                    vb.prevRot.set(targetRot);
                    vb.rotInit = true;
                } else if (surgeStage1) {
                    // Stage 1 of a surge tumbles by fixed angles each tick. Stage 2 slerps back
                    // toward the target orientation.
                    vb.rot.rotateY(0.46f).rotateX(0.28f);
                } else if (surgeStage2) {
                    vb.rot.slerp(targetRot, 0.62f);
                } else if (f.formation.isWings() && vb.morphOrigin == null && vb.pickupOrigin == null) {
                    // 稳态飞翼块直接贴齐目标四元数，不做 slerp 平滑。
                    vb.rot.set(targetRot);
                } else {
                    // Wings and shields turn faster, at 0.36 per tick, than other formations at
                    // 0.24.
                    float rotRate = (f.formation.isWings() || f.formation.isShield()) ? 0.36f : 0.24f;
                    vb.rot.slerp(targetRot, rotRate);
                }
            }

            // 满编飞翼全部落锁（无块在收束）时触发锁定闪光；非满编时重新武装。
            if (f.formation.isWings() && count >= 48) {
                if (f.fullWingArmed) {
                    boolean anyAssembling = false;
                    for (int i = 0; i < count; i++) {
                        VisualBlock vb = f.blocks.get(i);
                        if (vb.pickupOrigin != null || vb.morphOrigin != null) {
                            anyAssembling = true;
                            break;
                        }
                    }
                    if (!anyAssembling) {
                        triggerFullWingLockFlash(client, f, owner, chest, now);
                    }
                }
            } else {
                f.fullWingArmed = true;
            }

            // Particles are emitted after every block has moved, so they use this tick's
            // positions.
            emitTickParticles(f, owner, wingAnchor, yawFwd, now, wingPitchDeg, wingRollDeg, wingAeroFrac);
        }
        // Called once per tick after all formations, with the same game time used above.
        BlockDominionPose.prune(now);
    }

}
