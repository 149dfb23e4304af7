/*
 * Geometry and timing for the sword rain, shared by SwordRainRenderer's passes, its tick-time
 * planting and the cinematic. Everything is worked out again each frame from the frame's ages and
 * SwordRainSequence, except the per-caster sky cache: wall positions, shot directions and landing
 * heights, which are fixed for a cast once its finisher is known. emitScene draws one layer of one
 * cast through GateDraw: 0 solid blades (depth-writing), 1 additive glow, 2 blade skins on the
 * sword sheet (falling blades, always drawn), 3 wall skins on the sheet, 4 additive glints.
 * Time comes in two flavours: the frame's ages have the hit stop taken out, while blades that are
 * planted on exact ticks are timed on the raw attack age that unstop() gives back.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

import net.synenor.skill.SwordRainSequence;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class SwordRainDraw {
    private SwordRainDraw() {}

    /** Ground height under a column, or NaN where there is none. */
    @FunctionalInterface
    interface Ground {
        double y(double x, double z);
    }

    /** Block under the local caster's crosshair while it waits for the command; null otherwise. */
    static Vec3 aim;
    /** Camera forward for this frame; blades well behind the camera are skipped. */
    static Vec3 view = new Vec3(0, 0, 1);

    /** The whole sword sheet, so a blade quad maps hilt to tip along u. */
    private static final GateAtlas.Region SHEET = new GateAtlas.Region(0, 0, GateAtlas.SIZE, GateAtlas.SIZE);

    /** Blade lengths: wall and rain swords, hit swords, finale swords, flank and giant blades. */
    static final double SWORD = 6.5, HIT_SWORD = 5.2, FINALE_SWORD = 11.05, FLANK = 60, GIANT = 150;
    /** Height the flank blades drop from. */
    static final double FLANK_DROP = 140;
    /** Ticks of each hit stop and the speed time keeps during it. */
    private static final double[][] STOPS = {
            {SwordRainSequence.IMPACTS[0], 4}, {SwordRainSequence.IMPACTS[1], 2}, {SwordRainSequence.IMPACTS[2], 2}};
    private static final double STOP_SPEED = 0.15;
    /** Finale swords fall this many ticks. */
    static final double FINALE_TICKS = 13;
    /** Attack age at which the camera and the night are handed back. */
    static final double CLOSE = SwordRainSequence.DROP_AT + 25;

    static final int STEEL = 0xC6CFDD, DARK = 0x30343E, GOLD = 0xFFD27A, EDGE = 0x9FD8FF, WHITE = 0xF4F8FF;

    // ---- Timing ---------------------------------------------------------

    /**
     * Attack age with the hit stops taken out: after each impact time runs at 0.15 speed for a
     * few ticks, so the held time grows there and stays constant afterwards. For example, raw 332
     * is 2 ticks into the first stop and gives 330 + 0.3.
     */
    static double hitStop(double attack) {
        if (attack < 0) return attack;
        double held = 0;
        for (double[] s : STOPS) {
            double t = attack - s[0];
            if (t > 0) held += Math.min(t, s[1]) * (1 - STOP_SPEED);
        }
        return attack - held;
    }

    /** The raw attack age behind a hit-stopped one; the inverse of hitStop. */
    static double unstop(double stopped) {
        if (stopped < 0) return stopped;
        double shift = 0;
        for (double[] s : STOPS) {
            double begin = s[0] - shift;
            if (stopped <= begin) break;
            double inside = stopped - begin;
            if (inside < s[1] * STOP_SPEED) return s[0] + inside / STOP_SPEED;
            shift += s[1] * (1 - STOP_SPEED);
        }
        return stopped + shift;
    }

    private static final Map<Integer, int[]> STARTS = new ConcurrentHashMap<>();

    /**
     * Attack tick each shot starts falling, in shot order: the shots the server's volley releases
     * on tick t, that is from round(n * fallen(t)) up to round(n * fallen(t + 1)), all start at t.
     * Cached per count, so callers share the array.
     */
    static int[] fallStarts(int shots) {
        return STARTS.computeIfAbsent(shots, n -> {
            int[] out = new int[n];
            int j = 0;
            for (int t = 0; t <= SwordRainSequence.A6 && j < n; t++) {
                int upTo = (int) Math.round(n * SwordRainSequence.fallen(t + 1));
                while (j < upTo && j < n) out[j++] = t;
            }
            while (j < n) out[j++] = SwordRainSequence.A6;
            return out;
        });
    }

    /**
     * Night depth 0 to 1: it falls from build age 20 to the first swords at WAVE and lifts again
     * from the caster's drop, clearing before the clouds come back.
     */
    static double night(SwordRainRenderer.Frame f) {
        double in = GateDraw.smooth((f.age() - 20.0) / (SwordRainSequence.WAVE - 20.0));
        double out = f.attackAge() < 0 ? 0 : GateDraw.smooth((f.attackAge() - SwordRainSequence.DROP_AT) / 60.0);
        return in * (1 - out);
    }

    // ---- Geometry -------------------------------------------------------

    /**
     * The caster's hovering position: rises HOVER blocks over the 14 ticks after JUMP and comes
     * down over 10 ticks from DROP_AT. The server lowers the hover under a ceiling, which is not
     * known here.
     */
    static Vec3 caster(SwordRainRenderer.Frame f) {
        double rise = GateDraw.smooth((f.age() - SwordRainSequence.JUMP) / 14.0);
        double drop = f.attackAge() < SwordRainSequence.DROP_AT ? 0
                : GateDraw.smooth((f.attackAge() - SwordRainSequence.DROP_AT) / 10.0);
        return f.anchor().add(0, SwordRainSequence.HOVER * rise * (1 - drop), 0);
    }

    /**
     * Tip of the giant blade: it hangs IMPACT blocks over the finisher, falls on finisherDrop's
     * cubic between F2 and F4 and sinks six blocks into the ground after the impact.
     */
    static Vec3 giantTip(SwordRainRenderer.Frame f) {
        double c = f.attackAge();
        double sink = c < SwordRainSequence.IMPACT ? 0 : 6 * GateDraw.smooth((c - SwordRainSequence.IMPACT) / 6.0);
        return f.finisher().add(0, SwordRainSequence.IMPACT * (1 - SwordRainSequence.finisherDrop(c)) - sink, 0);
    }

    /**
     * Ground point of blade k: 0 the finisher itself, 1 and 2 the flanks beside it. With a ground
     * the height is taken from it where it has one.
     */
    static Vec3 bladeGround(SwordRainRenderer.Frame f, int k, Ground ground) {
        Vec3 p = SwordRainSequence.bladePoint(f.anchor(), f.finisher(), k);
        if (ground != null) {
            double y = ground.y(p.x, p.z);
            if (Double.isFinite(y)) return new Vec3(p.x, y, p.z);
        }
        return p;
    }

    /**
     * Travel direction of a sword striking a reported hit: down from the wall behind the caster,
     * so it leans forward along the yaw, with a small lean per hit from its tick and position.
     */
    static Vec3 hitDir(Vec3 at, long tick, float yaw) {
        double yr = Math.toRadians(yaw);
        long seed = tick * 31L + (long) Math.floor(at.x) * 7L + (long) Math.floor(at.z);
        double sx = hash(seed, 1) - 0.5, sz = hash(seed, 2) - 0.5;
        return new Vec3(-Math.sin(yr) * 0.45 + sx * 0.5, -1, Math.cos(yr) * 0.45 + sz * 0.5).normalize();
    }

    /**
     * Direction of shot j from its wall home: toward a point scattered around the finisher the way
     * the server scatters its rain craters (4 to 76 blocks out, sqrt-spread), always falling.
     */
    static Vec3 shotDir(Vec3 home, Vec3 finisher, int j, float yaw) {
        double th = hash(j, 11) * Math.PI * 2;
        double r = 4 + 72 * Math.sqrt(hash(j, 12));
        Vec3 d = finisher.add(Math.cos(th) * r, 0, Math.sin(th) * r).subtract(home);
        double flat = Math.hypot(d.x, d.z);
        if (flat < 1e-3) {
            double yr = Math.toRadians(yaw);
            d = new Vec3(-Math.sin(yr), d.y, Math.cos(yr));
            flat = 1;
        }
        // A target at or above the wall would never be reached, so the slope is kept downward.
        return new Vec3(d.x, Math.min(d.y, -0.3 * flat - 1), d.z).normalize();
    }

    /**
     * Height where a shot from home along dir meets the ground: marched in 3-block steps, then
     * halved six times. Columns without ground are passed over; a shot that falls 120 below refY
     * without landing returns refY - 120, the marker for a shot into the void.
     */
    static double landing(Vec3 home, Vec3 dir, Ground ground, double refY) {
        double floor = refY - 120;
        if (!(dir.y < 0) || home.y <= floor) return floor;
        double end = (home.y - floor) / -dir.y;
        double last = 0;
        for (double t = 0; ; t = Math.min(end, t + 3)) {
            if (below(home, dir, t, ground)) {
                double lo = last, hi = t;
                for (int i = 0; i < 6; i++) {
                    double mid = (lo + hi) * 0.5;
                    if (below(home, dir, mid, ground)) hi = mid;
                    else lo = mid;
                }
                return Math.max(floor, home.y + dir.y * hi);
            }
            if (t >= end) return floor;
            last = t;
        }
    }

    private static boolean below(Vec3 home, Vec3 dir, double t, Ground ground) {
        double x = home.x + dir.x * t, z = home.z + dir.z * t;
        double g = ground.y(x, z);
        return Double.isFinite(g) && home.y + dir.y * t <= g;
    }

    /**
     * Finale sword j as {start x, y, z, end x, y, z, start tick, fall ticks}. The swords ring out
     * from the finisher to 170 blocks and start later the farther out they land, over
     * FINALE_SPREAD ticks from FINALE, falling FINALE_TICKS at FINALE_FALL blocks a tick with a
     * slight outward lean. A column without ground ends at finisher y - 120.
     */
    static double[] finaleSword(SwordRainRenderer.Frame f, int j, Ground ground) {
        Vec3 fin = f.finisher();
        double th = hash(j, 22) * Math.PI * 2;
        double spread = Math.sqrt(hash(j, 21));
        double r = 8 + 162 * spread;
        double x = fin.x + Math.cos(th) * r, z = fin.z + Math.sin(th) * r;
        double gy = ground == null ? fin.y : ground.y(x, z);
        double endY = Double.isFinite(gy) ? gy : fin.y - 120;
        Vec3 dir = new Vec3(Math.cos(th) * 0.18, -1, Math.sin(th) * 0.18).normalize();
        double length = SwordRainSequence.FINALE_FALL * FINALE_TICKS;
        Vec3 end = new Vec3(x, endY, z);
        Vec3 start = end.subtract(dir.scale(length));
        double startTick = SwordRainSequence.FINALE + SwordRainSequence.FINALE_SPREAD * spread + 1.5 * hash(j, 23);
        return new double[]{start.x, start.y, start.z, end.x, end.y, end.z, startTick, FINALE_TICKS};
    }

    // ---- Sky cache --------------------------------------------------------

    /**
     * One cast's wall and shots. The wall depends on anchor, yaw and count; directions and
     * landings also on the finisher, so they are dropped when it moves.
     */
    private static final class Sky {
        final long startedAt;
        final Vec3 anchor;
        final float yaw;
        final int count;
        final Vec3[] homes;
        Vec3 finisher;
        Vec3[] dirs;
        double[] lands;

        Sky(SwordRainRenderer.Frame f) {
            startedAt = f.startedAt();
            anchor = f.anchor();
            yaw = f.yaw();
            count = f.skySwords();
            homes = new Vec3[count];
            for (int i = 0; i < count; i++) {
                homes[i] = SwordRainSequence.skySword(anchor, yaw, f.seed(), i, count, f.radius());
            }
        }

        boolean fits(SwordRainRenderer.Frame f) {
            return startedAt == f.startedAt() && anchor.equals(f.anchor()) && yaw == f.yaw() && count == f.skySwords();
        }
    }

    private static final Map<Integer, Sky> SKY = new HashMap<>();

    static void forgetSkyCache(int casterId) {
        SKY.remove(casterId);
    }

    static void clearSkyCache() {
        SKY.clear();
    }

    private static Sky sky(SwordRainRenderer.Frame f) {
        Sky sky = SKY.get(f.casterId());
        if (sky == null || !sky.fits(f)) {
            sky = new Sky(f);
            SKY.put(f.casterId(), sky);
        }
        if (sky.finisher == null || !sky.finisher.equals(f.finisher())) {
            sky.finisher = f.finisher();
            sky.dirs = new Vec3[sky.count * SwordRainSequence.SHOTS];
            sky.lands = new double[sky.count * SwordRainSequence.SHOTS];
            Arrays.fill(sky.lands, Double.NaN);
        }
        return sky;
    }

    private static Vec3 dir(Sky sky, int j) {
        Vec3 d = sky.dirs[j];
        if (d == null) {
            d = shotDir(sky.homes[SwordRainSequence.shooter(j, sky.count)], sky.finisher, j, sky.yaw);
            sky.dirs[j] = d;
        }
        return d;
    }

    private static double land(Sky sky, int j, Ground ground) {
        double y = sky.lands[j];
        if (Double.isNaN(y)) {
            y = landing(sky.homes[SwordRainSequence.shooter(j, sky.count)], dir(sky, j), ground, sky.anchor.y);
            sky.lands[j] = y;
        }
        return y;
    }

    // ---- Scene ----------------------------------------------------------

    /**
     * Emits one layer of one cast, eye-relative through m, and returns the quad count. hits is
     * only given to layers 1 and 2; now is raw game time, the clock hits are stamped with.
     */
    static int emitScene(VertexConsumer v, Matrix4f m, SwordRainRenderer.Frame f, Vec3 eye, int layer, Ground ground,
                         List<SwordRainRenderer.Hit> hits, double now) {
        if (f == null || f.anchor() == null || !Double.isFinite(f.age()) || f.age() < 0
                || !Double.isFinite(eye.x + eye.y + eye.z)) return 0;
        GateDraw.Ctx c = ctx(v, m, eye, layer);
        Sky sky = sky(f);
        double attack = f.attackAge();
        double raw = unstop(attack);
        build(c, f);
        wall(c, f, sky, raw);
        if (layer == 3) halo(c, f, attack);
        if (attack >= 0) {
            rain(c, f, sky, raw, ground);
            giant(c, f, attack);
            flanks(c, f, attack, ground);
            impacts(c, f, attack, ground);
            finale(c, f, raw, ground);
        }
        if (hits != null) hits(c, f, hits, now);
        marker(c, f);
        return c.quads;
    }

    /** Blades left standing in the ground, fading over the last 24 of their 224 ticks. */
    static int emitPlanted(VertexConsumer v, Matrix4f m, Vec3 eye, List<SwordRainRenderer.Planted> planted, double now) {
        GateDraw.Ctx c = ctx(v, m, eye, 2);
        for (SwordRainRenderer.Planted p : planted) {
            if (!room(c)) break;
            double age = now - p.tick();
            double alpha = GateDraw.smooth(age / 2.0)
                    * (1 - GateDraw.smooth((age - SwordRainRenderer.PLANTED_FADE) / 24.0));
            // The tip sits 0.6 under the entry point and the rest stands out of the ground.
            Vec3 tip = p.at().add(p.dir().scale(0.6));
            blade(c, tip, p.dir(), p.length() + 0.6, half(p.length()), alpha);
        }
        return c.quads;
    }

    /**
     * Blades lodged in mobs, carried by the entity position at; an entity that is not loaded this
     * frame hides its blades. They fade over their last 20 ticks.
     */
    static int emitStuck(VertexConsumer v, Matrix4f m, Vec3 eye, List<SwordRainRenderer.Stuck> stuck,
                         IntFunction<Vec3> at, double now) {
        GateDraw.Ctx c = ctx(v, m, eye, 2);
        double life = SwordRainRenderer.HIT_MEMORY + 160;
        for (SwordRainRenderer.Stuck s : stuck) {
            if (!room(c)) break;
            Vec3 base = at.apply(s.entity());
            if (base == null) continue;
            double age = now - s.tick();
            double alpha = 1 - GateDraw.smooth((age - (life - 20)) / 20.0);
            Vec3 tip = base.add(s.offset()).add(s.dir().scale(0.5));
            blade(c, tip, s.dir(), 2.6, half(HIT_SWORD) * 0.6, alpha);
        }
        return c.quads;
    }

    private static GateDraw.Ctx ctx(VertexConsumer v, Matrix4f m, Vec3 eye, int layer) {
        GateDraw.Ctx c = new GateDraw.Ctx();
        c.v = v;
        c.m = m;
        c.eye = eye;
        c.layer = layer;
        // Blades stay solid up to the lens; only the glow fades right at it.
        c.nearMin = 0.3;
        c.nearMax = 1.2;
        return c;
    }

    /** Whether the layer's budget still has room. */
    private static boolean room(GateDraw.Ctx c) {
        return c.quads < SwordRainRenderer.budget(c.layer) && GateDraw.room(c);
    }

    /** Blade half-width for a length, HALF at the 6.5-block wall sword. */
    private static double half(double length) {
        return SwordRainSequence.HALF * length / SWORD * 0.5;
    }

    /**
     * The caster's build beats, glow only: a flicker at the glitch, the bang ring at BANG and the
     * wave rolling out along the wall from WAVE.
     */
    private static void build(GateDraw.Ctx c, SwordRainRenderer.Frame f) {
        if (c.layer != 1 || f.attackAge() >= 0) return;
        double age = f.age();
        Vec3 body = caster(f).add(0, 1, 0);
        double glitch = age - 28;
        if (glitch >= 0 && glitch < SwordRainSequence.GLITCH) {
            GateDraw.halo(c, body, 2.5, 0.6 * Math.abs(Math.sin(glitch * 2.3)), EDGE);
        }
        double bang = age - SwordRainSequence.BANG;
        if (bang >= 0 && bang < 16) {
            double k = bang / 16;
            GateBeams.ring(c, f.anchor().add(0, 0.2, 0), 4 + 60 * Math.sqrt(k), 2.5, 0.8 * (1 - k), WHITE, 64);
            GateDraw.halo(c, body, 6 * (1 - k) + 1, 0.9 * (1 - k), WHITE);
        }
        double wave = age - SwordRainSequence.WAVE;
        if (wave >= 0 && wave < SwordRainSequence.SPREAD) {
            double k = wave / SwordRainSequence.SPREAD;
            Vec3 centre = SwordRainSequence.wallPoint(f.anchor(), f.yaw(), 0, -14);
            GateDraw.halo(c, centre, 10 + 30 * k, 0.25 * (1 - k), EDGE);
        }
    }

    /**
     * The wall: each sword emerges from below its home over EMERGE_TICKS once born, and during the
     * attack leaves with each of its SHOTS shots and re-forms RISE_TICKS later, staggered by up to
     * RISE_SPREAD. After its last shot the home stays empty.
     */
    private static void wall(GateDraw.Ctx c, SwordRainRenderer.Frame f, Sky sky, double raw) {
        if (c.layer == 2 || f.age() < SwordRainSequence.WAVE) return;
        int[] starts = raw >= 0 ? fallStarts(sky.count * SwordRainSequence.SHOTS) : null;
        double yr = Math.toRadians(f.yaw());
        Vec3 idle = new Vec3(-Math.sin(yr) * 0.35, -1, Math.cos(yr) * 0.35).normalize();
        double hush = raw < 0 ? 1 : 0.35 + 0.65 * GateDraw.smooth((raw - SwordRainSequence.HUSH) / 10.0);
        for (int i = 0; i < sky.count && room(c); i++) {
            double born = SwordRainSequence.skySwordBorn(i, sky.count);
            double emerge = GateDraw.smooth((f.age() - born) / SwordRainSequence.EMERGE_TICKS);
            if (emerge <= 0) continue;
            Vec3 dir = idle;
            if (starts != null) {
                int last = -1;
                for (int s = 0; s < SwordRainSequence.SHOTS; s++) {
                    if (starts[SwordRainSequence.shotOf(i, s, sky.count)] <= raw) last = s;
                }
                if (last == SwordRainSequence.SHOTS - 1) continue;
                int next = SwordRainSequence.shotOf(i, last + 1, sky.count);
                dir = dir(sky, next);
                if (last >= 0) {
                    double left = starts[SwordRainSequence.shotOf(i, last, sky.count)]
                            + SwordRainSequence.RISE_SPREAD * hash(i, 5);
                    emerge = Math.min(emerge, GateDraw.smooth((raw - left) / SwordRainSequence.RISE_TICKS));
                    if (emerge <= 0) continue;
                }
            }
            Vec3 home = sky.homes[i];
            Vec3 tip = home.add(0, -SwordRainSequence.EMERGE * (1 - emerge), 0).add(dir.scale(SWORD * 0.5));
            switch (c.layer) {
                case 0, 3 -> blade(c, tip, dir, SWORD, half(SWORD), emerge);
                case 1 -> {
                    // A birth flash, then a faint edge glow dimmed by the hush.
                    double flash = 1 - GateDraw.smooth((f.age() - born) / 6.0);
                    if (flash > 0 && f.age() >= born) GateDraw.halo(c, home, 2.2, 0.5 * flash, WHITE);
                    glow(c, tip, dir, SWORD, half(SWORD), 0.22 * emerge * hush, EDGE);
                }
                case 4 -> glint(c, tip, f.age() + i * 7.3, 0.5 * emerge * hush);
                default -> { }
            }
        }
    }

    /**
     * The faded swords around the wall from SwordRainSequence.halo, drawn only as sheet skins: born
     * with the wall and let go over 40 ticks after the hush.
     */
    private static void halo(GateDraw.Ctx c, SwordRainRenderer.Frame f, double attack) {
        double[][] cells = SwordRainSequence.halo(f.skySwords());
        double go = attack < 0 ? 1 : 1 - GateDraw.smooth((attack - SwordRainSequence.HUSH) / 40.0);
        if (go <= 0) return;
        double yr = Math.toRadians(f.yaw());
        Vec3 dir = new Vec3(-Math.sin(yr) * 0.35, -1, Math.cos(yr) * 0.35).normalize();
        for (int i = 0; i < cells.length && room(c); i++) {
            double[] cell = cells[i];
            double born = SwordRainSequence.WAVE + cell[2] * SwordRainSequence.SPREAD;
            double emerge = GateDraw.smooth((f.age() - born) / SwordRainSequence.EMERGE_TICKS);
            if (emerge <= 0) continue;
            Vec3 home = SwordRainSequence.wallPoint(f.anchor(), f.yaw(), cell[0], cell[1]);
            blade(c, home.add(dir.scale(SWORD * 0.5)), dir, SWORD, half(SWORD), 0.6 * cell[3] * emerge * go);
        }
    }

    /**
     * Shots in flight on the raw attack clock, with the same start, landing and fall time that
     * the renderer plants them with, plus a short flash where each lands.
     */
    private static void rain(GateDraw.Ctx c, SwordRainRenderer.Frame f, Sky sky, double raw, Ground ground) {
        if (c.layer == 3 || raw < SwordRainSequence.RAIN_FROM) return;
        int shots = sky.count * SwordRainSequence.SHOTS;
        int[] starts = fallStarts(shots);
        for (int j = 0; j < shots && room(c); j++) {
            int start = starts[j];
            // Starts only grow, so the first shot not yet started ends the scan.
            if (start > raw) break;
            // No fall outlasts 30 ticks, flash included.
            if (raw - start > 40) continue;
            Vec3 home = sky.homes[SwordRainSequence.shooter(j, sky.count)];
            Vec3 dir = dir(sky, j);
            double landY = land(sky, j, ground);
            double path = (home.y - landY) / -dir.y;
            int fall = SwordRainSequence.fallTicks(path);
            double u = (raw - start) / fall;
            if (u >= 1) {
                double after = raw - start - fall;
                if (c.layer == 1 && after < 6 && landY != sky.anchor.y - 120) {
                    GateDraw.halo(c, home.add(dir.scale(path)), 2.4, 0.55 * (1 - after / 6), WHITE);
                }
                continue;
            }
            Vec3 tip = home.add(dir.scale(path * u));
            switch (c.layer) {
                case 0, 2 -> blade(c, tip, dir, SWORD, half(SWORD), 1);
                case 1 -> {
                    glow(c, tip, dir, SWORD, half(SWORD), 0.3, EDGE);
                    streak(c, tip, dir, Math.min(path * u, 14), half(SWORD) * 0.8, 0.35);
                }
                case 4 -> glint(c, tip, raw + j, 0.6);
                default -> { }
            }
        }
    }

    /** Swords falling on reported hits from 34 above the anchor; landing is on raw game time. */
    private static void hits(GateDraw.Ctx c, SwordRainRenderer.Frame f, List<SwordRainRenderer.Hit> hits, double now) {
        if (c.layer != 1 && c.layer != 2) return;
        double top = f.anchor().y + SwordRainSequence.WALL_UP;
        for (SwordRainRenderer.Hit h : hits) {
            if (!room(c)) break;
            double height = top - h.at().y;
            int fall = (int) Math.ceil(SwordRainSequence.fallTicks(height));
            double life = now - h.tick();
            Vec3 dir = hitDir(h.at(), h.tick(), f.yaw());
            if (life < 0) continue;
            if (life >= fall) {
                double after = life - fall;
                if (c.layer == 1 && after < 5) GateDraw.halo(c, h.at(), 1.6, 0.7 * (1 - after / 5), WHITE);
                continue;
            }
            double path = Math.max(0, height) / -dir.y;
            Vec3 tip = h.at().subtract(dir.scale(path * (1 - life / fall)));
            if (c.layer == 2) {
                blade(c, tip, dir, HIT_SWORD, half(HIT_SWORD), 1);
            } else {
                glow(c, tip, dir, HIT_SWORD, half(HIT_SWORD), 0.45, EDGE);
                streak(c, tip, dir, Math.min(path * life / fall, 10), half(HIT_SWORD) * 0.8, 0.4);
            }
        }
    }

    /**
     * The giant blade over the finisher: it forms in the clouds from F1, falls from F2 to the
     * impact and stands in the crater until the close.
     */
    private static void giant(GateDraw.Ctx c, SwordRainRenderer.Frame f, double attack) {
        if (attack < SwordRainSequence.F1 || c.layer == 3) return;
        double alpha = GateDraw.smooth((attack - SwordRainSequence.F1) / 20.0)
                * (1 - GateDraw.smooth((attack - CLOSE + 20) / 20.0));
        if (alpha <= 0) return;
        Vec3 tip = giantTip(f);
        Vec3 down = new Vec3(0, -1, 0);
        double half = 9;
        switch (c.layer) {
            case 0, 2 -> blade(c, tip, down, GIANT, half, alpha);
            case 1 -> {
                glow(c, tip, down, GIANT, half, 0.5 * alpha, GOLD);
                double drop = SwordRainSequence.finisherDrop(attack);
                if (drop > 0 && drop < 1) streak(c, tip, down, 60 * drop, half, 0.5 * alpha);
            }
            case 4 -> glint(c, tip, attack, alpha);
            default -> { }
        }
    }

    /** The two flank blades, each dropping over the 14 ticks that end at its impact. */
    private static void flanks(GateDraw.Ctx c, SwordRainRenderer.Frame f, double attack, Ground ground) {
        if (c.layer == 3) return;
        for (int k = 1; k <= 2; k++) {
            double at = SwordRainSequence.IMPACTS[k];
            double alpha = GateDraw.smooth((attack - at + 30) / 10.0) * (1 - GateDraw.smooth((attack - CLOSE + 20) / 20.0));
            if (alpha <= 0) continue;
            double drop = SwordRainSequence.bladeDrop(attack, k);
            Vec3 tip = bladeGround(f, k, ground).add(0, FLANK_DROP * (1 - drop) - (attack >= at ? 3 : 0), 0);
            Vec3 down = new Vec3(0, -1, 0);
            switch (c.layer) {
                case 0, 2 -> blade(c, tip, down, FLANK, 4, alpha);
                case 1 -> {
                    glow(c, tip, down, FLANK, 4, 0.45 * alpha, GOLD);
                    if (drop > 0 && drop < 1) streak(c, tip, down, 40 * drop, 4, 0.5 * alpha);
                }
                case 4 -> glint(c, tip, attack + k, alpha);
                default -> { }
            }
        }
    }

    /** Light of each impact: a flash, a pillar and a ground ring running out over 20 ticks. */
    private static void impacts(GateDraw.Ctx c, SwordRainRenderer.Frame f, double attack, Ground ground) {
        if (c.layer != 1) return;
        for (int k = 0; k < SwordRainSequence.IMPACTS.length; k++) {
            double t = attack - SwordRainSequence.IMPACTS[k];
            if (t < 0 || t >= 40) continue;
            Vec3 at = bladeGround(f, k, ground);
            double scale = k == 0 ? 1 : 0.65;
            double run = GateDraw.smooth(t / 20.0);
            GateDraw.halo(c, at.add(0, 4, 0), 30 * scale * (1 - t / 40), 0.9 * (1 - t / 40), WHITE);
            GateDraw.shaft(c, at, at.add(0, 120 * scale, 0), 8 * scale, 2 * scale, GOLD,
                    0.7 * (1 - run), 0.2 * (1 - run), t);
            GateBeams.ring(c, at.add(0, 0.3, 0), 6 + 64 * scale * run, 3 * scale, 0.8 * (1 - t / 40), WHITE, 72);
        }
    }

    /** Finale swords in the air, on the raw attack clock the renderer plants them on. */
    private static void finale(GateDraw.Ctx c, SwordRainRenderer.Frame f, double raw, Ground ground) {
        double from = SwordRainSequence.FINALE, to = from + SwordRainSequence.FINALE_SPREAD + 1.5 + FINALE_TICKS + 6;
        if (c.layer == 3 || raw < from || raw > to) return;
        for (int j = 0; j < SwordRainSequence.FINALE_SWORDS && room(c); j++) {
            double[] s = finaleSword(f, j, ground);
            double u = (raw - s[6]) / s[7];
            if (u < 0) continue;
            Vec3 start = new Vec3(s[0], s[1], s[2]), end = new Vec3(s[3], s[4], s[5]);
            Vec3 dir = end.subtract(start).normalize();
            if (u >= 1) {
                double after = raw - s[6] - s[7];
                if (c.layer == 1 && after < 5 && s[4] != f.finisher().y - 120) {
                    GateDraw.halo(c, end, 3, 0.5 * (1 - after / 5), WHITE);
                }
                continue;
            }
            Vec3 tip = start.lerp(end, u);
            switch (c.layer) {
                case 0, 2 -> blade(c, tip, dir, FINALE_SWORD, half(FINALE_SWORD), 1);
                case 1 -> streak(c, tip, dir, 16, half(FINALE_SWORD), 0.4);
                default -> { }
            }
        }
    }

    /** The local caster's aim while waiting: a ring and a cross on the aimed block. */
    private static void marker(GateDraw.Ctx c, SwordRainRenderer.Frame f) {
        Vec3 at = aim;
        if (c.layer != 1 || at == null || f.phase() != SwordRainSequence.Phase.WAIT.ordinal()) return;
        var player = Minecraft.getInstance().player;
        if (player == null || player.getId() != f.casterId()) return;
        double pulse = 0.6 + 0.4 * Math.sin(f.age() * 0.4);
        GateBeams.ring(c, at.add(0, 0.1, 0), 4, 0.35, 0.8 * pulse, GOLD, 48);
        GateBeams.ring(c, at.add(0, 0.1, 0), 1.2, 0.2, 0.9, WHITE, 24);
        GateDraw.shaft(c, at, at.add(0, 12, 0), 0.5, 0.1, GOLD, 0.6 * pulse, 0, f.age());
    }

    // ---- Blade primitives ---------------------------------------------------

    /**
     * A sword from tip back along -dir for length, turned toward the eye. The solid layer builds
     * a tapered blade with a cross-section quad, a guard and a grip; the sheet layers (2, 3) map
     * the sword sheet hilt to tip along u. Blades far behind the camera are skipped.
     */
    private static void blade(GateDraw.Ctx c, Vec3 tip, Vec3 dir, double length, double half, double alpha) {
        if (alpha <= 0.004) return;
        Vec3 hilt = tip.subtract(dir.scale(length));
        Vec3 mid = tip.add(hilt).scale(0.5);
        Vec3 toMid = mid.subtract(c.eye);
        double distance = toMid.length();
        if (distance > length * 2 && toMid.dot(view) < -0.2 * distance) return;
        Vec3 side = dir.cross(toMid);
        if (side.lengthSqr() < 1e-8) side = dir.cross(new Vec3(1, 0, 0));
        if (side.lengthSqr() < 1e-8) return;
        side = side.normalize();
        Vec3 w = side.scale(half);
        if (c.layer == 2 || c.layer == 3) {
            GateDraw.tex(c, hilt.subtract(w), tip.subtract(w), tip.add(w), hilt.add(w), SHEET,
                    0, 1, 0, 1, 0xFFFFFF, alpha, alpha, alpha, alpha);
            return;
        }
        Vec3 guard = hilt.add(dir.scale(length * 0.16));
        Vec3 point = side.scale(half * 0.08);
        GateDraw.quad(c, guard.subtract(w), tip.subtract(point), tip.add(point), guard.add(w), STEEL, alpha);
        if (distance < 96) {
            Vec3 flat = dir.cross(side).normalize().scale(half * 0.3);
            GateDraw.quad(c, guard.subtract(flat), tip, tip, guard.add(flat), DARK, alpha);
            Vec3 g = side.scale(half * 2.2), gd = dir.scale(length * 0.025);
            GateDraw.quad(c, guard.subtract(g).subtract(gd), guard.subtract(g).add(gd),
                    guard.add(g).add(gd), guard.add(g).subtract(gd), GOLD, alpha);
            Vec3 grip = side.scale(half * 0.3);
            GateDraw.quad(c, hilt.subtract(grip), guard.subtract(grip), guard.add(grip), hilt.add(grip), DARK, alpha);
        }
    }

    /** Edge light along a blade, wide at the guard and narrow at the tip. */
    private static void glow(GateDraw.Ctx c, Vec3 tip, Vec3 dir, double length, double half, double alpha, int color) {
        if (alpha <= 0.004) return;
        Vec3 hilt = tip.subtract(dir.scale(length * 0.84));
        GateDraw.shaft(c, hilt, tip, half * 2.2, half * 0.6, color, alpha, alpha * 0.7, length);
    }

    /** A fading streak trailing behind a falling blade's tip. */
    private static void streak(GateDraw.Ctx c, Vec3 tip, Vec3 dir, double length, double half, double alpha) {
        if (length < 0.5 || alpha <= 0.004) return;
        Vec3 tail = tip.subtract(dir.scale(length + SWORD));
        Vec3 toEye = c.eye.subtract(tip);
        Vec3 side = dir.cross(toEye);
        if (side.lengthSqr() < 1e-8) return;
        side = side.normalize().scale(half);
        GateDraw.gradient(c, tail.subtract(side), tip.subtract(side), tip.add(side), tail.add(side),
                EDGE, 0, alpha, alpha, 0);
    }

    /** A small twinkle at a tip; the sheet's middle texel is sampled. */
    private static void glint(GateDraw.Ctx c, Vec3 tip, double phase, double alpha) {
        double k = alpha * (0.5 + 0.5 * Math.sin(phase * 0.7));
        if (k <= 0.01) return;
        Vec3 toEye = c.eye.subtract(tip);
        if (toEye.lengthSqr() < 1e-6) return;
        Vec3 right = toEye.cross(new Vec3(0, 1, 0));
        right = (right.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : right.normalize()).scale(0.35);
        Vec3 up = right.cross(toEye).normalize().scale(0.35);
        GateDraw.quad(c, tip.subtract(right).subtract(up), tip.add(right).subtract(up),
                tip.add(right).add(up), tip.subtract(right).add(up), WHITE, k);
    }

    private static double hash(long i, int salt) {
        double x = Math.sin(i * 12.9898 + salt * 78.233) * 43758.5453;
        return x - Math.floor(x);
    }
}
