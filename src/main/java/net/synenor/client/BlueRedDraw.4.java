/*
 * Draws client-side particle effects for blue and red bursts out of ribbons, sprites, flats and
 * glows. burst handles blue itself and hands red to redImpact, which layers a flash,
 * pressureBlast, pressure waves, a ground plate and splatter. Every shape is recomputed from age
 * in ticks and fixed seeds, so nothing is stored between frames. Each routine draws only for the
 * passes the context reports through c.body() and c.glow(). inkVortex and purpleSize are
 * standalone: a camera-facing swirl and a size curve.
 */
package net.synenor.client;

import java.util.Random;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static routines with no fields; callers pass the context, position and age on every
 * call.
 */
final class BlueRedDraw {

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
        fxRibbon(c, pts, w, al, ink ? 12 : 13, (int) (sd % 977), col, fade);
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
                fxRibbon(c, sp, sw, sa, 12, (int) (sd % 977) + 30 + h, col, fade);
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
                    fxSprite(c, p, 1.0 + age * 0.1, 2, 150 + i, (i % 2 == 0) ? 0x0C24E8 : 0x1E46FF, 0.85 * fade, i);
                } else {
                    fxSprite(c, p, 0.6 + rand.nextDouble() * 0.7, 3, 150 + i, 0x050002, 0.95 * fade, i);
                }
            }
            if (!blue) {
                // Ground plate below the burst.
                fxFlat(c, at.add(0, -0.9, 0), 2.5 + age * 1.1, 4, 170, 0xD4001A, 0.8 * fade);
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
        fxSprite(c, at, 2.0 + age * 1.3, 4, 171, blue ? 0xEAF8FF : 0xFF4A60, fade, 0.0);
        fxSprite(c, at, 3.0 + age * 1.6, 7, 172, color, fade, age * 0.05);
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
                fxSprite(c, at, Math.min(3.5, dist * 0.17), 7, 8895, 0xFF4A60, hf, 0.0);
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
            fxFlat(c, at.add(0, -0.95, 0), 3.0 + 2.5 * out, 3, 171, 0xD4001A, 0.5 * fade);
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
            fxSprite(c, at, Math.min(3.0 + b * 0.7, dist * 0.300), 7, 8890, 0xFF7090, 0.35 * (1.0 - b / 6.0), b * 0.02);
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
        fxRibbon(c, pts, w, 13, (int) (seed % 977), color, alpha * 0.8);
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
        fxRibbon(c, pts, w, ink ? 12 : 13, (int) (sd % 977),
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
        fxRibbon(c, pts, w, 12, (int) (sd % 977), (i % 4) == 3 ? 0x8A0010 : 0x050002, 0.9 * Math.sin(Math.PI * in));
        }
    }

    /** Purple body radius vs age: 6 until the merge, growing to 12 by detonation, then a
     *  fast eased expansion over 45 ticks followed by slow linear growth. */
    static double purpleSize(double age) {
        final int merge = 194, det = 300;
        // The smooth argument is 0 at merge and 1 at det; at age 247 it is 0.5.
        double grow = GateDraw.smooth((age - merge) / (det - merge));
        double s = 6.0 + 6.0 * grow;
        // Past det, 130 is added on an ease-out and then 0.3 per tick. At age 322.5 the size is
        // 12+97.5=109.5, at 345 it is 142, and at 445 it is 172.
        if (age > det) {
            s += 130.0 * (1.0 - Math.pow(1.0 - GateDraw.clamp01((age - det) / 45.0), 2.0))
                + Math.max(0.0, age - det - 45.0) * 0.3;
        }
        return s;
    }

}
