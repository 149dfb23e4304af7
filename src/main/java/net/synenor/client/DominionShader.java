/*
 * Builds translucent effect geometry as textured, coloured quads written straight into a
 * VertexConsumer, along with the deterministic noise and basis helpers that shape it. Every
 * builder ends in four vertices per quad and carries two integers in the texture coordinates: the
 * seed in the integer part of u and an effect index in the integer part of v, with the fraction
 * inset to stay inside that cell. Billboards, streaks and pools go through emitQuad, bolts and
 * trails go through emitCurvedRibbon, and the cone and dome build their own grids. Facing and
 * fresnel terms aim at the origin, so positions are expected to be camera-relative. bind must run
 * before emitting, since it switches SyneNorGeometry to coloured, dominion mode.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.synenor.client.compat.SyneNorGeometry;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class DominionShader {
    /**
     * Effect ids passed as effectId; the builders add 2 before writing them into v, so FX_SMOKE
     * lands in v cell 2 and FX_GROUND_POOL in cell 11.
     */
    public static final int FX_SMOKE = 0;
    public static final int FX_PLASMA = 1;
    public static final int FX_BRUSH = 2;
    public static final int FX_BOLT = 3;
    public static final int FX_SPARK = 4;
    public static final int FX_GLOW = 5;
    public static final int FX_HEX_MIST = 6;
    public static final int FX_IMPACT_FRAME = 7;
    public static final int FX_SHELL = 8;
    public static final int FX_GROUND_POOL = 9;

    private DominionShader() {}

    public static boolean isAvailable() { return true; }
    public static void reload() {}
    public static void bind(float seconds) {
        SyneNorGeometry.colored();
        SyneNorGeometry.dominion(true);
    }
    public static void prewarm() {}

    /**
     * Mixes the 64 bits with xor-shifts and multiplies, then scales the top 53 bits into a double
     * in [0, 1), so equal inputs always give equal outputs.
     */
    public static double hash(long n) {
        n = (n ^ (n >>> 33)) * -49064778989728563L;
        n = (n ^ (n >>> 33)) * -4265267296055464877L;
        n = n ^ (n >>> 33);
        return ((n >>> 11) * 1.1102230246251565E-16D);
    }

    /**
     * One-dimensional value noise in [0, 1): it hashes the lattice points floor(x) and floor(x)+1
     * and blends them with a smoothstep weight. For example, x = 2.5 gives f = 0.5, so the result
     * is the plain average of the hashes for 2 and 3.
     */
    public static double vnoise(long seed, double x) {
        long i = (long)Math.floor(x);
        double f = x - i;
        f = f * f * (3.0D - 2.0D * f);
        return hash(seed * -7046029254386353131L + i) * (1.0D - f) + hash(seed * -7046029254386353131L + i + 1L) * f;
    }

    /**
     * Remaps vnoise from [0, 1) to [-1, 1) so it can act as a signed offset.
     */
    public static double snoise(long seed, double x) { return vnoise(seed, x) * 2.0D - 1.0D; }

    /**
     * Offsets the seed by 7 and 13 for y and z so the three axes do not move in lockstep.
     */
    public static Vec3 nvec(long seed, double x) {
        return new Vec3(snoise(seed, x), snoise(seed + 7L, x), snoise(seed + 13L, x));
    }

    /**
     * Returns two unit vectors perpendicular to normal and to each other, as {side, up}. A null or
     * near-zero normal falls back to +Y.
     */
    public static Vec3[] basis(Vec3 normal) {
        Vec3 n = normal == null || normal.lengthSqr() < 1.0E-5D ? new Vec3(0.0D, 1.0D, 0.0D) : normal.normalize();
        // The helper axis is +Y unless n is within about 20 degrees of vertical (|y| >= 0.94),
        // where +X is used instead so the cross product does not collapse.
        Vec3 side = n.cross(Math.abs(n.y) < 0.94D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D)).normalize();
        Vec3 up = n.cross(side).normalize();
        return new Vec3[]{side, up};
    }

    // ---------------- primitive builders -------------------------------------

    public static void emitQuad(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 right, Vec3 up,
                                double halfW, double halfH, int effectId, int seed,
                                int r, int g, int b, int a) {
        // Alpha of 2 or less is treated as invisible and nothing is emitted.
        if (a <= 2) return;
        // Insetting u and v by 0.002 keeps interpolated coordinates strictly inside the integer
        // cell. effectId 3 with seed 5 gives u and v both in [5.002, 5.998].
        float u0 = seed + 0.002F;
        float u1 = seed + 0.998F;
        float v0 = effectId + 2 + 0.002F;
        float v1 = effectId + 2 + 0.998F;
        Vec3 rx = right.scale(halfW);
        Vec3 uy = up.scale(halfH);
        // Corners run (-,-), (+,-), (+,+), (-,+) around center, and the UV corners are matched to
        // them in the same order.
        Vec3 p0 = center.subtract(rx).subtract(uy);
        Vec3 p1 = center.add(rx).subtract(uy);
        Vec3 p2 = center.add(rx).add(uy);
        Vec3 p3 = center.subtract(rx).add(uy);
        v.addVertex(m, (float) p0.x, (float) p0.y, (float) p0.z).setUv(u0, v0).setColor(r, g, b, a);
        v.addVertex(m, (float) p1.x, (float) p1.y, (float) p1.z).setUv(u1, v0).setColor(r, g, b, a);
        v.addVertex(m, (float) p2.x, (float) p2.y, (float) p2.z).setUv(u1, v1).setColor(r, g, b, a);
        v.addVertex(m, (float) p3.x, (float) p3.y, (float) p3.z).setUv(u0, v1).setColor(r, g, b, a);
    }

    /** Screen-aligned quad rotated around its own center. */
    public static void emitBillboard(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 camRight, Vec3 camUp,
                                     double radius, double rotRad, int effectId, int seed,
                                     int r, int g, int b, int a) {
        // Radius at or below 0.004 is skipped as too small to see.
        if (a <= 2 || radius <= 0.004D) return;
        double c = Math.cos(rotRad);
        double s = Math.sin(rotRad);
        // Rotates the camera axes by rotRad inside their own plane. rotRad = pi/2 gives rx = camUp
        // and uy = -camRight, and the quad stays a square of side 2*radius.
        Vec3 rx = camRight.scale(c).add(camUp.scale(s));
        Vec3 uy = camUp.scale(c).subtract(camRight.scale(s));
        emitQuad(v, m, center, rx, uy, radius, radius, effectId, seed, r, g, b, a);
    }

    /**
     * Stretches a quad along velocity and turns its width toward the viewer; the seed is remapped
     * to seed*4+1 and the effect is always FX_SPARK.
     */
    public static void emitVelocityStreak(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 velocity,
                                          double halfLen, double halfWidth, int seed,
                                          int r, int g, int b, int a) {
        if (a <= 2 || halfLen <= 0.01D) return;
        Vec3 dir = velocity.lengthSqr() > 1.0E-6D ? velocity.normalize() : new Vec3(0.0D, 1.0D, 0.0D);
        // The direction to the camera is -center, which only holds when coordinates are
        // camera-relative.
        Vec3 toCam = center.lengthSqr() > 1.0E-6D ? center.scale(-1.0D).normalize() : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 side = dir.cross(toCam);
        // When the motion points at the camera, the cross product vanishes, so +Y and then +X
        // serve as fallback width axes.
        if (side.lengthSqr() < 1.0E-5D) side = dir.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.lengthSqr() < 1.0E-5D) side = new Vec3(1.0D, 0.0D, 0.0D);
        else side = side.normalize();
        emitQuad(v, m, center, dir, side, halfLen, halfWidth, FX_SPARK, seed * 4 + 1, r, g, b, a);
    }

    public static void emitGroundPool(VertexConsumer v, Matrix4f m, Vec3 groundCenter, double radius,
                                      int seed, int r, int g, int b, int a) {
        if (a <= 2 || radius <= 0.05D) return;
        // Lies flat in the world XZ plane, a horizontal square of side 2*radius centred on
        // groundCenter.
        emitQuad(v, m, groundCenter, new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D),
            radius, radius, FX_GROUND_POOL, seed, r, g, b, a);
    }

    /** Fresnel-shaded diverging cone. */
    public static void emitFresnelCone(VertexConsumer v, Matrix4f m, Vec3 nose, Vec3 axis,
                                       double length, double maxRadius, int slices, int rings,
                                       int seed, int r, int g, int b, int masterAlpha) {
        // Vertices are shared on a (rings+1) x (slices+1) grid, and the extra slice column repeats
        // angle 2*pi to close the seam. rings or slices of zero would divide by zero.
        if (masterAlpha <= 2 || length <= 0.05D || maxRadius <= 0.05D) return;
        Vec3 fwd = axis.lengthSqr() > 1.0E-5D ? axis.normalize() : new Vec3(0.0D, 0.0D, 1.0D);
        Vec3[] uw = basis(fwd);
        Vec3 right = uw[0];
        Vec3 up = uw[1];
        Vec3[][] pos = new Vec3[rings + 1][slices + 1];
        int[][] alphas = new int[rings + 1][slices + 1];
        for (int j = 0; j <= rings; j++) {
            double vT = j / (double)rings;
            // Radius grows as vT^0.62 from a point at the nose to maxRadius, while the body
            // extends backwards along -fwd for length.
            double rad = maxRadius * Math.pow(vT, 0.62D);
            double zOff = -vT * length;
            // Fades both ends: vT = 0 gives sin(0.06*pi) ≈ 0.19 and vT = 1 gives sin(0.98*pi) ≈
            // 0.06.
            double endEnv = Math.sin(Math.PI * Math.min(1.0D, vT * 0.92D + 0.06D));
            // Derivative of the radius with respect to vT. vT is clamped to at least 0.04 so the
            // tip does not blow up to infinity.
            double drdv = 0.62D * maxRadius * Math.pow(Math.max(0.04D, vT), -0.38D);
            for (int i = 0; i <= slices; i++) {
                double uT = i / (double)slices;
                double ang = uT * Math.PI * 2.0D;
                double ca = Math.cos(ang), sa = Math.sin(ang);
                Vec3 radial = right.scale(ca).add(up.scale(sa));
                Vec3 p = nose.add(fwd.scale(zOff)).add(radial.scale(rad));
                pos[j][i] = p;
                // Perpendicular to the surface tangent (-length*fwd + drdv*radial), since their
                // dot product is -length*drdv + drdv*length = 0.
                Vec3 surfNormal = radial.scale(length).add(fwd.scale(drdv)).normalize();
                Vec3 viewDir = p.lengthSqr() > 1.0E-6D ? p.scale(-1.0D).normalize() : fwd;
                double ndotv = Math.abs(surfNormal.dot(viewDir));
                double fresnel = Math.pow(1.0D - Mth.clamp(ndotv, 0.0D, 1.0D), 1.85D);
                // Grazing views (ndotv 0) get full endEnv, while head-on views (ndotv 1) keep 14%
                // of it.
                double wAlpha = (0.14D + 0.86D * fresnel) * endEnv;
                alphas[j][i] = Mth.clamp((int)(masterAlpha * wAlpha), 0, 255);
            }
        }
        // The v cell is fixed at FX_SHELL+2 = 10, the shell cell the fresnel domes are given, as
        // the cone takes no effectId. Across the grid, u and v step from 0.002 to 0.996 inside
        // their cells.
        int fxBase = FX_SHELL + 2;
        for (int j = 0; j < rings; j++) {
            float v0 = fxBase + 0.002F + (j / (float)rings) * 0.994F;
            float v1 = fxBase + 0.002F + ((j + 1) / (float)rings) * 0.994F;
            for (int i = 0; i < slices; i++) {
                float u0 = seed + 0.002F + (i / (float)slices) * 0.994F;
                float u1 = seed + 0.002F + ((i + 1) / (float)slices) * 0.994F;
                Vec3 p00 = pos[j][i], p10 = pos[j][i + 1], p11 = pos[j + 1][i + 1], p01 = pos[j + 1][i];
                v.addVertex(m, (float)p00.x, (float)p00.y, (float)p00.z).setUv(u0, v0).setColor(r, g, b, alphas[j][i]);
                v.addVertex(m, (float)p10.x, (float)p10.y, (float)p10.z).setUv(u1, v0).setColor(r, g, b, alphas[j][i + 1]);
                v.addVertex(m, (float)p11.x, (float)p11.y, (float)p11.z).setUv(u1, v1).setColor(r, g, b, alphas[j + 1][i + 1]);
                v.addVertex(m, (float)p01.x, (float)p01.y, (float)p01.z).setUv(u0, v1).setColor(r, g, b, alphas[j + 1][i]);
            }
        }
    }

    /** Fresnel-shaded dome cap around poleDir; maxPhiRad is its angular extent from the pole. */
    public static void emitFresnelDome(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 poleDir,
                                       double radius, double maxPhiRad, int slices, int rings,
                                       int effectId, int seed, int r, int g, int b, int masterAlpha) {
        if (masterAlpha <= 2 || radius <= 0.05D) return;
        Vec3 pole = poleDir.lengthSqr() > 1.0E-5D ? poleDir.normalize() : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3[] uw = basis(pole);
        Vec3 right = uw[0];
        Vec3 up = uw[1];
        Vec3[][] pos = new Vec3[rings + 1][slices + 1];
        int[][] alphas = new int[rings + 1][slices + 1];
        for (int j = 0; j <= rings; j++) {
            double vT = j / (double)rings;
            double phi = vT * maxPhiRad;
            double sinPhi = Math.sin(phi), cosPhi = Math.cos(phi);
            // Caps narrower than 0.95*pi fade out at the rim as 1 - vT^3, while near-full spheres
            // keep a flat weight of 1.
            double rimFade = maxPhiRad < Math.PI * 0.95D ? (1.0D - Math.pow(vT, 3.0D)) : 1.0D;
            for (int i = 0; i <= slices; i++) {
                double uT = i / (double)slices;
                double theta = uT * Math.PI * 2.0D;
                // The unit normal is also the point direction, so the position is just center plus
                // normal*radius.
                Vec3 surfNormal = right.scale(Math.cos(theta) * sinPhi)
                    .add(up.scale(Math.sin(theta) * sinPhi)).add(pole.scale(cosPhi));
                Vec3 p = center.add(surfNormal.scale(radius));
                pos[j][i] = p;
                Vec3 viewDir = p.lengthSqr() > 1.0E-6D ? p.scale(-1.0D).normalize() : pole;
                double ndotv = Math.abs(surfNormal.dot(viewDir));
                double fresnel = Math.pow(1.0D - Mth.clamp(ndotv, 0.0D, 1.0D), 2.1D);
                // The floor is 10% with a sharper exponent of 2.1, so the silhouette stands out
                // more than on the cone.
                double wAlpha = (0.10D + 0.90D * fresnel) * rimFade;
                alphas[j][i] = Mth.clamp((int)(masterAlpha * wAlpha), 0, 255);
            }
        }
        int fxBase = effectId + 2;
        for (int j = 0; j < rings; j++) {
            float v0 = fxBase + 0.002F + (j / (float)rings) * 0.994F;
            float v1 = fxBase + 0.002F + ((j + 1) / (float)rings) * 0.994F;
            for (int i = 0; i < slices; i++) {
                float u0 = seed + 0.002F + (i / (float)slices) * 0.994F;
                float u1 = seed + 0.002F + ((i + 1) / (float)slices) * 0.994F;
                Vec3 p00 = pos[j][i], p10 = pos[j][i + 1], p11 = pos[j + 1][i + 1], p01 = pos[j + 1][i];
                v.addVertex(m, (float)p00.x, (float)p00.y, (float)p00.z).setUv(u0, v0).setColor(r, g, b, alphas[j][i]);
                v.addVertex(m, (float)p10.x, (float)p10.y, (float)p10.z).setUv(u1, v0).setColor(r, g, b, alphas[j][i + 1]);
                v.addVertex(m, (float)p11.x, (float)p11.y, (float)p11.z).setUv(u1, v1).setColor(r, g, b, alphas[j + 1][i + 1]);
                v.addVertex(m, (float)p01.x, (float)p01.y, (float)p01.z).setUv(u0, v1).setColor(r, g, b, alphas[j + 1][i]);
            }
        }
    }

    /** Camera-facing ribbon through points. */
    public static void emitCurvedRibbon(VertexConsumer v, Matrix4f m, Vec3[] points,
                                        double[] halfWidths, double[] alphaWeights,
                                        int effectId, int seed,
                                        int r, int g, int b, int masterAlpha) {
        // halfWidths must have at least points.length entries. A null alphaWeights counts as
        // weight 1 everywhere.
        if (points == null || points.length < 2 || masterAlpha <= 2) return;
        int n = points.length;
        Vec3[] leftPts = new Vec3[n];
        Vec3[] rightPts = new Vec3[n];
        int[] alphas = new int[n];
        float v0 = effectId + 2 + 0.002F;
        float v1 = effectId + 2 + 0.998F;
        Vec3 prevSide = new Vec3(0.0D, 1.0D, 0.0D);
        for (int i = 0; i < n; i++) {
            Vec3 p = points[i];
            // One-sided differences at the ends and a central difference inside.
            Vec3 tang = i == 0 ? points[1].subtract(p)
                : i == n - 1 ? p.subtract(points[n - 2])
                : points[i + 1].subtract(points[i - 1]);
            Vec3 toCam = p.lengthSqr() > 1.0E-6D ? p.scale(-1.0D).normalize() : new Vec3(0.0D, 1.0D, 0.0D);
            // Width runs across the tangent and the view direction, so the ribbon faces the
            // camera. A degenerate tangent reuses the previous side.
            Vec3 side = tang.lengthSqr() > 1.0E-6D ? tang.cross(toCam) : prevSide;
            if (side.lengthSqr() < 1.0E-6D) side = tang.cross(new Vec3(0.0D, 1.0D, 0.0D));
            if (side.lengthSqr() < 1.0E-6D) side = prevSide;
            else side = side.normalize();
            // Flips the side whenever it reverses relative to the previous point, so consecutive
            // segments do not twist into a bow-tie.
            if (i > 0 && side.dot(prevSide) < 0.0D) side = side.scale(-1.0D);
            prevSide = side;
            double w = Math.max(0.0D, halfWidths[i]);
            leftPts[i] = p.subtract(side.scale(w));
            rightPts[i] = p.add(side.scale(w));
            alphas[i] = Mth.clamp((int)(masterAlpha * (alphaWeights == null ? 1.0D : alphaWeights[i])), 0, 255);
        }
        for (int i = 0; i < n - 1; i++) {
            // Segments are dropped when both ends have near-zero width or alpha of 1 or less,
            // which skips invisible quads.
            if (halfWidths[i] <= 0.0001D && halfWidths[i + 1] <= 0.0001D) continue;
            if (alphas[i] <= 1 && alphas[i + 1] <= 1) continue;
            // The whole ribbon spans one u cell: with 5 points, segment 1 runs from t = 0.25 to
            // 0.5.
            float t0 = i / (float)(n - 1);
            float t1 = (i + 1) / (float)(n - 1);
            float u0 = seed + 0.002F + t0 * 0.994F;
            float u1 = seed + 0.002F + t1 * 0.994F;
            Vec3 p0 = leftPts[i], p1 = leftPts[i + 1], p2 = rightPts[i + 1], p3 = rightPts[i];
            v.addVertex(m, (float)p0.x, (float)p0.y, (float)p0.z).setUv(u0, v0).setColor(r, g, b, alphas[i]);
            v.addVertex(m, (float)p1.x, (float)p1.y, (float)p1.z).setUv(u1, v0).setColor(r, g, b, alphas[i + 1]);
            v.addVertex(m, (float)p2.x, (float)p2.y, (float)p2.z).setUv(u1, v1).setColor(r, g, b, alphas[i + 1]);
            v.addVertex(m, (float)p3.x, (float)p3.y, (float)p3.z).setUv(u0, v1).setColor(r, g, b, alphas[i]);
        }
    }

    /** Animated jagged bolt between two points. */
    public static void emitLiveBolt(VertexConsumer v, Matrix4f m, Vec3 from, Vec3 to, int segments,
                                    double jitter, double halfWidth, long seed, double time,
                                    int r, int g, int b, int alpha) {
        if (alpha <= 2 || segments < 2) return;
        Vec3 span = to.subtract(from);
        double len = span.length();
        if (len < 0.05D) return;
        Vec3[] uw = basis(span);
        Vec3[] pts = new Vec3[segments + 1];
        double[] ws = new double[segments + 1];
        // Jitter only changes when floor(time*0.85) changes, so the bolt jumps between shapes
        // instead of drifting.
        double snap = Math.floor(time * 0.85D);
        for (int i = 0; i <= segments; i++) {
            double t = i / (double)segments;
            // sin(pi*t) is zero at both ends, which pins the bolt to from and to and makes the
            // middle widest and most displaced.
            double env = Math.sin(Math.PI * t);
            double jx = snoise(seed + i * 19L, snap * 0.9D + t * 3.4D) * jitter * env;
            double jy = snoise(seed + i * 31L + 7L, snap * 0.9D + t * 3.4D) * jitter * env;
            pts[i] = from.lerp(to, t).add(uw[0].scale(jx)).add(uw[1].scale(jy));
            // Width runs from 35% of halfWidth at the ends to 100% at the middle.
            ws[i] = halfWidth * (0.35D + 0.65D * env);
        }
        emitCurvedRibbon(v, m, pts, ws, null, FX_BOLT, (int)(Math.abs(seed) % 97L),
            r, g, b, alpha);
    }

    /** Ribbon trail that widens from tail to head. */
    public static void emitTrail(VertexConsumer v, Matrix4f m, Vec3[] points, double headWidth,
                                 int effectId, int seed, int r, int g, int b, int a) {
        if (points == null || points.length < 2 || a <= 2) return;
        int n = points.length;
        double[] ws = new double[n];
        double[] als = new double[n];
        for (int i = 0; i < n; i++) {
            double t = i / (double)(n - 1); // 0 = tail, 1 = head
            // Width grows from 8% of headWidth at the tail to the full headWidth at the head.
            ws[i] = headWidth * (0.08D + 0.92D * Math.pow(t, 0.75D));
            // Alpha weight is 0 at both the tail and the head (sin(pi) = 0) and peaks in between.
            // t = 0.5 gives ≈ 0.25 and t = 0.75 gives ≈ 0.39.
            als[i] = t * t * Math.sin(Math.PI * Math.min(1.0D, t * 0.96D + 0.04D));
        }
        emitCurvedRibbon(v, m, points, ws, als, effectId, seed, r, g, b, a);
    }
}
