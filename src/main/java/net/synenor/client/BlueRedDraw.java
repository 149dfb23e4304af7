/*
 * Draws the client-side visuals for the blue and red orb skills as layered glow sprites, smoke
 * sprites, ribbons and bolts. Each drawing method is called once per render pass and branches on
 * c.body() or c.glow(), so the same call emits opaque smoke and orb bodies in one pass and
 * additive light in the other. Motion comes from hash and value noise keyed by fixed seeds and
 * age, so every frame is recomputed from age alone with no stored particle state. The only shared
 * mutable state is the static groundY and groundAt fields, which are read at draw time. The blue
 * orb's lifetime is shaped by age, sinceReady and vanishAge.
 */
package net.synenor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleBinaryOperator;

import net.synenor.config.SyneNorConfig;
import net.synenor.skill.BlueRedRules;
import net.minecraft.world.phys.Vec3;

/**
 * Holds static members only; the private constructor prevents instances.
 */
final class BlueRedDraw {
    private BlueRedDraw() {
    }

    // ---- Effect ids ----
    static final int ORB = 0;
    static final int FLOW = 1;
    static final int FLAME = 2;
    static final int SMOKE = 3;
    static final int SHOCK = 4;
    static final int BOLT = 5;
    static final int SPARK = 6;
    static final int RAYS = 7;
    static final int NEBULA = 8;
    static final int SPEEDLINES = 9;
    static final int DEBRIS = 10;
    static final int RING = 11;
    static final int BRUSH = 12;
    static final int PLASMA = 13;
    static final int CHALK = 14;
    static final int GALAXY = 15;
    static final int SOLID_FX = 16;
    static final int VBOLT = 17;
    static final int VORTEX = 18;

    // ---- Palette ----
    static final int DEEP_BLUE = 0x0C24E8, ROYAL = 0x1E46FF, INDIGO = 0x0A12B4,
            CYAN = 0x46D2FF, ICE = 0xEAF8FF, SMOKE_WHITE = 0xE4EEFA;
    static final int RED = 0xFF0A28, RED_BODY = 0xD4001A, RED_DEEP = 0x8A0010,
            RED_LIGHT = 0xFF4A60, RED_CORE = 0xFFD6DC, RED_DARK = 0x16000A, SHOCK_WHITE = 0xFFF4F4;
    static final int VIOLET = 0x9A2CFF, ORCHID = 0xF064FF, PALE = 0xF6D8FF;
    static final int NIGHT = 0x2A0650, VOID = 0x07020F, INK = 0x050002;
    static final int BLUE_TINT = 0x1A6CFF; // orb tint of the blue family

    /** Ground height for the map light; NaN when there is none. */
    static double groundY = Double.NaN;
    /** Per-position ground height resolver. */
    static DoubleBinaryOperator groundAt = null;
    /**
     * Lifetime of a hit puff in ticks; a puff's age is divided by this value, and the puff is
     * skipped once the result reaches 1.
     */
    static final double PUFF_LIFE = 18.0;
    /**
     * Length in ticks of the blue orb's vanish; vanishAge / VANISH_TICKS gives the 0..1 progress
     * called gone.
     */
    static final double VANISH_TICKS = 12.0;

    /**
     * Always adds a faint glow at the orb. When groundY is known it also lays a flat square on the
     * ground that fades with height and widens as the orb rises. For example, h = 15 gives alpha *
     * 0.5 at radius * 1.75. An orb slightly below the ground (h = -0.5) keeps the full alpha,
     * because of Math.max(0, h), and uses radius * 0.975.
     */
    static void mapLight(GateDraw.Ctx c, Vec3 orb, double radius, int color, double alpha) {
        if (!c.glow() || alpha <= 0) return;
        glow(c, orb, radius, 0.12 * alpha, color);
        if (Double.isNaN(groundY)) return;
        double y = groundY + 0.06;
        double h = orb.y - y;
        // Orbs more than 1 block below or 30 blocks above the ground cast no patch; at h = 30 the
        // fade would reach zero anyway.
        if (h < -1.0 || h > 30.0) return;
        double a = alpha * (1.0 - Math.max(0, h) / 30.0);
        double R = radius * (1.0 + h / 20.0);
        GateDraw.tex(c, new Vec3(orb.x - R, y, orb.z - R), new Vec3(orb.x + R, y, orb.z - R),
            new Vec3(orb.x + R, y, orb.z + R), new Vec3(orb.x - R, y, orb.z + R),
            BlueRedAtlas.GLOW, 0, 1, 0, 1, color, a, a, a, a);
    }

    /**
     * Flashes run at full strength only when impact frames are enabled in the client config;
     * otherwise they are damped to 30%.
     */
    static double flashScale() { return SyneNorConfig.CLIENT.impactFrames ? 1.0 : 0.3; }

    /**
     * Maps any long to a double in [0, 1) through three xor-shift rounds and two multiply rounds.
     * The final shift keeps the top 53 bits, which fit exactly in a double's mantissa. Dividing by
     * 2^53 keeps the largest result just below 1.
     */
    static double hash(long n) {
        n = (n ^ (n >>> 33)) * -49064778989728563L;
        n = (n ^ (n >>> 33)) * -4265267296055464877L;
        n ^= (n >>> 33);
        return (double) (n >>> 11) * (1.0 / (1L << 53)); // 0..1
    }

    /** smooth 1-D value noise in [0,1), keyed by a seed */
    static double vnoise(long seed, double x) {
        // Floor, not a cast, so negative x still gives f in [0, 1). For example, x = -0.25 gives i
        // = -1 and f = 0.75.
        long i = (long) Math.floor(x);
        double f = x - i;
        // The smoothstep curve makes the blend flat at each lattice point, so the noise has no
        // visible kinks. At x = 2.5 the result is the plain average of the hashes at lattice
        // points 2 and 3.
        f = f * f * (3 - 2 * f);
        return hash(seed * -7046029254386353131L + i) * (1 - f)
                + hash(seed * -7046029254386353131L + i + 1) * f;
    }

    /** signed value noise in [-1,1] */
    static double snoise(long seed, double x) { return vnoise(seed, x) * 2 - 1; }

    /** smooth vector noise in [-1,1]³ */
    static Vec3 nvec(long seed, double x) {
        // The offsets 7 and 13 give each axis its own independent noise stream from one seed.
        return new Vec3(snoise(seed, x), snoise(seed + 7, x), snoise(seed + 13, x));
    }

    /**
     * Convenience form for a blue orb with no puffs and no vanish; vanishAge -1 means not
     * vanishing.
     */
    static void blue(GateDraw.Ctx c, Vec3 at, boolean ready, double age, double sinceReady) {
        blue(c, at, ready, age, sinceReady, List.of(), age, -1);
    }

    /**
     * Glow motes drawn into the orb: each spawns well outside it, then spirals in with an
     * easing turn and fades as it is absorbed.
     */
    static void inflow(GateDraw.Ctx c, Vec3 at, double r, double age, int count, int colA, int colB,
                       long seed, double alpha) {
        // The number of motes is count * 7 / 5, so count 80 draws 112 motes.
        if (!c.glow() || alpha <= 0) return;
        for (int i = 0; i < count * 7 / 5; i++) {
            long sd = seed + i * 41L;
            double life = 14 + 10 * hash(sd);
            // Each mote runs its own looping cycle of 14 to 24 ticks. The integer part of ph
            // counts completed cycles, and the fractional part u is progress within the current
            // cycle.
            double ph = age / life + hash(sd + 1); // pre-seed so nothing is empty at t=0
            long cyc = (long) Math.floor(ph);
            double u = ph - cyc;
            // The cycle number is folded into the seed, so every respawn picks a new direction,
            // spawn distance and spin sign.
            long cs = sd + cyc * 7919L;
            Vec3 dir = new Vec3(hash(cs) * 2 - 1, hash(cs + 1) * 2 - 1, hash(cs + 2) * 2 - 1).normalize();
            double r0 = r * (3.0 + 3 * hash(cs + 3)); // spawn well out
            // Distance eases from r0 (3r to 6r) down to 0.8r as u², so a mote drifts slowly at
            // first and then accelerates into the orb.
            double rad = r0 - (r0 - r * 0.8) * u * u;
            double turn = 2.5 * u * u * (hash(cs + 4) < 0.5 ? 1 : -1); // spin-up (ease-in) to the orb
            // Rotates the spawn direction about the vertical axis by turn and leaves its y
            // component unchanged.
            Vec3 q = at.add(new Vec3(dir.x * Math.cos(turn) - dir.z * Math.sin(turn), dir.y,
                    dir.x * Math.sin(turn) + dir.z * Math.cos(turn)).scale(rad));
            double size = (0.035 + 0.04 * hash(cs + 5)) * Math.max(0.6, r);
            // Fade-in covers u / 0.15 and fade-out covers (u - 0.85) / 0.15, so visibility is
            // shaped over the first and last 15% of each cycle.
            double a = GateDraw.smooth(u / 0.15) * (1 - GateDraw.smooth((u - 0.85) / 0.15)) * alpha;
            glow(c, q, size, a, i % 2 == 0 ? colA : colB);
            // Only even motes get the small white core, which mixes bright and tinted motes.
            if (i % 2 == 0) glow(c, q, size * 0.45, a, 0xFFFFFF);
        }
    }

    /**
     * Motion blur along a travelled path: a smoke ribbon in the body pass, cyan filaments in the
     * glow pass, fading in with the distance covered.
     */
    static void pullBlur(GateDraw.Ctx c, Vec3[] pts, double width, int seed) {
        double travelled = 0;
        for (int i = 1; i < pts.length; i++) travelled += pts[i].distanceTo(pts[i - 1]);
        // Paths shorter than 0.6 blocks draw nothing, and the blur reaches full strength at 3.1
        // blocks; 1.85 blocks gives half strength. A path with fewer than two points has travelled
        // 0 and returns here, so n - 1 below is never zero.
        double a = GateDraw.clamp01((travelled - 0.6) / 2.5);
        if (a <= 0) return;
        int n = pts.length;
        double[] w = new double[n];
        double[] al = new double[n];
        for (int i = 0; i < n; i++) {
            double t = (double) i / (n - 1);
            w[i] = width * 0.55 * t; // zero at the start, widest at the end
            // Opacity grows with t², so the start of the trail is nearly invisible. It is also
            // scaled by nearFade at each point.
            al[i] = t * t * nearFade(c, pts[i]);
        }
        if (c.body()) fxRibbon(c, pts, w, al, 3, seed % 977, 0x5A8CFF, 0.55 * a); // SMOKE: soft smear
        else {
            double[] core = new double[n];
            for (int i = 0; i < n; i++) core[i] = w[i] * 0.35;
            fxRibbon(c, pts, core, al, 1, (seed % 977) + 1, 0x46D2FF, 0.65 * a); // cyan filaments
        }
    }

    /** Latched hit puff: world position, drift velocity, spawn tick, seed. */
    record Puff(Vec3 pos, Vec3 drift, double born, int seed) {}

    /**
     * The orb drawers use variant and tint for orb(); deep, mid and light for smoke and plasma
     * colours; under for the main-arm underlay; halo and hot for the outer and kernel glows.
     */
    record Palette(int variant, int tint, int deep, int mid, int light, int under, int halo, int hot) {
    }

    static final Palette BLUE_P =
            new Palette(0, BLUE_TINT, DEEP_BLUE, ROYAL, 0x3AA8FF, 0x061450, ROYAL, ICE);
    static final Palette RED_P =
            new Palette(1, RED, RED_DEEP, RED, RED_LIGHT, 0x2A0008, RED, RED_CORE);

    /**
     * Renders the blue orb across its whole lifecycle: growth from nothing, the ready heartbeat
     * and flash, drifting hit puffs and the vanish collapse. puffs and now are needed only in the
     * body pass.
     */
    static void blue(GateDraw.Ctx c, Vec3 at, boolean ready, double age, double sinceReady, List<Puff> puffs, double now, double vanishAge) {
        double r = BlueRedVisual.blueRadius(ready ? BlueRedRules.BlueState.READY : BlueRedRules.BlueState.CHARGING, age);
        double beat = ready ? BlueRedVisual.heartbeat(age) : 0; // CHARGING stands still; READY breathes
        double flash = BlueRedVisual.flash(sinceReady);
        double appear = GateDraw.smooth(age / 8.0);
        // A negative vanishAge means the orb is not vanishing. Otherwise gone climbs from 0 to 1
        // over VANISH_TICKS.
        double gone = vanishAge < 0 ? 0 : GateDraw.clamp01(vanishAge / (double) BlueRedDraw.VANISH_TICKS);
        double t = GateDraw.clamp01(age / 10.0) - 1;
        // With t running from -1 to 0 over the first 10 ticks, grow starts at 1 - 2.7 + 1.7 = 0.
        // It peaks near 1.10 at about age 5.8 (t ≈ -0.42) and ends at exactly 1.
        double grow = 1.0 + 2.7 * t * t * t + 1.7 * t * t; // GROWTH: swells from nothing, slight overshoot, settles at 1.0
        double rr = r * grow * (1 - Math.pow(gone, 1.6));   // CONTRACTION: the orb pinches away
        double live = appear * (1 - gone);
        if (c.body()) {
            // hit puffs — latched world positions drifting with their own velocity
            for (Puff p : puffs) {
                // Puff age is measured against now rather than age, so puffs keep their own timing
                // even in the short blue() form, which passes now = age.
                double life = now - p.born;
                double k = life / (double) BlueRedDraw.PUFF_LIFE;
                if (k < 0 || k >= 1) continue;
                Vec3 q = p.pos.add(p.drift.scale(life));
                // While vanishing, puffs are pulled up to 90% of the way toward the orb centre, so
                // they collapse together with it.
                if (gone > 0) q = q.add(at.subtract(q).scale(0.9 * GateDraw.smooth(gone))); // puffs are pulled in while vanishing
                double a = GateDraw.smooth(k / 0.12) * Math.pow(1 - k, 1.3) * 0.55 * (1 - 0.5 * gone);
                // The colour cycles through three blues by seed, so neighbouring puffs differ.
                int col = p.seed % 3 == 0 ? DEEP_BLUE : p.seed % 3 == 1 ? INDIGO : ROYAL;
                fxSprite(c, q, r * (0.35 + 0.85 * k) * (1 - 0.6 * gone), SMOKE, p.seed % 977, col, a, k * 2 + p.seed);
            }
            // smoke wisps cycling outward from the orb's surface
            for (int i = 0; i < 14; i++) {
                long sd = 7400 + i * 61L;
                double life = 9 + 4 * hash(sd);
                double ph = age / life + hash(sd + 1);
                long cyc = (long) Math.floor(ph);
                double u = ph - cyc;
                long cs = sd + cyc * 7919L;
                Vec3 dir = new Vec3(hash(cs) * 2 - 1, hash(cs + 1) * 2 - 1, hash(cs + 2) * 2 - 1).normalize();
                fxSprite(c, at.add(dir.scale(rr * (0.75 + 0.5 * u))), r * (0.3 + 0.25 * u), SMOKE,
                    (int) (cs % 991), i % 2 == 0 ? DEEP_BLUE : ROYAL,
                    GateDraw.smooth(u / 0.2) * (1 - u) * 0.5 * live, age * 0.04 + i);
            }
            // the orb body itself
            if (rr > 0.02) orb(c, at, rr * 0.78, 0, (ready ? 1 : 0) + 4, BLUE_TINT, appear);
            // During the first 12 ticks, 18 smoke clouds contract from 4r toward 0.8r by age 10.
            // Their alpha fades linearly to zero at age 12, when the block stops running.
            if (age < 12) {
                for (int i = 0; i < 18; i++) {
                    Vec3 d = nvec(7500 + i, 0).normalize();
                    double k = GateDraw.smooth(age / 10.0);
                    fxSprite(c, at.add(d.scale(r * (4.0 - 3.2 * k))), r * 0.4, SMOKE, 7510 + i,
                        i % 2 == 0 ? ROYAL : DEEP_BLUE, 0.6 * (1 - age / 12.0), i);
                }
            }
        }
        if (c.glow()) {
            // The inflow motes and streaks are dropped as soon as the vanish starts, and the
            // inward-collapsing streaks further down replace them.
            if (gone <= 0) {
                inflow(c, at, r, age, 80, 0x46D2FF, ROYAL, 7600, live);
                streaks(c, at, r * 0.85, r * 5.0, age, 48, 0x46D2FF, 7650, 1.4, 0.5 * live, true);
            }
            glow(c, at, rr * 0.5, 0.9 * live, 0xFFFFFF); // hot heart
            glow(c, at, rr * 1.0, (0.5 + 0.2 * beat) * live, 0x46D2FF);
            glow(c, at, rr * 2.1, (0.2 + 0.1 * beat) * live, ROYAL);
            // The ready flash draws two white glows at 6r and 2.5r, both scaled by flashScale().
            if (flash > 0) {
                double f = flash * flashScale();
                glow(c, at, r * 6.0, f, 0xFFFFFF);
                glow(c, at, r * 2.5, f, 0xFFFFFF);
            }
            if (age < 12) {
                double k = age / 12.0;
                // The birth shock ring expands from r to 4r over 12 ticks while its alpha and
                // spark count fall linearly; 30 sparks at age 0 drop to 15 at age 6.
                fxSprite(c, at, r * (1 + 3 * k), SHOCK, 7520, 0x46D2FF, 0.8 * (1 - k), 0);
                glow(c, at, r * 2 * (1 - k) + 0.5, 1 - k, ICE);
                sparks(c, at, r * (1 + 2 * k), age, (int) (30 * (1 - k)), ICE, 7530);
            }
            if (gone > 0) { // vanish: streaks collapse inward, then a final flash
                // The streak count falls with gone; halfway through the vanish 35 of 70 remain,
                // and their outer reach shrinks from 4r to 2r.
                streaks(c, at, rr * 0.3, r * (4.0 - 2.0 * gone), age, (int) (70 * (1 - gone)),
                    0x46D2FF, 7540, 2.4, 1 - gone * 0.5, true);
                // The glow alpha 2.4 * gone * (1 - gone) peaks at 0.6 at mid-vanish and is zero at
                // both ends.
                glow(c, at, r * (1.6 - gone), 2.4 * gone * (1 - gone), ICE);
                // The last 20% of the vanish remaps to k from 0 to 1 and drives a final expanding
                // shock ring and a shrinking white flash.
                if (gone > 0.8) {
                    double k = (gone - 0.8) / 0.2;
                    fxSprite(c, at, r * (0.5 + 3 * k), SHOCK, 7550, ICE, 1 - k, 0);
                    glow(c, at, r * 1.5 * (1 - k) + 0.3, 1 - k, 0xFFFFFF);
                }
            }
        }
    }

    static final int AFTERMATH_TICKS = 420;

    /** twinOrb without a surge. */
    static void twinOrb(GateDraw.Ctx c, Vec3 at, double r, double age, Palette p, Vec3 vel, long seedOff) {
        twinOrb(c, at, r, age, p, vel, seedOff, 0);
    }

    /**
     * A palette-coloured orb wrapped in smoke wisps that sweep back along the velocity; a surge
     * adds wisps, expanding shock rings and crackling bolts off the shell.
     */
    static void twinOrb(GateDraw.Ctx c, Vec3 at, double r, double age, Palette p, Vec3 vel, long seedOff, double surge) {
        // back is the unit vector opposite to the velocity, or zero when the orb is nearly still,
        // so an idle orb's wisps scatter evenly.
        double speed = vel.length();
        Vec3 back = speed > 1e-4 ? vel.scale(-1 / speed) : Vec3.ZERO;
        double sweep = Math.min(1.0, speed / 1.2); // 0 idle ↔ 1 flight: same wisps, swept into streaks
        if (c.body()) {
            for (int i = 0; i < 18 + (int) (22 * surge); i++) {
                long sd = 5200 + seedOff + i * 61L;
                double life = 8 + 5 * hash(sd);
                double ph = age / life + hash(sd + 1);
                long cyc = (long) Math.floor(ph);
                double u = ph - cyc;
                long cs = sd + cyc * 7919L;
                Vec3 rnd = new Vec3(hash(cs) * 2 - 1, hash(cs + 1) * 2 - 1, hash(cs + 2) * 2 - 1).normalize();
                // Blends the random direction toward back as sweep rises. At full flight the back
                // term dominates, and the wisps trail behind as streaks.
                Vec3 dir = rnd.scale(1 - 0.7 * sweep).add(back.scale(1.5 * sweep)).normalize();
                // Distance eases out with u. At sweep 1 and surge 0, a wisp ends its cycle at 0.7r
                // + 1.4r = 2.1r.
                double dist = r * (0.70 + (0.50 + 0.90 * sweep + 1.3 * surge) * (1 - Math.pow(1 - u, 2)));
                double size = r * (0.22 + 0.20 * hash(cs + 3)) * (1 + 1.3 * u) * (1 + 0.4 * surge);
                double a = GateDraw.smooth(u / 0.15) * (1 - u) * (0.7 + 0.25 * surge);
                // Wisp colours rotate through the light, mid and deep palette entries by index.
                int col = i % 3 == 0 ? p.light : (i % 3 == 1 ? p.mid : p.deep);
                fxSprite(c, at.add(dir.scale(dist)), size, SMOKE, (int) (cs % 991), col, a, age * 0.05 + i);
            }
            orb(c, at, r * 0.78, p.variant, 9, p.tint, 1.0);
        }
        if (c.glow()) {
            glow(c, at, r * 0.9, 0.50 - 0.15 * surge, p.hot);   // kernel
            glow(c, at, r * (2.0 + 0.4 * surge), 0.20, p.halo);    // halo
            // Rings and bolts appear only with a positive surge. Bolt count is 2 + 6 * surge, so a
            // full surge of 1 throws 8 bolts.
            if (!(surge <= 0)) {
                // two staggered expanding shock rings
                for (int k = 0; k < 2; k++) {
                    // The two rings share a 10-tick period, offset by 5 ticks, so one ring is
                    // always half grown when the other restarts.
                    double ring = ((age + k * 5.0) / 10.0) % 1.0;
                    fxSprite(c, at, r * (1 + 1.8 * ring), SHOCK, (int) (5300 + seedOff % 97 + k), p.light,
                        0.25 * (1 - ring) * surge, 0);
                }
                for (int b = 0; b < 2 + (int) (6 * surge); b++) { // bolts flung from the shell, more with surge
                    Vec3 d = nvec(5400 + seedOff + b, age * 0.25).normalize();
                    // The bolt end bends away from its start direction by a second noise vector.
                    // Its length of 1.5r to 2.4r also varies with noise.
                    Vec3 d2 = d.add(nvec(5450 + seedOff + b, age * 0.3).scale(0.8)).normalize();
                    liveBolt(c, at.add(d.scale(r * 0.8)),
                        at.add(d2.scale(r * (1.5 + 0.9 * vnoise(5480 + seedOff + b, age * 0.4)))),
                        6, 0.45, 0.025 + 0.03 * surge, (b % 2 == 0) ? p.light : p.hot, surge, 5500 + seedOff + b * 13, age, 1.0);
                }
            }
        }
    }

    /**
     * One swirling plasma current around the orb: a ribbon centreline with per-point widths,
     * its seed, its distance from the eye and its tier (0 main, 1 light, 2 thin streak).
     */
    record Arm(Vec3[] pts, double[] w, long seed, double depth, int tier) {
        // tier-0 arm
        Arm(Vec3[] pts, double[] w, long seed, double depth) {
            // Arms built with this constructor are main currents, tier 0.
            this(pts, w, seed, depth, 0);
        }
    }

    /**
     * Draws the arms twice around the orb body. The back pass draws the parts farther from the eye
     * than the core, then the core is drawn, then the front pass draws the nearer parts. The core
     * therefore hides the back of each current while the front crosses over it.
     */
    static void swirlOrb(GateDraw.Ctx c, Vec3 at, double r, double age, boolean charged, Palette p,
                         double appear, double beat, long seedOff) {
        List<Arm> arms = currents(c, at, r, age, charged, seedOff);
        if (c.body()) {
            double coreD = at.distanceTo(c.eye);
            for (Arm a : arms) drawArm(c, a, appear, charged, p, at, r, coreD, false);
            orb(c, at, r * 0.72, p.variant, charged ? 1 : 0, p.tint, appear);
            for (Arm a : arms) drawArm(c, a, appear, charged, p, at, r, coreD, true); // near halves over the core
        }
        if (c.glow()) {
            glow(c, at, r * 1.1, (0.50 + 0.25 * beat) * appear, p.hot);
            glow(c, at, r * 0.45, 0.8 * appear, 0xFFFFFF);
            glow(c, at, r * 2.2, (0.18 + 0.10 * beat) * appear, p.halo);
        }
    }

    /**
     * A charged orb spins 1.4 times faster and gets more arms: 12 main, 7 wisps and 8 streaks
     * against 9, 5 and 6. About 45% of main arms also add a tier-1 companion on a seed offset by
     * 50000.
     */
    static List<Arm> currents(GateDraw.Ctx c, Vec3 at, double r, double age, boolean charged, long seedOff) {
        double spin = charged ? 1.4 : 1.0;
        List<Arm> arms = new ArrayList<>();
        for (int i = 0; i < (charged ? 12 : 9); i++) {
            long sd = 900 + seedOff + i * 131L;
            arms.add(plasmaArm(c, at, r, age, sd, spin, 0)); // main currents
            if (hash(sd + 8) < 0.45) arms.add(plasmaArm(c, at, r, age, sd + 50000, spin, 1)); // occasional light companion
        }
        for (int i = 0; i < (charged ? 7 : 5); i++) // light outer wisps
            arms.add(plasmaArm(c, at, r, age, 3900 + seedOff + i * 151L, spin, 1));
        for (int i = 0; i < (charged ? 8 : 6); i++) // thin streaks
            arms.add(plasmaArm(c, at, r, age, 4700 + seedOff + i * 157L, spin, 2));
        return arms;
    }

    static Arm plasmaArm(GateDraw.Ctx c, Vec3 at, double r, double age, long sd, double spin, int tier) {
        // the arm's own axis: the up-pole dragged around by slow noise
        Vec3 n = new Vec3(0, 1, 0).add(nvec(sd, age * 0.01).scale(0.35)).normalize();
        Vec3[] uw = basis(n);
        double rOut = r * (tier == 0 ? (1.05 + 0.55 * hash(sd + 1))
            : tier == 1 ? (1.1 + 0.8 * hash(sd + 1)) : (1.2 + 0.8 * hash(sd + 1)));
        double rIn = r * (0.75 + 0.1 * hash(sd + 2));
        // About 85% of arms turn positively, which keeps the overall swirl coherent while a few
        // counter-rotate.
        double sign = hash(sd + 9) < 0.85 ? 1 : -1; // most arms turn the same way
        double end = tier == 0 ? 1.0 : tier == 1 ? 0.85 : 0.75; // how far along it reaches
        double turn = (2.5 + 2.0 * hash(sd + 3)) * sign * (1 + 0.25 * snoise(sd + 12, age * 0.06)); // per-arm twist with slow rate noise
        double phase = hash(sd + 4) * Math.PI * 2 + age * (0.16 + 0.12 * hash(sd + 5)) * spin * sign;
        double wmax = r * (tier == 0 ? (0.2 + 0.14 * hash(sd + 6)) : tier == 1 ? (0.09 + 0.07 * hash(sd + 6)) : (0.05 + 0.04 * hash(sd + 6)));
        int k = 28;
        Vec3[] pts = new Vec3[k + 1];
        double[] w = new double[k + 1];
        for (int j = 0; j <= k; j++) {
            double t = (double) j / k * end; // 0 at the outer root, `end` at the tip
            // The radius shrinks from rOut at the root toward rIn at the tip, so each current
            // spirals inward, with ±12% noise wobble.
            double rad = (rIn + (rOut - rIn) * Math.pow(1 - t, 1.2))
                * (1 + 0.12 * snoise(sd + 13, t * 3 - age * 0.2));
            double a = phase + turn * Math.pow(t, 1.3) + 0.35 * snoise(sd + 14, t * 1.5 - age * 0.12); // nonlinear twist + wobble
            Vec3 lift = n.scale(r * 0.25 * snoise(sd + 6, t * 2 + age * 0.06)); // axial 3-D sway
            pts[j] = at.add(uw[0].scale(Math.cos(a) * rad))
                .add(uw[1].scale(Math.sin(a) * rad)).add(lift);
            // sine crown profile with noisy width
            double prof = Math.pow(Math.sin(Math.PI * Math.pow(t / end, 0.75)), 0.5);
            w[j] = wmax * prof * (0.55 + 0.7 * vnoise(sd + 7, t * 2.5 - age * 0.25));
        }
        // Depth is taken from the middle of the 29 points (index 14) to the eye.
        return new Arm(pts, w, sd, pts[k / 2].distanceTo(c.eye), tier);
    }

    private static void drawArm(GateDraw.Ctx c, Arm a, double alpha, boolean charged, Palette p,
                                Vec3 at, double r, double coreD, boolean front) {
        int n = a.w.length;
        int seed = (int) (a.seed % 997);
        double[] w = new double[n];
        for (int j = 0; j < n; j++) { // split each arm into the part behind and in front of the core
            // Points 0.25r or more nearer than the core give smooth(1), and points 0.25r or more
            // farther give smooth(0). Front and back widths use nearPct and 1 - nearPct, so the
            // two passes share each point's width between them.
            double nearPct = GateDraw.smooth(0.5 - (a.pts[j].distanceTo(c.eye) - coreD) / (r * 0.5));
            w[j] = a.w[j] * (front ? nearPct : (1 - nearPct)); // front = over the core
        }
        double pick = hash(a.seed + 10);
        // Only main arms get the underlay, 1.15 times as wide and drawn first, so the 0.85-width
        // top ribbon leaves a dark rim.
        if (a.tier == 0) { // darker, wider underlay for the main currents
            double[] under = new double[n];
            for (int j = 0; j < n; j++) under[j] = w[j] * 1.15;
            fxRibbon(c, a.pts, under, PLASMA, seed, p.under, alpha * 0.55);
        }
        // The per-arm hash picks between two colour schemes. Thin streaks switch to the hot colour
        // only on charged orbs.
        int color = pick < 0.5 ? (a.tier == 0 ? p.deep : a.tier == 1 ? p.mid : (charged ? p.hot : p.light))
            : (a.tier == 0 ? p.mid : p.light);
        double[] top = new double[n];
        for (int j = 0; j < n; j++) top[j] = w[j] * 0.85;
        fxRibbon(c, a.pts, top, PLASMA, seed + 1, color, alpha * (a.tier == 2 ? 0.5 : 1));
    }

    /**
     * Delegates to fall with its final flag set to true.
     */
    static void infall(GateDraw.Ctx c, Vec3 at, double r, double age, int count, long seed, int color, double alpha) {
        fall(c, at, r, age, count, seed, color, alpha, true);
    }

}
