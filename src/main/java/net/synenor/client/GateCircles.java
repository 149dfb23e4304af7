/*
 * Draws a gate's magic circle over time: a spinning flat seal and four tilted rune bands centred
 * above the gate, led by an ignition streak and joined by glow effects. Every drawer is driven by
 * an age in ticks and a recede clock. Per-layer timing helpers (form, scale, appear, tilt, spinUp,
 * written) turn these into progress values, with layer 0 for the seal and layers 1 to 4 for the
 * entries of TIERS. great is the entry point: it runs ignite, then the seal and each tier from
 * inner to outer, then the arrival flash, fan, shafts and underlay, each split between the
 * context's body and glow passes. Tilted tiers go through Plane and horizontal discs through pt,
 * and circle units are multiplied by S to reach world units.
 */
package net.synenor.client;

import net.synenor.skill.SilentGateSequence;
import net.minecraft.world.phys.Vec3;

/**
 * The gate's magic circle: a flat seal and four rune tiers that form outward
 * after an ignition spark, then unwrite from the outside in. Every draw is
 * gated on {@link GateDraw.Ctx#body()} or {@link GateDraw.Ctx#glow()}.
 */
final class GateCircles {
    private static final double TAU = Math.PI * 2;
    /** World scale applied to circle units. */
    private static final double S = 4.0;
    /** Segments around each tier. */
    static final int SEGMENTS = 96;

    /** Base tint of the seal, most tiers and the underlay. */
    static final int WHITE_BLUE = 0xD8F4FF;
    /** Additive halo tint. */
    static final int GLOW_BLUE = 0x7FE8FF;
    /** Tint of the third tier. */
    static final int TEAL = 0x9FF0F0;
    /** Flash and ignition tint. */
    static final int HOT = 0xEAFBFF;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private GateCircles() {}

    /**
     * One inscription band.
     *
     * @param region  atlas region of the band (inner half when {@code second} is set)
     * @param second  outer-half region, or {@code null} for a single region
     * @param r0      inner radius in circle units
     * @param r1      outer radius in circle units
     * @param lift    height above the circle centre in circle units
     * @param repeats texture repeats around the loop
     * @param start   tick this tier begins to form; {@code grow} its length
     * @param speed   spin in degrees per tick, sign = direction
     * @param color   body tint of this tier
     */
    private record Tier(GateAtlas.Region region, GateAtlas.Region second, double r0, double r1, double lift,
                        int repeats, int start, int grow, double speed, int color) {
    }

    /** The four rune tiers, inner to outer; directions alternate. */
    private static final Tier[] TIERS = {
            new Tier(GateAtlas.RUNES, null, 12, 16, 0.8, 3, 76, 38, -0.20, WHITE_BLUE),
            new Tier(GateAtlas.SWIRL, null, 20, 30, 1.8, 1, 84, 38, 0.12, WHITE_BLUE),
            new Tier(GateAtlas.RUNES, null, 34, 42, 2.6, 4, 94, 38, -0.25, TEAL),
            new Tier(GateAtlas.DASH, GateAtlas.RIM, 50, 56, 3.2, 12, 104, 38, 0.40, WHITE_BLUE)
    };
    /** The seal fades in just ahead of the rings. */
    static final int SEAL_START = 70;
    /**
     * The seal forms over 34 ticks, from tick 70 to tick 104, which is when the outermost tier
     * starts.
     */
    static final int SEAL_GROW = 34;
    /** Starting tilt in degrees per tier; it eases to flat as the tier forms. */
    private static final double[] TILT = {58, -50, 44, -38};
    /** Seal half-width in circle units. */
    static final double SEAL_RADIUS = 36;
    /**
     * Seal spin in degrees per tick; positive, so the seal turns opposite to tiers 1 and 3.
     */
    static final double SEAL_SPEED = 0.35;
    /** The seal plus every tier. */
    static final int TIER_COUNT = TIERS.length + 1;
    /**
     * Number of arcs inked at once on each tier; tier() splits the 96 segments into arcs of 96 / 3
     * = 32.
     */
    private static final int WRITERS = 3;
    /** Ticks the ignition spark starts before the seal; {@code IGNITE_FADE} is its fade-out length. */
    static final int IGNITE_LEAD = 9;
    /**
     * The spark is active for IGNITE_LEAD + IGNITE_FADE = 35 ticks, from age 61 to age 96.
     */
    static final int IGNITE_FADE = 26;

    // --- choreography ---

    /** Degrees/tick for layer {@code i} (0 = seal); signed, sign = direction. */
    static double speed(int i) {
        // Layer 0 reads the seal constant and layer i reads TIERS[i - 1], so only indices 0 to 4
        // are valid.
        return i == 0 ? SEAL_SPEED : TIERS[i - 1].speed();
    }

    /** Spin angle in radians at the given age. */
    static double angle(int i, double age) {
        // For example, the outer tier at 0.40 degrees per tick has turned 40 degrees by age 100.
        return Math.toRadians(speed(i) * age);
    }

    private static int start(int i) {
        // Same layer-to-index mapping as speed.
        return i == 0 ? SEAL_START : TIERS[i - 1].start();
    }

    private static int grow(int i) {
        return i == 0 ? SEAL_GROW : TIERS[i - 1].grow();
    }

    /** Raw construction progress, 0 until the layer's start tick, 1 once grown. */
    static double form(int i, double age) {
        // For example, tier 1 (start 76, grow 38) at age 95 gives (95 - 76) / 38 = 0.5.
        return GateDraw.clamp01((age - start(i)) / grow(i));
    }

    /**
     * Size factor: 0 before the layer starts, then grows from a floor (0.35
     * for the seal, 0.86 for tiers) to full size, and shrinks to zero as the
     * layer is unwritten, outermost first.
     *
     * @param recede negative while the gate forms, otherwise the closing clock in ticks
     */
    static double scale(int i, double age, double recede) {
        // For a tier at f = 0.5: c = 0.5, so grown = 0.86 + 0.14 * (1 - 0.125) = 0.9825. For the
        // seal at f = 0.5 the same formula gives 0.35 + 0.65 * 0.875 ≈ 0.919.
        double f = form(i, age);
        double c = 1 - f;
        double fade = i == 0 ? 0.35 : 0.86;
        // Returning 0 before the start tick lets seal() and tier() skip layers that have not
        // begun.
        if (f <= 0) {
            return 0;
        }
        double grown = fade + (1 - fade) * (1 - c * c * c);
        // The unwrite span is TIER_COUNT - 1 - i, so the outer tier (i = 4) has span 0 and
        // unwrites first, while the seal (span 4) waits 24 more ticks. Taking the minimum lets
        // unwriting shrink a layer even if it never finished growing.
        return Math.min(grown, 1 - unwrite(recede, TIER_COUNT - 1 - i));
    }

    /** Fade-in over the first fifth of forming. */
    static double appear(int i, double age) {
        // The ratio reaches 1 at one fifth of forming; for tier 1 that is 7.6 ticks after tick 76.
        return GateDraw.smooth(form(i, age) / 0.20);
    }

    /** Tilt in radians, easing to zero as the tier forms. */
    static double tilt(int i, double age) {
        double c = 1 - form(i, age);
        // Only valid for tiers (i from 1 to 4), since TILT is indexed by i - 1. For example, tier
        // 1 starts at 58 degrees and is down to 58 * 0.25 = 14.5 degrees at form 0.5.
        return Math.toRadians(TILT[i - 1]) * c * c;
    }

    /** Axis the tilt leans about, swinging into place as the tier forms. */
    static double tiltAxis(int i, double age) {
        double c = 1 - form(i, age);
        // Each tier settles on a base axis of i * 1.9 radians. While forming it is swung up to 5.5
        // radians further in the direction of its tilt's sign, decaying with c squared.
        return i * 1.9 + Math.signum(TILT[i - 1]) * 5.5 * c * c;
    }

    /** Angular offset against the spin direction that decays as the layer forms, so it whirls into place. */
    static double spinUp(int i, double age) {
        double c = 1 - form(i, age);
        // At form 0 the offset is 2.6 radians opposite the spin (for the seal, -2.6), and it
        // decays with c cubed to zero.
        return -Math.signum(speed(i)) * 2.6 * c * c * c;
    }

    /** Writing progress, 0→1, complete at 55% of forming. */
    static double written(int i, double age) {
        // The ratio reaches 1 when form is 0.55, so the ink finishes well before the tier stops
        // growing.
        return GateDraw.smooth(form(i, age) / 0.55);
    }

    /** Circle centre: above the gate, at the altitude for the anchor's height. */
    static Vec3 center(Vec3 anchor, Vec3 gate) {
        // Keeps the gate's horizontal position and sets the height to the anchor's y plus the
        // offset from SilentGateSequence.circleAltitude.
        return new Vec3(gate.x, anchor.y + SilentGateSequence.circleAltitude(anchor.y), gate.z);
    }

    // --- the great diagram ---

    /**
     * @param recede negative while the gate forms, otherwise the closing clock in ticks
     */
    static void great(GateDraw.Ctx c, Vec3 anchor, Vec3 gate, double age, double recede) {
        // Called before the SEAL_START check because the spark begins IGNITE_LEAD ticks before the
        // seal. It launches 2.4 units above the anchor.
        ignite(c, anchor.add(0, 2.4, 0), center(anchor, gate), age);
        if (age < SEAL_START) return;
        // vanish stays 0 while forming; once closing, it ramps over recede 100 to 160. That dims
        // the fan, shafts and underlay well before the layers start unwriting at recede 178.
        double vanish = recede < 0 ? 0 : GateDraw.smooth((recede - 100) / 60.0);
        Vec3 c0 = center(anchor, gate);
        // A ±10% pulse with a period of 2π / 0.09, about 70 ticks.
        double breath = 1 + 0.10 * Math.sin(age * 0.09);
        double retreat = 1 - vanish;

        // Seal first, tiers outward over it.
        seal(c, c0, age, breath * appear(0, age), scale(0, age, recede));
        // TIERS index i is layer i + 1. While forming, the ink follows written(); once closing,
        // bands are fully inked and disappear through scale instead.
        for (int i = 0; i < TIERS.length; i++) {
            tier(c, c0, TIERS[i], i, age, breath * appear(i + 1, age), scale(i + 1, age, recede),
                    recede < 0 ? written(i + 1, age) : 1);
        }
        // The fan and underlay follow the outer tier's fade-in, so they arrive with the last ring.
        double swell = appear(TIER_COUNT - 1, age);
        if (c.glow()) {
            // Arrival flash: white-hot, 14 ticks.
            double f = (age - SEAL_START) / 14.0;
            if (f < 1) {
                GateDraw.sprite(c, c0, (6 + 22 * f) * S, 0.8 * Math.sin(Math.PI * f), HOT);
            }
            // The fan hangs 24 units above the centre, and its radius follows the outer tier's
            // scale, so it shrinks as that tier unwrites.
            fan(c, c0.add(0, 24, 0), 280 * scale(TIER_COUNT - 1, age, recede), GLOW_BLUE,
                    0.22 * swell * breath * retreat);
            shafts(c, c0, age, Math.min(retreat, scale(TIER_COUNT - 1, age, recede)));
        }
        if (c.body()) {
            // The underlay is drawn only in the body pass, sized by the outer tier's scale.
            underlay(c, c0, 232 * scale(TIER_COUNT - 1, age, recede), swell * retreat);
        }
    }

    /** A circle plane around a centre, tilted by {@code tilt} about the given axis angle. */
    private record Plane(Vec3 o, double axis, Vec3 u, Vec3 w) {
        /**
         * u is the horizontal unit vector at the axis angle. Tilting swings w about u, and w stays
         * a unit vector at right angles to u.
         */
        static Plane of(Vec3 o, double tilt, double axis) {
            double ca = Math.cos(axis);
            double sa = Math.sin(axis);
            Vec3 u = new Vec3(ca, 0, sa);
            // w = the in-plane perpendicular to u, lifted toward +Y by the tilt.
            Vec3 w = new Vec3(-sa * Math.cos(tilt), Math.sin(tilt), ca * Math.cos(tilt));
            return new Plane(o, axis, u, w);
        }

        /** Point at radius {@code r} and angle {@code a} on the plane. */
        Vec3 pt(double r, double a) {
            // Angles are measured from the axis, so at tilt 0 this gives exactly the same point as
            // the horizontal pt(o, r, a).
            return o.add(u.scale(r * Math.cos(a - axis))).add(w.scale(r * Math.sin(a - axis)));
        }
    }

    /** Point on a horizontal circle around {@code o}. */
    private static Vec3 pt(Vec3 o, double r, double a) {
        // Lies in the XZ plane at o's height; angle 0 points along +X.
        return o.add(Math.cos(a) * r, 0, Math.sin(a) * r);
    }

    /** A textured band segment between two radii and two angles. */
    private static void band(GateDraw.Ctx c, Plane o, double r0, double r1, double a0, double a1,
                             GateAtlas.Region region, double u0, double u1, double v0, double v1,
                             int color, double topAlpha, double botAlpha) {
        // Vertices run inner-a0, inner-a1, outer-a1, outer-a0. Every caller here passes equal top
        // and bottom alphas, so each segment has a uniform alpha.
        GateDraw.tex(c, o.pt(r0, a0), o.pt(r0, a1), o.pt(r1, a1), o.pt(r1, a0), region,
                u0, u1, v0, v1, color, topAlpha, botAlpha, botAlpha, topAlpha);
    }

    /** A dim radial falloff disc under the diagram. */
    private static void underlay(GateDraw.Ctx c, Vec3 center, double radius, double open) {
        if (open <= 0) return;
        // Sits 1.2 world units below the circle centre, under the seal.
        Vec3 o = center.add(0, -1.2, 0);
        // 48 sectors by 3 rings gives 144 quads. With open = 1, ring 0 fades from 0.18 to 0.12,
        // ring 1 from 0.12 to 0.06, and ring 2 from 0.06 to 0.
        int rim = 48;
        int rings = 3;
        for (int r = 0; r < rim; r++) {
            double a0 = TAU * r / rim;
            double a1 = TAU * (r + 1) / rim;
            for (int i = 0; i < rings; i++) {
                double r0 = radius * i / rings;
                double r1 = radius * (i + 1) / rings;
                // Peak 0.18 at the centre, fading to zero at the rim.
                double b0 = 0.18 * (1 - (double) i / rings) * open;
                double b1 = 0.18 * (1 - (i + 1D) / rings) * open;
                GateDraw.gradient(c, pt(o, r0, a0), pt(o, r0, a1), pt(o, r1, a1), pt(o, r1, a0),
                        WHITE_BLUE, b0, b0, b1, b1);
            }
        }
    }

    /**
     * Light shafts hanging down from the circle, with falling motes.
     *
     * @param scale shrinks the shafts' radius and alpha along with the diagram
     */
    private static void shafts(GateDraw.Ctx c, Vec3 c0, double age, double scale) {
        // Shafts appear from age 158, ramping in over 30 ticks.
        double reveal = GateDraw.smooth((age - 158) / 30.0);
        if (reveal <= 0) return;
        for (int i = 0; i < 9; i++) {
            // At scale 1 the nine shafts hang at radii from 8 * S = 32 to 56 * S = 224 world
            // units.
            double rad = (8 + i * 6) * S * scale;
            // Starting angles step 2.4 radians apart; even shafts drift one way and odd shafts the
            // other.
            double ang = i * 2.4 + age * 0.004 * (i % 2 == 0 ? 1 : -1);
            // (i * 5) % 3 cycles 0, 2, 1, giving base alphas of 0.16, 0.24 and 0.20, with a ±15%
            // flicker on top.
            double alpha = (0.16 + 0.08 * ((i * 5) % 3) / 2.0) * reveal * (1 + 0.15 * Math.sin(age * 0.05 + i));
            // Alpha also tracks the diagram's size, so the shafts fade as it unwrites.
            alpha *= Math.min(1, scale);
            Vec3 a = pt(c0, rad, ang);
            // The shafts hang (70 + 12 * (i % 4)) * S downward, from 280 to 424 world units.
            Vec3 b = a.add(0, -(70 + 12 * (i % 4)) * S, 0);
            // A narrow core beam and a wide translucent one around it.
            GateDraw.shaft(c, a, b, (3 + i % 3) * S, (5.5 + 2 * (i % 3)) * S, GLOW_BLUE, alpha, 0, age * 0.011 + i * 1.9);
            GateDraw.shaft(c, a, b, (7 + 2 * (i % 3)) * S, (13 + 4 * (i % 3)) * S, GLOW_BLUE, 0.45 * alpha, 0, age * 0.007 + i);
            // Motes fall through the shaft, staggered in time and space.
            for (int m = 0; m < 13; m++) {
                // The per-shaft and per-mote offset staggers the phases, and the three fall rates
                // are set by m % 3.
                double life = (i * 7 + m) * 0.381966 + age * (0.004 + 0.002 * (m % 3));
                // Wraps life into [0, 1) for the non-negative ages used here, so each mote loops.
                life %= 1;
                double orbit = (3 + i % 3) * S * (0.3 + 0.5 * life);
                // A mote falls 60 * S = 240 units per cycle while its orbit widens from 0.3 to 0.8
                // of the core width.
                Vec3 p = a.add(Math.cos(m * 2.4 + i) * orbit, -life * 60 * S, Math.sin(m * 2.4 + i) * orbit);
                // Alpha follows sin(π * life), which is zero at both ends of a cycle, so the wrap
                // from bottom to top cannot be seen.
                GateDraw.sprite(c, p, (0.5 + 0.4 * (m % 2)) * S,
                        2.2 * alpha * Math.sin(Math.PI * life), m % 3 == 0 ? 0xFFFFFF : GLOW_BLUE, GateAtlas.STAR, age * 0.02 + m);
            }
        }
    }

    /** A horizontal disc fading from {@code alpha} at the centre to clear at the rim. */
    private static void fan(GateDraw.Ctx c, Vec3 center, double radius, int color, double alpha) {
        // Nothing is drawn for a non-positive alpha or radius.
        if (alpha <= 0 || radius <= 0) return;
        // Each of the 32 wedges is a quad with two vertices at the centre, so the gradient runs
        // from alpha at the centre to 0 at the rim.
        for (int i = 0; i < 32; i++) {
            double a0 = TAU * i / 32;
            double a1 = TAU * (i + 1) / 32;
            GateDraw.gradient(c, center, center, pt(center, radius, a1), pt(center, radius, a0),
                    color, alpha, alpha, 0, 0);
        }
    }

    /** A white-hot bloom over the seal during the second half of the ending factor. */
    private static void flash(GateDraw.Ctx c, Vec3 center, double recede) {
        double f = GateDraw.clamp01((recede - 0.5) / 0.5);
        if (f <= 0 || !c.glow()) return;
        // Drawn at full strength regardless of the context's fade.
        double save = c.fade;
        c.fade = 1;
        fan(c, center, (6 + 26 * f) * S, HOT, 0.32 * Math.sin(Math.PI * f) * 0.8);
        fan(c, center, (14 + 40 * f) * S, GLOW_BLUE, 0.16 * Math.sin(Math.PI * f));
        GateDraw.sprite(c, center, (10 + 30 * f) * S, 0.6 * Math.sin(Math.PI * f), HOT);
        c.fade = save;
    }

    /**
     * The ignition spark: a ribbon streaks from {@code origin} to the circle
     * centre ahead of the seal, trailing motes, with a ring flaring at its
     * origin, then fades out.
     */
    private static void ignite(GateDraw.Ctx c, Vec3 origin, Vec3 target, double age) {
        // a counts ticks since the spark launched (age - 61).
        double a = age - (SEAL_START - IGNITE_LEAD);
        // The spark is active only for 0 < a < 35, and only in the glow pass.
        if (a <= 0 || a >= IGNITE_LEAD + IGNITE_FADE) return;
        if (!c.glow()) return;
        // reach reaches 1 at a = 9, when the head arrives at the centre.
        double reach = GateDraw.smooth(a / IGNITE_LEAD);
        // fade stays at 1 in flight, then falls linearly over 26 ticks; for example, a = 22 gives
        // 0.5.
        double fade = a < IGNITE_LEAD ? 1 : 1 - (a - IGNITE_LEAD) / IGNITE_FADE;
        Vec3 head = origin.lerp(target, reach);

        // The ribbon's width runs perpendicular to both the flight and the view.
        Vec3 dir = target.subtract(origin);
        // Crossing the flight direction with the line of sight to the streak's midpoint makes the
        // ribbon face the eye.
        Vec3 side = dir.cross(origin.lerp(head, 0.5).subtract(c.eye));
        // The cross product vanishes when the streak points straight at the eye or has zero
        // length, and returning here avoids normalising a zero vector.
        if (side.lengthSqr() < 1e-8) return;
        side = side.normalize();
        // Thin at the origin, widening toward the head as it travels.
        Vec3 pinch = side.scale(0.3);
        // 4.0 * reach * S / 4.0 equals 4 * reach, so the half-width at the head grows from 0.3 to
        // 4.3.
        Vec3 girth = side.scale(0.3 + 4.0 * reach * S / 4.0);
        // This first face spans from the centre line out to the -side edge; the next call mirrors
        // it toward +side.
        Vec3 tip0 = head.subtract(girth);
        // Two faces, bright along the centre line and fading to the edges.
        GateDraw.gradient(c, origin.subtract(pinch), origin, head, tip0, HOT,
                0, 0.9 * fade, 0.9 * fade, 0);
        // The mirrored face is bright on the centre line (origin to head) and clear at the +side
        // edge.
        GateDraw.gradient(c, origin, origin.add(pinch), head.add(girth), head, HOT,
                0.9 * fade, 0, 0, 0.9 * fade);
        GateDraw.shaft(c, origin, head, 1.1, 1.1 + 9.0 * reach * S / 4.0, GLOW_BLUE, 0.6 * fade, 0.5 * fade, age * 0.20);

        // Motes spiralling along the streak.
        Vec3 along = head.subtract(origin);
        Vec3 out = side;
        // rib is at right angles to both the flight and side, so out and rib span the ring that
        // the motes circle in.
        Vec3 rib = along.normalize().cross(out);
        for (int p = 0; p < 90; p++) {
            // Each mote's life cycles along the streak from origin (0) to head (1).
            double life = (p * 0.6180339 + age * 0.03) % 1;
            // p % 3 sets three groups: group 0 keeps a fixed splay of 0.3, while the other two
            // flare wider toward the head.
            double splay = 0.3 + (1.2 + 5.0 * life) * (p % 3) / 2.0;
            double ang = p * 2.4 + age * 0.35 + life * 20;
            Vec3 at = origin.add(along.scale(life))
                    .add(out.scale(Math.cos(ang) * splay))
                    .add(rib.scale(Math.sin(ang) * splay));
            GateDraw.sprite(c, at, 0.12 + 0.60 * life * S / 4.0, 0.9 * fade * (1 - 0.5 * life),
                    p % 4 == 0 ? 0xFFFFFF : GLOW_BLUE, GateAtlas.STAR, age * 0.2 + p);
        }
        // An expanding ring at the launch point, and a star on the head while it travels.
        GateBeams.ring(c, origin.add(0, -2.2, 0), 1 + 1.2 * a, 1.4, 0.8 * fade, HOT, 40);
        // The head star is shown only during flight and is gone once the spark starts to fade.
        if (a < IGNITE_LEAD) GateDraw.sprite(c, head, 1 + 5.0 * reach * S / 4.0, 0.95, 0xFFFFFF, GateAtlas.STAR, age * 0.40);
    }

    // --- seal ---

    /** Unwrite progress of a layer, delayed six ticks per {@code layerSpan}; 0 while forming. */
    private static double unwrite(double recede, int layerSpan) {
        // Each span adds a six-tick delay. The outer tier (span 0) unwrites over recede 178 to
        // 204, and the seal (span 4) over 202 to 228.
        return recede < 0 ? 0 : GateDraw.smooth((recede - 178 - 6 * layerSpan) / 26.0);
    }

    /**
     * The flat seal, drawn as a 6×6 grid of textured cells; corner cells lying
     * outside the circle are skipped.
     */
    private static void seal(GateDraw.Ctx c, Vec3 center, double age, double breath, double scale) {
        if (scale <= 0) return;
        // Combines the steady spin with the decaying spin-up offset.
        double spin = angle(0, age) + spinUp(0, age);
        // Since the seal's scale is at least 0.35 once started, scale * 3 exceeds 1, so brightness
        // equals breath until unwriting takes scale below 1/3.
        double brightness = GateDraw.clamp01(scale * 3.0) * breath;
        // The grid covers the unit square [-1, 1] on both axes, in cells 2/6 wide.
        int n = 6;
        double r = SEAL_RADIUS * scale;
        for (int gx = 0; gx < n; gx++) {
            for (int gz = 0; gz < n; gz++) {
                double x0 = -1 + 2D * gx / n;
                double x1 = -1 + 2D * (gx + 1) / n;
                double z0 = -1 + 2D * gz / n;
                double z1 = -1 + 2D * (gz + 1) / n;
                // Skip cells lying wholly outside the unit circle.
                double mx = (x0 + x1) / 2;
                double mz = (z0 + z1) / 2;
                // A cell is dropped only when even its point closest to the centre lies beyond the
                // unit radius.
                if (Math.hypot(Math.max(Math.abs(mx) - 1D / n, 0), Math.max(Math.abs(mz) - 1D / n, 0)) > 1) continue;

                Vec3 p0 = seal(center, r, x0, z0, spin);
                Vec3 p1 = seal(center, r, x1, z0, spin);
                Vec3 p2 = seal(center, r, x1, z1, spin);
                Vec3 p3 = seal(center, r, x0, z1, spin);
                // The UVs map unit coordinates to 0..1, so the seal texture spans the whole square
                // and turns with it. The body pass uses alpha 0.9 and the glow pass 0.5.
                if (c.body()) GateDraw.tex(c, p0, p1, p2, p3, GateAtlas.SEAL,
                        (x0 + 1) / 2, (x1 + 1) / 2, (z0 + 1) / 2, (z1 + 1) / 2,
                        WHITE_BLUE, 0.9 * brightness, 0.9 * brightness, 0.9 * brightness, 0.9 * brightness);
                if (c.glow()) {
                    GateDraw.tex(c, p0, p1, p2, p3, GateAtlas.SEAL,
                            (x0 + 1) / 2, (x1 + 1) / 2, (z0 + 1) / 2, (z1 + 1) / 2,
                            GLOW_BLUE, 0.5 * brightness, 0.5 * brightness, 0.5 * brightness, 0.5 * brightness);
                }
            }
        }
    }

    /** Point of the seal grid at unit coordinates (x, z), rotated by {@code spin}. */
    private static Vec3 seal(Vec3 center, double r, double x, double z, double spin) {
        // Rotates (x, z) by spin in the horizontal plane and scales by r.
        double c = Math.cos(spin);
        double s = Math.sin(spin);
        return center.add(r * (x * c - z * s), 0, r * (x * s + z * c));
    }

    // --- the band ---

    private static void tier(GateDraw.Ctx c, Vec3 center, Tier tier, int layer, double age,
                             double breath, double scale, double lit) {
        if (scale <= 0) return;
        // Converts the TIERS index to the layer index that the timing helpers expect.
        int i = layer + 1;
        int arc = SEGMENTS / 3; // one arc per writer
        double brightness = GateDraw.clamp01(scale * 3.0) * breath;
        double spin = angle(i, age) + spinUp(i, age);
        double step = TAU / SEGMENTS;
        // Each arc is inked from both its ends toward its middle.
        double reach = lit * arc / 2.0;
        double r0 = tier.r0() * S * scale;
        double r1 = tier.r1() * S * scale;
        double rMid = (r0 + r1) / 2;
        // For example, tier 1 (radii 12 to 16) at full scale gives 4 * 0.8 + 4.8 = 8.
        double halo = ((tier.r1() - tier.r0()) * 0.8 + 4.8) * scale;
        // Ticks since the tier finished forming; negative while it is still forming.
        double locked = age - start(i) - grow(i);
        // The halo flares as the tier locks, then settles; the rim tier glows stronger.
        double haloGain = (layer == 3 ? 1.7 : 1.0) * (1 + (locked >= 0 ? 2.2 * Math.exp(-locked / 7.0) : 0));
        // The plane is lifted lift * S above the centre and uses the tier's current tilt and axis.
        Plane plane = Plane.of(center.add(0, tier.lift() * S, 0), tilt(i, age), tiltAxis(i, age));
        // Segments per texture repeat: for example 96 / 12 = 8 on the rim tier and 96 / 1 = 96 on
        // the swirl tier. All four repeat counts divide 96 evenly.
        int per = SEGMENTS / tier.repeats();
        // Two-region tiers split at 55% of the band width; for the rim tier (50 to 56) that is at
        // 53.3 circle units before scaling.
        double split = tier.second() == null ? r1 : r0 + (r1 - r0) * 0.55;

        // Stars are drawn only while the ink is partly written.
        if (c.glow() && lit > 0 && lit < 1) {
            // Stars on both writing fronts of every arc.
            for (int w = 0; w < WRITERS; w++) {
                for (int side = -1; side <= 1; side += 2) {
                    // Each arc boundary sits at w * TAU / 3, and the stars are placed lit / 2 of
                    // an arc to either side. Those are the writing fronts of the two arcs that
                    // meet at that boundary.
                    GateDraw.sprite(c, plane.pt(rMid, spin + (w + side * lit * 0.5) * TAU / WRITERS),
                            (2.5 + (tier.r1() - tier.r0()) * 0.5) * S * Math.max(0.3, scale), 0.95, 0xFFFFFF,
                            GateAtlas.STAR, age * 0.3);
                }
            }
        }

        for (int s = 0; s < SEGMENTS; s++) {
            // d is a segment's distance, in segments, from the nearer end of its arc; ink is reach
            // - d, clamped. For example, with reach 8 the segment at d = 7 is fully inked and d =
            // 8 is not, while a fractional reach gives a partly faded front.
            double written = brightness * GateDraw.clamp01(reach - Math.min(s % arc, arc - 1 - s % arc));
            if (written <= 0) continue;
            double a0 = s * step;
            double a1 = a0 + step;
            // u wraps every per segments, so the texture repeats tier.repeats() times around the
            // loop.
            double u0 = (double) (s % per) / per;
            double u1 = (double) (s % per + 1) / per;

            double ang0 = a0 + spin;
            double ang1 = a1 + spin;
            if (c.body()) {
                band(c, plane, r0, split, ang0, ang1, tier.region(), u0, u1,
                        0, 1, tier.color(), 0.9 * written, 0.9 * written);
                if (tier.second() != null) {
                    band(c, plane, split, r1, ang0, ang1, tier.second(), u0, u1,
                            0, 1, tier.color(), 0.9 * written, 0.9 * written);
                }
            }
            if (c.glow()) {
                // The glow copy of the ink is dimmer and is capped at 1.
                double softInk = Math.min(1, 0.72 * written);
                band(c, plane, r0, split, ang0, ang1, tier.region(), u0, u1,
                        0, 1, GLOW_BLUE, softInk, softInk);
                if (tier.second() != null) {
                    band(c, plane, split, r1, ang0, ang1, tier.second(), u0, u1,
                            0, 1, GLOW_BLUE, softInk, softInk);
                }

                // Soft halo on both sides of the band, brightest at its middle.
                double cap = Math.min(0.7, 0.26 * haloGain * written);
                // The inner halo ramps from clear at r0 - halo to cap at the band's midline, and
                // the second gradient mirrors it outward to r1 + halo.
                GateDraw.gradient(c, plane.pt(r0 - halo, ang0), plane.pt(r0 - halo, ang1),
                        plane.pt(rMid, ang1), plane.pt(rMid, ang0), GLOW_BLUE, 0, 0, cap, cap);
                GateDraw.gradient(c, plane.pt(rMid, ang0), plane.pt(rMid, ang1),
                        plane.pt(r1 + halo, ang1), plane.pt(r1 + halo, ang0), GLOW_BLUE, cap, cap, 0, 0);
            }
        }
    }

}
