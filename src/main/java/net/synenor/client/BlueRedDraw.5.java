/*
 * Draws the client-side visuals of the purple charge as pure functions of elapsed ticks: `purple`
 * runs the timeline from the merge through the growing orb to the detonation, and hands off to
 * `purpleBurst` and `groundCrawl`. `purpleAftermath` covers what follows once the burst is over.
 * All randomness comes from fixed seeds fed to `hash`, `nvec` and the noise helpers, so the same
 * age always gives the same picture. The static ground fields and the `CHARGED` list are shared
 * state read on every frame. When ground data is absent, the strikes, the crawl and the aftermath
 * are skipped.
 */
package net.synenor.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleBinaryOperator;

import net.synenor.config.SyneNorConfig;
import net.synenor.skill.BlueRedRules;
import net.minecraft.world.phys.Vec3;

final class BlueRedDraw {

    /** Ground height under the charge, or NaN when unknown. */
    static double groundY = Double.NaN;
    /** Ground height at (x, z); null when not available. */
    static DoubleBinaryOperator groundAt = null;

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
        // Timeline in ticks: before `MERGE` the charge is still converging, `DETONATE` is the
        // burst, and `END` is where everything has faded.
        final int DETONATE = 300;
        final int END = 412;
        final int MERGE = 194;
        final double WHITEOUT = 18.0;

        // `blast` climbs from 0 at tick 300 to 1 at tick 318; at age 309 it is 0.5.
        double blast = GateDraw.clamp01((age - DETONATE) / 18.0);
        // `silence` holds at 1 until tick 318, then falls linearly over the remaining 94 ticks; at
        // age 365 it is 1 - 47/94 = 0.5.
        double silence = 1.0 - GateDraw.clamp01((age - DETONATE - WHITEOUT) / (END - DETONATE - WHITEOUT));
        // At age 412 or later, `silence` is 0 and nothing at all is drawn.
        if (silence <= 0) return;

        // Screen tint, fading with distance from the charge.
        double deaf = GateDraw.smooth((age - 10) / 30.0) * silence
                * GateDraw.clamp01(1.0 - camera.distanceTo(center) / 120.0);
        // `drone` rises in the ticks just before detonation, is cancelled as `blast` reaches 1,
        // and brightens the tint.
        double drone = GateDraw.smooth((age - (DETONATE - 18)) / 16.0) * (1 - blast);
        if (c.body() && deaf > 0) {
            GateDraw.sprite(c, camera.add(look.scale(1.0)), 6.0, (0.4 + 0.4 * drone) * deaf, 0x2A0650,
                    BlueRedAtlas.SOLID);
        }

        // A second tint appears only once detonation has begun, and fades with `silence`.
        double dazzle = age < DETONATE ? 0 : GateDraw.smooth((age - DETONATE) / 6.0) * silence;
        if (c.body() && dazzle > 0) {
            GateDraw.sprite(c, camera.add(look.scale(1.1)), 6.0, 0.42 * dazzle, 0x3A0C78, BlueRedAtlas.SOLID);
        }

        // `whip` ramps up from tick 270 and decays between ticks 310 and 340, scaled down to 0 at
        // 90 blocks from the center.
        double whip = GateDraw.smooth((age - (DETONATE - 30)) / 30.0)
                * (1 - GateDraw.clamp01((age - DETONATE - 10.0) / 30.0))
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
        if (age < MERGE) {
            converge(c, base, age, camera, look);
            return;
        }

        double swell = purpleSize(age);
        // `squeeze` measures progress from merge to detonation; it uses `smooth` of (age - 194) /
        // 106, an argument that is 0.5 at age 247.
        double squeeze = GateDraw.smooth((age - MERGE) / (DETONATE - MERGE));
        double held = 1.0 - blast;
        double pulse = 1.0 + 0.05 * Math.sin(age * 0.31) + 0.035 * Math.sin(age * 0.77 + 1.0)
                - 0.08 * squeeze * squeeze * GateDraw.smooth((age - DETONATE + 12.0) / 12.0) * held;
        double quake = (0.05 + 0.35 * squeeze * squeeze) * held;
        // The shake amplitude grows with the square of `squeeze` and drops to 0 as `blast` reaches
        // 1, so the orb trembles hardest just before it bursts.
        center = center.add(jitter(age, quake, 37L));

        // Fades the orb out when the camera is inside it.
        double inside = GateDraw.smooth((camera.distanceTo(center) - swell * 0.85) / (swell * 0.35));
        double clear = GateDraw.smooth((age - DETONATE - 12.0) / 20.0);
        // `body` scales every body-pass layer, and combines the blast dimming, the end fade, the
        // post-burst clear and the camera-inside fade.
        double body = (1 - blast * 0.6) * silence * (1 - clear) * inside;
        double calm = 1.0 - 0.8 * drone;

        if (c.body()) {
            // Cross-fade between the three orb levels.
            double w1 = GateDraw.smooth((squeeze - 0.5) / 0.2);
            double w2 = GateDraw.smooth((age - DETONATE) / 6.0);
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

            if (age >= DETONATE) purpleSmoke(c, center, swell, age - DETONATE, silence);
        }

        if (!c.glow()) return;

        // Rings expanding out from the orb.
        for (int i = 0; i < 3; i++) {
            // With period 9 and offsets of 3 ticks, the three rings are a third of a cycle apart;
            // at age 0 their phases are 0, 1/3 and 2/3.
            double phase = ((age + i * 3) / 9.0) % 1.0;
            fxFlat(c, center, swell * (1.1 + 1.6 * phase), 4, 840 + i, 0xF064FF,
                    0.2 * (1 - phase) * held * silence);
        }

        stormBands(c, center, swell, age, 16, silence * blast * (1 - clear) * inside);

        // Streaks drawn in while charging, and thrown out once it bursts.
        streaks(c, center, swell * 0.95, swell * 4.0, age, (int) (40.0 * held),
                0xF064FF, 860, 1.1, 0.5 * held * silence, true);
        streaks(c, center, swell * 0.4, swell * 2.2, age, (int) (140.0 * blast),
                0xF064FF, 1100, 2.6, blast * silence * (1 - GateDraw.clamp01((age - DETONATE - 10.0) / 30.0)), false);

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
                    swell * (0.6 + 0.3 * hash(2520 + i)), 3, 2530 + i,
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
                    ? 1.0 - GateDraw.clamp01((age - DETONATE - 8.0) / 40.0)
                    : calm;
            liveBolt(c, start, start.add(dir.scale(reach)), 10, 0.35,
                    0.1 + 0.12 * blast, gleams ? 0xF064FF : 0x9A2CFF,
                    silence * steady, 1800 + i * 23, age, 0.6);
        }

        // Forks walking out across the ground until shortly after the burst.
        double walking = GateDraw.smooth((age - MERGE) / 30.0)
                * (1 - GateDraw.clamp01((age - DETONATE - 6.0) / 14.0)) * silence;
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
            fxFlat(c, hit.add(0, 0.1, 0), 1.5 + fade * 1.2, 4, 1990 + k, 0xF6D8FF, 0.8 * a);
            sparks(c, hit, 1.0 + fade * 0.5, age, 24, 0xF6D8FF, 2000 + k * 5);
        }

        // Shockwave rings at the burst.
        if (blast > 0) {
            // The shockwave strength `r` is 1 at the instant of detonation, and falls to 0 as
            // `blast` completes.
            double r = (1 - blast) * silence * inside;
            fxFlat(c, center.add(0, -1, 0), swell * 1.8, 4, 210, 0xF064FF, r);
            fxSprite(c, center, swell * 2.4, 7, 211, 0xF064FF, r, age * 0.01);
            fxFlat(c, center.add(0, -1, 0), swell * 2.6 * blast, 4, 213, 0xF064FF, r * 0.8);
            fxSprite(c, center, swell * 3.0 * blast, 4, 214, 0xF064FF, r * 0.6, 0);
            fxSprite(c, center, swell * 1.3, 4, 212, 0xF064FF, r, 0);
        }

        if (age >= DETONATE) purpleBurst(c, center, age - DETONATE, silence);

        // The ground wave: seven rings, five ticks apart.
        if (age >= DETONATE) {
            double travel = age - DETONATE;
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
        double seen = age < DETONATE ? 0 : 1.0 - GateDraw.clamp01((age - DETONATE) / 4.0);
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
            fxBeam(c, from, from.add(dir.scale(len)), w, w * 0.05, 5, 3150 + i,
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
        if (groundAt == null || after > 420.0) return;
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
            double loy = groundAt.applyAsDouble(ox, oz);
            if (Double.isNaN(loy)) continue;
            double hy = loy + 25 + 35 * hash(seed + 3);
            // Each chunk falls from 25 to 60 blocks above its ground as `hy` - 0.025 × `walked`²;
            // its y is clamped so it rests on the ground.
            double tower = hy - 0.025 * walked * walked;
            double size = 0.35 + 0.55 * hash(seed + 4);
            Vec3 at = new Vec3(ox + 0.02 * walked * snoise(seed + 5, 0),
                    Math.max(loy + size * 0.5, tower), oz);
            if (tower > loy) {
                // While falling, the body pass draws the chunk, and any other pass draws a small
                // glow above it.
                if (c.body()) fxSprite(c, at, size, 10, (int) (seed % 977), new int[] {
                        0x2A0E50, 0x5A2A9A, 0x8A4AD0 }[i % 3], 0.95, walked * (0.15 + 0.2 * hash(seed + 6)));
                else glow(c, at.add(0, size * 1.5, 0), size * 0.9, 0.25, 0xF064FF);
            } else if (c.glow()) {
                // Landed: a short flash at the tick it hit the ground.
                double landed = Math.sqrt(2 * (hy - loy) / 0.05);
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

}
