/*
 * Draws the blue and red effects each frame from nothing but the effect's age, seeds and the
 * passed context. Repeating elements (plumes, torn fragments, stroke waves, ruptures) share one
 * scheme: age divided by a lifetime plus a hashed offset gives a phase, its floor is a cycle
 * index, and mixing that index into the seed redraws the element's shape every cycle. Shapes are
 * built as point and width arrays and handed to the ribbon, sprite and beam helpers. Body geometry
 * is emitted only when c.body() holds and halos only when c.glow() holds, so callers run the same
 * methods once per pass.
 */
package net.synenor.client;
import net.minecraft.world.phys.Vec3;

/**
 * Drawing helpers for the blue and red effects. Every shape is derived deterministically from
 * hashes and noise of the effect's age and seeds, so nothing is stored between frames.
 */
final class BlueRedDraw {

    /** Plumes of sprites that either fall in toward {@code at} ({@code inward}) or burst outward
     *  from it. Each plume lives one cycle and is reseeded for the next; a short streak along the
     *  path trails every sprite. */
    static void fall(GateDraw.Ctx c, Vec3 at, double r, double age,
                     int count, long seed, int color, double alpha, boolean inward) {
        // Each plume gets its own seed, spaced 131 apart, so its lifetime, phase offset and
        // per-cycle shape are independent of the others.
        for (int i = 0; i < count; i++) {
            long sd = seed + i * 131L;
            double life = 28.0 + 34.0 * hash(sd);                       // plume lifetime 28-62
            // The hashed offset dephases plumes so they do not all restart together.
            double ph = age / life + hash(sd + 1);
            long cyc = (long) Math.floor(ph);
            double p = ph - cyc;                                        // phase within the current cycle
            // Mixing the cycle index into the seed gives each cycle a fresh direction, size and
            // swirl. Example: age 100, life 50, offset 0.3 gives ph 2.3, cyc 2, p 0.3 and cs = sd
            // + 15838.
            long cs = sd + cyc * 7919L;
            Vec3 pos = fallAt(at, cs, r, p, inward);
            // Cubic ease: inward plumes start slow and accelerate into the centre, outward ones
            // leave fast and slow down. At p 0.5 inward ease is 0.125 and outward ease is 0.875.
            double ease = inward ? p * p * p : 1.0 - Math.pow(1.0 - p, 3.0);
            // Size falls as the plume progresses, by up to 70% inward and up to 40% outward.
            double size = (0.07 + 0.26 * hash(cs + 6))
                    * (inward ? 1.0 - 0.7 * ease : 1.0 - 0.4 * ease);
            // The two smooth factors take p/0.12 and (1-p)/0.08, tying the fade-in to the start of
            // the cycle and the fade-out to its last 8%.
            double a = alpha * GateDraw.smooth(p / 0.12) * GateDraw.smooth((1.0 - p) / 0.08);
            // Sprites closer than 1.5 to the eye and invisible ones are skipped.
            if (pos.distanceTo(c.eye) < 1.5 || a <= 0) continue;
            fxSprite(c, pos, size, 10, (int) (cs % 991L), color, a, age * (hash(cs + 7) - 0.5) * 0.8 + i);
            // streak back along the path
            Vec3 back = fallAt(at, cs, r, Math.max(0.0, p - 0.08), inward);
            // The streak is drawn only when it reaches past the sprite's own size.
            if (back.distanceTo(pos) > size)
                fxBeam(c, back, pos, 0.005, size * 0.35, 5, (int) (cs % 991L) + 1,
                        inward ? 0x9DBBFF : 0xFF4A60, a * 0.6);
        }
    }

    /** A plume's position at phase p: a fixed direction swept by a fixed angle, its radius easing
     *  from far to near (inward) or from near outward. Pure and deterministic. */
    private static Vec3 fallAt(Vec3 at, long cs, double r, double p, boolean inward) {
        // The vertical part of the random direction is scaled by 0.7 before normalizing, which
        // flattens plume directions toward the horizontal plane.
        Vec3 dir = new Vec3(2 * hash(cs) - 1, (2 * hash(cs + 1) - 1) * 0.7, 2 * hash(cs + 2) - 1).normalize();
        double far = r * (2.6 + 2.6 * hash(cs + 3));
        double near = r * 0.3;
        double swirl = (hash(cs + 4) < 0.5 ? 1 : -1) * (1.5 + 2.0 * hash(cs + 5));
        double ease = inward ? p * p * p : 1.0 - Math.pow(1.0 - p, 3.0);
        // Inward radius runs from far at p 0 to near at p 1. Outward radius runs from near to 1.4
        // times far. Example: r 1 and far 3.9 give an inward radius at p 0.5 of 3.9 - 3.6 * 0.125
        // = 3.45.
        double rad = inward ? far - (far - near) * ease : near + (far * 1.4 - near) * ease;
        // Outward plumes turn by only a fifth of their swirl, so they travel much straighter than
        // inward ones.
        double turn = swirl * ease * (inward ? 1.0 : 0.2);
        // Rotates dir about the vertical axis by turn and leaves its y component unchanged.
        Vec3 d = new Vec3(dir.x * Math.cos(turn) - dir.z * Math.sin(turn), dir.y,
                dir.x * Math.sin(turn) + dir.z * Math.cos(turn));
        return at.add(d.scale(rad));
    }

    /** Red orb with the default up direction. */
    static void redOrb(GateDraw.Ctx c, Vec3 at, double size, double age) {
        // Delegates with straight up as the lean direction.
        redOrb(c, at, size, age, new Vec3(0, 1, 0));
    }

    /** Red orb at full reach. */
    static void redOrb(GateDraw.Ctx c, Vec3 at, double size, double age, Vec3 back) {
        // Passes reach 1.0, which skips the vortex and uses the slower rhythm and narrower outer
        // glow.
        redOrb(c, at, size, age, back, 1.0);
    }

    /** The red orb: smears, mass and core in the body pass, stroke waves, then layered glows.
     *  {@code back} is the direction the smears and strokes lean toward; {@code reach} < 1 adds
     *  the ink vortex, quickens the stroke rhythm and widens the outer glow. */
    static void redOrb(GateDraw.Ctx c, Vec3 at, double size, double age, Vec3 back, double reach) {
        // A near-zero back falls back to up, so later scaling and basis building always get a unit
        // vector.
        back = back.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : back.normalize();
        // The two sines make the orb pulse between roughly 0.89 and 1.11 of its size.
        double breath = 1.0 + 0.07 * Math.sin(age * 1.3) + 0.04 * Math.sin(age * 2.9 + 1.0);
        double s = size * breath;
        double period = reach < 1.0 ? 9.0 : 12.0;                      // shorter reach: faster rhythm
        // Two wave tracks run side by side, with wave() dephasing track 1 by half a period.
        Wave[] waves = {wave(age, 0, back, period), wave(age, 1, back, period)};
        // The body pass draws in order: smears, optional vortex, mass behind the core, core, then
        // mass in front. This lets the front half of the mass overlap the core while the back half
        // lies under it.
        if (c.body()) {
            double coreD = at.distanceTo(c.eye);
            redSmears(c, at, s, age, back, reach);
            if (reach < 1.0) inkVortex(c, at, s, age);
            redMass(c, at, s, age, coreD, false);            // mass behind the core
            orb(c, at, s * 0.6, 1, 4, 0xFF0A28, 1.0);        // the core
            redMass(c, at, s, age, coreD, true);             // mass in front of the core
            inkTorn(c, at, s, age, back, reach);
        }
        // Strokes run in both passes and decide internally what to draw in each. They get 60% of
        // the orb's reach.
        for (Wave w : waves) strokes(c, at, s, w, reach * 0.6, 1.0);
        if (!c.glow()) return;
        glow(c, at, s * 0.4, 0.50, 0xFF0A28);
        glow(c, at, s * 1.3, 0.75, 0xFF0A28);
        glow(c, at, s * 2.4, 0.60 * flicker(age, 7), 0xFF4A60);
        glow(c, at, s * 4.0, 0.45, 0xFF0A28);
        // The outermost glow grows to 9 sizes and gets more opacity when reach is below 1.
        glow(c, at, s * (reach < 1.0 ? 9 : 6),
                (reach < 1.0 ? 0.40 : 0.25) * flicker(age, 11), 0xFF5A78);
    }

    /** Tapered tendrils rooted near the core and trailing along {@code back}. */
    private static void redSmears(GateDraw.Ctx c, Vec3 at, double size, double age, Vec3 back, double reach) {
        Vec3[] uw = basis(back);
        for (int i = 0; i < 5; i++) {
            long sd = 7400 + i * 59L;
            // Five tendrils are spread evenly around a circle, each jittered by up to 0.6 of its
            // slot. The circle turns slowly with age.
            double ang = (i + 0.6 * hash(sd)) / 5.0 * Math.PI * 2 + age * 0.03;
            double off = size * (0.25 + 0.35 * hash(sd + 1));           // root near the core, not the rim
            Vec3 root = at.add(uw[0].scale(Math.cos(ang) * off)).add(uw[1].scale(Math.sin(ang) * off));
            // Length scales with reach, so a shorter reach gives shorter smears.
            double L = size * reach * (1.6 + 1.6 * vnoise(sd + 2, age * 0.08));
            double w0 = size * (0.35 + 0.25 * hash(sd + 3));
            int k = 14;
            Vec3[] pts = new Vec3[k + 1];
            double[] w = new double[k + 1];
            for (int j = 0; j <= k; j++) {
                double t = (double) j / k;
                // Points advance along back with t. The noise wander is scaled by t, so the root
                // stays put and the free end drifts most.
                pts[j] = root.add(back.scale(L * t)).add(nvec(sd + 4, t * 1.5 - age * 0.1).scale(size * 0.35 * t));
                // Width tapers to zero at the tip through pow(1-t, 0.7) and is modulated by moving
                // noise.
                w[j] = w0 * Math.pow(1 - t, 0.7) * GateDraw.smooth(t / 0.08 + 0.4)
                        * (0.6 + 0.6 * vnoise(sd + 5, t * 3 - age * 0.2));
            }
            fxRibbon(c, pts, w, 13, (int) (sd % 997L),
                    i % 3 == 0 ? 0xFF4A60 : i % 3 == 1 ? 0xFF0A28 : 0xD4001A, 0.9);
        }
    }

    /** Arcs winding around the core. Each point's width is split between the back pass and the
     *  front pass by whether it is nearer the eye than the core. */
    private static void redMass(GateDraw.Ctx c, Vec3 at, double size, double age, double coreD, boolean front) {
        for (int i = 0; i < 6; i++) {
            long sd = 7600 + i * 89L;
            // Each arc lies in its own plane, which tumbles slowly as the noise vector drifts with
            // age.
            Vec3[] uw = basis(nvec(sd, age * 0.03).normalize());
            double rad = size * (0.55 + 0.55 * hash(sd + 1));
            // Each arc spans 2.4 to 4.0 radians of the circle.
            double arc = 2.4 + 1.6 * hash(sd + 2);
            double phase = hash(sd + 3) * Math.PI * 2 + age * (0.18 + 0.1 * hash(sd + 4));
            int k = 18;
            Vec3[] pts = new Vec3[k + 1];
            double[] w = new double[k + 1];
            for (int j = 0; j <= k; j++) {
                double t = (double) j / k;
                double a = phase + arc * t;                            // an arc winding the core
                // The radial offset is scaled by up to 20% by signed noise before it is added to
                // at, so the arc ripples in and out.
                pts[j] = at.add(uw[0].scale(Math.cos(a) * rad).add(uw[1].scale(Math.sin(a) * rad))
                        .scale(1.0 + 0.20 * snoise(sd + 5, t * 3 - age * 0.2)));
                // near is the smooth of 0.5 when the point is as far from the eye as the core, and
                // moves by one unit for every 0.4 size of depth difference. The front pass uses
                // near and the back pass uses 1 - near, so the two widths of a point add up to the
                // full width.
                double near = GateDraw.smooth(0.5 - (pts[j].distanceTo(c.eye) - coreD) / (size * 0.4));
                // sin(pi t)^0.5 pinches both ends of the arc to zero width.
                w[j] = size * (0.35 + 0.20 * hash(sd + 6)) * Math.pow(Math.sin(Math.PI * t), 0.5)
                        * (0.55 + 0.60 * vnoise(sd + 7, t * 3 - age * 0.25))
                        * (front ? near : 1.0 - near);
            }
            // The front half is drawn at 0.75 opacity over the core.
            fxRibbon(c, pts, w, 13, (int) (sd % 997L),
                    i % 3 == 0 ? 0xFF4A60 : i % 3 == 1 ? 0xFF0A28 : 0xD4001A, front ? 0.75 : 1.0);
        }
    }

    /** Torn ink fragments flung out from the core, each living one cycle and reseeded for the next. */
    private static void inkTorn(GateDraw.Ctx c, Vec3 at, double size, double age, Vec3 back, double reach) {
        // Thirteen fragments cycle with lifetimes of 10 to 16. The large prime multiplier keeps
        // successive cycle seeds far apart.
        for (int i = 0; i < 13; i++) {
            long sd = 7100 + i * 137L;
            double life = 10.0 + 6.0 * hash(sd);
            double ph = age / life + hash(sd + 1);
            long cyc = (long) Math.floor(ph);
            double u = ph - cyc;
            long cs = sd + cyc * 104729L;
            // The fragment appears quickly at the start of its cycle and fades out over the
            // interval from u 0.55 to 1.
            double env = GateDraw.smooth(u / 0.08) * (1.0 - GateDraw.smooth((u - 0.55) / 0.45));
            if (env <= 0) continue;
            Vec3 rnd = new Vec3(2 * hash(cs) - 1, 2 * hash(cs + 1) - 1, 2 * hash(cs + 2) - 1).normalize();
            Vec3 dir = rnd.add(back.scale(0.8)).normalize();
            // side is perpendicular to dir. Up replaces the cross product when rnd is parallel to
            // back.
            Vec3 side = dir.cross(rnd.cross(back).lengthSqr() > 1e-6 ? rnd.cross(back) : new Vec3(0, 1, 0)).normalize();
            // Length scales with reach and grows through the first 70% of the fragment's life.
            double L = size * reach * (0.3 + (0.4 + 0.6 * hash(cs + 3)) * GateDraw.smooth(u / 0.7));
            double w0 = size * (0.14 + 0.10 * hash(cs + 4)) * (1 - 0.45 * u);
            double curl = (hash(cs + 5) - 0.5) * 1.6 * 1.0;              // sideways curl
            int k = 12;
            Vec3[] pts = new Vec3[k + 1];
            double[] w = new double[k + 1];
            for (int j = 0; j <= k; j++) {
                double t = (double) j / k;
                pts[j] = at.add(dir.scale(size * 0.55 + L * t)).add(side.scale(curl * L * t * 0.8))
                        .add(back.scale(L * 0.2 * t * t));              // slight lift along back
                // The rip threshold rises with u and with t, so gaps spread toward the tip as the
                // fragment ages.
                double rip = GateDraw.smooth((vnoise(cs + 6, t * 4 + u * 3) - 0.1 - 0.7 * u * t) / 0.1);
                w[j] = w0 * Math.pow(1 - t, 0.6) * GateDraw.smooth(t / 0.05 + 0.4) * rip
                        * (0.6 + 0.6 * vnoise(cs + 7, t * 3 + u * 2));
            }
            fxRibbon(c, pts, w, 12, (int) (cs % 997L), 0x050002, env);
        }
    }

    // ===== RED 2: stroke waves and ruptures =============================================

    /** One wave: its direction, its phase {@code u} in [0, 1) and its seed, all derived from age. */
    record Wave(Vec3 dir, double u, long seed) {
        /** Quick rise, hold, then fade over the second half of the phase. */
        double env() {
            // The wave rises over the first 4% of its phase and fades from 0.6 to 1.
            return GateDraw.smooth(u / 0.04) * (1.0 - GateDraw.smooth((u - 0.6) / 0.4));
        }
    }

    /** The current wave on a clock track, fully determined by age; a new direction and seed are
     *  drawn each period. */
    static Wave wave(double age, int track, Vec3 back, double period) {
        // Example: age 30, period 12, track 1 gives ph 3.0, idx 3 and u 0, so track 1 restarts
        // halfway through track 0's period.
        double ph = age / period + track * 0.5;
        long idx = (long) Math.floor(ph);
        // The seed, and with it the wave direction, changes once per period.
        long cs = 7900 + track * 31L + idx * 104729L;
        Vec3 rnd = new Vec3(2 * hash(cs) - 1, 2 * hash(cs + 1) - 1, 2 * hash(cs + 2) - 1).normalize();
        // biased toward back
        return new Wave(back.scale(2.0).add(rnd.scale(0.6)).normalize(), ph - idx, cs);
    }

    /** One wave's strokes: a main stroke along the wave direction plus delayed, spread child
     *  strokes. Each stroke's head shoots out and decelerates while its tail retracts; an ink
     *  trail, the red blade and a hot spine are drawn in the body pass, the spine again as glow. */
    static void strokes(GateDraw.Ctx c, Vec3 at, double size, Wave wv, double reach, double alpha) {
        // Nothing is drawn while the wave envelope is zero.
        if (wv.env() <= 0) return;
        long seed = wv.seed();
        // stroke count grows with reach
        int count = 1 + (int) Math.round((1.0 + hash(seed + 1)) * Math.min(1.0, reach));
        Vec3[] uw = basis(wv.dir());
        for (int j = 0; j < count; j++) {
            long sd = seed + j * 53L;
            boolean main = j == 0;
            // children start later within the same wave
            double delay = main ? 0.0 : 0.04 + 0.12 * hash(sd);
            // A child's phase is remapped to start after its delay and still reach 1 when the wave
            // ends.
            double u = GateDraw.clamp01((wv.u - delay) / (1.0 - delay));
            double env = GateDraw.smooth(u / 0.05) * (1.0 - GateDraw.smooth((u - 0.55) / 0.45)) * alpha;
            if (env <= 0) continue;
            double rot = hash(sd + 2) * Math.PI * 2;
            // Children tilt up to about 0.55 radians either way. The main stroke has no tilt and
            // follows the wave direction.
            double spread = main ? 0.0 : (hash(sd + 1) - 0.5) * 1.1;
            Vec3 off = uw[0].scale(Math.cos(rot)).add(uw[1].scale(Math.sin(rot)));
            // Adding off scaled by tan(spread) tilts the wave direction toward off by the spread
            // angle, provided off is a unit vector perpendicular to it.
            Vec3 dir = wv.dir.add(off.scale(Math.tan(spread))).normalize();
            Vec3 side = dir.cross(off).normalize();
            Vec3 side2 = dir.cross(side);
            double L = size * reach * (main ? 6.5 : 3.5 + 1.5 * hash(sd + 3));
            double w0 = size * Math.sqrt(reach) * (main ? 0.90 : 0.22 + 0.10 * hash(sd + 4));
            double root = size * 1.0;                                   // strokes start at the core's rim
            // At u 0 both head and tail sit at the rim. At u 0.5 the head is at root + 0.875 L
            // while the tail has only begun to follow.
            double headD = root + L * (1 - Math.pow(1 - u, 3.0));       // fast out, decelerating
            double tailD = root + L * 0.85 * GateDraw.smooth((u - 0.25) / 0.75); // tail retracts later
            // curl is strongest at launch and straightens out
            double curl = (hash(sd + 5) - 0.5) * (main ? 1.2 : 2.2) * Math.pow(1 - u, 1.5);
            int k = main ? 18 : 12;
            Vec3[] pts = new Vec3[k + 1];
            double[] w = new double[k + 1];
            double[] ink = new double[k + 1], spine = new double[k + 1];
            for (int i = 0; i <= k; i++) {
                double t = (double) i / k;
                // t 0 is the tail end and t 1 is the head end.
                double d = tailD + (headD - tailD) * t;                 // tail -> head along the stroke
                pts[i] = at.add(dir.scale(d)).add(side.scale(curl * L * (1 - t) * (1 - t) * 0.5))
                        .add(side2.scale(size * 0.12 * snoise(sd + 6, t * 3 + u * 4)));
                // noise gaps that widen as the stroke ages
                double gap = GateDraw.smooth((vnoise(sd + 7, t * 4 + u * 3) - 0.1 - 0.45 * u * Math.pow(1 - t, 1.5)) / 0.15);
                // pow(t, ...) keeps the tail end thin, and its exponent grows with u. The smooth
                // on 1 - t narrows the very head tip.
                w[i] = w0 * Math.pow(t, 0.9 + 1.2 * u) * GateDraw.smooth((1 - t) / 0.05 + 0.3) * gap
                        * (0.6 + 0.6 * vnoise(sd + 8, t * 3 + u * 2)) * (1.0 - 0.4 * u);
                // ink trail near the tail, fading with age
                ink[i] = w[i] * 1.3 * (1 - GateDraw.smooth((t - 0.15) / 0.25)) * (1.0 - u);
                // hot spine in noisy patches
                spine[i] = w[i] * 0.35 * GateDraw.smooth((vnoise(sd + 10, t * 2 + u * 3) - 0.4) / 0.15);
            }
            // In the body pass the ink trail is drawn first, then the blade, then the spine at 1.4
            // times its width.
            if (c.body()) {
                fxRibbon(c, pts, ink, 12, (int) (sd % 977L) + 3, 0x050002, env);
                fxRibbon(c, pts, w, 12, (int) (sd % 977L),
                        main || j % 2 == 0 ? 0xFF0A28 : 0xD4001A, env);
                double[] hot = new double[k + 1];
                for (int i = 0; i <= k; i++) hot[i] = spine[i] * 1.4;
                fxRibbon(c, pts, hot, 12, (int) (sd % 977L) + 4, 0xFF4A60, env);
            }
            // The glow pass draws only the thin spine.
            if (c.glow())
                fxRibbon(c, pts, spine, 1, (int) (sd % 977L) + 2, 0xFFD6DC, env);
        }
    }

    /** Ruptures biased along a slowly drifting noise direction. */
    static void ruptures(GateDraw.Ctx c, Vec3 at, double size, double age, long seed, double alpha) {
        // The bias direction drifts slowly with age through a seeded noise vector.
        ruptures(c, at, size, age, seed, alpha, nvec(seed, age * 0.02).normalize());
    }

    /** Short-lived streaks bursting out from the core, biased toward {@code bias}. Each of the 24
     *  slots runs on its own clock (two cadences, dephased) and is reseeded every cycle; a streak
     *  is red, dark red or ink, tears apart late in its life and leaves a puff at its root. */
    static void ruptures(GateDraw.Ctx c, Vec3 at, double size, double age, long seed, double alpha, Vec3 bias) {
        for (int i = 0; i < 24; i++) {
            // Each of the 24 slots has its own seed, spaced 173 apart.
            long sd = seed + i * 173L;
            double period = i % 2 == 0 ? 9.0 : 13.0;                      // mixed cadences
            double ph = age / period + hash(sd + 1) * 0.18;               // per-slot dephase
            long cyc = (long) Math.floor(ph);
            // q runs from 0 to 1 over the first 85% of a cycle.
            double q = (ph - cyc) / 0.85;
            if (q > 1.0) continue;                                        // idle for the rest of the cycle
            long cs = sd + cyc * 104729L;
            Vec3 rnd = new Vec3(2 * hash(cs) - 1, 2 * hash(cs + 1) - 1, 2 * hash(cs + 2) - 1).normalize();
            // The bias is weighted 1.4 against 0.55 for the random direction, so streaks mostly
            // point along bias.
            Vec3 dir = rnd.scale(0.55).add(bias.scale(1.4)).normalize();
            Vec3[] uw = basis(dir);
            double turn = hash(cs + 3) * Math.PI * 2;
            Vec3 side = uw[0].scale(Math.cos(turn)).add(uw[1].scale(Math.sin(turn)));
            // Length ranges from 3 to 10 sizes and is scaled by 0.7 for streaks pointing away from
            // bias, up to 1.2 for streaks along it.
            double len = size * (3.0 + 7.0 * hash(cs + 4)) * (0.7 + 0.5 * Math.max(0, dir.dot(bias)));
            double head = 1 - Math.pow(1 - q, 3.0);                        // quick out
            // The tail trails the head by 0.25 to 0.6 plus 0.3 q squared and is clamped at 0.
            double tail = Math.max(0, head - (0.25 + 0.35 * hash(cs + 5)) - 0.3 * q * q);   // accelerating retract
            double env = GateDraw.smooth(q / 0.06) * GateDraw.smooth((1 - q) / 0.35) * alpha;
            double flash = GateDraw.smooth((q - 0.45) / 0.2);              // late tearing
            double bend = (hash(cs + 6) - 0.5) * 0.5;
            double wmax = size * (0.12 + 0.30 * hash(cs + 7));
            int kind = (int) (hash(cs + 8) * 3);                           // 0 and 1 red, 2 ink
            boolean ink = kind == 2;
            if (env <= 0) continue;
            int n = 12;
            Vec3[] pts = new Vec3[n + 1];
            double[] widths = new double[n + 1];
            for (int k = 0; k <= n; k++) {
                double t = (double) k / n;
                // Maps t onto the live segment between tail and head.
                double u = tail + (head - tail) * t;
                pts[k] = at.add(dir.scale(size * 0.6 + len * u)).add(side.scale(bend * len * u * u));
                // noise gaps that open up as the streak tears
                double gap = GateDraw.smooth((vnoise(cs + 9, t * 5 + q * 3) - 0.2 - 0.45 * flash) / 0.08);
                widths[k] = wmax * Math.pow(1 - t, 0.7) * GateDraw.smooth(t / 0.08 + 0.3) * gap;
            }
            if (c.body()) {
                // Kind picks one of three body colors.
                fxRibbon(c, pts, widths, 1, (int) (cs % 977L), ink ? 0x050002 : kind == 0 ? 0xD4001A : 0x8A0010, env);
            }
            // Ink streaks get no glowing spine.
            if (!ink && c.glow()) {
                double[] spine = new double[n + 1];
                for (int k = 0; k <= n; k++) spine[k] = widths[k] * 0.25;            // thin hot core
                fxRibbon(c, pts, spine, 5, (int) (cs % 977L) + 1,
                        kind == 0 ? 0xFFD6DC : 0xFF4A60, env * 0.75);
            }
            // The root puff appears once tearing starts and grows with q.
            if (c.body() && flash > 0)
                fxSprite(c, pts[0], size * (0.3 + 0.5 * q), 3, (int) (cs % 953L),
                        ink ? 0x050002 : 0x8A0010, 0.55 * env * flash, age * 0.05 + i);   // puff at the streak's root
        }
    }

    // ===== RED 3: flight ================================================================

    /** Red flight at full power. */
    static void redFlight(GateDraw.Ctx c, Vec3 origin, Vec3 dir, Vec3 head, double age, double fade,
            long seed, boolean flying) {
        // Forwards to the full overload with 1.0 as the last argument.
        redFlight(c, origin, dir, head, age, fade, seed, flying, 1.0);
    }
}
