/*
 * Builds impact flashes, bolts, streaks, debris, sparks and rings from a small set of quad
 * primitives. Every shape ends in fxQuad, which picks an atlas cell and per-corner alphas and
 * writes four vertices to the context buffer through vertex; the sprite, flat, tongue, beam, band
 * and ribbon helpers only place the corners, while arcs, bolts and orbits first build centerline
 * points. No state is kept between calls: shapes are rebuilt each call from age, frame and seed,
 * and seeded Random or hash calls keep each shape the same for the same seed, so motion comes only
 * from age and frame.
 */
package net.synenor.client;

import java.util.Random;
import net.minecraft.world.phys.Vec3;

// Drawing helpers for the blue and red effects.
final class BlueRedDraw {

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
        fxSprite(c, at, dist * (violet ? 2.4 : 0.9), 7, 320 + frame, strobe, a, frame * 0.7);
        if (violet) {
            fxSprite(c, at, dist * (0.9 + 0.25 * frame), 4, 344, strobe, a, 0);
        }
        Vec3[] uw = basis(look);
        // Arcs of growing radius around the face of the strike.
        for (int i = 0; i < 10; i++) {
            // Only non-violet impacts draw these arcs. Arc i has radius dist*(0.12+0.05*i), from
            // 0.12 to 0.57 times the distance, a 1.4 radian sweep, and a start angle that steps
            // 0.63 per arc and 0.4 per frame.
            if (!violet) {
                fxArc(c, at, uw[0], uw[1], dist * (0.12 + 0.05 * i), i * 0.63 + frame * 0.4,
                        1.4, dist * 0.012, 1, 330 + i, strobe, a);
            }
        }
        if (violet) {
            // Three concentric rings that widen with the frame.
            fxArc(c, at, uw[0], uw[1], dist * (0.75 + 0.08 * frame), 0, 6.314601233715483, dist * 0.05, 1, 345,
                    strobe, a);
            fxArc(c, at, uw[0], uw[1], dist * (0.55 + 0.05 * frame), 0, 6.314601233715483, dist * 0.02, 1, 346,
                    strobe, a);
            fxArc(c, at, uw[0], uw[1], dist * (0.38 + 0.03 * frame), 0, 6.314601233715483, dist * 0.012, 1, 347,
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
    static void fxQuad(GateDraw.Ctx c, Vec3 a, Vec3 b, Vec3 d, Vec3 e, int dir, int type,
                       int color, double a00, double a11, double a01, double a10, double s0, double s1) {
        // No vertices are written and the quad count is unchanged when GateDraw.room(c) is false.
        if (!GateDraw.room(c)) {
            return;
        }
        // u is inset 0.001 from each edge of column `type`, so s0=0 and s1=1 give 320.001 to
        // 320.999 for type 320 and never sample the next cell.
        float u0 = type + 0.001f + (float) (s0 * 0.998);
        float u1 = type + 0.001f + (float) (s1 * 0.998);
        // The atlas row is 2 + dir, with the same 0.001 inset top and bottom.
        float v0 = 2 + dir + 0.001f;
        float v1 = 2 + dir + 0.999f;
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
        // Atlas column is seed + 4*glow, so seed 2 with glow 1 reads column 6 in row 2 (dir 0),
        // the same cell orb uses.
        fxQuad(c, at.subtract(right).add(up), at.add(right).add(up), at.add(right).subtract(up),
                at.subtract(right).subtract(up), 0, seed + 4 * glow, color,
                alpha, alpha, alpha, alpha, 0.0, 1.0);
    }

    // A strip along the centerline points, with per-point widths laid out across the fixed normal `n`.
    static void fxBand(GateDraw.Ctx c, Vec3[] pts, double[] width, double[] el, Vec3 n, int dir, int type,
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
                fxQuad(c, pl, l, r, pr, dir, type, color,
                        alpha * el[i - 1], alpha * el[i], alpha * el[i], alpha * el[i - 1],
                        (double) (i - 1) / k, (double) i / k);
            }
            pl = l;
            pr = r;
        }
    }

    // Camera-facing quad of one atlas cell, rolled by `ang`.
    static void fxSprite(GateDraw.Ctx c, Vec3 at, double size, int dir, int type, int color,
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
                at.subtract(right).subtract(up), dir, type, color, alpha, alpha, alpha, alpha, 0, 1);
    }

    // A horizontal quad centered on `at`.
    static void fxFlat(GateDraw.Ctx c, Vec3 at, double half, int dir, int type, int color, double alpha) {
        if (alpha <= 0) {
            return;
        }
        // The square has side 2*half and lies in the horizontal plane through at.
        fxQuad(c, at.add(-half, 0, -half), at.add(half, 0, -half), at.add(half, 0, half),
                at.add(-half, 0, half), dir, type, color, alpha, alpha, alpha, alpha, 0, 1);
    }

    // A quad reaching from `base` along `dir`, turned toward the eye. One atlas cell carries the whole shape.
    static void fxTongue(GateDraw.Ctx c, Vec3 base, Vec3 dir, double length, double width, int didx, int type,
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
                didx, type, color, alpha, alpha, alpha, alpha, 0, 1);
    }

    // A tapered quad from `a` (half width wa) to `b` (half width wb), turned toward the eye.
    static void fxBeam(GateDraw.Ctx c, Vec3 a, Vec3 b, double wa, double wb, int dir, int type,
                       int color, double alpha) {
        // The side axis is built the same way as in fxTongue. u runs from a to b, and the half
        // widths wa and wb taper the quad.
        Vec3 side = b.subtract(a).cross(a.add(b).scale(0.5).subtract(c.eye));
        if (side.lengthSqr() < 1.0e-10 || alpha <= 0) {
            return;
        }
        side = side.normalize();
        fxQuad(c, a.subtract(side.scale(wa)), b.subtract(side.scale(wb)), b.add(side.scale(wb)),
                a.add(side.scale(wa)), dir, type, color, alpha, alpha, alpha, alpha, 0, 1);
    }

    // Camera-facing ribbon through the points, with per-point widths and optional per-point alphas.
    static void fxRibbon(GateDraw.Ctx c, Vec3[] pts, double[] width, int dir, int type, int color, double alpha) {
        fxRibbon(c, pts, width, null, dir, type, color, alpha);
    }

    /**
     * el, when not null, scales the alpha per point. A null el uses alpha everywhere.
     */
    static void fxRibbon(GateDraw.Ctx c, Vec3[] pts, double[] width, double[] el, int dir, int type, int color,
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
                fxQuad(c, pl, l, r, pr, dir, type, color, a0, a1, a1, a0, (double) (i - 1) / n, (double) i / n);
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
                      double width, int dir, int type, int color, double alpha) {
        int n = 16;
        Vec3[] pts = new Vec3[n + 1];
        double[] widths = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double a = a0 + sweep * i / n;
            pts[i] = center.add(u.scale(Math.cos(a) * r)).add(w.scale(Math.sin(a) * r));
            widths[i] = width;
        }
        fxRibbon(c, pts, widths, dir, type, color, alpha);
    }

    /**
     * Uses the same 1.55 size factor and column rule (seed + 4*glow) as orbFacing, but always
     * faces the camera.
     */
    static void orb(GateDraw.Ctx c, Vec3 at, double r, int seed, int glow, int color, double alpha) {
        fxSprite(c, at, r * 1.55, 0, seed + 4 * glow, color, alpha, 0);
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
        fxRibbon(c, points, outerWidths, 5, layerSeed, 0x8A28FF, alpha * 0.5);
        fxRibbon(c, points, mediumWidths, 5, layerSeed + 1, 0xB050FF, alpha * 0.9);
        fxRibbon(c, points, coreWidths, 5, layerSeed + 2, 0xFFFFFF, alpha * 0.95);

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
                fxBeam(c, tail, head, thick * 0.30, thick, 5, seed + i,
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
            // Pieces within 1.5 units of the eye are skipped; they use atlas row 12 (dir 10) and
            // roll by age*spin + i.
            if (p.distanceTo(c.eye) > 1.5) {
                fxSprite(c, p, size, 10, seed + i, light, alpha, age * spin + i);
            }
        }
    }

    static void speedLines(GateDraw.Ctx c, Vec3 eye, Vec3 look, double alpha, int light) {
        if (alpha <= 0 || !c.body()) {
            return;
        }
        Vec3[] uw = basis(look);
        // A 3.2-unit square half a unit ahead of the eye, across the look axis. It reads column
        // 1300 of row 11 (dir 9).
        Vec3 o = eye.add(look.scale(0.5));
        double h = 1.6;
        fxQuad(c, o.subtract(uw[0].scale(h)).add(uw[1].scale(h)),
                o.add(uw[0].scale(h)).add(uw[1].scale(h)),
                o.add(uw[0].scale(h)).subtract(uw[1].scale(h)),
                o.subtract(uw[0].scale(h)).subtract(uw[1].scale(h)),
                9, 1300, light, alpha, alpha, alpha, alpha, 0, 1);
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
            fxSprite(c, p, 0.03 + 0.05 * rnd.nextDouble(), 6, seed + i,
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
