/*
 * Holds the stateless numbers and formulas behind the block-dominion skill: capacity and timing
 * constants, bit flags and event ids, pickup and parry rules, volley sizing, meteor-dive tiers and
 * costs, and per-tick velocity steps for wing flight, gliding, air stairs, liquid striding and
 * deflection. Every method takes its whole input as arguments and returns a new value, so callers
 * keep their own state (velocity, dive ticks, reserve count) and feed the last result back in on
 * the next tick. Shorter overloads forward to the fullest version with fixed defaults.
 * formationOffset and blockScale combine the private orbit, stowed-cluster and fan layouts for
 * rendering.
 */
package net.synenor.skill;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Stateless rules and math for the block-dominion skill.
 */
public final class BlockDominionRules {
    /**
     * Also the reference wing size: wingSpeedScale returns exactly 1.0 here, and the flight and
     * glide overloads without a blockCount assume this many blocks.
     */
    public static final int DEFAULT_CAPACITY = 48;
    /**
     * clampCapacity forces a configured value into MIN_CAPACITY..MAX_CAPACITY, so 0 becomes 4 and
     * 200 becomes 96.
     */
    public static final int MIN_CAPACITY = 4;
    public static final int MAX_CAPACITY = 96;

    public static final int HOLD_PICKUP_INTERVAL = 4;
    /**
     * Endpoints of the stepped schedule in rapidFireInterval, which falls from 6 through 5, 4 and
     * 3 down to 2 as a burst goes on.
     */
    public static final int RAPID_FIRE_START_INTERVAL = 6;
    public static final int RAPID_FIRE_MIN_INTERVAL = 2;

    /**
     * Bounds for volleyShotCount: below 4 charged ticks nothing fires, and at 20 or more the whole
     * reserve fires.
     */
    public static final int VOLLEY_MIN_CHARGE_TICKS = 4;
    public static final int VOLLEY_CHARGE_TICKS = 20;
    public static final int VOLLEY_SILENCE_TICKS = 4;

    public static final int PARRY_INVULN_TICKS = 10;
    /** Each block absorbs ~8 damage worth of hit. Bigger hits cost more blocks. */
    public static final float PARRY_DAMAGE_PER_BLOCK = 8.0f;
    public static final String DEFLECTED_TAG = "synenor_deflected";
    /** Upper bound on the speed of a deflected projectile. */
    public static final double DEFLECT_MAX_SPEED = 2.6;
    /** Recall window in ticks (30 sec). */
    public static final int RECALL_WINDOW_TICKS = 30 * 20;
    public static final int UNFOLD_TICKS = 8;
    public static final int AUTO_SCAN_RADIUS = 10;
    public static final int DROP_MIN_SPACING = 2;

    /**
     * Each flag is a distinct single bit (FLAG_STOWED is 1 << 0), so any set of states fits in one
     * int; the sixteen flags fill bits 0 to 15, and a new flag needs the next unused shift.
     */
    public static final int FLAG_STOWED = 1;
    public static final int FLAG_VOLLEY_CHARGING = 1 << 1;
    public static final int FLAG_HIDDEN = 1 << 2;
    public static final int FLAG_FLYING = 1 << 3;
    public static final int FLAG_BOOSTING = 1 << 4;
    public static final int FLAG_AIR_STAIRS = 1 << 5;
    public static final int FLAG_RAPID_FIRING = 1 << 6;
    public static final int FLAG_UMBRELLA = 1 << 7;
    public static final int FLAG_GLIDE_MODE = 1 << 8;
    public static final int FLAG_STAIR_ASCEND = 1 << 9;
    public static final int FLAG_LIQUID_STRIDE = 1 << 10;
    public static final int FLAG_PERCH = 1 << 11;
    public static final int FLAG_METEOR_DIVE = 1 << 12;
    public static final int FLAG_METEOR_TIER2 = 1 << 13;
    public static final int FLAG_METEOR_TIER3 = 1 << 14;
    public static final int FLAG_AUTO_DEFENSE_OFF = 1 << 15;

    /**
     * Event ids run consecutively from 0, and MAX_EVENT equals the last one, so a range check
     * against 0..MAX_EVENT covers every defined id; a new event appended after EVENT_PILLAR_END
     * must also move MAX_EVENT.
     */
    public static final int EVENT_SYNC = 0;
    public static final int EVENT_PICKUP = 1;
    public static final int EVENT_PARRY = 2;
    public static final int EVENT_FIRE = 3;
    public static final int EVENT_VOLLEY = 4;
    public static final int EVENT_UNFOLD = 5;
    public static final int EVENT_STOW = 6;
    public static final int EVENT_FLIGHT_START = 7;
    public static final int EVENT_FLIGHT_END = 8;
    public static final int EVENT_FLIGHT_BOOST = 9;
    public static final int EVENT_AIR_STEP = 10;
    public static final int EVENT_SURGE = 11;
    public static final int EVENT_ORBITAL_BARRAGE = 12;
    public static final int EVENT_HERO_LAND = 13;
    public static final int EVENT_CAGE_START = 14;
    public static final int EVENT_CAGE_END = 15;
    public static final int EVENT_METEOR_STRIKE = 16;
    public static final int EVENT_CAGE_IMPALE = 17;
    public static final int EVENT_WING_REBALANCE = 18;
    public static final int EVENT_PILLAR_START = 19;
    public static final int EVENT_PILLAR_STOP = 20;
    public static final int EVENT_PILLAR_END = 21;
    public static final int MAX_EVENT = EVENT_PILLAR_END;

    /**
     * pillarMaxHeight returns 0 below PILLAR_MIN_BLOCKS and never more than PILLAR_MAX_BLOCKS.
     */
    public static final int PILLAR_MIN_BLOCKS = 4;
    public static final int PILLAR_MAX_BLOCKS = 48;
    public static final int PILLAR_HOLD_TICKS = 200;
    public static final double PILLAR_RISE_SPEED = 0.54;
    public static final int PILLAR_COOLDOWN_TICKS = 14;

    /**
     * stepMeteorDiveTicks caps the dive timer at METEOR_DIVE_MAX_TICKS and resets it once vel.y
     * rises above METEOR_DIVE_CANCEL_VY; isSteepMeteorDive needs vel.y at or below
     * METEOR_DIVE_MIN_VY and look y at or below METEOR_DIVE_MIN_LOOK_Y; the two speeds cap tiers
     * in the four-argument meteorDiveTier.
     */
    public static final int METEOR_DIVE_TRIGGER_TICKS = 14;
    public static final int METEOR_DIVE_MAX_TICKS = 44;
    public static final double METEOR_DIVE_MIN_LOOK_Y = -0.74;
    public static final double METEOR_DIVE_MIN_VY = -0.9;
    public static final double METEOR_DIVE_CANCEL_VY = -0.78;
    public static final double METEOR_DIVE_TIER2_MIN_SPEED = 1.25;
    public static final double METEOR_DIVE_TIER3_MIN_SPEED = 1.7;
    public static final double METEOR_STRIKE_MIN_RADIUS = 6.5;
    public static final double METEOR_STRIKE_MAX_RADIUS = 18.5;

    public static final int SURGE_RADIUS = 8;
    public static final int SURGE_MAX_BLOCKS = 24;
    public static final int SURGE_COOLDOWN_TICKS = 30;
    public static final int CAGE_BLOCK_COST = 8;
    public static final int CAGE_MIN_BLOCKS = 8;
    public static final int CAGE_BLOCK_COUNT = 8;
    public static final int CAGE_MAX_ACTIVE = 3;
    public static final int CAGE_SPEAR_FORM_TICK = 16;
    public static final int CAGE_IMPALE_TICK = 38;
    public static final int CAGE_DURATION_TICKS = 66;
    public static final int CAGE_MONUMENT_TICKS = 120;
    public static final int CAGE_SPEAR_COUNT = 6;
    public static final int CAGE_COOLDOWN_TICKS = 6;
    public static final double CAGE_RANGE = 22.0D;
    public static final int PERCH_IDLE_TICKS = 34;
    /**
     * Floor for every wing-size formula here: wingSpeedScale treats fewer blocks as this many, and
     * wingSlashHalfSpan returns 0 below it.
     */
    public static final int MIN_FLIGHT_BLOCKS = 6;
    public static final int MIN_STAIR_BLOCKS = 4;

    /**
     * Cruise and boost values are top speeds and per-tick acceleration before wingSpeedScale
     * applies; the dive values are what diveFrac blends toward when the wished direction points
     * steeply down. FLIGHT_DRAG multiplies velocity on ticks with no input.
     */
    public static final double FLIGHT_CRUISE_SPEED = 0.94;
    public static final double FLIGHT_BOOST_SPEED = 2.35;
    public static final double FLIGHT_DIVE_CRUISE_SPEED = 1.45;
    public static final double FLIGHT_DIVE_MAX_SPEED = 2.75;
    public static final double FLIGHT_ACCEL = 0.135;
    public static final double FLIGHT_BOOST_ACCEL = 0.255;
    public static final double FLIGHT_DRAG = 0.82;

    /**
     * Glide speeds are clamped between the minimum and a maximum that rises toward
     * GLIDE_DIVE_MAX_SPEED in steep dives, both scaled by wing size.
     */
    public static final double GLIDE_MIN_SPEED = 0.48;
    public static final double GLIDE_MAX_SPEED = 2.58;
    public static final double GLIDE_DIVE_MAX_SPEED = 3.1;
    public static final double GLIDE_BOOST_ACCEL = 0.23;
    public static final double WING_SLASH_MIN_SPEED = 0.85;
    public static final int WING_SLASH_HIT_COOLDOWN_TICKS = 10;

    /**
     * Vertical velocity targets for stepAirStairsVelocity: a slow sink while moving, a steady
     * climb when ascending, and the fixed hop on jump.
     */
    public static final double STAIR_DESCEND_VY = -0.085;
    public static final double STAIR_ASCEND_VY = 0.165;
    public static final double STAIR_HOP_VY = 0.44;

    public enum Mode {
        OFF, MANUAL, AUTO;

        /**
         * Only toggles between OFF and MANUAL; AUTO maps to OFF and is never produced by next.
         */
        public Mode next() {
            return this == OFF ? MANUAL : OFF;
        }

        /**
         * Any ordinal outside 0..2, including a negative one, yields OFF instead of throwing.
         */
        public static Mode byOrdinal(int ordinal) {
            Mode[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : OFF;
        }
    }

    /**
     * Outcome of decideAbsorb: NONE lets damage through, FREE_INVULN cancels it at no cost, and
     * the two CONSUME values say whether a reserve block or an auto-defense block pays.
     */
    public enum AbsorbResult {
        NONE,
        FREE_INVULN,
        CONSUME_RESERVE,
        CONSUME_AUTO_BLOCK
    }

    private BlockDominionRules() {
    }

    public static int clampCapacity(int configured) {
        return Mth.clamp(configured, MIN_CAPACITY, MAX_CAPACITY);
    }

    /** Pillar height = reserve count, capped at {@link #PILLAR_MAX_BLOCKS}; zero below {@link #PILLAR_MIN_BLOCKS}. */
    public static int pillarMaxHeight(int reserveCount) {
        // For example 3 reserve blocks give 0, 30 give 30, and 60 are capped to 48.
        if (reserveCount < PILLAR_MIN_BLOCKS) {
            return 0;
        }
        return Math.min(PILLAR_MAX_BLOCKS, reserveCount);
    }

    public static boolean canPickUp(boolean isAir, boolean isFluid, boolean hasBlockEntity, float destroySpeed,
                                    boolean isDisplacedBySpatial, boolean isProtected) {
        // Assumes a full block; forwards to the seven-argument form.
        return canPickUp(isAir, isFluid, hasBlockEntity, destroySpeed, isDisplacedBySpatial, isProtected, true);
    }

    public static boolean canPickUp(boolean isAir, boolean isFluid, boolean hasBlockEntity, float destroySpeed,
                                    boolean isDisplacedBySpatial, boolean isProtected, boolean isFullBlock) {
        // Forwards with allowUnbreakable false, so protection and destroy speed are still checked.
        return canPickUp(isAir, isFluid, hasBlockEntity, destroySpeed, isDisplacedBySpatial, isProtected, isFullBlock, false);
    }

    public static boolean canPickUp(boolean isAir, boolean isFluid, boolean hasBlockEntity, float destroySpeed,
                                    boolean isDisplacedBySpatial, boolean isProtected, boolean isFullBlock,
                                    boolean allowUnbreakable) {
        // These exclusions hold even when allowUnbreakable is set: air, fluid, a block entity, a
        // block displaced by spatial effects, or a non-full shape are never picked up.
        if (isAir || isFluid || hasBlockEntity || isDisplacedBySpatial || !isFullBlock) {
            return false;
        }
        // allowUnbreakable skips both the protection check and the destroy-speed check.
        if (allowUnbreakable) {
            return true;
        }
        // A negative destroy speed is how Minecraft marks unbreakable blocks, so those are refused
        // here.
        return !isProtected && destroySpeed >= 0.0f;
    }

    public static int volleyShotCount(int chargedTicks, int reserveCount) {
        // No reserve or a charge shorter than VOLLEY_MIN_CHARGE_TICKS fires nothing.
        if (reserveCount <= 0 || chargedTicks < VOLLEY_MIN_CHARGE_TICKS) {
            return 0;
        }
        // A full charge, or a reserve of one, releases everything.
        if (chargedTicks >= VOLLEY_CHARGE_TICKS || reserveCount == 1) {
            return reserveCount;
        }
        // Partial charge maps linearly to 20%..85% of the reserve. Example: 12 ticks with 20
        // blocks gives frac 8/16 = 0.5, ratio 0.525, 20 * 0.525 = 10.5, rounded to 11 shots.
        float frac = (float) (chargedTicks - VOLLEY_MIN_CHARGE_TICKS) / Math.max(1, VOLLEY_CHARGE_TICKS - VOLLEY_MIN_CHARGE_TICKS);
        float ratio = 0.20f + 0.65f * Mth.clamp(frac, 0.0f, 1.0f);
        // The reserve is at least 2 here, so the clamp range is valid; the upper bound keeps a
        // partial charge from ever emptying the reserve, and the lower bound guarantees one shot.
        return Mth.clamp(Math.round(reserveCount * ratio), 1, reserveCount - 1);
    }

    public static int rapidFireInterval(int shotsFiredInBurst) {
        // Negative counts are treated as 0. Shots 0-1 give 6, 2-3 give 5, 4-5 give 4, 6-8 give 3,
        // and 9 or more give 2.
        int s = Math.max(0, shotsFiredInBurst);
        if (s <= 1) return RAPID_FIRE_START_INTERVAL;
        if (s <= 3) return 5;
        if (s <= 5) return 4;
        if (s <= 8) return 3;
        return RAPID_FIRE_MIN_INTERVAL;
    }

    /**
     * Produces each index 0..count-1 exactly once, centre first and then alternating one step left
     * and one step right. Count 5 gives [2, 1, 3, 0, 4]; count 4 gives [2, 1, 3, 0].
     */
    public static int[] volleyReleaseOrder(int count) {
        if (count <= 0) {
            return new int[0];
        }
        int[] order = new int[count];
        int center = count / 2;
        int out = 0;
        order[out++] = center;
        // Ends because every step adds at least one index until all slots are filled; the out <
        // count test stops the right index from writing past the array once the left one filled
        // the last slot.
        for (int step = 1; out < count; step++) {
            int left = center - step;
            if (left >= 0) {
                order[out++] = left;
            }
            int right = center + step;
            if (right < count && out < count) {
                order[out++] = right;
            }
        }
        return order;
    }

    /**
     * Walks a square spiral of grid cells outward and scales each by DROP_MIN_SPACING; the origin
     * itself is never emitted. Count 4 gives (2,0), (2,2), (0,2), (-2,2).
     */
    public static int[][] spiralDropOffsets(int count) {
        if (count <= 0) {
            return new int[0][0];
        }
        int[][] offsets = new int[count][2];
        int gx = 0, gz = 0;
        int dx = 1, dz = 0;
        int legLen = 1;
        int legProgress = 0;
        int turns = 0;
        int produced = 0;
        while (produced < count) {
            gx += dx;
            gz += dz;
            offsets[produced][0] = gx * DROP_MIN_SPACING;
            offsets[produced][1] = gz * DROP_MIN_SPACING;
            produced++;
            legProgress++;
            if (legProgress == legLen) {
                legProgress = 0;
                // Rotates the step direction 90 degrees after each leg; leg length grows after
                // every second turn, giving legs of 1, 1, 2, 2, 3, 3 and so on, which keeps every
                // cell distinct.
                int nextDx = -dz;
                int nextDz = dx;
                dx = nextDx;
                dz = nextDz;
                turns++;
                if (turns % 2 == 0) {
                    legLen++;
                }
            }
        }
        return offsets;
    }

    /** How many reserve blocks one parry consumes for an incoming hit. Each block absorbs {@link #PARRY_DAMAGE_PER_BLOCK}. */
    public static int parryBlockCost(float damage) {
        // Non-finite or non-positive damage still costs one block, so a parry is never free.
        if (!Float.isFinite(damage) || damage <= 0.0f) {
            return 1;
        }
        // Rounds up: 8 damage costs 1 block, 8.5 costs 2, and 17 costs 3.
        return Math.max(1, Mth.ceil(damage / PARRY_DAMAGE_PER_BLOCK));
    }

    /** Damage that gets through when the available blocks can't pay the full parry cost. */
    public static float parryBleedThroughDamage(float damage, int availableBlocks) {
        // Non-finite or non-positive damage never bleeds through.
        if (!Float.isFinite(damage) || damage <= 0.0f) {
            return 0.0f;
        }
        int cost = parryBlockCost(damage);
        if (availableBlocks >= cost) {
            return 0.0f;
        }
        // Each available block still absorbs its share. Example: 20 damage with 1 block costs 3,
        // so 20 - 8 = 12 gets through; with 0 or negative blocks the full 20 does.
        return Math.max(0.0f, damage - Math.max(0, availableBlocks) * PARRY_DAMAGE_PER_BLOCK);
    }

    public static double wingSlashHalfSpan(int blockCount) {
        // Starts at 2.6 with MIN_FLIGHT_BLOCKS and grows 0.085 per extra block; the 3.4 cap is
        // reached at 46 blocks, so every larger wing has a half span of 6.0.
        if (blockCount < MIN_FLIGHT_BLOCKS) {
            return 0.0;
        }
        return 2.6 + Math.min(3.4, (blockCount - MIN_FLIGHT_BLOCKS) * 0.085);
    }

    public static boolean wingFlightExpired(int elapsedTicks, int maxTicks) {
        // A maxTicks of zero or less means the flight never expires.
        return maxTicks > 0 && elapsedTicks >= maxTicks;
    }

    public static boolean shouldStartLandingCooldown(boolean enabled, boolean meteorImpact, boolean heroLand) {
        return enabled && (meteorImpact || heroLand);
    }

    public static float wingSlashDamage(double speed, float configuredDamage, float damageMultiplier, boolean isMob) {
        // No damage below WING_SLASH_MIN_SPEED, for non-finite speed, or when either damage input
        // is not positive.
        if (!Double.isFinite(speed) || speed < WING_SLASH_MIN_SPEED || configuredDamage <= 0.0f || damageMultiplier <= 0.0f) {
            return 0.0f;
        }
        // speedFrac reaches 1 at speed 2.35. Example: speed 1.6, 10 configured, multiplier 1 gives
        // frac 0.5, base 10 * 0.5 = 5, so 7.5 against a mob and 3.75 otherwise.
        float speedFrac = Mth.clamp((float) ((speed - WING_SLASH_MIN_SPEED) / 1.5), 0.0f, 1.0f);
        float base = configuredDamage * (0.28f + 0.44f * speedFrac) * damageMultiplier;
        return base * (isMob ? 1.5f : 0.75f);
    }

    public static boolean isAutoDefenseActive(boolean wingFlying, boolean wingAutoDefensePref) {
        // Always active when not wing flying; during wing flight only if the preference is on.
        return !wingFlying || wingAutoDefensePref;
    }

    public static AbsorbResult decideAbsorb(Mode mode, int storedCount, boolean hasAutoCandidate,
                                            boolean bypassesInvulnerability, boolean alreadyInvulnerable,
                                            boolean ownDominionDamage, boolean inPostParryInvuln) {
        // Forwards with auto-defense enabled.
        return decideAbsorb(mode, storedCount, hasAutoCandidate, bypassesInvulnerability, alreadyInvulnerable,
                ownDominionDamage, inPostParryInvuln, true);
    }

    public static AbsorbResult decideAbsorb(Mode mode, int storedCount, boolean hasAutoCandidate,
                                            boolean bypassesInvulnerability, boolean alreadyInvulnerable,
                                            boolean ownDominionDamage, boolean inPostParryInvuln,
                                            boolean autoDefenseEnabled) {
        // The order of checks decides precedence: damage that bypasses invulnerability, or a
        // target already invulnerable, is never absorbed, not even when it is the player's own
        // dominion damage.
        if (bypassesInvulnerability || alreadyInvulnerable) {
            return AbsorbResult.NONE;
        }
        // Damage from our own dominion attacks is nullified without consuming any blocks.
        if (ownDominionDamage) {
            return AbsorbResult.FREE_INVULN;
        }
        // OFF only stops absorption after own dominion damage has been cancelled.
        if (mode == Mode.OFF) {
            return AbsorbResult.NONE;
        }
        // The post-parry window cancels hits for free even when auto-defense is disabled, because
        // it is checked first.
        if (inPostParryInvuln) {
            return AbsorbResult.FREE_INVULN;
        }
        if (!autoDefenseEnabled) {
            return AbsorbResult.NONE;
        }
        // MANUAL pays from the stored reserve; AUTO instead needs a nearby candidate block
        // supplied by the caller.
        if (mode == Mode.MANUAL) {
            return storedCount > 0 ? AbsorbResult.CONSUME_RESERVE : AbsorbResult.NONE;
        }
        return hasAutoCandidate ? AbsorbResult.CONSUME_AUTO_BLOCK : AbsorbResult.NONE;
    }

    public static boolean canRecall(long nowTick, long deactivatedAtTick, boolean died) {
        // A negative deactivation tick means none is recorded.
        if (died || deactivatedAtTick < 0L) {
            return false;
        }
        long elapsed = nowTick - deactivatedAtTick;
        // The window includes both ends, so exactly 600 ticks later still allows a recall; a tick
        // earlier than deactivation refuses it.
        return elapsed >= 0L && elapsed <= RECALL_WINDOW_TICKS;
    }

    /**
     * Render-side helper: blends the idle orbit, the stowed cluster and the volley fan by unfold and
     * volley-charge progress.
     */
    public static Vec3 formationOffset(int index, int count, double time,
                                       Vec3 lookDir, boolean stowed,
                                       float unfoldProgress, boolean volleyCharging, float volleyProgress) {
        // Combines the layouts in a horizontal frame built from the look direction, so the
        // formation turns with yaw but not with pitch.
        if (count <= 0) {
            return Vec3.ZERO;
        }
        Vec3 forward = new Vec3(lookDir.x, 0.0, lookDir.z);
        // Looking straight up or down leaves no horizontal part, so +Z stands in as forward.
        if (forward.lengthSqr() < 1.0E-4) {
            forward = new Vec3(0.0, 0.0, 1.0);
        } else {
            forward = forward.normalize();
        }
        // Horizontal vector at right angles to forward; with forward (0,0,1) it is (-1,0,0).
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);

        Vec3 orbit = idleOrbitOffset(index, count, time, forward, right, up);
        Vec3 stow = stowedClusterOffset(index, count, time, forward, right, up);
        Vec3 base;
        // Stowed wins over any unfold progress.
        if (stowed) {
            base = stow;
        } else if (unfoldProgress < 1.0f) {
            float t = Mth.clamp(unfoldProgress, 0.0f, 1.0f);
            // Cubic ease-out: at t = 0.5 the blend is already 0.875, so blocks spring out fast and
            // settle slowly.
            float ease = 1.0f - (1.0f - t) * (1.0f - t) * (1.0f - t);
            base = stow.lerp(orbit, ease);
        } else {
            base = orbit;
        }
        // The volley fan only overrides a non-stowed formation, with a quadratic ease-out on
        // charge progress.
        if (volleyCharging && !stowed) {
            Vec3 fan = volleyFanOffset(index, count, time, lookDir, right, volleyProgress);
            float t = Mth.clamp(volleyProgress, 0.0f, 1.0f);
            float ease = 1.0f - (1.0f - t) * (1.0f - t);
            return base.lerp(fan, ease);
        }
        return base;
    }

    public static float blockScale(boolean stowed, float unfoldProgress, boolean volleyCharging, float volleyProgress) {
        // Block size is 0.22 stowed and 0.50 idle; while charging a volley it grows from 0.58 to
        // 0.72, and unfolding eases from the stowed size to whichever full size applies.
        float full = volleyCharging ? 0.58f + 0.14f * Mth.clamp(volleyProgress, 0.0f, 1.0f) : 0.50f;
        float tiny = 0.22f;
        if (stowed) {
            return tiny;
        }
        if (unfoldProgress < 1.0f) {
            float t = Mth.clamp(unfoldProgress, 0.0f, 1.0f);
            float ease = 1.0f - (1.0f - t) * (1.0f - t) * (1.0f - t);
            return Mth.lerp(ease, tiny, full);
        }
        return full;
    }

    /** Speed multiplier for a fixed wing size (1.0 at {@value #DEFAULT_CAPACITY} blocks). */
    public static double wingSpeedScale(int blockCount) {
        // Fewer than MIN_FLIGHT_BLOCKS count as that many. Up to 48 blocks the scale climbs
        // linearly from 0.62 (27 blocks give 0.81); past 48 it gains at most another 0.10,
        // reaching 1.10 at MAX_CAPACITY.
        int c = Math.max(MIN_FLIGHT_BLOCKS, blockCount);
        if (c <= DEFAULT_CAPACITY) {
            double t = (c - MIN_FLIGHT_BLOCKS) / (double) (DEFAULT_CAPACITY - MIN_FLIGHT_BLOCKS);
            return 0.62 + 0.38 * Mth.clamp(t, 0.0, 1.0);
        }
        double over = (c - DEFAULT_CAPACITY) / (double) (MAX_CAPACITY - DEFAULT_CAPACITY);
        return 1.0 + 0.10 * Mth.clamp(over, 0.0, 1.0);
    }

    public static Vec3 stepFlightVelocity(Vec3 currentVel, Vec3 lookDir, int forwardInput, int strafeInput,
                                          int verticalInput, boolean boost) {
        // Forwards with a DEFAULT_CAPACITY wing, so the scale is 1.0.
        return stepFlightVelocity(currentVel, lookDir, forwardInput, strafeInput, verticalInput, boost, DEFAULT_CAPACITY);
    }

    public static Vec3 stepFlightVelocity(Vec3 currentVel, Vec3 lookDir, int forwardInput, int strafeInput,
                                          int verticalInput, boolean boost, int blockCount) {
        // Forwards with no yawForward, so the strafe axis comes from the horizontal part of
        // lookDir.
        return stepFlightVelocity(currentVel, lookDir, null, forwardInput, strafeInput, verticalInput, boost, blockCount);
    }

    /** {@code yawForward} is horizontal camera forward; {@code lookDir} is full 3D for dive steering. */
    public static Vec3 stepFlightVelocity(Vec3 currentVel, Vec3 lookDir, Vec3 yawForward, int forwardInput,
                                          int strafeInput, int verticalInput, boolean boost, int blockCount) {
        // A null velocity counts as zero and a null or near-zero look as +Z.
        Vec3 cur = currentVel == null ? Vec3.ZERO : currentVel;
        Vec3 look = lookDir == null || lookDir.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : lookDir.normalize();
        // The strafe axis prefers yawForward when it has a horizontal part; otherwise the
        // horizontal part of the look is used, and a vertical look falls back to +Z.
        Vec3 horizFwd = yawForward != null && yawForward.horizontalDistanceSqr() > 1.0E-5
                ? new Vec3(yawForward.x, 0.0, yawForward.z).normalize() : new Vec3(look.x, 0.0, look.z);
        if (horizFwd.lengthSqr() < 1.0E-5) {
            horizFwd = new Vec3(0.0, 0.0, 1.0);
        } else {
            horizFwd = horizFwd.normalize();
        }
        Vec3 right = new Vec3(-horizFwd.z, 0.0, horizFwd.x);
        // A steep dive needs both a look steeply downward and a velocity already falling fast.
        boolean steepDive = look.y < -0.68 && cur.y < -0.55;
        Vec3 wish = Vec3.ZERO;
        if (forwardInput != 0) {
            // Forward input follows the full 3D look, so pitch steers climbs and dives.
            wish = wish.add(look.scale(Mth.clamp(forwardInput, -1, 1)));
        }
        if (strafeInput != 0) {
            // In a steep dive strafe is cut to 32%, and pure strafe adds a forward push along the
            // look so the dive continues instead of stalling sideways.
            double strafeGain = steepDive ? 0.32 : 1.0;
            wish = wish.add(right.scale(Mth.clamp(strafeInput, -1, 1) * strafeGain));
            if (steepDive && forwardInput == 0) {
                wish = wish.add(look.scale(0.95));
            }
        }
        if (verticalInput != 0) {
            wish = wish.add(0.0, Mth.clamp(verticalInput, -1, 1), 0.0);
        }
        // With any input the velocity moves toward a target speed along the wished direction;
        // without input only drag applies.
        if (wish.lengthSqr() > 1.0E-5) {
            double scale = wingSpeedScale(blockCount);
            Vec3 wishDir = wish.normalize();
            // diveFrac is 0 while the wished direction points down less than -0.55 in y and 1 from
            // -0.85 down. Example: at scale 1 without boost, level flight tops out at 0.94 and
            // straight down at 1.45.
            double diveFrac = Mth.clamp((-wishDir.y - 0.55) / 0.30, 0.0, 1.0);
            double baseMax = boost
                    ? Mth.lerp(diveFrac, FLIGHT_BOOST_SPEED, FLIGHT_DIVE_MAX_SPEED)
                    : Mth.lerp(diveFrac, FLIGHT_CRUISE_SPEED, FLIGHT_DIVE_CRUISE_SPEED);
            double maxSpeed = baseMax * scale;
            double baseAccel = boost
                    ? Mth.lerp(diveFrac, FLIGHT_BOOST_ACCEL, 0.2856)
                    : Mth.lerp(diveFrac, FLIGHT_ACCEL, 0.1539);
            // Acceleration depends less on wing size than top speed: at scale 0.62 it keeps 0.924
            // of its base.
            double accel = baseAccel * (0.8 + 0.2 * scale);
            Vec3 targetVel = wishDir.scale(maxSpeed);
            Vec3 diff = targetVel.subtract(cur);
            double diffLen = diff.length();
            // Snaps to the target once it is within one step, so the velocity does not oscillate
            // around it.
            if (diffLen <= accel) {
                return targetVel;
            }
            // Moves exactly accel along the gap, then caps the magnitude so the step never exceeds
            // the target speed.
            Vec3 next = cur.add(diff.scale(accel / diffLen));
            double nextLen = next.length();
            if (nextLen > maxSpeed) {
                next = next.scale(maxSpeed / nextLen);
            }
            return next;
        }
        // Drag keeps 82% per tick, and velocities shorter than 0.008 snap to zero so drifting
        // ends.
        Vec3 damped = cur.scale(FLIGHT_DRAG);
        return damped.lengthSqr() < 6.4E-5 ? Vec3.ZERO : damped;
    }

    public static Vec3 stepGlideVelocity(Vec3 currentVel, Vec3 lookDir, int strafeInput, boolean boost) {
        // Forwards with no yawForward and a DEFAULT_CAPACITY wing.
        return stepGlideVelocity(currentVel, lookDir, null, strafeInput, boost, DEFAULT_CAPACITY);
    }

    public static Vec3 stepGlideVelocity(Vec3 currentVel, Vec3 lookDir, int strafeInput, boolean boost, int blockCount) {
        return stepGlideVelocity(currentVel, lookDir, null, strafeInput, boost, blockCount);
    }

    /**
     * Elytra-like glide physics. {@code lookDir} may include pitch for dives; {@code yawForward} is horizontal
     * camera forward used for banking.
     */
    public static Vec3 stepGlideVelocity(Vec3 currentVel, Vec3 lookDir, Vec3 yawForward, int strafeInput,
                                         boolean boost, int blockCount) {
        // Null and degenerate inputs fall back as in stepFlightVelocity; a vertical look with no
        // yaw uses -X as the right vector.
        Vec3 cur = currentVel == null ? Vec3.ZERO : currentVel;
        Vec3 look = lookDir == null || lookDir.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : lookDir.normalize();
        Vec3 horizFwd = yawForward != null && yawForward.horizontalDistanceSqr() > 1.0E-5
                ? new Vec3(yawForward.x, 0.0, yawForward.z).normalize() : new Vec3(look.x, 0.0, look.z);
        double horizLen = horizFwd.length();
        Vec3 right = horizLen > 1.0E-4
                ? new Vec3(-horizFwd.z / horizLen, 0.0, horizFwd.x / horizLen)
                : new Vec3(-1, 0, 0);

        double scale = wingSpeedScale(blockCount);
        // At scale 1 the minimum is 0.48; at the smallest wing (scale 0.62) it is about 0.453, so
        // small wings may glide slightly slower.
        double minSpeed = GLIDE_MIN_SPEED * (0.85 + 0.15 * scale);
        double curSpeed = cur.length();
        // Starting from at least the minimum means a glide never stalls to a stop.
        double baseSpeed = Math.max(minSpeed, curSpeed);
        // Dives convert drop into momentum; climbing costs speed.
        double pitchEnergy = look.y < -0.55 ? -look.y * 0.138 : -look.y * 0.088;
        double speed = baseSpeed + pitchEnergy;
        // Boost adds speed each tick; otherwise 1.5% bleeds off before the clamp.
        if (boost) {
            speed += GLIDE_BOOST_ACCEL * (0.8 + 0.2 * scale);
        } else {
            speed *= 0.985;
        }
        double diveFrac = Mth.clamp((-look.y - 0.55) / 0.30, 0.0, 1.0);
        // The cap rises from 2.58 toward 3.1 as the look goes from y -0.55 to -0.85, times the
        // wing scale.
        double maxSpeed = Mth.lerp(diveFrac, GLIDE_MAX_SPEED, GLIDE_DIVE_MAX_SPEED) * scale;
        speed = Mth.clamp(speed, minSpeed, maxSpeed);

        Vec3 desiredDir = look;
        if (strafeInput != 0) {
            // Steeper dives bank less; level flight carves wider turns via strafe.
            double steepness = Mth.clamp((-look.y - 0.45) / 0.50, 0.0, 1.0);
            double bankAmt = Mth.lerp(steepness, 0.40, 0.16);
            desiredDir = desiredDir.add(right.scale(Mth.clamp(strafeInput, -1, 1) * bankAmt)).normalize();
        }

        // Below speed 0.05 the current heading is meaningless, so the desired direction is used
        // directly.
        Vec3 curDir = curSpeed > 0.05 ? cur.scale(1.0 / curSpeed) : desiredDir;
        double steerRate = boost ? 0.34 : 0.22;
        // The heading moves only 22% of the way to the desired direction per tick (34% when
        // boosting), which gives turns their inertia.
        Vec3 newDir = curDir.lerp(desiredDir, steerRate);
        newDir = newDir.lengthSqr() > 1.0E-5 ? newDir.normalize() : desiredDir;
        Vec3 next = newDir.scale(speed);
        // A near-level glide without boost sinks by 0.022 each tick.
        if (!boost && look.y > -0.15 && look.y < 0.25) {
            next = next.add(0.0, -0.022, 0.0);
        }
        return next;
    }

    public static boolean isSteepMeteorDive(Vec3 lookDir, Vec3 vel, boolean glideMode) {
        if (lookDir == null || vel == null) {
            return false;
        }
        // The fall speed is checked first, so a slow fall never qualifies whatever the look angle.
        if (vel.y > METEOR_DIVE_MIN_VY) {
            return false;
        }
        if (lookDir.y <= METEOR_DIVE_MIN_LOOK_Y) {
            return true;
        }
        // In glide mode a fast fall allows a slightly shallower look angle.
        return glideMode && vel.y <= -1.25 && lookDir.y <= -0.64;
    }

    /**
     * Ramps with sustained dive ticks AND fall height, scaled by wing size ({@code blockCount}).
     */
    public static float meteorDiveCharge(int diveTicks, double dropBlocks, int blockCount) {
        // No charge before the trigger tick or under 14 blocks of drop.
        if (diveTicks < METEOR_DIVE_TRIGGER_TICKS || dropBlocks < 14.0) {
            return 0f;
        }
        // tickFrac is full at 40 ticks and dropFrac at 60 blocks. Example: 27 ticks, 37 blocks and
        // 48 wing blocks give 0.5; with a 6-block wing the same dive gives 0.375.
        double tickFrac = Mth.clamp((diveTicks - METEOR_DIVE_TRIGGER_TICKS) / 26.0, 0.0, 1.0);
        double dropFrac = Mth.clamp((dropBlocks - 14.0) / 46.0, 0.0, 1.0);
        double blockFrac = Mth.clamp((blockCount - MIN_FLIGHT_BLOCKS)
                / (double) (DEFAULT_CAPACITY - MIN_FLIGHT_BLOCKS), 0.0, 1.0);
        // Wing size only scales between 0.75 and 1.0, so small wings cap the charge at 0.75.
        double raw = (tickFrac * 0.5 + dropFrac * 0.5) * (0.75 + 0.25 * blockFrac);
        return (float) Mth.clamp(raw, 0.0, 1.0);
    }

    /**
     * Meteor tiers keyed to dive duration, real drop, and wing size.
     */
    public static int meteorDiveTier(int diveTicks, double dropBlocks, int blockCount) {
        if (diveTicks < METEOR_DIVE_TRIGGER_TICKS || dropBlocks < 14.0) {
            return 0;
        }
        float charge = meteorDiveCharge(diveTicks, dropBlocks, blockCount);
        // Because && binds tighter than ||, tier 3 needs 36 ticks and 54 blocks of drop plus
        // either charge 0.80 with at least 24 wing blocks, or charge 0.92 alone.
        if (diveTicks >= 36 && dropBlocks >= 54.0
                && (charge >= 0.80f && blockCount >= 24 || charge >= 0.92f)) {
            return 3;
        }
        // Tier 2 needs 24 ticks, 30 blocks of drop, charge 0.38 and at least 14 wing blocks; any
        // other qualifying dive is tier 1.
        if (diveTicks >= 24 && dropBlocks >= 30.0
                && charge >= 0.38f && blockCount >= 14) {
            return 2;
        }
        return 1;
    }

    /** Dive timer climbs while diving fast enough downward, drains otherwise, and resets when the fall slows. */
    public static int stepMeteorDiveTicks(int currentTicks, boolean divingNow, Vec3 vel) {
        // A null or non-finite velocity, a rising body, or a fall slower than the cancel speed
        // resets the timer to 0.
        if (vel == null || !Double.isFinite(vel.y) || vel.y > METEOR_DIVE_CANCEL_VY) {
            return 0;
        }
        int cur = Math.max(0, currentTicks);
        // Diving adds one tick up to the cap; a fast fall without diving drains four per tick
        // instead of resetting.
        if (divingNow) {
            return Math.min(METEOR_DIVE_MAX_TICKS, cur + 1);
        }
        return Math.max(0, cur - 4);
    }

    /** Actual impact speed gates the higher tiers; low velocity falls back to the basic slam. */
    public static int meteorDiveTier(int diveTicks, double dropBlocks, int blockCount, double downwardSpeed) {
        // Impact speed can only lower the tier. Below 0.78 the result is 0 even for a qualifying
        // dive; a base tier 3 at speed 1.4 becomes 2.
        int base = meteorDiveTier(diveTicks, dropBlocks, blockCount);
        if (base <= 0 || !Double.isFinite(downwardSpeed) || downwardSpeed < 0.78) {
            return 0;
        }
        if (downwardSpeed < METEOR_DIVE_TIER2_MIN_SPEED) {
            return Math.min(base, 1);
        }
        if (downwardSpeed < METEOR_DIVE_TIER3_MIN_SPEED) {
            return Math.min(base, 2);
        }
        return base;
    }

    /** Tier 3 spends the entire reserve; lower tiers spend a share with a minimum. */
    public static int meteorBlockCost(int tier, int currentReserve) {
        // Examples: 40 reserve costs 22 at tier 2 and 10 at tier 1; 20 costs the minimum 14 at
        // tier 2; 10 costs only 10 at tier 2 because the cost never exceeds the reserve.
        if (currentReserve <= 0 || tier <= 0) {
            return 0;
        }
        if (tier >= 3) {
            return currentReserve;
        }
        if (tier == 2) {
            return Math.min(currentReserve, Math.max(14, Math.round(currentReserve * 0.55f)));
        }
        return Math.min(currentReserve, Math.max(6, Math.round(currentReserve * 0.25f)));
    }

    /** Visual breakaway count for a meteor impact, capped per tier. */
    public static int meteorScatterCount(int tier, int spentBlocks) {
        // Never more fragments than blocks spent; caps are 5, 10 and 16 for tiers 1, 2 and 3+.
        if (tier <= 0 || spentBlocks <= 0) {
            return 0;
        }
        int cap = tier >= 3 ? 16 : tier == 2 ? 10 : 5;
        return Math.min(spentBlocks, cap);
    }

    /** Air-stair velocity: a hop when jump is pressed, otherwise the descending stair assist. */
    public static Vec3 stepAirStairsVelocity(Vec3 currentVel, double horizSpeed, boolean jumpPressed) {
        // A jump replaces vertical velocity with the fixed hop and keeps horizontal motion.
        if (jumpPressed) {
            Vec3 cur = currentVel == null ? Vec3.ZERO : currentVel;
            return new Vec3(cur.x, STAIR_HOP_VY, cur.z);
        }
        // Without a jump this is the descending assist with jump not held.
        return stepAirStairsVelocity(currentVel, horizSpeed, false, false);
    }

    /** Stair assist: eases vertical velocity toward an ascending or descending target. */
    public static Vec3 stepAirStairsVelocity(Vec3 currentVel, double horizSpeed,
                                             boolean ascending, boolean holdingJump) {
        Vec3 cur = currentVel == null ? Vec3.ZERO : currentVel;
        // Ascending aims for 0.165 while moving, 0.13 when standing still with jump held, or 0 to
        // hover, closing 60% of the gap per tick.
        if (ascending) {
            double targetVy = horizSpeed > 0.025 ? STAIR_ASCEND_VY
                    : (holdingJump ? 0.13 : 0.0);
            return new Vec3(cur.x, Mth.lerp(0.6, cur.y, targetVy), cur.z);
        }
        double targetVy = horizSpeed > 0.025 ? STAIR_DESCEND_VY : 0.0;
        // Glide down toward the target instead of free-falling.
        double vy = cur.y < targetVy ? Mth.lerp(0.68, cur.y, targetVy) : Math.min(cur.y, 0.26);
        return new Vec3(cur.x, vy, cur.z);
    }

    /**
     * Liquid walk: gently keep the rider near the surface and let jump leap out.
     */
    public static Vec3 stepLiquidStrideVelocity(Vec3 currentVel, double feetY, double surfaceY, boolean jumpPressed) {
        Vec3 cur = currentVel == null ? Vec3.ZERO : currentVel;
        if (jumpPressed) {
            return new Vec3(cur.x, 0.42, cur.z);
        }
        // Positive delta means the feet are below the surface.
        double delta = surfaceY - feetY;
        double vy;
        if (delta > 0.02) {
            // Below surface: lift toward it.
            vy = Mth.clamp(delta * 0.48, 0.04, 0.34);
        } else {
            // At or above surface: settle instead of falling.
            vy = Math.max(0.0, cur.y * 0.40);
        }
        return new Vec3(cur.x, vy, cur.z);
    }

    /**
     * Velocity for a deflected projectile: sent back toward the shooter (or reversed) at a boosted speed,
     * capped at {@link #DEFLECT_MAX_SPEED}.
     */
    public static Vec3 deflectVelocity(Vec3 incomingVel, Vec3 impactPos, Vec3 shooterPos,
                                       double minSpeed) {
        // The max is applied before the min, so a minSpeed above DEFLECT_MAX_SPEED still yields
        // 2.6. Example: incoming 1.5 becomes 2.025, incoming 3 becomes 2.6.
        double speed = Math.min(DEFLECT_MAX_SPEED, Math.max(minSpeed, (incomingVel == null ? 0.0 : incomingVel.length()) * 1.35));
        Vec3 dir;
        // Aims at the shooter when more than 0.5 apart; otherwise reverses the incoming path, and
        // with neither sends it along a fixed slightly upward +Z.
        if (shooterPos != null && impactPos != null && shooterPos.distanceToSqr(impactPos) > 0.25) {
            dir = shooterPos.subtract(impactPos).normalize();
        } else if (incomingVel != null && incomingVel.lengthSqr() > 1.0E-5) {
            dir = incomingVel.normalize().scale(-1.0);
        } else {
            dir = new Vec3(0.0, 0.15, 1.0).normalize();
        }
        return dir.scale(speed);
    }

    private static Vec3 idleOrbitOffset(int index, int count, double time, Vec3 forward, Vec3 right, Vec3 up) {
        // Up to 8 blocks form one ring of radius 2.05, evenly spaced and rotating with time,
        // squashed and pulled back 0.35 along forward, with a small bob.
        if (count <= 8) {
            double angle = time * 0.045 + Math.PI * 2.0 * index / count;
            double r = 2.05;
            double x = Math.cos(angle) * r;
            double z = Math.sin(angle) * r;
            double y = Math.sin(angle + 0.5) * 0.35 + Math.sin(time * 0.08 + index) * 0.08;
            return right.scale(x).add(forward.scale(z * 0.85 - 0.35)).add(up.scale(y));
        }
        if (count <= 20) {
            // From 9 to 20 blocks even and odd indices split into two counter-rotating rings
            // tilted opposite ways; with 9 blocks the outer ring gets 5 and the inner 4.
            boolean outer = (index & 1) == 0;
            int ringIdx = index / 2;
            int ringCount = outer ? (count + 1) / 2 : count / 2;
            double speed = outer ? 0.042 : -0.052;
            double angle = time * speed + Math.PI * 2.0 * ringIdx / Math.max(1, ringCount);
            double r = outer ? 2.45 : 1.95;
            double tilt = outer ? 0.44 : -0.44;
            double lx = Math.cos(angle) * r;
            double lz = Math.sin(angle) * r;
            // The tilt rotates the ring plane: lz feeds height through sin(tilt) and forward depth
            // through cos(tilt).
            double ly = lz * Math.sin(tilt) + Math.sin(time * 0.07 + index) * 0.07;
            double hz = lz * Math.cos(tilt);
            return right.scale(lx).add(forward.scale(hz - 0.35)).add(up.scale(ly + 0.15));
        }
        // Large fleets keep a dense inner aura, with the outer halo raised above the player.
        int innerCount = Math.min(12, count / 4);
        if (index < innerCount) {
            double angle = time * 0.058 + Math.PI * 2.0 * index / innerCount;
            double r = 2.05;
            double lx = Math.cos(angle) * r;
            double lz = Math.sin(angle) * r;
            double ly = Math.sin(angle * 2.0 + time * 0.05) * 0.30 - 0.18;
            return right.scale(lx).add(forward.scale(lz - 0.25)).add(up.scale(ly));
        }
        // Intermediate rings: at 34+ units this separates the chest shell from the overhead halo.
        int midCount = count >= 34 ? Math.min(14, (count - innerCount) / 2) : 0;
        if (index < innerCount + midCount) {
            int mi = index - innerCount;
            boolean tiltA = (mi & 1) == 0;
            int ri = mi / 2;
            int rc = Math.max(1, tiltA ? (midCount + 1) / 2 : midCount / 2);
            double angle = time * (tiltA ? 0.036 : -0.044) + Math.PI * 2.0 * ri / rc;
            double r = tiltA ? 3.25 : 2.70;
            double tilt = tiltA ? 0.56 : -0.56;
            double lx = Math.cos(angle) * r;
            double lz = Math.sin(angle) * r;
            double ly = lz * Math.sin(tilt) + 0.55;
            double hz = lz * Math.cos(tilt);
            return right.scale(lx).add(forward.scale(hz - 0.85)).add(up.scale(ly));
        }

        // The remaining blocks share one halo behind and above the player; arcFrac runs over the
        // whole halo while parity picks the radius, so the two rings interleave their angles.
        int haloIdx = index - innerCount - midCount;
        int haloCount = Math.max(1, count - innerCount - midCount);
        int ring = haloIdx % 2;
        double arcFrac = (double) haloIdx / haloCount;
        double angle = arcFrac * Math.PI * 2.0 + time * (ring == 0 ? 0.024 : -0.032);
        double r = ring == 0 ? 3.65 : 2.55;
        double lx = Math.cos(angle) * r;
        double ly = Math.sin(angle) * r * 0.86 + 0.95;
        double lz = -1.65 - (ring == 0 ? 0.55 : 0.0)
                + Math.cos(angle * 3.0 + time * 0.04) * 0.16;
        return right.scale(lx).add(forward.scale(lz)).add(up.scale(ly));
    }

    private static Vec3 stowedClusterOffset(int index, int count, double time,
                                            Vec3 forward, Vec3 right, Vec3 up) {
        // The cluster sits right, behind and above the player, with a slow vertical bob.
        Vec3 anchor = right.scale(0.82).add(forward.scale(-0.78)).add(
                up.scale(0.48 + Math.sin(time * 0.07) * 0.05));
        // Golden-angle spiral on a sphere: y runs evenly from 1 to -1 by index and theta advances
        // by the golden angle, spreading points without clumping; a single block sits at y 0.
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        double y = 1.0 - (count <= 1 ? 0.5 : index / (double) (count - 1)) * 2.0;
        double radiusAtY = Math.sqrt(Math.max(0.0, 1.0 - y * y));
        double theta = golden * index + time * 0.06;
        // Radius grows 0.005 per block from 0.22 and stops at 0.40 from 36 blocks up.
        double clusterR = 0.22 + Math.min(0.18, count * 0.005);
        Vec3 local = right.scale(Math.cos(theta) * radiusAtY * clusterR)
                .add(up.scale(y * clusterR))
                .add(forward.scale(Math.sin(theta) * radiusAtY * clusterR));
        return anchor.add(local);
    }

    private static Vec3 volleyFanOffset(int index, int count, double time, Vec3 aimDir,
                                        Vec3 horizRight, float progress) {
        // The fan uses the full 3D aim, so it tilts with pitch; near-vertical aim crosses with the
        // horizontal right vector instead of world up to keep the side axis valid.
        Vec3 aim = aimDir.lengthSqr() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : aimDir.normalize();
        Vec3 side = aim.cross(Math.abs(aim.y) < 0.95 ? new Vec3(0.0, 1.0, 0.0) : horizRight).normalize();
        Vec3 camUp = side.cross(aim).normalize();
        // More than 16 blocks split into two rows by parity, the second row farther out and closer
        // to the player.
        int rows = count > 16 ? 2 : 1;
        int row = rows == 2 ? index % 2 : 0;
        int col = rows == 2 ? index / 2 : index;
        int colCount = rows == 2 ? (row == 0 ? (count + 1) / 2 : count / 2) : count;
        // u runs from -1 to 1 across a row, so blocks spread symmetrically; a single column sits
        // at the centre.
        double u = colCount <= 1 ? 0.0 : (col / (double) (colCount - 1)) * 2.0 - 1.0;
        double fanSpan = 2.4504422698000385;
        double theta = u * (fanSpan * 0.5);
        // The fan widens from 75% to full radius with progress, pulls back up to 0.45 along the
        // aim over the last 15%, and trembles after 70%.
        double r = (row == 0 ? 2.90 : 3.85) * (0.75 + 0.25 * Mth.clamp(progress, 0.0f, 1.0f));
        double pullBack = progress > 0.85f ? -0.45 * ((progress - 0.85f) / 0.15f) : 0.0;
        double tremor = progress > 0.70f ? Math.sin(time * 1.4 + index * 2.1) * 0.04 : 0.0;
        return side.scale(Math.sin(theta) * r + tremor)
                .add(camUp.scale(Math.cos(theta) * r * 0.78 + 0.35))
                .add(aim.scale(0.65 - row * 0.45 + pullBack));
    }
}
