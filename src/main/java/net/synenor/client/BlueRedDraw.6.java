/*
 * Draws age-driven frames of purple, red and blue energy effects out of glows, sprites, bolts,
 * ribbons and particles handed to GateDraw-side helpers. Each call rebuilds its whole frame from
 * the age and its arguments, and keeps nothing between calls except the static groundAt hook.
 * Every routine is split into body and glow work behind c.body() and c.glow(), so the same call
 * can be made once per pass. smallPurple plays a gather-then-burst shot. purpleShotCharge moves
 * two poles together, merges them and hands the merged ball to hollowDistortion, and wind supplies
 * the ribbons streaming off each pole.
 */
package net.synenor.client;
import java.util.function.DoubleBinaryOperator;
import net.minecraft.world.phys.Vec3;

final class BlueRedDraw {

    /** Ground height lookup; when set, the small purple shot also crawls along the ground while it gathers. */
    static DoubleBinaryOperator groundAt = null;

    // palettes for the blue and red poles
    static final Palette BLUE_P =
            new Palette(0, 0x1A6CFF, 0x0C24E8, 0x1E46FF, 0x3AA8FF, 0x061450, 0x1E46FF, 0xEAF8FF);
    static final Palette RED_P =
            new Palette(1, 0xFF0A28, 0x8A0010, 0xFF0A28, 0xFF4A60, 0x2A0008, 0xFF0A28, 0xFFD6DC);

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
                fxSprite(c, at, s0 * (1 + 5 * b), 4, 9590, 0xF6D8FF, 0.9 * (1 - b), 0);
                fxSprite(c, at, s0 * (1 + 4 * b), 4, 9593, 0xF064FF, 0.6 * (1 - b), 0);
                fxSprite(c, at, s0 * (1.5 + 3 * b), 7, 9591, 0xF064FF, 0.7 * (1 - b), b);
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
                    fxSprite(c, at.add(d.scale(s * (1.15 + 0.3 * hash(9695 + i)))), s * 0.5, 3,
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
                        3, 9710 + i, i % 3 == 0 ? 0x4A1A80 : (i % 3 == 1 ? 0x7A3AC0 : 0x2A0650),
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
        fxSprite(c, at, s0 * (1.5 + 10 * k), 4, 9720, 0xF064FF, 0.9 * (1 - k), 0);
        fxSprite(c, at, s0 * (1 + 6 * k), 4, 9722, 0xF6D8FF, 0.6 * (1 - k), 0);
        fxSprite(c, at, s0 * (1.5 + 5 * k), 7, 9721, 0xF6D8FF, 0.8 * (1 - k), k);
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
                fxBeam(c, from, from.add(d.scale(len)), w, w * 0.05, 5, 9770 + i,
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
            fxRibbon(c, pts, w, 1, (int) (sd % 977), j % 3 == 0 ? 0xFFFFFF : color,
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
            fxSprite(c, center, R * (0.8 + 2.2 * b), 4, 9940, 0xF6D8FF, 0.75 * (1 - b), 0);
            fxSprite(c, center, R * (0.7 + 1.6 * b), 4, 9941, 0xF064FF, 0.55 * (1 - b), 0);
            fxSprite(c, center, R * (1.0 + 1.5 * b), 7, 9942, 0xF064FF, 0.55 * (1 - b), b);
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
                    fxSprite(c, center, s * (0.9 + 2.6 * rk), 4, 9986, 0xF064FF, 0.75 * (1 - rk), 0);
                    fxSprite(c, center, s * (0.8 + 1.8 * rk), 4, 9987, 0xFFFFFF, 0.85 * (1 - rk), 1);
                    fxSprite(c, center, s * (1.2 + 1.8 * rk), 7, 9988, 0xF064FF, 0.5 * (1 - rk), rk * 1.4);
                    sparks(c, center, s * (1.0 + 1.4 * rk), age, (int) (30 * (1 - rk)), 0xFFFFFF, 9989);
                }
            }
            if (c.glow()) {
                // The pulse repeats every 12 ticks, and the alpha term sin(π·pulse) is zero at
                // each restart.
                double pulse = (sinceReady % 12.0) / 12.0;
                fxSprite(c, center, s * (2.2 - 1.3 * pulse), 4, 9984, 0xE880FF, 0.38 * Math.sin(Math.PI * pulse), 0);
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
            fxSprite(c, at, s * 2.55, 18, (int) (seed % 977), 0x3A0C88, aOuter, age * 0.045);
            // The two rift sprites take final arguments of opposite sign and different rates.
            fxSprite(c, at, s * 1.95, 18, (int) ((seed + 37) % 977), 0x16042E, aInner, -age * 0.07);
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
}
