/*
 * Draws the short-lived figures of a gate shot as flat quads, sprites and shafts through GateDraw.
 * shot() chooses the near-plane fade range and then calls draw(), which grows the beam tip toward
 * the hit point, layers the beam, and hands over to impact() once the tip arrives. The charge,
 * sparks, smoke and pool figures are separate entry points, each with its own elapsed-tick
 * argument and its own lifetime check. All per-shot variety comes from hash(seed, i), so a given
 * seed and tick always give the same picture, and each figure draws only in the passes the context
 * reports through body(), glow() and shade().
 */
package net.synenor.client;

import net.minecraft.world.phys.Vec3;

/**
 * The Synenor's gate beams: the beam itself, its muzzle flash, the impact
 * marks where it lands, and the lingering sparks, smoke and pool.
 */
final class GateBeams {

    private static final double TAU = Math.PI * 2;
    /** Length of one fibre texture segment along the beam. */
    private static final double FIBRE_LENGTH = 48.0;
    /** Size multiplier for the beam, muzzle and aftermath figures. */
    private static final double SCALE = 2.0;

    /**
     * Only static helpers live here, so the private constructor stops anyone making an instance.
     */
    private GateBeams() {}

    /**
     * Ticks a shot lasts. envelope() is zero from here on, so draw() runs only below it, and
     * impact(), whose clock starts FALL_TICKS later, never gets past life 13.5, which gives k of
     * about 0.84.
     */
    static final double LIFE = 16.0;
    /**
     * The muzzle flash is drawn only while shot life is below this, and its k spans 0 to 1 across
     * the window.
     */
    static final double MUZZLE_TICKS = 6.0;
    /**
     * Ticks the tip takes to travel from the origin to the hit. For example, at life 1.25 the tip
     * is halfway.
     */
    static final double FALL_TICKS = 2.5;
    /**
     * Accent colour for heavy shots and the charge: the spiral, the charge glow and ring, and the
     * large heavy impact ring. Alpha is always passed separately.
     */
    static final int KILL = 0xFFE3A6;
    /** Strikes nearer to the eye than this use the close-range near plane. */
    static final double CLOSE_RANGE = 14.0;
    /**
     * These replace the near-plane fade range of 3 to 12 blocks while a strike is within
     * CLOSE_RANGE of the eye.
     */
    static final double CLOSE_NEAR_MIN = 0.4;
    static final double CLOSE_NEAR_MAX = 2.0;
    /**
     * Distance scale for both narrowing and dimming: the value fed to GateDraw.smooth is (distance
     * − 20) / 20, which is 0 at 20 blocks and 1 at 40.
     */
    static final double CLOSE_RADIUS = 20.0;
    static final double CLOSE_SHEATH = 0.75;
    static final double CLOSE_CORE = 0.10;
    /**
     * Floor of the beam's dim factor, so a beam passing right by the eye still keeps 30% of its
     * brightness.
     */
    static final double CLOSE_DIM = 0.30;
    /** Size multiplier for the impact figures. */
    private static final double QUAD_SCALE = 4.0;
    /**
     * Lifetimes of the aftermath figures. Each entry point draws nothing once its own life reaches
     * the matching value.
     */
    static final double SPARK_TICKS = 14.0;
    static final double SMOKE_TICKS = 40.0;
    static final double POOL_TICKS = 42.0;

    /**
     * The brightness envelope of a shot: ramps in over the first tick, holds
     * until half its life, then falls linearly to nothing.
     */
    static double envelope(final double life) {
        // Negative life (not yet fired) and expired shots both give zero, and the callers use that
        // zero as the signal to draw nothing.
        if (life < 0.0 || life >= LIFE) {
            return 0.0;
        }
        // Worked values: life 0.5 gives 0.5, life 5 gives 1, and life 12 gives (16 − 12) / 8 =
        // 0.5. The pieces meet at 1 at life 1 and at life 8, so the envelope has no jumps.
        return life < 1.0 ? life
                : life < LIFE * 0.5 ? 1.0
                : (LIFE - life) / (LIFE * 0.5);
    }

    /**
     * Gives a repeatable value in [0, 1) from a seed and an index. Callers use separate index
     * ranges (0–23, 77, 99, 100s, 200s, 300s, 400s, 500s, 600s), so each feature of a shot reads
     * its own value.
     */
    private static double hash(final long seed, final int i) {
        final double x = Math.sin(seed * 12.9898 + i * 78.233) * 43758.5453;
        // Subtracting the floor keeps the result in [0, 1) even when the sine is negative, which
        // Java's % would not do.
        return x - Math.floor(x);
    }

    /**
     * Draws one shot: the beam, the muzzle flash and the impact.
     *
     * @param from  beam origin
     * @param hit   path end
     * @param life  shot ticks elapsed
     * @param color the beam's energy colour
     * @param seed  deterministic per-shot variety
     * @param now   game ticks for slow drift
     */
    static void shot(final GateDraw.Ctx c, final Vec3 from, final Vec3 hit,
                     final double life, final int color, final long seed,
                     final double now, double crowd) {
        // The light-shot form passes heavy = 1.0. That makes the shot eligible for the needle look
        // and leaves out the spiral and the large heavy ring.
        shot(c, from, hit, life, color, seed, now, crowd, 1.0);
    }

    /**
     * @param crowd fraction of the impact's brightness that comes through
     * @param heavy greater than 1 for a heavy shot, which is wider, spirals
     *              and leaves a larger mark
     */
    static void shot(final GateDraw.Ctx c, final Vec3 from, final Vec3 hit,
                     final double life, final int color, final long seed,
                     final double now, double crowd, double heavy) {
        // Dead or unborn shots return here, before the context's near-plane fields are touched.
        final double env = envelope(life);
        if (env <= 0.0) {
            return;
        }
        // A strike close to the eye pulls the near-plane fade in; the defaults
        // are restored afterwards so nothing else inherits it.
        final boolean close = hit.distanceTo(c.eye) < CLOSE_RANGE;
        if (close) {
            c.nearMin = CLOSE_NEAR_MIN;
            c.nearMax = CLOSE_NEAR_MAX;
        }
        // The finally block writes 3.0 and 12.0 whether or not close was set, and also when draw
        // throws, so the context always leaves with that range.
        try {
            draw(c, from, hit, life, env, color, seed, now, crowd, heavy);
        } finally {
            c.nearMin = 3.0;
            c.nearMax = 12.0;
        }
    }

    /** The shot's figures. */
    private static void draw(final GateDraw.Ctx c, final Vec3 from, final Vec3 hit,
                     final double life, final double env, int color,
                     final long seed, final double now, double crowd,
                     final double heavy) {
        // the beam's tip travels out to the hit point before the impact shows
        final double reach = Math.min(1.0, life / FALL_TICKS);
        // Straight-line interpolation toward the hit. For example, life 1 gives reach 0.4, so the
        // tip sits 40% of the way along.
        final Vec3 tip = from.add(hit.subtract(from).scale(reach));
        // Heavy beams have a fixed width factor of 1. Light beams get one between 0.55 and 1.45
        // from the seed.
        double width = heavy > 1.0 ? 1.0 : 0.55 + 0.9 * hash(seed, 600);
        // some light shots are drawn as a thin, bright white needle
        final boolean needle = heavy == 1.0 && hash(seed, 601) < 0.20;
        if (needle) {
            width = 0.35;
            color = 0xFFFFFF;
        }
        // The needle is drawn at 1.3 times the envelope. Other shots get between 0.75 and 1.25
        // times it from the seed.
        beam(c, from, tip, env * (needle ? 1.3 : 0.75 + 0.5 * hash(seed, 602)),
                color, now, heavy, width);
        // beam() runs in every pass and picks its own layers. Everything after this is glow-only.
        if (!c.glow()) {
            return;
        }

        if (heavy > 1.0) {
            spiral(c, from, tip, env, now);
        }
        muzzle(c, from, life, color);
        // While the tip is still travelling, a star rides on it. From life 2.5 on, the impact
        // takes over with its own clock starting at zero.
        if (reach < 1.0) {
            GateDraw.sprite(c, tip, 5.2 * heavy, 0.95, 0xFFFFFF,
                    GateAtlas.STAR, now * 0.4);
        } else {
            impact(c, hit, life - FALL_TICKS, color, seed, crowd, heavy);
        }
    }

    /** Two strands of star points wound around the heavy beam's axis. */
    private static void spiral(final GateDraw.Ctx c, final Vec3 from,
                               final Vec3 to, final double env,
                               final double now) {
        final Vec3 d = to.subtract(from);
        final double len = d.length();
        // Beams shorter than one block get no spiral.
        if (len < 1.0) {
            return;
        }
        final Vec3 n = d.scale(1.0 / len);
        // u and v form a unit basis perpendicular to the beam. v needs no normalising because n
        // and u are perpendicular unit vectors.
        final Vec3 u = n.cross(new Vec3(1, 0, 0)).normalize();
        final Vec3 v = n.cross(u);
        for (int strand = 0; strand < 2; strand++) {
            for (int i = 0; i < 48; i++) {
                // 48 points evenly spaced along the beam creep forward 0.9 of a spacing per tick
                // and wrap from the tip back to the origin.
                final double t = (i + now * 0.9) % 48.0 / 48.0;
                // The winding angle advances 0.09 rad per block along the beam and turns with
                // time. The π offset puts the second strand opposite the first.
                final double a = t * len * 0.09 - now * 0.5
                        + strand * Math.PI; // two strands twine
                // The radius wobbles between 1.4 and 3.8 before SCALE, which is 2.8 to 7.6 blocks
                // from the axis.
                final double r = (2.6 + 1.2 * Math.sin(t * 9.0 + now * 0.2))
                        * SCALE;
                final Vec3 p = from.add(n.scale(t * len))
                        .add(u.scale(Math.cos(a) * r))
                        .add(v.scale(Math.sin(a) * r));
                // Sizes cycle through 0.5, 0.9 and 1.3, since SCALE × 0.5 is 1. sin(πt) fades the
                // points to nothing at both ends of the beam.
                GateDraw.sprite(c, p, (0.5 + 0.4 * (i % 3)) * SCALE * 0.5,
                        0.9 * env * Math.sin(Math.PI * t),
                        i % 2 == 0 ? 0xFFFFFF : KILL,
                        GateAtlas.STAR, a);
            }
        }
    }

    /**
     * The beam: a bright core, gold edges on heavy shots, a soft white sheath,
     * the RAYS texture, scrolling FIBRE segments and a wide coloured glow.
     */
    private static void beam(final GateDraw.Ctx c, final Vec3 from, final Vec3 to,
                             double env, final int color,
                             final double now, final double heavy,
                             final double width) {
        final boolean kill = heavy > 1.0;
        // Every layer's half-width is a multiple of h, so heavy shots and wide light shots scale
        // all layers together.
        final double h = heavy * width;
        final Vec3 span = to.subtract(from);
        final double length = span.length();
        // A zero-length beam has no direction to normalise, so nothing is drawn.
        if (length < 0.001) {
            return;
        }
        final Vec3 dir = span.scale(1.0 / length);
        // Projects the eye onto the beam line and clamps the result to the segment, which finds
        // the beam point nearest the eye.
        final double along = Math.max(0.0,
                Math.min(length, c.eye.subtract(from).dot(dir)));
        // the point on the beam nearest the eye fades it out near the camera
        final Vec3 nearest = from.add(dir.scale(along));
        // Maps that nearest distance across nearMin to nearMax. With the default 3 to 12, a beam
        // 7.5 blocks away gets smooth(0.5).
        final double nearFade = GateDraw.smooth((nearest.distanceTo(c.eye)
                - c.nearMin) / (c.nearMax - c.nearMin));
        env *= nearFade;
        if (env <= 0.0) {
            return;
        }
        // the beam's plane, from the shot line and the view
        final Vec3 mid = from.add(to).scale(0.5).subtract(c.eye);
        Vec3 side = dir.cross(mid);
        // When the view runs straight along the beam the cross product vanishes, so the world up
        // axis is used for the width instead.
        side = side.lengthSqr() < 1e-8
                ? dir.cross(new Vec3(0, 1, 0)).normalize() : side.normalize();
        final Vec3 d = dir.scale(along);
        // dimmer when the beam passes close to the eye
        final double pass = from.add(d).distanceTo(c.eye);
        // For example, a beam passing 30 blocks from the eye gets 0.3 + 0.7 × smooth(0.5). At 20
        // blocks or less it bottoms out at CLOSE_DIM.
        final double dim = CLOSE_DIM
                + (1.0 - CLOSE_DIM) * GateDraw.smooth((pass - CLOSE_RADIUS) / CLOSE_RADIUS);

        if (c.body()) {
                // The body pass draws only this solid core: half-width 0.4h, narrowed to 0.1 near
                // the eye, with dim applied at half strength.
                final Vec3 wa = side.scale(allowed(c, from, 0.40 * h, CLOSE_CORE));
                final Vec3 wb = side.scale(allowed(c, to, 0.40 * h, CLOSE_CORE));
                GateDraw.quad(c, from.subtract(wa), from.add(wa), to.add(wb),
                        to.subtract(wb), 0xEAFBFF, 0.95 * env * (0.5 + 0.5 * dim));
        }
        if (!c.glow()) {
            return;
        }
        if (kill) {
            // Heavy shots add paired gradients out to 1.6h, opaque along the axis and clear at the
            // outer edges.
            final Vec3 xa = side.scale(allowed(c, from, 1.60 * h, 0.75));
            final Vec3 xb = side.scale(allowed(c, to, 1.60 * h, 0.75));
            final double w = 0.80 * env * (0.5 + 0.5 * dim);
            GateDraw.gradient(c, from.subtract(xa), from, to, to.subtract(xb),
                    0xEAFBFF, 0, w, w, 0);
            GateDraw.gradient(c, from, from.add(xa), to.add(xb), to,
                    0xEAFBFF, w, 0, 0, w);
        }
        // From here dim applies in full. The core and edges above used only 0.5 + 0.5 × dim.
        env *= dim;
        // The sheath's width shrinks to 45% as the envelope falls to zero.
        final double full = 0.45 + 0.55 * env;

        // 1. the wide soft sheath
        final Vec3 wa = side.scale(allowed(c, from, 1.20 * h * full, CLOSE_SHEATH));
        final Vec3 wb = side.scale(allowed(c, to, 1.20 * h * full, CLOSE_SHEATH));
        GateDraw.gradient(c, from.subtract(wa), from, to, to.subtract(wb),
                0xFFFFFF, 0, 0.42 * env, 0.42 * env, 0);
        GateDraw.gradient(c, from, from.add(wa), to.add(wb), to,
                0xFFFFFF, 0.42 * env, 0, 0, 0.42 * env);

        // 2. the RAYS texture
        GateDraw.tex(c, from.subtract(wa.scale(2.2)), from.add(wa.scale(2.2)),
                to.add(wb.scale(2.2)), to.subtract(wb.scale(2.2)),
                GateAtlas.RAYS,
                0, 1, now * 0.05 % 0.5,
                now * 0.05 % 0.5 + 0.5,
                color, 0.4 * env, 0.4 * env, 0.4 * env, 0.4 * env);

        // 3. the fibre, drawn in scrolling segments along the beam
        final double scroll = now * 0.22 % 1.0;
        // The beam is split wherever the fibre texture repeats, so each quad maps one u range
        // inside 0 to 1. The guard caps this at 40 segments, and beams whose nearest point is 200
        // or more blocks away skip the fibre entirely.
        double t0 = 0;
        for (int guard = 0; guard < 40 && t0 < length - 1e-6
                && pass < 200.0; guard++) {
            // The second +1 and % bring a negative remainder back into [0, 1). Example: with
            // scroll 0.25, t0 = 0 gives ph0 0.75 and t1 = 12, then t0 = 12 gives ph0 0 and t1 =
            // 60.
            final double ph0 = ((t0 / FIBRE_LENGTH - scroll) % 1.0 + 1.0) % 1.0;
            final double t1 = Math.min(length,
                    t0 + (1.0 - ph0) * FIBRE_LENGTH);
            // ph1 can land a rounding error above 1, which is why the tex call clamps it.
            final double ph1 = ph0 + (t1 - t0) / FIBRE_LENGTH;
            final Vec3 a = from.add(dir.scale(t0));
            final Vec3 b = from.add(dir.scale(t1));
            final Vec3 ha = side.scale(allowed(c, a, 2.2 * h, 0.75));
            final Vec3 hb = side.scale(allowed(c, b, 2.2 * h, 0.75));
            GateDraw.tex(c, a.subtract(ha), b.subtract(hb), b.add(hb),
                    a.add(ha), GateAtlas.FIBRE, ph0, Math.min(1, ph1),
                    0, 1, color, 0.55 * env, 0.55 * env,
                    0.55 * env, 0.55 * env);
            t0 = t1;
        }

        // 4. the wide coloured glow
        final Vec3 wf = side.scale(allowed(c, from, 4.4 * h, 0.75));
        final Vec3 wt = side.scale(allowed(c, to, 4.4 * h, 0.75));
        final double g = 0.20 * env;
        GateDraw.gradient(c, from.subtract(wf), from, to, to.subtract(wt), color,
                0, g, g, 0);
        GateDraw.gradient(c, from, from.add(wf), to.add(wt), to, color,
                g, 0, 0, g);
    }

    /** A width limit: full at distance, narrowed towards {@code close} near the eye. */
    static double allowed(final GateDraw.Ctx c, final Vec3 p,
                          final double full, final double close) {
        // For example, full 2.2 and close 0.75 at 30 blocks gives 0.75 + 1.45 × smooth(0.5). The
        // min keeps the result no wider than full, even when close exceeds it.
        return Math.min(full, close + (full - close)
                * GateDraw.smooth((p.distanceTo(c.eye) - CLOSE_RADIUS)
                        / CLOSE_RADIUS));
    }

    /**
     * The charge-up before a shot: a growing glow, a shrinking ring and star
     * points drawn inwards. {@code k} runs from 0 upwards as the charge builds.
     */
    static void charge(final GateDraw.Ctx c, final Vec3 at, final double k) {
        // k ≤ 0 means no charge yet, so nothing is drawn.
        if (!c.glow() || k <= 0) {
            return;
        }
        GateDraw.sprite(c, at, (1.5 + 6.0 * k) * SCALE, 0.2 + 0.6 * k,
                KILL);
        GateDraw.sprite(c, at, (0.8 + 2.2 * k) * SCALE, 0.95, 0xFFFFFF,
                GateAtlas.STAR, k * 4.0);
        // The ring's radius shrinks from 20 blocks at k 0 to 2 at k 1, and it brightens as it
        // closes.
        ring(c, at, (10.0 - 9.0 * k) * SCALE, 2.4, 0.7 * k,
                KILL, 16);
        for (int i = 0; i < 12; i++) {
            // The fixed seeds 7, 11 and 13 make every charge look alike. Each point's inward
            // progress wraps 2.5 times per unit of k, so points fall from 18 blocks toward the
            // centre, brightening and growing, then jump back out.
            final double in = (hash(7, i) + k * 2.5) % 1.0;
            final double ang = hash(11, i) * TAU;
            final double r = (1.0 - in) * 9.0 * SCALE;
            GateDraw.sprite(c, at.add(Math.cos(ang) * r,
                    (hash(13, i) - 0.5) * r * 0.6, Math.sin(ang) * r),
                    1.0 * (0.4 + 0.6 * in), 0.9 * in, 0xEAFBFF,
                    GateAtlas.STAR, ang);
        }
    }

    /** The muzzle flash: a bloom and an expanding ring. */
    private static void muzzle(final GateDraw.Ctx c, final Vec3 at,
                               final double life, final int color) {
        if (life >= MUZZLE_TICKS) {
            return;
        }
        final double k = life / MUZZLE_TICKS; // 0..1 across the muzzle window
        // Alpha falls from 0.8 to 0 across the window, while the bloom grows from 4 to 14 blocks
        // and the ring from 2 to 16.
        final double a = (1 - k) * 0.8;
        GateDraw.sprite(c, at, (2.0 + 5.0 * k) * SCALE, a, 0xEAFBFF);
        ring(c, at, (1.0 + 7.0 * k) * SCALE, 2.20, 0.6 * (1 - k),
                color, 8);
    }

    /**
     * The impact where the beam lands: a ground fan, a rotating seal, glows,
     * a rising column, expanding rings and a burst of sparks.
     */
    private static void impact(final GateDraw.Ctx c, final Vec3 hit,
                               final double life, final int color,
                               final long seed, final double crowd,
                               final double heavy) {
        final double k = life / LIFE;
        // Falls quadratically, so k 0.5 leaves 0.75. crowd then scales it.
        final double fade = (1.0 - k * k) * crowd;
        // smaller close to the eye, larger with distance and for heavy shots
        final double near = (0.35 + 0.65 * GateDraw.smooth(
                (hit.distanceTo(c.eye) - 4.0) / 24.0)) * (1.0 + 0.6 * (heavy - 1.0));
        // Lifted 0.12 so the ground figures sit above the surface.
        final Vec3 o = hit.add(0, 0.12, 0);
        fan(c, o, (3.0 + 4.0 * GateDraw.smooth(life / 2.0)) * QUAD_SCALE * near, color,
                0.35 * fade * near, 12);
        // the seal on the ground, slowly rotating
        final double sr = (0.7 + 0.9 * GateDraw.smooth(life / 3.0)) * QUAD_SCALE * near
                * 1.0491803278688525;
        // Each seed sets a start angle, and the seal then turns 0.12 rad per tick.
        final double sa = hash(seed, 77) * TAU + life * 0.12;
        final double cs = Math.cos(sa) * sr;
        final double sn = Math.sin(sa) * sr;
        // The corners are (±sr, ±sr) rotated by sa, in an order that keeps the quad's winding.
        GateDraw.tex(c, o.add(-cs + sn, 0.05, -sn - cs),
                o.add(cs + sn, 0.05, sn - cs),
                o.add(cs - sn, 0.05, sn + cs),
                o.add(-cs - sn, 0.05, -sn + cs),
                GateAtlas.SEAL, 0, 1, 0, 1,
                heavy > 1.0 ? 0xEAFBFF : color, 0.9 * fade, 0.9 * fade,
                0.9 * fade, 0.9 * fade);
        // A short flash 1.5 blocks above the hit that shrinks and fades to nothing at impact life
        // FALL_TICKS. It is scaled by crowd but not by fade.
        if (life < FALL_TICKS) {
            GateDraw.sprite(c, hit.add(0, 1.5, 0), (1.0 + 2.0 * (1 - life / FALL_TICKS)) * SCALE * (0.5 + 0.5 * near),
                    0.70 * crowd * (1 - life / FALL_TICKS), 0xEAFBFF);
        }
        GateDraw.sprite(c, hit.add(0, 1.2, 0), (0.9 + 0.7 * (1 - k)) * QUAD_SCALE * near,
                0.70 * fade * near, 0xEAFBFF);
        // the column of light rising from the strike
        column(c, hit, 1.6 * (1 - k * 0.5) * near, 36.0, color, 0.30 * fade * near);
        // the expanding impact ring
        ring(c, o, (0.8 + 8.0 * GateDraw.smooth(life / 16.0)) * QUAD_SCALE * near,
                5.20 * near, 0.6 * fade * near, 0xEAFBFF, 12);
        // The heavy ring grows to 128 blocks in radius over 10 ticks. Unlike the other figures, it
        // is not scaled by near or crowd.
        if (heavy > 1.0) {
            ring(c, o.add(0, 0.1, 0),
                    (2.0 + 30.0 * GateDraw.smooth(life / 10.0)) * QUAD_SCALE, 7.20,
                    0.80 * (1 - k), KILL, 48);
        }
        // sparks thrown out from the mark, fading out
        final int sparks = 16 + (int) (hash(seed, 99) * 8);
        for (int i = 0; i < sparks; i++) {
            final double az = hash(seed, i) * TAU;
            final double speed = 3.0 + 5.0 * hash(seed, i + 100);
            final double up = 4.0 + 6.0 * hash(seed, i + 200);
            // Height follows up × 0.9 × life − 1.4 × life² and never drops below 0.1. For example,
            // up 4 at life 2 gives 7.2 − 5.6 = 1.6.
            final Vec3 p = hit.add(Math.cos(az) * speed * life * 0.9,
                    Math.max(0.10, up * life * 0.9 - 1.4 * life * life),
                    Math.sin(az) * speed * life * 0.9);
            GateDraw.sprite(c, p, 0.55 * (1 - k * 0.6), 0.95 * (1 - k),
                    i % 3 == 0 ? 0xEAFBFF : color);
        }
    }

    /** A vertical shaft of light rising from {@code base}, widening towards the top. */
    private static void column(final GateDraw.Ctx c, final Vec3 base, final double halfWidth,
                       final double height, final int color, final double alpha) {
        GateDraw.shaft(c, base, base.add(0, height, 0),
                halfWidth, halfWidth * 1.4,
                color, 1.3 * alpha, 0, base.x + base.z);
    }

    /**
     * Embers thrown from the impact on a ballistic arc, each drawn as a short
     * streak that falls and fades. Heavy shots throw more and further.
     */
    static void sparks(final GateDraw.Ctx c, final Vec3 hit, final double life,
                       final int color, final long seed, final double heavy) {
        if (life < 0 || life >= SPARK_TICKS || !c.glow()) {
            return;
        }
        // 12 streaks for heavy shots and 4 for light ones. Heavy shots also throw them faster,
        // through v.
        final int n = heavy > 1.0 ? 12 : 4;
        for (int i = 0; i < n; i++) {
            final double az = hash(seed, 400 + i) * TAU;
            final double up = 0.35 + 0.65 * hash(seed, 420 + i);
            final double v = (0.30 + 0.34 * hash(seed, 440 + i)) * SCALE
                    * heavy;
            final Vec3 t0 = arc(hit, az, up, v, life);
            // The tail is the spark's position 1.8 ticks earlier. It is clamped at zero so early
            // streaks start at the hit.
            final Vec3 t1 = arc(hit, az, up, v, Math.max(0, life - 1.8));
            GateDraw.shaft(c, t0, t1, 0.20, 0.02,
                    i % 2 == 0 ? 0xFFFFFF : color, 0.9 * (1 - life / SPARK_TICKS),
                    0, i);
        }
    }

    /** A spark's position {@code t} ticks into its ballistic arc. */
    private static Vec3 arc(final Vec3 hit, final double az, final double up,
                            final double v, final double t) {
        // The horizontal share is √(1 − 0.6 up²). With up 1 that is about 0.63 v, and the vertical
        // part loses 0.03 t² to gravity.
        final double flat = Math.sqrt(1.0 - 0.6 * up * up) * v * t;
        return hit.add(Math.cos(az) * flat,
                up * v * t - 0.030 * t * t,
                Math.sin(az) * flat);
    }

    /**
     * Smoke rising from the impact: three puffs that drift out and up, drawn
     * dark in the shade pass and faintly tinted in the glow pass.
     */
    static void smoke(final GateDraw.Ctx c, final Vec3 hit, final double life,
                      final int color, final long seed, final double heavy) {
        // Smoke starts a tick after the hit and draws only in the glow or shade pass.
        if (life < 1 || life >= SMOKE_TICKS || !(c.glow() || c.shade())) {
            return;
        }
        final double k = life / SMOKE_TICKS;
        // slow bloom to full mid-life, then a long fade
        final double fade = Math.sin(Math.PI * Math.pow(k, 0.6));
        for (int i = 0; i < 3; i++) {
            final double az = hash(seed, 300 + i) * TAU;
            final double out = (0.5 + 1.6 * k) * SCALE * heavy;
            // Each puff rises from 0.6 blocks at a per-seed rate of 2 to 7 blocks × 1.4 over the
            // full life.
            final Vec3 at = hit.add(Math.cos(az) * out,
                    0.6 + (2.0 + 5.0 * hash(seed, 310 + i)) * k * SCALE * 0.7,
                    Math.sin(az) * out);
            final double size = (1.4 + 3.2 * k) * SCALE * heavy;
            final double roll = hash(seed, 320 + i) * TAU + k * 1.5;
            if (c.shade()) {
                GateDraw.sprite(c, at, size, 0.4 * fade, 0xFFFFFF,
                        GateAtlas.SMOKE, roll);
            }
            if (c.glow()) {
                GateDraw.sprite(c, at, size * 0.9, 0.1 * fade * (1.0 - k), color,
                        GateAtlas.SMOKE, roll);
            }
        }
    }

    /**
     * The pool of light left on the ground where the shot struck: a bright
     * flare that settles into a flickering ember, with a dark shade beneath.
     * It grows with distance so it stays readable far away.
     */
    static void pool(final GateDraw.Ctx c, final Vec3 hit, final double life,
                     final int color, final long seed, final double heavy) {
        if (life < 0 || life >= POOL_TICKS) {
            return;
        }
        final double k = life / POOL_TICKS;
        // Heavy pools are 2.2 times larger. Distance adds nothing up to 40 blocks and up to 1.5
        // more by 200 blocks, so 120 blocks gives 1.75.
        final double s = (heavy > 1.0 ? 2.2 : 1.0)
                * (1.0 + GateDraw.clamp01((hit.distanceTo(c.eye) - 40.0) / 160.0) * 1.5);
        // Each seed lifts the pool by 0.10 to 0.12 blocks.
        final Vec3 o = hit.add(0.0, 0.1 + 0.02 * hash(seed, 500), 0.0);
        if (c.glow()) {
            final double spread = (7.0 + 7.0 * GateDraw.smooth(life / 2.0)) * s * SCALE;
            // Ramps in over the first tick, then decays: at life 9 it is e^−1, about 0.37.
            final double flare = Math.exp(-life / 9.0) * (life < 1.0 ? life : 1.0);
            disc(c, o, spread, color, flare);
            disc(c, o, spread * 0.45, 0xFFFFFF, 0.8 * flare * Math.exp(-life / 4.0));
            GateDraw.sprite(c, o.add(0.0, 1.2 * s * SCALE, 0.0), 4.5 * s * SCALE,
                    1.4 * flare, color);
            // Flickers between 0.5 and 1.0, with a rate and phase set by the seed.
            final double flicker = 0.75
                    + 0.25 * Math.sin(life * (1.7 + hash(seed, 501)) + hash(seed, 502) * TAU);
            // The ember dies away quadratically to zero at POOL_TICKS.
            final double ember = (1.0 - k) * (1.0 - k) * flicker;
            disc(c, o, 1.6 * s * SCALE, 0xEAFBFF, 0.8 * ember);
            GateDraw.sprite(c, o.add(0.0, 0.4 * s * SCALE, 0.0), 1.3 * s * SCALE,
                    1.2 * ember, 0xEAFBFF);
        }
        if (c.shade()) {
            // The shade disc grows from 2.4 to 4.8 × s × SCALE. It fades in over two ticks and out
            // over the last 40% of the pool's life.
            disc(c, o.add(0.0, -0.02, 0.0),
                    (1.2 + 1.2 * GateDraw.smooth(life / 3.0)) * s * SCALE, 0xFFFFFF,
                    0.45 * GateDraw.smooth(life / 2.0)
                            * (1.0 - GateDraw.smooth((k - 0.6) / 0.4)));
        }
    }

    /** A flat glow disc on the ground. */
    private static void disc(final GateDraw.Ctx c, final Vec3 o, final double radius,
                             final int color, final double alpha) {
        // Nearly invisible discs are skipped.
        if (alpha <= 0.005) {
            return;
        }
        GateDraw.tex(c, o.add(-radius, 0.0, -radius), o.add(radius, 0.0, -radius),
                o.add(radius, 0.0, radius), o.add(-radius, 0.0, radius),
                GateAtlas.GLOW, 0, 1, 0, 1, color, alpha, alpha, alpha, alpha);
    }

    /** A flat fan of {@code n} wedges, bright at the centre and clear at the rim. */
    private static void fan(final GateDraw.Ctx c, final Vec3 o, final double radius,
                            final int color, final double alpha, final int n) {
        for (int i = 0; i < n; i++) {
            final double a0 = i * TAU / n;
            final double a1 = (i + 1) * TAU / n;
            // Each wedge is a quad with two corners at the centre, so it draws as a triangle,
            // opaque at the centre and clear at the rim.
            GateDraw.gradient(c, o, o,
                    o.add(Math.cos(a1) * radius, 0.0, Math.sin(a1) * radius),
                    o.add(Math.cos(a0) * radius, 0.0, Math.sin(a0) * radius),
                    color, alpha, alpha, 0, 0);
        }
    }

    /** A flat ring of {@code n} segments, brightest at {@code radius} and fading over {@code width} either side. */
    static void ring(final GateDraw.Ctx c, final Vec3 o, final double radius,
                     final double width, final double alpha, final int color,
                     final int n) {
        if (alpha <= 0.0) {
            return;
        }
        // Each of the n segments is two gradients, inner edge to mid radius and mid radius to
        // outer edge, with full alpha only along the mid circle.
        for (int i = 0; i < n; i++) {
            final double a0 = i * TAU / n;
            final double a1 = (i + 1) * TAU / n;
            final Vec3 i0 = o.add(Math.cos(a0) * (radius - width), 0.0, Math.sin(a0) * (radius - width));
            final Vec3 i1 = o.add(Math.cos(a1) * (radius - width), 0.0, Math.sin(a1) * (radius - width));
            final Vec3 m0 = o.add(Math.cos(a0) * radius, 0.0, Math.sin(a0) * radius);
            final Vec3 m1 = o.add(Math.cos(a1) * radius, 0.0, Math.sin(a1) * radius);
            final Vec3 o0 = o.add(Math.cos(a0) * (radius + width), 0.0, Math.sin(a0) * (radius + width));
            final Vec3 o1 = o.add(Math.cos(a1) * (radius + width), 0.0, Math.sin(a1) * (radius + width));
            GateDraw.gradient(c, i0, i1, m1, m0, color, 0, 0, alpha, alpha);
            GateDraw.gradient(c, m0, m1, o1, o0, color, alpha, alpha, 0, 0);
        }
    }

}
