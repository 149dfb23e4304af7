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
package net.synenor.client;
import net.minecraft.world.phys.Vec3;

final class BlueRedDraw {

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
            fxRibbon(c, pts, w, near, 13, (int) (sd % 977), (n % 2 == 0) ? 0xFF0A28 : 0xD4001A, env * 0.90);
            // every third streak gets a small dark energy strand
            if (n % 3 == 1) {
                // The strand uses the streak's interior points 3, 5 and 7. Its middle width
                // shrinks to zero as old reaches 20.
                Vec3[] ip = {pts[3], pts[5], pts[7]};
                double[] iw = {0.04, 0.10 * (1 - old / 20.0), 0.03};
                fxRibbon(c, ip, iw, 12, (int) (sd % 977) + 3, 0x050002, env);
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
            if (c.body()) fxRibbon(c, pts, w, 13, (int) (seed % 977) + 5, 0xD4001A, 0.85 * fade);
            if (c.glow()) fxRibbon(c, pts, w, 1, (int) (seed % 977) + 6, 0xFF0A28, 0.35 * fade);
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
                fxRibbon(c, pts, w, a, 14, (int) (cs % 977), (i % 3 == 0) ? 0x8A0010 : 0xD4001A, 0.55 * al);
                fxRibbon(c, pts, core, a, 14, (int) (cs % 977) + 2, 0x16000A, 0.70 * al);
            } else {
                fxRibbon(c, pts, w, a, 14, (int) (cs % 977) + 1, 0xFF0A28, 0.18 * al);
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
            int trls = 8;
            for (int i = 0; i < trls; i++) {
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
                fxRibbon(c, pts, w, a, 3, (int) (cs % 977), 0x050002, (0.18 + 0.20 * charge) * Math.sin(Math.PI * u));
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
            fxSprite(c, at.add(d.scale(0.2 + 0.9 * k)), 0.25 + 0.5 * k, 3, 8510 + i,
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
                    fxSprite(c, at.add(d.scale(0.42 * (4.0 - 3.2 * k))), 0.17, 3, 7890 + i,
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
            fxSprite(c, at, 0.42 * (1 + 3 * k), 4, 7875, 0xFF4A60, 0.8 * (1 - k), 0);
            glow(c, at, 0.42 * (3 - 2 * k), 0.7 * (1 - k) * flashScale(), 0xFF4A60);
        }
        if (full) {
            // the eruption burst once the charge is full
            double since = age - fullAt;
            if (since >= 0 && since < 12) {
                double k = since / 12.0;
                fxSprite(c, at, s * (1.5 + 9 * k), 4, 7870, 0xFF0A28, 0.9 * (1 - k), 0);
                fxSprite(c, at, s * (1.0 + 5 * k), 4, 7871, 0xFF4A60, 0.7 * (1 - k), 1);
                fxSprite(c, at, s * (3.0 + 4 * k), 7, 7872, 0xFF0A28, 0.6 * (1 - k), k);
                glow(c, at, s * (4.0 - 2 * k), 1 - k, 0xFF0A28);
            }
            // a ring expanding from the body (looping every 10 ticks)
            double ring = (age % 10) / 10.0;
            fxSprite(c, at, s * (1.0 + 3 * ring), 4, 7860, 0xFF4A60, 0.7 * (1 - ring), 0);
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
            fxSprite(c, origin, Math.min(3.0 + age * 0.6, far * 0.30), 7, 7790, 0xFF7090,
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

}
