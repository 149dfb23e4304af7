/*
 * Pure numeric rules behind the Blue, Red and Purple skills: timing constants, curves that turn a
 * charge age, held time or credited damage into a power fraction, and the geometry used to move
 * and hit-test projectiles. Nothing here holds state. Callers pass in ages, positions and a
 * BlueState and get the next value back, so the Blue state machine advances through repeated calls
 * to onRelease, atChargeLimit and expired.
 */
package net.synenor.skill;

import net.minecraft.world.phys.Vec3;

/** Pure rules for the Blue, Red and Purple skills. */
public final class BlueRedRules {
    public enum BlueState { CHARGING, READY, ANCHORED }
    public enum RedMeetsBlue { PURPLE, SMALL_PURPLE }
    public static final double BLUE_DISTANCE = 8.0, BLUE_RADIUS = 2.0, CORE_RADIUS = 3.0, BLUE_PULL = .12,
        BLUE_DAMP = .74, PURPLE_ASSIST = 2.0, BLUE_THROW = .5, BLUE_DRIFT = .86;
    public static final int CORE_PERIOD = 5, HIT_STOP_TICKS = 3, SMALL_DETONATE = 50, SMALL_END = 100,
        SHOT_MERGE = 18, SHOT_FORM = 50, SHOT_CARVE = 5, INPUT_GRACE = 6, PURPLE_BLINK = 4, PURPLE_SWIRL_END = 116,
        PURPLE_MERGE = 194, PURPLE_VOID_END = 202, PURPLE_DETONATE = 300, PURPLE_CINEMATIC = 412, PURPLE_TERRAIN_END = 498;
    public static final int PURPLE_CONTACT = 12, PURPLE_PLAY = 40,
        PURPLE_LIFT_END = 90, PURPLE_FACE = 112, PURPLE_STRIKES = 22;
    public static final int LIFT_MAX = 48;
    /** Rise (blocks) at liftAge t: ease-out roots, then a slow sway. */
    public static double liftRise(double t, long h) {
        // Peak height comes from the top bits of a multiplied hash, giving each hash a fixed peak
        // in [5, 11) blocks.
        final double top = 5 + 6 * ((h * -7046029254386353131L >>> 40) & 0xFFFF) / 65536.0;
        // Rise approaches the peak exponentially, reaching about 63% of it at t = 22, plus a
        // 0.2-block sine sway phased by the hash; negative t counts as 0 for the rise but not for
        // the sway.
        return top * (1 - Math.exp(-Math.max(0.0, t) / 22.0)) + 0.2 * Math.sin(t * .25 + h);
    }
    public static long liftHash(double x, double y, double z) {
        // Floors a weighted sum of the coordinates into a long, so the same position always yields
        // the same value.
        return (long) Math.floor(x * 31 + y * 13 + z * 17);
    }
    public static final double PURPLE_LIFT = 16.0;
    /** Eased ascent during the pre-impact lift. */
    public static double purpleRise(double age) {
        // Smoothstep over 116 ages from PURPLE_CONTACT: the offset is -16 at age 12, -8 at age 70
        // and 0 from age 128 on.
        double t = Math.max(0, Math.min(1, (age - PURPLE_CONTACT) / 116.0));
        return -PURPLE_LIFT * (1 - t * t * (3 - 2 * t));
    }
    public static final double RED_SPEED = 3.0, RED_HIT_RADIUS = 2.0;
    public static final int RED_MIN_CHARGE = 6;
    public static final double SHOT_AHEAD = 3.8, SHOT_RADIUS = 2.6, SHOT_SPEED = 2.0, SHOT_RANGE = 120.0;

    /** Charge power by age: none before the merge, full once formed. */
    public static double shotPower(int age) {
        // Linear ramp between merge and form: age 18 gives 0.4, age 34 gives 0.7, age 49 about
        // 0.98, and age 50 snaps to 1.
        return age < SHOT_MERGE ? 0 : age >= SHOT_FORM ? 1 : 0.4 + 0.6 * ((age - SHOT_MERGE) / 32.0);
    }
    /** One law for everything the charge grows: flight, damage, and terrain carve. */
    public static double shotRadius(double p) { p = Math.max(0.4, Math.min(1.0, p)); return SHOT_RADIUS * (0.52 + 0.48 * p); }
    /**
     * Power is clamped to [0.4, 1] here and in the neighbouring scalers, so shot radius spans
     * about 1.85 to 2.6 and range 87.6 to 120 blocks.
     */
    public static double shotRange(double p) { p = Math.max(0.4, Math.min(1.0, p)); return SHOT_RANGE * (0.55 + 0.45 * p); }
    public static int shotCarveRadius(double p) {
        p = Math.max(0.4, Math.min(1.0, p));
        // Full power carves round(5 × 1) = 5; power 0.4 carves round(3.35) = 3; the radius never
        // drops under 2.
        return Math.max(2, (int) Math.round(SHOT_CARVE * (0.45 + 0.55 * p)));
    }
    public static double shotDamageScale(double p) {
        p = Math.max(0.4, Math.min(1.0, p));
        // Quadratic in power, so weak shots fall off fast: 0.55 at full power, about 0.25 at 0.4.
        return 0.55 * (0.35 + 0.65 * p * p);
    }
    /** Small Purple power from credited damage or kills, each relative to its ready threshold. */
    public static double smallPower(double credited, double readyDamage, int kills, int readyKills) {
        // Whichever ratio is further along wins, and the max() guards keep a zero threshold from
        // dividing by zero. Example: 30 of 60 damage (0.5) and 1 of 4 kills (0.25) give 0.5, so
        // power 0.6; the result stays in [0.4, 0.8].
        double charged = Math.max(credited / Math.max(1.0e-6, readyDamage), kills / (double) Math.max(1, readyKills));
        return .4 + .4 * Math.max(0, Math.min(1, charged));
    }
    /** Damped step toward the target; returns the new position and velocity. */
    public static Vec3[] follow(Vec3 pos, Vec3 vel, Vec3 target) {
        // Velocity keeps 74% of itself and adds 12% of the remaining gap: from rest at 0 toward 10
        // the first step moves 1.2, the second 0.888 + 1.056 ≈ 1.94.
        var v = vel.scale(BLUE_DAMP).add(target.subtract(pos).scale(BLUE_PULL));
        return new Vec3[]{pos.add(v), v};
    }
    /** Red meeting a charging Blue gives Small Purple, otherwise full Purple. */
    public static RedMeetsBlue meet(BlueState blue) {
        return blue == BlueState.CHARGING ? RedMeetsBlue.SMALL_PURPLE : RedMeetsBlue.PURPLE;
    }
    /** Seeded strike schedule; offsets always lie between 7 and 30 blocks from the epicenter. */
    public static int strikeTick(int k) { return 200 + k * 4; }
    public static double[] strikeOffset(int k) {
        // The index goes through three multiply-and-xorshift rounds so each strike gets a fixed
        // but scattered value; using k + 1 keeps strike 0 from hashing zero.
        long z = (k + 1) * -7046029254386353131L;
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L; z ^= z >>> 31;
        // The low 16 bits pick the angle, with k × 2.4 radians added to spread successive strikes;
        // the next 16 bits pick the distance in [7, 30).
        double a = (z & 65535) / 65536.0 * Math.PI * 2 + k * 2.4, d = 7 + 23 * (((z >>> 16) & 65535) / 65536.0);
        return new double[] {Math.cos(a) * d, Math.sin(a) * d};
    }

    /** Red keeps a base power and reaches maximum at full charge. */
    public static double redPower(int held, int full) { return 0.2 + 0.8 * Math.min(1, held / (double) Math.max(1, full)); }
    /**
     * Returns the fraction along a→b where the segment first enters the sphere at c of radius r.
     * It solves |f + t·d|² = r² for the smaller root, returns 0 if a is already inside, and
     * returns -1 on a miss, on a zero-length segment outside the sphere, or when entry lies beyond
     * b.
     */
    public static double segmentSphere(Vec3 a, Vec3 b, Vec3 c, double r) {
        Vec3 d = b.subtract(a), f = a.subtract(c); double cc = f.lengthSqr() - r*r;
        if (cc <= 0) return 0.0;
        double qa = d.lengthSqr(), qb = 2*f.dot(d);
        if (qa == 0) return -1;
        double disc = qb*qb - 4*qa*cc;
        if (disc < 0) return -1;
        double t = (-qb - Math.sqrt(disc)) / (2*qa);
        // With a outside the sphere both roots share a sign, so a negative root means the sphere
        // lies behind a.
        return t < 0 || t > 1 ? -1 : t;
    }
    /** Straight-line flight position at the given age. */
    public static Vec3 redAt(Vec3 origin, Vec3 dir, double speed, double age) { return origin.add(dir.scale(speed * age)); }
    public static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 d = b.subtract(a); double len = d.lengthSqr();
        // The projection is clamped to the segment, so points past either end measure to the
        // nearer endpoint; a zero-length segment measures to a.
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, p.subtract(a).dot(d) / len));
        return p.distanceTo(a.add(d.scale(t)));
    }
    private BlueRedRules() {}
    /** Releasing while charging cancels Blue; otherwise it anchors. */
    public static BlueState onRelease(BlueState s) { return s == BlueState.CHARGING ? null : BlueState.ANCHORED; }
    public static BlueState atChargeLimit(BlueState s, int age, int chargeTicks) {
        // Only READY anchors here, once age reaches chargeTicks; other states pass through
        // unchanged.
        return s == BlueState.READY && age >= chargeTicks ? BlueState.ANCHORED : s;
    }
    public static boolean expired(BlueState s, int age, int anchoredAge, int chargeTicks, int anchorTicks) {
        // READY never expires by time; CHARGING expires on its own age, while ANCHORED counts a
        // separate anchored age.
        return switch (s) { case CHARGING -> age >= chargeTicks; case READY -> false; case ANCHORED -> anchoredAge >= anchorTicks; };
    }
    /**
     * The credit is the health drop clamped to [0, before]: healing counts as 0, and a fall from
     * 10 to -3 credits only 10.
     */
    public static float credit(float before, float after) { return Math.max(0f, Math.min(before, before - after)); }
}
