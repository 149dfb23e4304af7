/*
 * Simulates and draws the glowing mana around a caster: eight verlet-style strands per cast,
 * rooted at the wand tip, the right hand and the pommel, plus procedural motes, streamers, a wand
 * streak and shed dust. tick runs once per client tick for every frame, stepping each caster's
 * Sim, keyed by caster id, and dropping Sims whose caster is no longer in the frame list. emit
 * runs per render frame: it blends the Sim's last two steps by a partial factor and pushes quads
 * into a GateDraw.Ctx. Everything except the strands is a closed-form function of age and
 * per-index hashes, so it needs no stored state.
 */
package net.synenor.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The mana around the wand and the caster: simulated strands rooted at the
 * wand and hand, a drifting flow of motes, streamers behind the caster and a
 * trail of dust shed by the wand. The strands are stepped once per client
 * tick; rendering only interpolates between the last two steps.
 */
final class GateMana {
    private GateMana() {}

    /**
     * Strand points live in flat arrays, with point i of strand k at index k * POINTS + i.
     */
    static final int STRANDS = 8, POINTS = 24, GLINTS = 24;
    static final int FLOW = 2100, BANDS = 26, TRAIL = 44, SHED = 900;
    static final int QUAD_BUDGET = 4200;
    /**
     * AVOID is the horizontal radius of the soft push around the caster's feet; CYL_R and CYL_H
     * bound the hard cylinder that keepOut enforces.
     */
    static final double AVOID = 0.8, CYL_R = 0.45, CYL_H = 1.9;
    static final double WIDTH = 0.15;

    private static final double DAMP = 0.78, FOLLOW = 0.14, CURL = 0.003;
    private static final double WIND = 0.08, UNDULATE = 0.004, MAX_STRETCH = 1.7;
    /**
     * SAMPLES is the number of points after subdividing each of the POINTS - 1 spans SUB times: 23
     * * 2 + 1 = 47.
     */
    private static final int SUB = 2, SAMPLES = (POINTS - 1) * SUB + 1;
    /**
     * Strands 0 to 3 root at the wand tip, 4 and 5 at the right hand, and 6 and 7 at the pommel.
     */
    static final int ROOT_TIP_END = 4, ROOT_HAND_END = 6;

    /** One cast's simulated field, relaxing toward this frame's anchors. */
    static final class Sim {
        /**
         * Identifies the cast; tick replaces the Sim whenever a frame reports a different start
         * for the same caster.
         */
        final long startedAt;
        /**
         * cur and last hold the two most recent steps, so velocity is their difference and
         * rendering can lerp between them.
         */
        final Vec3[] cur = new Vec3[STRANDS * POINTS];
        final Vec3[] last = new Vec3[STRANDS * POINTS];
        Vec3 feet, lastFeet;
        double yaw, lastYaw, age, lastAge;
        /**
         * Stays false until step has seeded the strands and run the settling passes.
         */
        boolean ready;

        Sim(long startedAt) {
            this.startedAt = startedAt;
        }

        /**
         * Fraction of the way from lastAge to age that frameAge lies, clamped to 0..1; for example
         * lastAge 9, age 10 and frameAge 9.5 give 0.5. It returns 1 when no time has passed, which
         * avoids dividing by zero.
         */
        double partial(double frameAge) {
            return age <= lastAge ? 1.0 : Math.max(0.0, Math.min(1.0, (frameAge - lastAge) / (age - lastAge)));
        }

        Vec3 feet(double p) {
            return lastFeet == null ? feet : lastFeet.lerp(feet, p);
        }

        double yaw(double p) {
            // Wraps the difference first, so turning from 170 to -170 degrees goes 20 degrees
            // through 180 instead of 340 degrees back.
            return lastYaw + Mth.wrapDegrees(yaw - lastYaw) * p;
        }
    }

    private static final Map<Integer, Sim> SIMS = new HashMap<>();

    static Sim sim(int casterId) {
        return SIMS.get(casterId);
    }

    /** Drop the simulations of spells that are gone. */
    static void forget(Set<Integer> keep) {
        // Removes in place every caster id not in keep.
        SIMS.keySet().retainAll(keep);
    }

    // ---- the world tick -------------------------------------------------------

    static void tick(List<SilentGateRenderer.Frame> frames, ClientLevel level) {
        Set<Integer> keep = new HashSet<>();
        for (SilentGateRenderer.Frame f : frames) {
            keep.add(f.casterId());
            Sim s = SIMS.get(f.casterId());
            if (s == null || s.startedAt != f.startedAt())
                SIMS.put(f.casterId(), s = new Sim(f.startedAt()));
            Vec3 feet = f.anchor();
            double yaw = f.yaw();
            // When the caster entity is loaded, its live position and body yaw override the
            // frame's anchor and yaw.
            if (level != null && level.getEntity(f.casterId()) instanceof LivingEntity e) {
                feet = e.position();
                yaw = e.yBodyRot;
            }
            step(s, f, feet, yaw);
        }
        forget(keep);
    }

    static void step(Sim s, SilentGateRenderer.Frame f, Vec3 feet, double yawDeg) {
        // On the first step, the previous pose equals the current one, so interpolation has
        // nothing to jump across.
        s.lastFeet = s.feet != null ? s.feet : feet;
        s.lastYaw = s.feet != null ? s.yaw : yawDeg;
        s.feet = feet;
        s.yaw = yawDeg;
        // Before seeding, lastAge is set one tick back so partial has a non-zero span to divide.
        s.lastAge = s.ready ? s.age : f.age() - 1;
        s.age = f.age();
        Vec3[] roots = roots(f.age(), f.commandAge(), GatePose.endStart(f), feet, yawDeg);
        if (!s.ready) {
            for (int k = 0; k < STRANDS; k++) {
                for (int i = 0; i < POINTS; i++) {
                    // Seeds each strand as a straight line in a per-strand hashed direction,
                    // biased slightly upward, with points seg(k) apart.
                    Vec3 d = new Vec3(hash(k, 1) - .5, hash(k, 2) * .6 - .1, hash(k, 3) - .5).normalize();
                    s.cur[k * POINTS + i] = s.last[k * POINTS + i] = roots[k].add(d.scale(seg(k) * i));
                }
            }
            s.ready = true;
            // Forty extra advance passes let the straight seed relax into shape before the first
            // visible step.
            for (int i = 0; i < 40; i++)
                advance(s, roots, feet, yawDeg, f.age(), GatePose.manaGain(f));             // settle at startup
        }
        advance(s, roots, feet, yawDeg, f.age(), GatePose.manaGain(f));
    }

    static Vec3[] roots(double age, double command, double endStart, Vec3 feet, double yawDeg) {
        GatePose.Wand wand = GatePose.wand(age, command, endStart, feet, yawDeg);
        GatePose.Hand hand = GatePose.rightHand(GatePose.joints(age, command, endStart), feet, yawDeg);
        Vec3[] r = new Vec3[STRANDS];
        for (int k = 0; k < STRANDS; k++)
            r[k] = k < ROOT_TIP_END ? wand.tip() : k < ROOT_HAND_END ? hand.pos() : wand.pommel();
        return r;
    }

    static double hash(int k, int salt) {
        // Returns the fractional part of a scaled sine, a repeatable pseudo-random value in [0, 1)
        // for each (k, salt) pair.
        double h = Math.sin(k * 127.1 + salt * 311.7) * 43758.5453;
        return h - Math.floor(h);
    }

    static double seg(int k) {
        // Rest length between neighbouring points of strand k, in [0.16, 0.23).
        return 0.16 + 0.07 * hash(k, 9);
    }

    /** A slow velocity field for the flow to ride. */
    static Vec3 curl(Vec3 p, double t) {
        // Each component's phase drifts slowly with t and carries a fixed offset, so the field
        // changes smoothly over space and time.
        double ax = 1.1 * p.y + 0.7 * p.z + 0.031 * t;
        double ay = 1.3 * p.z + 0.9 * p.x + 0.026 * t + 1.7;
        double az = 0.9 * p.x + 1.2 * p.y + 0.029 * t + 3.1;
        return new Vec3(1.2 * Math.cos(az) - 1.3 * Math.cos(ay), 0.7 * Math.cos(ax) - 0.9 * Math.cos(az), 0.9 * Math.cos(ay) - 1.1 * Math.cos(ax));
    }

    private static void advance(Sim s, Vec3[] roots, Vec3 feet, double yawDeg, double time, double gain) {
        // gain 0 runs the motion forces at half strength, and gain 1 runs them at full strength.
        double flow = 0.5 + 0.5 * gain;
        Vec3 fwd = Vec3.directionFromRotation(0.0F, (float) yawDeg);
        Vec3 side = fwd.cross(new Vec3(0, 1, 0));
        for (int k = 0; k < STRANDS; k++) {
            int b = k * POINTS;
            // The root is forced onto its anchor each step; its last value is kept so the root's
            // own velocity stays consistent.
            s.last[b] = s.cur[b];
            s.cur[b] = roots[k];
            Vec3[] next = new Vec3[POINTS];
            next[0] = roots[k];
            // Each strand gets a wind direction blowing backward from the caster's facing, fanned
            // sideways by (k - 3.5) * 0.09 (-0.315 for strand 0, +0.315 for strand 7) and lifted
            // by 0.1 to 0.22.
            Vec3 wind = fwd.scale(-1.0).add(side.scale((k - 3.5) * .09)).add(0, .1 + .12 * hash(k, 4), 0).normalize();
            for (int i = 1; i < POINTS; i++) {
                Vec3 p = s.cur[b + i];
                // Velocity is the verlet difference of the last two steps, damped so the strands
                // settle instead of ringing.
                Vec3 v = p.subtract(s.last[b + i]).scale(DAMP);
                double w = (double) i / (POINTS - 1);
                // Weight for the free forces: 0.35 at the root rising to 1.0 at the tip, so the
                // ends move most.
                double free = 0.35 + 0.65 * w;
                Vec3 gap = p.subtract(next[i - 1]);
                double len = gap.length();
                // Target point: seg(k) away from the already moved predecessor along the current
                // direction. Because next[i - 1] is updated first, the constraint propagates root
                // to tip in one pass.
                Vec3 want = len < 1e-6 ? p : next[i - 1].add(gap.scale(seg(k) / len));
                v = v.add(want.subtract(p).scale(FOLLOW));
                v = v.add(wind.scale(WIND * free * flow));
                double wave = Math.sin(time * .09 - i * .45 + k * 1.9);
                v = v.add(side.scale(wave * UNDULATE * w * flow)).add(0, Math.cos(time * .07 - i * .38 + k) * UNDULATE * .7 * w * flow, 0);
                Vec3 off = p.subtract(feet);
                double r = Math.hypot(off.x, off.z), dy = off.y;
                // A soft push applies only inside AVOID horizontally and within the body's height
                // band. For example, r = 0.4 gives a push of 0.02 outward plus 0.01 sideways, and
                // strand parity decides the sideways direction, so even and odd strands swirl
                // opposite ways.
                if (r > 1e-4 && r < AVOID && dy > -.2 && dy < CYL_H + .2) {
                    double push = (AVOID - r) * .05;
                    double ox = off.x / r, oz = off.z / r;
                    double d = k % 2 == 0 ? 1 : -1;
                    v = v.add(ox * push - oz * d * push * .5, 0, oz * push + ox * d * push * .5);
                }
                v = v.add(curl(p.scale(0.6).add(k * 3.1, 0, 0), time).scale(CURL * free * flow));
                Vec3 q = p.add(v);
                Vec3 g2 = q.subtract(next[i - 1]);
                double l2 = g2.length(), cap = seg(k) * MAX_STRETCH;
                // Caps each span at 1.7 times its rest length, so a fast-moving root drags the
                // strand along instead of stretching it.
                if (l2 > cap)
                    q = next[i - 1].add(g2.scale(cap / l2));
                // Moves the point out of the body cylinder last, after all forces have been
                // applied.
                next[i] = keepOut(q, feet);
            }
            // Committing only after all points are computed keeps cur and last consistent for the
            // whole strand.
            for (int i = 1; i < POINTS; i++) {
                s.last[b + i] = s.cur[b + i];
                s.cur[b + i] = next[i];
            }
        }
    }

    static Vec3 keepOut(Vec3 p, Vec3 feet) {
        double dy = p.y - feet.y;
        // Points above or below the cylinder's band, with 0.1 of slack, are left where they are.
        if (dy < -.1 || dy > CYL_H + .1)
            return p;
        double dx = p.x - feet.x, dz = p.z - feet.z;
        double r = Math.hypot(dx, dz);
        if (r >= CYL_R)
            return p;
        // A point exactly on the axis has no outward direction, so it is pushed along +x.
        if (r < 1e-6) {
            dx = 1;
            dz = 0;
            r = 1;
        }
        // Rescales the horizontal offset to radius 0.4501, just outside CYL_R so the result passes
        // the r >= CYL_R test next time; r = 0.3 gives a factor of 1.5003.
        double k = 0.4501 / r;
        return new Vec3(feet.x + dx * k, p.y, feet.z + dz * k);
    }

    // ---- colour ---------------------------------------------------------------

    private static final int COLOR_LOW = 0x7FE8FF, COLOR_MID = 0x5CFFC8, COLOR_HIGH = 0xFFFFFF;
    private static final int DUST_GREEN = 0x8CFFD0, DUST_TEAL = 0x9FE8FF;

    static int mix(int from, int to, double t) {
        // Blends each 8-bit channel linearly with t clamped to 0..1; mixing 0x000000 with 0xFFFFFF
        // at 0.5 gives round(127.5) = 128 per channel, or 0x808080.
        t = Math.max(0, Math.min(1, t));
        int red = (int) Math.round(((from >> 16) & 0xFF) * (1 - t) + ((to >> 16) & 0xFF) * t);
        int green = (int) Math.round(((from >> 8) & 0xFF) * (1 - t) + ((to >> 8) & 0xFF) * t);
        int blue = (int) Math.round((from & 0xFF) * (1 - t) + (to & 0xFF) * t);
        return (red << 16) | (green << 8) | blue;
    }

    static int color(double u) {
        // Two-stop ramp: u from 0 to 0.6 blends COLOR_LOW into COLOR_MID, and 0.6 to 1 blends
        // COLOR_MID into COLOR_HIGH; u = 0.3 sits halfway along the first stop.
        return u < 0.6 ? mix(COLOR_LOW, COLOR_MID, u / 0.6) : mix(COLOR_MID, COLOR_HIGH, (u - 0.6) / 0.4);
    }

    private static Vec3 catmull(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
        // Uniform Catmull-Rom between b and c, using a and d as neighbours; t = 0 returns b and t
        // = 1 returns c.
        double t2 = t * t, t3 = t2 * t;
        return b.scale(2).add(c.subtract(a).scale(t))
                .add(a.scale(2).subtract(b.scale(5)).add(c.scale(4)).subtract(d).scale(t2))
                .add(a.scale(-1).add(b.scale(3)).subtract(c.scale(3)).add(d).scale(t3)).scale(0.5);
    }

    /** The interpolated points of one strand, its first point pinned to the root. */
    static Vec3[] strand(Sim s, int k, double p, Vec3 root) {
        Vec3[] out = new Vec3[POINTS];
        for (int i = 0; i < POINTS; i++)
            out[i] = s.last[k * POINTS + i].lerp(s.cur[k * POINTS + i], p);
        // The root is replaced by the caller's anchor so it matches this frame's pose exactly
        // instead of a lerped tick value.
        out[0] = root;
        return out;
    }

    // ---- the glow -------------------------------------------------------------

    static int emit(GateDraw.Ctx c, Sim s, SilentGateRenderer.Frame f) {
        // Draws nothing until the Sim is seeded, while the context is faded out, or when mana gain
        // is zero; it returns the number of quads added.
        if (!s.ready || c.fade <= 0)
            return 0;
        double gain = GatePose.manaGain(f);
        if (gain <= 0)
            return 0;
        double p = s.partial(f.age());
        double time = f.age();
        Vec3 feet = s.feet(p);
        double yawDeg = s.yaw(p);
        Vec3[] roots = roots(f.age(), f.commandAge(), GatePose.endStart(f), feet, yawDeg);
        int before = c.quads;
        // The context's near range is overridden while drawing and restored in finally, even if
        // drawing throws.
        double nMin = c.nearMin, nMax = c.nearMax;
        c.nearMin = AVOID;
        c.nearMax = 4.0;
        try {
            for (int k = 0; k < STRANDS && GateDraw.room(c); k++) {
                Vec3[] pts = strand(s, k, p, roots[k]);
                Vec3[] cen = new Vec3[SAMPLES];
                for (int i = 0; i < POINTS - 1; i++)
                    for (int t = 0; t < SUB; t++)
                        cen[i * SUB + t] = catmull(pts[Math.max(0, i - 1)], pts[i], pts[i + 1],
                                pts[Math.min(POINTS - 1, i + 2)], t / (double) SUB);
                cen[SAMPLES - 1] = pts[POINTS - 1];
                ribbon(c, cen, k, WIDTH, gain, time);
                glints(c, cen, k, WIDTH, gain, time);
            }
            if (c.glow()) {
                // Fewer motes once a command is under way.
                double load = f.commandAge() < 0 ? 1 : 0.4;
                Vec3 fwd = Vec3.directionFromRotation(0.0F, (float) yawDeg);
                flow(c, feet, fwd, gain, time, (int) (FLOW * load));
                bands(c, feet, fwd, gain, time);
                wandTrail(c, f, feet, yawDeg, gain, time, load);
            }
        } finally {
            c.nearMin = nMin;
            c.nearMax = nMax;
        }
        return c.quads - before;
    }

    private static double halfWidth(int j, int k, double w0, double time) {
        // u runs from 0 at the root sample to 1 at the tip; the width tapers as (1 - u)^0.85 and
        // wobbles by ±22%.
        double u = j / (double) (SAMPLES - 1);
        // The last factor narrows only the root sample: 0.75 at u = 0, and by u = 1/46 it reaches
        // 1.01, which is clamped to 1.
        return 0.5 * w0 * Math.pow(1 - u, 0.85) * (1 + 0.22 * Math.sin(u * 11.0 + k * 1.7 - time * 0.12))
                * Math.min(1.0, 0.75 + u * 12.0);
    }

    private static void ribbon(GateDraw.Ctx c, Vec3[] cen, int k, double w0, double gain, double time) {
        Vec3[] left = new Vec3[SAMPLES], right = new Vec3[SAMPLES];
        for (int j = 0; j < SAMPLES; j++) {
            // Central-difference tangent, falling back to a one-sided difference at either end.
            Vec3 t = cen[Math.min(SAMPLES - 1, j + 1)].subtract(cen[Math.max(0, j - 1)]);
            // Crossing the tangent with the view vector gives a side that keeps the ribbon facing
            // the eye; straight up is used when the two are parallel.
            Vec3 side = t.cross(cen[j].subtract(c.eye));
            side = (side.lengthSqr() < 1e-10 ? new Vec3(0, 1, 0) : side.normalize()).scale(halfWidth(j, k, w0, time));
            left[j] = cen[j].add(side);
            right[j] = cen[j].subtract(side);
        }
        for (int j = 0; j < SAMPLES - 1; j++) {
            double u0 = j / (double) (SAMPLES - 1), u1 = (j + 1) / (double) (SAMPLES - 1);
            double um = (u0 + u1) / 2.0;
            double shimmer = 0.5 + 0.5 * Math.sin(j * .7 - time * .35 + k * 1.3);
            int col = mix(color(um), 0xFFFFFF, 0.22 * shimmer);
            // Alpha is set per edge, so each quad fades smoothly along the ribbon instead of
            // stepping.
            double a0 = alpha(u0, gain), a1 = alpha(u1, gain);
            GateDraw.tex(c, left[j], left[j + 1], right[j + 1], right[j], GateAtlas.SILK, u0, u1, 0, 1, col, a0, a1, a1, a0);
        }
    }

    static double alpha(double u, double gain) {
        // 0.7 * gain at the root, falling to zero at u = 1.
        return gain * 0.7 * Math.pow(1 - u, 0.9);
    }

    private static int dustColor(int i) {
        // Every fourth index is white; the remaining even indices use DUST_GREEN and the odd ones
        // DUST_TEAL.
        return i % 4 == 0 ? 0xFFFFFF : (i % 2 == 0 ? DUST_GREEN : DUST_TEAL);
    }

    private static void flow(GateDraw.Ctx c, Vec3 feet, Vec3 f, double gain, double time, int count) {
        Vec3 r = f.cross(new Vec3(0, 1, 0));
        // Stops as soon as GateDraw.room reports false.
        for (int i = 0; i < count && GateDraw.room(c); i++) {
            double h = hash(i, 61);
            // Each mote cycles its own life from 0 to 1 at a hashed rate of 0.006 to 0.012 per age
            // unit.
            double life = (hash(i, 62) + time * (0.006 + 0.006 * h)) % 1.0;
            // Over its life a mote travels from 1.6 ahead of the feet to 10.4 behind.
            double back = -1.6 + 12.0 * life;
            double ring = hash(i, 63) * 6.2831853 + 0.6 * Math.sin(time * .02 + i);
            // The ring radius widens with life, by a factor of 0.5 at birth up to 1.8 at the end.
            double rad = (0.25 + 1.5 * hash(i, 64)) * (0.5 + 1.3 * life);
            Vec3 at = feet.add(f.scale(-back))
                    .add(r.scale(Math.cos(ring) * rad + 0.25 * Math.sin(life * 9.0 + i * 1.7 + time * .05)))
                    .add(0, 1.45 + Math.sin(ring) * rad * 0.8 + 0.9 * life * life, 0);
            // sin(pi * life^0.7) is zero at both ends of life, so a mote that wraps back to the
            // start fades in instead of popping.
            double alpha = gain * Math.sin(Math.PI * Math.pow(life, 0.7)) * (0.45 + 0.55 * Math.abs(Math.sin(time * .13 + i)));
            GateDraw.sprite(c, at, 0.022 + 0.04 * hash(i, 65), alpha, dustColor(i));
            if (i % 6 == 0)
                GateDraw.halo(c, at, 0.3 + 0.25 * hash(i, 66), 0.35 * alpha, dustColor(i));
        }
    }

    private static void bands(GateDraw.Ctx c, Vec3 feet, Vec3 f, double gain, double time) {
        Vec3 r = f.cross(new Vec3(0, 1, 0));
        for (int i = 0; i < BANDS; i++) {
            // Same life scheme as the flow, but slower (0.004 to 0.007), with bands running from 1
            // ahead to 10 behind.
            double life = (hash(i, 91) + time * (0.004 + 0.003 * hash(i, 92))) % 1.0;
            double back = -1.0 + 11.0 * life;
            double len = 3.0 + 3.5 * hash(i, 93);
            double side = (hash(i, 94) - 0.5) * 3.2 * (0.5 + life);
            double y = 0.5 + 2.4 * hash(i, 95) + 0.8 * life;
            Vec3 a = feet.add(f.scale(-back)).add(r.scale(side)).add(0, y, 0);
            // The far end trails 3 to 6.5 further back and sways slowly sideways and up and down.
            Vec3 b = a.add(f.scale(-len)).add(r.scale(0.5 * Math.sin(time * .03 + i))).add(0, 0.35 * Math.sin(time * .04 + i * 2), 0);
            GateDraw.streamer(c, a, b, 0.4 + 0.5 * hash(i, 96), i % 3 == 0 ? 0xFFFFFF : (i % 3 == 1 ? DUST_GREEN : DUST_TEAL),
                    0.42 * gain * Math.sin(Math.PI * life), (hash(i, 97) - 0.5) * 2.0);
        }
    }

    // ---- the wand trail ------------------------------------------------------

    private static void wandTrail(GateDraw.Ctx c, SilentGateRenderer.Frame f, Vec3 feet, double yaw,
                                  double gain, double time, double load) {
        // Spacing in age units between trail samples; 44 samples cover 27.95 units of history.
        double dt = 0.65;
        // Sampled once, shared by the solid streak and the scattered dust.
        Vec3[] tip = new Vec3[TRAIL], pom = new Vec3[TRAIL];
        for (int j = 0; j < TRAIL; j++) {
            double back = j * dt;
            // Clamped so no sample reaches back before the cast's start.
            GatePose.Wand w = GatePose.wand(Math.max(0, f.age() - back),
                    f.commandAge() < 0 ? -1 : Math.max(0, f.commandAge() - back), GatePose.endStart(f), feet, yaw);
            tip[j] = w.tip();
            pom[j] = w.pommel();
        }
        int n = 16;
        for (int end = 0; end < 2; end++) {
            Vec3[] p = end == 0 ? tip : pom;
            // How far the wand moved over the first 16 samples, scaled by 1.5 and capped at 1; it
            // dims the streak and skips it when the movement is 0.02 or less.
            double moved = Math.min(1.0, p[0].distanceTo(p[n - 1]) * 1.5);
            for (int j = 0; j + 1 < n && moved > 0.02; j++) {
                Vec3 side = p[j + 1].subtract(p[j]).cross(p[j].subtract(c.eye));
                if (side.lengthSqr() < 1e-10)
                    continue;
                side = side.normalize();
                // Width and alpha taper from 1 at the newest sample down to 1/16 at j = 15.
                double k0 = 1 - (double) j / n, k1 = 1 - (double) (j + 1) / n;
                double a = gain * moved;
                for (int layer = 0; layer < 2; layer++) {
                    // Two layers: a wide faint glow of width 0.22 and alpha 0.40, then a narrow
                    // bright core of width 0.06 and alpha 0.95.
                    double w = layer == 0 ? 0.22 : 0.06;
                    double al = layer == 0 ? 0.40 : 0.95;
                    int col = layer == 0 ? (end == 0 ? DUST_TEAL : DUST_GREEN) : 0xFFFFFF;
                    // Two quads per span, one on each side of the centre line, fully opaque at the
                    // centre and transparent at the outer edge.
                    GateDraw.gradient(c, p[j].subtract(side.scale(w * k0)), p[j], p[j + 1],
                            p[j + 1].subtract(side.scale(w * k1)), col, 0, al * a * k0, al * a * k1, 0);
                    GateDraw.gradient(c, p[j], p[j].add(side.scale(w * k0)), p[j + 1].add(side.scale(w * k1)),
                            p[j + 1], col, al * a * k0, 0, 0, al * a * k1);
                }
            }
        }
        // Dust shed along the sampled wand positions, drifting back and up.
        Vec3 fwd = Vec3.directionFromRotation(0.0F, (float) yaw);
        double period = (TRAIL - 1) * dt;
        int count = (int) (SHED * load);
        for (int i = 0; i < count && GateDraw.room(c); i++) {
            // Each mote's phase cycles once per period; since is how long ago it left the wand,
            // and it selects the wand sample from that moment.
            double phase = (hash(i, 81) + time / period) % 1.0;
            double since = phase * period;
            int j = Math.min(TRAIL - 1, (int) (since / dt));
            double pick = hash(i, 82);
            // 45% of motes start at the tip, 35% at the pommel, and the rest at a hashed point
            // along the shaft.
            double along = pick < 0.45 ? 0 : (pick < 0.8 ? 1 : hash(i, 83));
            Vec3 from = tip[j].lerp(pom[j], along);
            double a = hash(i, 84) * 6.2831853, b = hash(i, 85) * 3.14159 - 1.5708;
            // a and b are azimuth and elevation; the spread grows with sqrt(phase), so motes burst
            // out fast and then slow.
            double out = (0.05 + 0.5 * hash(i, 86)) * Math.sqrt(phase);
            Vec3 at = from.add(Math.cos(a) * Math.cos(b) * out, Math.sin(b) * out + 0.25 * phase, Math.sin(a) * Math.cos(b) * out)
                    .add(fwd.scale(-(0.6 * phase + 2.2 * phase * phase)));
            GateDraw.sprite(c, at, (along == 0 ? 0.030 : 0.022) + 0.045 * hash(i, 87) * (1 - 0.5 * phase),
                    gain * (1 - phase) * (0.5 + 0.5 * Math.abs(Math.sin(time * .2 + i))), dustColor(i),
                    i % 5 == 0 ? GateAtlas.STAR : GateAtlas.GLOW, time * .05 + i);
            if (i % 6 == 0)
                GateDraw.halo(c, at, 0.3 + 0.25 * hash(i, 88), 0.35 * gain * (1 - phase), dustColor(i));
        }
    }

    private static void glints(GateDraw.Ctx c, Vec3[] cen, int k, double w0, double gain, double time) {
        for (int g = 0; g < GLINTS; g++) {
            // Each glint slides along the strand's centre line and wraps, capped at 0.92 so it
            // never reaches the faded tip.
            double u = ((hash(k * 7 + g, 11) * 0.9 + time * (0.0035 + 0.002 * hash(k, g))) % 1.0) * 0.92;
            double pos = u * (SAMPLES - 1);
            // j is clamped to SAMPLES - 2, so j + 1 is always a valid sample.
            int j = Math.min(SAMPLES - 2, (int) pos);
            // Every fourth glint has zero spread and sits on the centre line; these are also drawn
            // larger and get a halo.
            double spread = (0.04 + 0.4 * u) * (g % 4 == 0 ? 0 : 1);
            Vec3 at = cen[j].lerp(cen[j + 1], pos - j).add((hash(k * 3 + g, 41) - 0.5) * spread,
                    (hash(k * 3 + g, 43) - 0.5) * spread, (hash(k * 3 + g, 47) - 0.5) * spread);
            // A negative sine is clipped to 0, so each glint is dark for part of its cycle.
            double twinkle = Math.max(0, Math.sin(time * (0.3 + 0.15 * hash(k + g, 13)) + hash(k, 20 + g) * 6.28));
            double alpha = gain * Math.pow(twinkle, 1.6) * (1 - 0.6 * u);
            // Glints too faint to see are skipped, which saves their quads.
            if (alpha < 0.02)
                continue;
            GateDraw.sprite(c, at, (g % 4 == 0 ? 0.09 : 0.035) + 0.07 * hash(k * 5 + g, 17), alpha,
                    mix(0xCFF8FF, 0xFFFFFF, hash(k, g + 30)), GateAtlas.STAR, time * .03 + g);
            if (g % 4 == 0)
                GateDraw.halo(c, at, 0.45, 0.35 * alpha, 0xCFF8FF);
        }
    }
}
