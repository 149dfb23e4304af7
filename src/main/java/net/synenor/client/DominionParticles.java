/*
 * Runs a small client-side particle system of its own, outside the game's particle engine. The
 * spawn helpers fill slots in a fixed pool of reusable records, tick advances every live record
 * once per client tick, and emitPass writes camera-facing quads or velocity streaks through
 * DominionShader. Particles are split into a body pass and an accent pass by a flag set at spawn,
 * so a frame needs one emitPass call for each. All state is static and unsynchronized, shared by
 * every caller.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3fc;

public final class DominionParticles {
    public static final int STYLE_STAR  = 0;
    public static final int STYLE_EMBER = 1;   // velocity-aligned streaks
    public static final int STYLE_SMOKE = 2;   // large expanding soft puffs
    public static final int STYLE_SHARD = 3;   // body-pass billboards

    private static final int MAX_PARTICLES = 768;

    private static final class Particle {
        boolean alive;
        boolean bodyPass;
        boolean velocityAligned;
        double x, y, z, prevX, prevY, prevZ, vx, vy, vz, drag, gravity;
        float size, growRate, rot, rotSpeed;
        int age, maxAge, r, g, b, alpha, seed;
    }

    private static final Particle[] POOL = new Particle[MAX_PARTICLES];
    private static int cursor = 0;
    /**
     * One generator with a fixed seed is shared by every spawn helper, so jitter depends on the
     * order of spawns.
     */
    private static final Random RNG = new Random(17031L);

    static {
        for (int i = 0; i < MAX_PARTICLES; i++) POOL[i] = new Particle();
    }

    private DominionParticles() {}

    public static void clear() {
        for (Particle p : POOL) p.alive = false;
        cursor = 0;
    }

    /**
     * Style-driven primitive. Stars are shrunk; embers become velocity streaks;
     * smoke and shards are drawn in the body pass, with smoke growing over its life.
     */
    public static void spawn(Vec3 pos, Vec3 vel, float size, int maxAge, double drag, double gravity,
                             int r, int g, int b, int style) {
        // Example: a STYLE_STAR of size 0.2 is stored at 0.09 with alpha 185 in the accent pass,
        // while STYLE_SMOKE keeps its size and gets alpha 82, growth 1.05 and the body pass.
        boolean body = style == STYLE_SMOKE || style == STYLE_SHARD;
        boolean aligned = style == STYLE_EMBER;
        float fineSize = style == STYLE_STAR ? size * 0.45F : style == STYLE_SHARD ? size * 0.62F : size;
        int baseAlpha = style == STYLE_SMOKE ? 82 : style == STYLE_SHARD ? 175 : 185;
        spawnEx(pos, vel, fineSize, style == STYLE_SMOKE ? 1.05F : 0F, maxAge, drag, gravity,
                r, g, b, baseAlpha, style, body, aligned);
    }

    /** Lower-level spawn with explicit growth, alpha and render pass. */
    public static void spawnEx(Vec3 pos, Vec3 vel, float size, float growRate, int maxAge, double drag, double gravity,
                               int r, int g, int b, int alpha, int style, boolean bodyPass, boolean velocityAligned) {
        Particle p = POOL[cursor];
        // The cursor walks the pool round-robin, so the 769th spawn reuses the first particle's
        // slot even if that particle is still alive.
        cursor = (cursor + 1) % MAX_PARTICLES;
        p.alive = true;
        p.bodyPass = bodyPass;
        p.velocityAligned = velocityAligned;
        p.x = p.prevX = pos.x;
        p.y = p.prevY = pos.y;
        p.z = p.prevZ = pos.z;
        p.vx = vel.x; p.vy = vel.y; p.vz = vel.z;
        p.size = size;
        p.growRate = growRate;
        p.rot = RNG.nextFloat() * 6.283F;
        p.rotSpeed = (RNG.nextFloat() - 0.5F) * 0.16F;
        p.age = 0;
        // Lifetimes below three ticks, including zero or negative ones, are raised to three.
        p.maxAge = Math.max(3, maxAge);
        p.drag = drag;
        p.gravity = gravity;
        p.r = r; p.g = g; p.b = b;
        p.alpha = alpha;
        // The low two bits hold the style and the upper bits a random variant from 0 to 31;
        // streaks receive only the variant (seed >> 2), billboards the whole value.
        p.seed = RNG.nextInt(32) * 4 + (style & 3);
    }

    /** Expanding smoke; alpha is capped so overlapping puffs stay translucent. */
    public static void spawnSmoke(Vec3 pos, Vec3 vel, float size, int maxAge, int r, int g, int b, int alpha) {
        // Caps alpha at 92 whatever the caller passes; for example, 200 becomes 92.
        int softAlpha = Math.min(alpha, 92);
        spawnEx(pos, vel, size, 1.25F, maxAge, 0.91, -0.002, r, g, b, softAlpha, STYLE_SMOKE, true, false);
    }

    /** Velocity-aligned streak. Direction carries the visual meaning. */
    public static void spawnStreak(Vec3 pos, Vec3 vel, float halfLen, int maxAge, int r, int g, int b, int alpha) {
        spawnEx(pos, vel, halfLen, 0.0F, maxAge, 0.92, 0.0, r, g, b, alpha, STYLE_EMBER, false, true);
    }

    /** A radial ring/burst inside the supplied plane. Mixes soft smoke,
     * stretched streaks and small particles. */
    public static void spawnRingBurst(Vec3 center, Vec3 normal, double radius, int count,
                                      double radialSpeed, int r, int g, int b, int style) {
        Vec3[] uw = DominionShader.basis(normal);
        // uw holds the two in-plane axes; n falls back to +Y when the normal is nearly zero.
        Vec3 n = normal.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : normal.normalize();
        for (int i = 0; i < count; i++) {
            // Evenly spaced angles with up to ±0.225 radians of jitter; with count 8 the base step
            // is 45 degrees.
            double ang = Math.PI * 2.0 * i / count + (RNG.nextDouble() - 0.5) * 0.45;
            Vec3 dir = uw[0].scale(Math.cos(ang)).add(uw[1].scale(Math.sin(ang)));
            Vec3 pos = center.add(dir.scale(radius * (0.45 + RNG.nextDouble() * 0.55)));
            Vec3 vel = dir.scale(radialSpeed * (0.65 + RNG.nextDouble() * 0.75))
                    .add(n.scale((RNG.nextDouble() - 0.25) * radialSpeed * 0.45));
            // Every third index also adds a half-speed smoke puff with its colour averaged towards
            // 48, 44, 48; even indices add a streak and odd ones a star or shard, so count 6 gives
            // 2 puffs, 3 streaks and 3 small particles.
            if (i % 3 == 0) {
                spawnSmoke(pos, vel.scale(0.5), 0.34F + RNG.nextFloat() * 0.24F, 15 + RNG.nextInt(10),
                        (r + 48) / 2, (g + 44) / 2, (b + 48) / 2, 74);
            }
            if (i % 2 == 0) {
                spawnStreak(pos, vel.scale(1.25), 0.24F + RNG.nextFloat() * 0.20F,
                        8 + RNG.nextInt(6), r, g, b, 175);
            } else {
                spawn(pos, vel, 0.11F + RNG.nextFloat() * 0.09F, 11 + RNG.nextInt(9),
                        0.88, 0.008, r, g, b, style == STYLE_SHARD ? STYLE_SHARD : STYLE_STAR);
            }
        }
    }

    public static void spawnAmbient(Vec3 origin, double spread, double upSpeed,
                                    int r, int g, int b, int style) {
        // Positions scatter within ±spread horizontally and ±0.7 spread vertically; upward speed
        // is 0.6 to 1.3 times upSpeed, with slight sideways drift.
        Vec3 pos = origin.add((RNG.nextDouble() - 0.5) * spread * 2,
                (RNG.nextDouble() - 0.5) * spread * 1.4,
                (RNG.nextDouble() - 0.5) * spread * 2);
        Vec3 vel = new Vec3((RNG.nextDouble() - 0.5) * 0.032,
                upSpeed * (0.60 + RNG.nextDouble() * 0.70),
                (RNG.nextDouble() - 0.5) * 0.032);
        if (style == STYLE_SMOKE) {
            spawnSmoke(pos, vel, 0.30F + RNG.nextFloat() * 0.22F, 18 + RNG.nextInt(12), r, g, b, 68);
        } else {
            spawn(pos, vel, 0.09F + RNG.nextFloat() * 0.08F, 14 + RNG.nextInt(12),
                    0.94, 0.0, r, g, b, style);
        }
    }

    public static void tick() {
        for (Particle p : POOL) {
            if (!p.alive) continue;
            p.prevX = p.x; p.prevY = p.y; p.prevZ = p.z;
            p.x += p.vx; p.y += p.vy; p.z += p.vz;
            // Position advances with the old velocity before drag applies; gravity is subtracted
            // after drag, so positive gravity pulls down and spawnSmoke's -0.002 makes puffs rise.
            p.vx *= p.drag; p.vy = p.vy * p.drag - p.gravity; p.vz *= p.drag;
            p.rot += p.rotSpeed;
            p.age++;
            // Dead slots stay in the pool until the cursor reaches them again.
            if (p.age >= p.maxAge) p.alive = false;
        }
    }

    /** Emits either body-pass or accent-pass particles; returns whether any were emitted. */
    public static boolean emitPass(VertexConsumer v, Matrix4f m, Camera cam, float partial, boolean bodyPass) {
        Vec3 camPos = cam.position();
        Vector3fc lv = cam.leftVector();
        Vector3fc uv = cam.upVector();
        // The camera's left vector is negated to give the right axis for billboards.
        Vec3 right = new Vec3(-lv.x(), -lv.y(), -lv.z());
        Vec3 up = new Vec3(uv.x(), uv.y(), uv.z());
        boolean any = false;
        for (Particle p : POOL) {
            if (!p.alive || p.bodyPass != bodyPass) continue;
            float life = (p.age + partial) / p.maxAge;
            if (life >= 1f) continue;
            float fadeIn = Mth.clamp(life / 0.16f, 0f, 1f);
            float fadeOut = 1f - Mth.clamp((life - 0.16f) / 0.84f, 0f, 1f);
            // The envelope fades in over the first 16% of life, then fades out squared: at life
            // 0.08 it is 0.5, and at 0.58 it is 1 * 0.5^2 = 0.25, so a star with alpha 185 draws
            // at 46.
            float env = fadeIn * fadeOut * fadeOut;
            int alpha = Mth.clamp((int) (env * p.alpha), 0, 255);
            if (alpha <= 3) continue;

            double rx = Mth.lerp(partial, p.prevX, p.x) - camPos.x;
            double ry = Mth.lerp(partial, p.prevY, p.y) - camPos.y;
            double rz = Mth.lerp(partial, p.prevZ, p.z) - camPos.z;
            // Culls particles more than 96 blocks from the camera (96 squared is 9216).
            if (rx * rx + ry * ry + rz * rz > 9216.0) continue;
            Vec3 rel = new Vec3(rx, ry, rz);

            if (p.velocityAligned) {
                Vec3 vel = new Vec3(p.vx, p.vy, p.vz);
                // Streaks shorten with age, from 1.4 times size at birth to 0.6 times at death.
                double len = p.size * (0.60 + 0.80 * (1f - life));
                DominionShader.emitVelocityStreak(
                        v, m, rel, vel, len, 0.042, p.seed >> 2, p.r, p.g, p.b, alpha);
            } else {
                // Growing particles scale from 0.72 upward by growRate times life, so spawnSmoke
                // ends near 1.97 times size; the others shrink from 1.10 to 0.65 times size.
                double sz = p.size * (p.growRate > 0f ? (0.72 + p.growRate * life) : (0.65 + 0.45 * (1f - life)));
                DominionShader.emitBillboard(
                        v, m, rel, right, up, sz, p.rot, DominionShader.FX_SPARK, p.seed, p.r, p.g, p.b, alpha);
            }
            any = true;
        }
        // True when at least one quad or streak was written for this pass.
        return any;
    }
}
