/*
 * Drives the client-side look of block-dominion formations from static state shared by every call:
 * the current world, queued projectile wakes, impact-flash values and camera roll and FOV. Each
 * tick, updateLocalCinematicCameraAndPostFx eases the local player's camera roll and FOV toward
 * targets set by flight speed, boost, meteor dive and volley charge, and sends blur and bloom
 * levels to DominionPostFx. emitTickParticles spawns wing trails, motes, sparks, ground wash and
 * flap sounds for each formation, using altitudeAboveTerrain for the wash. renderHud draws the
 * HUD, the manual guide and a flat impact-flash overlay used when post-effects are not ready.
 * queueProjectileWake keeps at most one wake per projectile entity and resets state when the
 * client level changes, and render draws blocks in one flushed batch before the volumetric pass.
 */
package net.synenor.client;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import net.synenor.config.SyneNorConfig;
import net.synenor.skill.BlockDominionBrain;
import net.synenor.skill.BlockDominionPalette;
import net.synenor.skill.BlockDominionRules;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Has only static fields and methods, so every formation and frame shares the state below.
 */
public final class BlockDominionRenderer {

    /**
     * One queued wake; entityId is the key that keeps one entry per projectile.
     */
    private record ProjectileWake(Vec3 worldPos, Vec3 dir, boolean volley, int entityId,
                                   BlockDominionPalette palette) {
    }

    /**
     * Ordered oldest first and capped at 64 by queueProjectileWake, which evicts index 0 when
     * full.
     */
    private static final List<ProjectileWake> PROJECTILE_WAKES = new ArrayList<>();

    /**
     * Level the queued state belongs to; a different client level triggers reset() before it is
     * replaced. While null, altitudeAboveTerrain reports 99.
     */
    private static ClientLevel world;

    /**
     * Remaining flash ticks; renderHud draws nothing at zero or below. With max 3 and intensity 1,
     * two remaining ticks give frac 0.667, alpha byte 152 and overlay alpha 48.
     */
    private static int impactFrameTicks;
    private static int impactFrameMax = 3;
    private static float impactFrameIntensity = 1f;
    /**
     * Flash colour channels, masked to 0..255 when packed into the overlay ARGB.
     */
    private static int impactR = 255;
    private static int impactG = 218;
    private static int impactB = 108;

    /**
     * Previous values are copied from the current ones at the start of every camera update, before
     * any easing.
     */
    private static float camRollDeg;
    private static float prevCamRollDeg;
    private static float camFovMul = 1f;
    private static float prevCamFovMul = 1f;
    /**
     * NaN means no earlier yaw sample, so the first flying tick uses a yaw delta of 0 instead of a
     * jump.
     */
    private static float lastPlayerYaw = Float.NaN;

    private static void triggerFullWingLockFlash(Minecraft client,
                                                 ClientFormation f,
                                                 Entity owner,
                                                 Vec3 chest,
                                                 long now) {
        // Cleared first so one arming gives exactly one flash.
        f.fullWingArmed = false;
        // Cinematic snap flash: outward energy rim + tiny scale pop.
        triggerEdgeSpread(f, now, Vec3.ZERO, 5.8, 18.0, 1.12f);
        int n = f.blocks.size();
        for (int i = 0; i < n; i++) {
            VisualBlock vb = f.blocks.get(i);
            // Multiplies the current scale, so a repeat flash before the scale settles compounds
            // (1.12 × 1.12 ≈ 1.25).
            vb.scale = vb.scale.scale(1.12);
            // Only even-index blocks emit motes, so ten blocks give five.
            if ((i % 2) == 0) {
                Vec3 out = vb.pos.subtract(chest);
                // A block within 0.01 of the chest (squared 1e-4) has no usable direction and
                // falls back to straight up instead of normalizing a near-zero vector.
                Vec3 dir = out.lengthSqr() > 1e-4 ? out.normalize() : new Vec3(0, 1, 0);
                DominionParticles.spawn(vb.pos, dir.scale(0.11).add(0, 0.04, 0), 0.19f, 12, 0.86,
                        0.0, 255, 246, 212, 0);
            }
        }
        DominionParticles.spawnRingBurst(chest, new Vec3(0, 1, 0), 2.35, 26, 0.26,
                f.hr(), f.hg(), f.hb(), 0);
        BlockDominionSounds.play(chest, BlockDominionSounds.SHIELD_LOCK, 0.58f, 1.48f);
        BlockDominionSounds.play(chest, SoundEvents.AMETHYST_BLOCK_CHIME, 0.72f, 1.24f);
        // The screen shockwave is only for the local player's own formation; other owners get
        // particles and sound only.
        if (client != null && client.player != null && owner.getId() == client.player.getId()) {
            DominionPostFx.triggerShockwave(0.30f, 10, f.palette);
        }
    }

    private static void updateLocalCinematicCameraAndPostFx(Minecraft client) {
        // Saved before anything else so the early-return path also records the previous tick.
        prevCamRollDeg = camRollDeg;
        prevCamFovMul = camFovMul;

        ClientFormation local = localFormation();
        LocalPlayer player = client.player;
        // Without an active visible formation everything relaxes: roll eases 24% per tick toward 0
        // (6° becomes 4.56°), FOV 22% toward 1, ambient blur and bloom are zeroed, and yaw is
        // still sampled so the next flight starts without a stale delta.
        if (local == null || player == null || local.mode == BlockDominionRules.Mode.OFF || local.hiddenInCutscene) {
            camRollDeg = Mth.lerp(0.24f, camRollDeg, 0f);
            camFovMul = Mth.lerp(0.22f, camFovMul, 1f);
            lastPlayerYaw = player != null ? player.getYRot() : Float.NaN;
            DominionPostFx.setAmbientState(0f, 0f, null);
            return;
        }

        double speed = player.getDeltaMovement().length();
        float targetRoll = 0f;
        float targetFov = 1f;
        float targetBlur = 0f;
        float targetBloom = 0f;

        if (local.flying) {
            float yaw = player.getYRot();
            // wrapDegrees keeps the delta in -180..180, so turning from 359° to 1° gives 2° rather
            // than -358°.
            float yawDelta = Float.isNaN(lastPlayerYaw) ? 0f : Mth.wrapDegrees(yaw - lastPlayerYaw);
            lastPlayerYaw = yaw;
            // -1, 0 or 1 from the left and right keys.
            int strafe = (client.options.keyRight.isDown() ? 1 : 0) - (client.options.keyLeft.isDown() ? 1 : 0);
            float bankGain = local.glideMode ? 1f : 0.65f;
            float speedScale = Mth.clamp((float) (speed / 0.85), 0.35f, 1.25f);
            // Example: strafing right with a 5° yaw change in glide at speed 0.85 gives speedScale
            // 1 and roll (4.2 + 2.1) = 6.3°, just inside the ±6.5 clamp; outside glide it is 6.3 ×
            // 0.65 ≈ 4.1°.
            targetRoll = Mth.clamp((strafe * 4.2f + yawDelta * 0.42f) * bankGain * speedScale, -6.5f, 6.5f);

            // Maps speed 0.65..2.2 onto 0..1; speed 1.425 gives 0.5.
            float speedFrac = Mth.clamp((float) ((speed - 0.65) / 1.55), 0f, 1f);
            boolean meteor = local.meteorDiving || local.formation.isMeteorDive();
            // Tier is at least 1 during a dive and 0 otherwise, so the tier terms vanish outside a
            // dive.
            int mTier = meteor ? Math.max(1, local.meteorTier) : 0;
            // At speedFrac 0.5: a tier-2 dive gives blur 0.40, a boost gives max(0.32, 0.28) =
            // 0.32, plain flight 0.14.
            targetBlur = meteor ? 0.20f + mTier * 0.10f
                    : local.boosting ? Math.max(0.32f, speedFrac * 0.56f)
                    : speedFrac * 0.28f;
            // At speedFrac 0.5 a boost gives FOV 1.0425, as does a tier-2 dive (0.055 + 0.03 =
            // 0.085).
            targetFov = 1f + speedFrac * (meteor ? 0.055f + mTier * 0.015f
                    : local.boosting ? 0.085f : 0.045f);
            targetBloom = meteor ? 0.28f + mTier * 0.10f
                    : local.boosting ? 0.30f : speedFrac > 0.25f ? 0.12f : 0f;

            // A meteor dive holds a higher trauma floor than a boost, rising
            // with its tier and fold.
            if (meteor) {
                // Tier 1 floors at 0.32, tier 2 at 0.46, tier 3 and above at 0.58, plus 0.08 per
                // unit of fold.
                float diveFloor = (mTier >= 3 ? 0.58f : mTier == 2 ? 0.46f : 0.32f) + local.meteorFold * 0.08f;
                SyneNorCinematicEngine.holdTrauma(diveFloor);
            } else if (local.boosting) {
                SyneNorCinematicEngine.holdTrauma(0.18f + speedFrac * 0.12f);
            }
        } else {
            // On the ground yaw is still tracked so takeoff starts with no delta.
            lastPlayerYaw = player.getYRot();
        }

        // Volley charge replaces the flight FOV with a zoom-in; at 10 of 20 ticks FOV is 0.9775,
        // bloom at least 0.30 and trauma 0.25.
        if (local.volleyCharging) {
            float vp = Mth.clamp(local.volleyTicks / 20f, 0f, 1f);
            targetFov = 1f - vp * 0.045f;
            targetBloom = Math.max(targetBloom, 0.16f + vp * 0.28f);
            SyneNorCinematicEngine.holdTrauma(0.14f + vp * 0.22f);
        } else if (local.formation == BlockDominionBrain.FormationKind.RAILGUN_RING) {
            targetBloom = Math.max(targetBloom, 0.20f);
        }

        // Targets are approached, not snapped, so roll and FOV settle over several ticks.
        camRollDeg = Mth.lerp(0.22f, camRollDeg, targetRoll);
        camFovMul = Mth.lerp(0.18f, camFovMul, targetFov);
        DominionPostFx.setAmbientState(targetBlur, targetBloom, local.palette);
    }

    // ---- 파티클 (권능 팔레트)

    /** Per-tick presentation: wing trails, wake motes and sparks, ground wash,
     *  ambient motes and flap audio. */
    private static void emitTickParticles(ClientFormation f, Entity owner, Vec3 wingAnchor, Vec3 yawFwd,
                                          long now, float wingPitchDeg, float wingRollDeg,
                                          float wingAeroFrac) {
        // Nothing is emitted while the formation is hidden in a cutscene.
        if (f.hiddenInCutscene) return;
        int count = f.blocks.size();
        // Colour triples are read once per call and reused by every spawn below.
        int pr = f.pr(), pg = f.pg(), pb = f.pb();
        int hr = f.hr(), hg = f.hg(), hb = f.hb();
        int dr = f.dr(), dg = f.dg(), db = f.db();
        int mr = f.mr(), mg = f.mg(), mb = f.mb();

        // count > 0 also guarantees the now % count index used for idle motes.
        if (f.mode == BlockDominionRules.Mode.MANUAL && count > 0) {
            // Wings: tip trails while moving fast, wake motes, ground wash
            // and flap audio.
            if (f.formation.isWings() && !useSovereignPerch(f)) {
                boolean meteor = f.formation.isMeteorDive();
                // A meteor dive counts as boosted for trail, sound and wash choices.
                boolean boosted = f.formation == BlockDominionBrain.FormationKind.WINGS_BOOST || meteor;
                double speedSq = owner.getDeltaMovement().lengthSqr();
                // Boosted wings always count as fast; otherwise speed must exceed 0.22 blocks per
                // tick.
                boolean movingFast = boosted || meteor || speedSq > 0.22 * 0.22;
                Vec3 lTip = meteor
                        ? wingAnchor.add(BlockDominionBrain.meteorWingTipOffset(true, now, yawFwd,
                        wingPitchDeg, wingRollDeg, f.meteorFold))
                        : wingAnchor.add(BlockDominionBrain.wingTipOffset(true, now, yawFwd, boosted,
                        wingPitchDeg, wingRollDeg, wingAeroFrac));
                Vec3 rTip = meteor
                        ? wingAnchor.add(BlockDominionBrain.meteorWingTipOffset(false, now, yawFwd,
                        wingPitchDeg, wingRollDeg, f.meteorFold))
                        : wingAnchor.add(BlockDominionBrain.wingTipOffset(false, now, yawFwd, boosted,
                        wingPitchDeg, wingRollDeg, wingAeroFrac));
                if (movingFast) {
                    Vec3 prevL = f.leftWingTrail.peekLast();
                    // A tip point is only recorded once it moved more than 0.14 from the last
                    // sample, giving even spacing; pushTrail caps each trail at 18 points.
                    if (prevL == null || prevL.distanceToSqr(lTip) > 0.14 * 0.14) pushTrail(f.leftWingTrail, lTip);
                    Vec3 prevR = f.rightWingTrail.peekLast();
                    if (prevR == null || prevR.distanceToSqr(rTip) > 0.14 * 0.14) pushTrail(f.rightWingTrail, rTip);
                } else {
                    // When slow, one point drops per tick, so a full 18-point trail fades in 18
                    // ticks.
                    if (!f.leftWingTrail.isEmpty()) f.leftWingTrail.pollFirst();
                    if (!f.rightWingTrail.isEmpty()) f.rightWingTrail.pollFirst();
                }
                // Motes drift back along the owner's motion at 32% of its velocity.
                Vec3 wake = owner.getDeltaMovement().scale(-0.32);
                // Meteor dives emit warm sparks around the wing anchor instead of
                // tip motes; the tier scales their count, spread and size.
                if (!meteor) {
                // Boosted wings emit every tick; unboosted ones only above 0.2 blocks per tick and
                // on even ticks.
                if (boosted || speedSq > 0.04 && (now % 2L == 0L)) {
                    DominionParticles.spawn(lTip, wake.add((Math.random() - 0.5) * 0.04,
                            (Math.random() - 0.5) * 0.04, (Math.random() - 0.5) * 0.04),
                            boosted ? 0.16f : 0.11f, boosted ? 10 : 12, 0.88, 0.0,
                            boosted ? hr : pr, boosted ? hg : pg, boosted ? hb : pb, 0);
                    DominionParticles.spawn(rTip, wake.add((Math.random() - 0.5) * 0.04,
                            (Math.random() - 0.5) * 0.04, (Math.random() - 0.5) * 0.04),
                            boosted ? 0.16f : 0.11f, boosted ? 10 : 12, 0.88, 0.0,
                            boosted ? hr : pr, boosted ? hg : pg, boosted ? hb : pb, 0);
                }
                } else {
                    int mTier = Math.max(1, f.meteorTier);
                    // Tier 1 gives 3 sparks, tier 2 gives 5, tier 3 gives 8 with spread 1.31.
                    int sparkCount = mTier == 3 ? 8 : mTier == 2 ? 5 : 3;
                    double spread = 0.65 + mTier * 0.22;
                    for (int k = 0; k < sparkCount; k++) {
                        Vec3 sparkPos = wingAnchor.add((Math.random() - 0.5) * spread,
                                (Math.random() - 0.5) * 0.5, (Math.random() - 0.5) * spread);
                        // The first mTier + 1 sparks use the lighter colour; on tier 3, later
                        // even-index sparks use green 78 instead of 128.
                        int eg = k < mTier + 1 ? 236 : (mTier == 3 && (k % 2 == 0) ? 78 : 128);
                        int eb = k < mTier + 1 ? 158 : 22;
                        DominionParticles.spawn(sparkPos, wake.scale(0.38).add(
                                        (Math.random() - 0.5) * 0.08, 0.04,
                                        (Math.random() - 0.5) * 0.08),
                                0.11f + mTier * 0.025f + (float) Math.random() * 0.04f,
                                6 + mTier, 0.84, 0.0, 255, eg, eb, 1);
                    }
                }

                // Ground wash below the flyer; a slow hover only washes every
                // fourth tick.
                boolean idleHover = !boosted && speedSq < 0.09;    // < ~0.3 b/t
                // Moving flight washes every tick; an idle hover only every fourth tick.
                if (!idleHover || now % 4L == 0L) {
                    // A missing world, unloaded chunk or no ground within range yields 99, which
                    // the range check rejects.
                    double alt = altitudeAboveTerrain(owner);
                    if (alt >= 0.2 && alt <= 6.5) {
                        // Strength falls off linearly to zero at 6.5 blocks; at 3.25 blocks while
                        // boosted it is 0.5 × 1.4 = 0.7.
                        double kWash = (1.0 - alt / 6.5) * (boosted ? 1.4 : 1.0);
                        Vec3 groundPt = new Vec3(owner.getX(), owner.getY() - alt + 0.15, owner.getZ());
                        int puffs = boosted ? 4 : (idleHover ? 1 : 2);
                        for (int p = 0; p < puffs; p++) {
                            double ang = Math.random() * Math.PI * 2.0;
                            double rOut = 0.8 + Math.random() * 1.6;
                            double spd = (0.14 + Math.random() * 0.18) * kWash;
                            Vec3 dir = new Vec3(Math.cos(ang), 0.0, Math.sin(ang));
                            // Hover: fewer, smaller puffs — this is a
                            // footprint, not a dust storm.
                            float puffSize = idleHover ? (float) (0.42 + 0.24 * kWash)
                                    : (float) (0.52 + 0.35 * kWash);
                            // Puffs alternate between two colour triples by index parity; alpha at
                            // kWash 0.7 while moving is 94, and is clamped to 35..170.
                            DominionParticles.spawnSmoke(groundPt.add(dir.scale(rOut)),
                                    dir.scale(spd).add(0.0, 0.04, 0.0), puffSize,
                                    idleHover ? 12 : 16, (p & 1) == 0 ? mr : dr,
                                    (p & 1) == 0 ? mg : dg, (p & 1) == 0 ? mb : db,
                                    Mth.clamp((int) ((idleHover ? 95 : 135) * kWash), 35, 170));
                            // Only the first puff of a non-hover wash adds a spark.
                            if (p == 0 && !idleHover) {
                                DominionParticles.spawn(groundPt.add(dir.scale(rOut)),
                                        dir.scale(spd * 1.4).add(0.0, 0.08, 0.0), 0.15f, 12, 0.88,
                                        0.004, pr, pg, pb, 3);
                            }
                        }
                    }
                }
                // Flap sound at most once every 29 ticks, and never while boosted.
                if (!boosted && now - f.lastFlapSoundTick >= 29L) {
                    f.lastFlapSoundTick = now;
                    BlockDominionSounds.play(wingAnchor, BlockDominionSounds.WING_FLAP,
                            0.32f, 0.88f + (float) (Math.random() * 0.12));
                }
            } else {
                // Trails are dropped at once when wings are not showing, unlike the gradual fade
                // above.
                f.leftWingTrail.clear();
                f.rightWingTrail.clear();
                // Idle aura: a slow palette mote breathing around the dominion.
                if (!f.stowed && now % 3L == 0L) {
                    // now % count cycles through the blocks, one sample every third tick.
                    VisualBlock sample = f.blocks.get((int) (now % count));
                    DominionParticles.spawnAmbient(sample.pos, 0.24, 0.024, pr, pg, pb, 0);
                }
                if (f.formation == BlockDominionBrain.FormationKind.RAIN_UMBRELLA) {
                    Vec3 roof = owner.position().add((Math.random() - 0.5) * 1.9, 2.95,
                            (Math.random() - 0.5) * 1.9);
                    DominionParticles.spawn(roof, new Vec3((Math.random() - 0.5) * 0.06, 0.05,
                            (Math.random() - 0.5) * 0.06), 0.11f, 10, 0.86, 0.008, 185, 224, 255, 0);
                }
            }
        } else if (f.mode == BlockDominionRules.Mode.AUTO && (now % 2L == 0L)) {
            // A faint orbiting mote so idle auto-dominions read as "alive".
            double ang = (now * 0.52) % (Math.PI * 2);
            // Radius steps through 1.6 to 8.95 blocks over an 8-tick cycle.
            double rad = 1.6 + (now % 8L) * 1.05;
            Vec3 p = owner.position().add(Math.cos(ang) * rad, 0.25, Math.sin(ang) * rad);
            DominionParticles.spawnAmbient(p, 0.35, 0.045, pr, pg, pb, 1);
        }
    }

    /**
     * Returns distance from the owner's feet to the top of the ground below, or 99 when it cannot
     * be measured.
     */
    private static double altitudeAboveTerrain(Entity owner) {
        if (world == null || owner == null) return 99.0;
        int bx = Mth.floor(owner.getX());
        int bz = Mth.floor(owner.getZ());
        // bx >> 4 and bz >> 4 are the chunk coordinates; an unloaded chunk is not read.
        if (!world.getChunkSource().hasChunk(bx >> 4, bz >> 4)) return 99.0;
        int groundY = findLocalGroundY(world, bx, bz, Mth.floor(owner.getY()), 0, 8);
        if (groundY == Integer.MIN_VALUE) return 99.0;
        // Ground top is groundY + 1; feet at y 65.0 over a ground block at 63 give 1.0.
        return owner.getY() - (groundY + 1);
    }

    /**
     * Scans downward from refY + up to refY - down, clamped to the level height, for the first
     * solid full block whose block above is air or not a full block; Integer.MIN_VALUE when none
     * is found.
     */
    private static int findLocalGroundY(ClientLevel level, int bx, int bz, int refY, int up, int down) {
        int lo = Math.max(level.getMinY(), refY - down);
        // Keeps y + 1 at or below getMaxY() for the block-above check.
        int hi = Math.min(level.getMaxY() + 1 - 2, refY + up);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = hi; y >= lo; y--) {
            cursor.set(bx, y, bz);
            BlockState st = level.getBlockState(cursor);
            // Air, fluid-holding and partial blocks never count as ground.
            if (st.isAir() || !st.getFluidState().isEmpty() || !st.isCollisionShapeFullBlock(level, cursor)) continue;
            cursor.set(bx, y + 1, bz);
            BlockState above = level.getBlockState(cursor);
            if (above.isAir() || !above.isCollisionShapeFullBlock(level, cursor)) return y;
        }
        return Integer.MIN_VALUE;
    }

    private static void pushTrail(ArrayDeque<Vec3> trail, Vec3 pt) {
        // Bounded to 18 points; the oldest is discarded first.
        if (trail.size() >= 18) trail.removeFirst();
        trail.addLast(pt);
    }

    /** Target scale of a block for the current formation and its index in it. */
    private static Vec3 targetBlockScaleVec(ClientFormation f, int index, float unfoldProgress, float volleyProgress) {
        // Shields use one uniform scale.
        if (f.formation.isShield()) return new Vec3(0.74, 0.74, 0.74);
        if (f.formation == BlockDominionBrain.FormationKind.AIR_STAIRS) {
            // The first seven blocks are flat steps; any further blocks are small cubes.
            return index < 7 ? new Vec3(0.86, 0.28, 0.86) : new Vec3(0.46, 0.46, 0.46);
        }
        if (f.formation == BlockDominionBrain.FormationKind.RAIN_UMBRELLA && index < 7) {
            return new Vec3(0.78, 0.22, 0.78);
        }
        if (f.formation == BlockDominionBrain.FormationKind.RAILGUN_RING && index < 5) {
            // The first five ring blocks are stretched along z only.
            return new Vec3(0.32, 0.32, 0.78);
        }
        // All other cases use one uniform scale from the rules, which depend on stowed state,
        // unfold and volley progress.
        float s = BlockDominionRules.blockScale(f.stowed, unfoldProgress, f.volleyCharging, volleyProgress);
        return new Vec3(s, s, s);
    }

    public static void renderHud(GuiGraphicsExtractor graphics) {
        Minecraft mc = Minecraft.getInstance();
        ClientFormation local = localFormation();
        if (local != null && mc != null && mc.player != null) {
            int cap = BlockDominionRules.clampCapacity(SyneNorConfig.SERVER.blockDominionCapacity);
            // Volley charge is full at 20 ticks.
            float vp = Mth.clamp(local.volleyTicks / 20f, 0f, 1f);
            BlockDominionHud.render(graphics, local.mode, local.formation,
                    local.blocks.size(), cap,
                    local.flying, local.glideMode, local.boosting,
                    local.stairAscending, local.volleyCharging, vp,
                    local.palette, mc.player.getDeltaMovement().length(), local.meteorTier,
                    localActiveCageCount());
        }
        // Manual-mode guide strip; its flight part only while flying.
        boolean manualActive = local != null && local.mode == BlockDominionRules.Mode.MANUAL
                && !local.hiddenInCutscene;
        // The guide is drawn even without a formation, inactive and in the default palette.
        BlockDominionHud.renderGuide(graphics, manualActive,
                manualActive && local.flying,
                local != null ? local.palette : BlockDominionPalette.SOVEREIGN_GOLD);

        // The flat overlay only appears when frames remain, the config enables it and
        // DominionPostFx is not ready.
        if (impactFrameTicks <= 0 || !SyneNorConfig.CLIENT.impactFrames || DominionPostFx.ready()) return;
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        float frac = Mth.clamp((float) impactFrameTicks / Math.max(1, impactFrameMax), 0f, 1f);
        float alpha = Mth.clamp(frac * impactFrameIntensity, 0f, 1f);
        int alphaByte = Mth.clamp((int) (alpha * 228f), 0, 255);
        // Byte values of 3 or below are too faint to draw.
        if (alphaByte <= 3) return;
        // The overlay uses 32% of the alpha, capped at 120.
        int flashAlpha = Mth.clamp((int) (alphaByte * 0.32f), 0, 120);
        int argb = (flashAlpha << 24)
                | ((impactR & 0xFF) << 16)
                | ((impactG & 0xFF) << 8)
                | (impactB & 0xFF);
        graphics.fill(0, 0, w, h, argb);
    }

    /** Queues a wake for a projectile, replacing any earlier one for the same
        entity; keeps at most 64. */
    public static void queueProjectileWake(Vec3 worldPos,
                                           Vec3 dir,
                                           boolean volley,
                                           int entityId,
                                           BlockDominionPalette palette) {
        // Ignored while a shadow pass is rendering.
        if (AtomicPostFx.inShadowPass()) return;
        // Reset state when the client level has changed.
        Minecraft client = Minecraft.getInstance();
        // A new level's state is discarded before any wake is added to it.
        if (client != null && client.level != null) {
            if (world == null) world = client.level;
            else if (client.level != world) {
                reset();
                world = client.level;
            }
        }
        // Last write wins per projectile.
        ProjectileWake next = new ProjectileWake(worldPos, dir, volley, entityId, palette);
        // Linear scan is cheap because the list never exceeds 64 entries.
        for (int i = 0; i < PROJECTILE_WAKES.size(); i++) {
            if (PROJECTILE_WAKES.get(i).entityId == entityId) {
                PROJECTILE_WAKES.set(i, next);
                return;
            }
        }
        // When full, the oldest wake is evicted.
        if (PROJECTILE_WAKES.size() >= 64) PROJECTILE_WAKES.remove(0);
        PROJECTILE_WAKES.add(next);
    }

    public static void render(PoseStack matrices, Camera camera, float tickDelta) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) return;

        // A fresh buffer per frame; endBatch flushes block geometry before the volumetric pass
        // draws.
        MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
        renderBlocks(matrices, camera, bufferSource, tickDelta);
        bufferSource.endBatch();
        renderVolumetric(matrices, camera, tickDelta);
    }
}
