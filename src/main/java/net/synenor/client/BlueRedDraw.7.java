/*
 * Draws the client-side visuals for a blue/red twin-orb effect: a purple shot's flight and impact,
 * a spreading purple smoke cloud, letterbox bars, storm ribbons around a sphere, and a converge
 * sequence in which two orbs orbit, slow and fold into one purple sphere. The timing functions
 * separation, spin, orbitAngle and slowAge map an age to distances, rates and angles. orbitOffsets
 * combines them into two positions, and converge draws the orbs at those positions above a base
 * raised by BlueRedRules.purpleRise. Shared static state is groundY (NaN when unknown) and
 * orbitPhase, which turns every orbit offset. Drawing is split between the body and glow passes of
 * the context, and converge scales c.fade for a moment and then restores it.
 */
package net.synenor.client;

import java.util.ArrayList;
import java.util.List;
import net.synenor.skill.BlueRedRules;
import net.minecraft.world.phys.Vec3;

final class BlueRedDraw {
    /**
     * NaN means no ground height is known: purpleSmoke then places its ground 18 below the sphere,
     * and converge skips its ground pressure wave.
     */
    static double groundY = Double.NaN;

    /**
     * Palettes passed to twinOrb: a leading 0 or 1 followed by seven packed RGB colors.
     */
    static final Palette BLUE_P = new Palette(0,
            0x1A6CFF, 0x0C24E8, 0x1E46FF, 0x3AA8FF, 0x061450, 0x1E46FF, 0xEAF8FF);
    static final Palette RED_P = new Palette(1,
            0xFF0A28, 0x8A0010, 0xFF0A28, 0xFF4A60, 0x2A0008, 0xFF0A28, 0xFFD6DC);

    /**
     * Clamps to the range 0..1, so 1.3 gives 1 and -0.2 gives 0.
     */
    private static double uFade(double fade) {
        return Math.max(0, Math.min(1, fade));
    }

    /**
     * ended is negative while the shot is in flight; otherwise it counts ticks since the end, and
     * fade falls linearly to zero over 18 of them. For example, ended 9 gives fade 0.5, and from
     * 18 on the method returns without drawing anything. R comes from
     * BlueRedRules.shotRadius(power) and scales every size below.
     */
    static void purpleShotFlight(GateDraw.Ctx c, Vec3 origin, Vec3 dir,
            Vec3 head, double t, double ended, double power) {
        var R = BlueRedRules.shotRadius(power);

        double fade = ended < 0 ? 1 : 1 - GateDraw.clamp01(ended / 18);
        if (fade <= 0) return;
        Vec3[] uw = basis(dir);

        // muzzle flash during the first ticks
        if (t < 10) {
            // k runs 0 to 1 over the first 10 ticks: the white glow shrinks from 2.2R toward 0.8R
            // while the sprites grow and fade. At t 5 the glow radius is 1.5R at half strength.
            double k = t / 10;
            if (c.glow()) {
                glow(c, origin, R * (2.2 - 1.4 * k), (1 - k) * flashScale(), 0xFFFFFF);
                fxSprite(c, origin, R * (0.8 + 2.4 * k), 4, 10000,
                        0xF064FF, 0.65 * (1 - k), 0);
                fxSprite(c, origin, R * (0.7 + 1.6 * k), 4, 10001,
                        0xF6D8FF, 0.55 * (1 - k), 1);
                fxSprite(c, origin, R * (1.1 + 1.8 * k), 7, 10002,
                        0xF064FF, 0.45 * (1 - k), k * 1.2);
            }
        }

        // trail behind the head, widening towards it
        double len = Math.min(18 + 14 * power, head.distanceTo(origin));
        // The trail is capped at 18+14*power (32 for power 1) and never reaches back past the
        // origin, so a shot that has just left draws a short trail or none below 0.5.
        if (len > 0.5) {
            int n = 16;
            var pts = new Vec3[n + 1];
            double[] wSmoke = new double[n + 1];
            double[] wFlow = new double[n + 1];
            double[] wCore = new double[n + 1];
            double[] al = new double[n + 1];
            for (int i = 0; i <= n; i++) {
                // u is 0 at the tail end and 1 at the head; points step back from the head by
                // len*(1-u), with a noise wobble that shrinks to zero at the head. Widths grow
                // linearly toward the head, and alpha is u squared times nearFade, so the tail
                // fades out. At u 0.5 the smoke width is 0.545R and alpha is 0.25 times nearFade.
                double u = (double) i / n;
                pts[i] = head.subtract(dir.scale(len * (1 - u)))
                        .add(nvec(10010 + i, t * 0.22).scale(0.05 * (1 - u)));
                wSmoke[i] = R * (0.12 + 0.85 * u);
                wFlow[i]  = R * (0.08 + 0.56 * u);
                wCore[i]  = R * (0.03 + 0.16 * u);
                al[i] = u * u * nearFade(c, pts[i]);
            }
            // Dark smoke is drawn in the body pass; the purple flow and pale core ribbons, each
            // narrower than the last, are drawn in the glow pass.
            if (c.body()) fxRibbon(c, pts, wSmoke, al, 3, 10020, 0x24064A, 0.48 * fade);
            if (c.glow()) {
                fxRibbon(c, pts, wFlow, al, 1, 10021, 0x9A2CFF, 0.55 * fade);
                fxRibbon(c, pts, wCore, al, 1, 10022, 0xF6D8FF, 0.65 * fade);
            }
        }

        // In flight, the sphere radius breathes by up to 2%. Each of the four bolts starts near
        // the sphere surface, ends at a wandering point behind the head pushed sideways along the
        // basis vectors, and is drawn twice with the same seed and timing, first wide purple and
        // then thin white.
        if (ended < 0) {
            double s = R * (1 + 0.02 * Math.sin(t * 0.38));
            hollowDistortion(c, head, s, t + 60, 0.7 + 0.4 * power, 10030L);
            if (c.body()) orb(c, head, s, 2, 15, 0x9A2CFF, 1);
            if (c.glow()) {
                for (int b = 0; b < 4; b++) {
                    Vec3 d0 = nvec(10040 + b, t * 0.32).normalize();
                    Vec3 tail = head.subtract(dir.scale(R * (1.8 + 1.6 * vnoise(10060 + b, t * 0.4))))
                            .add(uw[0].scale(R * 0.9 * snoise(10045 + b, t * 0.35)))
                            .add(uw[1].scale(R * 0.9 * snoise(10055 + b, t * 0.35)));
                    liveBolt(c, head.add(d0.scale(s * 0.85)), tail, 8, 0.45,
                            R * 0.022, 0x9A2CFF, 0.85, 10070 + b * 13L, t, 1, 17);
                    liveBolt(c, head.add(d0.scale(s * 0.85)), tail, 8, 0.45,
                            R * 0.008, 0xFFFFFF, 0.8, 10070 + b * 13L, t, 1, 5);
                }
            }
        } else {
            // impact burst after the shot has ended
            double k = GateDraw.clamp01(ended / 18);
            // After the end, k covers the same 18-tick span as fade, so the burst and the fade
            // finish together. Twelve dark puffs move outward from 0.5R, cycling three colors by i
            // % 3.
            if (c.body()) {
                for (int i = 0; i < 12; i++) {
                    Vec3 d = nvec(10092 + i, 0).normalize();
                    fxSprite(c, head.add(d.scale(R * (0.5 + 3.0 * k))), R * (0.65 + 1.3 * k),
                            3, 10093 + i, i % 3 == 0 ? 0x07020F : i % 3 == 1 ? 0x2A0650 : 0x5A2096,
                            0.58 * fade, ended * 0.05 + i);
                }
            }
            if (c.glow()) {
                glow(c, head, R * (2.2 + 3.4 * k), (1 - k) * flashScale(), 0xFFFFFF);
                fxSprite(c, head, R * (1.0 + 4.2 * k), 4, 10090, 0xF064FF,
                        0.85 * (1 - k), 0);
                fxSprite(c, head, R * (1.1 + 3.0 * k), 4, 10091, 0xF6D8FF,
                        0.65 * (1 - k), 1);
                fxSprite(c, head, R * (1.5 + 3.0 * k), 7, 10095, 0xF6D8FF,
                        0.7 * (1 - k), k);
                // Spike directions come from three hash draws with the vertical part scaled by
                // 0.7. Seeds step by 37, so the four draws per spike (sd to sd+3) never overlap
                // between spikes. Length eases out as 1-(1-k)^3, so at k 0.5 a spike has 0.875 of
                // its full length of 4R plus 6R times a hash draw, measured from 0.4R off center.
                for (int i = 0; i < 16; i++) {
                    long sd = 10110 + i * 37L;
                    var d = new Vec3(
                            hash(sd) * 2 - 1,
                            (hash(sd + 1) * 2 - 1) * 0.7,
                            hash(sd + 2) * 2 - 1).normalize();
                    double spikeLen = R * (4.0 + 6.0 * hash(sd + 3)) * (1 - Math.pow(1 - k, 3));
                    fxBeam(c, head.add(d.scale(R * 0.4)), head.add(d.scale(R * 0.4 + spikeLen)),
                            R * 0.25 * (1 - k), 0.02, 5, 10120 + i,
                            i % 2 == 0 ? 0xFFFFFF : 0xF064FF, (1 - k) * fade);
                }
                // The spark count drops linearly from 80 at the end moment to 0 as k reaches 1.
                sparks(c, head, R * (1.2 + 4.0 * k), ended, (int) (80 * (1 - k)), 0xF6D8FF, 10096);
            }
        }
    }

    static final List<Vec3> CHARGED = new ArrayList<>();
    /**
     * separation blends toward this distance between orb centers once age passes 90, over a span
     * of 34.
     */
    static final double FACE_GAP = 3.0;

    /**
     * An extra yaw applied to both orbit offsets, so it also turns faceAxis.
     */
    static double orbitPhase;

    /**
     * The age at which faceAxis samples the red orb's offset.
     */
    static final int FACE_REST = 128;
    static final double TOUCH_V = 76.0;
    static final double VOID_R = 3.7, VOID_GAP = 5.8, VOID_RIM = 1.0;

    /**
     * The ground is groundY when known, otherwise 18 below at. The first 24 clouds are spread by
     * the golden angle 2.39996 rad and ease out from radius 6 over 55 to 90 ticks. For example, at
     * after 30 with hash draws of 0.5, k is 30/72.5 = 0.414 and rad is 6+145*0.657, about 101.
     * Their alpha rises over the first 5 ticks and fades from 50 to 110.
     */
    static void purpleSmoke(GateDraw.Ctx c, Vec3 at, double s, double after, double fade) {
        double ground = Double.isNaN(groundY) ? at.y - 16.0 - 2.0 : groundY;
        for (int i = 0; i < 24; i++) {
            long sd = 6100 + i;
            double a = i * 2.39996 + hash(sd) * 0.5;
            double k = GateDraw.clamp01(after / (55.0 + 35.0 * hash(sd + 2)));
            double rad = 6 + (120 + 50 * hash(sd + 1)) * (1 - (1 - k) * (1 - k));
            double y = ground + 2 + 9 * hash(sd + 3) + after * 0.10 * hash(sd + 4);
            double size = 10 + 18 * hash(sd + 5) + after * 0.34;
            double al = GateDraw.smooth(after / 5) * (1 - GateDraw.clamp01((after - 50) / 60)) * 0.55 * fade;
            fxSprite(c, new Vec3(at.x + Math.cos(a) * rad, y, at.z + Math.sin(a) * rad),
                    size, 3, (int) (sd % 977), i % 3 == 0 ? 0x2A0650 : i % 3 == 1 ? 0x4A1A80 : 0x7A3AC0,
                    al, after * 0.008 + i);
        }
        // expanding ground front
        double front = 200 * (1 - Math.pow(1 - GateDraw.clamp01(after / 60), 2));
        // The front's radius eases out to 200 by after 60. Each puff waits r/160*40 ticks (40 for
        // r 160), so farther puffs start later, then lives 50 ticks. Puffs are skipped before they
        // start and after they end, and alpha sin(pi*life) peaks at mid-life.
        for (int i = 0; i < 24; i++) {
            long sd = 6500 + i;
            double a = i * 2.39996 + hash(sd) * 0.7;
            double r = Math.max(6, front * (0.25 + 0.7 * hash(sd + 1)));
            double life = GateDraw.clamp01((after - r / 160 * 40) / 50);
            if (life <= 0 || life >= 1) continue;
            double y = ground + 1 + 22 * life * (0.5 + hash(sd + 2));
            double size = 5 + 16 * life + 7 * hash(sd + 3);
            var q = new Vec3(at.x + Math.cos(a) * (r + 8 * life), y, at.z + Math.sin(a) * (r + 8 * life));
            fxSprite(c, q, size, 3, (int) (sd % 977),
                    i % 3 == 0 ? 0x6A2AB0 : i % 3 == 1 ? 0x4A1A80 : 0x8A4AD0,
                    0.5 * Math.sin(Math.PI * life) * fade, after * 0.01 + i);
        }
        // puffs around the sphere itself
        for (int i = 0; i < 12; i++) {
            // Twelve puffs sit on the sphere of radius s and drift out to at most 1.2s as grow
            // eases over 40 ticks; they fade between after 30 and 80.
            long sd = 6300 + i;
            var d = nvec(sd, 0).normalize();
            double grow = 1 - Math.pow(1 - GateDraw.clamp01(after / 40), 2);
            fxSprite(c, at.add(d.scale(s * (0.85 + 0.35 * grow * hash(sd + 1)))),
                    s * (0.33 + 0.28 * hash(sd + 2)) * (1 + 0.6 * grow), 3, (int) (sd % 977),
                    i % 2 == 0 ? 0x5A2096 : 0x2A0650,
                    0.4 * GateDraw.smooth(after / 4) * (1 - GateDraw.clamp01((after - 30) / 50)) * fade,
                    after * 0.01 + i);
        }
    }

    /**
     * Bars lie on a plane 0.5 ahead of the eye, where the half view height is 0.5*tanHalf. right
     * falls back to +X when look is vertical and the cross product vanishes. Each bar runs from an
     * inner edge at h*(1-2*amount) out to 3h and is 5h to each side, so amount 0.25 covers a
     * quarter of the view at the top and at the bottom, and 0.5 closes it.
     */
    static void blackBars(GateDraw.Ctx c, Vec3 eye, Vec3 look, double amount, double tanHalf) {
        if (amount <= 0) return;
        var right = look.cross(new Vec3(0, 1, 0));
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        var up = right.cross(look).normalize();
        var o = eye.add(look.scale(0.5));

        double h = 0.5 * tanHalf, w = h * 5;
        for (int e = -1; e <= 1; e += 2) {
            var inner = o.add(up.scale(e * h * (1 - 2 * amount)));
            var outer = o.add(up.scale(e * h * 3));
            fxQuad(c, inner.subtract(right.scale(w)), inner.add(right.scale(w)),
                    outer.add(right.scale(w)), outer.subtract(right.scale(w)),
                    16, 0, 0, 1, 1, 1, 1, 0, 1);
        }
    }

    /**
     * Each band is an arc around at in a plane whose normal is a noise vector tilted upward by
     * 0.6. The band turns at a hashed speed whose sign comes from a hash draw, and its radius
     * wobbles around about s. Seeds are spaced 61 apart, so each band's draws sd to sd+9 stay
     * separate. The taper sin(pi*t) takes the width to zero at both ends.
     */
    static void stormBands(GateDraw.Ctx c, Vec3 at, double s, double age, int count, double alpha) {
        for (int i = 0; i < count; i++) {
            long sd = 2000L + i * 61L;

            var n = nvec(sd, age * 0.004 + i).add(new Vec3(0, 0.6, 0)).normalize();
            Vec3[] uw = basis(n);
            double speed = (0.06 + 0.14 * hash(sd + 1)) * (hash(sd + 2) < 0.5 ? 1 : -1);
            double sweep = 1.6 + 2.6 * hash(sd + 3);
            double base = s * (0.95 + 0.35 * hash(sd + 4))
                    * (1 + 0.12 * Math.sin(age * (0.03 + 0.03 * hash(sd + 5)) + i));
            double width = s * (0.010 + 0.022 * hash(sd + 6));

            int k = 30;
            var pts = new Vec3[k + 1];
            double[] widths = new double[k + 1];
            double a0 = hash(sd + 7) * Math.PI * 2 + age * speed;
            for (int j = 0; j <= k; j++) {
                double t = (double) j / k;
                // Multiplying by signum(speed) makes each arc extend in its direction of rotation.
                double a = a0 + t * sweep * Math.signum(speed);
                double rad = base * (1 + 0.14 * snoise(sd + 8, t * 3 + age * 0.05));
                pts[j] = at
                        .add(uw[0].scale(Math.cos(a) * rad))
                        .add(uw[1].scale(Math.sin(a) * rad))
                        .add(n.scale(s * 0.12 * snoise(sd + 9, t * 2 + age * 0.04)));
                widths[j] = width * Math.sin(Math.PI * t);
            }

            // Every fifth band is pale at 0.6 strength; the rest alternate between two purples.
            int color = i % 5 == 0 ? 0xF6D8FF : i % 2 == 0 ? 0xF064FF : 0x9A2CFF;
            fxRibbon(c, pts, widths, 5, (int) (sd % 991),
                    color, (i % 5 == 0 ? 0.6 : 0.8) * alpha);
        }
    }

    /**
     * Until age 4 this holds at 0.3; it then eases out to 5.5 at age 12 (age 8 gives k 0.5 and
     * 0.3+5.2*0.75 = 4.2). After that the spinning distance narrows by up to 2.3 between ages 12
     * and 90, with a 0.1 wobble, and then blends toward FACE_GAP from 90.
     */
    static double separation(double age) {
        int b = 4, ct = 12, pl = 40, le = 90, fa = 112, se = 116;
        if (age < ct) {
            double k = GateDraw.clamp01((age - b) / (ct - b));
            return 0.3 + 5.2 * (1 - Math.pow(1 - k, 2));
        }
        double spinning = 5.5 - 2.3 * GateDraw.smooth((age - ct) / (le - ct))
                + 0.1 * Math.sin((age - ct) * 0.17);
        return spinning + (FACE_GAP - spinning)
                * GateDraw.smooth((age - le) / (se + 8 - le));
    }

    // Eases from full speed down to the slow rate between a and b, holds it until end, then runs normally.
    static double slowAge(double age) {
        // The rate falls linearly from 1 to s between a and b, which gives the quadratic term; at
        // b both branches give 100. It stays at 0.2 until 116 (value 102.4), then runs at full
        // rate, so age 120 maps to 106.4.
        double a = 94.0, b = 104.0, end = 116.0, s = 0.2;
        if (age <= a) return age;
        if (age <= b) {

            return a + (age - a) - (1 - s) * (age - a) * (age - a) / (2 * (b - a));
        }
        double atB = a + (b - a) * (1 + s) / 2;
        return atB + s * (Math.min(age, end) - b) + Math.max(0, age - end);
    }

    /**
     * The rising rate is a 0.08 base, plus 0.16 eased in over ages 12 to 40, plus 0.46 times
     * ((age-40)/50)^1.5 up to age 90. It is then scaled by (1-k)^2.4 with k over ages 90 to 128,
     * so spin stops at 128; at age 109 the factor is 0.5^2.4, about 0.19. converge divides by 0.7
     * to normalize.
     */
    static double spin(double age) {
        int ct = 12, pl = 40, le = 90, fa = 112;
        double up = 0.08
                + 0.16 * GateDraw.smooth((age - ct) / (pl - ct))
                + 0.46 * Math.pow(GateDraw.clamp01((age - pl) / (le - pl)), 1.5);

        double k = GateDraw.clamp01((age - le) / (128 - le));
        return up * Math.pow(1 - k, 2.4);
    }

    // Integrates the spin rate over age in half-tick steps.
    static double orbitAngle(double age) {
        // The last step is shortened to age - t, so age 1.2 weights t 0, 0.5 and 1 by 0.5, 0.5 and
        // 0.2. Ages of 0 or less give 0, and the work grows with age: age 128 takes 256 steps per
        // call.
        double a = 0;
        for (double t = 0; t < age; t += 0.5) a += spin(t) * Math.min(0.5, age - t);
        return a;
    }

    /**
     * The result does not depend on age: every orbit lies in the plane basis(+Y) spans.
     */
    static Vec3 orbitNormal(double age) {
        return new Vec3(0, 1, 0);
    }

    /**
     * Blue's radius is d*0.5*settle and red's is d*0.5*(1+0.35*(1-settle)), with red placed about
     * pi ahead plus a wobble that dies out with settle. As settle goes from 0 to 1, the pair moves
     * from red circling a near-central blue to opposite points of a circle of diameter d. Both
     * offsets are then yawed by orbitPhase.
     */
    static Vec3[] orbitOffsets(double age) {
        double th = orbitAngle(age);
        double d = separation(age);
        double settle = GateDraw.smooth((age - 40.0) / 50.0);
        var n = orbitNormal(age);
        Vec3[] uw = basis(n);

        double gap = Math.PI + 0.3 * Math.sin(age * 0.07) * (1 - settle);

        double join = settle;
        double rb = d * 0.5 * join;
        double rr = d * 0.5 * (1 + 0.35 * (1 - join));
        var blue = uw[0].scale(Math.cos(th) * rb).add(uw[1].scale(Math.sin(th) * rb));
        var red = uw[0].scale(Math.cos(th + gap) * rr).add(uw[1].scale(Math.sin(th + gap) * rr));

        return new Vec3[] { yaw(blue, orbitPhase), yaw(red, orbitPhase) };
    }

    /**
     * Rotates about the Y axis by a radians: (1,0,0) with a of pi/2 becomes (0,0,1).
     */
    static Vec3 yaw(Vec3 v, double a) {
        return new Vec3(v.x * Math.cos(a) - v.z * Math.sin(a), v.y,
                v.x * Math.sin(a) + v.z * Math.cos(a));
    }

    /**
     * Takes the horizontal direction of the red orb at age FACE_REST, falling back to +X when it
     * is vertical; converge splits the fading pair along it.
     */
    static Vec3 faceAxis() {
        var r = orbitOffsets(FACE_REST)[1];
        var h = new Vec3(r.x, 0, r.z);
        return h.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : h.normalize();
    }

    static Vec3[] convergeOffsets(double age) {

        return orbitOffsets(age);
    }

    /**
     * The timeline runs in ticks: the orbs touch before ct 12, spin up through pl 40 and le 90,
     * surge until fa 112, and settle at se 116. From age 128 the fold branch replaces everything
     * else. center rises with BlueRedRules.purpleRise.
     */
    static void converge(GateDraw.Ctx c, Vec3 base, double age, Vec3 eye, Vec3 look) {
        int ct = 12, pl = 40, le = 90, fa = 112, se = 116;
        var center = base.add(0, BlueRedRules.purpleRise(age), 0);

        // the two orbs fold into one purple sphere
        if (age >= se + 12) {
            // born grows over ages 116 to 194. The shrinking pair sits at plus and minus
            // 1.5*(1-born) along faceAxis, drawn with c.fade scaled by 1-born, which is then
            // restored so the purple sphere (radius up to 6) and later draws use full fade.
            double born = GateDraw.smooth((age - se) / (194 - se));
            var a = faceAxis().scale(1.5 * (1 - born));
            double f0 = c.fade;
            c.fade = f0 * (1 - born);
            twinOrb(c, center.subtract(a), 1.5 * (1 - 0.5 * born), age, BLUE_P, Vec3.ZERO, 0, 1 - born);
            twinOrb(c, center.add(a), 1.5 * (1 - 0.5 * born), age, RED_P, Vec3.ZERO, 77777L, 1 - born);
            c.fade = f0;

            if (c.body()) orb(c, center, 0.3 + 5.7 * born, 2, 1, 0x9A2CFF, born);
            if (c.glow()) {
                glow(c, center, 2 + 10 * born, 0.7 * born, 0x9A2CFF);
                stormBands(c, center, 0.3 + 5.7 * born, age, 10, born);
            }
            return;
        }

        var o = convergeOffsets(age);
        var blue = center.add(o[0]);
        var red = center.add(o[1]);
        // After ct, the ring, storm and drag effects fade in over 8 ticks, and the rings fade out
        // again over the 32 ticks from le.
        if (age > ct) {
            double in = GateDraw.smooth((age - ct) / 8.0);
            double ring = in * (1 - GateDraw.smooth((age - le) / (fa - le + 10)));
            spinBand(c, base, age, 0, ring);
            spinBand(c, base, age, 1, ring);
            coreStorm(c, center, age, in);
            drag(c, base, age, 0, BLUE_P, in);
            drag(c, base, age, 1, RED_P, in);
        }

        // positions half a tick earlier, for the orbs' velocity
        var o0 = convergeOffsets(Math.max(0, age - 0.5));
        // The same center and offsets half a tick earlier, with the age clamped at 0; doubling the
        // difference gives each orb's velocity per tick.
        var c0 = base.add(0, BlueRedRules.purpleRise(Math.max(0, age - 0.5)), 0);
        // surge eases in between ages 90 and 112 and strengthens the lights, orbs and center glow.
        double surge = GateDraw.smooth((age - le) / (fa - le));
        mapLight(c, blue, 9 + 3 * surge, 0x2A7CFF, 0.5 + 0.3 * surge);
        mapLight(c, red, 9 + 3 * surge, 0xFF0A28, 0.5 + 0.3 * surge);
        // The red orb grows from 0.4 to 1.1 between ages 12 and 90; blue stays at 1.1.
        double redR = 0.4 + 0.7 * GateDraw.smooth((age - ct) / (le - ct));
        if (age > ct) {
            orbTrail(c, base, age, 0, BLUE_P, 1.1);
            orbTrail(c, base, age, 1, RED_P, redR);
        }

        var vb = blue.subtract(c0.add(o0[0])).scale(2.0);
        var vr = red.subtract(c0.add(o0[1])).scale(2.0);
        if (age > ct) {
            double pull = GateDraw.smooth((age - ct) / 8.0);
            inflow(c, blue, 1.1, slowAge(age), 45, 0x46D2FF, 0x1E46FF, 7700L, pull);
            inflow(c, red, redR, slowAge(age), 45, 0xFF4A60, 0xFF0A28, 7800L, pull);
        }

        // draw the farther orb first
        double amb = slowAge(age);
        if (red.distanceTo(c.eye) > blue.distanceTo(c.eye)) {
            twinOrb(c, red, redR, amb, RED_P, vr, 77777L, surge);
            twinOrb(c, blue, 1.1, amb, BLUE_P, vb, 0L, surge);
        } else {
            twinOrb(c, blue, 1.1, amb, BLUE_P, vb, 0L, surge);
            twinOrb(c, red, redR, amb, RED_P, vr, 77777L, surge);
        }

        if (c.glow() && surge > 0) {
            double flick = 0.6 + 0.4 * Math.abs(Math.sin(age * 2.3));
            glow(c, center, 0.4 + 0.3 * flick, 0.3 * surge * flick, 0xF064FF);
            glow(c, center, 1.4, 0.3 * surge, 0x9A2CFF);
            for (int b = 0; b < 6; b++) {
                var d = nvec(3880 + b, age * 0.35).normalize();
                liveBolt(c, center, center.add(d.scale(0.7 + 0.9 * vnoise(3890 + b, age * 0.5))), 5, 0.5, 0.018,
                        b % 2 == 0 ? 0xF064FF : 0x9A2CFF, surge, 3895 + b * 11, age, 1.0);
            }
        }

        // Normalizing by the 0.7 peak puts the spin on a 0..1 scale. The dark bolt count truncates
        // 2+4*max, so 0.5 gives 4 bolts.
        double spinNow = spin(age) / 0.7;
        if (c.body()) {
            int dark = (int) (2 + 4 * Math.max(spinNow, surge));
            for (int j = 0; j < dark; j++) {
                var from = red.add(nvec(3000 + j, age * 0.06).scale(0.5));
                var to = blue.add(nvec(3100 + j, age * 0.06).scale(0.5));
                liveBolt(c, from, to, 9, 0.3,
                        0.008 + 0.01 * spinNow, 0x050002, 0.9, 3200 + j * 29, age, 0.9);
            }
        }
        // Everything below belongs to the glow pass only.
        if (!c.glow()) return;

        // flash at the moment the orbs first touch
        double contact = 1 - GateDraw.clamp01((age - 4) / (ct - 4));
        // contact is 1 up to age 4 and falls to 0 at age 12, while the flash sprite grows from 1
        // to 6.
        if (contact > 0) {
            fxSprite(c, center, 1.0 + 5.0 * (1 - contact), 4, 3900,
                    0xF6D8FF, contact, 0);
            sparks(c, center, 1.0 + 3.0 * (1 - contact), age, 40, 0xF064FF, 3910);
        }

        double build = spin(age) / 0.7;
        GateDraw.smooth((age - fa) / 8.0);
        // link is the strongest of the three drivers and sets the beam width and the spark
        // amounts. The coloured bolts reuse the dark bolts' endpoints and seeds, and their count
        // truncates, so at contact 1 with build and surge 0 there are 7.
        double link = Math.max(contact, Math.max(build, surge));
        int bolts = (int) (3 + 4 * contact + 7 * build + 2 * surge);
        for (int j = 0; j < bolts; j++) {
            var from = red.add(nvec(3000 + j, age * 0.06).scale(0.5));
            var to = blue.add(nvec(3100 + j, age * 0.06).scale(0.5));
            int col = j % 3 == 0 ? 0xFF4A60 : j % 3 == 1 ? 0x46D2FF : 0xF064FF;
            liveBolt(c, from, to, 9, 0.3,
                    0.014 + 0.025 * build + 0.020 * surge, col, 0.6 - 0.2 * surge, 3200 + j * 29, age, 0.9);
        }

        fxBeam(c, red, blue, 0.20 + 0.25 * link, 0.20 + 0.25 * link, 1, 3290, 0xF064FF,
                (0.22 - 0.1 * surge) * link);

        // Four spark clusters sit at 20, 40, 60 and 80% of the way from red to blue; at link 1 and
        // surge 1 each gets 8+22-14 = 16 sparks.
        for (int k = 0; k < 4; k++) {
            double f = 0.2 + 0.2 * k;
            sparks(c, red.add(blue.subtract(red).scale(f)), 0.8 + 0.6 * link, age * 1.5,
                    (int) (8 + 22 * link - 14 * surge), k % 2 == 0 ? 0xF064FF : 0x9A2CFF, 3300 + k * 7);
        }

        // This needs a known groundY: the ring sits 0.1 above the ground below center and widens
        // from 2 to 24 as contact falls.
        if (contact > 0 && !Double.isNaN(groundY)) {
            double k = 1 - contact;
            double radius = 2.0 + 22.0 * k;
            double em = 2.6 * contact;
            pressureWave(c, new Vec3(center.x, groundY + 0.1, center.z),
                    new Vec3(0, 1, 0), radius, em, age, 3960L, contact, 0xFFF4F4);
        }

        // Streaks start once build exceeds 0.2, number 50*build (truncated), and reach 4 beyond
        // the current separation.
        if (build > 0.2) {
            streaks(c, center, 0.30, separation(age) + 4.0, age, (int) (50 * build),
                    0xF064FF, 3400, 2.0, build, true);
        }
    }

}
