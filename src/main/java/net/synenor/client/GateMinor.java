/*
 * Draws the silent gate's smaller effects through GateDraw and GateAtlas: circles in the sky with
 * the falling seed before each one, the circle at the player's feet, standing seals at ground
 * anchors, and the expanding wave around the gate. Every entry point is a function of a tick age,
 * an end time e that is negative while still casting, and, for flaring, the current wave radius,
 * so any frame can be redrawn from those numbers alone. Each piece checks c.body() and c.glow()
 * and draws only the layers the context asks for. Shared helpers build rings, flat and standing
 * seals and glow discs from textured quads, and hash gives stable per-index jitter.
 */
package net.synenor.client;

import net.synenor.skill.SilentGateSequence;
import net.minecraft.world.phys.Vec3;

/**
 * The smaller pieces of the silent gate: the sky circles and their seed, the aura at the player's
 * feet, the seals on the ground and the expanding wave. This class only draws.
 */
final class GateMinor {

    /**
     * A full turn in radians, used to space ring segments and rising-star angles.
     */
    private static final double TAU = Math.PI * 2.0;

    static final int JADE      = 0x5CFFC8;
    static final int GREEN     = 0x63FF9E;
    static final int GOLD      = 0xFFC94A;

    // The wave on the ground.
    static final double WAVE_SPEED = 32.0;
    /**
     * Also scales the wave's fade: at this radius the wave is at 0.4 of its starting brightness.
     */
    static final double WAVE_REACH = 540.0;         // draw nothing past this

    /**
     * Beyond this eye distance a sky circle uses the coarsest segment counts, thicker rune bands
     * and no tier glows or nozzle streak.
     */
    static final double FAR = 260.0;       // thicker art, fewer subdivisions
    /**
     * Base scale of a sky circle; every ring radius and drop offset in sky is a multiple of it.
     */
    static final double BIG = 6.0;
    static final double FORM = 18.0;       // ticks to write a circle
    static final double NOZZLE = 11.399999999999999;
    static final double SEED_TICKS = 10.0; // the star's flight, not a burst

    static final double SEED_FALL = 90.0;	  // the seed drops from this height and decelerates
    static final double AURA_FROM = 30.0;
    static final double AURA_GLIDE = 75.0;	  // a gentle rise, not a snap
    static final double DISCS_FROM = 306.0;

    private GateMinor() {}

    /**
     * How much an anchor flares as the wave sweeps under it: a bell peaking as the front arrives.
     * A negative {@code wave} means no wave is out, and nothing flares.
     */
    static double flare(Vec3 gate, Vec3 at, double wave) {
        if (wave < 0.0) return 0.0;
        // x is how far the front has passed the anchor, in units of 36 blocks; with wave 100 and
        // an anchor 82 away, x is 0.5 and the flare peaks at sin(pi/2) = 1.
        double x = (wave - gate.distanceTo(at)) / 36.0;
        // Anchors ahead of the front (x <= 0) or more than 36 blocks behind it (x >= 1) get no
        // flare.
        return x > 0.0 && x < 1.0 ? Math.sin(Math.PI * x) : 0.0;
    }

    // ===== The sky: circles forming, growing, and coming apart =====

    /**
     * One circle's whole life factor in [0,1]: writing, held, unwriting. {@code e} negative means
     * nothing decays.
     */
    static double formed(int index, double age, double e) {
        // Writing takes FORM ticks from the circle's birth: 9 ticks after circleBorn(index) f is
        // 0.5.
        double f = GateDraw.clamp01((age - SilentGateSequence.circleBorn(index)) / FORM);
        // Once ending, the unwriting ramp starts at unwriteStart(index) and also runs FORM ticks;
        // taking the minimum keeps a half-written circle from jumping to full before it fades.
        if (e >= 0.0) f = Math.min(f, 1.0 - GateDraw.clamp01((e - unwriteStart(index)) / FORM));
        return f;
    }

    /**
     * When each circle starts to unwrite: a fixed delay plus a stable per-index jitter, so the
     * circles do not all come apart at once.
     */
    static double unwriteStart(int index) {
        // Starts fall in [55, 102) ticks after the end begins, since hash returns a value in [0,
        // 1).
        return 55.0 + 47.0 * hash(index);
    }

    /** A stable 0..1 jitter per index. Fract-of-sine. */
    private static double hash(int i) {
        double h = Math.sin(i * 127.1 + 17.3) * 43758.5453;
        // Keeps only the fractional part, so the result lies in [0, 1) and the same index always
        // yields the same value.
        return h - Math.floor(h);
    }

    /** The rim writes itself in the first half of the life, the seal answers across the second. */
    static double rim(double f) {
        // Full once f reaches 0.5; with f = 0.25 the argument is 0.5.
        return GateDraw.smooth(f / 0.5);
    }

    static double seal(double f) {
        // Starts at f = 0.3 and is fully in by f = 0.65, overlapping the end of the rim's writing.
        return GateDraw.smooth((f - 0.3) / 0.35);
    }

    /** Outer then inner drop a beat later again: f=0.4 then f=0.55. */
    static double drop(double f, int tier) {
        // Tier 1 runs from f = 0.4 to 0.85 and tier 2 from f = 0.55 to 1.0, each over a span of
        // 0.45.
        return GateDraw.smooth((f - 0.4 - 0.15 * (tier - 1)) / 0.45);
    }

    /**
     * Draws one sky circle: optional seed, rune rim, seal, two dropping inner tiers, and their
     * glows, with the wave flaring everything it passes.
     */
    static void sky(GateDraw.Ctx c, Vec3 at, int index, double age, Vec3 gate, double wave, double e) {
        double since = age - SilentGateSequence.circleBorn(index);
        // The seed shows only while casting, from SEED_TICKS before the circle's birth until 4
        // ticks after it, when its burst has faded out.
        if (e < 0.0 && since > -SEED_TICKS && since < 4.0) seed(c, at, since);

        double f = formed(index, age, e);
        // Nothing else is drawn before writing starts or after unwriting ends.
        if (f <= 0.0) return;
        double dist = c.eye.distanceTo(at);
        double flare = flare(gate, at, wave);

        // The wave makes the circle swell, brighten and run white as it passes.
        double s = BIG * (1.0 + 0.10 * flare);
        // Alpha may rise above 1 here; the ring calls cap it with Math.min, but the glow calls use
        // it scaled as is.
        double alpha = 1.0 + 0.6 * flare;
        // Even circles use JADE and odd ones a paler tint, so neighbours read apart.
        int tint = index % 2 == 0 ? JADE : 0xD8F4FF;              // alternate per circle
        // At full flare the colour is 70% of the way to white.
        int color = mix(tint, 0xFFFFFF, 0.7 * flare);             // the wave runs white

        // Slow spin in alternating directions while it hovers.
        double spin = age * 0.012 * (index % 2 == 0 ? 1 : -1) + index;

        // Fade circles seen through the gate's mouth until late in the unwriting.
        if (e < 70.0) alpha *= 0.3 + 0.7 * gateClear(c.eye, at, gate, 4.0 * s);

        // Fewer segments the farther the circle is from the eye.
        double rim = rim(f), seal = seal(f);
        // d1 and d2 drive both the tiers' drop distance and their size and alpha, so each tier
        // grows as it falls into place.
        double d1 = drop(f, 1), d2 = drop(f, 2);
        boolean far = dist > FAR;
        // Picks a column of the segment tables: 2 under 150 blocks, 1 up to FAR, 0 beyond it.
        int fine = dist < 150.0 ? 2 : far ? 0 : 1;
        // Near circles get 32, 24 and 16 segments for rim and tiers; far ones drop to 10, 6 and 4.
        int nRim = new int[]{10, 20, 32}[fine], n1 = new int[]{6, 14, 24}[fine], n2 = new int[]{4, 10, 16}[fine];

        // The two inner tiers drop below the rim as they form.
        Vec3 t1 = at.add(0.0, -0.95 * s * d1, 0.0);
        // Tier 2 falls twice as far as tier 1, giving a stacked cone below the rim.
        Vec3 t2 = at.add(0.0, -1.90 * s * d2, 0.0);

        if (c.body()) {
            // Far bands thicken with distance up to 3.2 so they stay visible; at 330 blocks thick
            // is 3.0.
            double thick = far ? Math.min(3.2, dist / 110.0) : 1.0;

            // All three rings use the rune strip; far circles get a thicker band.
            GateAtlas.Region runes = GateAtlas.RUNES;
            // The band's inner radius shrinks with thick (capped at 1.6), widening the ring inward
            // while its outer edge stays at 3.2s.
            ring(c, at, 3.2 * s - 0.8 * s * Math.min(1.6, thick), 3.2 * s, spin, runes, far ? 1 : 2, nRim, Math.min(1.0, 0.95 * alpha), color, rim);
            if (seal > 0.0) {
                // The seal grows from 55% to full radius and its extra spin, 2.5 radians at seal
                // 0, shrinks quadratically to nothing, so it winds into place against the circle's
                // direction.
                seal(c, at.add(0.0, -0.1, 0.0), 2.35 * s * (0.55 + 0.45 * seal),
                        spin - (index % 2 == 0 ? 1 : -1) * 2.5 * (1.0 - seal) * (1.0 - seal), color, 0.85 * alpha * seal);
            }
            // Tier rings turn the other way and faster than the rim, and their full alpha is
            // scaled by d1 instead of using sweep.
            if (d1 > 0.0) ring(c, t1, (2.2 - 0.7 * Math.min(1.5, thick)) * s * d1, 2.2 * s * (0.4 + 0.6 * d1), -spin * 1.3, runes, far ? 1 : 2, n1, Math.min(1.0, 0.9 * alpha * d1), color, 1.0);
            if (d2 > 0.0) ring(c, t2, (1.3 - 0.65 * Math.min(1.5, thick)) * s * d2, 1.3 * s * (0.4 + 0.6 * d2), spin * 1.6, runes, 1, n2, 0.9 * alpha * d2, color, 1.0);
        }

        if (c.glow()) {
            // Glow under the rim and a wider halo below it.
            disc(c, at.add(0.0, -0.05, 0.0), 4.2 * s * (0.3 + 0.7 * rim), 0.62 * alpha * rim, tint);
            // The halo hangs 0.8s below the rim and fades in with the rim's writing.
            GateDraw.halo(c, at.add(0.0, -0.8 * s, 0.0), 7.5 * s, 0.26 * alpha * rim, tint);

            // Glow under each dropped tier, near circles only.
            if (d1 > 0.0 && !far) disc(c, t1, 2.9 * s * d1, 0.30 * alpha * d1, tint);
            if (d2 > 0.0 && !far) disc(c, t2, 1.8 * s * d2, 0.34 * alpha * d2, tint);

            // A soft glow under the seal, fading with the circle.
            GateDraw.sprite(c, at.add(0.0, -1.1 * s, 0.0), 4.6 * s, 0.2 * alpha * f, tint == JADE ? JADE : 0x7FE8FF);

            // A pale point below the innermost tier with a short streak hanging from it.
            if (d2 > 0.0) {
                // The nozzle's drop uses the fixed NOZZLE distance rather than a multiple of s,
                // scaled by tier 2's progress.
                Vec3 nozzle = at.add(0.0, -NOZZLE * d2, 0.0);
                Vec3 tip = nozzle.add(0.0, -2.2 * s, 0.0);
                // Crossing up with the view direction gives a horizontal vector across the line of
                // sight, used to give the streak width facing the eye.
                Vec3 side = new Vec3(0.0, 1.0, 0.0).cross(nozzle.subtract(c.eye));
                GateDraw.sprite(c, nozzle, 1.2 * s, 0.80 * Math.min(1.0, alpha) * d2, 0xEAFBFF);
                // The cross product vanishes when the eye is straight above or below the nozzle,
                // so the streak is skipped there rather than normalising a zero vector.
                if (side.lengthSqr() > 1.0e-8 && !far) {
                    side = side.normalize().scale(0.5 * s);
                    double st = 0.5 * Math.min(1.0, alpha) * d2;
                    // Two quads meet at the centre line, each bright at the nozzle and fading to
                    // nothing at its outer edge and at the tip.
                    GateDraw.gradient(c, nozzle.subtract(side), nozzle, tip, tip.subtract(side.scale(0.3)), 0xEAFBFF, 0, st, 0, 0);
                    GateDraw.gradient(c, nozzle, nozzle.add(side), tip.add(side.scale(0.3)), tip, 0xEAFBFF, st, 0, 0, 0);
                }
            }

            // The writing stars run along the rim as it is written — one per side, sweeping
            // around, so the gate reads as being drawn rather than revealed. Bright white.
            if (rim > 0.0 && rim < 1.0) {
                // The stars sit at spin + rim*pi and spin - rim*pi, which are the two fronts of
                // the rim ring as its sweep writes inward from both ends.
                for (int side = -1; side <= 1; side += 2) {
                    GateDraw.sprite(c, pt(at, 2.8 * s, spin + side * rim * Math.PI), 0.9 * s, 0.95, 0xFFFFFF, GateAtlas.STAR, age * 0.3);
                }
            }

            // A single pulse while casting, shortly after the circle has been written.
            double lock = e < 0.0 ? (since - 15.0) / 10.0 : -1.0;
            if (lock > 0.0 && lock < 1.0) {
                // The pulse widens linearly as lock rises while its alpha rises and falls as a
                // sine, peaking at lock = 0.5.
                GateDraw.sprite(c, at.add(0.0, -1.1 * s, 0.0), (3.0 + 4.0 * lock) * 6.0, 0.5 * Math.sin(Math.PI * lock), 0xEAFBFF);
            }
            if (flare > 0.0) {
                GateDraw.sprite(c, at.add(0.0, -1.1 * s, 0.0), 42.0, 0.60 * flare, 0xEAFBFF);
                GateDraw.sprite(c, at.add(0.0, -NOZZLE, 0.0), 15.600000000000001, 0.95 * flare, 0xFFFFFF);
            }
        }
    }

    /**
     * The seed before its circle: a star falling from above with a streak behind it
     * ({@code since < 0}), then a fading burst where the circle is born.
     */
    private static void seed(GateDraw.Ctx c, Vec3 at, double since) {
        // The seed has only glow art, so a body-only pass draws nothing.
        if (!c.glow()) return;
        if (since >= 0.0) {
            // After birth the burst grows from BIG to 7*BIG over 4 ticks while its alpha falls
            // linearly from 0.8 to 0.
            GateDraw.sprite(c, at, (1.0 + 1.5 * since) * BIG, 0.8 * (1.0 - since / 4.0), 0xEAFBFF);
            return;
        }
        // Falling: the star leads with a trail above it, brightening as it arrives. The drop is
        // squared so the seed decelerates into place.
        double k = 1.0 + since / SEED_TICKS;
        // With since = -5, k is 0.5 and the head sits 90*0.25 = 22.5 above the circle; at since =
        // -10 it is the full SEED_FALL.
        double fall = SEED_FALL * (1.0 - k) * (1.0 - k);
        Vec3 head = at.add(0.0, fall, 0.0);
        Vec3 side = new Vec3(0.0, 1.0, 0.0).cross(head.subtract(c.eye));
        GateDraw.sprite(c, head, 3.0, 0.9 * k, 0xFFFFFF, GateAtlas.STAR, since);
        // Looking straight down the fall line leaves no width for the trail, so only the star is
        // drawn.
        if (side.lengthSqr() < 1.0e-8) return;
        side = side.normalize().scale(1.32);
        // The trail is longest at the start, 36 blocks, and shortens to 6 as the seed arrives.
        Vec3 tail = head.add(0.0, 6.0 + 30.0 * (1.0 - k), 0.0);
        GateDraw.gradient(c, head.subtract(side), head, tail, tail.subtract(side), 0xEAFBFF, 0, 0.7 * k, 0, 0);
        GateDraw.gradient(c, head, head.add(side), tail.add(side), tail, 0xEAFBFF, 0.7 * k, 0, 0, 0);
    }

    /**
     * The circle at the player's feet: rune rings and a growing seal, a glow and rising stars.
     * {@code e < 0} means still casting.
     */
    static void aura(GateDraw.Ctx c, Vec3 feet, double age, double e) {
        // Fades in over 32 ticks from AURA_FROM and, once ending, out over 32 ticks starting 100
        // ticks after the end begins.
        double f = GateDraw.clamp01((age - AURA_FROM) / 32.0);
        if (e >= 0.0) f = Math.min(f, 1.0 - GateDraw.clamp01((e - 100.0) / 32.0));
        if (f <= 0.0) return;

        // Drawn close to the player, so use a tighter near range and restore it afterwards.
        double nMin = c.nearMin, nMax = c.nearMax;
        c.nearMin = 0.4;
        c.nearMax = 1.8;
        try {
            // Two layers, body and glow, share one disc just above the feet.
            Vec3 o = feet.add(0.0, 0.09, 0.0);
            double rim = GateMinor.rim(f), seal = GateMinor.seal(f), outer = GateMinor.drop(f, 2);
            double spin = auraSpin(age), grown = auraGrown(age);
            // Layer 0 is the body pass and layer 1 the glow pass; each draws the same rings in its
            // own colour and strength.
            for (int layer = 0; layer < 2; layer++) {
                if (layer == 0 ? !c.body() : !c.glow()) continue;
                int color = layer == 0 ? 0xD8F4FF : 0x7FE8FF;
                double a = layer == 0 ? 0.90 : 0.45;
                // The rune ring loops its art three times over 48 segments and writes in with the
                // rim ramp.
                ring(c, o, 2.90, 3.70, spin * 0.7, GateAtlas.RUNES, 3, 48, a, color, rim);
                if (seal > 0.0) seal(c, o, 2.7 * (0.5 + 0.5 * grown), spin, color, a * seal);
                // The outer rim ring appears with drop tier 2, late in the aura's fade-in, fully
                // drawn but faded in by alpha.
                if (outer > 0.0) ring(c, o, 4.00, 4.25, spin * 0.45, GateAtlas.RIM, 1, 48, a * outer, color, 1.0);
            }
            if (!c.glow()) return;
            disc(c, o, 5.2, 0.45 * f, 0x7FE8FF);
            GateDraw.halo(c, o.add(0.0, 0.6, 0.0), 6.5, 0.25 * f, 0x7FE8FF);
            // Star marks at both ends of the rim while it is being written.
            if (rim > 0.0 && rim < 1.0) {
                for (int side = -1; side <= 1; side += 2) {
                    // The stars ride the rune ring's fronts at radius 3.3, inside its 2.90 to 3.70
                    // band.
                    GateDraw.sprite(c, pt(o, 3.3, spin * 0.7 + side * rim * Math.PI), 0.5, 0.95, 0xFFFFFF, GateAtlas.STAR, age * 0.3);
                }
            }

            // Stars rise inside the circle.
            for (int i = 0; i < 18; i++) {
                // Each star has its own phase and speed; the modulo wraps its rise back to the
                // floor of the circle.
                double life = (hash(i + 40) + age * (0.008 + 0.006 * hash(i + 80))) % 1.0;
                double ang = hash(i + 120) * TAU + age * 0.01;
                double r = 1.0 + 3.0 * hash(i + 160);
                // Alpha follows sin(pi*life), which is zero at both ends of the rise, so the wrap
                // from top back to bottom does not pop.
                GateDraw.sprite(c, o.add(Math.cos(ang) * r, 3.4 * life, Math.sin(ang) * r),
                        0.07 + 0.07 * hash(i + 200), 0.9 * f * Math.sin(Math.PI * life),
                        i % 3 == 0 ? 0xFFFFFF : 0x7FE8FF, GateAtlas.STAR, age * 0.05 + i);
            }
        } finally {
            c.nearMin = nMin;
            c.nearMax = nMax;
        }
    }

    /** The seal's turn over its first act — fast where it matters, easing to nothing. */
    static double auraSpin(double age) {
        // At age AURA_FROM the seal starts 4.5 radians behind and the cubic closes that gap
        // quickly, leaving only the slow age*0.01 turn once the glide ends.
        double k = 1.0 - auraK(age); k = k * k * k;
        return age * 0.01 - 4.5 * k;
    }

    /** Growth front-loaded the same way: most of the radius arrives early. */
    static double auraGrown(double age) {
        double k = 1.0 - auraK(age);
        // Halfway through the glide k is 0.5 and growth is already 1 - 0.125 = 0.875.
        return 1.0 - k * k * k;
    }

    /** Linear progress of the aura's glide, 0..1. */
    private static double auraK(double age) {
        // Reaches 1 AURA_GLIDE ticks after AURA_FROM and holds there.
        return GateDraw.clamp01((age - AURA_FROM) / AURA_GLIDE);
    }

    /**
     * 1 when the circle at {@code at} is clear of the gate as seen from the eye, falling toward 0
     * when it lies behind the gate's mouth. Works in angles: the angle between the two view
     * directions against the gate's angular radius, widened by the circle's own angular size.
     * Circles at or beyond the gate's distance, or too close to the eye, count as clear.
     */
    static double gateClear(Vec3 eye, Vec3 at, Vec3 gate, double r) {
        Vec3 vg = gate.subtract(eye), vc = at.subtract(eye);
        double dg = vg.length(), dc = vc.length();
        // Circles within one block of the eye, a gate within one block, or circles no nearer than
        // the gate all count as fully clear.
        if (dg < 1.0 || dc < 1.0 || dc >= dg) return 1.0;
        // Clamp for acos against rounding.
        double theta = Math.acos(Math.max(-1.0, Math.min(1.0, vg.dot(vc) / (dg * dc))));
        // rho is the angle taken by 88 blocks at the gate's distance; sigma is the circle's own
        // angular radius for its size r.
        double rho = Math.atan2(88.0, dg), sigma = Math.atan2(r, dc);
        // The ramp's width is at least 0.03 radians so a tiny or distant circle still fades over a
        // finite angle instead of snapping.
        return GateDraw.smooth((theta - rho) / Math.max(0.03, sigma + 0.5 * rho));
    }

    /** Linear blend between two RGB colours. */
    private static int mix(int a, int b, double t) {
        t = GateDraw.clamp01(t);
        // Each channel is blended separately and truncated: 0x00 mixed with 0xFF at t = 0.5 gives
        // 127.
        int r = (int) (((a >> 16) & 0xFF) * (1.0 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1.0 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1.0 - t) + (b & 0xFF) * t);
        return r << 16 | g << 8 | bl;
    }

    /** A soft colored disc: the glow art laid flat. */
    private static void disc(GateDraw.Ctx c, Vec3 at, double radius, double alpha, int color) {
        // The quad lies in the horizontal plane, a square of side 2*radius with the whole glow
        // texture stretched over it.
        GateDraw.tex(c,
                at.add(-radius, 0.0, -radius), at.add(radius, 0.0, -radius),
                at.add(radius, 0.0, radius), at.add(-radius, 0.0, radius),
                GateAtlas.GLOW, 0.0, 1.0, 0.0, 1.0, color, alpha, alpha, alpha, alpha);
    }

    /**
     * A horizontal ring as {@code segs} ribbon quads, the art looped {@code repeats} times around
     * it. {@code sweep} in [0,1] draws only that much of the circle, from both ends in, so the
     * ring builds as it forms.
     */
    private static void ring(GateDraw.Ctx c, Vec3 o, double r0, double r1, double spin,
                             GateAtlas.Region region, int repeats, int segs, double alpha, int color, double sweep) {
        // Segments per art loop; with 48 segments and 3 repeats the texture's u runs over 16
        // segments and then starts again.
        int per = segs / repeats;
        double step = TAU / segs;
        // With sweep 0.5 and 20 segments, reach is 5, so segments 0 to 4 and 15 to 19 draw fully
        // and the middle ten are skipped.
        double reach = sweep * segs / 2.0;   // how far each front has crept around
        for (int s = 0; s < segs; s++) {
            // Distance from the nearer end, in segments: both ends write toward the middle.
            double k = alpha * GateDraw.clamp01(reach - Math.min(s, segs - 1 - s));
            if (k <= 0.0) continue;
            double a0 = spin + s * step, a1 = a0 + step;
            double u0 = (double) (s % per) / per, u1 = (double) (s % per + 1) / per;
            GateDraw.tex(c,
                    pt(o, r0, a0), pt(o, r0, a1), pt(o, r1, a1), pt(o, r1, a0),
                    region, u0, u1, 0.0, 1.0, color, k, k, k, k);
        }
    }

    private static Vec3 pt(Vec3 o, double r, double a) {
        return o.add(Math.cos(a) * r, 0.0, Math.sin(a) * r);
    }

    /**
     * The seal texture lying flat and turned by {@code spin}. {@code radius} is where the art's
     * circle lands; the quad is scaled up to the texture's full frame.
     */
    private static void seal(GateDraw.Ctx c, Vec3 o, double radius, double spin, int color, double alpha) {
        // Scales the quad so the art's circle, which fills 122 of the texture's 128 units, lands
        // at radius: a radius of 2.44 gives h = 2.56.
        double h = radius * 128.0 / 122.0;
        double cs = Math.cos(spin), sn = Math.sin(spin);
        GateDraw.tex(c,
                rot(o, h, -1, -1, cs, sn), rot(o, h, 1, -1, cs, sn),
                rot(o, h, 1, 1, cs, sn), rot(o, h, -1, 1, cs, sn),
                GateAtlas.SEAL, 0.0, 1.0, 0.0, 1.0, color, alpha, alpha, alpha, alpha);
    }

    private static Vec3 rot(Vec3 o, double h, double x, double z, double cs, double sn) {
        // Rotates the corner (x, z) by spin in the horizontal plane and scales it by h around o.
        return o.add(h * (x * cs - z * sn), 0.0, h * (x * sn + z * cs));
    }

    // ===== The seals on the ground =====

    /**
     * A standing seal at a ground anchor, facing {@code toward}, with its rim strip, a glow and a
     * rising shaft. Gold anchors are bigger and use the filigree strip. Each anchor appears a
     * little after the previous one and fades out in the same order.
     */
    static void ground(GateDraw.Ctx c, Vec3 at, Vec3 toward, int index, double age, boolean gold,
                       Vec3 gate, double wave, double e) {
        // Anchor i starts 2.2*i ticks after DISCS_FROM and eases in over 16 ticks.
        double t = GateDraw.smooth((age - DISCS_FROM - 2.2 * index) / 16.0);
        // Once ending, anchor i fades 20 + 3*i ticks after the end begins, over 20 ticks, so they
        // leave in the order they came.
        if (e >= 0.0) t *= 1.0 - GateDraw.smooth((e - 20.0 - 3.0 * index) / 20.0);
        if (t <= 0.0) return;
        double flare = flare(gate, at, wave);
        // The seal grows from 60% of its size to full as t rises, and a passing wave adds up to
        // 10%.
        double radius = (gold ? 2.4 : 1.5) * (1.0 + 0.10 * flare) * (0.6 + 0.4 * t);
        double alpha = t * (1.0 + 0.3 * flare);
        int color = gold ? GOLD : GREEN;

        // The seal's plane is vertical and faces horizontally toward the target.
        Vec3 n = new Vec3(toward.x - at.x, 0.0, toward.z - at.z);
        // side is the horizontal unit vector perpendicular to the facing; when toward is directly
        // above or at the anchor, it falls back to the x axis.
        Vec3 side = n.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : new Vec3(-n.z, 0.0, n.x).normalize();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // Gold seals turn one way and green ones the other, faster; adding the index staggers
        // their starting angles.
        double spin = age * (gold ? 0.015 : -0.02) + index;

        if (c.body()) {
            // The seal grows in with the anchor, drawn as a 4x4 grid of tiles.
            double sealR = radius * 0.80;
            // Same texture-frame scaling as the flat seal, applied to 80% of the anchor radius.
            double h = sealR * 128.0 / 122.0;
            double cs = Math.cos(spin), sn = Math.sin(spin);
            int g = 4;
            // Each tile takes its matching quarter-by-quarter slice of the texture, so the 4x4
            // grid reassembles the whole seal in the standing plane.
            for (int gx = 0; gx < g; gx++) for (int gy = 0; gy < g; gy++) {
                double x0 = -1.0 + 2.0 * gx / g, x1 = -1.0 + 2.0 * (gx + 1) / g;
                double y0 = -1.0 + 2.0 * gy / g, y1 = -1.0 + 2.0 * (gy + 1) / g;
                // Skip tiles whose centre lies outside the rounded square.
                if (Math.hypot(Math.max(Math.abs((x0 + x1) / 2.0) - 0.25, 0.0), Math.max(Math.abs((y0 + y1) / 2.0) - 0.25, 0.0)) > 1.0) continue;
                GateDraw.tex(c,
                        v(at, side, up, h, x0, y0, cs, sn), v(at, side, up, h, x1, y0, cs, sn),
                        v(at, side, up, h, x1, y1, cs, sn), v(at, side, up, h, x0, y1, cs, sn),
                        GateAtlas.SEAL, (x0 + 1) / 2, (x1 + 1) / 2, (y0 + 1) / 2, (y1 + 1) / 2,
                        color, 0.85 * alpha, 0.85 * alpha, 0.85 * alpha, 0.85 * alpha);
            }
            GateAtlas.Region strip = gold ? GateAtlas.FILIGREE : GateAtlas.RIM;
            int segs = 24, repeats = gold ? 3 : 2;   // ring segments, and how often the strip art repeats
            int per = segs / repeats;
            for (int s = 0; s < segs; s++) {
                // The strip turns at half the seal's rate and in the opposite direction.
                double a0 = spin * -0.5 + s * TAU / segs, a1 = a0 + TAU / segs;
                double u0 = (double) (s % per) / per, u1 = (double) (s % per + 1) / per;
                GateDraw.tex(c,
                        v(at, side, up, radius * 0.82, Math.cos(a0), Math.sin(a0), 1, 0), v(at, side, up, radius * 0.82, Math.cos(a1), Math.sin(a1), 1, 0),
                        v(at, side, up, radius, Math.cos(a1), Math.sin(a1), 1, 0), v(at, side, up, radius, Math.cos(a0), Math.sin(a0), 1, 0),
                        strip, u0, u1, 0.0, 1.0, color, 0.90 * alpha, 0.90 * alpha, 0.90 * alpha, 0.90 * alpha);
            }
        }

        if (c.glow()) {
            GateDraw.sprite(c, at, radius * 1.25, 0.50 * alpha, color);
            GateDraw.halo(c, at, radius * 2.6, 0.20 * alpha, color);
            // The shaft rises 20 blocks from just above the anchor and widens from 0.6 to 0.9 of
            // the radius.
            GateDraw.shaft(c, at.add(0.0, radius * 0.4, 0.0), at.add(0.0, radius * 0.4 + 20.0, 0.0),
                    radius * 0.6, radius * 0.9, color, 0.16 * alpha, 0.0, age * 0.012 + index);
        }
    }

    /** A point in the seal's plane: {@code o + side*h*(x*cs - y*sn) + up*h*(x*sn + y*cs)}. */
    private static Vec3 v(Vec3 o, Vec3 side, Vec3 up, double h, double x, double y, double cs, double sn) {
        // The same rotation as rot, but in the vertical plane spanned by side and up instead of
        // the horizontal plane.
        return o.add(side.scale(h * (x * cs - y * sn))).add(up.scale(h * (x * sn + y * cs)));
    }

    // ===== The wave =====

    /**
     * The expanding ring around the gate, drawn in two planes: a horizontal one and a vertical one
     * across the gate's facing. Each is a ribbon whose brightness climbs from a faint trail to the
     * leading edge and then drops off, fading as the radius grows. Nothing is drawn past
     * {@link #WAVE_REACH}.
     *
     * @param radius the wave's current radius in blocks
     */
    static void wave(GateDraw.Ctx c, Vec3 gate, float yaw, double radius) {
        // A zero or negative radius means no wave is out; glow-less passes draw nothing because
        // the wave is glow art only.
        if (radius <= 0.0 || radius > WAVE_REACH || !c.glow()) return;
        // Brightness falls linearly with radius: at 270 blocks fall is 0.7, giving a front alpha
        // of 0.63 and a trail of 0.21.
        double fall = 1.0 - 0.6 * radius / WAVE_REACH;
        // Axes from the gate's yaw.
        double rad = Math.toRadians((double) yaw);
        // At yaw 0, right is +x and fwd is +z; both turn with the gate's yaw.
        Vec3 right = new Vec3(Math.cos(rad), 0.0, Math.sin(rad));
        Vec3 fwd = new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        int n = 40;
        double front = 0.90 * fall, trail = 0.30 * fall;

        for (int plane = 0; plane < 2; plane++) {
            for (int i = 0; i < n; i++) {
                double a0 = i * TAU / n, a1 = (i + 1) * TAU / n;
                Vec3 d0 = dir(plane, right, fwd, up, a0);
                Vec3 d1 = dir(plane, right, fwd, up, a1);
                double sc = 4.0;
                // Band radii and alphas: dark inner edge, faint trail, bright front, dark outer edge.
                double[] r = {radius - 8.0 * sc, radius - 1.8 * sc, radius, radius + 1.5 * sc};
                double[] al = {0.0, trail, front, 0.0};
                // Three quads per segment join the four radii, each interpolating alpha between
                // its inner and outer edges.
                for (int k = 0; k < 3; k++) {
                    GateDraw.gradient(c,
                            gate.add(d0.scale(r[k])), gate.add(d1.scale(r[k])),
                            gate.add(d1.scale(r[k + 1])), gate.add(d0.scale(r[k + 1])),
                            0xC8F8FF, al[k], al[k], al[k + 1], al[k + 1]);
                }
            }
        }
    }

    /** Direction at angle {@code a}: in the horizontal plane for plane 0, in the right/up plane otherwise. */
    private static Vec3 dir(int plane, Vec3 right, Vec3 fwd, Vec3 up, double a) {
        // Plane 1 stands vertically across the gate's facing, so the second ring sweeps over and
        // under the gate.
        return plane == 0 ? right.scale(Math.cos(a)).add(fwd.scale(Math.sin(a))) : right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
    }
}
