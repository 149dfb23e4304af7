/*
 * Computes where the gate and its sky circles stand, and how far the gate has descended, opened,
 * shaken or risen at any tick, from a cast's anchor, yaw and seed, and holds no state of its own.
 * Build-phase ticks feed the descent and opening curves. Ticks counted from the start of END feed
 * closingOpen, gateRise and endSlit. Every position is built from dir(yaw, ...), so forward is
 * dir(yaw, 0) and lateral is its perpendicular. Circle placement comes from the fixed LAYOUT table
 * plus a per-index stream from rng, so the same seed always gives the same circles and firing
 * pattern.
 */
package net.synenor.skill;

import java.util.SplittableRandom;
import java.util.function.IntPredicate;

import net.minecraft.world.phys.Vec3;

/** Pure gate timing and geometry. */
public final class SilentGateSequence {
    public static final int BUILD_TICKS = 480;     // 24 seconds
    public static final int ACTIVATE_TICKS = 12;
    public static final int ENDING_TICKS = 238;
    public static final int RETURN_TICKS = 15;

    /**
     * Build-phase tick marks; STUCK_END works out to 365, so the opening spans 340 to 412 and its
     * first 25 ticks are the stuck crack.
     */
    public static final int CIRCLE_START = 70;
    public static final int CIRCLE_FULL = 142;
    public static final int SLIT_START = 142;
    public static final int BEAT_GATE = 158;
    public static final int DESCENT_START = 158;
    public static final int DESCENT_END = 220;
    public static final int SETTLE_END = 230;
    public static final int SHOCK = 236;
    public static final int OPEN_START = 340;
    public static final int STUCK_END = OPEN_START + 25;
    public static final int OPEN_FAST_END = 395;
    public static final int OPEN_END = 412;
    public static final int BLOOM_START = 420;
    public static final int BLOOM_END = 470;

    /**
     * Ending-phase marks counted from the start of END: the gate closes over ticks 0 to 70,
     * retracts from 55 to 120, rises from 110 to 200 and unwrites from 178.
     */
    public static final int END_CLOSE = 70;
    public static final int END_RETRACT_FROM = END_CLOSE - 15;
    public static final int END_RETRACT_TO = END_CLOSE + 50;
    public static final int END_RISE_FROM = END_CLOSE + 40;
    public static final int END_RISE_TO = END_CLOSE + 130;
    public static final int END_UNWRITE_FROM = END_CLOSE + 108;

    public static final double SCALE = 4;
    public static final int GATE_HEIGHT = (int) (SCALE * 16); // 64 blocks
    public static final int GATE_WIDTH = (int) (SCALE * 9);   // 36 blocks
    public static final int GATE_INNER_WIDTH = 22;
    public static final int GATE_INNER_HEIGHT = 44;
    public static final int GATE_DROP = 92;
    public static final int CIRCLE_RADIUS = 168;
    public static final int GROUND_RING = 8;
    public static final double GATE_AHEAD = 256;
    public static final double GATE_BASE = 170;

    public static final int CIRCLE_ALTITUDE = 70 + 420;
    public static final int MAX_TASKS_PER_WORLD = 4;


    /**
     * Index multiplier XORed into the seed by rng; i * GOLDEN is computed in long arithmetic, so
     * it wraps as a long.
     */
    private static final long GOLDEN = 0x9e3779b97f4a7c15L;

    public static final double FIELD_SIDE = 250;   // half-width
    public static final double FIELD_BACK = 210;
    public static final double FIELD_AHEAD = 370;

    public enum Phase {
        BUILD,
        WAIT,
        BARRAGE,
        END
    }

    private SilentGateSequence() {
    }

    // Clamped smoothstep.
    private static double smooth(double x) {
        // Out-of-range inputs clamp to the end values, so callers can pass raw tick ratios; x =
        // 0.5 gives 0.25 * 2 = 0.5.
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    // Each effect reproducibly rolls its own stream from the cast seed
    private static SplittableRandom rng(long seed, int i) {
        // A fresh generator per call replays the same numbers for the same seed and index, so
        // skyCircle's jitter and fires' period agree on every tick.
        return new SplittableRandom(seed ^ (i * GOLDEN));
    }

    // Horizontal unit vector for the yaw plus an extra angle.
    private static double[] dir(float yaw, double extra) {
        // Yaw 0 gives (0, 1), along +z, and yaw 90 gives (-1, 0).
        double r = Math.toRadians(yaw) + extra;
        return new double[]{-Math.sin(r), Math.cos(r)};
    }

    public static Vec3 doorCenter(Vec3 anchor, float yaw) {
        // With descent 0 the foot sits GATE_BASE above the anchor, so adding 148 gives the same
        // point as gateCenter.
        return gateFoot(anchor, yaw, 0.0).add(0, 148.0, 0);
    }

    /**
     * Tier heights of 105 to 225 above the anchor; this array must stay declared before LAYOUT,
     * because layout() reads it during class initialisation and would find it null otherwise.
     */
    public static final double[] TIER_HEIGHTS = {70 + 35, 70 + 65, 70 + 95, 70 + 125, 70 + 155};

    public static final int MAX_CIRCLES = 256;

    // Fixed low-discrepancy layout of {along, lateral, tier} per circle.
    private static final double[][] LAYOUT = layout();

    public static final int FORM_TICKS = 18;
    public static final int SEED_TICKS = 10;
    public static final int LURCHES = 7;
    public static final int HEAVY_CHARGE = 16;
    public static final int HEAVY_DAMAGE_MULT = 6;
    public static final int BEAM_TICKS = 16;
    public static final int KILL_TICK = 136;
    public static final double MAX_DETOUR = 25.0;

    private static double[][] layout() {
        // Runs once at class load and fills all MAX_CIRCLES slots; g keeps counting through
        // rejected points, so the table depends only on these constants.
        double[][] out = new double[MAX_CIRCLES][];

        int n = 0;
        int g = 0;
        while (n < MAX_CIRCLES) {
            // For g = 0 both fractions are 0.5, giving lateral 0 and along 80, which clearOfGate
            // rejects because the wedge there needs |lateral| of at least 19.6.
            double fx = frac(0.5 + 0.7548776662466927 * g);
            double fy = frac(0.5 + 0.5698402909980532 * g);
            g++;
            // fx maps to lateral in [-250, 250) and fy to along in [-210, 370).
            double lateral = (fx * 2 - 1) * FIELD_SIDE;
            double along = -FIELD_BACK + (FIELD_BACK + FIELD_AHEAD) * fy;

            if (!clearOfGate(along, lateral))
                continue;

            // Put the circle on the tier where its nearest neighbour is farthest away.
            int tier = 0;
            double best = -1;
            for (int t = 0; t < TIER_HEIGHTS.length; t++) {
                // A tier with no circles keeps Double.MAX_VALUE, and the strict comparison keeps
                // the lowest such tier, so the first five circles fill tiers 0 to 4 in order and
                // later ties also go to the lower tier.
                double near = Double.MAX_VALUE;
                for (int i = 0; i < n; i++)
                    if (out[i][2] == t)
                        near = Math.min(near, Math.hypot(out[i][0] - along, out[i][1] - lateral));
                if (near > best) {
                    best = near;
                    tier = t;
                }
            }
            out[n++] = new double[]{along, lateral, tier};
        }
        return out;
    }

    public static int tier(int index) {
        // floorMod wraps any index, so -1 reads entry 255 and 256 reads entry 0.
        return (int) LAYOUT[Math.floorMod(index, MAX_CIRCLES)][2];
    }

    private static double frac(double x) {
        return x - Math.floor(x);
    }

    // Keeps circles out of the gate's footprint and the wedge between the caster and the gate.
    public static boolean clearOfGate(double along, double lateral) {
        // Rejects a box around the gate: along within 34 of 256 and |lateral| under 96.
        if (Math.abs(along - GATE_AHEAD) < 34.0 && Math.abs(lateral) < GATE_HEIGHT + 32)
            return false;
        // Between along 40 and GATE_AHEAD the clear wedge widens with distance; at along 100 a
        // circle needs |lateral| of at least 22.
        return along <= 40 || along >= GATE_AHEAD || Math.abs(lateral) >= 10 + 0.12 * along;
    }

    public static Vec3 skyCircle(Vec3 anchor, float yaw, long seed, int index, int count) {
        double[] d = dir(yaw, 0);
        double[] p = LAYOUT[Math.floorMod(index, MAX_CIRCLES)];
        // Adds the tier height plus a jitter in [-4, 4) from the index's own stream.
        double y = anchor.y + TIER_HEIGHTS[(int) p[2]]
                + 8 * rng(seed, index).nextDouble() - 4;
        // The forward offset uses (d0, d1) and the lateral offset uses the perpendicular (d1,
        // -d0).
        return new Vec3(anchor.x + d[0] * p[0] + d[1] * p[1],
                y, anchor.z + d[1] * p[0] - d[0] * p[1]);
    }

    // Circles farther from the gate appear later.
    public static double circleBorn(int index) {
        double[] p = LAYOUT[Math.floorMod(index, MAX_CIRCLES)];
        // The distance to the gate is divided by the gate-to-back-corner distance, about 528.8,
        // and capped at 1, so results run from 430 at the gate to 452.
        return 430 + 22 * Math.min(1, Math.hypot(p[0] - GATE_AHEAD, p[1])
                / Math.hypot(GATE_AHEAD + FIELD_BACK, FIELD_SIDE));
    }

    // Half ring around the anchor, spanning from one side to the other.
    public static Vec3 groundCircle(Vec3 anchor, float yaw, int index) {
        // Index 0 lies 90 degrees from forward and index 7 lies at 270, six blocks out and three
        // up, passing behind the facing direction between indices 3 and 4.
        double[] d = dir(yaw, Math.toRadians(90.0 + 180.0 * index / 7.0));
        return new Vec3(anchor.x + 6.0 * d[0],
                anchor.y + 3, anchor.z + 6.0 * d[1]);
    }

    public static boolean groundCircleGold(int index) {
        return index % 2 == 0;
    }

    public static Vec3 gateCenter(Vec3 anchor, float yaw) {
        double[] d = dir(yaw, 0);
        // Places the centre 256 blocks forward and 318 above the anchor.
        return new Vec3(anchor.x + GATE_AHEAD * d[0],
                anchor.y + GATE_BASE + 148.0,
                anchor.z + GATE_AHEAD * d[1]);
    }

    public static double circleAltitude(double anchorY) {
        return CIRCLE_ALTITUDE;
    }

    // descent 1 is fully raised, 0 is grounded.
    public static Vec3 gateFoot(Vec3 anchor, float yaw, double descent) {
        Vec3 c = gateCenter(anchor, yaw);
        // Only the height follows descent: 1 puts the foot 538 above the anchor, 0 puts it at 170,
        // and the -0.06 overshoot dips it to about 148.
        return new Vec3(c.x, anchor.y + GATE_BASE + 368.0 * descent, c.z);
    }

    // Lowers the gate from raised to grounded, with a small overshoot while settling.
    public static double gateDescent(double t) {
        // BEAT_GATE equals DESCENT_START, so the ratio runs 0 to 1 over ticks 158 to 220; t = 189
        // gives 0.5.
        if (t <= BEAT_GATE)
            return 1;
        if (t < DESCENT_END)
            return 1 - smooth((t - BEAT_GATE) / (DESCENT_END - DESCENT_START));
        // Both pieces meet at 0 at tick 220; the sine dips to -0.06, below grounded, at 225 and
        // returns to 0 at 230.
        if (t < SETTLE_END)
            return -0.06 * Math.sin(Math.PI * (t - DESCENT_END) / (SETTLE_END - DESCENT_END));
        return 0;
    }

    // Sharp local cusps supply the beat without changing the cast length.
    public static double descentStrain(double t) {
        if (t <= BEAT_GATE || t >= DESCENT_END)
            return 0;
        // beat is the fraction of 7k, so the descent splits into seven segments; each starts with
        // the factor at 1 and decays toward about 0.36.
        double k = (t - BEAT_GATE) / (DESCENT_END - DESCENT_START);
        double beat = (k * 7) % 1;
        // sin(pi k) fades the cusps in and out; t = 189 gives k = 0.5, beat = 0.5 and 0.35 + 0.65
        // * e^-2, about 0.44.
        return Math.sin(Math.PI * k) * (0.35 + 0.65 * Math.exp(-4 * beat));
    }

    // Opening fraction: a stuck crack, an accelerating pull, then easing to fully open.
    public static double gateOpen(double t) {
        if (t <= OPEN_START)
            return 0;
        if (t < STUCK_END)
            return 0.02 * smooth((t - OPEN_START) / (STUCK_END - OPEN_START));
        if (t >= OPEN_END)
            return 1;
        double l1 = OPEN_FAST_END - STUCK_END;
        double l2 = OPEN_END - OPEN_FAST_END;
        // v1 is the per-tick speed at OPEN_FAST_END, chosen so the quadratic area l1 * v1 / 2 plus
        // the cubic area l2 * v1 / 3 equals the remaining 0.98; with l1 = 30 and l2 = 17, v1 is
        // about 0.0474.
        double v1 = 0.98 / (l1 / 2.0 + l2 / 3.0);
        if (t < OPEN_FAST_END) {
            double a = (t - STUCK_END) / l1;
            // Accelerates from rest to speed v1, reaching about 0.731 at tick 395.
            return 0.02 + v1 * l1 / 2.0 * a * a;
        }
        double u = (t - OPEN_FAST_END) / l2;
        // Starts at the same speed v1 and slows to 0 at OPEN_END, landing exactly on 1.
        return 0.02 + v1 * l1 / 2.0 + v1 * l2 * (1 - Math.pow(1 - u, 3)) / 3.0;
    }

    public static double gateShake(double t) {
        if (t <= OPEN_START || t >= OPEN_END)
            return 0;
        // Ramps to 0.25 within three ticks of the crack, drops to 0.12 when the pull starts,
        // climbs to 0.22 by 395 and fades to 0 at 412.
        if (t < STUCK_END)
            return 0.25 * smooth((t - OPEN_START) / 3.0);
        if (t < OPEN_FAST_END)
            return 0.12 + 0.1 * smooth((t - STUCK_END) / (OPEN_FAST_END - STUCK_END));
        return 0.22 * (1 - smooth((t - OPEN_FAST_END) / (OPEN_END - OPEN_FAST_END)));
    }

    // Plays the opening backwards over END_CLOSE ticks.
    public static double closingOpen(double e) {
        // e is clamped to [0, 70]: e = 0 reads tick 412 (open), e = 70 reads 340 (closed), e = 35
        // reads 376, about 0.116 open.
        return gateOpen(OPEN_END - Math.max(0, Math.min(1, e / END_CLOSE)) * (OPEN_END - OPEN_START));
    }

    public static double endSlit(double e) {
        // The first factor fades in between e = 92 and 108; the second fades out as gateRise
        // climbs from 1 to 1.18.
        return smooth((e - END_RISE_FROM + 18.0) / 16.0)
                * (1 - smooth((gateRise(e) - 1.0) / 0.18));
    }

    public static double gateRise(double e) {
        // Runs from 0 at e = 110 to 1.2 at e = 200; the overshoot past 1 is what lets endSlit fade
        // out.
        return 1.2 * smooth((e - END_RISE_FROM) / (END_RISE_TO - END_RISE_FROM));
    }

    // Barrage shots are jittered, not synchronized across the whole ring.
    public static boolean fires(int circle, int barrageAge, int barrageTicks, long seed) {
        if (barrageAge < 0 || barrageAge >= barrageTicks)
            return false;
        SplittableRandom r = rng(seed, circle);
        // Each circle gets its own period of 26 to 37 and a phase offset; p = 30 with offset 5
        // fires at ages 25, 55, 85 and so on.
        int p = 26 + r.nextInt(12);
        int offset = r.nextInt(p);
        return (barrageAge + offset) % p == 0;
    }

    // Rescales a tick of the 200-tick reference barrage to the actual barrage length.
    public static int shotTick(int baseTick, int barrageTicks) {
        // Scales the offset from ACTIVATE_TICKS and rounds it: KILL_TICK 136 with a 100-tick
        // barrage gives 12 + 62 = 74, and 200 ticks leaves it unchanged.
        return ACTIVATE_TICKS + Math.round((baseTick - ACTIVATE_TICKS) * barrageTicks / 200.0F);
    }

    public static int killBarrageAge(int barrageTicks) {
        return shotTick(KILL_TICK, barrageTicks) - ACTIVATE_TICKS;
    }

    public static boolean withheld(int barrageAge, int killAge) {
        // Inclusive, so the kill age itself is still withheld.
        return barrageAge <= killAge;
    }

    // Degrees from straight down.
    public static double lean(Vec3 from, Vec3 hit) {
        // The drop is clamped to 1e-6, so a hit level with or above from reads as nearly 90
        // degrees; equal horizontal and vertical distances give 45.
        return Math.toDegrees(Math.atan2(Math.hypot(from.x - hit.x, from.z - hit.z),
                Math.max(1e-6, from.y - hit.y)));
    }

    // A free circle is used only if it is at most MAX_DETOUR farther than the nearest circle overall.
    public static int beamCircle(Vec3 anchor, float yaw, long seed, int count,
                                 Vec3 target, IntPredicate free) {
        // Both searches count only circles strictly above the target, so if a free one is found,
        // the unrestricted search finds one too.
        int c = nearestCircle(anchor, yaw, seed, count, target, free);
        int nearest = nearestCircle(anchor, yaw, seed, count, target, i -> true);
        if (c < 0 || c == nearest)
            return c;
        Vec3 a = skyCircle(anchor, yaw, seed, c, count);
        Vec3 b = skyCircle(anchor, yaw, seed, nearest, count);
        double da = Math.hypot(a.x - target.x, a.z - target.z);
        double db = Math.hypot(b.x - target.x, b.z - target.z);
        // Compares horizontal distances: nearest at 12 and free at 40 gives 40 > 37, so -1.
        return da > db + MAX_DETOUR ? -1 : c;
    }

    // Horizontally nearest allowed circle above the target, or -1.
    public static int nearestCircle(Vec3 anchor, float yaw, long seed, int count,
                                    Vec3 target, IntPredicate free) {
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            if (!free.test(i))
                continue;
            Vec3 p = skyCircle(anchor, yaw, seed, i, count);
            double d = Math.hypot(p.x - target.x, p.z - target.z);
            // The strict comparison keeps the lowest index on a tie.
            if (p.y > target.y && d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    public static int endTick(int barrageTicks) {
        // A 200-tick barrage gives 12 + 200 + 238 = 450.
        return ACTIVATE_TICKS + barrageTicks + ENDING_TICKS;
    }
}
