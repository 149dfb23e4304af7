/*
 * Draws the extra visual effects for block formations: lightning bolts between blocks, thrust
 * cones, wing-tip trails, ground pools and a wireframe wave that sweeps over the blocks. Each
 * emitter reads a ClientFormation, blends each block's previous and current position, rotation or
 * scale by tickDelta, and writes geometry through DominionShader into the given VertexConsumer and
 * matrix. Block positions are turned camera-relative by subtracting camPos, and anchors built from
 * chest are used in that same space. Most emitters return early on the body pass, so they draw
 * only on the other pass. Wing geometry comes from BlockDominionBrain and BlockDominionPose, keyed
 * by the owner's id, so it follows the same wing placement.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import net.synenor.skill.BlockDominionBrain;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BlockDominionRenderer {

    /**
     * Level used for the meteor-dive ground-pool ray cast; the wings emitter dereferences it, so
     * it must hold a level before a meteor formation is drawn.
     */
    private static ClientLevel world;

    private static void emitIdleSwarmVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Vec3 chest, Vec3 forward,
            Vec3 camRight, Vec3 camUp, double time, float tickDelta, Vec3 camPos, boolean firstPerson, boolean bodyPass) {
    }

    /** Railgun: live bolts linking the first barrel blocks in a closed loop. */
    private static void emitRailgunVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Vec3 chest, Vec3 look,
            Vec3 camRight, Vec3 camUp, double time, float tickDelta, Vec3 camPos, boolean bodyPass) {
        // The loop covers at most the first five blocks, and the modulo joins the last one back to
        // the first. With three blocks the bolts run 0→1, 1→2 and 2→0. With one block both ends of
        // the bolt are the same block, and with none nothing is drawn.
        int barrelBlocks = Math.min(5, f.blocks.size());
        if (!bodyPass) {
            for (int i = 0; i < barrelBlocks; i++) {
                // Both ends are blended between previous and current position, then made
                // camera-relative. The seed grows by 19 per segment, so each bolt gets its own
                // shape.
                Vec3 p1 = f.blocks.get(i).prevPos.lerp(f.blocks.get(i).pos, tickDelta).subtract(camPos);
                Vec3 p2 = f.blocks.get((i + 1) % barrelBlocks).prevPos.lerp(f.blocks.get((i + 1) % barrelBlocks).pos, tickDelta).subtract(camPos);
                // Inter-block energy follows the live line between blocks.
                DominionShader.emitLiveBolt(v, m, p1, p2, 4, 0.04, 0.016, 4750L + i * 19L, time,
                        f.hr(), f.hg(), f.hb(), 125);
            }
        }
    }

    /**
     * Wings: wing-tip trails, thrust cones for boosted and meteor-dive wings, arcs between
     * wing blocks at higher meteor tiers, and a ground pool where the dive path hits a block.
     */
    private static void emitWingsVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Entity owner, Vec3 chest, Vec3 look,
            Vec3 forward, Vec3 camRight, Vec3 camUp, double time, float tickDelta, Vec3 camPos,
            boolean firstPerson, boolean bodyPass) {
        if (bodyPass) return;

        boolean meteor = f.formation.isMeteorDive();
        // A meteor dive is treated as at least tier 1 even when meteorTier is 0; other wing kinds
        // use tier 0.
        int mTier = meteor ? Math.max(1, f.meteorTier) : 0;
        // Meteor dives count as boosted too, which matters only for the trail alpha; the tip
        // offsets take the meteor branch.
        boolean boosted = f.formation == BlockDominionBrain.FormationKind.WINGS_BOOST || meteor;
        float wingPitchDeg = BlockDominionPose.bodyPitchDegrees(owner.getId(), tickDelta);
        float wingRollDeg = BlockDominionPose.bodyRollDegrees(owner.getId(), tickDelta);
        // Glide-engagement fraction, used for the wing anchor drop and the wing tip offsets.
        float wingAeroFrac = BlockDominionPose.glideWeight(owner.getId(), tickDelta);
        // Live fold progress, lerped to the partial tick so the fold reads smooth.
        float liveFold = Mth.lerp(tickDelta, f.prevMeteorFold, f.meteorFold);
        // Body-frame forward from the interpolated render yaw.
        Vec3 yawFwd = liveBodyYawForward(owner, tickDelta);
        // The anchor sinks below the chest as glide engages. A glide fraction of 0.5 gives a drop
        // of 0.15, and full glide gives 0.3.
        Vec3 wingAnchor = chest.add(0.0, Mth.lerp(wingAeroFrac, 0.0, -0.3), 0.0);

        // Meteor tips are placed from the fold progress, while other wings use the boosted flag
        // and glide fraction. Each offset is added to the anchor, so the tip lands in the
        // camera-relative space the trail needs.
        Vec3 liveLeftTip = meteor
            ? wingAnchor.add(BlockDominionBrain.meteorWingTipOffset(true, time, yawFwd, wingPitchDeg, wingRollDeg, liveFold))
            : wingAnchor.add(BlockDominionBrain.wingTipOffset(true, time, yawFwd, boosted, wingPitchDeg, wingRollDeg, wingAeroFrac));
        Vec3 liveRightTip = meteor
            ? wingAnchor.add(BlockDominionBrain.meteorWingTipOffset(false, time, yawFwd, wingPitchDeg, wingRollDeg, liveFold))
            : wingAnchor.add(BlockDominionBrain.wingTipOffset(false, time, yawFwd, boosted, wingPitchDeg, wingRollDeg, wingAeroFrac));

        // Wing-tip trails and cones are skipped in first person.
        if (!firstPerson) {
            // Trail widths are 0.34, 0.38 and 0.42 for meteor tiers 1 to 3, 0.34 for boosted wings
            // and 0.20 otherwise. Seeds 41 and 42 keep the two wings' trails different.
            double trailW = meteor ? 0.30 + mTier * 0.04 : (boosted ? 0.34 : 0.20);
            emitWingTrail(v, m, f, f.leftWingTrail, liveLeftTip, camPos, trailW, 41, boosted, meteor);
            emitWingTrail(v, m, f, f.rightWingTrail, liveRightTip, camPos, trailW, 42, boosted, meteor);

            if (meteor) {
                // Thrust cones along the rotated body axis.
                Vec3 bodyAxis = BlockDominionBrain.rotateWingVec(new Vec3(0, 1, 0), yawFwd, wingPitchDeg, wingRollDeg);
                // When the rotated up vector comes out almost zero (squared length at most 1e-4),
                // the look direction is used instead so normalizing stays well defined.
                Vec3 axis = bodyAxis.lengthSqr() > 1.0e-4 ? bodyAxis.normalize() : look.normalize();
                // Higher tiers get larger and more cones.
                if (mTier == 3) {
                    // The cones are nested and their centers step down along the axis (1.65, 1.38,
                    // 1.12 at tier 3). Colours move from deep orange on the outermost cone to near
                    // white on the innermost.
                    DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.65)), axis, 3.4, 2.2,
                        28, 10, 44, 255, 58, 12, 210);
                    DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.38)), axis, 2.7, 1.54,
                        24, 8, 45, 255, 152, 24, 200);
                    DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.12)), axis, 2.0, 0.98,
                        20, 7, 48, 255, 248, 210, 195);
                } else if (mTier == 2) {
                    DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.45)), axis, 2.9, 1.84,
                        26, 9, 45, 255, 86, 18, 195);
                    DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.18)), axis, 2.2, 1.18,
                        22, 7, 47, 255, 212, 92, 180);
                } else {
                    DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.25)), axis, 2.5, 1.46,
                        24, 8, 45, 255, 118, 26, 175);
                    DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.02)), axis, 1.7, 0.9,
                        20, 6, 48, 255, 238, 168, 160);
                }

                // Higher tiers crackle a few lightning arcs between wing blocks.
                if (mTier >= 2 && f.blocks.size() >= 6) {
                    // Tier 3 draws four arcs and tier 2 draws two; at least six blocks are
                    // required.
                    int arcs = mTier == 3 ? 4 : 2;
                    for (int a = 0; a < arcs; a++) {
                        // The starting block moves by one every 3 time units, and each arc is
                        // offset by 5. With 10 blocks at time 7: arc 0 joins blocks 2 and 5, and
                        // arc 1 joins blocks 7 and 0.
                        int i1 = (a * 5 + (int)(time / 3.0)) % f.blocks.size();
                        int i2 = (i1 + 3) % f.blocks.size();
                        Vec3 p1 = f.blocks.get(i1).prevPos.lerp(f.blocks.get(i1).pos, tickDelta).subtract(camPos);
                        Vec3 p2 = f.blocks.get(i2).prevPos.lerp(f.blocks.get(i2).pos, tickDelta).subtract(camPos);
                        // An arc is drawn only when its two blocks are less than 3 units apart
                        // (squared 9), so it never stretches across the whole formation.
                        if (p1.distanceToSqr(p2) < 9.0) {
                            DominionShader.emitLiveBolt(v, m, p1, p2, 6, 0.12, mTier == 3 ? 0.028 : 0.020, 8800L + a * 23L, time,
                                255, mTier == 3 ? 236 : 165, mTier == 3 ? 150 : 48, 175);
                        }
                    }
                }
            } else if (boosted) {
                Vec3 vel = owner.getDeltaMovement();
                // The cone points along the velocity once speed exceeds 0.2 (squared 0.04); below
                // that it falls back to the look direction.
                Vec3 axis = vel.lengthSqr() > 0.04 ? vel.normalize() : look.normalize();
                DominionShader.emitFresnelCone(v, m, wingAnchor.add(axis.scale(1.25)), axis, 2.8, 1.65, 20, 6, 45,
                    f.hr(), f.hg(), f.hb(), 78);
            }
        }

        // Ground pool: ray-cast along the movement direction each frame; the pool grows and
        // brightens as the impact point gets closer.
        if (meteor) {
            Vec3 vel = owner.getDeltaMovement();
            Vec3 axis = vel.lengthSqr() > 0.04 ? vel.normalize() : look.normalize();
            // The ray reaches 19, 24 or 29 blocks for tiers 1 to 3.
            double maxRay = 14.0 + mTier * 5.0;
            // The ray starts 0.8 above the interpolated owner position. It stays in world
            // coordinates because the clip works in world space; the hit point is made
            // camera-relative only when the pool is emitted.
            Vec3 start = owner.getPosition(tickDelta).add(0.0, 0.8, 0.0);
            // The ray hits block collision shapes only, ignores fluids and is given the owner as
            // its entity. A miss draws no pool.
            BlockHitResult hit = world.clip(new ClipContext(start,
                start.add(axis.scale(maxRay)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner));
            if (hit.getType() == HitResult.Type.BLOCK) {
                Vec3 hitPos = hit.getLocation();
                // kProx rises from 0 at the ray's end to 1 at its start. Tier 2 with a hit 6 away
                // gives kProx 0.75, poolR 2.2+2.8+0.75×5.6 = 9.4, and wash alpha (int)(0.75×205) =
                // 153. The cap of 215 only applies at tier 3 very close in.
                double kProx = Mth.clamp(1.0 - start.distanceTo(hitPos) / maxRay, 0.0, 1.0);
                double poolR = 2.2 + mTier * 1.4 + kProx * (2.4 + mTier * 1.6);
                int aWash = Mth.clamp((int)(kProx * (165 + mTier * 20)), 0, 215);
                // The pool is lifted 0.08 above the hit point so it sits just over the surface.
                DominionShader.emitGroundPool(v, m,
                    hitPos.add(0, 0.08, 0).subtract(camPos),
                    poolR, 49, 255, mTier == 3 ? 68 : 112, mTier == 3 ? 14 : 26, aWash);
            }
        }
    }

    private static void emitUmbrellaVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Vec3 chest, double time,
            boolean bodyPass) {
    }

    private static void emitAirStairsVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Vec3 camRight, Vec3 camUp,
            double time, float tickDelta, Vec3 camPos, boolean bodyPass) {
    }

    /** Shield: short bolts arcing between nearby shield blocks. */
    private static void emitShieldVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Vec3 chest, Vec3 forward,
            double time, float tickDelta, Vec3 camPos, boolean firstPerson, boolean bodyPass) {
        int count = f.blocks.size();
        if (!bodyPass && count >= 4) {
            // One arc per six blocks, with at most four. With 18 blocks there are 3 arcs, and with
            // 4 or 5 blocks there are none, even though the guard above passes.
            int arcs = Math.min(4, count / 6);
            for (int a = 0; a < arcs; a++) {
                // The pairing moves by one block every 5 time units. Each arc links a block with
                // the one two places later, wrapping at the end of the list.
                int i1 = (a * 4 + (int) (time / 5.0)) % count, i2 = (i1 + 2) % count;
                Vec3 p1 = f.blocks.get(i1).prevPos.lerp(f.blocks.get(i1).pos, tickDelta).subtract(camPos);
                Vec3 p2 = f.blocks.get(i2).prevPos.lerp(f.blocks.get(i2).pos, tickDelta).subtract(camPos);
                // The arc is skipped unless the blocks are within about 2.55 units (squared 6.5).
                // The alpha is cut to 45 in first person.
                if (p1.distanceToSqr(p2) < 6.5) {
                    DominionShader.emitLiveBolt(v, m, p1, p2, 4, 0.04, 0.014, 2400L + a * 19L, time,
                        f.hr(), f.hg(), f.hb(), firstPerson ? 45 : 95);
                }
            }
        }
    }

    /** Volley: bolts from sampled blocks converging onto a focal point. */
    private static void emitVolleyVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Vec3 chest, Vec3 look,
            Vec3 camRight, Vec3 camUp, double time, float tickDelta, Vec3 camPos, boolean bodyPass) {
        if (bodyPass) return;
        // Volley progress climbs from 0 to 1 over the first 20 volley ticks, then stays at 1.
        float vp = Mth.clamp(f.volleyTicks / 20.0f, 0.0f, 1.0f);
        boolean orbital = f.formation == BlockDominionBrain.FormationKind.ORBITAL_METEOR;
        // The orbital meteor focuses 3 above the chest; every other volley focuses 2.15 ahead
        // along the look direction.
        Vec3 focal = orbital
            ? chest.add(0.0, 3.0, 0.0)
            : chest.add(look.normalize().scale(2.15));
        int count = f.blocks.size();
        // About five blocks are sampled. With 12 blocks the step is 2, giving bolts from blocks 0,
        // 2, 4, 6, 8 and 10. With fewer than 5 every block is used, and with none nothing is
        // drawn.
        int step = Math.max(1, count / 5);
        for (int i = 0; i < count; i += step) {
            Vec3 bp = f.blocks.get(i).prevPos.lerp(f.blocks.get(i).pos, tickDelta).subtract(camPos);
            // Bolt width and alpha grow with progress; alpha goes from 25 at the start to 120 at
            // full charge.
            DominionShader.emitLiveBolt(v, m, bp, focal, 4, 0.05, 0.012 + vp * 0.008, 2900L + i * 13L, time,
                f.hr(), f.hg(), f.hb(), (int) (95.0f * vp + 25.0f));
        }
    }

    /** Auto-field: an expanding, fading ground pulse at the feet. */
    private static void emitAutoFieldVfx(VertexConsumer v, Matrix4f m, ClientFormation f, Vec3 feet, Vec3 camRight,
            Vec3 camUp, double time, boolean bodyPass) {
        if (bodyPass) return;
        // The radius climbs from 1.6 toward 10.0, then wraps back to 1.6. One cycle lasts about 38
        // time units (8.4 / 0.22).
        double pulseR = 1.6 + ((time * 0.22) % 8.4);
        // Alpha fades linearly with radius: 60 at radius 1.6, close to 0 just before the wrap.
        int pulseA = (int) (72.0 * (1.0 - pulseR / 10.0));
        DominionShader.emitGroundPool(v, m, feet.add(0, 0.03, 0), pulseR, 36, f.pr(), f.pg(), f.pb(), pulseA);
    }

    // ── Geometry helpers ───────────────────────────────────────────────

    /**
     * Draws one wing's trail from the tip history plus the live tip, smoothed by one
     * corner-cutting pass, painted as a base ribbon plus a narrower core ribbon.
     */
    private static void emitWingTrail(VertexConsumer v, Matrix4f m, ClientFormation f, ArrayDeque<Vec3> trail,
            Vec3 liveTipCamRel, Vec3 camPos, double width, int seed, boolean boosted, boolean meteor) {
        // At least two history points are needed; with the live tip that makes three or more,
        // which the smoothing loop needs.
        if (trail.size() < 2) return;
        Vec3[] pts = new Vec3[trail.size() + 1];
        int i = 0;
        for (Vec3 p : trail) {
            pts[i++] = p.subtract(camPos);
        }
        // The live tip goes last, so the trail always ends at the tip's current position and not
        // at the last recorded one.
        pts[i] = liveTipCamRel;
        // One corner-cutting pass: keeps the end points, replaces each inner corner by two points.
        int pass = 0;
        while (pass < 1 && pts.length >= 3) {
            // n points become 2(n−1) points. Each inner corner is replaced by points 75% along the
            // segment before it and 25% along the segment after it. Four points become six.
            Vec3[] next = new Vec3[(pts.length - 1) * 2];
            next[0] = pts[0];
            int w = 1;
            for (int j = 0; j < pts.length - 2; j++) {
                next[w++] = pts[j].lerp(pts[j + 1], 0.75);
                next[w++] = pts[j + 1].lerp(pts[j + 2], 0.25);
            }
            next[w] = pts[pts.length - 1];
            pts = next;
            pass++;
        }
        // Meteor-Dive uses a fixed orange tail; other wings use the formation palette,
        // brighter while boosted.
        int outR = meteor ? 255 : f.pr();
        int outG = meteor ? 112 : f.pg();
        int outB = meteor ? 24 : f.pb();
        int coreR = meteor ? 255 : f.hr();
        int coreG = meteor ? 236 : f.hg();
        int coreB = meteor ? 158 : f.hb();
        int outAlpha = meteor ? 195 : (boosted ? 165 : 112);
        int coreAlpha = meteor ? 245 : (boosted ? 232 : 165);
        DominionShader.emitTrail(v, m, pts, width, 1, seed, outR, outG, outB, outAlpha);
        // The core ribbon is 42% of the base width and uses a different seed, so its wobble does
        // not repeat the base ribbon.
        DominionShader.emitTrail(v, m, pts, width * 0.42, 1, seed + 19, coreR, coreG, coreB, coreAlpha);
    }

    // ── Formation edge+spread ──────────────────────────────────────────

    /**
     * Paints the formation's extent: a wave rolls outward from the origin and lights up
     * each block's wireframe edges as the front passes, leaving a dimmer wake behind.
     *
     * @return true if at least one block was drawn this pass
     */
    private static boolean emitFormationEdgeSpread(VertexConsumer v, Matrix4f m, ClientFormation f, Entity owner,
            Vec3 chest, double time, float tickDelta, Vec3 camPos, boolean firstPerson) {
        double age = time - f.edgeSpreadStartTick;
        // Nothing is drawn before the spread starts, once its duration has passed, or when there
        // are no blocks; false tells the caller nothing was drawn.
        if (age < 0.0 || age >= f.edgeSpreadDuration || f.blocks.isEmpty()) return false;
        // The envelope fades linearly from 1 at the start to 0 at the end of the duration.
        float env = (float) Math.max(0.0, 1.0 - age / f.edgeSpreadDuration);
        // The front reaches edgeSpreadMaxDist at 64% of the duration and keeps growing after that.
        // With a duration of 20, a max distance of 6 and an age of 8, the radius is 8/12.8×6 =
        // 3.75. The floor of 1 keeps very short durations from dividing by almost nothing.
        double waveRadius = (age / Math.max(1.0, f.edgeSpreadDuration * 0.64)) * f.edgeSpreadMaxDist;
        int n = f.blocks.size();
        // Dimmer in first person, less so for shields.
        float viewScale = firstPerson ? (f.formation.isShield() ? 0.72f : 0.55f) : 1.0f;

        // Wing blocks are placed from the brain's wing poses, so the wave follows the live wing placement.
        boolean isWings = f.formation.isWings();
        boolean perch = useSovereignPerch(f);
        boolean activeBeats = useActiveHoverBeats(f);
        boolean meteor = f.formation.isMeteorDive();
        boolean boosted = f.formation == BlockDominionBrain.FormationKind.WINGS_BOOST || meteor;
        Vec3 yawFwd = isWings ? liveBodyYawForward(owner, tickDelta) : Vec3.ZERO;
        // Body pitch, roll and glide are faded out by the perch weight.
        float perchScale = isWings ? 1.0f - BlockDominionPose.perchWeight(owner.getId(), tickDelta) : 1.0f;
        float wingPitchDeg = isWings ? BlockDominionPose.bodyPitchDegrees(owner.getId(), tickDelta) * perchScale : 0.0f;
        float wingRollDeg = isWings ? BlockDominionPose.bodyRollDegrees(owner.getId(), tickDelta) * perchScale : 0.0f;
        // Glide is forced to 0 during active hover beats, so the anchor drop then comes only from
        // the bob.
        float wingAeroFrac = isWings && !activeBeats
            ? BlockDominionPose.glideWeight(owner.getId(), tickDelta) * perchScale : 0.0f;
        float liveFold = isWings ? Mth.lerp(tickDelta, f.prevMeteorFold, f.meteorFold) : 0.0f;
        // Active-hover adds the body bob to the wing anchor.
        double activeBobY = activeBeats
            ? BlockDominionBrain.activeBeatBodyBob(time) * BlockDominionPose.hoverWeight(owner.getId(), tickDelta) : 0.0;
        Vec3 wingAnchor = chest.add(0.0, Mth.lerp(wingAeroFrac, 0.0, -0.3) + activeBobY, 0.0);
        // The wave starts at the wing anchor for wings that are not perched, otherwise at the
        // chest, and is then moved by the formation's origin offset.
        Vec3 waveOrigin = (isWings && !perch ? wingAnchor : chest).add(f.edgeSpreadOriginOffset);
        boolean drew = false;
        for (int i = 0; i < n; i++) {
            VisualBlock vb = f.blocks.get(i);
            // Blocks shrunk to near nothing on all axes show no wireframe.
            Vec3 sc = vb.prevScale.lerp(vb.scale, tickDelta);
            // Skipped only when all three axes have shrunk under 0.04; a block flat on one or two
            // axes still shows its wireframe.
            if (sc.x < 0.04 && sc.y < 0.04 && sc.z < 0.04) continue;
            Vec3 center;
            Vec3 ax, ay, az;
            // Wing blocks that have neither a pickup nor a morph origin follow the brain's
            // computed pose. Blocks still in transit, and blocks of any other formation, use their
            // own blended transform.
            if (isWings && vb.pickupOrigin == null && vb.morphOrigin == null) {
                BlockDominionBrain.WingPose wp = perch
                    ? BlockDominionBrain.sovereignPerchPose(i, n, time, yawFwd)
                    : activeBeats
                    ? BlockDominionBrain.activeHoverWingPose(i, n, time, yawFwd, wingPitchDeg, wingRollDeg)
                    : meteor
                    ? BlockDominionBrain.meteorDivePose(i, n, time, yawFwd, wingPitchDeg, wingRollDeg, liveFold)
                    : BlockDominionBrain.wingPose(i, n, time, yawFwd, boosted, wingPitchDeg, wingRollDeg, wingAeroFrac);
                // Perch poses are placed from the chest, while every other wing pose is placed
                // from the anchor.
                center = (perch ? chest : wingAnchor).add(wp.offset());
                ax = wp.axisX();
                ay = wp.axisY();
                az = wp.axisZ();
            } else {
                center = vb.prevPos.lerp(vb.pos, tickDelta).subtract(camPos);
                // A copy of prevRot is slerped, because JOML's slerp changes the quaternion it is
                // called on and would otherwise alter the stored previous rotation.
                Quaternionf q = new Quaternionf(vb.prevRot).slerp(vb.rot, tickDelta);
                Vector3f vx = q.transform(new Vector3f(1.0f, 0.0f, 0.0f));
                Vector3f vy = q.transform(new Vector3f(0.0f, 1.0f, 0.0f));
                Vector3f vz = q.transform(new Vector3f(0.0f, 0.0f, 1.0f));
                ax = new Vec3(vx.x, vx.y, vx.z);
                ay = new Vec3(vy.x, vy.y, vy.z);
                az = new Vec3(vz.x, vz.y, vz.z);
            }
            double d = center.distanceTo(waveOrigin);
            // Bright band around the wave front plus a fading wake behind it.
            float frontDist = (float) Math.abs(d - waveRadius);
            // The band is 1 on the front and falls to 0 at 1.32 units from it. The wake is 0.4
            // just behind the front and fades to 0 two units behind. With a radius of 3.75 and a
            // block at distance 3.0, band is 0.43 and the wake is 0.25, giving (0.187×1.22 + 0.25)
            // ≈ 0.48 before the intensity, envelope and view scaling.
            float band = Math.max(0.0f, 1.0f - frontDist / 1.32f);
            float trail = d < waveRadius ? Math.max(0.0f, 1.0f - (float) ((waveRadius - d) / 2.0)) * 0.40f : 0.0f;
            float intensity = Math.min(1.0f, (band * band * 1.22f + trail) * f.edgeSpreadIntensity) * env * viewScale;
            // Very faint blocks (intensity at most 0.05) are skipped so they add no geometry.
            if (intensity <= 0.05f) continue;
            // Colour moves from the formation highlight toward a warm white as the band peaks.
            int rCol = Mth.clamp((int) Mth.lerp(band, f.hr(), 255.0f), 0, 255);
            int gCol = Mth.clamp((int) Mth.lerp(band, f.hg(), 250.0f), 0, 255);
            int bCol = Mth.clamp((int) Mth.lerp(band, f.hb(), 228.0f), 0, 255);
            int alpha = Mth.clamp((int) (intensity * 245.0f), 0, 255);
            // Edges thicken near the wave front.
            double edgeW = 0.014 + band * 0.020;
            // Half-extents slightly larger than the nominal half-size of the block.
            emitBlockEdgeWireframe(v, m, center, ax, ay, az, sc.x * 0.506, sc.y * 0.506, sc.z * 0.506,
                edgeW, 140 + (i & 31), rCol, gCol, bCol, alpha);
            drew = true;
        }
        // True if at least one block passed both the scale and intensity checks.
        return drew;
    }

    /** Twelve block edges as curved ribbons. */
    private static void emitBlockEdgeWireframe(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 ax, Vec3 ay, Vec3 az,
            double hx, double hy, double hz, double halfWidth, int seed, int r, int g, int b, int alpha) {
        // Alpha of 3 or less would be almost invisible, so nothing is emitted.
        if (alpha <= 3) return;
        // The half-extent vectors lie along the block's own axes. Corner cXYZ takes + on an axis
        // where its digit is 1 and − where it is 0.
        Vec3 ex = ax.scale(hx), ey = ay.scale(hy), ez = az.scale(hz);
        Vec3 c000 = center.subtract(ex).subtract(ey).subtract(ez);
        Vec3 c100 = center.add(ex).subtract(ey).subtract(ez);
        Vec3 c010 = center.subtract(ex).add(ey).subtract(ez);
        Vec3 c110 = center.add(ex).add(ey).subtract(ez);
        Vec3 c001 = center.subtract(ex).subtract(ey).add(ez);
        Vec3 c101 = center.add(ex).subtract(ey).add(ez);
        Vec3 c011 = center.subtract(ex).add(ey).add(ez);
        Vec3 c111 = center.add(ex).add(ey).add(ez);
        double[] ws = { halfWidth, halfWidth };
        // The rows list the four edges along x, then the four along y, then the four along z, each
        // joining corners that differ in one digit.
        Vec3[][] edges = {
            {c000, c100}, {c010, c110}, {c001, c101}, {c011, c111},
            {c000, c010}, {c100, c110}, {c001, c011}, {c101, c111},
            {c000, c001}, {c100, c101}, {c010, c011}, {c110, c111}
        };
        for (int e = 0; e < edges.length; e++) {
            // Both ends of each edge get the same half-width. The seed is taken modulo 97, so
            // consecutive edges get different shapes.
            DominionShader.emitCurvedRibbon(v, m, edges[e], ws, null, 3, (seed + e) % 97, r, g, b, alpha);
        }
    }

}
