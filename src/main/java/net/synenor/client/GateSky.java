/*
 * Draws the sky effects around a gate centre: a tinted dome and lower white hemisphere around the
 * eye, drifting cloud puffs, three spiral cloud arms, short branching lightning strikes and aurora
 * ribbons. Each public method takes a GateDraw.Ctx and an age. Each fades in or out through
 * products of smooth() ramps and returns early when its factor is zero or its render pass is off.
 * Absorbing sprites go out only when c.shade() is on, and body, highlight and lightning output
 * only when c.glow() is on. Placement comes from the deterministic hash(), so the layout stays the
 * same from frame to frame.
 */
package net.synenor.client;

import static net.synenor.client.GateDraw.smooth;

import net.minecraft.world.phys.Vec3;

/** Атмосфера: небесный купол, облака, спиральные рукава, молнии и сияние. */
final class GateSky {

    private GateSky() {}

    // ═══════════════════════════════ Небосвод ═══════════════════════════════

    // Сетка купола: кольца по высоте и сегменты по азимуту
    private static final int RINGS = 6, SEGS = 24;
    /**
     * S scales the clouds, arms, lightning and aurora, so one change resizes them all; DOME_RADIUS
     * is a fixed distance from the eye.
     */
    private static final double DOME_RADIUS = 1500, DOME_ALPHA = 0.6, S = 4.0;

    /**
     * Полупрозрачный купол вокруг глаза: проявляется со временем и гаснет
     * по мере удаления глаза от врат.
     */
    static void dome(GateDraw.Ctx c, Vec3 gate, double age) {
        if (!c.shade()) return;
        // The first ramp's argument runs from 0 at age 30 to 1 at age 80; the second runs from 0
        // at 600 blocks between eye and gate to 1 at 920, and its factor is subtracted from one.
        double k = smooth((age - 30) / 50.0) * (1 - smooth((c.eye.distanceTo(gate) - 600) / 320));
        if (k <= 0) return;
        for (int j = 0; j < RINGS; j++) {
            for (int s = 0; s < SEGS; s++) {
                // Elevation bands run from the horizon (0) to the zenith (π/2) in RINGS steps;
                // azimuth covers the full circle in SEGS steps.
                double e0 = Math.PI / 2 * j / RINGS, e1 = Math.PI / 2 * (j + 1) / RINGS;
                double a0 = 2 * Math.PI * s / SEGS, a1 = 2 * Math.PI * (s + 1) / SEGS;
                // The alpha ramp's argument reaches 1 at an elevation of 0.7 rad, so the lowest
                // bands fade toward zero at the horizon.
                double k0 = DOME_ALPHA * k * smooth(e0 / 0.7), k1 = DOME_ALPHA * k * smooth(e1 / 0.7);
                GateDraw.gradient(c, at(c.eye, e0, a0), at(c.eye, e0, a1), at(c.eye, e1, a1), at(c.eye, e1, a0),
                        // У горизонта альфа нулевая и растёт с высотой.
                        ABSORB, k0, k0, k1, k1);
            }
        }
        // Нижняя полусфера — когда глаз поднимается выше уровня под вратами.
        double high = k * smooth((c.eye.y - (gate.y - 170 - 148) - 40) / 80.0);
        // The ramp's argument is 0 when eye.y is gate.y − 278 and 1 at gate.y − 198.
        if (high > 0) for (int j = 0; j < 3; j++) for (int s = 0; s < SEGS; s++) {
            // Negative elevations go below the eye in three bands, down to straight below.
            double e0 = -Math.PI / 2 * j / 3, e1 = -Math.PI / 2 * (j + 1) / 3;
            double a0 = 2 * Math.PI * s / SEGS, a1 = 2 * Math.PI * (s + 1) / SEGS;
            // j/1.5 grows with depth, so the white bands are clearest furthest below the eye.
            double k0 = high * 0.9 * smooth(j / 1.5), k1 = high * 0.9 * smooth((j + 1) / 1.5);
            GateDraw.gradient(c, at(c.eye, e0, a0), at(c.eye, e0, a1), at(c.eye, e1, a1), at(c.eye, e1, a0),
                0xFFFFFF, k0, k0, k1, k1);
        }
    }

    /**
     * Returns the point on a sphere of DOME_RADIUS around o; elevation 0 lies on the horizontal
     * plane and π/2 is straight up.
     */
    private static Vec3 at(Vec3 o, double elevation, double azimuth) {
        double h = Math.cos(elevation) * DOME_RADIUS;
        return o.add(Math.cos(azimuth) * h, Math.sin(elevation) * DOME_RADIUS, Math.sin(azimuth) * h);
    }

    // ═══════════════════════════════ Облака ═══════════════════════════════

    static final int CLOUDS = 64;
    // Цвета облаков: тень, тело, подсветка и кромка.
    static final int ABSORB = 0xFFEACC, CLOUD_BODY = 0x4A5F80, CLOUD_LIT = 0xBFEFFF, CLOUD_RIM = 0x7FE8FF;

    /**
     * Gives a value in [0,1) from the fractional part of a scaled sine; the same i and salt always
     * give the same value, and different salts give independent-looking streams for one index.
     */
    private static double hash(int i, int salt) {
        double x = Math.sin(i * 127.1 + salt * 311.7) * 43758.5453; return x - Math.floor(x);
    }

    static void clouds(GateDraw.Ctx c, Vec3 ctr, double age, double endK) {
        double on = smooth((age - 30) / 50.0);
        if (on <= 0 || (!c.shade() && !c.glow())) return;
        for (int i = 0; i < CLOUDS; i++) {
            // Rises over ages 236–241, then decays over the next 40, swelling the cloud ring
            // briefly.
            double push = smooth((age - 236) / 5.0) * (1 - smooth((age - 241) / 40.0)); // короткий толчок наружу
            // Each cloud cycles life from 0 to 1 with a per-cloud phase; on wrap it jumps back
            // inward, but env (sin of π·life) is zero at both ends, so the jump is hidden.
            double life = (hash(i, 1) + age * 0.0009) % 1.0;
            // Before endK and push, life 0 gives r = 52·4 = 208 and life 1 gives 212·4 = 848.
            double r = (52 + 160 * life) * S * (1 + 0.5 * smooth(endK) + 0.12 * push);
            double a = i * 2.399963 + hash(i, 2) * 0.6;
            double env = Math.pow(Math.sin(Math.PI * life), 0.6) * on;
            double size = (13 + 9 * hash(i, 3)) * S * (0.75 + 1.1 * life);
            Vec3 p = ctr.add(Math.cos(a) * r, ((hash(i, 4) - 0.5) * 18 - 4) * S, Math.sin(a) * r);
            // Horizontal unit vector from the cloud to the centre; r is at least 208, so the
            // vector is never zero length.
            Vec3 toward = ctr.subtract(p).multiply(1, 0, 1).normalize();
            // Each cloud is 4, 5 or 6 overlapping puffs, depending on i % 3.
            int n = 4 + (i % 3);
            for (int k = 0; k < n; k++) {
                double ox = (hash(i * 7 + k, 5) - 0.5) * size * 1.5;
                double oy = (hash(i * 7 + k, 6) - 0.5) * size * 0.7;
                double oz = (hash(i * 7 + k, 7) - 0.5) * size * 1.5;
                double sz = size * (0.55 + 0.6 * hash(i * 7 + k, 8));
                // Even puffs turn one way with age and odd puffs the other, giving a churning
                // look.
                double roll = hash(i * 7 + k, 9) * Math.PI * 2 + age * 0.002 * (k % 2 == 0 ? 1 : -1);
                Vec3 q = p.add(ox, oy, oz);
                if (c.shade()) GateDraw.sprite(c, q, sz * 1.15, 0.55 * env, GateSky.ABSORB, GateAtlas.SMOKE, roll); // тень
                if (c.glow()) {
                    GateDraw.sprite(c, q, sz, 0.1 * env, GateSky.CLOUD_BODY, GateAtlas.SMOKE, roll); // тело
                    // Only the first three puffs get a highlight shifted toward the centre: the
                    // bright colour for k 0, the rim colour otherwise.
                    if (k < 3) GateDraw.sprite(c, q.add(toward.scale(sz * 0.45)), sz * 0.7, 0.12 * env,
                            k == 0 ? GateSky.CLOUD_LIT : GateSky.CLOUD_RIM, GateAtlas.SMOKE, roll + 1.7); // подсветка к центру
                }
            }
        }
    }

    // ═══════════════════════════════ Рукава ═══════════════════════════════

    // Три спиральных рукава облаков вокруг центра
    static void arms(GateDraw.Ctx c, Vec3 ctr, double age, double endK) {
        // Fades in over ages 60–140, and its second factor reaches full strength as endK nears
        // 0.8, which takes the arms out.
        double on = smooth((age - 60) / 80.0) * (1 - smooth(endK / 0.8));
        if (on <= 0 || (!c.shade() && !c.glow())) return;
        for (int i = 0; i < 60; i++) {
            // Sixty sprites are dealt round-robin to three arms; m (0–19) is the position along an
            // arm.
            int arm = i % 3, m = i / 3;
            // The radius grows 5 per step and the angle 0.16 rad per step, so each arm spirals
            // outward, from about 384 to about 780 blocks.
            double r = (96 + 5 * m + 5 * hash(i, 11)) * S;
            double a = arm * Math.PI * 2 / 3 + m * 0.16 + hash(i, 12) * 0.25;
            double size = (20 + 14 * hash(i, 13)) * S;
            // Opacity falls linearly along the arm to about half at m = 19.
            double fade = on * (1 - 0.5 * m / 20.0);
            double roll = hash(i, 15) * Math.PI * 2 + age * 0.0015;
            Vec3 p = ctr.add(Math.cos(a) * r, (-6 - 12 * hash(i, 14)) * S, Math.sin(a) * r);
            if (c.shade()) GateDraw.sprite(c, p, size * 1.2, 0.5 * fade, GateSky.ABSORB, GateAtlas.SMOKE, roll);
            if (c.glow()) {
                GateDraw.sprite(c, p, size, 0.08 * fade, GateSky.CLOUD_BODY, GateAtlas.SMOKE, roll);
                GateDraw.sprite(c, p.add(size * 0.3, -size * 0.25, -size * 0.25), size * 0.7, 0.07 * fade, GateSky.CLOUD_RIM, GateAtlas.SMOKE, roll + 1.7);
            }
        }
    }

    // ═══════════════════════════════ Молнии ═══════════════════════════════

    static void lightning(GateDraw.Ctx c, Vec3 ctr, double age, double endK, boolean storm) {
        // Strikes need age 80 or more, endK of 0.7 or less, and the glow pass.
        if (age < 80 || endK > 0.7 || !c.glow()) return;
        // В режиме storm и в окне 138–266 разряд идёт в каждом слоте, иначе — примерно в половине.
        boolean descent = storm || (age > 138 && age < 266);
        for (int back = 0; back < 2; back++) { // текущий и предыдущий слот — перекрытие не рвётся
            // Time is cut into 19-unit slots; the previous slot is also checked, because a strike
            // can start up to 8 units into its slot and last 7, running past the slot's end.
            int slot = (int) Math.floor(age / 19) - back;
            double t = age - slot * 19 - hash(slot, 21) * 8;
            // t outside 0–7 means the slot's strike is not showing; outside descent, slots whose
            // hash exceeds 0.5 stay dark.
            if (t < 0 || t > 7 || (!descent && hash(slot, 22) > 0.5)) continue;
            // Rises linearly over the first unit, then decays with time constant 2.2, times a
            // flicker between 0.3 and 1; for example t = 3 gives exp(−2/2.2) ≈ 0.40 before
            // flicker.
            double env = (t < 1 ? t : Math.exp(-(t - 1) / 2.2)) * (0.65 + 0.35 * Math.sin(t * 5.1));
            // The source lies at a random angle, at 248–688 blocks from the centre.
            double a = hash(slot, 23) * Math.PI * 2, r = (62 + 110 * hash(slot, 24)) * S;
            double dir = a + 1.3 + hash(slot, 25) * 2.0; // начальное направление ствола
            // The −32 vertical offset is not multiplied by S.
            Vec3 at = ctr.add(Math.cos(a) * r, -32, Math.sin(a) * r);
            GateDraw.sprite(c, at, 46 * S, 0.5 * env, GateSky.CLOUD_LIT); // источник разряда
            GateDraw.sprite(c, at, 16 * S, 0.6 * env, 0xFFFFFF);
            for (int j = 0; j < 7; j++) { // ломаный ствол из семи звеньев
                // Each segment turns by up to ±0.7 rad, giving the jagged path.
                dir += (hash(slot * 9 + j, 26) - 0.5) * 1.4;
                // Each step is 36 blocks horizontally; the vertical offset of −12 to +8 leans
                // downward.
                Vec3 next = at.add(Math.cos(dir) * 9 * S, (hash(slot * 9 + j, 27) - 0.6) * 5 * S, Math.sin(dir) * 9 * S);
                // Ширина ствола перпендикулярна взгляду
                Vec3 side = next.subtract(at).cross(at.subtract(c.eye));
                // Skipped when the segment points along the line of sight, since no width
                // direction exists.
                if (side.lengthSqr() > 1e-8) {
                    side = side.normalize().scale(3.6);
                    // At j = 6 the alpha is still a quarter of full, so the tail thins without
                    // vanishing.
                    double al = 0.9 * env * (1 - j / 8.0); // хвост разряда тает по всей длине
                    // Two quads run from the centre line (full alpha) out to zero-alpha edges 3.6
                    // blocks away on each side, making a soft-edged bolt.
                    GateDraw.gradient(c, at.subtract(side), at, next, next.subtract(side), 0xFFFFFF, 0, al, al, 0);
                    GateDraw.gradient(c, at, at.add(side), next.add(side), next, 0xFFFFFF, al, 0, 0, al);
                }
                at = next;
            }
        }
    }

    // ═══════════════════════════════ Сияние ═══════════════════════════════

    private static final int[] AURORA = { 0x5CFFC8, 0x7FE8FF, 0x9C8CFF };

    // Ленты сияния: шесть ближних и шесть дальних дуг вокруг центра
    static void aurora(GateDraw.Ctx c, Vec3 ctr, double age, double k) {
        if (k <= 0 || !c.glow()) return;
        // Each ribbon has 22 segments, built from 23 sample points.
        int n = 22;
        for (int j = 0; j < 12; j++) {
            boolean far = j >= 6;
            // The six near ribbons sit 60° apart; the far six are turned 0.5 rad, and all drift
            // slowly with age.
            double mid = j * Math.PI * 2 / 6 + (far ? 0.5 : 0.0) + 0.5 * Math.sin(j * 2.1) + age * 0.0006;
            double span = 0.9 + 0.5 * hash(j, 31);
            double radius = ((far ? 215 : 118) + (far ? 70 : 55) * hash(j, 32)) * S;
            double base = ctr.y - ((far ? 96 : 58) + 30 * hash(j, 33)) * S;
            double height = ((far ? 52 : 34) + 26 * hash(j, 34)) * S;
            double prevA = 0;
            Vec3 prevB = null, prevT = null;
            // Each sample point gives a base and top; the quads join the previous sample to the
            // current one, so the first sample only primes prevB, prevT and prevA.
            for (int s = 0; s <= n; s++) {
                double u = (double) s / n;
                double phi = mid + (u - 0.5) * span;
                double r = radius + 28 * Math.sin(u * 9 + age * 0.017 + j * 1.3);
                double y = base + 20 * Math.sin(u * 6 - age * 0.013 + j);
                Vec3 b = new Vec3(ctr.x + Math.cos(phi) * r, y, ctr.z + Math.sin(phi) * r);
                Vec3 t = b.add(0, height * (0.75 + 0.25 * Math.sin(u * 14 + age * 0.03 + j * 2)), 0);
                // sin(πu) makes the alpha zero at both ribbon ends; the second factor adds shimmer
                // bands.
                double al = 0.32 * k * Math.sin(Math.PI * u) * (0.55 + 0.45 * Math.sin(u * 37 + age * 0.045 + j * 5));
                if (prevB != null) {
                    // юбка под лентой и сама лента
                    Vec3 skirt = new Vec3(0, -0.22 * height, 0);
                    // The skirt fades from the ribbon base to zero 22% of the height below it, and
                    // the ribbon itself fades from its base to zero at its top.
                    GateDraw.gradient(c, prevB.add(skirt), b.add(skirt), b, prevB, AURORA[j % 3], 0, 0, 0.6 * al, 0.6 * prevA);
                    GateDraw.gradient(c, prevB, b, t, prevT, AURORA[j % 3], 0.6 * prevA, 0.6 * al, 0, 0);
                    // лучи поверх ленты, пропуская шов текстуры
                    double p0 = (u - 1.0 / n) * 2 % 1.0;
                    double p1 = p0 + 2.0 / n;
                    if (p1 <= 1.001) GateDraw.tex(c, prevB, b, t, prevT, GateAtlas.RAYS, p0, Math.min(1.0, p1), 0, 1,
                            AURORA[(j + 1) % 3], prevA, al, 0, 0);
                }
                prevB = b;
                prevT = t;
                prevA = al;
            }
        }
    }
}
