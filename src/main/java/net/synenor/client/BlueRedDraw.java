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
import java.util.Random;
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
        if (c.body()) fxRibbon(c, pts, w, al, SMOKE, seed % 977, 0x5A8CFF, 0.55 * a); // SMOKE: soft smear
        else {
            double[] core = new double[n];
            for (int i = 0; i < n; i++) core[i] = w[i] * 0.35;
            fxRibbon(c, pts, core, al, FLOW, (seed % 977) + 1, 0x46D2FF, 0.65 * a); // cyan filaments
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
        double gone = vanishAge < 0 ? 0 : GateDraw.clamp01(vanishAge / BlueRedDraw.VANISH_TICKS);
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
                double k = life / BlueRedDraw.PUFF_LIFE;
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

    /*
     * Draws the blue and red effects each frame from nothing but the effect's age, seeds and the
     * passed context. Repeating elements (plumes, torn fragments, stroke waves, ruptures) share one
     * scheme: age divided by a lifetime plus a hashed offset gives a phase, its floor is a cycle
     * index, and mixing that index into the seed redraws the element's shape every cycle. Shapes are
     * built as point and width arrays and handed to the ribbon, sprite and beam helpers. Body geometry
     * is emitted only when c.body() holds and halos only when c.glow() holds, so callers run the same
     * methods once per pass.
     */
    /*
     * Drawing helpers for the blue and red effects. Every shape is derived deterministically from
     * hashes and noise of the effect's age and seeds, so nothing is stored between frames.
     */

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
            fxSprite(c, pos, size, DEBRIS, (int) (cs % 991L), color, a, age * (hash(cs + 7) - 0.5) * 0.8 + i);
            // streak back along the path
            Vec3 back = fallAt(at, cs, r, Math.max(0.0, p - 0.08), inward);
            // The streak is drawn only when it reaches past the sprite's own size.
            if (back.distanceTo(pos) > size)
                fxBeam(c, back, pos, 0.005, size * 0.35, BOLT, (int) (cs % 991L) + 1,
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
            fxRibbon(c, pts, w, PLASMA, (int) (sd % 997L),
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
            fxRibbon(c, pts, w, PLASMA, (int) (sd % 997L),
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
            fxRibbon(c, pts, w, BRUSH, (int) (cs % 997L), 0x050002, env);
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
                fxRibbon(c, pts, ink, BRUSH, (int) (sd % 977L) + 3, 0x050002, env);
                fxRibbon(c, pts, w, BRUSH, (int) (sd % 977L),
                        main || j % 2 == 0 ? 0xFF0A28 : 0xD4001A, env);
                double[] hot = new double[k + 1];
                for (int i = 0; i <= k; i++) hot[i] = spine[i] * 1.4;
                fxRibbon(c, pts, hot, BRUSH, (int) (sd % 977L) + 4, 0xFF4A60, env);
            }
            // The glow pass draws only the thin spine.
            if (c.glow())
                fxRibbon(c, pts, spine, FLOW, (int) (sd % 977L) + 2, 0xFFD6DC, env);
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
                fxRibbon(c, pts, widths, FLOW, (int) (cs % 977L), ink ? 0x050002 : kind == 0 ? 0xD4001A : 0x8A0010, env);
            }
            // Ink streaks get no glowing spine.
            if (!ink && c.glow()) {
                double[] spine = new double[n + 1];
                for (int k = 0; k <= n; k++) spine[k] = widths[k] * 0.25;            // thin hot core
                fxRibbon(c, pts, spine, BOLT, (int) (cs % 977L) + 1,
                        kind == 0 ? 0xFFD6DC : 0xFF4A60, env * 0.75);
            }
            // The root puff appears once tearing starts and grows with q.
            if (c.body() && flash > 0)
                fxSprite(c, pts[0], size * (0.3 + 0.5 * q), SMOKE, (int) (cs % 953L),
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

    /*
     * Draws the red-charge visuals: the red bolt in flight and as it is released, a charge held at a
     * point, a dark swirl along an axis and a fizzle when a charge dies. Each entry point is meant to
     * be called once per render pass with a GateDraw.Ctx, and it draws only the layers for that pass,
     * chosen by c.body() and c.glow(). No state is kept between frames. Every shape is rebuilt from
     * the age in ticks and fixed seeds run through hash, snoise, vnoise and nvec, so the same age
     * always gives the same picture. Particles share one cycle scheme: the phase is age/life plus a
     * hashed offset, its floor picks a fresh seed for each cycle, and its fractional part u runs from
     * 0 to 1 over one life.
     */

    /** The red bolt: streaks laid down along its whole line that linger after it passes, and while it is
     *  still flying a flame trail, forked live bolts, charge streaks and embers around the orb head.
     *  {@code fade} 1..0 once the bolt breaks off. */
    static void redFlight(GateDraw.Ctx c, Vec3 origin, Vec3 dir, Vec3 head, double age, double fade, long seed,
            boolean flying, double power) {
        if (fade <= 0) return;
        // The distance the head has travelled caps both where streaks are laid and how long the
        // trail may be.
        double total = head.distanceTo(origin);
        // The two vectors from basis(dir) serve below as the sideways axes, mixed by cos and sin
        // of an angle.
        Vec3[] uw = basis(dir);
        // the release itself: a pressure blast along the line for the first 14 ticks
        if (age < 14) release(c, origin, dir, age, fade);
        // persistent streaks laid down along the whole line as the bolt travels (they linger after it leaves)
        for (int n = 0; n < 10; n++) {
            // Laid times are even ticks counting back from the present. For example, at age 7.3 we
            // get floor(3.65)*2 = 6, so n=0..3 give laid 6, 4, 2 and 0, and n=4 gives -2 and stops
            // the loop.
            double laid = Math.floor(age / 2.0) * 2.0 - n * 2;   // born every 2 ticks, oldest 10 kept
            double old = age - laid;
            // Each later n is laid earlier still, so the first negative value ends the loop rather
            // than skipping one streak.
            if (laid < 0) break;
            double env = (1 - GateDraw.smooth(old / 20.0)) * fade;
            if (env <= 0) continue;
            // The seed comes from the laid time, not from n, so a streak keeps its shape while its
            // index n moves up every 2 ticks.
            long sd = seed * 31 + (long) laid * 7;
            // The bolt covers 3 blocks per tick, so a streak sits where the head was when it was
            // laid, clamped so it never lies ahead of the head.
            Vec3 at0 = origin.add(dir.scale(Math.min(total, laid * 3.0)));
            // the streak is long and only gently curves
            double turn = hash(sd) * Math.PI * 2;
            Vec3 side = uw[0].scale(Math.cos(turn)).add(uw[1].scale(Math.sin(turn)));
            double len = 3.5 + 1.5 * hash(sd + 1);
            int k = 12;
            Vec3[] pts = new Vec3[k + 1];
            double[] w = new double[k + 1];
            for (int j = 0; j <= k; j++) {
                double t = j / (double) k;
                // t=0 is len blocks behind at0 and t=1 is at at0. The sideways bow peaks
                // mid-streak through sin(PI*t) and widens as the streak ages.
                pts[j] = at0.subtract(dir.scale(len * (1 - t)))
                        .add(side.scale((0.10 + 0.06 * old) * Math.sin(Math.PI * t)
                                + 0.08 * snoise(sd + 2, t * 3 + old * 0.2)));
                // the streak thickens toward the head and feathers out behind it
                w[j] = (0.32 + 0.02 * old) * Math.pow(t, 0.6) * (1.0 - 0.30 * t) * (0.6 + 0.5 * vnoise(sd + 4, t * 3 + old * 0.2));
            }
            // Geometry is built in every pass, but streaks are drawn only in the body pass.
            if (!c.body()) continue;
            double[] near = new double[k + 1];
            for (int j = 0; j <= k; j++) near[j] = nearFade(c, pts[j]);
            // alternating red streaks, faded out near the eye
            fxRibbon(c, pts, w, near, PLASMA, (int) (sd % 977), (n % 2 == 0) ? 0xFF0A28 : 0xD4001A, env * 0.90);
            // every third streak gets a small dark energy strand
            if (n % 3 == 1) {
                // The strand uses the streak's interior points 3, 5 and 7. Its middle width
                // shrinks to zero as old reaches 20.
                Vec3[] ip = {pts[3], pts[5], pts[7]};
                double[] iw = {0.04, 0.10 * (1 - old / 20.0), 0.03};
                fxRibbon(c, ip, iw, BRUSH, (int) (sd % 977) + 3, 0x050002, env);
            }
        }
        if (flying) {
            // the power drives how big the charge is in flight (power 0 = uncharged tap)
            double hs = 0.75 * (0.7 + 0.6 * power);   // head half-size (blocks)
            // The trail is 6 blocks long at power 0 and 14 at power 1, but never longer than the
            // path flown so far.
            double trail = Math.min(total, 6 + 8 * power);
            // the trail behind the head
            int k = 16;
            Vec3[] pts = new Vec3[k + 1];
            double[] w = new double[k + 1];
            for (int j = 0; j <= k; j++) {
                double t = j / (double) k;
                // j=0 sits on the head and j=k at the end of the trail. The -age term in the noise
                // makes the wobble travel back along the trail over time.
                pts[j] = head.subtract(dir.scale(trail * t))
                        .add(uw[0].scale(hs * 0.25 * snoise(seed + 11, t * 3 - age * 0.3)))
                        .add(uw[1].scale(hs * 0.25 * snoise(seed + 12, t * 3 - age * 0.3)));
                // Because of pow(1 - t, 0.9), the width is greatest at the head and falls to zero
                // at the trail's end.
                w[j] = hs * 1.5 * Math.pow(1 - t, 0.9) * (0.75 + 0.35 * vnoise(seed + 13, t * 4 - age * 0.4));
            }
            if (c.body()) fxRibbon(c, pts, w, PLASMA, (int) (seed % 977) + 5, 0xD4001A, 0.85 * fade);
            if (c.glow()) fxRibbon(c, pts, w, FLOW, (int) (seed % 977) + 6, 0xFF0A28, 0.35 * fade);
            // forked live bolts wandering between the head and the trail
            int forks = 4 + (int) (3 * power);
            for (int b = 0; b < forks; b++) {
                // Each fork ends some way back along the trail, at a fraction that drifts with age
                // so the ends wander.
                double back = trail * (0.35 + 0.65 * vnoise(seed + 20 + b, age * 0.3));
                Vec3 to = head.subtract(dir.scale(back))
                        .add(uw[0].scale(hs * 1.6 * snoise(seed + 30 + b, age * 0.4)))
                        .add(uw[1].scale(hs * 1.6 * snoise(seed + 40 + b, age * 0.4)));
                Vec3 from = head.add(nvec(seed + 50 + b, age * 0.5).scale(hs * 0.5));
                // dark bolts in the body pass, thinner bright-red ones in the glow pass
                if (c.body()) liveBolt(c, from, to, 8, 0.45, 0.05 * (0.6 + 0.4 * power),
                        0x050002, 0.90 * fade, seed * 7 + b * 13, age, 1.0);
                else liveBolt(c, from, to, 8, 0.45, 0.02 * (0.6 + 0.4 * power),
                        0xFF4A60, 0.80 * fade, seed * 7 + b * 13, age, 1.0);
            }
            // streaks and embers shed behind the head
            chargeStreaks(c, head, hs, age, 1.0, dir.scale(-1));
            // Streaks and motes run at full charge here and are pushed opposite the direction of
            // travel.
            chargeMotes(c, head, hs, age, 1.0, dir.scale(-1));
            // the power head itself (travels with the point)
            redOrb(c, head, hs, age, dir.scale(-1));
        }
    }

    /** Flame streaks curling out from the charge surface along {@code back}.
     *  {@code charge} 0..1 gates how many there are and how far they reach. */
    private static void chargeStreaks(GateDraw.Ctx c, Vec3 at, double s, double age, double charge, Vec3 back) {
        Vec3[] uw = basis(back);
        double far = at.distanceTo(c.eye);
        // Past 3 blocks from the eye, arcs are capped at 45% of that distance, so at 10 blocks
        // they reach at most 4.5. Closer than 3 blocks, there is no cap.
        double reachCap = (far > 3) ? far * 0.45 : Double.MAX_VALUE;
        // Charge 0 gives 6 streaks and charge 1 gives 14.
        int count = 6 + (int) (8 * charge);
        for (int i = 0; i < count; i++) {
            // Seeds depend only on the index, so streak i is the same streak in every frame.
            long sd = 7900 + i * 53L;
            double life = 14 + 8 * hash(sd);
            double ph = age / life + hash(sd + 1);
            long cyc = (long) Math.floor(ph);
            // For example, with life 16 and a hashed offset of 0.25, age 20 gives ph 1.5, so this
            // is cycle 1, halfway through.
            double u = ph - cyc;                      // 0..1 through this streak's life cycle
            // A new cycle gets a new seed, so each rebirth picks a new angle, length and curl.
            long cs = sd + cyc * 7919L;
            double ang = hash(cs) * Math.PI * 2, spread = 0.35 + 0.45 * hash(cs + 1);
            // longer arcs with more charge
            double L = Math.min(reachCap, (3.0 + 5.0 * hash(cs + 2)) * (0.6 + 0.6 * charge));
            // The front end grows out over the first 30% of the cycle. The back end starts chasing
            // it at 55% and catches it at 100%.
            double head = GateDraw.smooth(u / 0.30), tail = GateDraw.smooth((u - 0.55) / 0.45);
            double al = GateDraw.smooth(u / 0.08) * (1 - tail);
            // Streaks that are nearly transparent or shorter than 0.03 of their arc are skipped.
            if (al <= 0.01 || head - tail < 0.03) continue;
            Vec3 side = uw[0].scale(Math.cos(ang)).add(uw[1].scale(Math.sin(ang)));
            // root on the outer surface; the arc bows out along 'side' as it runs back
            Vec3 root = at.add(side.scale(0.85).add(back.scale(0.5)).normalize().scale(s * 0.66));
            int k = 14;
            Vec3[] pts = new Vec3[k + 1];
            double[] w = new double[k + 1], a = new double[k + 1];
            for (int j = 0; j <= k; j++) {
                // The ribbon covers only the visible stretch of the arc, from tail to head.
                double t = tail + (head - tail) * j / k;
                // The hash picks the curl direction per cycle, and the curl grows along the arc.
                double curl = t * (1.2 + hash(cs + 3)) * (hash(cs + 4) < 0.5 ? 1 : -1);
                // This rotates side about back by curl, using side.cross(back) as the second axis.
                Vec3 sw = side.scale(Math.cos(curl)).add(side.cross(back).scale(Math.sin(curl)));
                pts[j] = root.add(back.scale(L * t)).add(sw.scale(L * t * spread))
                        .add(nvec(cs + 5, t * 3 - age * 0.2).scale(s * 0.15 * t)); // turbulent swirl
                w[j] = s * (0.25 + 0.30 * hash(cs + 6)) * Math.sin(Math.PI * Math.min(1, 0.15 + 0.85 * j / k))
                        * (1.0 + 0.8 * t);          // widens along the arc
                // Points within about 0.8 blocks of the eye fade out over the next 1.8 blocks.
                a[j] = GateDraw.smooth((pts[j].distanceTo(c.eye) - 0.8) / 1.8);
            }
            if (c.body()) {
                double[] core = new double[k + 1];
                // A narrower core at 55% width is drawn second, in a dark colour, over the red
                // ribbon.
                for (int j = 0; j <= k; j++) core[j] = w[j] * 0.55;
                fxRibbon(c, pts, w, a, CHALK, (int) (cs % 977), (i % 3 == 0) ? 0x8A0010 : 0xD4001A, 0.55 * al);
                fxRibbon(c, pts, core, a, CHALK, (int) (cs % 977) + 2, 0x16000A, 0.70 * al);
            } else {
                fxRibbon(c, pts, w, a, CHALK, (int) (cs % 977) + 1, 0xFF0A28, 0.18 * al);
            }
        }
    }

    /** Bright additive embers scattering off the charge, more of them with more charge. */
    private static void chargeMotes(GateDraw.Ctx c, Vec3 at, double s, double age, double charge, Vec3 back) {
        if (!c.glow()) return;
        // Charge 1 gives 215 embers. redCharge passes 1.8 when full, which gives 311.
        int count = 95 + (int) (120 * charge);
        for (int i = 0; i < count; i++) {
            long sd = 8100 + i * 37L;
            double life = 8 + 8 * hash(sd);
            double ph = age / life + hash(sd + 1);
            long cyc = (long) Math.floor(ph);
            double u = ph - cyc;
            long cs = sd + cyc * 7919L;
            Vec3 d = new Vec3(hash(cs) * 2 - 1, hash(cs + 1) * 2 - 1, hash(cs + 2) * 2 - 1).normalize();
            double reach = (2.0 + 4.0 * hash(cs + 3)) * (0.6 + 0.6 * charge);
            // An ember starts at 0.66 of the size and drifts outward. The back pull goes with u
            // squared, so it speeds up late in life.
            Vec3 q = at.add(d.scale(s * (0.66 + 0.8 * u))).add(back.scale(reach * u * u))
                    .add(nvec(cs + 4, u * 2).scale(0.15 * u));
            double near = GateDraw.smooth((q.distanceTo(c.eye) - 0.6) / 1.2);
            // Embers shrink toward the base size 0.035 as u nears 1.
            double size = 0.035 + 0.045 * hash(cs + 5) * (1 - u);
            double a = GateDraw.smooth(u / 0.10) * (1 - u) * near;
            glow(c, q, size, a, (i % 2 == 0) ? 0xFF4A60 : 0xFF0A28);
            // Every third ember also gets a smaller pale centre at the same alpha.
            if (i % 3 == 0) glow(c, q, size * 0.45, a, 0xFFE0E4);
        }
    }

    /** Dark tendrils and motes streaming through a point along +Z.
     *  {@code charge} 0..1 sets how strong the tendrils are. */
    static void darkSwirl(GateDraw.Ctx c, Vec3 at, double age, double charge) {
        darkSwirl(c, at, age, charge, new Vec3(0, 0, 1));
    }

    /** The dark swirl with its tendrils streaming along {@code forward}. */
    static void darkSwirl(GateDraw.Ctx c, Vec3 at, double age, double charge, Vec3 forward) {
        // A near-zero forward falls back to +Z, so a zero vector is never normalized.
        forward = (forward.lengthSqr() < 1e-6) ? new Vec3(0, 0, 1) : forward.normalize();
        Vec3[] uw = basis(forward);
        if (c.body()) {
            // dark tendrils around the axis, each streaming head->tail down the forward axis
            int tendrils = 8;
            for (int i = 0; i < tendrils; i++) {
                long sd = 8300 + i * 47L;
                double life = 10 + 6 * hash(sd);
                double ph = age / life + hash(sd + 1);
                long cyc = (long) Math.floor(ph);
                double u = ph - cyc;
                long cs = sd + cyc * 7919L;
                double ang = hash(cs) * Math.PI * 2, rad = 1.1 + 0.9 * hash(cs + 1);
                Vec3 side = uw[0].scale(Math.cos(ang)).add(uw[1].scale(Math.sin(ang)));
                int k = 12;
                Vec3[] pts = new Vec3[k + 1];
                double[] w = new double[k + 1], a = new double[k + 1];
                // At u=0 the head is 2.5 blocks ahead, and at u=1 it is 3 blocks behind.
                double head = 2.5 - 5.5 * u;                // head runs from 2.5 to -3.0 (through centre)
                for (int j = 0; j <= k; j++) {
                    double t = j / (double) k;
                    double along = head - 1.8 * t;          // tail trails behind the head
                    pts[j] = at.add(forward.scale(along)).add(side.scale(rad * (1.0 + 0.15 * t)))
                            .add(nvec(cs + 5, t * 2 + age * 0.05).scale(0.1));
                    w[j] = (0.22 + 0.18 * hash(cs + 2)) * Math.sin(Math.PI * t);
                    a[j] = GateDraw.smooth((pts[j].distanceTo(c.eye) - 0.8) / 1.5);
                }
                // Alpha runs from 0.18 at charge 0 to 0.38 at charge 1. It is scaled by sin(PI*u),
                // so each tendril fades in and out over its cycle.
                fxRibbon(c, pts, w, a, SMOKE, (int) (cs % 977), 0x050002, (0.18 + 0.20 * charge) * Math.sin(Math.PI * u));
            }
        }
        if (!c.glow()) return;
        int motes = 34;
        for (int i = 0; i < motes; i++) {
            long sd = 8400 + i * 31L;
            double life = 12 + 8 * hash(sd);
            double ph = age / life + hash(sd + 1);
            long cyc = (long) Math.floor(ph);
            double u = ph - cyc;
            long cs = sd + cyc * 7919L;
            double an = hash(cs) * Math.PI * 2, rr = 0.9 + 1.8 * hash(cs + 1);
            // Motes travel from 2.5 blocks ahead to 2.5 behind, on a ring of radius 0.9 to 2.7.
            Vec3 q = at.add(forward.scale(2.5 - 5.0 * u))
                    .add(uw[0].scale(Math.cos(an) * rr)).add(uw[1].scale(Math.sin(an) * rr));
            glow(c, q, 0.04 + 0.03 * hash(cs + 3), Math.sin(Math.PI * u) * GateDraw.smooth((q.distanceTo(c.eye) - 0.6) / 1.2),
                    (i % 2 == 0) ? 0xFF0A28 : 0xFF4A60);
        }
    }

    /**
     * Draws a dying charge over 12 ticks: a shrinking flash, embers tumbling outward and scattered
     * glow motes.
     */
    static void redFizzle(GateDraw.Ctx c, Vec3 at, double t) {
        double k = GateDraw.clamp01(t / 12.0);
        // At t of 12 or more nothing is drawn.
        if (k >= 1) return;
        if (c.body()) {
        // The flash radius shrinks with the square of what remains, so at t=6 (k=0.5) it is
        // 0.35*0.25 = 0.0875.
        orb(c, at, 0.35 * (1 - k) * (1 - k), 1, 0, 0xFF0A28, 1 - k); // dying flash (red)
        for (int i = 0; i < 8; i++) {
            // A time of 0 in nvec gives each index a fixed direction.
            Vec3 d = nvec(8500 + i, 0).normalize();
            fxSprite(c, at.add(d.scale(0.2 + 0.9 * k)), 0.25 + 0.5 * k, SMOKE, 8510 + i,
                    (i % 2 == 0) ? 0x16000A : 0x8A0010, 0.45 * (1 - k), k + i); // embers tumbling outward
        }
        }
        if (!c.glow()) return;
        glow(c, at, 0.6 * (1 - k) + 0.2, 1 - k, 0xFF0A28);
        for (int i = 0; i < 30; i++) {
            Vec3 d = nvec(8550 + i, 0).normalize();
            // The outward distance eases out as 1 - (1 - k)^2. For example, k=0.5 gives 0.2 +
            // 1.8*0.75 = 1.55 blocks.
            glow(c, at.add(d.scale(0.2 + 1.8 * (1 - (1 - k) * (1 - k)))), 0.05 + 0.04 * hash(8560 + i),
                    (1 - k) * 0.9, (i % 2 == 0) ? 0xFF0A28 : 0xFF4A60);
        }
    }

    /** The red charge at a point: streaks, embers, the red mass and core orb, discharge bolts and glow.
     *  FULL adds an eruption burst and a looping ring. Streaks pull back along +Y. */
    static void redCharge(GateDraw.Ctx c, Vec3 at, double s, double age, double charge, boolean full) {
        // The default back is +Y.
        redCharge(c, at, s, age, charge, full, new Vec3(0, 1, 0));
    }

    /** {@code back} = which way the streaks and embers pull away from the charge. */
    static void redCharge(GateDraw.Ctx c, Vec3 at, double s, double age, double charge, boolean full, Vec3 back) {
        // With fullAt at -1e9, since is far past 12, so the eruption burst never plays. The
        // looping ring still does when full.
        redCharge(c, at, s, age, charge, full, back, -1e9);
    }

    /** {@code fullAt} = when the charge became full, for the eruption burst. */
    static void redCharge(GateDraw.Ctx c, Vec3 at, double s, double age, double charge, boolean full, Vec3 back, double fullAt) {
        // A near-zero back falls back to +Y before it is normalized.
        back = (back.lengthSqr() < 1e-6) ? new Vec3(0, 1, 0) : back.normalize();
        // streaks from the outer surface plus the ember scatter
        chargeStreaks(c, at, s, age, charge, back);
        // A full charge pushes the ember count past what charge 1 alone gives.
        chargeMotes(c, at, s, age, full ? 1.8 : charge, back);
        if (c.body()) {
            // the red energy mass itself
            double coreD = at.distanceTo(c.eye);                              // for the depth-stable core interior
            redMass(c, at, s * 0.9, age, coreD, false);
            orb(c, at, s * 0.62, 1, (full ? 1 : 0) + 4, 0xFF0A28, 1.0);       // core orb
            // sprites collapsing inward onto the core at cast start
            if (age < 12) {
                int n = 18;
                for (int i = 0; i < n; i++) {
                    Vec3 d = nvec(7880 + i, 0).normalize();
                    // k is the same for every sprite. The sprites close in from 1.68 blocks at age
                    // 0 to 0.336 by age 10, while fading out by age 12.
                    double k = GateDraw.smooth(age / 10.0);
                    fxSprite(c, at.add(d.scale(0.42 * (4.0 - 3.2 * k))), 0.17, SMOKE, 7890 + i,
                            (i % 2 == 0) ? 0xFF0A28 : 0xD4001A, 0.60 * (1 - age / 12.0), i);
                }
            }
        }
        // discharge bolts arcing out in all directions
        int bolts = 3 + (int) (5 * charge) + (full ? 3 : 0);
        for (int b = 0; b < bolts; b++) {
            Vec3 d = nvec(7800 + b, age * 0.3).normalize();
            // The end direction is the start direction bent by a second noise vector, so each bolt
            // arcs sideways.
            Vec3 d2 = d.add(nvec(7810 + b, age * 0.35).scale(0.9)).normalize();
            Vec3 from = at.add(d.scale(s * 0.6));
            Vec3 to = at.add(d2.scale(s * (1.3 + 1.2 * charge + (full ? 0.6 : 0))));
            // dark bolts in the body pass, thinner bright-red ones in the glow pass
            if (c.body()) liveBolt(c, from, to, 6, 0.45, 0.02 + 0.025 * charge, 0x050002, 0.9,
                    7820 + b * 13, age, 1.0);
            else liveBolt(c, from, to, 6, 0.45, 0.008 + 0.01 * charge, 0xFF4A60, 0.9, 7820 + b * 13, age, 1.0);
        }
        if (!c.glow()) return;
        glow(c, at, s * 0.7, 0.9, 0xFF0A28);
        glow(c, at, s * 1.6, 0.6, 0xFF0A28);
        glow(c, at, s * 3.5, 0.3 + 0.25 * charge, 0xD4001A);
        // a swelling flash at cast start
        if (age >= 0 && age < 12) {
            double k = age / 12.0;
            fxSprite(c, at, 0.42 * (1 + 3 * k), SHOCK, 7875, 0xFF4A60, 0.8 * (1 - k), 0);
            glow(c, at, 0.42 * (3 - 2 * k), 0.7 * (1 - k) * flashScale(), 0xFF4A60);
        }
        if (full) {
            // the eruption burst once the charge is full
            double since = age - fullAt;
            if (since >= 0 && since < 12) {
                double k = since / 12.0;
                fxSprite(c, at, s * (1.5 + 9 * k), SHOCK, 7870, 0xFF0A28, 0.9 * (1 - k), 0);
                fxSprite(c, at, s * (1.0 + 5 * k), SHOCK, 7871, 0xFF4A60, 0.7 * (1 - k), 1);
                fxSprite(c, at, s * (3.0 + 4 * k), RAYS, 7872, 0xFF0A28, 0.6 * (1 - k), k);
                glow(c, at, s * (4.0 - 2 * k), 1 - k, 0xFF0A28);
            }
            // a ring expanding from the body (looping every 10 ticks)
            double ring = (age % 10) / 10.0;
            fxSprite(c, at, s * (1.0 + 3 * ring), SHOCK, 7860, 0xFF4A60, 0.7 * (1 - ring), 0);
            glow(c, at, s * 2.2, 0.3 + 0.2 * flicker(age, 5), 0xFF0A28);
        }
    }

    /** The moment the red bolt breaks free: a pressure blast, a muzzle bloom and two pressure waves
     *  rippling forward along the line. */
    private static void release(GateDraw.Ctx c, Vec3 origin, Vec3 dir, double age, double fade) {
        // The blast's life of 14 matches the age < 14 gate in redFlight, which is the only caller
        // shown.
        pressureBlast(c, origin, dir, age, 14, 1.2, 7700, fade);
        if (!c.glow()) return;
        // muzzle bloom, capped by distance to the eye
        double far = origin.distanceTo(c.eye);
        if (age < 4) {
            glow(c, origin, Math.min(4.5, far * 0.12) * (1 - age / 4.0), (1 - age / 4.0), 0xFF4A60);
            glow(c, origin, Math.min(9.0, far * 0.30) * (1 - age / 5.0), 0.85 * (1 - age / 4.0), 0xFF0A28);
        }
        if (age < 6) {
            fxSprite(c, origin, Math.min(3.0 + age * 0.6, far * 0.30), RAYS, 7790, 0xFF7090,
                    0.45 * (1 - age / 6.0) * fade, age * 0.03);
        }
        // long glow hugging the release line
        glow(c, origin.add(dir.scale(2.0)), 7.0, 0.35 * (1 - age / 14.0) * fade, 0xFF5A78);
        // two pressure waves, 2.5 ticks apart, travelling forward and widening
        for (int r = 0; r < 2; r++) {
            // The second wave starts 2.5 ticks after the first, and each one lasts 10 ticks.
            double ra = age - r * 2.5;
            if (ra < 0 || ra > 10) continue;
            // The wave centre moves 1.1 blocks per tick from 0.5, so it reaches 11.5 blocks at
            // ra=10, while its size grows and its alpha falls.
            pressureWave(c, origin.add(dir.scale(0.5 + ra * 1.1)), dir,
                    0.40 + ra * 0.55, 0.25 * (1 - ra / 10.0), ra, 7720 + r, (1 - ra / 10.0) * fade, 0xFF0A28);
        }
    }

    /**
     * The fade ramp starts 1.5 blocks from the eye and spans 4 blocks, ending at 5.5.
     */
    static double nearFade(GateDraw.Ctx c, Vec3 p) { return GateDraw.smooth((p.distanceTo(c.eye) - 1.5) / 4.0); }

    /** The pressure blast with its near-field layers kept ({@code thinNear} false). */
    private static void pressureBlast(GateDraw.Ctx c, Vec3 at, Vec3 dir, double age, double life, double scale,
                                      long seed, double alpha) {
        pressureBlast(c, at, dir, age, life, scale, seed, alpha, false);
    }

    /*
     * Draws client-side particle effects for blue and red bursts out of ribbons, sprites, flats and
     * glows. burst handles blue itself and hands red to redImpact, which layers a flash,
     * pressureBlast, pressure waves, a ground plate and splatter. Every shape is recomputed from age
     * in ticks and fixed seeds, so nothing is stored between frames. Each routine draws only for the
     * passes the context reports through c.body() and c.glow(). inkVortex and purpleSize are
     * standalone: a camera-facing swirl and a size curve.
     */
    /*
     * Holds only static routines with no fields; callers pass the context, position and age on every
     * call.
     */

    /** Pressure blast: nine ribbon billows pushed out along {@code dir}, every third one dark ink,
     *  growing, tearing and fading over {@code life}. */
    private static void pressureBlast(GateDraw.Ctx c, Vec3 at, Vec3 dir, double age, double life, double scale,
            long seed, double alpha, boolean thinNear) {
        // k is life progress; fade is driven by smooth of (k-0.35)/0.65, whose argument is 0 at
        // k=0.35 and 1 at k=1. For example, life 20 and age 13.5 give k=0.675 and an argument of
        // 0.5.
        double k = GateDraw.clamp01(age / life);
        double fade = (1.0 - GateDraw.smooth((k - 0.35) / 0.65)) * alpha;
        // Returns outside the body pass or once fully faded, so a glow-only pass draws nothing
        // here.
        if (fade <= 0.0 || !c.body()) {
            return;
        }
        // Ease-out over the first 55% of life. With life 20 at age 5.5, age/11=0.5 and
        // out=1-0.5^2.5≈0.82; from age 11 on it stays at 1.
        double out = 1.0 - Math.pow(1.0 - Math.min(1.0, age / (life * 0.55)), 2.5);
        Vec3[] uw = basis(dir);
        for (int i = 0; i < 9; i++) {
        // Billow seeds are spaced 53 apart, and every random value reads sd plus a fixed offset,
        // so each billow keeps the same shape from frame to frame.
        long sd = seed + i * 53L;
        double a = hash(sd) * Math.PI * 2;
        // The first billow stays close to the blast direction.
        double spread = (0.1 + 0.75 * hash(sd + 1));
        if (i == 0) {
            spread *= 0.3;
        }
        Vec3 d = dir.add(uw[0].scale(Math.cos(a) * spread)).add(uw[1].scale(Math.sin(a) * spread)).normalize();
        // When d is nearly parallel to uw[0] the cross product is near zero, so uw[1] is used
        // rather than normalizing a zero vector.
        Vec3 side = d.cross(uw[0]).lengthSqr() > 1e-6 ? d.cross(uw[0]).normalize() : uw[1];
        boolean ink = (i % 3) == 2;
        // Length grows from 40% to 100% as out goes 0 to 1. For a light billow with scale 1.7,
        // hash 0.5 and out 1, that is 1.7*2.4=4.08.
        double L = scale * (ink ? (1.4 + 1.0 * hash(sd + 2)) : (1.6 + 1.6 * hash(sd + 2))) * (0.4 + 0.6 * out);
        // Ink billows stay thin at 0.35 and the first billow is widest at 1.4; every width narrows
        // by up to 45% as k reaches 1.
        double w0 = scale * (ink ? 0.35 : (i == 0 ? 1.4 : (0.9 + 0.6 * hash(sd + 3)))) * (0.6 + 0.6 * out) * (1.0 - 0.45 * k);
        double travel = scale * (1.0 + 3.0 * hash(sd + 4)) * out;
        double bend = (hash(sd + 5) - 0.5) * 1.2;
        int n = 22;
        Vec3[] pts = new Vec3[n + 1];
        double[] w = new double[n + 1];
        double[] al = new double[n + 1];
        for (int j = 0; j <= n; j++) {
            double t = (double) j / n;
            // Points run from 0.4L behind to 0.6L ahead of the travelled centre; the bend offset
            // is quadratic in 1-t, so the tail curls while the head stays straight.
            pts[j] = at.add(d.scale(travel + L * (t - 0.4)))
                .add(side.scale(bend * L * (1.0 - t) * (1.0 - t) * 0.5))
                .add(nvec(sd + 6, t * 2.0 + age * 0.25).scale(scale * 0.3));
            // The subtracted threshold grows with k and is largest at the tail (t=0), so the back
            // tears apart first; the 0.25 divisor keeps the tear edges sharp.
            double tear = GateDraw.smooth((vnoise(sd + 7, t * 4.0 + age * 0.35) - 0.05 - 0.85 * k * Math.pow(1.0 - t, 1.2)) / 0.25);
            // The sine over π·0.08 to π·0.92 keeps both ends thin but nonzero, and the 0.35 power
            // flattens the middle.
            w[j] = w0 * Math.pow(Math.sin(Math.PI * (0.08 + 0.84 * t)), 0.35) * tear
                * (0.5 + 0.7 * vnoise(sd + 8, t * 2.5 + age * 0.3))
                * (0.7 + 0.5 * vnoise(sd + 9, t * 9.0 + age * 0.6));
            // The dimming term k·(1-smooth(t/0.55)) is largest at the tail, so the tail darkens as
            // the billow ages.
            al[j] = (1.0 - k * (1.0 - GateDraw.smooth(t / 0.55)))
                * (0.55 + 0.45 * vnoise(sd + 10, t * 4.0 - age * 0.3))
                * (thinNear ? nearFade(c, pts[j]) : 1.0);
        }
        // Ink billows are near-black; light billows cycle through red tones.
        int col = ink ? 0x050002 : (((i % 3) == 0) ? 0xFF4A60 : (((i % 3) == 1) ? 0xFF0A28 : 0xD4001A));
        fxRibbon(c, pts, w, al, ink ? BRUSH : PLASMA, (int) (sd % 977), col, fade);
        // Light billows sprout two short side whiskers in their own colour.
        if (!ink) {
            for (int h = 0; h < 2; h++) {
                int m = 10;
                Vec3[] sp = new Vec3[m + 1];
                double[] sw = new double[m + 1];
                double[] sa = new double[m + 1];
                for (int j = 0; j <= m; j++) {
                    double t = 0.55 * j / m; // only the billow's first portion
                    // Maps t onto the nearest billow point; with n=22 the largest t of 0.55 gives
                    // q=12, so the index always stays within pts.
                    int q = (int) Math.round(t * n);
                    // h=0 pushes to one side and h=1 to the other; the offset is widest at the
                    // base and grows as k rises.
                    sp[j] = pts[q].add(side.scale((h == 0 ? 1 : -1) * w0 * (0.3 + 0.5 * (1.0 - t)) * (0.5 + k)));
                    sw[j] = w0 * 0.12 * Math.sin(Math.PI * j / m)
                        * (0.5 + 0.8 * vnoise(sd + 20 + h, t * 6.0 + age * 0.4));
                    // Alpha ramps from 0 at the base to 0.4+0.6k at the tip, so whiskers brighten
                    // late in the blast.
                    sa[j] = (double) j / m * (0.4 + 0.6 * k);
                }
                // The +30+h offset keeps each whisker's int argument apart from its parent
                // billow's.
                fxRibbon(c, sp, sw, sa, BRUSH, (int) (sd % 977) + 30 + h, col, fade);
            }
        }
    }
    }

    /** Blue and red outward bursts. Red hands off to the impact detonation. */
    static void burst(GateDraw.Ctx c, Vec3 at, double age, boolean blue) {
        // A zero direction is turned into straight up by the overload when it routes to redImpact.
        burst(c, at, age, blue, Vec3.ZERO);
    }

    static void burst(GateDraw.Ctx c, Vec3 at, double age, boolean blue, Vec3 dir) {
        if (!blue) {
            // Red never reaches the code below; a near-zero dir becomes the up axis so basis gets
            // a usable normal.
            redImpact(c, at, age, dir.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : dir.normalize());
            return;
        }
        // The blue burst lasts 12 ticks; at k=1 fade is zero and nothing is drawn.
        double k = GateDraw.clamp01(age / (blue ? 12 : 16));
        double fade = 1.0 - k;
        if (fade <= 0.0) {
            return;
        }
        // The fixed seed replays the same random sequence each frame, so sprite directions and
        // speeds hold steady; the order of rand calls below must stay unchanged for that.
        Random rand = new Random(blue ? 91L : 97L);
        if (c.body()) {
            for (int i = 0; i < 18; i++) {
                Vec3 d = gauss(rand).normalize();
                // Each sprite starts 1 unit out and moves at 0.6 to 1.1 units per tick.
                Vec3 p = at.add(d.scale(1.0 + age * (0.6 + 0.5 * rand.nextDouble())));
                if (blue) {
                    fxSprite(c, p, 1.0 + age * 0.1, FLAME, 150 + i, (i % 2 == 0) ? 0x0C24E8 : 0x1E46FF, 0.85 * fade, i);
                } else {
                    fxSprite(c, p, 0.6 + rand.nextDouble() * 0.7, SMOKE, 150 + i, 0x050002, 0.95 * fade, i);
                }
            }
            if (!blue) {
                // Ground plate below the burst.
                fxFlat(c, at.add(0, -0.9, 0), 2.5 + age * 1.1, SHOCK, 170, 0xD4001A, 0.8 * fade);
            }

            debris(c, at, 1.0 + age * 0.9, age, 16, blue ? 0x22305A : 0x050002, blue ? 740 : 760, fade, false);
        }
        if (!blue) {
            ruptures(c, at, 1.2 + age * 0.15, age + 20.0, 790, fade);
        }
        // Everything below draws only in the glow pass.
        if (!c.glow()) {
            return;
        }
        // Outward velocity streaks of the burst.
        int color = blue ? 0x46D2FF : 0xFF4A60;
        streaks(c, at, 1.0, 3.0 + age * 1.6, age, 40, color, blue ? 780 : 800, 2.2, fade, false);
        fxSprite(c, at, 2.0 + age * 1.3, SHOCK, 171, blue ? 0xEAF8FF : 0xFF4A60, fade, 0.0);
        fxSprite(c, at, 3.0 + age * 1.6, RAYS, 172, color, fade, age * 0.05);
        glow(c, at, 1.0 + age * 0.35, fade, blue ? 0xEAF8FF : 0xFF0A28);
    }

    /** Red impact detonation: a brief squeezing flash, then a pressure blast along {@code dir}
     *  with ground and directional pressure waves and splatter. */
    private static void redImpact(GateDraw.Ctx c, Vec3 at, double age, Vec3 dir) {
        // b counts ticks since detonation; the first 1.5 ticks show only the squeeze flash.
        double b = age - 1.5;
        // The whole impact fades out over 24 ticks.
        double k = GateDraw.clamp01(age / 24.0);
        double fade = 1.0 - k;
        if (fade <= 0.0) {
            return;
        }
        if (c.glow() && age < 2.0) {
            // The flash shrinks as the squeeze progresses over the first 1.5 ticks.
            double pull = GateDraw.clamp01(age / 1.5);
            double dist = at.distanceTo(c.eye);
            // Flash sizes scale with camera distance up to caps, so they read alike near and far.
            // At distance 10, the core is 1.0 and the halo 2.2; from 24 units on, the core stays
            // at 2.4.
            double predictedScale = Math.min(2.4, dist * 0.10);
            double predictedHalo = Math.min(4.0, dist * 0.22);
            glow(c, at, predictedScale * (1.0 - 0.6 * pull), 1.0, 0xFF4A60);
            glow(c, at, predictedHalo * (1.0 - 0.5 * pull), 0.9, 0xFF0A28);
            // Extra hit flash that fades out by the time the squeeze completes.
            if (age < 1.5) {
                // hf falls from 1 at impact to 0 at age 1.5.
                double hf = 1.0 - age / 1.5;
                glow(c, at, Math.min(1.6, dist * 0.07), hf, 0xFF4A60);
                glow(c, at, Math.min(3.0, dist * 0.14), hf, 0xFF0A28);
                fxSprite(c, at, Math.min(3.5, dist * 0.17), RAYS, 8895, 0xFF4A60, hf, 0.0);
            }
        }
        if (b < 0.0) {
            return;
        }
        // The detonation: the shared pressureBlast, thinned near the camera.
        double out = 1.0 - Math.pow(1.0 - Math.min(1.0, b / 10.0), 2.5);
        // A life of 20 ends the blast at b=20, which is age 21.5, before the 24-tick fade
        // completes.
        pressureBlast(c, at, dir, b, 20.0, 1.7, 8800, 1.0, true);
        if (c.body()) {
            // Ground shockwave ring below the blast.
            if (b < 12.0) {
                // The radius grows 1.4 per tick while width and alpha drop linearly to zero at
                // b=12; the guard above keeps them from going negative.
                pressureWave(c, at.add(0, -0.9, 0), new Vec3(0, 1, 0), 2.0 + b * 1.4,
                    0.6 * (1.0 - b / 12.0), b, 8860, 0.6 * (1.0 - b / 12.0), 0xFF0A28);
            }
            fxFlat(c, at.add(0, -0.95, 0), 3.0 + 2.5 * out, SMOKE, 171, 0xD4001A, 0.5 * fade);
            splatter(c, at, b, dir);
        }
        if (!c.glow()) {
            return;
        }
        // Computed again because the earlier dist exists only inside the flash block.
        double dist = at.distanceTo(c.eye);
        if (b < 2.0) {
            glow(c, at, Math.min(6.0, dist * 0.200) * (1.0 - b / 2.0), 0.9 * (1.0 - b / 2.0), 0xFF0A28);
        }
        if (b < 6.0) {
            fxSprite(c, at, Math.min(3.0 + b * 0.7, dist * 0.300), RAYS, 8890, 0xFF7090, 0.35 * (1.0 - b / 6.0), b * 0.02);
        }
        // This soft glow drifts 2 units along dir as out reaches 1.
        glow(c, at.add(dir.scale(2.0 * out)), 6.0, 0.3 * fade, 0xFF5A78);
        // A pressure wavefront travelling along the impact direction, fading as it opens.
        if (b < 12.0) {
            // The wavefront centre moves 0.4 units per tick along dir while its radius grows as
            // 1+1.1b.
            pressureWave(c, at.add(dir.scale(b * 0.4)), dir, 1.0 + b * 1.1,
                0.5 * (1.0 - b / 12.0), b, 8870, 1.0 - b / 12.0, 0xFF0A28);
        }
    }

    /** A pressure wavefront: a noise-rimmed ribbon ring around {@code n}. */
    private static void pressureWave(GateDraw.Ctx c, Vec3 at, Vec3 n, double radius, double width,
            double age, long seed, double alpha) {
        pressureWave(c, at, n, radius, width, age, seed, alpha, 0xFF4A60);
    }

    private static void pressureWave(GateDraw.Ctx c, Vec3 at, Vec3 n, double radius, double width,
            double age, long seed, double alpha, int color) {
        // Zero or negative alpha draws nothing; redImpact's waves reach zero alpha at b=12.
        if (alpha <= 0.0) {
            return;
        }
        Vec3[] uw = basis(n);
        int k = 36;
        Vec3[] pts = new Vec3[k + 1];
        double[] w = new double[k + 1];
        for (int j = 0; j <= k; j++) {
            double t = (double) j / k;
            // The seeded start angle rotates the seam, and j=0 and j=k land on the same point, so
            // the ring closes.
            double a = t * Math.PI * 2.0 + hash(seed) * 6.0;
            double rr = radius * (1.0 + 0.18 * snoise(seed + 1, t * 6.0 + age * 0.2));
            pts[j] = at.add(uw[0].scale(Math.cos(a) * rr)).add(uw[1].scale(Math.sin(a) * rr));
            // The 0.1 divisor makes abrupt gaps where vnoise falls below about 0.25, breaking the
            // rim.
            w[j] = width * (0.3 + 0.9 * vnoise(seed + 2, t * 7.0 + age * 0.3))
                * GateDraw.smooth((vnoise(seed + 3, t * 5.0) - 0.25) / 0.1);
        }
        fxRibbon(c, pts, w, PLASMA, (int) (seed % 977), color, alpha * 0.8);
    }

    /** Impact splatter: droplets launched along and around the impact direction, flying
     *  out, eased to a stop and dropping with gravity, leaving trail ribbons. */
    private static void splatter(GateDraw.Ctx c, Vec3 at, double age, Vec3 dir) {
        // Runs on its own 20-tick clock from the b passed by redImpact.
        double fade = 1.0 - GateDraw.clamp01(age / 20.0);
        if (fade <= 0.0) {
            return;
        }
        Vec3[] uw = basis(dir);
        for (int i = 0; i < 22; i++) {
        long sd = 9100 + i * 37L;
        double a = hash(sd) * Math.PI * 2;
        // A spread up to 1.25 tilts droplets as much as about 51 degrees (atan 1.25) off dir,
        // never backward, since dir keeps unit weight before normalizing.
        double spread = 0.15 + 1.1 * hash(sd + 1);
        Vec3 d = dir.add(uw[0].scale(Math.cos(a) * spread)).add(uw[1].scale(Math.sin(a) * spread)).normalize();
        double v = 3.0 + 6.0 * hash(sd + 2);
        // Distance eases quadratically to v at age 12. For v=6 at age 6, that is 6·(1-0.25)=4.5.
        double dist = v * (1.0 - Math.pow(1.0 - Math.min(1.0, age / 12.0), 2.0));
        // Only the head drops, quadratically in age, so each streak stretches and tilts downward
        // as it falls.
        Vec3 head = at.add(d.scale(dist)).add(0, -0.04 * age * age * hash(sd + 3), 0);
        // The tail sits at 55% of the un-dropped distance, so streak length grows with travel.
        Vec3 tail = at.add(d.scale(dist * 0.55));
        double w0 = 0.14 + 0.2 * hash(sd + 4);
        int n = 6;
        Vec3[] pts = new Vec3[n];
        double[] w = new double[n];
        for (int j = 0; j < n; j++) {
            double t = j / (n - 1.0);
            pts[j] = tail.add(head.subtract(tail).scale(t));
            // Width is 30% at the tail end, growing toward the head.
            w[j] = w0 * Math.pow(Math.sin(Math.PI * (0.1 + 0.8 * t)), 0.5) * (0.3 + 0.7 * t);
        }
        boolean ink = (i % 3) == 0;
        fxRibbon(c, pts, w, ink ? BRUSH : PLASMA, (int) (sd % 977),
            ink ? 0x050002 : (((i % 3) == 1) ? 0xFF0A28 : 0xD4001A), fade);
        }
    }

    /** Inward ink vortex: segmented shards swirling in the plane facing the camera and
     *  spiralling toward the centre. */
    private static void inkVortex(GateDraw.Ctx c, Vec3 at, double size, double age) {
        Vec3 toEye = c.eye.subtract(at);
        // The swirl plane faces the camera; if the camera sits at the centre, a fixed z axis is
        // used instead.
        Vec3[] uw = basis(toEye.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : toEye.normalize());
        for (int i = 0; i < 12; i++) {
        long sd = 9300 + i * 41L;
        double rOut = size * (1.4 + 2.8 * hash(sd));
        double turns = 0.5 + 1.6 * hash(sd + 1);
        // Per-shard width weight, skewed toward thin shards with a few heavy ones.
        double weight = 0.4 + 1.8 * hash(sd + 10) * hash(sd + 10);
        double phase = hash(sd + 2) * Math.PI * 2 - age * (0.35 + 0.2 * hash(sd + 3)); // swirl spin
        // The same in value fades each shard in and out once per cycle through 0.9·sin(π·in) and
        // pulls its radius in by up to 40%.
        double in = (age * (0.08 + 0.05 * hash(sd + 4)) + hash(sd + 5)) % 1.0;            // gather phase, wraps around
        int k = 40;
        Vec3[] pts = new Vec3[k + 1];
        double[] w = new double[k + 1];
        for (int j = 0; j <= k; j++) {
            double t = (double) j / k;
            double a = phase + turns * Math.PI * 2.0 * t;
            // The radius runs from rOut plus half the size at the outer end down to half the size
            // at t=1, before noise.
            double rr = (rOut * Math.pow(1.0 - t, 1.3) * (1.0 - 0.4 * in) + size * 0.5)
                * (1.0 + 0.35 * snoise(sd + 8, t * 7.0 + age * 0.25));
            pts[j] = at.add(uw[0].scale(Math.cos(a) * rr)).add(uw[1].scale(Math.sin(a) * rr))
                .add(toEye.normalize().scale(size * 0.8 * snoise(sd + 6, t * 4.0 + age * 0.1)));
            // Segments with gaps so each shard reads broken up rather than as one line.
            double dash = GateDraw.smooth((vnoise(sd + 9, t * 9.0 + age * 0.4) - 0.30) / 0.08);
            w[j] = size * weight * (0.02 + 0.07 * vnoise(sd + 7, t * 6.0 + age * 0.3))
                * Math.sin(Math.PI * t) * dash; // tapered at both ends, cut into segments
        }
        // Shards 3, 7 and 11 take the second colour; the rest are near-black.
        fxRibbon(c, pts, w, BRUSH, (int) (sd % 977), (i % 4) == 3 ? 0x8A0010 : 0x050002, 0.9 * Math.sin(Math.PI * in));
        }
    }

    /** Purple body radius vs age: 6 until the merge, growing to 12 by detonation, then a
     *  fast eased expansion over 45 ticks followed by slow linear growth. */
    static double purpleSize(double age) {
        // The smooth argument is 0 at PURPLE_MERGE and 1 at PURPLE_DETONATE; at age 247 it is 0.5.
        double grow = GateDraw.smooth((age - BlueRedRules.PURPLE_MERGE) / (BlueRedRules.PURPLE_DETONATE - BlueRedRules.PURPLE_MERGE));
        double s = 6.0 + 6.0 * grow;
        // Past PURPLE_DETONATE, 130 is added on an ease-out and then 0.3 per tick. At age 322.5 the size is
        // 12+97.5=109.5, at 345 it is 142, and at 445 it is 172.
        if (age > BlueRedRules.PURPLE_DETONATE) {
            s += 130.0 * (1.0 - Math.pow(1.0 - GateDraw.clamp01((age - BlueRedRules.PURPLE_DETONATE) / 45.0), 2.0))
                + Math.max(0.0, age - BlueRedRules.PURPLE_DETONATE - 45.0) * 0.3;
        }
        return s;
    }

    /*
     * Draws the client-side visuals of the purple charge as pure functions of elapsed ticks: `purple`
     * runs the timeline from the merge through the growing orb to the detonation, and hands off to
     * `purpleBurst` and `groundCrawl`. `purpleAftermath` covers what follows once the burst is over.
     * All randomness comes from fixed seeds fed to `hash`, `nvec` and the noise helpers, so the same
     * age always gives the same picture. The static ground fields and the `CHARGED` list are shared
     * state read on every frame. When ground data is absent, the strikes, the crawl and the aftermath
     * are skipped.
     */

    /** Charged points that arc down to the ground while the purple charge builds. */
    static final List<Vec3> CHARGED = new ArrayList<Vec3>();

    /**
     * The purple charge: the merge, the growing orb, and the detonation.
     * Everything here is a function of {@code age}.
     */
    static void purple(GateDraw.Ctx c, Vec3 base, double age, Vec3 camera, Vec3 look) {
        // The base is lifted by `BlueRedRules.purpleRise`, and every later effect is placed
        // relative to this center.
        Vec3 center = base.add(0, BlueRedRules.purpleRise(age), 0);
        // Timeline in ticks: before `PURPLE_MERGE` the charge is still converging, `PURPLE_DETONATE` is the
        // burst, and `END` is where everything has faded.
        final int END = 412;
        final double WHITEOUT = 18.0;

        // `blast` climbs from 0 at tick 300 to 1 at tick 318; at age 309 it is 0.5.
        double blast = GateDraw.clamp01((age - BlueRedRules.PURPLE_DETONATE) / 18.0);
        // `silence` holds at 1 until tick 318, then falls linearly over the remaining 94 ticks; at
        // age 365 it is 1 - 47/94 = 0.5.
        double silence = 1.0 - GateDraw.clamp01((age - BlueRedRules.PURPLE_DETONATE - WHITEOUT) / (END - BlueRedRules.PURPLE_DETONATE - WHITEOUT));
        // At age 412 or later, `silence` is 0 and nothing at all is drawn.
        if (silence <= 0) return;

        // Screen tint, fading with distance from the charge.
        double deaf = GateDraw.smooth((age - 10) / 30.0) * silence
                * GateDraw.clamp01(1.0 - camera.distanceTo(center) / 120.0);
        // `drone` rises in the ticks just before detonation, is cancelled as `blast` reaches 1,
        // and brightens the tint.
        double drone = GateDraw.smooth((age - (BlueRedRules.PURPLE_DETONATE - 18)) / 16.0) * (1 - blast);
        if (c.body() && deaf > 0) {
            GateDraw.sprite(c, camera.add(look.scale(1.0)), 6.0, (0.4 + 0.4 * drone) * deaf, 0x2A0650,
                    BlueRedAtlas.SOLID);
        }

        // A second tint appears only once detonation has begun, and fades with `silence`.
        double dazzle = age < BlueRedRules.PURPLE_DETONATE ? 0 : GateDraw.smooth((age - BlueRedRules.PURPLE_DETONATE) / 6.0) * silence;
        if (c.body() && dazzle > 0) {
            GateDraw.sprite(c, camera.add(look.scale(1.1)), 6.0, 0.42 * dazzle, 0x3A0C78, BlueRedAtlas.SOLID);
        }

        // `whip` ramps up from tick 270 and decays between ticks 310 and 340, scaled down to 0 at
        // 90 blocks from the center.
        double whip = GateDraw.smooth((age - (BlueRedRules.PURPLE_DETONATE - 30)) / 30.0)
                * (1 - GateDraw.clamp01((age - BlueRedRules.PURPLE_DETONATE - 10.0) / 30.0))
                * GateDraw.clamp01(1.0 - camera.distanceTo(center) / 90.0);
        speedLines(c, camera, look, 0.85 * whip, 0xF6D8FF);

        // Short white flash right at the start.
        double blind = 1.0 - GateDraw.clamp01(age / 4.0);
        // The flash fades linearly from 1 at age 0 to 0 at age 4, and is drawn only within 60
        // blocks of the charge.
        if (blind > 0 && c.body() && camera.distanceTo(center) < 60) {
            GateDraw.sprite(c, camera.add(look.scale(0.8)), 6.0, blind * flashScale(), 0xFFFFFF, BlueRedAtlas.SOLID);
        }

        // Before the merge only `converge` and the screen effects above run, and the orb stages
        // below are skipped.
        if (age < BlueRedRules.PURPLE_MERGE) {
            converge(c, base, age, camera, look);
            return;
        }

        double swell = purpleSize(age);
        // `squeeze` measures progress from merge to detonation; it uses `smooth` of (age - 194) /
        // 106, an argument that is 0.5 at age 247.
        double squeeze = GateDraw.smooth((age - BlueRedRules.PURPLE_MERGE) / (BlueRedRules.PURPLE_DETONATE - BlueRedRules.PURPLE_MERGE));
        double held = 1.0 - blast;
        double pulse = 1.0 + 0.05 * Math.sin(age * 0.31) + 0.035 * Math.sin(age * 0.77 + 1.0)
                - 0.08 * squeeze * squeeze * GateDraw.smooth((age - BlueRedRules.PURPLE_DETONATE + 12.0) / 12.0) * held;
        double quake = (0.05 + 0.35 * squeeze * squeeze) * held;
        // The shake amplitude grows with the square of `squeeze` and drops to 0 as `blast` reaches
        // 1, so the orb trembles hardest just before it bursts.
        center = center.add(jitter(age, quake, 37L));

        // Fades the orb out when the camera is inside it.
        double inside = GateDraw.smooth((camera.distanceTo(center) - swell * 0.85) / (swell * 0.35));
        double clear = GateDraw.smooth((age - BlueRedRules.PURPLE_DETONATE - 12.0) / 20.0);
        // `body` scales every body-pass layer, and combines the blast dimming, the end fade, the
        // post-burst clear and the camera-inside fade.
        double body = (1 - blast * 0.6) * silence * (1 - clear) * inside;
        double calm = 1.0 - 0.8 * drone;

        if (c.body()) {
            // Cross-fade between the three orb levels.
            double w1 = GateDraw.smooth((squeeze - 0.5) / 0.2);
            double w2 = GateDraw.smooth((age - BlueRedRules.PURPLE_DETONATE) / 6.0);
            // The three weights always sum to `body`, so the switch from level 0 to 1 (as
            // `squeeze` passes 0.5 to 0.7) and then to 2 (at detonation) never changes the total
            // strength.
            double l0 = body * (1 - w1) * (1 - w2);
            double l1 = body * w1 * (1 - w2);
            double l2 = body * w2;
            if (l0 > 0.01) orb(c, center, swell * pulse, 2, 0, 0x9A2CFF, l0);
            if (l1 > 0.01) orb(c, center, swell * pulse, 2, 1, 0x9A2CFF, l1);
            if (l2 > 0.01) orb(c, center, swell * pulse, 2, 2, 0x9A2CFF, l2);
            debris(c, center, swell * 1.4, age, 34, 0x1A0A26, 820, held * silence, true);
            for (int i = 0; i < 8; i++) {
                Vec3 dir = nvec(2300 + i, age * 0.03 + i).normalize();
                Vec3 other = dir.cross(nvec(2310 + i, age * 0.04)).normalize();
                liveBolt(c, center.add(dir.scale(swell * 1.01)),
                        center.add(dir.add(other.scale(0.7)).normalize().scale(swell * 1.03)),
                        7, 0.3, 0.03, 0x050002,
                        0.8 * held * silence, 2320 + i * 17, age, 0.8);
            }
            // The number of falling pieces follows `blast`, reaching 30 at full blast.
            fall(c, center, swell, age, (int) (30.0 * blast), 1240L, 0x1A0A26, blast * silence, false);

            if (age >= BlueRedRules.PURPLE_DETONATE) purpleSmoke(c, center, swell, age - BlueRedRules.PURPLE_DETONATE, silence);
        }

        if (!c.glow()) return;

        // Rings expanding out from the orb.
        for (int i = 0; i < 3; i++) {
            // With period 9 and offsets of 3 ticks, the three rings are a third of a cycle apart;
            // at age 0 their phases are 0, 1/3 and 2/3.
            double phase = ((age + i * 3) / 9.0) % 1.0;
            fxFlat(c, center, swell * (1.1 + 1.6 * phase), SHOCK, 840 + i, 0xF064FF,
                    0.2 * (1 - phase) * held * silence);
        }

        stormBands(c, center, swell, age, 16, silence * blast * (1 - clear) * inside);

        // Streaks drawn in while charging, and thrown out once it bursts.
        streaks(c, center, swell * 0.95, swell * 4.0, age, (int) (40.0 * held),
                0xF064FF, 860, 1.1, 0.5 * held * silence, true);
        streaks(c, center, swell * 0.4, swell * 2.2, age, (int) (140.0 * blast),
                0xF064FF, 1100, 2.6, blast * silence * (1 - GateDraw.clamp01((age - BlueRedRules.PURPLE_DETONATE - 10.0) / 30.0)), false);

        // `cast` removes these halo layers as the burst takes over.
        double cast = 1.0 - blast;
        glow(c, center, swell * 2.6, (0.08 + 0.12 * blast) * silence * cast, 0x9A2CFF);
        glow(c, center, swell * 1.15, 0.7 * silence * cast, 0xA040FF);
        glow(c, center, swell * 0.9, 0.8 * silence * cast, 0xD090FF);
        glow(c, center, swell * 0.5, 0.9 * silence * cast, 0xFFFFFF);

        // Wisps drifting just outside the orb.
        for (int i = 0; i < 10; i++) {
            Vec3 dir = nvec(2500 + i, age * 0.008 + i).normalize();
            double flicker = 1.25 + 0.5 * hash(2510 + i);
            fxSprite(c, center.add(dir.scale(swell * flicker)),
                    swell * (0.6 + 0.3 * hash(2520 + i)), SMOKE, 2530 + i,
                    0xC8A0FF, 0.18 * held * silence, age * 0.01 + i);
        }

        // Arcs reaching out beyond the surface.
        for (int i = 0; i < 6 + (int) (4.0 * squeeze); i++) {
            Vec3 dir = nvec(2600 + i, age * 0.01 + i * 2).normalize();
            Vec3 start = center.add(dir.scale(swell * 1.05));
            Vec3 end = start.add(dir.add(nvec(2620 + i, age * 0.02).scale(0.6)).normalize()
                    .scale(swell * (1.2 + 1.5 * hash(2640 + i))));
            // Both calls share a seed, so a wide dim bolt and a thin bright one trace the same
            // path.
            liveBolt(c, start, end, 12, 0.45, swell * 0.05, 0x9A2CFF,
                    0.35 * held * silence, 2660 + i * 19, age, 0.7);
            liveBolt(c, start, end, 12, 0.45, swell * 0.014, 0xF6D8FF,
                    0.9 * held * silence, 2660 + i * 19, age, 0.7);
        }

        // The core glow grows up to threefold at full blast, capped at radius 22.
        glow(c, center, Math.min(swell * 0.55 * pulse * (1.0 + 2.0 * blast), 22.0),
                (0.7 + 0.3 * blast) * silence * (1.0 - 0.5 * blast), 0xF6D8FF);

        sparks(c, center, swell * 1.4, age, 30, 0xF6D8FF, 200);

        // Bolts crawling over the surface.
        int tether = 8 + (int) (6.0 * squeeze);
        for (int i = 0; i < tether; i++) {
            Vec3 dir = nvec(900 + i, age * 0.02 + i).normalize();
            Vec3 side = dir.cross(nvec(950 + i, age * 0.03)).normalize();
            Vec3 grip = center.add(dir.scale(swell));
            liveBolt(c, grip, center.add(dir.add(side.scale(0.9)).normalize().scale(swell * 1.02)),
                    7, 0.3, 0.09 + 0.06 * squeeze,
                    i % 3 == 0 ? 0xF6D8FF : i % 3 == 1 ? 0xF064FF : 0x9A2CFF,
                    held * silence * calm, 1000 + i * 17, age, 0.8);
        }

        // Arcs shooting outward, thrown far once it bursts.
        int arcs = 3 + (int) (7.0 * squeeze + 16.0 * blast);
        for (int i = 0; i < arcs; i++) {
            Vec3 dir = nvec(1500 + i, age * 0.015 + i * 3).normalize();
            double reach = swell * (0.9 + 0.6 * vnoise(1600 + i, age * 0.05))
                    + blast * (40.0 + 60.0 * hash(1700 + i));
            Vec3 start = center.add(dir.scale(swell * 0.95));
            boolean gleams = i % 2 == 0;
            // After the burst the arcs fade between 8 and 48 ticks past detonation; before it they
            // follow `calm`, which dims them as the drone builds.
            double steady = blast > 0
                    ? 1.0 - GateDraw.clamp01((age - BlueRedRules.PURPLE_DETONATE - 8.0) / 40.0)
                    : calm;
            liveBolt(c, start, start.add(dir.scale(reach)), 10, 0.35,
                    0.1 + 0.12 * blast, gleams ? 0xF064FF : 0x9A2CFF,
                    silence * steady, 1800 + i * 23, age, 0.6);
        }

        // Forks walking out across the ground until shortly after the burst.
        double walking = GateDraw.smooth((age - BlueRedRules.PURPLE_MERGE) / 30.0)
                * (1 - GateDraw.clamp01((age - BlueRedRules.PURPLE_DETONATE - 6.0) / 14.0)) * silence;
        if (walking > 0 && groundAt != null) groundCrawl(c, center, age, walking);

        // Charged points arcing down to the ground and to each other.
        for (int i = 0; i < CHARGED.size() && i < 40; i++) {
            Vec3 p = CHARGED.get(i);
            // Without a ground function each point arcs 3 blocks straight down; a NaN height from
            // the function suppresses only the ground glow below.
            double floor = groundAt == null ? p.y - 3.0 : groundAt.applyAsDouble(p.x, p.z);
            double glint = 0.45 + 0.55 * Math.abs(Math.sin(age * 1.9 + i * 2.3));
            liveBolt(c, p, new Vec3(p.x + 0.4 * snoise(7300 + i, age * 0.2), floor + 0.1,
                    p.z + 0.4 * snoise(7310 + i, age * 0.2)), 9,
                    0.5, 0.06, i % 2 == 0 ? 0xF064FF : 0x9A2CFF,
                    glint * held * silence, 7320 + i * 13, age, 1.0);
            // Neighbours in list order that are less than 9 blocks apart are joined by a thin
            // bolt.
            if (i > 0 && p.distanceTo(CHARGED.get(i - 1)) < 9.0) {
                liveBolt(c, p, CHARGED.get(i - 1), 6, 0.45, 0.02, 0xF6D8FF,
                        0.6 * glint * held * silence, 7330 + i * 17, age, 1.0);
            }
            glow(c, p, 2.0, 0.5 * glint * held * silence, 0x9A2CFF);
            if (!Double.isNaN(floor)) {
                glow(c, new Vec3(p.x, floor + 0.3, p.z), 2.5,
                        0.35 * glint * held * silence, 0xF064FF);
            }
        }

        // Strikes down to the ground, each lasting nine ticks from its strike tick.
        if (groundAt != null) for (int k = 0; k < 22; k++) {
            // Each of the 22 strikes is visible from its `strikeTick` through 9 ticks later.
            double fade = age - BlueRedRules.strikeTick(k);
            if (fade < 0 || fade > 9) continue;
            double[] off = BlueRedRules.strikeOffset(k);
            // The hit point is snapped to a block center; an x of 12.7 becomes 12.5.
            double hx = Math.floor(center.x + off[0]) + 0.5, hz = Math.floor(center.z + off[1]) + 0.5;
            Vec3 hit = new Vec3(hx, groundAt.applyAsDouble(hx, hz), hz);
            // The bolt starts on the orb surface, on the line from the center toward the hit.
            Vec3 top = center.add(hit.subtract(center).normalize().scale(swell));
            double a = 1 - fade / 9.0;
            for (int j = 0; j < 3; j++) {
                Vec3 walk = hit.add(nvec(1950 + k * 3 + j, 0).scale(0.6));
                liveBolt(c, top, walk, 14, 0.45, (j == 0 ? 0.3 : 0.12) * (0.5 + 0.5 * a),
                        j == 0 ? 0xF6D8FF : 0xF064FF, a, 1960 + k * 41 + j * 7, age, 0.9);
            }
            glow(c, hit, 3 + 5 * (1 - a), a, 0xF6D8FF);
            glow(c, hit, 7, 0.6 * a, 0xF064FF);
            fxFlat(c, hit.add(0, 0.1, 0), 1.5 + fade * 1.2, SHOCK, 1990 + k, 0xF6D8FF, 0.8 * a);
            sparks(c, hit, 1.0 + fade * 0.5, age, 24, 0xF6D8FF, 2000 + k * 5);
        }

        // Shockwave rings at the burst.
        if (blast > 0) {
            // The shockwave strength `r` is 1 at the instant of detonation, and falls to 0 as
            // `blast` completes.
            double r = (1 - blast) * silence * inside;
            fxFlat(c, center.add(0, -1, 0), swell * 1.8, SHOCK, 210, 0xF064FF, r);
            fxSprite(c, center, swell * 2.4, RAYS, 211, 0xF064FF, r, age * 0.01);
            fxFlat(c, center.add(0, -1, 0), swell * 2.6 * blast, SHOCK, 213, 0xF064FF, r * 0.8);
            fxSprite(c, center, swell * 3.0 * blast, SHOCK, 214, 0xF064FF, r * 0.6, 0);
            fxSprite(c, center, swell * 1.3, SHOCK, 212, 0xF064FF, r, 0);
        }

        if (age >= BlueRedRules.PURPLE_DETONATE) purpleBurst(c, center, age - BlueRedRules.PURPLE_DETONATE, silence);

        // The ground wave: seven rings, five ticks apart.
        if (age >= BlueRedRules.PURPLE_DETONATE) {
            double travel = age - BlueRedRules.PURPLE_DETONATE;
            // If `groundY` is unknown, the wave sits 18 blocks below the center.
            double ground = Double.isNaN(groundY) ? center.y - 16.0 - 2.0 : groundY;
            Vec3 here = new Vec3(center.x, ground + 0.15, center.z);
            for (int i = 0; i < 7; i++) {
                // Rings start 5 ticks apart and each lives 34 ticks, growing from radius 5 to
                // about 100.2 while its width and strength fall to 0.
                double since = travel - i * 5;
                if (since < 0 || since > 34) continue;
                pressureWave(c, here, new Vec3(0, 1, 0), 5 + since * 2.8, 4.5 * (1 - since / 34.0),
                        since, 2130 + i, (1 - since / 34.0) * silence, 0xF064FF);
            }
        }

        // Bright screen flash at the detonation.
        double seen = age < BlueRedRules.PURPLE_DETONATE ? 0 : 1.0 - GateDraw.clamp01((age - BlueRedRules.PURPLE_DETONATE) / 4.0);
        if (seen > 0) GateDraw.sprite(c, camera.add(look.scale(0.8)), 6.0, 0.85 * seen * seen * flashScale(),
                0xF6D8FF, BlueRedAtlas.SOLID);
    }

    /**
     * The burst: a short flash, rays thrown outward, and debris slowing as it flies.
     * Everything here depends on {@code after}, the ticks since the detonation.
     */
    static void purpleBurst(GateDraw.Ctx c, Vec3 center, double after, double silence) {
        // The flash: bright at the instant, gone in a few ticks.
        if (after < 4) {
            // Over the first 4 ticks, both glows grow in radius as their strength falls to 0.
            double k = after / 4.0;
            glow(c, center, 18 + 50 * k, (1 - k) * silence * flashScale(), 0xF6D8FF);
            glow(c, center, 8 + 20 * k, (1 - k) * silence * flashScale(), 0xFFFFFF);
        }

        // Rays shooting out, flattened toward the horizontal.
        double spike = 1.0 - GateDraw.clamp01(after / 14.0);
        if (spike > 0) for (int i = 0; i < 30; i++) {
            long seed = 3100L + i * 37L;
            // Scaling the vertical component by 0.55 flattens the rays toward the horizontal.
            Vec3 dir = new Vec3(hash(seed) * 2 - 1, (hash(seed + 1) * 2 - 1) * 0.55,
                    hash(seed + 2) * 2 - 1).normalize();
            // Ray length eases out as 1 - (1 - t)³ and reaches its full 50 to 180 blocks at
            // `after` = 8; width and strength fade out by `after` = 14.
            double len = (50 + 130 * hash(seed + 3)) * (1.0 - Math.pow(1.0 - GateDraw.clamp01(after / 8.0), 3.0));
            double w = (0.6 + 1.4 * hash(seed + 4)) * spike;
            Vec3 from = center.add(dir.scale(6 + after * 2));
            fxBeam(c, from, from.add(dir.scale(len)), w, w * 0.05, BOLT, 3150 + i,
                    i % 3 == 0 ? 0xFFFFFF : i % 3 == 1 ? 0xF6D8FF : 0xF064FF, Math.pow(spike, 1.5) * silence);
        }

        // Debris that leaves hard, decelerates and falls.
        for (int i = 0; i < 320; i++) {
            long seed = 3400 + i * 29L;
            double life = 30 + 45 * hash(seed);
            // Each piece starts up to 2 ticks late and lives 30 to 75 ticks.
            double t = after - 2 * hash(seed + 1);
            if (t < 0 || t > life) continue;
            // A vertical component from -0.2 to 1.2 before normalizing biases the debris upward.
            Vec3 dir = new Vec3(hash(seed + 2) * 2 - 1, hash(seed + 3) * 1.4 - 0.2,
                    hash(seed + 4) * 2 - 1).normalize();
            double speed = 1.2 + 3.2 * hash(seed + 5);
            // `drag` approaches 12 as t grows, so a piece travels out from 10 blocks to at most 10
            // + speed × 12, while the t² term pulls it down.
            double drag = (1.0 - Math.exp(-t / 12.0)) * 12.0;
            Vec3 at = center.add(dir.scale(10 + speed * drag))
                    .add(0, -0.012 * t * t, 0);
            // Pieces within 2 blocks of `c.eye` are skipped.
            if (at.distanceTo(c.eye) < 2) continue;
            double a = (1 - t / life) * silence;
            double glow = 0.22 + 0.22 * hash(seed + 6);
            glow(c, at, glow, a, i % 3 == 0 ? 0xF064FF : 0xF6D8FF);
            glow(c, at, glow * 0.4, a, 0xFFFFFF);
        }
    }

    /** Forks of lightning walking out across the ground around the charge. */
    static void groundCrawl(GateDraw.Ctx c, Vec3 center, double age, double alpha) {
        for (int i = 0; i < 9; i++) {
            long seed = 4900L + i * 53L;
            double life = 6 + 5 * hash(seed);
            // Each fork repeats every 6 to 11 ticks, shifted by its own offset; with life 8 and
            // offset 0.25 at age 20, u = 2.75, so the cycle is 2 and u is 0.75.
            double u = age / life + hash(seed + 1);
            long cycle = (long) Math.floor(u);
            u -= cycle;
            // A new path each cycle.
            seed += cycle * 7919L;
            // Full strength for the first 15% of a cycle, then a fade to 0 at its end.
            double flash = u < 0.15 ? 1.0 : 1.0 - GateDraw.smooth((u - 0.15) / 0.85);
            double angle = hash(seed) * Math.PI * 2;
            double len = 10 + 28 * hash(seed + 1);
            int hops = 6;
            Vec3 prev = null;
            for (int k = 0; k <= hops; k++) {
                // Seven points run from 2 blocks out to 2 + `len`, each placed on the ground and
                // bent sideways by noise.
                double d = 2 + len * k / hops;
                double a = angle + 0.35 * snoise(seed + 2, k * 0.7);
                double x = center.x + Math.cos(a) * d, z = center.z + Math.sin(a) * d;
                double y = groundAt.applyAsDouble(x, z);
                // A path stops at the first point with no ground height.
                if (Double.isNaN(y)) break;
                Vec3 p = new Vec3(x, y + 0.25, z);
                if (prev != null) {
                    double w = (k < 2 ? 0.12 : 0.07) * (1 - 0.5 * k / hops);
                    liveBolt(c, prev, p, 5, 0.5, w, 0xF6D8FF, alpha * flash, seed * 7 + k * 13, age, 1.0);
                    liveBolt(c, prev, p, 5, 0.5, w * 3, 0x9A2CFF, 0.35 * alpha * flash, seed * 7 + k * 13, age, 1.0);
                }
                prev = p;
            }
        }
    }

    /**
     * What the burst leaves behind: chunks falling back onto the ground around the
     * axis, a flash where each lands, and cracking ground.
     */
    static void purpleAftermath(GateDraw.Ctx c, Vec3 center, double after) {
        // Nothing is drawn after 420 ticks or without a ground function, or when there is no
        // ground height under the center.
        if (groundAt == null || after > AFTERMATH_TICKS) return;
        double ground0 = groundAt.applyAsDouble(center.x, center.z);
        if (Double.isNaN(ground0)) return;
        double reach = SyneNorConfig.SERVER.purpleRadius;

        // Falling chunks, each starting at its own tick.
        for (int i = 0; i < 200; i++) {
            long seed = 5600 + i * 31L;
            // The 1.6 power biases start ticks toward the early end of the 20 to 360 range.
            double stand = 20 + 340 * Math.pow(hash(seed), 1.6);
            double walked = after - stand;
            if (walked < 0) continue;
            double angle = hash(seed + 1) * Math.PI * 2;
            // Taking the square root spreads chunks more evenly by area, from 0.2 to 1.3 ×
            // `purpleRadius` from the axis.
            double r = reach * (0.2 + 1.1 * Math.sqrt(hash(seed + 2)));
            double ox = center.x + Math.cos(angle) * r, oz = center.z + Math.sin(angle) * r;
            double ground = groundAt.applyAsDouble(ox, oz);
            if (Double.isNaN(ground)) continue;
            double hy = ground + 25 + 35 * hash(seed + 3);
            // Each chunk falls from 25 to 60 blocks above its ground as `hy` - 0.025 × `walked`²;
            // its y is clamped so it rests on the ground.
            double tower = hy - 0.025 * walked * walked;
            double size = 0.35 + 0.55 * hash(seed + 4);
            Vec3 at = new Vec3(ox + 0.02 * walked * snoise(seed + 5, 0),
                    Math.max(ground + size * 0.5, tower), oz);
            if (tower > ground) {
                // While falling, the body pass draws the chunk, and any other pass draws a small
                // glow above it.
                if (c.body()) fxSprite(c, at, size, DEBRIS, (int) (seed % 977), new int[] {
                        0x2A0E50, 0x5A2A9A, 0x8A4AD0 }[i % 3], 0.95, walked * (0.15 + 0.2 * hash(seed + 6)));
                else glow(c, at.add(0, size * 1.5, 0), size * 0.9, 0.25, 0xF064FF);
            } else if (c.glow()) {
                // Landed: a short flash at the tick it hit the ground.
                double landed = Math.sqrt(2 * (hy - ground) / 0.05);
                double since = walked - landed;
                // The landing flash and sparks last 8 ticks.
                if (since < 8) {
                    glow(c, at, 0.6 + 0.15 * since, 1 - since / 8, 0xF6D8FF);
                    sparks(c, at, 0.3 + 0.15 * since, after, 6, 0xF064FF, 5700 + i);
                }
            }
        }
        if (!c.glow()) return;

        // Cracking ground around the axis.
        double wither = 1.0 - GateDraw.clamp01((after - 340.0) / 80.0);
        for (int i = 0; i < 12; i++) {
            long seed = 5900 + i * 43L;
            double life = 8 + 14 * hash(seed);
            double u = after / life + hash(seed + 1);
            long cycle = (long) Math.floor(u);
            u -= cycle;
            // Each crack is shown only for the first 30% of its cycle, a new one in a new place
            // every cycle.
            if (u > 0.3) continue;
            seed += cycle * 7919;
            double angle = hash(seed) * Math.PI * 2;
            double r = reach * 0.85 * Math.sqrt(hash(seed + 1));
            double x = center.x + Math.cos(angle) * r, z = center.z + Math.sin(angle) * r;
            double y = groundAt.applyAsDouble(x, z);
            if (Double.isNaN(y)) continue;
            Vec3 a = new Vec3(x, y + 0.2, z);
            Vec3 b = a.add(new Vec3(snoise(seed + 2, 0), 0, snoise(seed + 3, 0)).normalize()
                    .scale(2 + 4 * hash(seed + 4)));
            double by2 = groundAt.applyAsDouble(b.x, b.z);
            // The far end is set onto the ground when a height is known there; otherwise it keeps
            // the start height.
            if (!Double.isNaN(by2)) b = new Vec3(b.x, by2 + 0.2, b.z);
            double flicker = (1 - u / 0.3) * wither;
            liveBolt(c, a, b, 6, 0.5, 0.05, 0xF6D8FF,
                    flicker, seed * 3, after, 1.0);
            liveBolt(c, a, b, 6, 0.5, 0.16, 0x9A2CFF,
                    0.4 * flicker, seed * 3, after, 1.0);
            glow(c, a, 0.8, 0.5 * flicker, 0xF064FF);
        }
    }

    /*
     * Draws age-driven frames of purple, red and blue energy effects out of glows, sprites, bolts,
     * ribbons and particles handed to GateDraw-side helpers. Each call rebuilds its whole frame from
     * the age and its arguments, and keeps nothing between calls except the static groundAt hook.
     * Every routine is split into body and glow work behind c.body() and c.glow(), so the same call
     * can be made once per pass. smallPurple plays a gather-then-burst shot. purpleShotCharge moves
     * two poles together, merges them and hands the merged ball to hollowDistortion, and wind supplies
     * the ribbons streaming off each pole.
     */

    /** Small purple shot: gathers for a while, then bursts outward. */
    static void smallPurple(GateDraw.Ctx c, Vec3 at, double age, double power, Vec3 look) {
        // Ticks of gathering before the burst; every age test below measures against this
        // boundary.
        final int PULL = 50;
        // Base size grows linearly with power: power 0 gives 2.4 and power 1 gives 5.4.
        double s0 = 2.4 + 3.0 * power;
        if (age < PULL) {
            // ---- Gathering phase.
            if (c.glow() && age < 7) {
                // b runs from 0 to 1 over the first 7 ticks, so the opening flash shrinks while
                // the sprites widen and fade; at age 3.5 the white glow radius is s0 * 2.
                double b = age / 7;
                glow(c, at, s0 * (3.0 - 2 * b), (1 - b) * flashScale(), 0xFFFFFF);
                fxSprite(c, at, s0 * (1 + 5 * b), SHOCK, 9590, 0xF6D8FF, 0.9 * (1 - b), 0);
                fxSprite(c, at, s0 * (1 + 4 * b), SHOCK, 9593, 0xF064FF, 0.6 * (1 - b), 0);
                fxSprite(c, at, s0 * (1.5 + 3 * b), RAYS, 9591, 0xF064FF, 0.7 * (1 - b), b);
                sparks(c, at, s0 * (1 + 3 * b), age, (int) (50 * (1 - b)), 0xF6D8FF, 9592);
            }
            // form reaches an argument of 1 at age 12, charge reaches 1 at age 50, and squeeze's
            // argument only turns positive from age 42, so the tightening acts over the last 8
            // gathering ticks.
            double form = GateDraw.smooth(age / 12);
            double charge = GateDraw.clamp01(age / (double) PULL);
            double squeeze = GateDraw.smooth((age - (PULL - 8)) / 8);
            // the formed size, with a tightening over the last few ticks
            double s = s0 * (0.3 + 0.7 * form) * (1 + 0.06 * Math.sin(age * 0.9) * charge) * (1 - 0.22 * squeeze);
            // blue and red glows converging from either side at the start
            if (c.glow() && age < 6) {
                // The cross product with the vertical is zero when look points straight up or
                // down; the length check then falls back to the x axis so normalize never sees a
                // zero vector.
                Vec3 side = look.cross(new Vec3(0, 1, 0));
                side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
                // The two converging glows start 2 units to either side and meet at the centre by
                // age 6; at age 3 each sits 1 unit out.
                double k = age / 6;
                glow(c, at.add(side.scale(2 * (1 - k))), 1.0, (1 - k), 0x46D2FF);
                glow(c, at.subtract(side.scale(2 * (1 - k))), 1.0, (1 - k), 0xFF0A28);
            }
            Vec3 shook = at;
            // radius wobble that grows with the charge
            double spike = (0.035 + 0.06 * charge) * Math.sin(age * (2.2 + 1.6 * charge) + 1.5 * Math.sin(age * 0.7));
            // blue and red glows oscillating apart along the side axis
            if (c.glow() && charge > 0.1) {
                Vec3 side = look.cross(new Vec3(0, 1, 0));
                side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
                // Separation is a fraction of the current size that grows with charge and beats
                // with a fast sine.
                double split = s * (0.15 + 0.2 * charge) * (0.6 + 0.4 * Math.sin(age * 2.7));
                glow(c, shook.add(side.scale(split)), s * 1.1, 0.22 * charge, 0x46D2FF);
                glow(c, shook.subtract(side.scale(split)), s * 1.1, 0.22 * charge, 0xFF0A28);
            }
            // the orb, with dark specks drifting around it
            if (c.body()) {
                // The detail argument is 12 plus at most 3; charge 0.5 gives 12 + 2 = 14, and any
                // charge of 0.75 or more gives 15.
                orb(c, shook, s * (1.0 + spike), 2, 12 + (int) Math.min(3, 4 * charge), 0x9A2CFF, form);
                for (int i = 0; i < 6; i++) {
                    Vec3 d = nvec(9690 + i, age * 0.02 + i).normalize();
                    // Each speck keeps its own distance from the centre through a per-index hash,
                    // and its direction drifts slowly with age.
                    fxSprite(c, at.add(d.scale(s * (1.15 + 0.3 * hash(9695 + i)))), s * 0.5, SMOKE,
                            9698 + i, i % 2 == 0 ? 0x4A1A80 : 0x2A0650, 0.3 * form, age * 0.02 + i);
                }
            }
            // particles drawn inward
            inflow(c, at, s, age, 30 + (int) (50 * charge), 0xF064FF, 0xF6D8FF, 9600L, form);
            if (groundAt != null) {
                // the force keeps pulling along the ground while it gathers
                groundCrawl(c, at, age, 0.3 + 0.7 * charge);
            }
            // The body pass stops here, so the heart glows, bolts and sparks below are drawn only
            // in the glow pass.
            if (!c.glow()) return;
            // the heart: white-hot, then the violet rim around it
            glow(c, at, s * 0.5, 0.9 * form, 0xFFFFFF);
            glow(c, at, s * 1.7, (0.35 + 0.25 * charge) * form, 0x9A2CFF);
            // crackling bolts off the surface, more as it charges and squeezes
            for (int b = 0; b < 4 + (int) (10 * charge) + (int) (6 * squeeze); b++) {
                Vec3 d = nvec(9650 + b, age * 0.3).normalize();
                // the far end is bent off the start direction by noise
                Vec3 d2 = d.add(nvec(9660 + b, age * 0.35).scale(0.8)).normalize();
                // Bolts begin just inside the orb at 0.92 of its size and end beyond it, reaching
                // further as squeeze grows; the colour cycles through three values by b % 3.
                liveBolt(c, at.add(d.scale(s * 0.92)), at.add(d2.scale(s * (1.3 + 1.1 * vnoise(9670 + b, age * 0.4) + squeeze))),
                        7, 0.45, 0.04 + 0.05 * charge, b % 3 == 0 ? 0xFFFFFF : (b % 3 == 1 ? 0xF6D8FF : 0xF064FF),
                        form, 9680 + b * 13, age, 1);
            }
            sparks(c, at, s * 1.6, age, (int) (20 + 30 * charge), 0xF6D8FF, 9690);
            return;
        }
        // ---- Burst phase.
        double t = age - PULL;
        double k = GateDraw.clamp01(t / 18);
        double fade = 1 - GateDraw.clamp01((t - 18) / 30.0);
        if (c.body()) {
            // 16 dark shards blasted outward, still turning
            for (int i = 0; i < 16; i++) {
                // The shard directions are fixed for the whole burst, because the noise time
                // argument is 0; only distance, size and alpha change with k.
                Vec3 d = nvec(9700 + i, 0).normalize();
                fxSprite(c, at.add(d.scale(s0 * (0.6 + 3.5 * k))), s0 * (0.8 + 1.6 * k),
                        SMOKE, 9710 + i, i % 3 == 0 ? 0x4A1A80 : (i % 3 == 1 ? 0x7A3AC0 : 0x2A0650),
                        0.5 * fade, k + i);
            }
        }
        if (!c.glow()) return;
        // the initial flash
        if (t < 4) {
            // The flash lasts 4 ticks, and its radius grows by s0 * 4 per tick while its strength
            // falls linearly to zero.
            glow(c, at, s0 * (2 + 4 * t), (1 - t / 4) * flashScale(), 0xFFFFFF);
            glow(c, at, s0 * (3 + 5 * t), (1 - t / 4) * flashScale(), 0xF6D8FF);
        }
        fxSprite(c, at, s0 * (1.5 + 10 * k), SHOCK, 9720, 0xF064FF, 0.9 * (1 - k), 0);
        fxSprite(c, at, s0 * (1 + 6 * k), SHOCK, 9722, 0xF6D8FF, 0.6 * (1 - k), 0);
        fxSprite(c, at, s0 * (1.5 + 5 * k), RAYS, 9721, 0xF6D8FF, 0.8 * (1 - k), k);
        glow(c, at, s0 * (2.5 - k), 0.7 * (1 - k), 0x9A2CFF);
        // rays shooting outward and fading
        double spike = 1 - GateDraw.clamp01(t / 12.0);
        if (spike > 0) {
            for (int i = 0; i < 16; i++) {
                long sd = 9760 + i * 37L;
                // The vertical component is scaled by 0.6 before normalizing, which flattens the
                // rays toward the horizontal.
                Vec3 d = new Vec3(hash(sd) * 2 - 1, (hash(sd + 1) * 2 - 1) * 0.6, hash(sd + 2) * 2 - 1).normalize();
                // Length eases out cubically and reaches full value at t = 6; at t = 3 the factor
                // is 1 - 0.5^3 = 0.875 of a 12-to-42 base.
                double len = (12 + 30 * hash(sd + 3)) * (1 - Math.pow(1 - GateDraw.clamp01(t / 6.0), 3));
                double w = (0.3 + 0.6 * hash(sd + 4)) * spike;
                Vec3 from = at.add(d.scale(s0 * 0.6));
                fxBeam(c, from, from.add(d.scale(len)), w, w * 0.05, BOLT, 9770 + i,
                        i % 2 == 0 ? 0xFFFFFF : 0xF6D8FF, Math.pow(spike, 1.5) * fade);
            }
        }
        // motes carried out and drifting down
        for (int i = 0; i < 120; i++) {
            // Mote lifetimes fall between 18 and 40 ticks; once t passes a mote's life, u reaches
            // 1 and the mote is skipped.
            long sd = 9800 + i * 29L;
            double life = 18 + 22 * hash(sd);
            double u = t / life;
            if (u >= 1) continue;
            // The vertical component lies between -0.2 and 1.2 before normalizing, so motes mostly
            // leave upward.
            Vec3 d = new Vec3(hash(sd + 2) * 2 - 1, hash(sd + 3) * 1.4 - 0.2, hash(sd + 4) * 2 - 1).normalize();
            // Outward travel levels off as 1 - exp(-t/8) approaches 1, while the -0.01 t² term
            // pulls motes down; at t = 20 that drop is 4 units.
            Vec3 q = at.add(d.scale(s0 * 0.8 + (0.8 + 1.6 * hash(sd + 5)) * (1 - Math.exp(-t / 8.0)) * 8))
                    .add(0, -0.01 * t * t, 0);
            // This distance test uses c.eye, so any mote that would land within 2 units of the
            // viewer is left out.
            if (q.distanceTo(c.eye) < 2.0) continue; // skip motes right at the camera
            glow(c, q, 0.15 + 0.12 * hash(sd + 6), 1 - u, i % 3 == 0 ? 0xF064FF : 0xF6D8FF);
        }
        for (int b = 0; b < 8; b++) {
            Vec3 d = nvec(9740 + b, 0).normalize();
            // The widths of these eight fixed-direction bolts fall to zero at t = 18, together
            // with their strength of 1 - k.
            liveBolt(c, at.add(d.scale(s0 * 0.5)), at.add(d.scale(s0 * (2 + 5 * k))), 8, 0.45, 0.06 * (1 - k),
                    b % 2 == 0 ? 0xF6D8FF : 0xF064FF, 1 - k, 9750 + b * 11, age, 1);
        }
    }

    // ---- Wind: ribbons streaking outward from p, more and longer as push grows.

    static void wind(GateDraw.Ctx c, Vec3 p, double r, Vec3 outward, Vec3 up, double age,
                     int color, long seed, double alpha, double push) {
        // Each ribbon has n segments and therefore n + 1 points.
        int n = 8;
        // Ribbon count runs from 8 at push 0 to 16 at push 1.
        for (int j = 0; j < 8 + (int) (8 * push); j++) {
            long sd = seed + j * 7L;
            double life = 9 + 6 * hash(sd);
            // The hashed phase offset desynchronises the ribbons; u loops from 0 to 1 once every 9
            // to 15 ticks.
            double u = ((age / life) + hash(sd + 1)) % 1.0;
            double y = (hash(sd + 2) * 2 - 1) * 0.9;
            double bend = (hash(sd + 3) - 0.5) * 0.9;
            // Ribbon length scales with r and is doubled at push 1.
            double L = r * (1.4 + 1.6 * hash(sd + 4)) * (1 + push);
            Vec3[] pts = new Vec3[n + 1];
            double[] w = new double[n + 1];
            for (int i = 0; i <= n; i++) {
                // The points sample a window 0.35 wide that slides from x ≤ 0 at u = 0 to x ≥ 1 at
                // u = 1; clamping piles the points at the ends, so the ribbon unrolls outward and
                // then collapses.
                double x = GateDraw.clamp01(u * 1.35 - 0.35 + 0.35 * i / (double) n);
                // The base sits on the sphere of radius 0.9·r at height y·r, and the tip bends
                // along up, quadratically in x.
                pts[i] = p.add(outward.scale(r * Math.sqrt(1 - y * y) * 0.9 + L * x))
                        .add(up.scale(r * (y * (1 + 0.7 * x) + bend * x * x)));
                // sin(π i/n) is zero at both end points, so every ribbon tapers to nothing at its
                // ends.
                w[i] = r * (0.025 + 0.03 * hash(sd + 5)) * Math.sin(Math.PI * i / (double) n);
            }
            // The alpha term sin(π u) is zero at the start and end of each loop, which hides the
            // jump back to u = 0.
            fxRibbon(c, pts, w, FLOW, (int) (sd % 977), j % 3 == 0 ? 0xFFFFFF : color,
                    alpha * 0.8 * Math.sin(Math.PI * u));
        }
    }

    // ---- Purple shot charge: a red and a blue pole draw together, merge, and the merged ball
    // grows and holds.

    static void purpleShotCharge(GateDraw.Ctx c, Vec3 center, Vec3 look, Vec3 camLook, double age) {
        // Poles live on ages below MERGE, and the ball on ages from MERGE onward; at FORM the ball
        // counts as fully formed.
        final int MERGE = 18;
        final int FORM = 50;
        final double R = 2.6;
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // up is built from side and look, so the frame stays perpendicular to look whatever the
        // camera does.
        Vec3 up = side.cross(look).normalize();
        // red and blue poles appearing on either side and drawing together
        if (age < MERGE) {
            double r = 1.15;
            double appear = GateDraw.smooth(age / 6.0);
            // k stays 0 until age 4, then rises with exponent 1.8; at age 11, k ≈ 0.287.
            double k = Math.pow(GateDraw.clamp01((age - 4.0) / (MERGE - 4)), 1.8);
            // The pole spacing runs from 2.5 down to r = 1.15; at k ≈ 0.287 it is about 2.11. This
            // uses r before r is scaled by appear below.
            double d = r * 1.0 + (2.5 - r * 1.0) * (1 - k);
            Vec3 off = side.scale(d);
            Vec3 low = up.scale(-0.35);
            Vec3 blue = center.add(off).add(low);
            Vec3 red = center.subtract(off).add(low);
            // Only the radius is scaled by appear; the positions were already set from the
            // unscaled r.
            r *= appear;
            // At age 0, appear is 0 and the radius is below 0.02, so the body pass draws nothing
            // yet.
            if (c.body() && r > 0.02) {
                voidWake(c, red, r, side.scale(-1), up, look.scale(-1), RED_P, 0, age, k, appear);
                voidWake(c, blue, r, side, up, look.scale(-1), BLUE_P, 1, age, k, appear);
                orbFacing(c, red, r, 3, 0, 0xB80C24, appear, camLook);
                orbFacing(c, blue, r, 3, 1, 0x1448C8, appear, camLook);
            }
            // The 0.2 floor keeps the inflow radius above zero while the poles are still
            // appearing.
            inflow(c, blue, Math.max(0.2, r), age, 30, 0x46D2FF, 0x1E46FF, 9900L, appear);
            inflow(c, red, Math.max(0.2, r), age, 30, 0xFF4A60, 0xFF0A28, 9910L, appear);
            if (c.glow()) {
                glow(c, red, r * 1.35, 0.6 * appear, 0xFFA070);
                glow(c, blue, r * 1.35, 0.6 * appear, 0xA0F0FF);
                glow(c, red, r * 3.4, 0.35 * appear, 0xFF0A28);
                glow(c, blue, r * 3.4, 0.35 * appear, 0x1E46FF);
                glow(c, red.add(look.scale(2.0)), r * 4.5, 0.16 * appear, 0xFF0A28);
                glow(c, blue.add(look.scale(2.0)), r * 4.5, 0.16 * appear, 0x2A6CFF);
                wind(c, red, r, side.scale(-1), up, age, 0xFF4A60, 9800L, appear, k);
                wind(c, blue, r, side, up, age, 0x46D2FF, 9850L, appear, k);
                // Between 2 and 8 bolts bridge the red and blue poles, growing in number and
                // strength as they close in.
                for (int b = 0; b < 2 + (int) (6 * k); b++) {
                    liveBolt(c, red, blue, 8, 0.4, 0.02 + 0.03 * k, b % 2 == 0 ? 0x9A2CFF : 0xB050FF,
                            appear * (0.3 + 0.7 * k), 9930 + b * 13, age, 1, 17);
                }
            }
        }
        double t = age - MERGE;
        // Before the merge only the pole stage runs; the two stages never overlap.
        if (t < 0) return;
        // ---- Merge flash.
        if (c.glow() && t < 7) {
            // The merge flash takes the first 7 ticks after MERGE, with b going from 0 to 1.
            double b = t / 7.0;
            glow(c, center, R * (2.2 - 1.4 * b), (1 - b) * flashScale(), 0xFFFFFF);
            fxSprite(c, center, R * (0.8 + 2.2 * b), SHOCK, 9940, 0xF6D8FF, 0.75 * (1 - b), 0);
            fxSprite(c, center, R * (0.7 + 1.6 * b), SHOCK, 9941, 0xF064FF, 0.55 * (1 - b), 0);
            fxSprite(c, center, R * (1.0 + 1.5 * b), RAYS, 9942, 0xF064FF, 0.55 * (1 - b), b);
            sparks(c, center, R * (0.8 + 1.2 * b), age, (int) (36 * (1 - b)), 0xF6D8FF, 9943);
        }
        // ---- The merged ball growing and holding.
        double grow = GateDraw.smooth(t / (double) (FORM - MERGE));
        double ready = age >= FORM ? 1.0 : 0.0;
        // pScale runs from 0.592 at grow 0 to 0.82 at grow 1, so the ball settles near 2.6 × 0.82
        // ≈ 2.13 with a ±1.8% sway.
        double pScale = (0.44 + 0.38 * (0.4 + 0.6 * grow));
        double s = R * pScale * (1.0 + 0.018 * Math.sin(age * 0.42));
        // Intensity runs from 0.55 up to 1.0 with grow, and then jumps to 1.25 once ready is set.
        hollowDistortion(c, center, s, age, 0.55 + 0.45 * grow + 0.25 * ready, 9950L);
        if (c.body()) {
            // The last argument reaches its full value 4 ticks after the merge.
            orb(c, center, s, 2, 12 + (int) Math.min(3, 3 * grow + ready), 0x9A2CFF, GateDraw.smooth(t / 4.0));
        }
        // ---- Fully formed: a short flash, then a repeating pulse.
        if (ready > 0) {
            // sinceReady is never negative here, because ready is set only when age ≥ FORM.
            double sinceReady = age - FORM;
            if (sinceReady >= 0 && sinceReady < 12) {
                double rk = sinceReady / 12.0;
                if (c.glow()) {
                    glow(c, center, s * (2.2 - 1.4 * rk), (1 - rk) * flashScale(), 0xFFFFFF);
                    fxSprite(c, center, s * (0.9 + 2.6 * rk), SHOCK, 9986, 0xF064FF, 0.75 * (1 - rk), 0);
                    fxSprite(c, center, s * (0.8 + 1.8 * rk), SHOCK, 9987, 0xFFFFFF, 0.85 * (1 - rk), 1);
                    fxSprite(c, center, s * (1.2 + 1.8 * rk), RAYS, 9988, 0xF064FF, 0.5 * (1 - rk), rk * 1.4);
                    sparks(c, center, s * (1.0 + 1.4 * rk), age, (int) (30 * (1 - rk)), 0xFFFFFF, 9989);
                }
            }
            if (c.glow()) {
                // The pulse repeats every 12 ticks, and the alpha term sin(π·pulse) is zero at
                // each restart.
                double pulse = (sinceReady % 12.0) / 12.0;
                fxSprite(c, center, s * (2.2 - 1.3 * pulse), SHOCK, 9984, 0xE880FF, 0.38 * Math.sin(Math.PI * pulse), 0);
            }
        }
    }

    // dark rift sprites, an inward flow, glows and crackling bolts around a hollow core
    private static void hollowDistortion(GateDraw.Ctx c, Vec3 at, double s, double age, double intensity, long seed) {
        if (c.body()) {
            // Both alphas are capped, so at intensity 1.25 the outer one stops at 0.95 instead of
            // 0.995.
            double aOuter = Math.min(0.95, 0.72 + 0.22 * intensity);
            double aInner = Math.min(0.92, 0.68 + 0.2 * intensity);
            fxSprite(c, at, s * 2.55, VORTEX, (int) (seed % 977), 0x3A0C88, aOuter, age * 0.045);
            // The two rift sprites take final arguments of opposite sign and different rates.
            fxSprite(c, at, s * 1.95, VORTEX, (int) ((seed + 37) % 977), 0x16042E, aInner, -age * 0.07);
        }
        inflow(c, at, s * 0.65, age, 30 + (int) (24 * intensity), 0xFFD8FF, 0xF064FF, seed + 100L,
                Math.min(1.0, 0.7 + 0.25 * intensity));
        if (!c.glow()) return;
        glow(c, at, s * 0.5, 0.9, 0xFFFFFF);
        glow(c, at, s * 1.12, Math.min(0.92, 0.58 + 0.2 * intensity), 0xDF40FF);
        glow(c, at, s * 1.95, Math.min(0.6, 0.3 + 0.16 * intensity), 0x6E18FF);
        // At intensity 1.25 the bolt count is 4 + 5 = 9.
        int boltCount = 4 + (int) (4 * intensity);
        for (int b = 0; b < boltCount; b++) {
            Vec3 d0 = nvec(seed + 900L + b, age * 0.32).normalize();
            Vec3 d1 = d0.add(nvec(seed + 950L + b, age * 0.38).scale(0.95)).normalize();
            Vec3 from = at.add(d0.scale(s * 0.85));
            Vec3 to = at.add(d1.scale(s * (1.35 + 0.65 * vnoise(seed + 980L + b, age * 0.45))));
            liveBolt(c, from, to, 8, 0.48, s * (0.018 + 0.01 * intensity), b % 2 == 0 ? 0xF064FF : 0x9A2CFF,
                    Math.min(1.0, intensity), seed + 1000L + b * 13L, age, 1, 17);
            // Shares its endpoints and seed with the bolt above, but is thinner, uses a fixed
            // colour and ends with 5 instead of 17.
            liveBolt(c, from, to, 8, 0.48, s * (0.006 + 0.004 * intensity), 0xFFFFFF,
                    Math.min(1.0, 0.85 * intensity), seed + 1000L + b * 13L, age, 1, 5);
        }
        sparks(c, at, s * 1.45, age, 18 + (int) (18 * intensity), 0xF6D8FF, (int) (seed + 1200L));
    }

    // ---- Shot flight at full power.

    static void purpleShotFlight(GateDraw.Ctx c, Vec3 origin, Vec3 dir, Vec3 head, double t, double ended) {
        // Forwards every argument unchanged and adds 1.0 as the final one.
        purpleShotFlight(c, origin, dir, head, t, ended, 1.0);
    }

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
                fxSprite(c, origin, R * (0.8 + 2.4 * k), SHOCK, 10000,
                        0xF064FF, 0.65 * (1 - k), 0);
                fxSprite(c, origin, R * (0.7 + 1.6 * k), SHOCK, 10001,
                        0xF6D8FF, 0.55 * (1 - k), 1);
                fxSprite(c, origin, R * (1.1 + 1.8 * k), RAYS, 10002,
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
            if (c.body()) fxRibbon(c, pts, wSmoke, al, SMOKE, 10020, 0x24064A, 0.48 * fade);
            if (c.glow()) {
                fxRibbon(c, pts, wFlow, al, FLOW, 10021, 0x9A2CFF, 0.55 * fade);
                fxRibbon(c, pts, wCore, al, FLOW, 10022, 0xF6D8FF, 0.65 * fade);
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
                            SMOKE, 10093 + i, i % 3 == 0 ? 0x07020F : i % 3 == 1 ? 0x2A0650 : 0x5A2096,
                            0.58 * fade, ended * 0.05 + i);
                }
            }
            if (c.glow()) {
                glow(c, head, R * (2.2 + 3.4 * k), (1 - k) * flashScale(), 0xFFFFFF);
                fxSprite(c, head, R * (1.0 + 4.2 * k), SHOCK, 10090, 0xF064FF,
                        0.85 * (1 - k), 0);
                fxSprite(c, head, R * (1.1 + 3.0 * k), SHOCK, 10091, 0xF6D8FF,
                        0.65 * (1 - k), 1);
                fxSprite(c, head, R * (1.5 + 3.0 * k), RAYS, 10095, 0xF6D8FF,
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
                            R * 0.25 * (1 - k), 0.02, BOLT, 10120 + i,
                            i % 2 == 0 ? 0xFFFFFF : 0xF064FF, (1 - k) * fade);
                }
                // The spark count drops linearly from 80 at the end moment to 0 as k reaches 1.
                sparks(c, head, R * (1.2 + 4.0 * k), ended, (int) (80 * (1 - k)), 0xF6D8FF, 10096);
            }
        }
    }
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
                    size, SMOKE, (int) (sd % 977), i % 3 == 0 ? 0x2A0650 : i % 3 == 1 ? 0x4A1A80 : 0x7A3AC0,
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
            fxSprite(c, q, size, SMOKE, (int) (sd % 977),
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
                    s * (0.33 + 0.28 * hash(sd + 2)) * (1 + 0.6 * grow), SMOKE, (int) (sd % 977),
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
                    SOLID_FX, 0, 0, 1, 1, 1, 1, 0, 1);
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
            fxRibbon(c, pts, widths, BOLT, (int) (sd % 991),
                    color, (i % 5 == 0 ? 0.6 : 0.8) * alpha);
        }
    }

    /**
     * Until age 4 this holds at 0.3; it then eases out to 5.5 at age 12 (age 8 gives k 0.5 and
     * 0.3+5.2*0.75 = 4.2). After that the spinning distance narrows by up to 2.3 between ages 12
     * and 90, with a 0.1 wobble, and then blends toward FACE_GAP from 90.
     */
    static double separation(double age) {
        int b = 4;
        if (age < BlueRedRules.PURPLE_CONTACT) {
            double k = GateDraw.clamp01((age - b) / (BlueRedRules.PURPLE_CONTACT - b));
            return 0.3 + 5.2 * (1 - Math.pow(1 - k, 2));
        }
        double spinning = 5.5 - 2.3 * GateDraw.smooth((age - BlueRedRules.PURPLE_CONTACT) / (BlueRedRules.PURPLE_LIFT_END - BlueRedRules.PURPLE_CONTACT))
                + 0.1 * Math.sin((age - BlueRedRules.PURPLE_CONTACT) * 0.17);
        return spinning + (FACE_GAP - spinning)
                * GateDraw.smooth((age - BlueRedRules.PURPLE_LIFT_END) / (BlueRedRules.PURPLE_SWIRL_END + 8 - BlueRedRules.PURPLE_LIFT_END));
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
        double up = 0.08
                + 0.16 * GateDraw.smooth((age - BlueRedRules.PURPLE_CONTACT) / (BlueRedRules.PURPLE_PLAY - BlueRedRules.PURPLE_CONTACT))
                + 0.46 * Math.pow(GateDraw.clamp01((age - BlueRedRules.PURPLE_PLAY) / (BlueRedRules.PURPLE_LIFT_END - BlueRedRules.PURPLE_PLAY)), 1.5);

        double k = GateDraw.clamp01((age - BlueRedRules.PURPLE_LIFT_END) / (128 - BlueRedRules.PURPLE_LIFT_END));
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
     * The timeline runs in ticks: the orbs touch before PURPLE_CONTACT 12, spin up through PURPLE_PLAY 40 and
     * PURPLE_LIFT_END 90, surge until PURPLE_FACE 112, and settle at PURPLE_SWIRL_END 116. From age 128 the fold branch replaces everything
     * else. center rises with BlueRedRules.purpleRise.
     */
    static void converge(GateDraw.Ctx c, Vec3 base, double age, Vec3 eye, Vec3 look) {
        var center = base.add(0, BlueRedRules.purpleRise(age), 0);

        // the two orbs fold into one purple sphere
        if (age >= BlueRedRules.PURPLE_SWIRL_END + 12) {
            // born grows over ages 116 to 194. The shrinking pair sits at plus and minus
            // 1.5*(1-born) along faceAxis, drawn with c.fade scaled by 1-born, which is then
            // restored so the purple sphere (radius up to 6) and later draws use full fade.
            double born = GateDraw.smooth((age - BlueRedRules.PURPLE_SWIRL_END) / (194 - BlueRedRules.PURPLE_SWIRL_END));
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
        // After PURPLE_CONTACT, the ring, storm and drag effects fade in over 8 ticks, and the rings fade out
        // again over the 32 ticks from PURPLE_LIFT_END.
        if (age > BlueRedRules.PURPLE_CONTACT) {
            double in = GateDraw.smooth((age - BlueRedRules.PURPLE_CONTACT) / 8.0);
            double ring = in * (1 - GateDraw.smooth((age - BlueRedRules.PURPLE_LIFT_END) / (BlueRedRules.PURPLE_FACE - BlueRedRules.PURPLE_LIFT_END + 10)));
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
        double surge = GateDraw.smooth((age - BlueRedRules.PURPLE_LIFT_END) / (BlueRedRules.PURPLE_FACE - BlueRedRules.PURPLE_LIFT_END));
        mapLight(c, blue, 9 + 3 * surge, 0x2A7CFF, 0.5 + 0.3 * surge);
        mapLight(c, red, 9 + 3 * surge, 0xFF0A28, 0.5 + 0.3 * surge);
        // The red orb grows from 0.4 to 1.1 between ages 12 and 90; blue stays at 1.1.
        double redR = 0.4 + 0.7 * GateDraw.smooth((age - BlueRedRules.PURPLE_CONTACT) / (BlueRedRules.PURPLE_LIFT_END - BlueRedRules.PURPLE_CONTACT));
        if (age > BlueRedRules.PURPLE_CONTACT) {
            orbTrail(c, base, age, 0, BLUE_P, 1.1);
            orbTrail(c, base, age, 1, RED_P, redR);
        }

        var vb = blue.subtract(c0.add(o0[0])).scale(2.0);
        var vr = red.subtract(c0.add(o0[1])).scale(2.0);
        if (age > BlueRedRules.PURPLE_CONTACT) {
            double pull = GateDraw.smooth((age - BlueRedRules.PURPLE_CONTACT) / 8.0);
            inflow(c, blue, 1.1, slowAge(age), 45, 0x46D2FF, 0x1E46FF, 7700L, pull);
            inflow(c, red, redR, slowAge(age), 45, 0xFF4A60, 0xFF0A28, 7800L, pull);
        }

        // draw the farther orb first
        double slowed = slowAge(age);
        if (red.distanceTo(c.eye) > blue.distanceTo(c.eye)) {
            twinOrb(c, red, redR, slowed, RED_P, vr, 77777L, surge);
            twinOrb(c, blue, 1.1, slowed, BLUE_P, vb, 0L, surge);
        } else {
            twinOrb(c, blue, 1.1, slowed, BLUE_P, vb, 0L, surge);
            twinOrb(c, red, redR, slowed, RED_P, vr, 77777L, surge);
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
        double contact = 1 - GateDraw.clamp01((age - 4) / (BlueRedRules.PURPLE_CONTACT - 4));
        // contact is 1 up to age 4 and falls to 0 at age 12, while the flash sprite grows from 1
        // to 6.
        if (contact > 0) {
            fxSprite(c, center, 1.0 + 5.0 * (1 - contact), SHOCK, 3900,
                    0xF6D8FF, contact, 0);
            sparks(c, center, 1.0 + 3.0 * (1 - contact), age, 40, 0xF064FF, 3910);
        }

        double build = spin(age) / 0.7;
        GateDraw.smooth((age - BlueRedRules.PURPLE_FACE) / 8.0);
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

        fxBeam(c, red, blue, 0.20 + 0.25 * link, 0.20 + 0.25 * link, FLOW, 3290, 0xF064FF,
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
            double width = 2.6 * contact;
            pressureWave(c, new Vec3(center.x, groundY + 0.1, center.z),
                    new Vec3(0, 1, 0), radius, width, age, 3960L, contact, 0xFFF4F4);
        }

        // Streaks start once build exceeds 0.2, number 50*build (truncated), and reach 4 beyond
        // the current separation.
        if (build > 0.2) {
            streaks(c, center, 0.30, separation(age) + 4.0, age, (int) (50 * build),
                    0xF064FF, 3400, 2.0, build, true);
        }
    }

    /*
     * Draws a blue/red orb sequence for a client renderer, with every method driven by an age in ticks
     * plus seeded hash and noise calls, so each frame depends only on age and seeds. Orb paths come
     * from convergeOffsets sampled at earlier ages and raised by purpleRise at the current age, so
     * trails, bands and echoes all follow one motion. Each drawing method checks the context's body or
     * glow pass and draws only its share, so callers run every method once per pass. The void scene is
     * gated by voidAlpha and shaped by voidPush, with contact fixed 76 ticks after age 116.
     */
    /*
     * Blue and red orb drawing: trails, spinning bands, the center storm, ghost
     * echoes, the purple void and its wake, the ready wave and the impact flashes.
     */

    /** Tapered ribbon along one orb's recent path, with a brighter, thinner core ribbon on top. */
    private static void orbTrail(GateDraw.Ctx c, Vec3 base, double age, int which, Palette p, double r) {
        if (!c.body()) return;

        // How many ticks back the trail reaches. Spin is floored at 0.05 so the division stays
        // finite, and the result is capped at 10: spin 0.4 gives 1.6 / 0.4 = 4 ticks, while spin
        // 0.1 gives 16, capped to 10.
        double span = Math.min(10.0, 1.6 / Math.max(0.05, spin(age)));

        Vec3 now = base.add(0, BlueRedRules.purpleRise(age), 0);
        int nR = 20;
        Vec3[] pR = new Vec3[nR + 1];
        double[] wR = new double[nR + 1], aR = new double[nR + 1];
        for (int s = 0; s <= nR; s++) {
            double f = s / (double) nR;
            // f runs from tail (0) to head (1) over 21 samples. With span 4, f = 0.5 samples 2
            // ticks back; the clamp at 0 keeps early frames from asking for negative ages.
            double age2 = Math.max(0.0, age - span * (1 - f));
            // The rise uses the current age for the whole trail, so it lifts as one piece while
            // the sideways offsets come from past ages.
            pR[s] = now.add(convergeOffsets(age2)[which]);
            // Width tapers from 0.15r at the tail to 0.85r at the head.
            wR[s] = r * (0.15 + 0.7 * f);
            // Alpha follows f / 0.6, which reaches 1 at f = 0.6, so only the tail end fades.
            aR[s] = GateDraw.smooth(f / 0.6);
        }
        // Seeds 3600/3601 and 3602/3603 keep the two orbs' outer and core ribbons apart; the core
        // reuses the same points and alphas at 40% width.
        fxRibbon(c, pR, wR, aR, PLASMA, 3600 + which, p.mid(), 0.55);
        double[] w2 = new double[nR + 1];
        for (int s = 0; s <= nR; s++) w2[s] = wR[s] * 0.4;
        fxRibbon(c, pR, w2, aR, PLASMA, 3602 + which, p.light(), 0.5);
    }

    /**
     * Spinning band along one orb's recent path. The band covers a fixed arc, so it looks back
     * further in time when the spin is slow (capped at 30). The body pass draws the wide band;
     * the glow pass draws a thin bright core and short crackling bolts along it.
     */
    private static void spinBand(GateDraw.Ctx c, Vec3 base, double age, int which, double alpha) {
        if (alpha <= 0) return;
        // Floored at 0.06 so arc / sp below stays finite.
        double sp = Math.max(0.06, spin(age));
        // the band grows wider and brighter as the spin builds up
        double build = GateDraw.clamp01(sp / 0.7);
        double arc = 2.4 + 1.8 * build;
        // At sp 0.7, build is 1, arc 4.2 and span 6 ticks. At sp 0.06, arc is about 2.55 and 2.55
        // / 0.06 is about 42, so the cap of 30 applies.
        double span = Math.min(30.0, arc / sp);
        Vec3 now = base.add(0, BlueRedRules.purpleRise(age), 0);
        int n = 36;
        Vec3[] pts = new Vec3[n + 1];
        double[] w = new double[n + 1];
        double[] a = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double f = i / (double) n;// 0 = tail, 1 = head
            double age2 = Math.max(0.0, age - span * (1 - f));
            pts[i] = now.add(convergeOffsets(age2)[which]);
            // Base width 0.5 to 0.75, pinched at both ends by the two smooth terms, with an 8%
            // ripple that travels along the band with age.
            w[i] = (0.5 + 0.25 * build) * GateDraw.smooth(f / 0.08 + 0.2) * GateDraw.smooth((1 - f) / 0.04 + 0.3) * (1 + 0.08 * Math.sin(f * 11 - age * 0.5));
            a[i] = GateDraw.smooth(f / 0.5);// fades out towards the tail
        }
        // The body pass draws only the wide band and returns, so the core and bolts below run only
        // in the other pass.
        if (c.body()) {
            fxBand(c, pts, w, a, new Vec3(0, 1, 0), PLASMA, 3550 + which, which == 1 ? 0xFF0A28 : 0x7AC8FF, alpha * (0.55 + 0.35 * build));
            return;
        }
        double[] wc = new double[n + 1];
        for (int i = 0; i <= n; i++) wc[i] = w[i] * 0.25;
        fxBand(c, pts, wc, a, new Vec3(0, 1, 0), FLOW, 3560 + which, which == 1 ? 0xFF4A60 : 0xEAF8FF, alpha * 0.5 * build);

        int cracks = (int) (2 + 5 * build);// more bolts as the spin builds up
        for (int k = 0; k < cracks; k++) {
            // Bolt starts land between index 6 and 6 + (n - 12), away from the tapered ends. The
            // end index is clamped to n so pts stays in range. The length seed leaves out which,
            // so both bands share bolt lengths.
            int i0 = 6 + (int) (hash(3570 + k * 7 + which) * (n - 12));
            int i1 = Math.min(n, i0 + 4 + (int) (hash(3571 + k * 7) * 5));
            liveBolt(c, pts[i0], pts[i1], 5, 0.4, 0.020 + 0.030 * build, k % 2 == 0 ? 0xF6D8FF : 0xF064FF, alpha * build, 3580 + k * 13 + which * 101, age, 0.9);
        }
    }

    /**
     * The stormy center: glow and short bolts out of the center, growing with the spin
     * and from age 90 on.
     */
    private static void coreStorm(GateDraw.Ctx c, Vec3 center, double age, double alpha) {
        if (!c.glow() || alpha <= 0) return;
        double d = GateDraw.clamp01(spin(age) / 0.7);
        double burst = GateDraw.smooth((age - 112) / 8);
        // Takes the larger of the spin build and an age ramp from 90 to 100, so the storm keeps
        // going from age 90 even when spin is low; below 0.02 nothing is drawn.
        double k = Math.max(d, GateDraw.smooth((age - 90) / 10)) * alpha;
        if (k <= 0.02) return;
        glow(c, center, 0.6 + 1.2 * k, 0.25 * k, 0xF064FF);
        glow(c, center, 2.0 + 3.0 * k, 0.30 * k, 0x9A2CFF);
        // Bolt count goes from 2 to 8; at k = 0.5 it is 5.
        int bolts = (int) (2 + 6 * k);
        for (int i = 0; i < bolts; i++) {
            Vec3 dir = nvec(3700 + i, age * 0.2).normalize();
            Vec3 to = center.add(dir.scale(0.7 + 0.9 * k * vnoise(3720 + i, age * 0.3)));
            liveBolt(c, center, to, 5, 0.45, 0.02 + 0.03 * k, i % 2 == 0 ? 0xF064FF : 0x9A2CFF, k, 3730 + i * 19, age, 1.0);
        }
    }

    /**
     * Ghost echoes: sprites at the orb's positions of the last eight whole ticks (from age 12 on),
     * growing and fading as they get older.
     */
    private static void drag(GateDraw.Ctx c, Vec3 base, double age, int which, Palette p, double alpha) {
        if (!c.body() || alpha <= 0) return;
        for (int j = 0; j < 8; j++) {
            // Whole-tick ages counting back from floor(age). At age 20.4 the echoes sit at 20, 19,
            // … with back = 0.4, 1.4, ….
            double a2 = Math.floor(age) - j;
            double back = age - a2;
            // Ages only shrink as j grows, so the loop stops at the first one under 12. At age
            // 14.5 only 14, 13 and 12 are drawn.
            if (a2 < 12) break;
            Vec3 gp = base.add(0, BlueRedRules.purpleRise(a2), 0).add(convergeOffsets(a2)[which]);
            // The seed is tied to a2, not j, so each echo keeps the same jitter as it ages.
            long sd = 3540 + which * 1000 + (long) a2 * 7;
            // back stays below 8 for j ≤ 7, so f is positive; it falls linearly from 0.30 · alpha
            // as the echo ages.
            double f = (1.0 - back / 8.0) * 0.30 * alpha;
            if (f <= 0) continue;
            // Two sprites per echo; their offset (0.4 + 0.15 · back) and size (0.75 + 0.25 · back)
            // both grow with age, so older echoes spread and swell.
            for (int k = 0; k < 2; k++)
                fxSprite(c, gp.add(nvec(sd + k, 0).scale(0.4 + 0.15 * back)), 0.75 + 0.25 * back, SMOKE, (int) ((sd + k) % 991), k == 0 ? p.mid() : p.light(), f, a2 * 0.3 + k);
        }
    }

    // ---------------- THE PURPLE VOID ----------------

    /**
     * Visibility of the void: fades in over 8 ticks from age 116, stays full until 194,
     * then fades out until 202.
     */
    static double voidAlpha(double age) {
        // At age 120 the result is smooth(0.5); at 198 it is 1 − smooth(0.5).
        if (age < BlueRedRules.PURPLE_SWIRL_END || age >= BlueRedRules.PURPLE_VOID_END) return 0;
        if (age < BlueRedRules.PURPLE_MERGE) return GateDraw.smooth((age - BlueRedRules.PURPLE_SWIRL_END) / 8.0);
        return 1.0 - GateDraw.smooth((age - BlueRedRules.PURPLE_MERGE) / (BlueRedRules.PURPLE_VOID_END - BlueRedRules.PURPLE_MERGE));
    }

    /** 0..1: how far the two orbs have closed in; drops to 0 once they touch */
    static double voidClose(double age) {
        // a counts ticks since the void opened.
        double a = age - 116.0, span = 78.0;
        double builds = voidPush(a);
        // From 76 ticks in (age 192) the value drops straight to 0, matching the contact test in
        // purpleVoid.
        double bloom = a >= TOUCH_V ? 1.0 : 0.0;
        // Builds of 0.2 give 0; builds of 0.95 put the ratio at 1.
        return GateDraw.smooth((builds - 0.2) / 0.75) * (1.0 - bloom);
    }

    /** 0..1 push-in of the orbs towards each other, rising between 14 and 76 ticks into the void */
    static double voidPush(double a) {
        // t is 0 before 14 ticks and 1 from 76. At a = 45, t = 0.5 and the result is 0.6 · 0.75 +
        // 0.4 · 0.5 = 0.65.
        double t = GateDraw.clamp01((a - 14.0) / 62.0);
        return 0.6 * (1.0 - (1.0 - t) * (1.0 - t)) + 0.4 * t; // blend of a quadratic ease-out and a linear ramp
    }

    /** the age at which the orbs touch */
    static int voidTouch() {
        // Returns 192, the same point where purpleVoid and voidClose switch to contact.
        return 116 + (int) Math.round(TOUCH_V);
    }

    /**
     * Wake of one orb: a few large soft layers pushed outward, plus many small particles that
     * stream outward from the orb in repeating, individually timed cycles. Both grow with the push.
     */
    static void voidWake(GateDraw.Ctx c, Vec3 p, double r, Vec3 dir, Vec3 up, Vec3 view, Palette pal, int side, double age, double push, double f) {
        // soft layers behind the orb
        int layers = 4 + (int) (4 * push);
        // From 4 layers at push 0 up to 8 at push 1.
        for (int j = 0; j < layers; j++) {
            long sd = 4600 + side * 50 + j;
            // Each further layer sits about 0.75r further along dir. The whole stack is stretched
            // by up to 2.2× with push and wobbled by noise.
            double d = r * (0.35 + 0.75 * j) * (1.0 + 1.2 * push) + r * 0.30 * snoise(sd, age * 0.05);
            double sz = r * (1.85 - 0.08 * j) * (1.0 + 0.40 * push) * (1.0 + 0.12 * snoise(sd + 1, age * 0.07));
            Vec3 pp = p.add(dir.scale(d)).add(up.scale(r * 0.35 * snoise(sd + 2, age * 0.04)));
            // Colors cycle mid, deep, light. Alpha is floored at 0.05 so deep layers stay faint
            // rather than vanish, and neighbouring layers turn in opposite directions.
            fxSprite(c, pp, sz, SMOKE, (int) (sd % 977), j % 3 == 0 ? pal.mid() : j % 3 == 1 ? pal.deep() : pal.light(), Math.max(0.05, 0.25 + 0.11 * push - 0.02 * j) * f, age * 0.02 * (j % 2 == 0 ? 1 : -1) + j);
        }
        // particles flying outward, each on its own cycle
        int slugs = 12 + (int) (36 * push);
        // From 12 particles at push 0 up to 48 at push 1.
        for (int j = 0; j < slugs; j++) {
            long sd = 4700 + side * 100 + j;
            double period = 14.0 + 8.0 * hash(sd);
            double ph = age / period + hash(sd + 1);
            // ph counts cycles, offset per particle. With period 20, offset 0.3 and age 50, ph is
            // 2.8, giving cycle 2 and u 0.8. cs reseeds every cycle, so each new flight gets a
            // fresh angle and size.
            long cyc = (long) Math.floor(ph);
            double u = ph - cyc;
            long cs = sd + cyc * 7919;
            double lat = (hash(cs) - 0.5) * 3.0;
            Vec3 dl = dir.scale(Math.cos(lat)).add(up.scale(Math.sin(lat))).normalize();
            // Travels from 0.85r out to (3.85 + 5 · push)r by the end of the cycle, nudged 0.2
            // toward the viewer.
            Vec3 pp = p.add(dl.scale(r * (0.85 + (3.0 + 5.0 * push) * u))).add(view.scale(0.20));
            // Fades in over the first tenth of the cycle and out linearly to 0 at its end, so the
            // wrap to a new cycle does not pop.
            fxSprite(c, pp, r * (0.075 + 0.11 * hash(cs + 2)) * (1.0 + 2.0 * u) * (1.0 + 0.5 * push), SMOKE, (int) (cs % 991), j % 2 == 0 ? pal.light() : pal.hot(), GateDraw.smooth(u / 0.10) * (1.0 - u) * 0.85 * f, u * 3.0);
        }
    }

    /**
     * The purple void, drawn 7 blocks in front of the eye: a dark backdrop, the red and blue orbs
     * pushed towards each other with their wakes, bolts between and around them, the birth glow
     * as they get close, and the purple orb once they touch. The whole scene shakes as the
     * orbs close in and after contact.
     */
    static void purpleVoid(GateDraw.Ctx c, Vec3 at, double age, Vec3 eye, Vec3 look) {
        double lifeline = voidAlpha(age);
        if (lifeline <= 0) return;
        // The incoming at is replaced, so the scene always sits 7 blocks along the look direction.
        at = eye.add(look.scale(7.0));
        double v = age - BlueRedRules.PURPLE_SWIRL_END, merge = BlueRedRules.PURPLE_MERGE - BlueRedRules.PURPLE_SWIRL_END;
        // Before contact, it ramps in between 8 and 18 ticks after opening; after that it just
        // follows lifeline.
        double deploy = lifeline * (age < BlueRedRules.PURPLE_MERGE ? GateDraw.smooth((v - 8) / 10.0) : 1.0);
        Vec3 view = new Vec3(eye.x - at.x, 0, eye.z - at.z);
        // Horizontal direction toward the eye. The fallback avoids normalizing a zero vector when
        // eye and at share x and z.
        view = view.lengthSqr() < 1e-6 ? new Vec3(0, 0, -1) : view.normalize();
        // Horizontal and across the view, so the orbs sit side by side on screen.
        Vec3 axis = view.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 up = new Vec3(0, 1, 0);
        double close = voidPush(v);
        double contact = v >= TOUCH_V ? 1.0 : 0.0;
        double touched = v >= TOUCH_V ? 1.0 : 0.0;
        Vec3[] gaze = basis(look);
        // 1 at contact, falling to about 0.37 six ticks later.
        double tremor = v >= TOUCH_V ? Math.exp(-(v - TOUCH_V) / 6.0) : 0;// short, decaying shake after contact
        // Before contact the shake grows with the cube of close (close 0.8 gives 0.384); after
        // contact only the tremor is left.
        double shake = 0.75 * Math.pow(close, 3) * (1.0 - touched) + 1.4 * tremor;
        double pulse = 0.15 * close * close * (1.0 - touched) + 0.35 * tremor;
        // Moves at along the first two vectors of basis(look). The slow noise (0.7) drifts and the
        // fast noise (3.1, 3.3) jitters, with a separate seed for each axis.
        at = at.add(gaze[0].scale(shake * snoise(4990, age * 0.7) + pulse * snoise(4992, age * 3.1))).add(gaze[1].scale(shake * snoise(4991, age * 0.7) + pulse * snoise(4993, age * 3.3)));

        // backdrop: solid sprite and a flat quad just in front of the eye
        if (c.body()) {
            Vec3[] uv = basis(look);
            Vec3 backdrop = eye.add(look.scale(0.5));
            GateDraw.sprite(c, backdrop, 4.0, lifeline, 0, BlueRedAtlas.SOLID);
            double h = 1.6;
            // A 3.2-wide quad half a block in front of the eye, faded in with deploy.
            fxQuad(c, backdrop.subtract(uv[0].scale(h)).subtract(uv[1].scale(h)), backdrop.add(uv[0].scale(h)).subtract(uv[1].scale(h)), backdrop.add(uv[0].scale(h)).add(uv[1].scale(h)), backdrop.subtract(uv[0].scale(h)).add(uv[1].scale(h)), NEBULA, 250, 0x2E2640, deploy, deploy, deploy, deploy, 0.0, 1.0);
        }

        // Zero from contact on, so the two orbs disappear when the purple orb appears.
        double vis = (1.0 - contact) * deploy;
        double intertwine = GateDraw.smooth((close - 0.2) / 0.75) * (1.0 - contact);
        // From 5.8 at close 0 down to 3.7 at close 1, which equals the orb radius, so at full push
        // the two surfaces meet at the center. After contact orbRadius shrinks to 3.7 · 0.35 ≈ 1.3.
        double orbOffset = VOID_R + (1.4 + 0.7) * (1.0 - close);// distance of each orb from the center
        double orbRadius = VOID_R * (1.0 - 0.65 * contact);// orb radius
        Vec3 D = axis;
        // Red sits on +axis and blue on −axis.
        Vec3 reds = at.add(D.scale(orbOffset));
        Vec3 blues = at.subtract(D.scale(orbOffset));

        if (vis > 0.02) {
            for (int side = 0; side < 2; side++) {
                Vec3 orb = side == 0 ? reds : blues;
                Vec3 toward = side == 0 ? D : D.scale(-1);// outward, away from the center
                Palette pal = side == 0 ? RED_P : BLUE_P;
                int col = side == 0 ? 0xB80C24 : 0x1448C8;

                if (c.body()) {
                    voidWake(c, orb, orbRadius, toward, up, view, pal, side, age, close, vis);
                    orbFacing(c, orb, orbRadius, 3, side, col, vis, look);
                    Vec3 bx = up.cross(view).normalize();
                    // particles streaming through the orb, outward
                    int dens = 8 + (int) (26 * close);
                    for (int j = 0; j < dens; j++) {
                        long sd = 4750 + side * 100 + j;
                        double period = 12.0 + 8.0 * hash(sd);
                        double ph = age / period + hash(sd + 1);
                        long cyc = (long) Math.floor(ph);
                        double u = ph - cyc;
                        long cs = sd + cyc * 7919;
                        double w = (hash(cs) * 2.0 - 1.0) * 0.85;// across
                        // Starts behind the orb center, between −0.80 and −0.30 radii offset by
                        // hash, and moves outward by (1.6 + 2.5 · close) radii per cycle.
                        double r0 = (-0.80 + 0.50 * hash(cs + 1)) + (1.6 + 2.5 * close) * u;// along, outward
                        // The square-root term narrows the vertical spread as |r0| grows, and the
                        // min keeps it real: at r0 = 1 the factor is √0.4 ≈ 0.63.
                        Vec3 pp = orb.add(toward.scale(orbRadius * r0)).add(up.scale(orbRadius * w * Math.sqrt(Math.max(0, 1 - Math.min(1, r0 * r0) * 0.6)))).add(view.scale(orbRadius * 0.35));
                        // Every fourth particle is 2.2× larger and dimmer (0.40 instead of 0.75).
                        double grade = j % 4 == 0 ? 2.2 : 1.0;
                        fxSprite(c, pp, orbRadius * (0.060 + 0.075 * hash(cs + 2)) * grade * (1.0 + 1.5 * u), SMOKE, (int) (cs % 991), j % 2 == 0 ? pal.light() : pal.mid(), GateDraw.smooth(u / 0.12) * (1.0 - u) * (j % 4 == 0 ? 0.40 : 0.75) * vis, u * 3.0);
                    }
                    // four drifting plumes, each a chain of six sprites
                    for (int j = 0; j < 4; j++) {
                        long sd = 4800 + side * 30 + j;
                        double lat = (hash(sd) - 0.5) * orbRadius * 1.5;
                        double len = orbRadius * (2.2 + 1.6 * hash(sd + 1));
                        // The whole chain slides one full length every 25 ticks.
                        double prog = (age * 0.04 + hash(sd + 2)) % 1.0;
                        for (int k = 0; k < 6; k++) {
                            // Six evenly spaced points that wrap around. sin(π t) zeroes alpha at
                            // both ends, so the wrap is hidden.
                            double t = (k / 6.0 + prog) % 1.0;
                            Vec3 pk = orb.add(up.scale(lat + orbRadius * 0.12 * snoise(sd + 3, t * 3.0 - age * 0.1))).add(toward.scale(-orbRadius * 0.85 + len * t)).add(view.scale(0.15));
                            fxSprite(c, pk, orbRadius * (0.20 + 0.12 * hash(sd + k)) * (0.8 + 0.6 * t), SMOKE, (int) ((sd * 13 + k) % 977), j % 2 == 0 ? pal.light() : pal.deep(), 0.36 * vis * Math.sin(Math.PI * t), age * 0.03 + k);
                        }
                    }
                }
                if (c.glow()) {
                    glow(c, orb, orbRadius * 1.5, 0.20 * vis, col);
                    glow(c, orb.subtract(view.scale(2.0)), orbRadius * 3.6, 0.13 * vis, side == 0 ? 0xFF0A28 : 0x2A6CFF);
                }
                Vec3 edge = side == 0 ? D.scale(-1) : D;// towards the center
                // Surface bolts on the facing side, 1 to 4 as intertwine rises.
                int boltCount = 1 + (int) (3 * intertwine);
                for (int b = 0; b < boltCount; b++) {
                    Vec3 dl = edge.add(up.scale(1.3 * snoise(4900 + side * 40 + b, age * 0.03))).add(view.scale(0.4)).normalize();
                    Vec3 dl2 = dl.add(up.scale(0.7 * snoise(4920 + side * 40 + b, age * 0.04))).normalize();
                    softBolt(c, orb.add(dl.scale(orbRadius * 1.01)), orb.add(dl2.scale(orbRadius * 1.03)), 0.015 + 0.020 * intertwine, 0xFF50E8, vis * (0.4 + 0.4 * intertwine), 4960 + side * 100 + b * 13, age, 0);
                }
            }
        }

        // bolts jumping across the gap between the two orbs
        if (vis > 0.02) {
            // Squared so the heavy gap sparks arrive late.
            double eye2 = intertwine * intertwine;
            int sparks = 1 + (int) (5 * eye2);
            for (int s = 0; s < sparks; s++) {
                // Shrinks from 0.60 orbRadius to 0.15 orbRadius.
                double reach = orbRadius * (0.60 - 0.45 * intertwine);// narrower as the orbs close in
                Vec3 off = up.scale(reach * snoise(3200 + s, age * 0.04)).add(view.scale(reach * 0.30 * snoise(3210 + s, age * 0.05)));
                Vec3 a = reds.subtract(D.scale(orbRadius * 0.97)).add(off);
                Vec3 b2 = blues.add(D.scale(orbRadius * 0.97)).add(off.scale(0.8));
                softBolt(c, a, b2, 0.020 + 0.060 * eye2, 0xFF50E8, (0.40 + 0.50 * intertwine) * vis, 3400 + s * 29, age, intertwine > 0.5 ? 2 : 1);
            }
        }

        // bolts breaking out of the facing sides of both orbs
        if (intertwine > 0) {
            Vec3 ra = reds.subtract(D.scale(orbRadius * 0.95)), ba = blues.add(D.scale(orbRadius * 0.95));
            for (int e = 0; e < 2; e++) {
                Vec3 ap = e == 0 ? ra : ba, away = e == 0 ? D.scale(-1) : D;
                // 1 or 2 drops, reaching 3 only at intertwine 1.
                int drops = (int) (1 + 2 * intertwine);
                for (int k = 0; k < drops; k++) {
                    Vec3 dd = away.add(nvec(5010 + e * 40 + k, age * 0.08).scale(1.1)).normalize();
                    softBolt(c, ap.add(up.scale((hash(5000 + k) - 0.5) * orbRadius * 0.8)), ap.add(dd.scale(orbRadius * (0.6 + 0.8 * vnoise(5060 + k, age * 0.1)))), 0.035 + 0.030 * intertwine, 0xFF50E8, 0.7 * intertwine, 5100 + e * 100 + k * 13, age, 1);
                }
            }
            if (c.glow()) speedLines(c, eye, look, 0.55 * intertwine, 0xF6D8FF);
        }

        // birth of purple at the center as the orbs get close
        double bright = GateDraw.smooth((close - 0.55) / 0.45) * (1.0 - contact) * lifeline;
        if (c.glow() && bright > 0) {
            // Flicker between 0.5 and 1.
            double flick = 0.5 + 0.5 * Math.abs(Math.sin(age * 1.7) * Math.sin(age * 2.9 + 1.0));
            glow(c, at, 0.4 + 0.8 * bright * flick, 0.35 * bright * flick, 0xF6D8FF);
            glow(c, at, 1.0 + 1.5 * bright, 0.30 * bright, 0xF064FF);
            streaks(c, at, 0.3, 2.0 + 4.0 * bright, age, (int) (40 * bright), 0xF6D8FF, 3950, 2.4, bright, true);
        }

        // after contact: the purple orb with its storm, streaks, sparks and bolts
        if (contact > 0) {
            // contact is 1 here, so the radius is 6, pulsing by ±10%.
            double reach = (1.2 + 4.8 * contact) * (1.0 + 0.1 * Math.sin(age * 0.31));
            if (c.body()) orb(c, at, reach, 2, 1, 0x9A2CFF, contact * lifeline);
            if (c.glow()) {
                stormBands(c, at, reach, age, 12, contact * lifeline);
                streaks(c, at, reach * 0.95, reach * 3.5, age, 60, 0xF6D8FF, 1450, 1.6, contact * lifeline, true);
                fxSprite(c, at, 4.0 + 14.0 * contact, RAYS, 300, 0xF6D8FF, contact * lifeline, age * 0.02);
                sparks(c, at, reach * 1.3, age, 50, 0xF6D8FF, 310);
            }
            for (int b = 0; b < 10; b++) {
                // Directions depend only on b, so the ten outward bolts keep fixed headings.
                Vec3 dd = nvec(3600 + b, b * 1.7).normalize();
                softBolt(c, at.add(dd.scale(reach * 0.9)), at.add(dd.scale(reach * (2.2 + 1.2 * hash(3700 + b)))), 0.08, 0xF064FF, contact * lifeline, 3800 + b * 31, age, 2);
            }
        }

        if (c.glow()) {
            // slowly rising bubbles behind the scene
            for (int i = 0; i < 14; i++) {
                // Each bubble climbs from −3 to +3 and wraps; a full climb takes about 167 ticks.
                double yy = ((i * 0.29 + age * 0.006) % 1.0) * 6.0 - 3.0;
                Vec3 sp = at.add(axis.scale(Math.sin(i * 1.7) * 7.0)).add(0, yy, 0).subtract(view.scale(1.0));
                GateDraw.sprite(c, sp, 0.14, 0.6 * deploy, 0xF6D8FF, BlueRedAtlas.BUBBLE);
            }
        }
    }

    // ---------------- effects ----------------

    /** Ready-wave radius: 0 before the start, then eases out from 1.5 to 31.5 over 14 ticks. */
    static double readyWave(double age2) {
        if (age2 < 0) return 0;
        // At age2 7 the clamp gives 0.5, so 1.5 + 30 · 0.75 = 24.
        return 1.5 + 30.0 * (1.0 - Math.pow(1.0 - GateDraw.clamp01(age2 / 14.0), 2));
    }

    /** Expanding ready wave: sprites, a flat ring, glows and sparks fading out over 16 ticks (glow pass only). */
    static void readyWave(GateDraw.Ctx c, Vec3 center, double age2) {
        // Alpha reaches 0 at age2 16. For negative age2, life clamps to 0, so alpha is 1 while the
        // radius is 0.
        double life = GateDraw.clamp01(age2 / 16.0);
        double alpha = Math.pow(1.0 - life, 1.4);
        if (alpha <= 0) return;
        double r = readyWave(age2);
        if (!c.glow()) return;

        fxSprite(c, center, r, SHOCK, 7100, 0x46D2FF, 0.9 * alpha, 0.0);
        fxSprite(c, center, r * 0.8, SHOCK, 7101, 0x1E46FF, 0.6 * alpha, 1.0);
        fxFlat(c, center, r * 1.05, SHOCK, 7102, 0x46D2FF, 0.7 * alpha);

        glow(c, center, 2.0 + r * 0.25, 0.8 * alpha * (1.0 - life), 0x2A7CFF);
        glow(c, center, 1.5, alpha, 0xEAF8FF);
        // Spark count falls from 40 to 0 with alpha.
        sparks(c, center, 1.0 + r * 0.6, age2 * 2.0, (int) (40 * alpha), 0xEAF8FF, 7110);
    }

    /** Impact flash color, alternating between near-black and light every frame. */
    static int impactColor(int frame) {
        // Negative odd frames give −1 from %, so they take the second color as well.
        return frame % 2 == 0 ? 0x050002 : 0xD4001A;
    }

    static double impactAlpha(int imp) {
        // Frames 0–2 give 0.9, 0.78 and 0.66; frames 3–5 give 0.35, about 0.23 and about 0.12;
        // from 6 on the result is 0.
        return imp < 3 ? 0.9 - 0.12 * imp : imp < 6 ? 0.35 * (6 - imp) / 3.0 : 0.0;
    }

    static void impact(GateDraw.Ctx c, Vec3 at, int frame, Vec3 cam, Vec3 flat) {
        // Defaults purple to false.
        impact(c, at, frame, cam, flat, false);
    }

    static void impact(GateDraw.Ctx c, Vec3 at, int frame, Vec3 cam, Vec3 flat, boolean purple) {
        // Passes false for the final flag.
        impact(c, at, frame, cam, flat, purple, false);
    }

    /*
     * Builds impact flashes, bolts, streaks, debris, sparks and rings from a small set of quad
     * primitives. Every shape ends in fxQuad, which picks an atlas cell and per-corner alphas and
     * writes four vertices to the context buffer through vertex; the sprite, flat, tongue, beam, band
     * and ribbon helpers only place the corners, while arcs, bolts and orbits first build centerline
     * points. No state is kept between calls: shapes are rebuilt each call from age, frame and seed,
     * and seeded Random or hash calls keep each shape the same for the same seed, so motion comes only
     * from age and frame.
     */
    // Drawing helpers for the blue and red effects.

    // The impact flash. A plain impact shows a brief tinted screen wash and a glow at the hit.
    // A purple or hard impact fills the screen, draws a burst, arcs or rings around the hit,
    // and alternates a near-black backdrop with the light color on its first frames.
    // A hard impact draws only its first four frames.
    static void impact(GateDraw.Ctx c, Vec3 at, int frame, Vec3 eye, Vec3 look, boolean violet, boolean hard) {
        // Returns with nothing drawn when impactAlpha gives zero or less for this frame, or when
        // c.body() is false.
        double a = impactAlpha(frame);
        if (a <= 0 || !c.body()) {
            return;
        }
        // Hard impacts draw frames 0 to 3 only, so their strobe covers frames 0, 1 and 2 plus one
        // steady frame.
        if (hard && frame > 3) {
            return;
        }
        if (!violet && !hard) {
            if (frame > 1) {
                return;
            }
            // The wash sits half a unit ahead of the eye along look, so it covers the view. Frame
            // 0 gives alphas 0.22 and 0.9, and frame 1 gives half of each, 0.11 and 0.45.
            GateDraw.sprite(c, eye.add(look.scale(0.5)), 4.0, 0.22 * (1.0 - frame * 0.5), 13893658,
                    BlueRedAtlas.SOLID);
            // The glow size grows with distance: at 20 units it is 2.0, and the floor of 1 on the
            // distance keeps it at least 0.1 up close.
            GateDraw.sprite(c, at, Math.max(1.0, at.distanceTo(eye)) * 0.1, 0.9 * (1.0 - frame * 0.5), 16766684,
                    BlueRedAtlas.GLOW);
            return;
        }
        int c0 = violet ? 12611839 : 13893658;
        int afterCore = c0;
        if (frame < 3) {
            // Frames 0 and 2 take 327682 and frame 1 takes c0; from frame 3 on the backdrop stays
            // c0.
            afterCore = frame % 2 == 0 ? 327682 : c0;
        }
        // strobe is always the other of the two values, so the overlay at the hit never matches
        // the backdrop color.
        int strobe = afterCore == 327682 ? c0 : 327682;
        GateDraw.sprite(c, eye.add(look.scale(0.5)), 4.0, a, afterCore, BlueRedAtlas.SOLID);

        double dist = Math.max(1.0, at.distanceTo(eye));
        // The burst turns 0.7 radians per frame; violet bursts are 2.4 times the distance in size,
        // the others 0.9.
        fxSprite(c, at, dist * (violet ? 2.4 : 0.9), RAYS, 320 + frame, strobe, a, frame * 0.7);
        if (violet) {
            fxSprite(c, at, dist * (0.9 + 0.25 * frame), SHOCK, 344, strobe, a, 0);
        }
        Vec3[] uw = basis(look);
        // Arcs of growing radius around the face of the strike.
        for (int i = 0; i < 10; i++) {
            // Only non-violet impacts draw these arcs. Arc i has radius dist*(0.12+0.05*i), from
            // 0.12 to 0.57 times the distance, a 1.4 radian sweep, and a start angle that steps
            // 0.63 per arc and 0.4 per frame.
            if (!violet) {
                fxArc(c, at, uw[0], uw[1], dist * (0.12 + 0.05 * i), i * 0.63 + frame * 0.4,
                        1.4, dist * 0.012, FLOW, 330 + i, strobe, a);
            }
        }
        if (violet) {
            // Three concentric rings that widen with the frame.
            fxArc(c, at, uw[0], uw[1], dist * (0.75 + 0.08 * frame), 0, 6.314601233715483, dist * 0.05, FLOW, 345,
                    strobe, a);
            fxArc(c, at, uw[0], uw[1], dist * (0.55 + 0.05 * frame), 0, 6.314601233715483, dist * 0.02, FLOW, 346,
                    strobe, a);
            fxArc(c, at, uw[0], uw[1], dist * (0.38 + 0.03 * frame), 0, 6.314601233715483, dist * 0.012, FLOW, 347,
                    strobe, a);
        }
        // The glow core is drawn only on the strobing frames 0 to 2.
        if (frame < 3) {
            GateDraw.sprite(c, at, dist * 0.12, a, strobe, BlueRedAtlas.GLOW);
        }
    }

    // Emits one vertex pulled in front of the far plane, with its alpha scaled by the context fade.
    private static void vertex(GateDraw.Ctx c, Vec3 p, int color, double alpha, float u, float v) {
        // Positions go to the buffer relative to the eye, after GateDraw.pull against
        // GateDraw.farPlane.
        Vec3 q = GateDraw.pull(p.subtract(c.eye), GateDraw.farPlane);
        // The alpha byte is alpha times c.fade, passed through clamp01 and scaled to 255: alpha
        // 0.5 with fade 0.8 gives 0.4, or 102 if clamp01 leaves it as it is.
        int k = (int) Math.round(GateDraw.clamp01(alpha * c.fade) * 255);
        // The packed color is split into its 8-bit red, green and blue fields by shifts of 16, 8
        // and 0.
        c.v.addVertex(c.m, (float) q.x, (float) q.y, (float) q.z)
                .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, k).setUv(u, v);
    }

    // A quad with one alpha per corner. The atlas cell is picked by the effect row and the
    // seed column; s0..s1 selects the horizontal span inside that cell.
    static void fxQuad(GateDraw.Ctx c, Vec3 a, Vec3 b, Vec3 d, Vec3 e, int effect, int type,
                       int color, double a00, double a11, double a01, double a10, double s0, double s1) {
        // No vertices are written and the quad count is unchanged when GateDraw.room(c) is false.
        if (!GateDraw.room(c)) {
            return;
        }
        // u is inset 0.001 from each edge of column `type`, so s0=0 and s1=1 give 320.001 to
        // 320.999 for type 320 and never sample the next cell.
        float u0 = type + 0.001f + (float) (s0 * 0.998);
        float u1 = type + 0.001f + (float) (s1 * 0.998);
        // The atlas row is 2 + effect, with the same 0.001 inset top and bottom.
        float v0 = 2 + effect + 0.001f;
        float v1 = 2 + effect + 0.999f;
        // Corners go in order a, b, d, e with UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1). a00 lands on
        // a, a11 on b, a01 on d and a10 on e.
        vertex(c, a, color, a00, u0, v0);
        vertex(c, b, color, a11, u1, v0);
        vertex(c, d, color, a01, u1, v1);
        vertex(c, e, color, a10, u0, v1);
        // The counter moves only after all four vertices of a quad are written.
        c.quads++;
    }

    // Orb quad facing along `look` rather than toward the eye.
    static void orbFacing(GateDraw.Ctx c, Vec3 at, double r, int seed, int glow, int color, double alpha, Vec3 look) {
        if (alpha <= 0) {
            return;
        }
        // When look is nearly vertical the cross product with straight up vanishes, so (1,0,0) is
        // used as the right axis.
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        right = (right.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : right.normalize()).scale(r * 1.55);
        Vec3 up = right.cross(look).normalize().scale(r * 1.55);
        // Atlas column is seed + 4*glow, so seed 2 with glow 1 reads column 6 in row 2 (effect 0),
        // the same cell orb uses.
        fxQuad(c, at.subtract(right).add(up), at.add(right).add(up), at.add(right).subtract(up),
                at.subtract(right).subtract(up), ORB, seed + 4 * glow, color,
                alpha, alpha, alpha, alpha, 0.0, 1.0);
    }

    // A strip along the centerline points, with per-point widths laid out across the fixed normal `n`.
    static void fxBand(GateDraw.Ctx c, Vec3[] pts, double[] width, double[] el, Vec3 n, int effect, int type,
                       int color, double alpha) {
        if (alpha <= 0) {
            return;
        }
        // With one point the loop makes no quad. width and el must hold at least as many entries
        // as pts.
        int k = pts.length - 1;
        Vec3 pl = null;
        Vec3 pr = null;
        for (int i = 0; i <= k; i++) {
            // The side comes from a central difference, which is one-sided at the two ends,
            // crossed with the fixed normal n. Points where it is nearly zero are skipped and do
            // not become quad edges.
            Vec3 side = pts[Math.min(k, i + 1)].subtract(pts[Math.max(0, i - 1)]).cross(n);
            if (side.lengthSqr() < 1.0e-10) {
                continue;
            }
            side = side.normalize().scale(width[i]);
            Vec3 l = pts[i].subtract(side);
            Vec3 r = pts[i].add(side);
            // Each quad joins the previous left and right edge to the current one. Its u span is
            // (i-1)/k to i/k, so the whole band stretches once across the cell.
            if (pl != null) {
                fxQuad(c, pl, l, r, pr, effect, type, color,
                        alpha * el[i - 1], alpha * el[i], alpha * el[i], alpha * el[i - 1],
                        (double) (i - 1) / k, (double) i / k);
            }
            pl = l;
            pr = r;
        }
    }

    // Camera-facing quad of one atlas cell, rolled by `ang`.
    static void fxSprite(GateDraw.Ctx c, Vec3 at, double size, int effect, int type, int color,
                         double alpha, double ang) {
        Vec3 look = at.subtract(c.eye);
        // Returns when the point is within 0.001 of the eye or alpha is zero or less.
        if (look.lengthSqr() < 1.0e-6 || alpha <= 0) {
            return;
        }
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        right = (right.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : right.normalize()).scale(size);
        Vec3 up = right.cross(look).normalize().scale(size);
        // Rolls the right and up axes by ang radians within the sprite plane; both keep the length
        // size.
        if (ang != 0) {
            Vec3 r0 = right;
            right = r0.scale(Math.cos(ang)).add(up.scale(Math.sin(ang)));
            up = up.scale(Math.cos(ang)).subtract(r0.scale(Math.sin(ang)));
        }
        fxQuad(c, at.subtract(right).add(up), at.add(right).add(up), at.add(right).subtract(up),
                at.subtract(right).subtract(up), effect, type, color, alpha, alpha, alpha, alpha, 0, 1);
    }

    // A horizontal quad centered on `at`.
    static void fxFlat(GateDraw.Ctx c, Vec3 at, double half, int effect, int type, int color, double alpha) {
        if (alpha <= 0) {
            return;
        }
        // The square has side 2*half and lies in the horizontal plane through at.
        fxQuad(c, at.add(-half, 0, -half), at.add(half, 0, -half), at.add(half, 0, half),
                at.add(-half, 0, half), effect, type, color, alpha, alpha, alpha, alpha, 0, 1);
    }

    // A quad reaching from `base` along `dir`, turned toward the eye. One atlas cell carries the whole shape.
    static void fxTongue(GateDraw.Ctx c, Vec3 base, Vec3 dir, double length, double width, int effect, int type,
                         int color, double alpha) {
        if (alpha <= 0) {
            return;
        }
        Vec3 tip = base.add(dir.scale(length));
        // The side axis is perpendicular to dir and to the line from the eye to the midpoint. The
        // quad lies along dir but turns its face to the viewer, and it is dropped when dir points
        // at the eye.
        Vec3 side = dir.cross(base.add(tip).scale(0.5).subtract(c.eye));
        if (side.lengthSqr() < 1.0e-10) {
            return;
        }
        side = side.normalize().scale(width);
        // The tip takes the top edge (v0) of the cell and the base the bottom edge; width is a
        // half width.
        fxQuad(c, tip.subtract(side), tip.add(side), base.add(side), base.subtract(side),
                effect, type, color, alpha, alpha, alpha, alpha, 0, 1);
    }

    // A tapered quad from `a` (half width wa) to `b` (half width wb), turned toward the eye.
    static void fxBeam(GateDraw.Ctx c, Vec3 a, Vec3 b, double wa, double wb, int effect, int type,
                       int color, double alpha) {
        // The side axis is built the same way as in fxTongue. u runs from a to b, and the half
        // widths wa and wb taper the quad.
        Vec3 side = b.subtract(a).cross(a.add(b).scale(0.5).subtract(c.eye));
        if (side.lengthSqr() < 1.0e-10 || alpha <= 0) {
            return;
        }
        side = side.normalize();
        fxQuad(c, a.subtract(side.scale(wa)), b.subtract(side.scale(wb)), b.add(side.scale(wb)),
                a.add(side.scale(wa)), effect, type, color, alpha, alpha, alpha, alpha, 0, 1);
    }

    // Camera-facing ribbon through the points, with per-point widths and optional per-point alphas.
    static void fxRibbon(GateDraw.Ctx c, Vec3[] pts, double[] width, int effect, int type, int color, double alpha) {
        fxRibbon(c, pts, width, null, effect, type, color, alpha);
    }

    /**
     * el, when not null, scales the alpha per point. A null el uses alpha everywhere.
     */
    static void fxRibbon(GateDraw.Ctx c, Vec3[] pts, double[] width, double[] el, int effect, int type, int color,
                         double alpha) {
        if (alpha <= 0) {
            return;
        }
        int n = pts.length - 1;
        Vec3 pl = null;
        Vec3 pr = null;
        double pw = 0;
        for (int i = 0; i <= n; i++) {
            Vec3 tangent = pts[Math.min(n, i + 1)].subtract(pts[Math.max(0, i - 1)]);
            // Crossing the tangent with the line from the eye keeps the ribbon face turned toward
            // the camera at every point.
            Vec3 side = tangent.cross(pts[i].subtract(c.eye));
            if (side.lengthSqr() < 1.0e-10) {
                continue;
            }
            side = side.normalize().scale(width[i]);
            Vec3 l = pts[i].subtract(side);
            Vec3 r = pts[i].add(side);
            // pw holds the previous width, and a quad is skipped when both of its edges are
            // thinner than 1e-4.
            if (pl != null && (pw > 1.0e-4 || width[i] > 1.0e-4)) {
                double a0 = el == null ? alpha : alpha * el[i - 1];
                double a1 = el == null ? alpha : alpha * el[i];
                fxQuad(c, pl, l, r, pr, effect, type, color, a0, a1, a1, a0, (double) (i - 1) / n, (double) i / n);
            }
            pl = l;
            pr = r;
            pw = width[i];
        }
    }

    /**
     * Builds 17 points over 16 equal steps of sweep with a constant width and hands them to
     * fxRibbon; a sweep of 1.4 moves 0.0875 radians per step. u and w should be perpendicular unit
     * axes for the arc to be circular.
     */
    static void fxArc(GateDraw.Ctx c, Vec3 center, Vec3 u, Vec3 w, double r, double a0, double sweep,
                      double width, int effect, int type, int color, double alpha) {
        int n = 16;
        Vec3[] pts = new Vec3[n + 1];
        double[] widths = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double a = a0 + sweep * i / n;
            pts[i] = center.add(u.scale(Math.cos(a) * r)).add(w.scale(Math.sin(a) * r));
            widths[i] = width;
        }
        fxRibbon(c, pts, widths, effect, type, color, alpha);
    }

    /**
     * Uses the same 1.55 size factor and column rule (seed + 4*glow) as orbFacing, but always
     * faces the camera.
     */
    static void orb(GateDraw.Ctx c, Vec3 at, double r, int seed, int glow, int color, double alpha) {
        fxSprite(c, at, r * 1.55, ORB, seed + 4 * glow, color, alpha, 0);
    }

    // Every effect's restless life: a few incommensurate wave components move a point in a
    // tiny lissajous, so nothing is ever motionless while it sits still.
    static Vec3 jitter(double age, double amp, long seed) {
        // Each axis sums waves of amplitude 1 and 0.5, so with the 0.66 scale the offset stays
        // within 0.99*amp per axis.
        double s = seed * 1.618;
        return new Vec3(
                Math.sin(age * 1.13 + s) + 0.5 * Math.sin(age * 2.71 + s * 2),
                Math.sin(age * 1.37 + s * 3) + 0.5 * Math.sin(age * 3.07 + s),
                Math.sin(age * 1.21 + s * 5) + 0.5 * Math.sin(age * 2.39 + s * 4))
                .scale(amp * 0.66);
    }

    /**
     * Stays between 0.59 and 1.15, so it can push an alpha above 1.
     */
    static double flicker(double age, long seed) {
        return 0.87 + 0.16 * Math.sin(age * 1.9 + seed) + 0.12 * Math.sin(age * 4.3 + seed * 2.3);
    }

    // A jittering bolt: each point is pushed off the straight line by noise sampled at
    // age * crackle, with no offset at the ends.
    static void liveBolt(GateDraw.Ctx c, Vec3 a, Vec3 b, int segments, double amp, double wPix, int light,
                         double alpha, long seed, double age, double crackle) {
        // Uses atlas row 5 (dir 5, read as 2 + dir by fxQuad) when no dir is given.
        liveBolt(c, a, b, segments, amp, wPix, light, alpha, seed, age, crackle, 5);
    }

    static void liveBolt(GateDraw.Ctx c, Vec3 a, Vec3 b, int segments, double jitter, double width, int color,
                         double alpha, long seed, double age, double crackle, int dir) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        // Endpoints closer than 0.001 or a non-positive alpha draw nothing.
        if (len < 1.0e-3 || alpha <= 0.0) {
            return;
        }
        Vec3[] uw = basis(d.normalize());
        Vec3[] pts = new Vec3[segments + 1];
        double[] w = new double[segments + 1];
        double[] al = new double[segments + 1];
        pts[0] = a;
        for (int s = 1; s <= segments; s++) {
            double f = (double) s / segments;
            // pts[0] is always a, and the last point takes a zero envelope, so the bolt stays
            // pinned at both ends and bends most near the middle.
            double envelope = s == segments ? 0.0 : Math.sin(Math.PI * f);
            double x = age * crackle;
            Vec3 off = uw[0].scale(snoise(seed + s * 3L, x) + 0.4 * snoise(seed + s * 3L + 1, x * 3.1))
                    .add(uw[1].scale(snoise(seed + s * 3L + 2, x) + 0.4 * snoise(seed + s * 3L + 50, x * 2.7)));
            // The offset scale is jitter*len*envelope/sqrt(segments): with 16 segments, length 8
            // and jitter 0.5, the midpoint factor is 1.0 times the noise.
            pts[s] = a.add(d.scale(f)).add(off.scale(jitter * len * envelope / Math.sqrt(segments)));
        }
        for (int s = 0; s <= segments; s++) {
            double f = (double) s / segments;
            double anticipate = 0.15 + 0.85 * f;
            // anticipate moves the width peak toward a: the width factor is about 3.0*width at a,
            // 4.0*width near f=0.41 and 2.2*width at b.
            w[s] = width * 4.0 * (0.55 + 0.45 * Math.sin(Math.PI * Math.min(1.0, anticipate)));
            // Alpha drops to 0.6 at b and is multiplied by (distance - 2)/3 through clamp01, which
            // reaches 0 at 2 units from the eye and 1 at 5.
            al[s] = (1.0 - 0.4 * f) * GateDraw.clamp01((pts[s].distanceTo(c.eye) - 2.0) / 3.0);
        }
        // The atlas column is seed % 997.
        fxRibbon(c, pts, w, al, dir, (int) (seed % 997), color, alpha);
    }

    // A forked lightning bolt in three layered ribbons that restrikes periodically with a new shape.
    static void softBolt(GateDraw.Ctx c, Vec3 a, Vec3 b, double width, int color, double alpha, long seed, double age,
                         int branches) {
        Vec3 axis = b.subtract(a);
        double length = axis.length();
        // Returns with nothing drawn when c.glow() is false.
        if (length < 1.0e-3 || alpha <= 0.0 || !c.glow()) {
            return;
        }
        Vec3[] basis = basis(axis.normalize());
        int segments = 32;
        Vec3[] points = new Vec3[segments + 1];
        double[] outerWidths = new double[points.length];
        double[] mediumWidths = new double[points.length];
        double[] coreWidths = new double[points.length];
        // Each seed gets its own restrike period, 6 plus 5*hash(seed+90), and its own phase
        // offset, so bolts do not strike in step.
        double period = 6.0 + 5.0 * hash(seed + 90);
        double cycle = age / period + hash(seed + 91);
        // flash counts strikes and phase is the fraction within one. For age 20, period 8 and
        // offset 0.3, cycle is 2.8, giving flash 2 and phase 0.8.
        long flash = (long) Math.floor(cycle);
        double phase = cycle - flash;
        // The first 8 percent of a strike is boosted by 1.3. life goes through GateDraw.smooth
        // with argument 0 at phase 0.4 and 1 at phase 0.9.
        double reignite = phase < 0.08 ? 1.3 : 1.0;
        double life = 1.0 - GateDraw.smooth((phase - 0.40) / 0.50);
        alpha *= reignite * life;
        if (alpha <= 0.01) {
            return;
        }
        // Shifting the seed by the strike count gives each strike a new shape, while all hashes
        // stay fixed within it.
        seed += flash * 7919;

        // Deterministic midpoint displacement gives a jagged path that holds still within one strike.
        double frozen = hash(seed + 92) * 50.0;
        double[] fbmX = new double[points.length];
        double[] fbmY = new double[points.length];
        double gain = 0.22;
        // Steps 16, 8, 4, 2, 1 with gain 0.22, 0.121, about 0.067, 0.037 and 0.020. Index 0 and 32
        // are never written and stay 0, so the path stays pinned at a and b.
        for (int step = segments / 2; step >= 1; step /= 2) {
            for (int i = step; i < segments; i += 2 * step) {
                fbmX[i] = (fbmX[i - step] + fbmX[i + step]) * 0.5
                        + gain * (hash(seed + i * 31L + step * 7L) * 2.0 - 1.0);
                fbmY[i] = (fbmY[i - step] + fbmY[i + step]) * 0.5
                        + gain * (hash(seed + i * 37L + step * 11L + 5) * 2.0 - 1.0);
            }
            gain *= 0.55;
        }
        for (int i = 0; i <= segments; i++) {
            double f = (double) i / segments;
            double envelope = Math.sin(Math.PI * f);
            points[i] = a.add(axis.scale(f))
                    .add(basis[0].scale(fbmX[i] * length))
                    .add(basis[1].scale(fbmY[i] * length));
            // The taper is 0.4*width at the ends and 1.0*width mid-bolt. The three layers take 8,
            // 2.2 and 0.7 times it.
            double taper = width * (0.4 + 0.6 * Math.pow(envelope, 0.5));
            outerWidths[i] = taper * 8.0;
            mediumWidths[i] = taper * 2.2;
            coreWidths[i] = taper * 0.7;
        }
        // Math.floorMod keeps the layer columns non-negative for any seed.
        int layerSeed = Math.floorMod(seed, 977);
        fxRibbon(c, points, outerWidths, BOLT, layerSeed, 0x8A28FF, alpha * 0.5);
        fxRibbon(c, points, mediumWidths, BOLT, layerSeed + 1, 0xB050FF, alpha * 0.9);
        fxRibbon(c, points, coreWidths, BOLT, layerSeed + 2, 0xFFFFFF, alpha * 0.95);

        // Forks branch off at varied positions along the bolt, each without forks of its own.
        for (int i = 0; i < branches; i++) {
            // A fork starts somewhere in the middle half of the bolt, between point 8 and 24 if
            // hash is in 0 to 1.
            int splitAt = (int) (segments * (0.25 + 0.5 * hash(seed + 10 + i)));
            Vec3 direction = axis.normalize().add(basis[0].scale(snoise(seed + 20 + i, frozen * 0.5) * 1.4))
                    .add(basis[1].scale(snoise(seed + 30 + i, frozen * 0.5) * 1.4)).normalize();
            // Forks recurse with zero branches, so there is only one level of forks. Each fork
            // derives its own seed and so restrikes on its own timing.
            softBolt(c, points[splitAt],
                    points[splitAt].add(direction.scale(length * (0.18 + 0.20 * hash(seed + 40 + i)))),
                    width * 0.55, color, alpha * 0.7, seed * 7 + 101 + i, age, 0);
        }
    }

    // Streaks falling in toward a point from a spherical shell (inward) or spilling out of it
    // (outward). Each is a glowing segment laid along its curved path at its current phase,
    // so it moves instead of popping.
    static void streaks(GateDraw.Ctx c, Vec3 at, double rIn, double rOut, double age, int count, int light,
                        int seed, double speed, double alpha, boolean inward) {
        if (count <= 0 || alpha <= 0.0) {
            return;
        }
        // Seeding Random the same way on every call gives the same streaks every frame; only age
        // moves them. Reordering the draws would reshuffle every streak.
        java.util.Random rnd = new java.util.Random(seed);
        for (int i = 0; i < count; i++) {
            double life = 9.0 + rnd.nextDouble() * 14.0;
            double offset = rnd.nextDouble();
            double curl = (rnd.nextDouble() - 0.5) * 3.2;
            double lift = (rnd.nextDouble() - 0.5) * 1.4;
            Vec3 d0 = gauss(rnd).normalize();
            double thick = 0.008 + 0.022 * rnd.nextDouble();
            // Each streak loops with its own period: age 100, speed 1, life 10 and offset 0.25
            // give p = 0.25.
            double p = (age * speed / life + offset) % 1.0;
            Vec3 head = streakAt(at, d0, rIn, rOut, inward ? p : 1.0 - p, curl, lift);
            // The tail trails the head by 0.16 of the path, clamped at the path ends, so inward
            // streaks have their tail farther out and outward ones nearer the center.
            Vec3 tail = streakAt(at, d0, rIn, rOut, inward ? Math.max(0.0, p - 0.16)
                    : Math.min(1.0, 1.0 - p + 0.16), curl, lift);
            // sin(pi*p) fades each streak in and out, and every fifth streak uses 0xFFFFFF instead
            // of light.
            double k = Math.sin(Math.PI * p) * alpha;
            if (head.distanceTo(c.eye) > 1.5) {
                fxBeam(c, tail, head, thick * 0.30, thick, BOLT, seed + i,
                        i % 5 == 0 ? 0xFFFFFF : light, k);
            }
        }
    }

    // Streak position at fraction `p` along its path from the outer shell (p=0) to the inner
    // radius (p=1), turning by `curl` about the vertical axis.
    private static Vec3 streakAt(Vec3 at, Vec3 d0, double rIn, double rOut, double p, double curl, double lift) {
        // The radius eases with exponent 1.6: rOut at p=0, rIn at p=1, and about rIn + 0.33*(rOut
        // - rIn) at p=0.5.
        double r = rIn + (rOut - rIn) * Math.pow(1.0 - p, 1.6);
        // curl ranges over ±1.6 from the caller, so a streak can turn up to 1.6*pi radians about
        // the vertical axis by the end of its path.
        double turn = curl * p * Math.PI;
        // Slight bend plus a little vertical swell so paths aren't planar rays.
        Vec3 d = new Vec3(d0.x * Math.cos(turn) - d0.z * Math.sin(turn),
                d0.y + lift * p * (1.0 - p),
                d0.x * Math.sin(turn) + d0.z * Math.cos(turn)).normalize();
        return at.add(d.scale(r));
    }

    // Field debris: small tumbling sprites circling `at` on random axes.
    static void debris(GateDraw.Ctx c, Vec3 at, double r, double age, int count, int light, int seed,
                       double alpha, boolean orbiting) {
        if (alpha <= 0.0) {
            return;
        }
        java.util.Random rnd = new java.util.Random(seed);
        for (int i = 0; i < count; i++) {
            // Each piece orbits in the plane perpendicular to a random direction, at 0.8 to 1.7
            // times r and 0.04 to 0.14 radians per age unit in either sense.
            Vec3 a0 = gauss(rnd).normalize();
            Vec3[] uw = basis(a0);
            double dr = r * (0.8 + 0.9 * rnd.nextDouble());
            double speed = (0.04 + 0.10 * rnd.nextDouble()) * (rnd.nextBoolean() ? 1 : -1);
            double offset = rnd.nextDouble() * 7.0;
            // Squaring the random value makes small pieces more common: size runs from 0.07 to
            // 0.35, and it is also the jitter amplitude.
            double size = 0.07 + 0.28 * Math.pow(rnd.nextDouble(), 2.0);
            double spin = (rnd.nextDouble() - 0.5) * 0.6;
            double angle = offset + age * speed;
            // When orbiting, the radius swings 15 percent in and out over time.
            double radius = orbiting ? dr * (1.0 + 0.15 * Math.sin(age * 0.07 + i)) : dr;
            Vec3 p = at.add(uw[0].scale(Math.cos(angle) * radius))
                    .add(uw[1].scale(Math.sin(angle) * radius))
                    .add(jitter(age, size, seed + i));
            // Pieces within 1.5 units of the eye are skipped; they use atlas row 12 (effect 10) and
            // roll by age*spin + i.
            if (p.distanceTo(c.eye) > 1.5) {
                fxSprite(c, p, size, DEBRIS, seed + i, light, alpha, age * spin + i);
            }
        }
    }

    static void speedLines(GateDraw.Ctx c, Vec3 eye, Vec3 look, double alpha, int light) {
        if (alpha <= 0 || !c.body()) {
            return;
        }
        Vec3[] uw = basis(look);
        // A 3.2-unit square half a unit ahead of the eye, across the look axis. It reads column
        // 1300 of row 11 (effect 9).
        Vec3 o = eye.add(look.scale(0.5));
        double h = 1.6;
        fxQuad(c, o.subtract(uw[0].scale(h)).add(uw[1].scale(h)),
                o.add(uw[0].scale(h)).add(uw[1].scale(h)),
                o.add(uw[0].scale(h)).subtract(uw[1].scale(h)),
                o.subtract(uw[0].scale(h)).subtract(uw[1].scale(h)),
                SPEEDLINES, 1300, light, alpha, alpha, alpha, alpha, 0, 1);
    }

    static void glow(GateDraw.Ctx c, Vec3 at, double size, double alpha, int glow) {
        GateDraw.sprite(c, at, size, alpha, glow, BlueRedAtlas.GLOW, 0.0);
    }

    // Sparks scattered through a sphere, slowly turning about the vertical axis and bobbing a little.
    static void sparks(GateDraw.Ctx c, Vec3 at, double radius, double age, int count, int light, int seed) {
        java.util.Random rnd = new java.util.Random(seed);
        for (int i = 0; i < count; i++) {
            Vec3 d = gauss(rnd).normalize();
            // Taking the cube root of a uniform value spreads sparks evenly through the ball's
            // volume rather than bunching them at the center.
            double rr = radius * Math.cbrt(rnd.nextDouble());
            double spin = age * (0.02 + 0.03 * rnd.nextDouble());
            Vec3 p = at.add(new Vec3(
                    d.x * Math.cos(spin) - d.z * Math.sin(spin),
                    d.y + Math.sin(age * 0.05 + i) * 0.1,
                    d.x * Math.sin(spin) + d.z * Math.cos(spin)).scale(rr));
            // Sparks within 1.2 units of the eye are skipped. The rest take sizes from 0.03 to
            // 0.08, and every third one uses 0xFFFFFF.
            if (p.distanceTo(c.eye) < 1.2) {
                continue;
            }
            fxSprite(c, p, 0.03 + 0.05 * rnd.nextDouble(), SPARK, seed + i,
                    i % 3 == 0 ? 0xFFFFFF : light, 1.0, i);
        }
    }

    // A circle band about `at` in the plane perpendicular to `n` (an orbiting ring of charge).
    static void orbit(GateDraw.Ctx c, Vec3 at, Vec3 n, double radius, double width, int light, double alpha) {
        Vec3[] uw = basis(n);
        int segs = 40;
        // Each of 40 segments draws two bands, radius - width to radius and radius to radius +
        // width. The alpha arguments are alpha at corners on the circle and 0 at the outer and
        // inner edges.
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs;
            double a1 = Math.PI * 2 * (i + 1) / segs;
            Vec3 d0 = uw[0].scale(Math.cos(a0)).add(uw[1].scale(Math.sin(a0)));
            Vec3 d1 = uw[0].scale(Math.cos(a1)).add(uw[1].scale(Math.sin(a1)));
            GateDraw.gradient(c, at.add(d0.scale(radius - width)), at.add(d1.scale(radius - width)),
                    at.add(d1.scale(radius)), at.add(d0.scale(radius)), light, 0, 0, alpha, alpha);
            GateDraw.gradient(c, at.add(d0.scale(radius)), at.add(d1.scale(radius)),
                    at.add(d1.scale(radius + width)), at.add(d0.scale(radius + width)),
                    light, alpha, alpha, 0, 0);
        }
    }

    // Orthonormal basis {u, w} spanning the plane perpendicular to `n`.
    static Vec3[] basis(Vec3 n) {
        Vec3 u = n.cross(new Vec3(0, 1, 0));
        // Falls back to (1,0,0) when n is nearly vertical; w = n × u closes the frame.
        u = u.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : u.normalize();
        return new Vec3[]{u, n.cross(u).normalize()};
    }

    private static Vec3 gauss(java.util.Random rnd) {
        // Normalizing three independent Gaussian values gives a direction spread uniformly over
        // the sphere.
        return new Vec3(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian());
    }
}
