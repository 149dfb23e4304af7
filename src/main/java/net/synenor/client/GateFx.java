/*
 * Static routines draw each layer of the gate effect into a GateDraw.Ctx, one frame at a time.
 * They keep no particle state: every position, size and alpha is worked out again from the time or
 * age passed in and from hash, which gives each particle index a fixed pseudo-random value.
 * Gate-relative points go through Pose, which turns (right, up, depth) pose units into world
 * space. Each routine checks q.glow() or q.shade() and draws only into the pass that is active.
 * castBurst and motes change q.nearMin and q.nearMax for their own draws and put them back in a
 * finally block.
 */
package net.synenor.client;

import net.minecraft.world.phys.Vec3;

/**
 * Deferred glow and shade effects for the gate: the seam light, rays and shafts, motes, dust, smoke and feathers.
 */
final class GateFx {

    private GateFx() {}

    /**
     * Full turn in radians, used to place particles and ring segments by angle.
     */
    private static final double TAU = 2 * Math.PI;

    /**
     * Tints for gradients and sprites. The top byte is zero because every draw passes its alpha
     * separately, per corner or per sprite.
     */
    static final int HOT = 0x00EAFBFF;
    static final int BLUE = 0x007FE8FF;
    static final int DUST = 0x00B8C8E0;

    /**
     * Lower edge, in pose units, of the fan of light in light; the upper edge is GateModel.OPENING_Y1
     * there.
     */
    private static final int OPENING_Y0 = 15;

    static final int GOLD = 0x00FFE9B0;

    /** The gate frame: the foot point, right, up and depth axes from the yaw, and a scale. */
    record Pose(Vec3 foot, Vec3 r, Vec3 u, Vec3 d, double s) {
        /**
         * The right axis is (cos yaw, 0, sin yaw) and the depth axis is that vector turned a
         * quarter turn about up, so the three axes stay orthonormal. Example: yaw 0 gives
         * r=(1,0,0) and d=(0,0,1), so at(2,3,0) is foot+(8,12,0) with the fixed scale 4.
         */
        static Pose of(Vec3 foot, float yaw) {
            double ry = Math.toRadians(yaw);
            return new Pose(foot,
                    new Vec3(Math.cos(ry), 0, Math.sin(ry)),
                    new Vec3(0, 1, 0),
                    new Vec3(-Math.sin(ry), 0, Math.cos(ry)), 4.0);
        }
        /**
         * Every pose-unit offset is multiplied by s before it is added, so callers give
         * gate-relative coordinates and never world distances.
         */
        Vec3 at(double r, double y, double d) { return foot.add(this.r.scale(r * s)).add(u.scale(y * s)).add(this.d.scale(d * s)); }
        /**
         * R, U and D give scaled axis vectors with no foot offset, for building directions such as
         * the shaft directions in light.
         */
        Vec3 R(double v) { return r.scale(v * s); }
        Vec3 U(double v) { return u.scale(v * s); }
        Vec3 D(double v) { return d.scale(v * s); }
    }

    /**
     * Takes the fractional part of a large sine product, so the result is always in [0,1) and is
     * the same on every call with the same (i, salt). Different salts give each particle several
     * values that do not depend on one another.
     */
    private static double hash(int i, int salt) {
        double x = Math.sin(i * 127.1 + salt * 311.7) * 43758.5453;
        return x - Math.floor(x);
    }

    /**
     * The slit: a lens of light along the crack in two crossed planes, falling columns beneath it and a glow over
     * the middle.
     */
    static void slit(GateDraw.Ctx q, Vec3 centre, Vec3 r, Vec3 d, double k, double half) {
        // k scales both the width and the alpha of everything drawn here, so zero or negative k
        // draws nothing.
        if (k <= 0 || !q.glow()) return;
        int bands = 12;
        Vec3 up = new Vec3(0, 1, 0);
        // The lens is drawn twice: once widened along the depth axis d, and once along world up at
        // half the width, so it reads as a crossed shape from either view.
        for (int plane = 0; plane < 2; plane++) {
            Vec3 w = plane == 0 ? d : up;
            double scale = plane == 0 ? 1.0 : 0.5;
            // The crack is cut into 12 bands along r. Each band's width comes from lens, which is
            // zero at both ends and 3.4 at the middle, so the shape pinches to a point at the
            // tips.
            for (int j = 0; j < bands; j++) {
                double t0 = (double) j / bands, t1 = (double) (j + 1) / bands;
                double w0 = lens(t0) * k * scale * 5, w1 = lens(t1) * k * scale * 5;
                // Pass 0 is the bright core. Pass 1 is a halo 3.2 times as wide at about a third
                // of the alpha. Both reach full alpha once k is at least 2/3, because of min(1,
                // k*1.5).
                for (int halo = 0; halo < 2; halo++) {
                    double m = halo == 0 ? 1.0 : 3.2;
                    double al = (halo == 0 ? 0.95 : 0.32) * Math.min(1.0, k * 1.5);
                    int col = halo == 0 ? HOT : BLUE;
                    for (int side = -1; side <= 1; side += 2) {
                        Vec3 s0 = centre.add(r.scale((2 * t0 - 1) * half));
                        Vec3 s1 = centre.add(r.scale((2 * t1 - 1) * half));
                        // The quad runs from the widened outer edge at alpha 0 to the crack line
                        // at the tapered alpha, so light fades out away from the seam on each
                        // side.
                        GateDraw.gradient(q, s0.add(w.scale(side * w0 * m)), s0, s1, s1.add(w.scale(side * w1 * m)),
                                col, 0, al * taper(t0), al * taper(t1), 0);
                    }
                }
            }
        }
        // columns falling from the slit
        for (int i = 0; i < 9; i++) {
            // Nine columns evenly spaced over 80% of the slit, from -0.8*half to +0.8*half. Each
            // drops 70 to 120 units straight down in world y.
            Vec3 o = centre.add(r.scale((i / 8.0 * 2 - 1) * half * 0.8));
            GateDraw.shaft(q, o, o.add(0, -(70 + 50 * hash(i, 181)), 0), 5, 16, (i % 2 == 0) ? HOT : BLUE,
                    0.3 * k, 0, i * 1.3);
        }
        GateDraw.sprite(q, centre, half * (0.5 + 0.5 * k), 0.5 * k, HOT);
        GateDraw.sprite(q, centre, half * 1.3, 0.4 * k, 0x00FFFFFF);
        // Corners of a glow quad reaching ±0.82*half along r and ±22*k along d, textured with GLOW
        // at alpha k.
        Vec3 a = centre.add(r.scale(-half * 0.82)).add(d.scale(-22 * k));
        Vec3 b = centre.add(r.scale(half * 0.82)).add(d.scale(-22 * k));
        Vec3 e = centre.add(r.scale(half * 0.82)).add(d.scale(22 * k));
        Vec3 g = centre.add(r.scale(-half * 0.82)).add(d.scale(22 * k));
        GateDraw.tex(q, a, b, e, g, GateAtlas.GLOW, 0, 1, 0, 1, 0x00FFFFFF, k, k, k, k);
    }

    /** The strain before the break: rings beating out from the crack and sparks falling away from it. */
    static void strain(GateDraw.Ctx q, Vec3 crack, Vec3 r, Vec3 d, double age, double half) {
        // t is measured from age 158. Nothing is drawn for t up to 0 or above span+24 = 86.
        double span = 62;
        double t = age - 158;
        if (t <= 0 || t > span + 24 || !q.glow()) return;
        double beat = span / 7;
        // beat = 62/7 ≈ 8.86, so a new ring starts about every 8.9 ticks. n is capped at 6, so
        // after the seventh beat no new rings appear.
        int n = Math.min(6, (int) (t / beat));
        // the latest few beats still expanding
        for (int back = 0; back < 3 && n >= 0; n--, back++) {
            double since = t - n * beat;
            // Older beats are always older than 24 once one is, so the walk can stop at the first
            // expired ring. When t passes about 77, even beat 6 is past 24 and no rings are drawn.
            if (since > 24) break;
            // A sine envelope over the seven beats. The middle beat (n=3) gets full strength and
            // the first and last about 0.58.
            double env = 0.35 + 0.65 * Math.sin(Math.PI * (n + 0.5) / 7);
            // grow eases from 0 toward 1 with a time constant of 9 ticks, widening and thickening
            // the ring fast at first. Alpha falls linearly to zero at since=24.
            double grow = 1 - Math.exp(-since / 9);
            GateBeams.ring(q, crack, half * (0.5 + 2.4 * grow), half * (0.1 + 0.25 * grow),
                    0.55 * env * (1 - since / 24), (n % 2 == 0) ? HOT : BLUE, 64);
        }
        // Sparks fade in over the first 8 ticks of t and fade out over the 20 ticks after span.
        double on = GateDraw.clamp01(t / 8) * (1 - GateDraw.clamp01((t - span) / 20));
        for (int i = 0; i < 90; i++) {
            // Each spark loops through life in [0,1) at its own rate. Because the alpha is
            // multiplied by (1-life), a spark vanishes just as it jumps back to the crack.
            double life = (hash(i, 231) + age * (0.022 + 0.02 * hash(i, 232))) % 1.0;
            double x = (hash(i, 233) * 2 - 1) * half * 0.9;
            // Even sparks move to the +d side and odd sparks to the -d side. The fall of 150*life²
            // gives an accelerating drop of up to 156 units below the crack.
            Vec3 at = crack.add(r.scale(x)).add(d.scale((i % 2 == 0 ? 1 : -1) * (5 + 22 * life * hash(i, 234))))
                    .add(0, -6 - 150 * life * life, 0);
            GateDraw.sprite(q, at, (0.8 + 1.6 * hash(i, 235)) * (1 - 0.5 * life), 0.9 * on * (1 - life),
                    (i % 3 == 0) ? 0x00FFFFFF : (i % 3 == 1) ? HOT : BLUE, GateAtlas.STAR, age * 0.15 + i);
        }
    }

    /**
     * Zero at v=0 and v=1 and 3.4 at v=0.5. The 0.75 power makes the lens fuller than a plain
     * sine.
     */
    private static double lens(double v) { return 3.4 * Math.pow(Math.sin(Math.PI * v), 0.75); }

    /**
     * Half-width of the gap between the doors for a door angle k. It is 0 when closed, 9.9 at π/2
     * and 19.8 at π, in pose units.
     */
    static double gap(double k) { return 9.9 * (1.0 - Math.cos(k)); }

    /** Light through the opening doors: the seam glow, the aperture flare, streamers, motes and shafts. */
    static void light(GateDraw.Ctx q, Pose p, double open, double angle, double t) {
        // Before t=412 the light is at full strength. After it, the light decays toward 30% with a
        // time constant of 30 ticks.
        double k2 = t > 412 ? 0.3 + 0.7 * Math.exp(-(t - 412) / 30.0) : 1.0;
        double op = GateDraw.smooth(open * 1.25) * k2;
        // leakK is the seam leak before the doors part. Its ramp argument runs from 0 at t=342 to
        // 1 at t=356, and it is faded out again as open goes from 0.05 to 0.35.
        double leakK = GateDraw.smooth((t - 340 - 2) / 14)
                * (1.0 - GateDraw.smooth((open - 0.05) / 0.3));
        // Returns when neither the open light nor the leak is visible, before any other work is
        // done.
        if (op <= 0.01 && leakK <= 0) return;
        if (!q.glow()) return;
        // The door angle is passed as crack's k, which sets the seam width, and leakK as its rk,
        // which sets the brightness.
        crack(q, p, angle, leakK, t);
        // Motes and shafts use rk, so they already show at 80% of the leak strength before the
        // doors have really opened.
        double rk = Math.max(op, leakK * 0.8);
        double yLo = OPENING_Y0, yHi = GateModel.OPENING_Y1;
        double gW = gap(angle);
        // a fan of light across the gap, brightest at mid height
        double yMid = (yLo + yHi) / 2;
        // Two segments span lower edge to middle and middle to upper edge. yb weights the
        // brightness at each height: 0.6 at the bottom, 1.0 at the middle, 0.8 at the top.
        double[] ys = {yLo, yMid, yHi};
        double[] yb = {0.6, 1.0, 0.8};
        for (int seg = 0; seg < 2; seg++) {
            for (int side = -1; side <= 1; side += 2) {
                Vec3 a = p.at(side * gW, ys[seg], 0.3);
                Vec3 b2 = p.at(0, ys[seg], 0.3);
                Vec3 c2 = p.at(0, ys[seg + 1], 0.3);
                Vec3 d2 = p.at(side * gW, ys[seg + 1], 0.3);
                double wo = 0.46 * op;
                // Blue fan from the gap edge, which is dim at 0.08*op, to the centre line, which
                // is bright at 0.46*op.
                GateDraw.gradient(q, a, b2, c2, d2, BLUE, 0.08 * op * yb[seg], wo * yb[seg], wo * yb[seg + 1],
                        0.08 * op * yb[seg + 1]);
                // hot core inside, growing as the door opens
                Vec3 ai = p.at(side * gW * 0.35, ys[seg] + (seg == 0 ? 2 : 0), 0.35);
                Vec3 di = p.at(side * gW * 0.35, ys[seg + 1] - (seg == 1 ? 2 : 0), 0.35);
                double wi = 0.3 * op;
                GateDraw.gradient(q, ai, b2, c2, di, HOT, 0, wi * yb[seg], wi * yb[seg + 1], 0);
            }
        }
        // the flare around the aperture
        Vec3 core = p.at(0, yMid, 0);
        // The flare sprites are sized in pose units times s and sit at the middle height. The two
        // white and hot ones are pushed 3 units back along -d.
        GateDraw.sprite(q, core, (46 + 14 * op) * p.s(), 0.20 * op, BLUE);
        GateDraw.sprite(q, core, (24 + 8 * op) * p.s(), 0.22 * op, HOT);
        GateDraw.sprite(q, core, (90) * p.s(), 0.08 * op, BLUE);
        GateDraw.sprite(q, p.at(0, yMid, -3), (34 + 26 * op) * p.s(), 0.42 * op, 0x00FFFFFF);
        GateDraw.sprite(q, p.at(0, yMid, -3), (60 + 20 * op) * p.s(), 0.24 * op, HOT);
        // streaks of light streaming out from the aperture
        for (int i = 0; i < 30; i++) {
            // Each streak loops its own life. The radius grows 6→58, the streak moves up to 30
            // units back along -d, and sin(π·life) hides it at both ends of the loop.
            double life = (hash(i, 171) + t * (0.012 + 0.012 * hash(i, 172))) % 1.0;
            double ang = hash(i, 173) * TAU;
            double r0 = 6 + 52 * life;
            double len = 14 + 24 * hash(i, 174);
            double dz = -3 - 30 * life * (0.4 + 0.6 * hash(i, 175));
            // The vertical offset is stretched by 1.2, so the streaks leave on an upright ellipse
            // rather than a circle.
            GateDraw.streamer(q, p.at(Math.cos(ang) * r0, yMid + Math.sin(ang) * r0 * 1.2, dz),
                    p.at(Math.cos(ang) * (r0 + len), yMid + Math.sin(ang) * (r0 + len) * 1.2, dz - 6),
                    (1.0 + 1.4 * hash(i, 176)) * p.s(), (i % 3 == 0) ? HOT : 0x00FFFFFF,
                    0.45 * op * Math.sin(Math.PI * life), (hash(i, 177) - 0.5) * 2);
        }
        // motes drifting out through the gap to both sides
        for (int i = 0; i < 16; i++) {
            // Even motes drift out on the +d side and odd motes on the -d side.
            double fwd = i % 2 == 0 ? 1.0 : -1.0;
            double life = (hash(i, 41) + t * (0.004 + 0.003 * hash(i, 42))) % 1.0;
            // max(gW, 1) keeps a minimum spread when the gap is still near zero. The spread then
            // triples over each mote's life.
            double mx = (hash(i, 43) * 2 - 1) * Math.max(gW, 1) * (1.0 + 2.0 * life);
            double my = yMid + (hash(i, 44) - 0.5) * 40 + life * 8;
            GateDraw.sprite(q, p.at(mx, my, fwd * (1.0 + 30 * life)), (0.5 + 0.7 * hash(i, 45)) * p.s(),
                    0.6 * rk * Math.sin(Math.PI * life), (i % 3 == 0) ? BLUE : HOT);
        }
        // shafts of light thrown out on both sides of the doors
        for (int i = 0; i < 30; i++) {
            // One shaft in three points forward (+d); the rest point back (-d) and are drawn
            // slightly brighter (0.14 vs 0.10).
            double fwd = i % 3 == 0 ? 1.0 : -1.0;
            double ox = (hash(i, 31) * 2 - 1) * Math.max(gW, 1);
            double oy = yMid + (hash(i, 32) - 0.5) * 38;
            Vec3 origin = p.at(ox, oy, 0.5 * fwd);
            Vec3 dir = p.D(fwd).add(p.R((hash(i, 33) - 0.5) * 0.9)).add(p.U((hash(i, 34) - 0.5) * 0.5)).normalize();
            Vec3 toEye = q.eye.subtract(origin);
            Vec3 perp = dir.cross(toEye);
            // A zero cross product means the shaft points straight at or away from the eye. It
            // cannot be given a width, so it is skipped.
            if (perp.lengthSqr() < 1e-8) continue;
            double len = (70 + 60 * hash(i, 35)) * p.s();
            double w = 0.8 * p.s();
            double w1 = (5 + 4 * hash(i, 36)) * p.s();
            // shafts pointing at the camera fade out
            double facing = Math.abs(dir.dot(q.eye.subtract(origin).normalize()));
            double pulse = 0.55 + 0.45 * Math.sin(t * 0.045 + i * 1.7);
            double a = (fwd < 0 ? 0.14 : 0.10) * rk * pulse
                    * (1 - GateDraw.smooth((facing - 0.75) / 0.2));
            GateDraw.shaft(q, origin, origin.add(dir.scale(len)), w, w1, i % 2 == 0 ? HOT : BLUE, 1.6 * a, 0,
                    t * 0.013 + i * 1.1);
        }
    }

    /** Light leaking through the seam: a hot core band and a wider blue halo either side of it. */
    static void crack(GateDraw.Ctx q, Pose p, double k, double rk, double t) {
        // rk is the brightness and k is the door angle that sets the width.
        if (rk <= 0) return;
        double yLo = 16, yHi = 58;
        // Floor of 0.3 keeps a visible seam when the doors are shut (k=0). The sine then wobbles
        // the width by ±25%. Example closed: core half-width 0.3, halo 1.8, both in pose units.
        double gW = Math.max(0.3, gap(k)) * (1 + 0.25 * Math.sin(t * 0.9));
        int n = 8;
        for (int i = 0; i < n; i++) {
            // Eight bands from height 16 to 58. taper pinches the alpha to zero at the bottom and
            // top ends.
            double yy = yLo + (yHi - yLo) * i / n, yz = yLo + (yHi - yLo) * (i + 1) / n;
            double pin = taper((double) i / n), pin1 = taper((i + 1.0) / n);
            for (int side = -1; side <= 1; side += 2) {
                for (int pos = 0; pos < 2; pos++) {
                    // pos 0 is the hot core out to gW. pos 1 is the blue halo six times as wide at
                    // about a third of the alpha.
                    double X = side * gW * (pos == 0 ? 1.0 : 6.0);
                    double al = rk * (pos == 0 ? 0.95 : 0.30);
                    GateDraw.gradient(q, p.at(X, yy, 0.35), p.at(0, yy, 0.35), p.at(0, yz, 0.35),
                            p.at(X, yz, 0.35), pos == 0 ? HOT : BLUE, 0, al * pin, al * pin1, 0);
                }
            }
        }
    }

    /**
     * sqrt(sin(πv)) with v clamped to [0,1]: 0 at both ends and 1 at 0.5. Example v=0.125 gives
     * about 0.62, so the ends fall off sharply.
     */
    private static double taper(double v) { return Math.pow(Math.sin(Math.PI * GateDraw.clamp01(v)), 0.5); }

    /**
     * Streamers and flecks rushing past while falling, with a burst of sparks where the fall stops.
     */
    static void wind(GateDraw.Ctx q, Pose p, double t, double fallSpeed, double travel) {
        // Strength follows the fall speed, full at fallSpeed ≥ 0.8. After t=166 it also holds at
        // least 0.7 times a fade whose ramp runs from t=220 to 280.
        double rk = Math.max(GateDraw.clamp01(fallSpeed / 0.8),
                t > 166 ? 0.7 * (1 - GateDraw.smooth((t - 220) / 60.0)) : 0);
        if (rk <= 0.02) return;
        if (!q.glow()) return;
        for (int i = 0; i < 18; i++) {
            double side = hash(i, 1) < 0.5 ? -1 : 1;
            double x = side * (4 + 16 * hash(i, 2));
            double z = -2 + (hash(i, 3) - 0.5) * 14;
            double fall = 120;
            // Each streamer loops over a 120-unit height band shifted down by 20. Adding the
            // distance travelled makes the streamers scroll as the gate comes down.
            double y = (hash(i, 4) * fall + t * 1.2 + travel * 1.5) % fall - 20;
            double len = 34 + 30 * hash(i, 5);
            double slope = (hash(i, 6) - 0.5) * 14;
            // The smooth term fades a streamer out within 18 units of either end of its band, so
            // the jump back to the start is hidden.
            double al = rk * (0.4 + 0.3 * hash(i, 7))
                    * GateDraw.smooth(Math.min(y + 20, fall - 20 - y) / 18);
            GateDraw.streamer(q, p.at(x, y, z), p.at(x + slope, y + len, z + slope * 0.3),
                    (1.1 + 1.2 * hash(i, 8)) * p.s(), 0x00FFFFFF, al, (hash(i, 9) - 0.5) * 3);
        }
        double burst = t - 220;
        // A 50-tick spark burst starting at t=220. Outward speed saturates with a 12-tick time
        // constant. Height rises with a 9-tick time constant, and the 0.010·burst² term pulls it
        // back down.
        if (burst > 0 && burst < 50) {
            for (int i = 0; i < 140; i++) {
                double ang = hash(i, 211) * TAU;
                double spd = (12 + 70 * hash(i, 212)) * (1 - Math.exp(-burst / 12.0));
                double up = (hash(i, 213) - 0.3) * 26 * (1 - Math.exp(-burst / 9.0)) - 0.010 * burst * burst;
                // The depth offset is halved, so the burst spreads flatter front to back than side
                // to side.
                GateDraw.sprite(q, p.at(Math.cos(ang) * spd, -4 + up, Math.sin(ang) * spd * 0.5),
                        (0.2 + 0.4 * hash(i, 214)) * p.s(), 0.9 * (1 - burst / 50),
                        (i % 3 == 0) ? 0x00FFFFFF : BLUE, GateAtlas.STAR, burst * 0.1 + i);
            }
        }
        // drifting flecks that sell the depth
        for (int i = 0; i < 150; i++) {
            double x = (hash(i, 11) - 0.5) * 52;
            double z = (hash(i, 12) - 0.5) * 20;
            double cyc = 130;
            // The flecks loop over 130 units from -20. Their alpha fades in near the bottom
            // through smooth(y/10+1) and thins out toward the top through 1 - y/130.
            double y = (hash(i, 13) * cyc + t * 2.0 + travel * 2.4) % cyc - 20;
            GateDraw.sprite(q, p.at(x, y, z), (0.12 + 0.3 * hash(i, 14)) * p.s(),
                    rk * 0.6 * GateDraw.smooth(y / 10 + 1) * (1 - GateDraw.clamp01(y / cyc)),
                    (i % 3 == 0) ? 0x00FFFFFF : HOT, (i % 4 == 0) ? GateAtlas.STAR : GateAtlas.GLOW, i);
        }
    }

    /** An expanding dust ring around the gate's foot. */
    static void dust(GateDraw.Ctx q, Pose p, double t, int t0, double k) {
        // age is normalised to 0..1 over 22 ticks from t0, and nothing is drawn outside that
        // window.
        double age = (t - t0) / 22.0;
        if (age <= 0 || age >= 1) return;
        // Shade and glow each get their own draw below, so the routine only needs one of the two
        // passes to be active.
        if (!q.glow() && !q.shade()) return;
        for (int i = 0; i < 36; i++) {
            // alternate puffs form an inner and an outer ring
            int r = i % 2;
            double a = i * TAU / 36 + hash(i, 21) * 0.3;
            // Spread eases out as 1-(1-age)². Example age 0.5 gives 0.75 of the full reach. The
            // outer ring (r=1) travels 35% less far but rises higher.
            double spread = p.s() * (6 + (30 + 8 * hash(i, 22)) * k * (1 - 0.35 * r)
                    * (1.0 - (1.0 - age) * (1.0 - age)));
            // Offsets are added along world x and z, not the pose axes, so the ring does not turn
            // with yaw.
            Vec3 at = p.foot().add(Math.cos(a) * spread,
                    p.s() * (2 + (5 + 6 * r) * age * hash(i, 23)),
                    Math.sin(a) * spread);
            double size = (3.5 + 7 * age) * p.s();
            double al = Math.min(1, k + 0.3) * (1 - age) * GateDraw.smooth(age * 8);
            double roll = hash(i, 24) * TAU + age * (1.2 + hash(i, 25));
            // The shade pass draws plain smoke at 0.5 alpha. The glow pass adds a faint DUST tint
            // at 0.16 alpha with the same roll, so the two layers line up.
            if (q.shade()) GateDraw.sprite(q, at, size * 1.1, 0.5 * al, 0x00FFFFFF, GateAtlas.SMOKE, roll);
            if (q.glow()) GateDraw.sprite(q, at, size, 0.16 * al, DUST, GateAtlas.SMOKE, roll);
        }
    }

    /**
     * A flat ring racing outward at the given height, blue on its inner side and hot on its outer edge, with a
     * flash at the start.
     */
    static void shockwave(GateDraw.Ctx q, Pose p, double t, int t0, double hitR, double y, double k) {
        // Lasts 28 ticks from t0. y is a height in pose units above the foot.
        double age = (t - t0) / 28.0;
        if (age <= 0 || age >= 1 || !q.glow()) return;
        // The radius eases out as 1-(1-age)^2.2. Example age 0.5 gives about 0.78 of hitR, plus
        // the 4-unit start radius.
        double r = p.s() * (4 + hitR * (1 - Math.pow(1 - age, 2.2)));
        double w = p.s() * (2.5 + 9 * age) * k;
        double al = 0.8 * k * Math.pow(1 - age, 1.4);
        Vec3 c = p.foot().add(p.U(y));
        int segs = 48;
        for (int i = 0; i < segs; i++) {
            double a0 = i * TAU / segs, a1 = (i + 1) * TAU / segs;
            // Inner band from r-w (alpha 0) to r, then outer band from r to r+0.45w fading to 0,
            // so the ring peaks at radius r.
            Vec3 im0 = ring(c, r - w, a0), im1 = ring(c, r - w, a1);
            Vec3 hot0 = ring(c, r, a0), hot1 = ring(c, r, a1);
            Vec3 cold0 = ring(c, r + w * 0.45, a0), cold1 = ring(c, r + w * 0.45, a1);
            GateDraw.gradient(q, im0, im1, hot1, hot0, BLUE, 0, 0, al, al);
            GateDraw.gradient(q, hot0, hot1, cold1, cold0, HOT, al, al, 0, 0);
        }
        // A flash at the centre for the first 30% of the life, shrinking and fading linearly to
        // nothing.
        if (age < 0.3) {
            GateDraw.sprite(q, c, (50 * k * (1 - age / 0.3) + 8) * p.s(), 0.7 * k * (1 - age / 0.3), HOT);
        }
    }

    private static Vec3 ring(Vec3 c, double r, double a) {
        // A point on a horizontal circle in world x/z around c.
        return c.add(Math.cos(a) * r, 0, Math.sin(a) * r);
    }

    /**
     * Pressure building in the gate: rings expanding in its plane one after another and a breathing core, fading
     * out as the end begins.
     */
    static void pressure(GateDraw.Ctx q, Pose p, double t, double endT) {
        // Nothing is drawn before t=246, when the first ring starts.
        if (t < 246 || !q.glow()) return;
        // The whole effect fades as endT goes from 0 to 0.4 and returns once it is gone.
        double k = 1.0 - GateDraw.smooth(endT / 0.4);
        if (k <= 0) return;
        Vec3 centre = p.at(0, 34, 0);
        double pulse = 0.5 + 0.5 * Math.sin((t - 236 - 10) * TAU / 20.0);
        // rings expanding from the centre, the last three still alive
        int last = (int) Math.floor((t - 236 - 10) / 20.0);
        for (int i = Math.max(0, last - 2); i <= last; i++) {
            double age = (t - 236 - 10 - i * 20.0) / 46.0;
            if (age < 0 || age >= 1) continue;
            double r = 24 + 42 * age, w = 1.6 + 2.2 * age;
            // The (1-age)² term fades the ring as it widens. smooth(age*10) fades it in over its
            // first tenth of life.
            double al = 0.32 * (1 - age) * (1 - age) * GateDraw.smooth(age * 10) * k;
            int segs = 28;
            for (int j = 0; j < segs; j++) {
                double a0 = j * TAU / segs, a1 = (j + 1) * TAU / segs;
                Vec3 im0 = flat(p, centre, r - w, a0), im1 = flat(p, centre, r - w, a1);
                Vec3 hi0 = flat(p, centre, r, a0), hi1 = flat(p, centre, r, a1);
                Vec3 ou0 = flat(p, centre, r + w, a0), ou1 = flat(p, centre, r + w, a1);
                GateDraw.gradient(q, im0, im1, hi1, hi0, BLUE, 0, 0, al, al);
                GateDraw.gradient(q, hi0, hi1, ou1, ou0, BLUE, al, al, 0, 0);
            }
        }
        // the swelling core
        double grow = GateDraw.smooth((t - 236 - 10) / 20.0) * k;
        GateDraw.sprite(q, centre, (58 + 3 * pulse) * p.s(), (0.10 + 0.04 * pulse) * grow, BLUE);
        GateDraw.sprite(q, centre, 34 * p.s(), 0.09 * grow, HOT);
    }

    private static Vec3 flat(Pose p, Vec3 c, double r, double a) {
        // A point on a circle in the gate's own plane (right and up axes), so the ring turns with
        // the gate's yaw.
        return c.add(p.R(Math.cos(a) * r)).add(p.U(Math.sin(a) * r));
    }

    /**
     * Grace: a gold ring with turning spokes in the gate, gold columns down to the ground, and motes drifting down
     * through the gate and around the caster.
     */
    static void grace(GateDraw.Ctx q, Pose p, Vec3 caster, double circleY, double groundY, double t, double k) {
        if (k <= 0 || !q.glow()) return;
        // The ring's centre sits at pose height 37, 1.5 units forward. Its radius is 31 pose
        // units.
        Vec3 c = p.at(0, 37, 1.5);
        double r = 31;
        // the ring itself: a thin band of light, brightest along its middle
        double al = 0.5 * k;
        int segs = 48;
        for (int i = 0; i < segs; i++) {
            double a0 = i * TAU / segs, a1 = (i + 1) * TAU / segs;
            // Two bands 0.9 wide on each side of radius r, peaking at r, so the ring is a thin
            // line of light.
            GateDraw.gradient(q, flat(p, c, r - 0.9, a0), flat(p, c, r - 0.9, a1),
                    flat(p, c, r, a1), flat(p, c, r, a0), GOLD, 0, 0, al, al);
            GateDraw.gradient(q, flat(p, c, r, a0), flat(p, c, r, a1),
                    flat(p, c, r + 0.9, a1), flat(p, c, r + 0.9, a0), GOLD, al, al, 0, 0);
        }
        // short spokes outside the band, turning slowly
        for (int i = 0; i < 36; i++) {
            double ang = i * TAU / 36 + t * 0.0015;
            // The angular half-width at the base is 0.011 rad, narrowing to 30% at the tip.
            // Lengths repeat 3, 6.5, 10 by i%3.
            double w = 0.011;
            double r0 = r + 1.8, r3 = r0 + 3.0 + 3.5 * (i % 3);
            double ka = (0.22 + 0.12 * Math.sin(t * 0.05 + i * 2.1)) * k;
            GateDraw.gradient(q, flat(p, c, r0, ang - w), flat(p, c, r0, ang + w),
                    flat(p, c, r3, ang + w * 0.3), flat(p, c, r3, ang - w * 0.3),
                    (i % 3 == 0) ? HOT : GOLD, ka, ka, 0, 0);
        }
        GateDraw.sprite(q, c, 40 * p.s(), 0.10 * k, GOLD);
        // columns from the circle height down to the ground, slowly circling the gate's axis
        Vec3 foot = new Vec3(p.foot().x, 0, p.foot().z);
        for (int i = 0; i < 12; i++) {
            double ang = hash(i, 51) * TAU + t * 0.0006;
            // The column radius is scaled by p.s() and laid out in world x/z around the foot, not
            // in the gate's plane.
            double pr = (8 + 44 * hash(i, 52)) * p.s();
            double base = (2 + 3 * hash(i, 53)) * p.s();
            Vec3 top = new Vec3(foot.x + Math.cos(ang) * pr, circleY,
                    foot.z + Math.sin(ang) * pr);
            Vec3 bot = new Vec3(top.x, groundY, top.z);
            double ka = (0.16 + 0.10 * hash(i, 54)) * (0.6 + 0.4 * Math.sin(t * 0.021 + i * 1.3)) * k;
            GateDraw.shaft(q, top, bot, base * 0.6, base * 1.5, (i % 3 == 0) ? GOLD : HOT, ka, 0,
                    t * 0.009 + i * 2.3);
        }
        Vec3 gc = p.foot().add(new Vec3(0, 70 * p.s(), 0));
        for (int i = 0; i < 72; i++) {
            // most motes sink from the gate top to the ground, the last ones drift down around the caster
            boolean below = i >= 48;
            double ang = hash(i, 61) * TAU;
            // sqrt of the hash spreads the gate motes evenly over the disc's area instead of
            // bunching them at the centre. Caster motes use unscaled radii 3 to 16.
            double rr = below ? 3 + 13 * hash(i, 62) : 30 * p.s() * Math.sqrt(hash(i, 62));
            double life = (hash(i, 63) + t * (below ? 0.004 : 0.0022) * (0.6 + 0.8 * hash(i, 64))) % 1.0;
            // Caster motes sink from 11 units above the caster to its height. Gate motes fall from
            // 70 pose units above the foot to groundY.
            double y = below ? caster.y + 11 - 11 * life
                    : gc.y - (gc.y - groundY) * life;
            double sway = Math.sin(t * 0.03 + i) * (below ? 0.4 : 2.5);
            Vec3 mote = below
                    ? new Vec3(caster.x + Math.cos(ang) * rr + sway, y, caster.z + Math.sin(ang) * rr)
                    : new Vec3(gc.x + Math.cos(ang) * rr + sway, y, gc.z + Math.sin(ang) * rr);
            double tw = 0.55 + 0.45 * Math.sin(t * 0.17 + i * 3.7);
            // sin(π·life) hides each mote at both ends of its loop. tw makes it twinkle on its own
            // phase.
            GateDraw.sprite(q, mote, below ? 0.16 + 0.14 * hash(i, 65) : 1.3 + 1.5 * hash(i, 65),
                    0.80 * k * tw * Math.sin(Math.PI * life), (i % 4 == 0) ? GOLD : HOT,
                    GateAtlas.STAR);
        }
    }

    /**
     * Smoke: wisps streaming past while falling, a standing bank around the gate's foot, and a pour out through
     * the opening doors.
     */
    static void smoke(GateDraw.Ctx q, Pose p, double t, double fallSpeed, double travel, double open, double endT) {
        // As in dust, each part checks its own pass below.
        if (!q.glow() && !q.shade()) return;
        // wisps streaming past while falling
        double fk = GateDraw.clamp01(fallSpeed / 0.8);
        if (fk > 0.02) {
            for (int i = 0; i < 28; i++) {
                double side = hash(i, 71) < 0.5 ? -1 : 1;
                double x = side * (11 + 5 * hash(i, 72)), z = (hash(i, 73) - 0.5) * 9;
                double cyc = 110;
                // Each wisp loops from 0 to 110 pose units up the gate's sides. Its alpha is
                // sin(πy/110), so it fades out at the loop seam.
                double y = (hash(i, 74) * cyc + t * 1.5 + travel * 1.3) % cyc;
                double al = fk * Math.sin(Math.PI * y / cyc);
                Vec3 a = p.at(x, y, z);
                // The wisp's top end leans up to 15% further outward in x as it rises.
                Vec3 b = p.at(x * (1 + 0.15 * y / cyc), y + 16 + 10 * hash(i, 75), z);
                wispQuad(q, a, b, (2.6 + 2.0 * hash(i, 76)) * p.s(), al, i);
            }
        }
        // the standing bank around the foot
        double sk = GateDraw.smooth((t - 236) / 40.0) * (1 - GateDraw.smooth(endT / 0.5));
        if (sk > 0) {
            for (int i = 0; i < 22; i++) {
                double life = (hash(i, 81) + t * (0.0016 + 0.001 * hash(i, 82))) % 1.0;
                double ang = hash(i, 83) * TAU + t * 0.002;
                double pr = (10 + 26 * hash(i, 84)) * p.s();
                // Puffs sit 4 to 9 pose units below the foot and sink a further 6 over their life.
                // Their ring is squashed to half along world z.
                Vec3 at = p.foot().add(Math.cos(ang) * pr,
                        (-9 + 5 * hash(i, 85) - 6 * life) * p.s(), Math.sin(ang) * pr * 0.5);
                double size = (9 + 8 * hash(i, 86)) * p.s();
                double al = sk * Math.sin(Math.PI * life);
                double roll = hash(i, 87) * TAU + t * 0.003;
                if (q.shade()) GateDraw.sprite(q, at, size, 0.32 * al, 0x00FFFFFF, GateAtlas.SMOKE, roll);
                if (q.glow()) GateDraw.sprite(q, at, size * 0.9, 0.07 * al, BLUE, GateAtlas.SMOKE, roll + 1);
            }
        }
        // smoke pouring out through the opening doors
        double open2 = GateDraw.smooth(open * 1.4) * (1 - GateDraw.smooth(endT / 0.4));
        if (open2 > 0 && q.glow()) {
            for (int i = 0; i < 30; i++) {
                double life = (hash(i, 91) + t * (0.005 + 0.004 * hash(i, 92))) % 1.0;
                // gap() is given open*1.45 as an angle to set the spread, which then widens by up
                // to 2.5 times over each puff's life.
                double side = (hash(i, 93) * 2 - 1) * gap(open * 1.45) * (1 + 1.5 * life);
                double y = 15 + 44 * (0.1 + 0.8 * hash(i, 94)) - 26 * life * life;
                // Puffs move from depth -2 to -48, out the back of the gate, and drop 26·life² in
                // height as they grow.
                double z = -2 - 46 * life;
                GateDraw.sprite(q, p.at(side, y, z), (5 + 13 * life) * p.s(),
                        0.16 * open2 * Math.sin(Math.PI * Math.pow(life, 0.7)),
                        (i % 3 == 0) ? HOT : BLUE, GateAtlas.SMOKE, hash(i, 95) * TAU + t * 0.004);
            }
        }
    }

    /**
     * Feathers: a burst flung out to both sides, then a steady fall of them until the end fades them out.
     */
    static void feathers(GateDraw.Ctx q, Pose p, double t, double spread, double endT) {
        // spread ≤ 0 turns off the burst as well as the steady fall.
        if (!q.glow() || spread <= 0) return;
        // the burst, flung out to both sides
        double burst = t - 236;
        // The burst lasts 80 ticks from t=236 and fades out linearly.
        if (burst > 0 && burst < 80) {
            for (int i = 0; i < 40; i++) {
                int side = (i % 2 == 0) ? 1 : -1;
                // lean is mirrored by side, so both halves fling outward. Example hash 0.5 gives
                // lean 0.45 rad on the right and -0.45 on the left.
                double lean = (-0.3 + 1.5 * hash(i, 151)) * side;
                // Reach saturates with a 16-tick time constant, while the 0.006·burst² term pulls
                // the feathers back down.
                double reach = (20 + 44 * hash(i, 152)) * (1 - Math.exp(-burst / 16.0));
                Vec3 at = p.at(side * 15 + Math.sin(lean) * reach,
                        54 + Math.cos(lean) * reach * 0.8 - 0.006 * burst * burst,
                        3 + (hash(i, 153) - 0.5) * 14);
                GateDraw.sprite(q, at, (1.6 + 1.6 * hash(i, 154)) * p.s(), 0.8 * (1 - burst / 80),
                        (i % 3 == 0) ? BLUE : 0x00FFFFFF, GateAtlas.FEATHER,
                        hash(i, 155) * TAU + burst * 0.05 * side);
            }
        }
        // then a steady fall of feathers
        double k = Math.min(1.0, spread) * (1.0 - GateDraw.smooth(endT / 0.5));
        if (k <= 0) return;
        for (int i = 0; i < 44; i++) {
            int side = (i % 2 == 0) ? 1 : -1;
            double life = (hash(i, 161) + t * (0.0035 + 0.002 * hash(i, 162))) % 1.0;
            double sway = Math.sin(life * 11 + i);
            // Each feather starts 8 to 84 pose units up, drops 70 over its life and moves 14
            // toward -d. sway gives it a side-to-side flutter.
            Vec3 plume = p.at(side * (15 + 36 * hash(i, 163)) + 5 * sway,
                    76 * hash(i, 164) + 8 - 70 * life,
                    3 + (hash(i, 165) - 0.5) * 20 - 14 * life);
            GateDraw.sprite(q, plume, (1.3 + 1.3 * hash(i, 166)) * p.s(),
                    0.55 * k * Math.sin(Math.PI * (life)), (i % 4 == 0) ? BLUE : 0x00FFFFFF,
                    GateAtlas.FEATHER, 1.2 * sway + i);
        }
    }

    /**
     * A ring of light racing outward across the ground, with a ring of dust that rises with it.
     */
    static void groundWave(GateDraw.Ctx q, Vec3 foot, double age) {
        // age is in ticks and the wave lasts 70.
        if (age <= 0 || age > 70) return;
        // Radius and sizes here are world units, not scaled by a pose. Example age 35: radius 560
        // and fade 0.5.
        double r = 16 * age;
        double fade = 1 - age / 70;
        if (q.glow()) {
            GateBeams.ring(q, foot.add(0, 1.5, 0), r, 26, 0.7 * fade, HOT, 72);
            GateBeams.ring(q, foot.add(0, 1.5, 0), r * 0.93, 60, 0.25 * fade, BLUE, 72);
        }
        // The dust puffs ride just inside the light ring, at 78% to 90% of r, and share its fade.
        for (int i = 0; i < 40; i++) {
            double a = i * TAU / 40 + hash(i, 191);
            double rr = r * (0.9 - 0.12 * hash(i, 192));
            double size = (14 + 18 * hash(i, 193));
            Vec3 at = foot.add(Math.cos(a) * rr, 5 + 8 * hash(i, 194), Math.sin(a) * rr);
            if (q.shade()) GateDraw.sprite(q, at, size, 0.3 * fade, 0x00FFFFFF, GateAtlas.SMOKE, a);
            if (q.glow()) GateDraw.sprite(q, at, size * 0.9, 0.08 * fade, DUST, GateAtlas.SMOKE, a + 1);
        }
    }

    /** The caster's flourish, an outward burst of rings, spokes and sparks at the caster's feet. */
    static void castBurst(GateDraw.Ctx q, Vec3 foot, double age, double scale) {
        // Lasts 30 ticks, and everything fades linearly over that time.
        if (age <= 0 || age > 30 || !q.glow()) return;
        double fade = 1 - age / 30;
        // draw in a tighter near band while the burst lasts, restored afterwards
        double nn = q.nearMin, nx = q.nearMax;
        q.nearMin = 0.4; q.nearMax = 1.8;
        try {
            for (int i = 0; i < 2; i++) {
                // The second ring starts 5 ticks after the first and is dimmer and blue.
                double a = age - i * 5;
                if (a <= 0) continue;
                GateBeams.ring(q, foot.add(0, 0.15, 0), (1.0 + 1.3 * a) * scale, (1.2 + 0.12 * a) * scale,
                        0.8 * fade * (i == 0 ? 1 : 0.6), i == 0 ? 0x00FFFFFF : BLUE, 48);
            }
            for (int i = 0; i < 18; i++) {
                double ang = i * TAU / 18 + hash(i, 205);
                double r0 = (0.6 + 1.1 * age) * scale;
                double r1 = (r0 + (2.5 + 3.0 * hash(i, 206)) * scale);
                double w = 0.16 * scale;
                Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                // side lies flat and perpendicular to the spoke, so each spoke is a ground-level
                // wedge narrowing to 30% at its tip.
                Vec3 side = new Vec3(-dir.z, 0, dir.x).scale(w);
                Vec3 a0 = foot.add(dir.scale(r0)).add(0, 0.12, 0);
                Vec3 a1 = foot.add(dir.scale(r1)).add(0, 0.12, 0);
                GateDraw.gradient(q, a0.subtract(side), a0.add(side), a1.add(side.scale(0.3)),
                        a1.subtract(side.scale(0.3)), HOT, 0.8 * fade, 0.8 * fade, 0, 0);
            }
            // sparks leaping up and out
            for (int i = 0; i < 130; i++) {
                double ang = hash(i, 201) * TAU;
                double sp = (0.25 + 0.5 * hash(i, 202)) * scale;
                double up = 0.2 + 0.55 * hash(i, 203);
                // Sparks follow a ballistic path: outward at sp per tick, upward at up·scale per
                // tick, and falling back by 0.012·age².
                Vec3 at = foot.add(Math.cos(ang) * sp * age, 0.2 + up * age * scale - 0.012 * age * age,
                        Math.sin(ang) * sp * age);
                GateDraw.sprite(q, at, (0.06 + 0.08 * hash(i, 204)) * scale, 0.9 * fade,
                        (i % 3 == 0) ? 0x00FFFFFF : BLUE, GateAtlas.STAR, age * 0.2 + i);
            }
        } finally {
            q.nearMin = nn; q.nearMax = nx;
        }
    }

    /** Drifting light motes in a box that wraps around the eye. */
    static void motes(GateDraw.Ctx q, double t, double k) {
        if (k <= 0 || !q.glow()) return;
        // The motes fill a 44-unit box centred on the eye, so they move with the viewer.
        double w = 44;
        // draw in a wider near band while the motes are out, restored afterwards
        double nn = q.nearMin, nx = q.nearMax;
        q.nearMin = 1.5; q.nearMax = 5.0;
        try {
        for (int i = 0; i < 170; i++) {
            // Taking eye coordinates away before wrapping keeps each mote fixed in the world until
            // it leaves the box, then brings it back on the far side.
            double x = wrap(hash(i, 141) * w + 0.6 * Math.sin(t * 0.011 + i) - q.eye.x, w);
            double y = wrap(hash(i, 142) * w + t * (0.012 + 0.02 * hash(i, 143)) - q.eye.y, w);
            double z = wrap(hash(i, 144) * w + 0.6 * Math.cos(t * 0.009 + i * 1.3) - q.eye.z, w);
            // fade motes toward the edge of the box so the wrap isn't seen
            double dd = Math.sqrt(x * x + y * y + z * z);
            // Motes fade as their distance from the eye goes from 14.08 to 21.12, which is inside
            // the box half-size of 22, so the wrap is not seen.
            double clear = 1.0 - GateDraw.smooth((dd - w * 0.32) / (w * 0.16));
            double tw = 0.5 + 0.5 * Math.sin(t * (0.06 + 0.05 * hash(i, 145)) + i * 2.1);
            GateDraw.sprite(q, q.eye.add(x, y, z), 0.1 + 0.16 * hash(i, 146), 0.85 * k * clear * tw,
                    (i % 4 == 0) ? GOLD : (i % 2 == 0) ? HOT : BLUE,
                    (i % 3 == 0) ? GateAtlas.STAR : GateAtlas.GLOW, t * 0.02 + i);
            // Only even motes get a halo. Every fourth mote is gold.
            if (i % 2 == 0) {
                GateDraw.halo(q, q.eye.add(x, y, z), 0.6 + 0.5 * hash(i, 147), 0.3 * k * clear * tw,
                        (i % 4 == 0) ? GOLD : HOT);
            }
        }
        } finally {
            q.nearMin = nn; q.nearMax = nx;
        }
    }

    /**
     * Wraps v into [-w/2, w/2). Example wrap(30, 44): floor(0.68+0.5)=1, giving -14.
     */
    private static double wrap(double v, double w) { return v - Math.floor(v / w + 0.5) * w; }

    /** One smoke streamer as a screen-facing quad. */
    private static void wispQuad(GateDraw.Ctx q, Vec3 a, Vec3 b, double half, double al, int i) {
        // The cross product of the streamer direction and the eye vector gives a sideways axis
        // that faces the camera.
        Vec3 s0 = b.subtract(a).cross(a.subtract(q.eye));
        // Skips a wisp seen end-on, where the axis is zero, or one with no alpha.
        if (s0.lengthSqr() < 1e-8 || al <= 0) return;
        s0 = s0.normalize().scale(half);
        // The shade pass draws the texture white at 0.4·al. The glow pass below adds a hot or blue
        // tint at 0.14·al on the same quad.
        if (q.shade()) GateDraw.tex(q, a.subtract(s0), b.subtract(s0), b.add(s0), a.add(s0),
                GateAtlas.WISP, 0, 1, 0, 1, 0x00FFFFFF, 0.4 * al, 0.4 * al, 0.4 * al, 0.4 * al);
        if (q.glow()) GateDraw.tex(q, a.subtract(s0), b.subtract(s0), b.add(s0), a.add(s0),
                GateAtlas.WISP, 0, 1, 0, 1, (i % 2 == 0) ? HOT : BLUE, 0.14 * al, 0.14 * al, 0.14 * al,
                0.14 * al);
    }
}
