/*
 * Chooses a formation for the floating blocks from threat samples and movement flags, then turns
 * that formation into a per-block target offset around the player. plan() is the decision step,
 * and its BrainPlan carries the chosen kind plus up to two threat directions. slotOffset() is the
 * geometry step: it is called once per slot index and dispatches to a layout helper, which returns
 * a Vec3 offset or, for wing-like formations, a WingPose that adds scale, orientation axes and a
 * tier. Every method is static and keeps no state; animation comes only from the time value the
 * caller passes in. assignNearestSlots() then pairs existing blocks with the computed slots.
 */
package net.synenor.skill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Pure tactical brain for Block Dominion: decides formations from threat samples and
 * projects true-3D offsets around the player.
 */
public final class BlockDominionBrain {
    /**
     * Static-only holder; the private constructor stops instantiation.
     */
    private BlockDominionBrain() {}

    public static final double THREAT_SCAN_RADIUS = 16.0;
    /**
     * Squared in isIncomingProjectile, so a projectile's path must pass within 2.6 blocks (6.76
     * squared) of the player's center.
     */
    public static final double PROJECTILE_HIT_CORRIDOR = 2.6;
    /** ~55° cluster width. */
    public static final double DIRECTION_CLUSTER_COS = Math.cos(Math.toRadians(55.0));
    private static final double SPINE_SKIN_CLEARANCE = 0.18;
    private static final double ROOT_SKIN_CLEARANCE = 0.28;
    /**
     * activeBeatBodyBob and the wing arch and feather-tip beat formulas all use this constant, so
     * the body bob stays in phase with the wings.
     */
    public static final double ACTIVE_BEAT_OMEGA = 0.25;

    /**
     * byOrdinal maps stored ints back to constants by position, so reordering or inserting
     * constants changes what previously stored ordinals decode to.
     */
    public enum FormationKind {
        IDLE,
        STOWED,
        SHIELD_SINGLE,
        SHIELD_MULTI,
        SHIELD_DOME,
        VOLLEY_FAN,
        AIR_STAIRS,
        WINGS_HOVER,
        WINGS_BOOST,
        RAILGUN_RING,
        ORBITAL_METEOR,
        RAIN_UMBRELLA,
        LIQUID_STRIDE,
        SOVEREIGN_PERCH,
        METEOR_DIVE;

        public boolean isShield() {
            return this == SHIELD_SINGLE || this == SHIELD_MULTI || this == SHIELD_DOME;
        }

        public boolean isWings() {
            // SOVEREIGN_PERCH and METEOR_DIVE count as wings because both reuse the wing pose for
            // most of their blocks.
            return this == WINGS_HOVER || this == WINGS_BOOST || this == SOVEREIGN_PERCH || this == METEOR_DIVE;
        }

        public boolean isMeteorDive() {
            return this == METEOR_DIVE;
        }

        public boolean isMobility() {
            // Stepping formations count as mobility, as do all wing kinds.
            return isWings() || this == AIR_STAIRS || this == LIQUID_STRIDE;
        }

        public boolean isStepping() {
            return this == AIR_STAIRS || this == LIQUID_STRIDE;
        }

        public boolean isVolley() {
            return this == VOLLEY_FAN || this == ORBITAL_METEOR;
        }

        /**
         * Any out-of-range value decodes to IDLE rather than throwing; with 15 constants, -1 and
         * 15 both give IDLE.
         */
        public static FormationKind byOrdinal(int ordinal) {
            FormationKind[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : IDLE;
        }
    }

    /**
     * The compact constructor makes direction a unit vector, so plan() can treat dot products
     * between samples as cosines.
     */
    public record ThreatSample(Vec3 direction, double urgency, boolean explosive) {
        /**
         * A null or near-zero direction (squared length below 1e-6) becomes +Z instead of failing
         * in normalize().
         */
        public ThreatSample {
            direction = direction == null || direction.lengthSqr() < 1.0e-6
                    ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
        }
    }

    /**
     * secondaryDir is Vec3.ZERO whenever a second direction has no meaning. slotOffset reads the
     * two directions only for the shield kinds, so the shared constants below use a placeholder +Z
     * primary direction.
     */
    public record BrainPlan(FormationKind kind, Vec3 primaryDir, Vec3 secondaryDir) {
        public static final BrainPlan IDLE_PLAN = new BrainPlan(
                FormationKind.IDLE, new Vec3(0.0, 0.0, 1.0), Vec3.ZERO);
        public static final BrainPlan STOWED_PLAN = new BrainPlan(
                FormationKind.STOWED, new Vec3(0.0, 0.0, 1.0), Vec3.ZERO);
        public static final BrainPlan VOLLEY_PLAN = new BrainPlan(
                FormationKind.VOLLEY_FAN, new Vec3(0.0, 0.0, 1.0), Vec3.ZERO);
        public static final BrainPlan ORBITAL_METEOR_PLAN = new BrainPlan(
                FormationKind.ORBITAL_METEOR, new Vec3(0.0, 0.0, 1.0), Vec3.ZERO);
        public static final BrainPlan RAILGUN_RING_PLAN = new BrainPlan(
                FormationKind.RAILGUN_RING, new Vec3(0.0, 0.0, 1.0), Vec3.ZERO);
        public static final BrainPlan AIR_STAIRS_PLAN = new BrainPlan(
                FormationKind.AIR_STAIRS, new Vec3(0.0, 0.0, 1.0), Vec3.ZERO);
        public static final BrainPlan WINGS_HOVER_PLAN = new BrainPlan(
                FormationKind.WINGS_HOVER, new Vec3(0.0, 0.0, 1.0), Vec3.ZERO);
        public static final BrainPlan WINGS_BOOST_PLAN = new BrainPlan(
                FormationKind.WINGS_BOOST, new Vec3(0.0, 0.0, 1.0), Vec3.ZERO);
        public static final BrainPlan RAIN_UMBRELLA_PLAN = new BrainPlan(
                FormationKind.RAIN_UMBRELLA, new Vec3(0.0, 0.0, 1.0), Vec3.ZERO);
        public static final BrainPlan LIQUID_STRIDE_PLAN = new BrainPlan(
                FormationKind.LIQUID_STRIDE, new Vec3(0.0, 0.0, 1.0), Vec3.ZERO);
        public static final BrainPlan SOVEREIGN_PERCH_PLAN = new BrainPlan(
                FormationKind.SOVEREIGN_PERCH, new Vec3(0.0, 0.0, 1.0), Vec3.ZERO);
        public static final BrainPlan METEOR_DIVE_PLAN = new BrainPlan(
                FormationKind.METEOR_DIVE, new Vec3(0.0, 0.0, 1.0), Vec3.ZERO);
    }

    /**
     * Projectile must actually be flying toward the player and pass within the hit corridor.
     */
    public static boolean isIncomingProjectile(Vec3 playerCenter, Vec3 projPos, Vec3 projVel) {
        // A projectile moving slower than 0.01 per tick (squared speed below 1e-4) is never
        // counted as incoming.
        if (projVel == null || projVel.lengthSqr() < 1.0e-4) return false;
        Vec3 toPlayer = playerCenter.subtract(projPos);
        double distSq = toPlayer.lengthSqr();
        // Anything farther than 16 blocks is ignored.
        if (distSq > THREAT_SCAN_RADIUS * THREAT_SCAN_RADIUS) return false;
        // Within 1.5 blocks the projectile counts as incoming whatever way it is heading.
        if (distSq < 1.5 * 1.5) return true;
        Vec3 velDir = projVel.normalize();
        // Length of the offset to the player projected on the flight direction; zero or less means
        // the player is beside or behind the projectile.
        double forward = toPlayer.dot(velDir);
        if (forward <= 0.0) return false;
        // Closest point of approach along the flight line. Example: projectile at the origin
        // moving +X, player at (10, 2, 0); forward is 10, the closest point is (10, 0, 0) at
        // distance 2, which is inside 2.6, so true. A player at (10, 3, 0) gives 3 and false.
        Vec3 closest = projPos.add(velDir.scale(forward));
        return closest.distanceToSqr(playerCenter) <= PROJECTILE_HIT_CORRIDOR * PROJECTILE_HIT_CORRIDOR;
    }

    /**
     * Each shorter overload forwards to the next longer one with the newly added flags set to
     * false, ending at the twelve-argument version that holds all the logic.
     */
    public static BrainPlan plan(List<ThreatSample> threats, int blockCount, boolean stowed,
            boolean volleyCharging) {
        return plan(threats, blockCount, stowed, volleyCharging, false, false, false);
    }

    public static BrainPlan plan(List<ThreatSample> threats, int blockCount, boolean stowed,
            boolean volleyCharging, boolean flying, boolean boosting, boolean airStairs) {
        return plan(threats, blockCount, stowed, volleyCharging, flying, boosting, airStairs, false);
    }

    public static BrainPlan plan(List<ThreatSample> threats, int blockCount, boolean stowed,
            boolean volleyCharging, boolean flying, boolean boosting, boolean airStairs,
            boolean rapidFiring) {
        return plan(threats, blockCount, stowed, volleyCharging, flying, boosting, airStairs, rapidFiring, false);
    }

    public static BrainPlan plan(List<ThreatSample> threats, int blockCount, boolean stowed,
            boolean volleyCharging, boolean flying, boolean boosting, boolean airStairs,
            boolean rapidFiring, boolean rainingOverhead) {
        return plan(threats, blockCount, stowed, volleyCharging, flying, boosting, airStairs, rapidFiring,
                rainingOverhead, false, false);
    }

    public static BrainPlan plan(List<ThreatSample> threats, int blockCount, boolean stowed,
            boolean volleyCharging, boolean flying, boolean boosting, boolean airStairs,
            boolean rapidFiring, boolean rainingOverhead, boolean liquidStride, boolean sovereignPerch) {
        return plan(threats, blockCount, stowed, volleyCharging, flying, boosting, airStairs, rapidFiring, rainingOverhead,
                liquidStride, sovereignPerch, false);
    }

    /**
     * Checks run in a fixed priority order: volley charge, then threats, then railgun, flight,
     * liquid stride, air stairs, rain, and finally stowed or idle. The first match returns, so
     * reordering these checks changes which formation wins when several flags are set.
     */
    public static BrainPlan plan(List<ThreatSample> threats, int blockCount, boolean stowed,
            boolean volleyCharging, boolean flying, boolean boosting, boolean airStairs,
            boolean rapidFiring, boolean rainingOverhead, boolean liquidStride, boolean sovereignPerch,
            boolean meteorDive) {
        // A volley charge wins even over active threats, unless the blocks are stowed; while
        // flying it becomes the orbital meteor charge.
        if (volleyCharging && !stowed) {
            return flying ? BrainPlan.ORBITAL_METEOR_PLAN : BrainPlan.VOLLEY_PLAN;
        }
        // With zero blocks, threats are ignored entirely and the flag checks below decide.
        boolean hasThreats = blockCount > 0 && threats != null && !threats.isEmpty();
        if (hasThreats) {
            /* Most urgent threats first; directions are merged into at most three clusters. */
            List<ThreatSample> sorted = new ArrayList<>(threats);
            // The sort runs on a copy, so the caller's list is not reordered. Descending urgency
            // means each cluster is represented by the direction of its most urgent sample, not by
            // an average.
            sorted.sort((a, b) -> Double.compare(b.urgency(), a.urgency()));
            boolean anyExplosive = false;
            List<Vec3> clusters = new ArrayList<>();
            // Once a third cluster is opened the loop stops, so lower-urgency samples after that
            // point are not checked for the explosive flag.
            for (ThreatSample sample : sorted) {
                if (sample.explosive()) anyExplosive = true;
                boolean merged = false;
                for (Vec3 existing : clusters) {
                    if (existing.dot(sample.direction()) >= DIRECTION_CLUSTER_COS) {
                        merged = true;
                        break;
                    }
                }
                if (!merged) {
                    clusters.add(sample.direction());
                    if (clusters.size() >= 3) break;
                }
            }
            // Dome needs an explosive threat with at least 10 blocks, or three separate directions
            // with at least 8 blocks. Example: three clusters with 7 blocks skips the dome and
            // becomes SHIELD_MULTI over the first two clusters.
            if ((anyExplosive && blockCount >= 10) || (clusters.size() >= 3 && blockCount >= 8)) {
                return new BrainPlan(FormationKind.SHIELD_DOME, clusters.get(0),
                        clusters.size() > 1 ? clusters.get(1) : Vec3.ZERO);
            }
            /* While boosting or meteor-diving, ordinary threats don't pull the blocks out of
             * the wing pose; a near-lethal threat still raises a shield. */
            if ((boosting || meteorDive) && sorted.get(0).urgency() < 14.0) {
                // keep the wing formation unless the threat is near-lethal
            } else if (clusters.size() >= 2 && blockCount >= 4) {
                // Reached when the boosting or meteor-dive exemption did not apply (top urgency of
                // 14 or more). Two directions need at least four blocks; otherwise the code falls
                // to a single plate.
                return new BrainPlan(FormationKind.SHIELD_MULTI, clusters.get(0), clusters.get(1));
            } else {
                // Also covers two or three clusters with fewer than four blocks; the plate faces
                // only the most urgent cluster.
                return new BrainPlan(FormationKind.SHIELD_SINGLE, clusters.get(0), Vec3.ZERO);
            }
        }
        // Besides the no-threat case, this point is reached when threats exist but boosting or
        // meteor-dive kept top urgency below 14. The flight checks below then usually keep the
        // wing plan. The railgun ring is only chosen on the ground.
        if (rapidFiring && !stowed && !flying && blockCount >= 5) return BrainPlan.RAILGUN_RING_PLAN;
        // Flying with fewer than 6 blocks skips wings and falls through to the stepping, rain or
        // idle checks. Within flight, meteor dive beats boost, and the perch needs at least 10
        // blocks.
        if (flying && blockCount >= BlockDominionRules.MIN_FLIGHT_BLOCKS) {
            if (meteorDive) return BrainPlan.METEOR_DIVE_PLAN;
            if (boosting) return BrainPlan.WINGS_BOOST_PLAN;
            if (sovereignPerch && blockCount >= 10) return BrainPlan.SOVEREIGN_PERCH_PLAN;
            return BrainPlan.WINGS_HOVER_PLAN;
        }
        // Liquid stride is checked before air stairs and the rain umbrella, so it wins when
        // several are requested.
        if (liquidStride && !stowed && blockCount >= 4) return BrainPlan.LIQUID_STRIDE_PLAN;
        if (airStairs && !stowed && blockCount >= BlockDominionRules.MIN_STAIR_BLOCKS) return BrainPlan.AIR_STAIRS_PLAN;
        if (rainingOverhead && !stowed && blockCount >= 5) return BrainPlan.RAIN_UMBRELLA_PLAN;
        return stowed ? BrainPlan.STOWED_PLAN : BrainPlan.IDLE_PLAN;
    }

    /**
     * Target offset of one slot for the given formation.
     */
    public static Vec3 slotOffset(FormationKind kind, int index, int count, double time,
            Vec3 lookDir, Vec3 primaryDir, Vec3 secondaryDir, float unfoldProgress, float volleyProgress) {
        // A non-positive count returns no offset, which also keeps the ring helpers below from
        // dividing by zero.
        if (count <= 0) return Vec3.ZERO;
        return switch (kind) {
            case IDLE -> BlockDominionRules.formationOffset(index, count, time, lookDir, false,
                    unfoldProgress, false, 0.0F);
            case STOWED -> BlockDominionRules.formationOffset(index, count, time, lookDir, true, 0.0F, false, 0.0F);
            // The plate sits 1.72 out along the threat direction before each ring's curve-back is
            // applied.
            case SHIELD_SINGLE -> shieldPlateOffset(index, count, primaryDir, 1.72, time);
            case SHIELD_MULTI -> {
                // The first ceil(count/2) slots face the primary threat. Example with count 7:
                // half is 4, so slots 0–3 form a 4-block plate on primaryDir, and slots 4–6 are
                // renumbered 0–2 in a 3-block plate on secondaryDir.
                int half = (count + 1) / 2;
                yield index < half
                        ? shieldPlateOffset(index, half, primaryDir, 1.72, time)
                        : shieldPlateOffset(index - half, count - half, secondaryDir, 1.72, time);
            }
            // The dome ignores both threat directions and the look direction.
            case SHIELD_DOME -> shieldDomeOffset(index, count, time);
            case VOLLEY_FAN -> BlockDominionRules.formationOffset(index, count, time, lookDir,
                    false, 1.0F, true, volleyProgress);
            case AIR_STAIRS -> airStairsOffset(index, count, time, lookDir);
            case WINGS_HOVER -> wingsOffset(index, count, time, lookDir, false);
            case WINGS_BOOST -> wingsOffset(index, count, time, lookDir, true);
            case RAILGUN_RING -> railgunRingOffset(index, count, time, lookDir);
            case ORBITAL_METEOR -> orbitalMeteorOffset(index, count, time, lookDir, volleyProgress);
            case RAIN_UMBRELLA -> rainUmbrellaOffset(index, count, time, lookDir);
            case LIQUID_STRIDE -> liquidStrideOffset(index, count, time, lookDir);
            case SOVEREIGN_PERCH -> sovereignPerchPose(index, count, time, lookDir).offset();
            // This path always uses a fixed body pitch of 158 degrees, no bank, and the default
            // fold of 0.35.
            case METEOR_DIVE -> meteorDivePose(index, count, time, lookDir, 158.0F, 0.0F).offset();
        };
    }

    /**
     * Up to six slabs hang below the player: one under the feet, a short chain ahead and
     * behind, and one to each side. Anything beyond them nests normally.
     */
    public static Vec3 liquidStrideOffset(int index, int count, double time, Vec3 lookDir) {
        // Only the yaw part of the look direction is used. Looking straight up or down gives no
        // horizontal part, so +Z stands in to keep normalize() defined.
        Vec3 forward = new Vec3(lookDir.x, 0.0, lookDir.z);
        if (forward.lengthSqr() < 1.0e-4) forward = new Vec3(0.0, 0.0, 1.0);
        else forward = forward.normalize();
        // Forward turned 90 degrees about the vertical axis; with forward +Z it is -X.
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // At most six slots become slabs; with fewer blocks, only the first entries of the layout
        // below are used.
        int slabs = Math.min(6, count);
        if (index < slabs) {
            // All slabs sit about 1.36 below the player; the per-index phase of 1.1 keeps their
            // ±0.02 bob from moving in lockstep.
            double y = -1.36 + Math.sin(time * 0.18 + index * 1.1) * 0.02;
            // Slot 0 is under the feet, 1 and 2 step out ahead, 3 is behind, and 4 and 5 flank
            // left and right slightly ahead.
            return switch (index) {
                case 0 -> up.scale(y);
                case 1 -> forward.scale(0.95).add(up.scale(y));
                case 2 -> forward.scale(1.85).add(up.scale(y));
                case 3 -> forward.scale(-0.88).add(up.scale(y));
                case 4 -> forward.scale(0.45).add(right.scale(-0.82)).add(up.scale(y));
                // Only index 5 reaches the default branch, because index is below a slab count of
                // at most six.
                default -> forward.scale(0.45).add(right.scale(0.82)).add(up.scale(y));
            };
        }
        // Extra blocks are renumbered from zero and handed to the normal formation. Math.max keeps
        // the count passed on at least 1.
        return BlockDominionRules.formationOffset(index - slabs, Math.max(1, count - slabs), time,
                lookDir, false, 1.0F, false, 0.0F);
    }

    /**
     * Sovereign perch: a small hexagonal dais of blocks under the feet, with the rest of the
     * blocks forming tucked wings behind the player.
     */
    public static WingPose sovereignPerchPose(int index, int count, double time, Vec3 lookDir) {
        Vec3 forward = new Vec3(lookDir.x, 0.0, lookDir.z);
        if (forward.lengthSqr() < 1.0e-4) forward = new Vec3(0.0, 0.0, 1.0);
        else forward = forward.normalize();
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // Up to seven blocks form the dais: index 0 at the center and indices 1–6 on a ring.
        int daisCount = Math.min(7, count);
        if (index < daisCount) {
            /* Shallow hexagonal deck under the feet: one center block and a slowly turning ring. */
            double yBase = -1.4 + Math.sin(time * 0.09) * 0.025;
            Vec3 pos;
            if (index == 0) {
                pos = up.scale(yBase);
            } else {
                // Ring blocks are 60 degrees apart and the whole ring turns at 0.02 radians per
                // time unit. Ring blocks sit 0.03 lower than the center block.
                double ang = (Math.PI / 3.0) * (index - 1) + time * 0.020;
                double r = 0.88;
                pos = right.scale(Math.cos(ang) * r).add(forward.scale(Math.sin(ang) * r)).add(up.scale(yBase - 0.03));
            }
            /* Wide, flat plaques so they read as floating platforms. */
            Vec3 xA = up.cross(forward).normalize();
            Vec3 yA = up;
            Vec3 zA = forward;
            // Every dais block gets the same flat scale (0.84 by 0.22 by 0.84) and axes aligned
            // with the flattened look frame, in tier 0.
            return new WingPose(pos, new Vec3(0.84, 0.22, 0.84), xA, yA, zA, 0);
        }
        int wingIdx = index - daisCount;
        int wingTotal = Math.max(1, count - daisCount);
        // Wing blocks are laid out as if they were the whole formation, with time slowed to 0.35,
        // so the flap runs at about a third of the hover speed.
        WingPose base = wingPose(wingIdx, wingTotal, time * 0.35, lookDir, false);
        /* Narrow the span, pull the wings back behind the player and lift them slightly. */
        Vec3 off = base.offset();
        // The base offset is split into sideways, forward and vertical parts so each can be
        // reshaped separately.
        double sideComp = off.dot(right);
        double fwdComp = off.dot(forward);
        double upComp = off.y;
        // Example: a base offset of side 2.0, forward -0.5, up 1.0 becomes side 1.12, forward -0.5
        // - 0.18 - 0.28 = -0.96, up 0.92 + 0.15 = 1.07.
        Vec3 tucked = right.scale(sideComp * 0.56)
                .add(forward.scale(fwdComp - 0.18 - Math.abs(sideComp) * 0.14))
                .add(up.scale(upComp * 0.92 + 0.15));
        // Only the position is tucked; scale, axes and tier are kept from the untucked wing pose.
        return new WingPose(tucked, base.scale(), base.axisX(), base.axisY(), base.axisZ(), base.tier());
    }

    /**
     * Rain umbrella: the blocks gather into a close hexagonal canopy overhead, with a single
     * block raised in the center.
     */
    public static Vec3 rainUmbrellaOffset(int index, int count, double time, Vec3 lookDir) {
        // Seven canopy slots: index 0 in the center and indices 1–6 on a ring.
        int canopySlots = Math.min(7, count);
        if (index < canopySlots) {
            double yBase = 1.55;
            // The center block sits 0.12 above the ring, with a slow bob of ±0.03.
            if (index == 0) return new Vec3(0.0, yBase + 0.12 + Math.sin(time * 0.08) * 0.03, 0.0);
            double ang = (Math.PI / 3.0) * (index - 1) + time * 0.025;
            /* Wide enough that the hex blocks' footprints butt up against each other. */
            double r = 0.86;
            // Canopy positions use world X and Z directly, so the canopy does not turn with the
            // player's look; lookDir only affects the extra blocks.
            return new Vec3(Math.cos(ang) * r, yBase + Math.sin(time * 0.08 + index) * 0.02, Math.sin(ang) * r);
        }
        /* Extras nest normally. */
        return BlockDominionRules.formationOffset(index - canopySlots, Math.max(1, count - canopySlots),
                time, lookDir, false, 1.0F, false, 0.0F);
    }

    public static Vec3 railgunRingOffset(int index, int count, double time, Vec3 lookDir) {
        // Unlike the other layouts, the aim keeps its pitch, so the ring tilts up or down with the
        // look. A missing or near-zero look falls back to +Z.
        Vec3 aim = lookDir == null || lookDir.lengthSqr() < 1.0e-4
                ? new Vec3(0.0, 0.0, 1.0) : lookDir.normalize();
        // Crossing with world up fails when the aim is nearly vertical (|y| of 0.94 or more), so
        // world X is used as the reference there instead.
        Vec3 side = aim.cross(Math.abs(aim.y) < 0.94 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0)).normalize();
        // side and up together give a frame perpendicular to the aim for laying out the ring.
        Vec3 up = side.cross(aim).normalize();
        int barrelBlocks = Math.min(5, count);
        if (index < barrelBlocks) {
            // Barrel blocks are spread evenly and spin at 0.34 radians per time unit; with 5
            // blocks they are 72 degrees apart.
            double ang = Math.PI * 2.0 * index / barrelBlocks + time * 0.34;
            double r = 0.78;
            // The ring is centered 1.85 ahead along the aim, with radius 0.78.
            return aim.scale(1.85).add(side.scale(Math.cos(ang) * r)).add(up.scale(Math.sin(ang) * r));
        }
        return BlockDominionRules.formationOffset(index - barrelBlocks, Math.max(1, count - barrelBlocks),
                time, lookDir, false, 1.0F, false, 0.0F);
    }

    /**
     * Charge-up rings stacked overhead; they widen as the charge progresses and tremble
     * near the end.
     */
    public static Vec3 orbitalMeteorOffset(int index, int count, double time, Vec3 lookDir, float progress) {
        Vec3 forward = new Vec3(lookDir.x, 0.0, lookDir.z);
        if (forward.lengthSqr() < 1.0e-4) forward = new Vec3(0.0, 0.0, 1.0);
        else forward = forward.normalize();
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        float p = Mth.clamp(progress, 0.0F, 1.0F);
        // Blocks are dealt round-robin into three rings: indices 0, 3 and 6 go to ring 0, index 1
        // goes to ring 1, and so on. ringIdx is the position within the ring.
        int ring = index % 3;
        int ringIdx = index / 3;
        // This counts the indices that land in each ring. Example with count 7: ring 0 gets
        // (7+2)/3 = 3 blocks, ring 1 gets 8/3 = 2, and ring 2 gets 7/3 = 2.
        int ringCount = Math.max(1, (count + 2 - ring) / 3);
        // The middle ring turns the opposite way to the other two.
        double ang = Math.PI * 2.0 * ringIdx / ringCount + time * (ring == 1 ? -0.05 : 0.04);
        // At full charge the radii are 2.15, 3.6 and 5.05; at zero charge each is scaled by 0.72,
        // for example 2.15 becomes about 1.55.
        double r = (2.15 + ring * 1.45) * (0.72 + 0.28 * p);
        // Rings stack at 2.6, 3.45 and 4.3 above the player, with a ±0.22 wave that runs twice
        // around each ring.
        double lift = 2.6 + ring * 0.85 + Math.sin(ang * 2.0 + time * 0.10) * 0.22;
        // Tremor only starts once the clamped progress passes 0.65.
        double tremor = p > 0.65F ? Math.sin(time * 1.6 + index * 2.3) * 0.06 : 0.0;
        // The forward axis is squeezed to 0.72, making each ring an ellipse, and the whole stack
        // is shifted 0.55 ahead.
        return right.scale(Math.cos(ang) * r + tremor)
                .add(forward.scale(Math.sin(ang) * r * 0.72 + 0.55))
                .add(up.scale(lift));
    }

    /**
     * Sky stairs: the first six slabs form a descending staircase under and ahead of the
     * player, while the remainder use the normal formation.
     */
    public static Vec3 airStairsOffset(int index, int count, double time, Vec3 lookDir) {
        Vec3 forward = new Vec3(lookDir.x, 0.0, lookDir.z);
        if (forward.lengthSqr() < 1.0e-4) forward = new Vec3(0.0, 0.0, 1.0);
        else forward = forward.normalize();
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        int stairSlots = Math.min(6, count);
        if (index < stairSlots) {
            double pulse = Math.sin(time * 0.25 + index * 1.1) * 0.025;
            // Slots 0, 1 and 2 step forward and down (-1.52, -1.86, -2.20), slot 3 sits behind and
            // higher at -1.18, and slots 4 and 5 flank at -1.62. Each slot gets a small ±0.025
            // pulse with its own phase.
            return switch (index) {
                case 0 -> forward.scale(0.18).add(up.scale(-1.52 + pulse));
                case 1 -> forward.scale(1.02).add(up.scale(-1.86 + pulse));
                case 2 -> forward.scale(1.88).add(up.scale(-2.20 + pulse));
                case 3 -> forward.scale(-0.78).add(up.scale(-1.18 + pulse));
                case 4 -> forward.scale(0.55).add(right.scale(-0.78)).add(up.scale(-1.62 + pulse));
                default -> forward.scale(0.55).add(right.scale(0.78)).add(up.scale(-1.62 + pulse));
            };
        }
        // Blocks beyond the six steps are renumbered from zero for the normal formation, with a
        // count of at least 1.
        int remIdx = index - stairSlots;
        int remCount = Math.max(1, count - stairSlots);
        return BlockDominionRules.formationOffset(remIdx, remCount, time, lookDir, false, 1.0F, false, 0.0F);
    }

    /**
     * Offset of one block in the two-wing formation.
     */
    public static Vec3 wingsOffset(int index, int count, double time, Vec3 lookDir, boolean boosted) {
        // Only the position is returned; scale, axes and tier are dropped.
        return wingPose(index, count, time, lookDir, boosted).offset();
    }

    public static WingPose wingPose(int index, int count, double time, Vec3 lookDir, boolean boosted) {
        // Upright wings (horizontal blend 0) with the ordinary flap rather than the deep active
        // beat.
        return wingPoseInternal(index, count, time, lookDir, boosted, 0.0F, false);
    }

    private static WingPose wingPoseInternal(int index, int count, double time, Vec3 lookDir,
            boolean boosted, float horizFrac) {
        return wingPoseInternal(index, count, time, lookDir, boosted, horizFrac, false);
    }

    /**
     * Builds one block's pose in the wing formation. Blocks are split into optional spine blocks,
     * then alternated between left and right wings, and each wing is split into arch spars,
     * primary feathers and coverts. Each part samples the same arch and feather-tip curves, so
     * changing those curves moves every tier together.
     */
    private static WingPose wingPoseInternal(int index, int count, double time, Vec3 lookDir,
            boolean boosted, float horizFrac, boolean activeBeat) {
        Vec3 forward = new Vec3(lookDir.x, 0.0, lookDir.z);
        if (forward.lengthSqr() < 1.0e-4) forward = new Vec3(0.0, 0.0, 1.0);
        else forward = forward.normalize();
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // Spine blocks exist only from 12 blocks up; below that, every block goes to the wings.
        int spineCount = count >= 12 ? 2 : 0;
        if (index < spineCount) {
            /* Two short spine blocks behind the back, one raised and one lowered. */
            double yOff = index == 0 ? 0.24 : -0.22;
            // Upright distance behind the back is 0.44, or 0.52 when boosted, blending to 0.34 as
            // the pose goes horizontal, plus a further 0.18. Example: upright and not boosted
            // gives -0.62.
            double back = Mth.lerp(horizFrac, boosted ? -0.52 : -0.44, -0.34) - SPINE_SKIN_CLEARANCE;
            Vec3 pos = forward.scale(back).add(up.scale(yOff + Math.sin(time * 0.14 + index) * 0.025));
            // The upper spine block (index 0) is larger than the lower one.
            Vec3 sc = index == 0 ? new Vec3(0.42, 0.64, 0.24) : new Vec3(0.32, 0.46, 0.2);
            Vec3 yA = up;
            Vec3 zA = forward;
            Vec3 xA = yA.cross(zA).normalize();
            return new WingPose(pos, sc, xA, yA, zA, 0);
        }
        int wingBlock = index - spineCount;
        // Even wing-block numbers go to the left wing (side -1) and odd numbers to the right.
        int side = (wingBlock & 1) == 0 ? -1 : 1;
        // When the number of wing blocks is odd, the left wing gets the extra one. Example with
        // count 13: 2 spine blocks leave 11, so the left wing has 6 and the right has 5.
        int perWing = Math.max(1, (count - spineCount + (side < 0 ? 1 : 0)) / 2);
        int localIdx = wingBlock / 2;

        // Roughly 26% arch spars, 46% primaries, and the rest coverts. Example with perWing 6: 2
        // arch, round(2.76) = 3 primaries, 1 covert.
        int archCount = Math.max(2, (int) Math.round(perWing * 0.26));
        int primaryCount = Math.max(2, (int) Math.round(perWing * 0.46));
        // Because there are always at least two arch spars, a small wing squeezes the primaries
        // down to at least one. Example with perWing 2: 2 arch, then primaries drop to max(1, 0) =
        // 1, and there are 0 coverts.
        if (archCount + primaryCount > perWing) primaryCount = Math.max(1, perWing - archCount);
        int covertCount = Math.max(0, perWing - archCount - primaryCount);

        if (localIdx < archCount) {
            double u = archCount <= 1 ? 0.4 : localIdx / (double) (archCount - 1);
            Vec3 pos = wingArchPointInternal(side < 0, u, time, lookDir, boosted, horizFrac, activeBeat);
            // The spar's long axis comes from a central difference along the arch, ±0.08 in u and
            // clamped to [0, 1]. If the two samples coincide, the side direction is used instead.
            Vec3 next = wingArchPointInternal(side < 0, Math.min(1.0, u + 0.08), time, lookDir, boosted, horizFrac, activeBeat);
            Vec3 prev = wingArchPointInternal(side < 0, Math.max(0.0, u - 0.08), time, lookDir, boosted, horizFrac, activeBeat);
            Vec3 xA = next.subtract(prev);
            xA = xA.lengthSqr() > 1.0e-6 ? xA.normalize() : right.scale(side);
            // Normal of the plane holding forward and the spar, flipped to point upward; zA
            // completes the frame, and the spar pose is tier 1.
            Vec3 yA = forward.cross(xA);
            if (yA.lengthSqr() < 1.0e-5) yA = up;
            else yA = yA.normalize();
            if (yA.y < 0.0) yA = yA.scale(-1.0);
            Vec3 zA = xA.cross(yA).normalize();
            // Spars get longer when there are fewer of them, then are clamped. Example: not
            // boosted with 2 spars gives 2.95/2 × 1.48 ≈ 2.18 at the root, which the clamp cuts to
            // 1.08.
            double sparSpacing = (boosted ? 3.15 : 2.95) / Math.max(2, archCount);
            double sx = Mth.clamp(sparSpacing * Mth.lerp(u, 1.48, 1.24), 0.56, 1.08);
            double sy = Mth.lerp(u, 0.34, 0.2);
            double sz = Mth.lerp(u, 0.26, 0.16);
            return new WingPose(pos, new Vec3(sx, sy, sz), xA, yA, zA, 1);
        }
        if (localIdx < archCount + primaryCount) {
            int fi = localIdx - archCount;
            // Primaries spread evenly along the feather parameter, and their roots run from 0.08
            // to 1.0 along the arch.
            double u = primaryCount <= 1 ? 0.6 : fi / (double) (primaryCount - 1);
            double archU = 0.08 + u * 0.92;
            Vec3 root = wingArchPointInternal(side < 0, archU, time, lookDir, boosted, horizFrac, activeBeat);
            Vec3 tip = wingFeatherTipInternal(side < 0, u, time, lookDir, boosted, horizFrac, activeBeat);
            // Length is the root-to-tip distance, never below 0.85, and is then stretched by 6%
            // (10% when boosted).
            double featherLen = Math.max(0.85, root.distanceTo(tip));
            double featherSpacing = (boosted ? 3.05 : 2.85) / Math.max(2, primaryCount);
            double sx = Mth.clamp(featherSpacing * Mth.lerp(u, 1.52, 1.18), 0.36, 0.74);
            double sy = featherLen * (boosted ? 1.10 : 1.06);
            double sz = 0.12;
            // Each feather's long axis runs from root to tip, and its center is the midpoint
            // between them.
            Vec3 yA = tip.subtract(root).normalize();
            /* Cant each wing's feather plane slightly outward so the fan isn't one flat sheet. */
            double cant = Mth.lerp(horizFrac, boosted ? 0.24 : 0.12, 0.05);
            Vec3 planeRef = forward.add(right.scale(side * cant)).normalize();
            Vec3 xA = yA.cross(planeRef);
            if (xA.lengthSqr() < 1.0e-5) xA = right;
            else xA = xA.normalize();
            Vec3 zA = xA.cross(yA).normalize();
            // Neighboring primaries are pushed ±0.032 along their normal in alternation, so
            // overlapping feathers layer instead of sharing a plane.
            double shingle = (fi & 1) == 0 ? 0.032 : -0.032;
            Vec3 center = root.lerp(tip, 0.5).add(zA.scale(shingle));
            return new WingPose(center, new Vec3(sx, sy, sz), xA, yA, zA, 2);
        }

        int ci = localIdx - archCount - primaryCount;
        // A lone covert sits at u = 0.5. Covert roots cover arch positions 0.04 to 0.80, and their
        // tips only reach u × 0.84, so coverts stay on the inner part of the wing.
        double u = covertCount <= 1 ? 0.5 : ci / (double) (covertCount - 1);
        double archU = 0.04 + u * 0.76;
        Vec3 root = wingArchPointInternal(side < 0, archU, time, lookDir, boosted, horizFrac, activeBeat);
        Vec3 tip = wingFeatherTipInternal(side < 0, u * 0.84, time, lookDir, boosted, horizFrac, activeBeat);
        double covertDepth = Mth.lerp(horizFrac, boosted ? -0.13 : -0.10, -0.07);
        // The center sits 36% of the way from root to tip and is pushed slightly behind the
        // primaries (0.10, or 0.13 boosted, when upright).
        Vec3 center = root.lerp(tip, 0.36).add(forward.scale(covertDepth));
        // Fewer coverts means each one is wider, clamped to between 0.4 and 0.8.
        double covertSpacing = 2.45 / Math.max(1, covertCount);
        double sx = Mth.clamp(covertSpacing * 1.4, 0.4, 0.8);
        double sy = Mth.lerp(u, 0.72, 1.08);
        double sz = 0.13;
        Vec3 yA = tip.subtract(root).normalize();
        // Uses the plain forward vector with no cant. If the feather is parallel to forward, the
        // side direction is used. The covert pose is tier 3.
        Vec3 xA = yA.cross(forward);
        if (xA.lengthSqr() < 1.0e-5) xA = right;
        else xA = xA.normalize();
        Vec3 zA = xA.cross(yA).normalize();
        return new WingPose(center, new Vec3(sx, sy, sz), xA, yA, zA, 3);
    }

    /**
     * Point along the arch line of one wing, {@code u} running from root (0) to tip (1).
     */
    public static Vec3 wingArchPoint(boolean left, double u, double time, Vec3 lookDir, boolean boosted) {
        // Upright arch point (horizontal blend 0) with the ordinary flap.
        return wingArchPoint(left, u, time, lookDir, boosted, 0.0F);
    }

    public static Vec3 wingArchPoint(boolean left, double u, double time, Vec3 lookDir,
            boolean boosted, float horizFrac) {
        return wingArchPointInternal(left, u, time, lookDir, boosted, horizFrac, false);
    }

    /**
     * Builds an upright curve from one of three profiles (boosted, active beat, or ordinary flap).
     * When horizFrac is above zero it blends that curve toward a flatter horizontal profile. The
     * result is an offset in the flattened look frame.
     */
    private static Vec3 wingArchPointInternal(boolean left, double u, double time, Vec3 lookDir,
            boolean boosted, float horizFrac, boolean activeBeat) {
        Vec3 forward = new Vec3(lookDir.x, 0.0, lookDir.z);
        if (forward.lengthSqr() < 1.0e-4) forward = new Vec3(0.0, 0.0, 1.0);
        else forward = forward.normalize();
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        int side = left ? -1 : 1;
        double upSpan;
        double upArchY;
        double upSweepBack;
        if (boosted) {
            // Boosted wings spread wider, sweep further back, and have only a tiny fast shiver
            // that grows toward the tip.
            upSpan = 0.42 + u * 2.55;
            upArchY = 0.24 + Math.sin(u * Math.PI * 0.76) * 1.02 + u * 0.22
                    + Math.sin(time * 1.35 + u * 6.0) * 0.022 * u;
            upSweepBack = -0.44 - u * 1.12;
        } else if (activeBeat) {
            /* Deep wing beat with a small second harmonic, delayed toward the tip. */
            double beat = time * ACTIVE_BEAT_OMEGA - u * 1.05;
            // The phase is delayed by 1.05 per unit of u, so the beat travels from root to tip;
            // the second-harmonic term makes the up and down strokes uneven.
            double stroke = Math.sin(beat) - 0.18 * Math.sin(2.0 * beat);
            // Flap height grows from 0.24 at the root to 1.14 at the tip.
            double flapY = stroke * (0.24 + u * 0.90);
            double flapBack = -Math.cos(beat) * (0.14 + u * 0.34);
            double spanBreath = Math.sin(beat + 0.35) * (0.06 + u * 0.18);
            upSpan = 0.44 + u * 2.86 + spanBreath;
            upArchY = 0.28 + Math.sin(Math.pow(u, 0.78) * Math.PI * 0.86) * 1.50 + u * 0.18 + flapY;
            upSweepBack = -0.44 - u * 0.58 + flapBack;
        } else {
            // The ordinary flap is also delayed toward the tip (1.15 per unit of u), and is
            // shallower than the active beat.
            double flapPhase = time * 0.22 - u * 1.15;
            double flapY = Math.sin(flapPhase) * (0.12 + u * 0.48);
            double flapBack = -Math.cos(flapPhase) * (0.08 + u * 0.18);
            upSpan = 0.44 + u * 2.78;
            upArchY = 0.24 + Math.sin(Math.pow(u, 0.78) * Math.PI * 0.86) * 1.48 + u * 0.18 + flapY;
            upSweepBack = -0.44 - u * 0.60 + flapBack;
        }
        /* Push the wing base back from the torso so the shoulder doesn't overlap the body. */
        double rootClear = ROOT_SKIN_CLEARANCE * (1.0 - u) * (1.0 - u);
        // A fully upright pose skips the horizontal blend. The root clearance used here falls off
        // with the square of the distance to the tip: 0.28 at u = 0, 0.07 at u = 0.5, 0 at u = 1.
        if (horizFrac <= 0.001F) {
            return right.scale(side * upSpan).add(forward.scale(upSweepBack - rootClear)).add(up.scale(upArchY));
        }
        double vibe = boosted
                ? Math.sin(time * 1.35 + u * 6.0) * 0.018 * u
                : Math.sin(time * 0.16 - u * 1.1) * (0.03 + u * 0.08);
        double hSpan = 0.38 + u * (boosted ? 3.10 : 2.90);
        // The horizontal profile droops toward the tip. Example, not boosted, at u = 1: 0.34 +
        // 0.158 - 1.15 ≈ -0.65.
        double hSpine = 0.34 + Math.sin(u * Math.PI * 0.55) * 0.16 - u * (boosted ? 1.55 : 1.15);
        double hBack = -0.32 - Math.sin(u * Math.PI * 0.65) * 0.14 - u * (boosted ? 0.18 : 0.12) + vibe;
        // Each coordinate is blended linearly between the upright and horizontal profiles, and the
        // root clearance applies to both.
        double span = Mth.lerp(horizFrac, upSpan, hSpan);
        double archY = Mth.lerp(horizFrac, upArchY, hSpine);
        double sweepBack = Mth.lerp(horizFrac, upSweepBack, hBack) - rootClear;
        return right.scale(side * span).add(forward.scale(sweepBack)).add(up.scale(archY));
    }

    /**
     * Upright feather tip with the ordinary flap.
     */
    public static Vec3 wingFeatherTip(boolean left, double u, double time, Vec3 lookDir, boolean boosted) {
        return wingFeatherTip(left, u, time, lookDir, boosted, 0.0F);
    }

    public static Vec3 wingFeatherTip(boolean left, double u, double time, Vec3 lookDir,
            boolean boosted, float horizFrac) {
        return wingFeatherTipInternal(left, u, time, lookDir, boosted, horizFrac, false);
    }

    /**
     * Finds the feather root on the arch at 0.16 + 0.84·u, then adds a splayed outward and
     * downward reach, a trailing offset, and a travelling wave.
     */
    private static Vec3 wingFeatherTipInternal(boolean left, double u, double time, Vec3 lookDir,
            boolean boosted, float horizFrac, boolean activeBeat) {
        Vec3 forward = new Vec3(lookDir.x, 0.0, lookDir.z);
        if (forward.lengthSqr() < 1.0e-4) forward = new Vec3(0.0, 0.0, 1.0);
        else forward = forward.normalize();
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        int side = left ? -1 : 1;
        double archU = 0.16 + u * 0.84;
        Vec3 root = wingArchPointInternal(left, archU, time, lookDir, boosted, horizFrac, activeBeat);
        // Feathers are longest near the middle of the wing. Not boosted, u = 0 gives 0.96 and u ≈
        // 0.57 gives the peak of 1.68.
        double len = (boosted ? 0.92 : 0.96) + Math.sin(u * Math.PI * 0.88) * (boosted ? 0.56 : 0.72);
        /* Proximal feathers hang steeply down; the splay flattens toward the tip. */
        double uprightSplay = Mth.lerp(u, Math.toRadians(-72.0), Math.toRadians(boosted ? -8.0 : -14.0));
        // The angle is measured from horizontal outward, with negative values pointing down.
        // Example: upright at u = 0, -72 degrees with length 0.96 gives outward 0.30 and down
        // 0.91.
        double horizSplay = Mth.lerp(u, Math.toRadians(-82.0), Math.toRadians(boosted ? -42.0 : -34.0));
        double splayRad = Mth.lerp(horizFrac, uprightSplay, horizSplay);
        double outX = Math.cos(splayRad) * len;
        double outY = Math.sin(splayRad) * len;
        double upTrailBack = boosted ? (-0.52 - u * 0.45) : (-0.24 - u * 0.28);
        double horizTrailBack = -0.04 - u * 0.04;
        // Upright feathers trail further back than horizontal ones, most of all when boosted.
        double trailBack = Mth.lerp(horizFrac, upTrailBack, horizTrailBack);
        /* Boosted wings keep a still feather fan; the wave only sweeps while flapping. */
        double waveAmp = Mth.lerp(horizFrac, boosted ? 0.0 : 1.0, boosted ? 0.0 : 0.25);
        double waveTip;
        if (activeBeat) {
            /* Flight-beat wave: s = 0.25*t - 1.22*archU - 0.62, w = sin(s) - 0.16 sin(2s). */
            double tipPhase = time * ACTIVE_BEAT_OMEGA - archU * 1.22 - 0.62;
            // The wave grows from 0.22 at the root to 0.58 at the tip and lags the arch's own
            // beat, so tips follow the spars.
            waveTip = (Math.sin(tipPhase) - 0.16 * Math.sin(2.0 * tipPhase))
                    * (0.22 + u * 0.36);
        } else {
            // Boosted wings get zero amplitude here, so their tips only move with the arch;
            // horizontal unboosted wings keep a quarter of the wave.
            waveTip = waveAmp * Math.sin(time * 0.22 - archU * 1.25 - 0.55)
                    * (0.14 + u * 0.22);
        }
        return root
                .add(right.scale(side * outX))
                .add(up.scale(outY + waveTip))
                .add(forward.scale(trailBack));
    }

    /**
     * The outermost feather tip (u = 1), upright and unrotated.
     */
    public static Vec3 wingTipOffset(boolean left, double time, Vec3 lookDir, boolean boosted) {
        return wingFeatherTip(left, 1.0, time, lookDir, boosted);
    }

    /**
     * Wing pose rotated by body pitch and bank; the horizontal blend follows the pitch.
     */
    public static WingPose wingPose(int index, int count, double time, Vec3 lookDir,
            boolean boosted, float bodyPitchDeg, float bankRollDeg) {
        // The horizontal blend follows pitch: 0 at or below 0 degrees, 1 at 76 degrees or more.
        // Example: 38 degrees gives 0.5.
        return wingPose(index, count, time, lookDir, boosted, bodyPitchDeg, bankRollDeg,
                Mth.clamp(bodyPitchDeg / 76.0F, 0.0F, 1.0F));
    }

    /**
     * Wing pose rotated by body pitch and bank, with the horizontal blend passed separately.
     */
    public static WingPose wingPose(int index, int count, double time, Vec3 lookDir,
            boolean boosted, float bodyPitchDeg, float bankRollDeg, float aeroFrac) {
        float af = Mth.clamp(aeroFrac, 0.0F, 1.0F);
        WingPose base = wingPoseInternal(index, count, time, lookDir, boosted, af, false);
        // With negligible pitch and bank the pose is returned unrotated, but a separately passed
        // aeroFrac still shapes it.
        if (Math.abs(bodyPitchDeg) < 0.05f && Math.abs(bankRollDeg) < 0.05f) return base;
        /* A little up-shift keeps the wings attached to the pitched torso. */
        double horizLift = Math.max(0.0, Math.sin(Math.toRadians(bodyPitchDeg))) * af * 0.08;
        // The extra lift only applies to positive pitch. Example: 90 degrees with a full blend
        // adds 0.08.
        Vec3 off = rotateWingVec(base.offset(), lookDir, bodyPitchDeg, bankRollDeg).add(0.0, horizLift, 0.0);
        Vec3 xA = rotateWingVec(base.axisX(), lookDir, bodyPitchDeg, bankRollDeg).normalize();
        Vec3 yA = rotateWingVec(base.axisY(), lookDir, bodyPitchDeg, bankRollDeg).normalize();
        // rotateWingVec rotates every vector by the same orthonormal frame, so the rotated axes
        // stay perpendicular; rebuilding zA from their cross product keeps the frame right-handed.
        Vec3 zA = xA.cross(yA).normalize();
        return new WingPose(off, base.scale(), xA, yA, zA, base.tier());
    }

    /**
     * Vertical body bob matching the active wing beat:
     * z(t) = 0.20 * (sin(s) + 0.14 * sin(2s)), s = 0.25*t - 1.35.
     */
    public static double activeBeatBodyBob(double time) {
        // Same angular rate as the wing beat, with a -1.35 phase offset and a 0.2 scale, giving a
        // bob of roughly ±0.2.
        double phase = time * ACTIVE_BEAT_OMEGA - 1.35;
        return (Math.sin(phase) + 0.14 * Math.sin(2.0 * phase)) * 0.2;
    }

    /**
     * Wing pose using the deep active wing beat.
     */
    public static WingPose activeHoverWingPose(int index, int count, double time, Vec3 lookDir) {
        return activeHoverWingPose(index, count, time, lookDir, 0.0F, 0.0F);
    }

    public static WingPose activeHoverWingPose(int index, int count, double time, Vec3 lookDir,
            float bodyPitchDeg, float bankRollDeg) {
        // Always unboosted and upright, with the active beat; unlike wingPose, no extra lift is
        // added after rotation.
        WingPose base = wingPoseInternal(index, count, time, lookDir, false, 0.0F, true);
        if (Math.abs(bodyPitchDeg) < 0.05F && Math.abs(bankRollDeg) < 0.05F) return base;
        Vec3 off = rotateWingVec(base.offset(), lookDir, bodyPitchDeg, bankRollDeg);
        Vec3 xA = rotateWingVec(base.axisX(), lookDir, bodyPitchDeg, bankRollDeg).normalize();
        Vec3 yA = rotateWingVec(base.axisY(), lookDir, bodyPitchDeg, bankRollDeg).normalize();
        Vec3 zA = xA.cross(yA).normalize();
        return new WingPose(off, base.scale(), xA, yA, zA, base.tier());
    }

    /**
     * Meteor dive pose: with enough blocks, six deflectors circle the body; the other blocks
     * form folded wings.
     */
    public static WingPose meteorDivePose(int index, int count, double time, Vec3 lookDir,
            float bodyPitchDeg, float bankRollDeg) {
        // Uses the default fold of 0.35.
        return meteorDivePose(index, count, time, lookDir, bodyPitchDeg, bankRollDeg, 0.35F);
    }

    /**
     * Meteor dive pose with an explicit fold: {@code foldFrac} 0 = fully spread, 1 = fully folded.
     */
    public static WingPose meteorDivePose(int index, int count, double time, Vec3 lookDir,
            float bodyPitchDeg, float bankRollDeg, float foldFrac) {
        Vec3 forward = new Vec3(lookDir.x, 0.0, lookDir.z);
        if (forward.lengthSqr() < 1.0e-4) forward = new Vec3(0.0, 0.0, 1.0);
        else forward = forward.normalize();
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        float fold = Mth.clamp(foldFrac, 0.0F, 1.0F);

        // Six deflectors appear only from 16 blocks up; below that, every block is a folded wing
        // block.
        int noseCount = count >= 16 ? 6 : 0;
        if (index < noseCount) {
            /* Six deflectors spinning around the body, alternating high and low; they tighten
             * and spin faster as the wings fold. */
            double ang = Math.PI * 2.0 * index / noseCount + time * (0.34 + fold * 0.14);
            double rad = Mth.lerp(fold, 1.02, 0.80) + Math.sin(time * 0.55 + index) * 0.06;
            // Even deflectors sit 0.42 above the player's origin and odd ones 0.18, alternating
            // around the ring.
            double spinePos = 0.42 - (index % 2) * 0.24;
            Vec3 localPos = right.scale(Math.cos(ang) * rad)
                    .add(forward.scale(Math.sin(ang) * rad))
                    .add(up.scale(spinePos));
            // tangent follows the direction of travel around the ring and radial points outward;
            // both lie in the horizontal plane.
            Vec3 tangent = right.scale(-Math.sin(ang)).add(forward.scale(Math.cos(ang))).normalize();
            Vec3 radial = right.scale(Math.cos(ang)).add(forward.scale(Math.sin(ang))).normalize();
            /* Mostly upright with a mild inward rake. */
            Vec3 yA = up.scale(0.85).add(radial.scale(-0.52)).normalize();
            Vec3 xA = tangent;
            Vec3 zA = xA.cross(yA).normalize();
            // Passing the flattened forward gives the same frame as lookDir would, because
            // rotateWingVec flattens its look argument itself.
            Vec3 off = rotateWingVec(localPos, forward, bodyPitchDeg, bankRollDeg);
            Vec3 rx = rotateWingVec(xA, forward, bodyPitchDeg, bankRollDeg).normalize();
            Vec3 ry = rotateWingVec(yA, forward, bodyPitchDeg, bankRollDeg).normalize();
            Vec3 rz = rx.cross(ry).normalize();
            // Deflectors have a fixed scale and tier 0, whatever the fold.
            return new WingPose(off, new Vec3(0.30, 0.72, 0.20), rx, ry, rz, 0);
        }

        int wingIdx = index - noseCount;
        int wingTotal = Math.max(1, count - noseCount);
        // The wings start from the boosted, fully horizontal profile before folding.
        WingPose base = wingPoseInternal(wingIdx, wingTotal, time, forward, true, 1.0F);
        /* Fold the spread wings: shorten the span, drop and rake the outer parts, and roll
         * each wing around the forward axis. */
        double cR = base.offset().dot(right);
        double cU = base.offset().dot(up);
        double cF = base.offset().dot(forward);
        // Example: fold 0.35 gives a span multiplier of 0.8 - 0.35 × 0.52 = 0.618.
        double spanMul = Mth.lerp(fold, 0.80, 0.28);     // spread 0.8 -> tucked 0.28
        double sweepMul = Mth.lerp(fold, 0.22, 0.76);
        double backLift = Mth.lerp(fold, -0.22, -0.56);
        // Outer parts drop in proportion to their sideways distance, so tips sink more than roots.
        // The whole wing also moves back by up to 0.14 at full fold.
        Vec3 tucked = right.scale(cR * spanMul)
                .add(up.scale(cU * Mth.lerp(fold, 1.08, 0.96) + backLift - Math.abs(cR) * sweepMul))
                .add(forward.scale(cF * Mth.lerp(fold, 0.86, 0.68) - fold * 0.14));
        // Blocks within 0.02 of the center plane get no roll, so the roll direction always matches
        // the wing's side.
        double sideSign = cR < -0.02 ? -1.0 : (cR > 0.02 ? 1.0 : 0.0);
        // Roll grows from 10 degrees when spread to 44 degrees when folded, mirrored between the
        // two sides.
        double foldRad = sideSign * Math.toRadians(Mth.lerp(fold, 10.0, 44.0));
        Vec3 fx = rotateAroundAxis(base.axisX(), forward, foldRad);
        Vec3 fy = rotateAroundAxis(base.axisY(), forward, foldRad);
        Vec3 off = rotateWingVec(tucked, forward, bodyPitchDeg, bankRollDeg);
        Vec3 rx = rotateWingVec(fx, forward, bodyPitchDeg, bankRollDeg).normalize();
        Vec3 ry = rotateWingVec(fy, forward, bodyPitchDeg, bankRollDeg).normalize();
        Vec3 rz = rx.cross(ry).normalize();
        // Scale and tier come from the unfolded pose; only position and axes change.
        return new WingPose(off, base.scale(), rx, ry, rz, base.tier());
    }

    /**
     * Where a single wing tip sits during the meteor dive fold.
     */
    public static Vec3 meteorWingTipOffset(boolean left, double time, Vec3 lookDir,
            float bodyPitchDeg, float bankRollDeg, float foldFrac) {
        // Repeats meteorDivePose's fold transform for the u = 1 boosted horizontal tip, so the two
        // must be edited together to stay matched. The roll step is skipped because a single point
        // has no orientation.
        Vec3 forward = new Vec3(lookDir.x, 0.0, lookDir.z);
        if (forward.lengthSqr() < 1.0e-4) forward = new Vec3(0.0, 0.0, 1.0);
        else forward = forward.normalize();
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        float fold = Mth.clamp(foldFrac, 0.0F, 1.0F);
        Vec3 tip = wingFeatherTip(left, 1.0, time, forward, true, 1.0F);
        /* Same fold transform as meteorDivePose() applies to the wing blocks. */
        double cR = tip.dot(right);
        double cU = tip.dot(up);
        double cF = tip.dot(forward);
        double spanMul = Mth.lerp(fold, 0.80, 0.28);
        double sweepMul = Mth.lerp(fold, 0.22, 0.76);
        double backLift = Mth.lerp(fold, -0.22, -0.56);
        Vec3 tucked = right.scale(cR * spanMul)
                .add(up.scale(cU * Mth.lerp(fold, 1.08, 0.96) + backLift - Math.abs(cR) * sweepMul))
                .add(forward.scale(cF * Mth.lerp(fold, 0.86, 0.68) - fold * 0.14));
        return rotateWingVec(tucked, forward, bodyPitchDeg, bankRollDeg);
    }

    /**
     * Rotates v by Rodrigues' formula and expects a unit axis; the callers pass the normalized
     * horizontal forward. Very small angles return v unchanged.
     */
    private static Vec3 rotateAroundAxis(Vec3 v, Vec3 axis, double angleRad) {
        if (Math.abs(angleRad) < 1.0e-5) return v;
        double c = Math.cos(angleRad);
        double s = Math.sin(angleRad);
        return v.scale(c)
                .add(axis.cross(v).scale(s))
                .add(axis.scale(axis.dot(v) * (1.0 - c)));
    }

    /** Wing tip after applying the current whole-body flight pitch. */
    public static Vec3 wingTipOffset(boolean left, double time, Vec3 lookDir, boolean boosted,
            float bodyPitchDeg, float bankRollDeg) {
        // Derives the horizontal blend from pitch the same way as the matching wingPose overload.
        return wingTipOffset(left, time, lookDir, boosted, bodyPitchDeg, bankRollDeg,
                Mth.clamp(bodyPitchDeg / 76.0F, 0.0F, 1.0F));
    }

    /** Wing tip after applying the current whole-body aerial flight pitch. */
    public static Vec3 wingTipOffset(boolean left, double time, Vec3 lookDir, boolean boosted,
            float bodyPitchDeg, float bankRollDeg, float aeroFrac) {
        float af = Mth.clamp(aeroFrac, 0.0F, 1.0F);
        // Uses the same tip, rotation and positive-pitch lift as the wing blocks, so the tip stays
        // on the outermost feather.
        Vec3 tip = wingFeatherTip(left, 1.0, time, lookDir, boosted, af);
        if (Math.abs(bodyPitchDeg) < 0.05f && Math.abs(bankRollDeg) < 0.05f) return tip;
        double horizLift = Math.max(0.0, Math.sin(Math.toRadians(bodyPitchDeg))) * af * 0.08;
        return rotateWingVec(tip, lookDir, bodyPitchDeg, bankRollDeg).add(0.0, horizLift, 0.0);
    }

    /**
     * Expresses v in the flattened right/up/forward frame, tilts up and forward about the right
     * axis by the pitch, then turns right and the tilted forward about the tilted up axis by the
     * bank, and rebuilds v from the same components. Example: pitch 90 makes up become forward and
     * forward become down, so a point above the player ends up in front.
     */
    public static Vec3 rotateWingVec(Vec3 v, Vec3 lookDir, float pitchDeg, float bankRollDeg) {
        // Angles under 0.05 degrees return v unchanged.
        if (Math.abs(pitchDeg) < 0.05f && Math.abs(bankRollDeg) < 0.05f) return v;
        Vec3 fwd = new Vec3(lookDir.x, 0.0, lookDir.z);
        if (fwd.lengthSqr() < 1.0e-4) fwd = new Vec3(0.0, 0.0, 1.0);
        else fwd = fwd.normalize();
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        double cR = v.dot(right);
        double cU = v.dot(up);
        double cF = v.dot(fwd);

        double pRad = Math.toRadians(pitchDeg);
        double cp = Math.cos(pRad);
        double sp = Math.sin(pRad);
        Vec3 pUp = up.scale(cp).add(fwd.scale(sp));
        Vec3 pFwd = fwd.scale(cp).subtract(up.scale(sp));

        double rRad = Math.toRadians(bankRollDeg);
        double cr = Math.cos(rRad);
        double sr = Math.sin(rRad);
        Vec3 bRight = right.scale(cr).add(pFwd.scale(sr));
        Vec3 bFwd = pFwd.scale(cr).subtract(right.scale(sr));

        return bRight.scale(cR).add(pUp.scale(cU)).add(bFwd.scale(cF));
    }

    /** Spear directions spread evenly around the yaw offset, each angled downward. */
    public static Vec3[] cageSpearDirections(int spearCount, double yawOffsetRad) {
        // A non-positive count still gives one spear.
        int n = Math.max(1, spearCount);
        Vec3[] dirs = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // Spears are spaced evenly from the yaw offset, with alternate ones nudged ±0.14
            // radians.
            double ang = yawOffsetRad + Math.PI * 2.0 * i / n + ((i & 1) == 0 ? 0.14 : -0.14);
            // Downward components cycle -0.58, -0.67, -0.76. The horizontal part makes each vector
            // roughly unit length before the final normalize. Example: i = 0 gives a horizontal
            // length of about 0.815.
            double downY = -0.58 - (i % 3) * 0.09;
            double horiz = Math.sqrt(Math.max(0.05, 1.0 - downY * downY));
            dirs[i] = new Vec3(Math.cos(ang) * horiz, downY, Math.sin(ang) * horiz).normalize();
        }
        return dirs;
    }

    public static Vec3 shieldPlateOffset(int index, int count, Vec3 threatDir, double distance, double time) {
        // A null or near-zero threat direction falls back to +Z.
        Vec3 normal = threatDir == null || threatDir.lengthSqr() < 1.0e-4
                ? new Vec3(0.0, 0.0, 1.0) : threatDir.normalize();
        // World up is the reference unless the threat is nearly vertical (|y| of 0.92 or more), in
        // which case world X is used so the cross product stays defined.
        Vec3 side = normal.cross(Math.abs(normal.y) < 0.92 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0)).normalize();
        Vec3 up = side.cross(normal).normalize();

        /*
         * Curved plate facing the threat: a center block, an inner ring of six, a rim of
         * twelve, then an outer ring for the rest, each ring bending further back.
         */
        double lx;
        double ly;
        double curveBack;

        // Ring positions depend only on index, not on count, so a partial inner ring or rim fills
        // from angle zero upward.
        if (index == 0) {
            lx = 0.0;
            ly = 0.0;
            curveBack = 0.0;
        } else if (index <= 6) {
            double a = ((index - 1) * (Math.PI / 3.0)) + Math.sin(time * 0.04) * 0.04;
            double r = 0.72;
            lx = Math.cos(a) * r;
            ly = Math.sin(a) * r;
            curveBack = -0.14;
        } else if (index <= 18) {
            double a = ((index - 7) * (Math.PI / 6.0)) - Math.sin(time * 0.04) * 0.03;
            double r = 1.40;
            lx = Math.cos(a) * r;
            ly = Math.sin(a) * r;
            curveBack = -0.42;
        } else {
            // Only the outer ring spreads over the remaining count. Example: with count 25, six
            // outer blocks sit 60 degrees apart and are squashed to 92% vertically.
            int rem = Math.max(1, count - 19);
            double a = ((index - 19) * (Math.PI * 2.0 / rem)) + time * 0.025;
            double r = 1.98;
            lx = Math.cos(a) * r;
            ly = Math.sin(a) * r * 0.92;
            curveBack = -0.56;
        }

        double breathe = Math.sin(time * 0.14 + index * 0.7) * 0.025;
        // curveBack moves outer rings toward the player. Example: with distance 1.72, the center
        // sits at 1.72, the inner ring at 1.58, the rim at 1.30 and the outer ring at 1.16, before
        // the breathing offset.
        return normal.scale(distance + curveBack + breathe).add(side.scale(lx)).add(up.scale(ly));
    }

    public static Vec3 shieldDomeOffset(int index, int count, double time) {
        /*
         * Fibonacci spiral over a dome, from near the top down to below the waist, slowly turning.
         */
        double radius = 2.10;
        // This is the golden angle, about 2.4 radians; stepping by it spreads successive blocks
        // evenly around the dome.
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        // A single block gets frac 0.5, which puts it at y = 0.255 on the unit dome.
        double frac = count <= 1 ? 0.5 : index / (double) (count - 1);
        double y = Mth.lerp(frac, 0.96, -0.45);
        // Height runs from 0.96 down to -0.45 on a unit sphere; ringR is the matching horizontal
        // radius, so every point lies on the sphere before scaling by 2.1.
        double ringR = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        double theta = golden * index + time * 0.022;
        // Example: index 0 gives ringR 0.28 and a height of 0.96 × 2.1 + 0.15 ≈ 2.17.
        return new Vec3(Math.cos(theta) * ringR * radius,
                y * radius + 0.15,
                Math.sin(theta) * ringR * radius);
    }

    /**
     * Greedy matching: slots are visited in order and each takes the nearest block not yet used,
     * so early slots get first pick and the total distance is not minimized. The result maps slot
     * index to block index. Only the first min(size) entries of each list take part, and ties go
     * to the lower block index.
     */
    public static int[] assignNearestSlots(List<Vec3> currentPositions, List<Vec3> targetPositions) {
        int n = Math.min(currentPositions.size(), targetPositions.size());
        int[] assigned = new int[n];
        boolean[] usedBlock = new boolean[n];
        for (int slot = 0; slot < n; slot++) {
            Vec3 target = targetPositions.get(slot);
            int bestBlock = -1;
            double bestDistSq = Double.MAX_VALUE;
            for (int b = 0; b < n; b++) {
                if (usedBlock[b]) continue;
                double d2 = currentPositions.get(b).distanceToSqr(target);
                if (d2 < bestDistSq) {
                    bestDistSq = d2;
                    bestBlock = b;
                }
            }
            assigned[slot] = bestBlock;
            if (bestBlock >= 0) usedBlock[bestBlock] = true;
        }
        return assigned;
    }

    public static boolean directionChangedSignificantly(Vec3 a, Vec3 b) {
        // Both null counts as unchanged; exactly one null counts as changed.
        if (a == null || b == null) return a != b;
        boolean aZero = a.lengthSqr() < 1.0e-4;
        boolean bZero = b.lengthSqr() < 1.0e-4;
        // A switch between a zero and a non-zero direction always counts as a change, while two
        // zero vectors count as equal.
        if (aZero != bZero) return true;
        if (aZero) return false;
        // The threshold 0.978 is a cosine of about 12 degrees; a smaller turn is not significant.
        return a.normalize().dot(b.normalize()) < 0.978;
    }

    /**
     * Offset, scale, orientation axes and tier of one block in a wing formation.
     */
    public record WingPose(Vec3 offset, Vec3 scale, Vec3 axisX, Vec3 axisY, Vec3 axisZ, int tier) {}
}
