/*
 * Builds camera-facing gate effects (light shafts, streamers, billboards, halos, gradients and
 * shaded quads) as four-vertex quads, every vertex passing through vertex(). vertex() makes
 * positions eye-relative, softly pulls far points inside farPlane, fades alpha below clipY and
 * encodes colour. A Ctx carries the output target, eye, fade factors and a quad counter that
 * room() caps. Without a Record, body(), glow() and shade() only report whether the current layer
 * wants that kind of geometry. With a Record, they switch the recording layer instead, and the
 * stored vertices are later replayed per layer into any consumer.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Geteilte Zeichenbausteine fuer Tore — Strahlen, Streamer, Halos, Sprites —
 * plus ein Puffer, der die Quads in drei Schichten aufzeichnet und spaeter
 * wieder abspielt.
 **/
final class GateDraw {
    /**
     * Same values as the Ctx defaults for nearMin and nearMax; the SOLID_ pair is the 1.2 to
     * 5 range used in shaded().
     */
    static final double NEAR_MIN = 3.0;
    static final double NEAR_MAX = 12.0;
    static final double SOLID_NEAR_MIN = 1.2;
    static final double SOLID_NEAR_MAX = 5.0;

    private GateDraw() {}

    // ---- Geometrie --------------------------------------------------------

    static final class Ctx {
        /**
         * The consumer v and pose m are written to only when rec is null; otherwise vertices go to
         * the Record.
         */
        VertexConsumer v;
        Matrix4f m;
        /**
         * World-space camera position; every stored vertex is relative to it, and shafts,
         * streamers and sprites are turned to face it.
         */
        Vec3 eye;
        /**
         * Overall alpha multiplier applied by quad, gradient, tex and shaded.
         */
        double fade = 1.0;
        /**
         * Helligkeitsfaktor fuer {@link #quad}; im gepufferten Weg zeichnet
         * die Leuchtschicht mit 0.35, alle anderen voll.
         */
        double gain = 1.0;
        /**
         * Naehe-Fade: unterhalb von nearMin ausgeblendet, ab nearMax voll
         * sichtbar.
         */
        double nearMin = 3.0;
        /**
         * Must exceed nearMin, since proximity() divides by their difference.
         */
        double nearMax = 12.0;
        // Schicht des ungepufferten Durchlaufs; negativ = alle Schichten
        int layer = -1;
        /**
         * Quads drawn so far; in buffered mode route() swaps it with the per-layer counter, so
         * room()'s cap applies to each layer separately.
         */
        int quads;
        boolean solidOnly;
        boolean beforeBody;
        /**
         * Double.MAX_VALUE disables clipping; otherwise vertex() ramps alpha from 0 at clipY up to
         * full alpha CLIP_BAND below it.
         */
        double clipY = Double.MAX_VALUE;
        Record rec;
        boolean noGlow;

        /**
         * Unbuffered, this is true for layer 0 or any negative layer; buffered, it switches
         * recording to layer 0 and is always true.
         */
        boolean body() {
            if (rec == null) return layer <= 0;
            route(0);
            return true;
        }

        /**
         * In buffered mode noGlow makes this false without switching the recording layer.
         */
        boolean glow() {
            if (rec == null) return layer == 1 || layer < 0;
            if (noGlow) return false;
            route(1);
            return true;
        }

        boolean shade() {
            if (rec == null) return layer == 2 || layer < 0;
            route(2);
            return true;
        }

        /**
         * Example: going from layer 0 to 1 saves quads into rec.quads[0], loads rec.quads[1] and
         * sets gain to 0.35.
         */
        private void route(int to) {
            if (to == rec.cur) return;
            // Quadzaehler je Schicht sichern und den der Zielschicht uebernehmen
            rec.quads[rec.cur] = quads;
            rec.cur = to;
            quads = rec.quads[to];
            // Gain changes only on an actual switch, so re-entering the current layer keeps
            // whatever gain is set.
            gain = to == 1 ? 0.35 : 1.0;
        }
    }

    // Aufzeichnung in drei Schichten: 0 Koerper, 1 Leuchten, 2 Schatten.
    // Je Vertex sechs Floats: Position, ARGB als Float-Bits, UV.

    static final class Record {
        /**
         * Each layer starts with room for 4096 vertices; add() doubles the array when it is full.
         */
        final float[][] data = {new float[4096 * 6], new float[4096 * 6], new float[4096 * 6]};
        /**
         * Counts floats, not vertices: six per vertex.
         */
        final int[] size = new int[3];
        final int[] quads = new int[3];
        /**
         * Layer that vertex() records into.
         */
        int cur;

        /**
         * Keeps the arrays, so capacity grown by earlier frames is reused.
         */
        void clear() {
            Arrays.fill(size, 0);
            Arrays.fill(quads, 0);
            cur = 0;
        }

        void add(int layer, float x, float y, float z, int argb, float u, float v) {
            float[] arr = data[layer];
            // Sizes and lengths are both multiples of six, so one doubling always makes room for
            // the next vertex.
            if (size[layer] + 6 > arr.length) {
                data[layer] = arr = Arrays.copyOf(arr, arr.length * 2);
            }
            int i = size[layer];
            arr[i] = x;
            arr[i + 1] = y;
            arr[i + 2] = z;
            // The packed ARGB int is stored as float bits; replay() recovers it with
            // floatToRawIntBits.
            arr[i + 3] = Float.intBitsToFloat(argb);
            arr[i + 4] = u;
            arr[i + 5] = v;
            size[layer] = i + 6;
        }

        /**
         * Emits the layer's vertices in recorded order with the given pose, without clearing them.
         */
        void replay(int layer, VertexConsumer consumer, Matrix4f pose) {
            float[] arr = data[layer];
            for (int i = 0; i < size[layer]; i += 6) {
                int c = Float.floatToRawIntBits(arr[i + 3]);
                // Alpha is the top byte, taken with an unsigned shift so it is never negative.
                consumer.addVertex(pose, arr[i], arr[i + 1], arr[i + 2])
                        .setColor((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, c >>> 24)
                        .setUv(arr[i + 4], arr[i + 5]);
            }
        }
    }

    // ---- Naehe-Fade --------------------------------------------------------

    static double clamp01(double x) {
        return Math.max(0.0, Math.min(1.0, x));
    }

    /**
     * Smoothstep 3x² − 2x³ on the clamped input; for example, 0.25 gives 0.15625 and 0.5 gives
     * 0.5.
     */
    static double smooth(double x) {
        x = clamp01(x);
        return x * x * (3.0 - 2.0 * x);
    }

    /** Naehe-Faktor eines Quads: 0 nahe am Auge, 1 ab nearMax. */
    static double proximity(Ctx ctx, Vec3 corner0, Vec3 corner1, Vec3 corner2, Vec3 corner3) {
        // liegt das ganze Quad sicher jenseits von nearMax, entfaellt der Fade
        double edge = Math.sqrt(Math
                .max(corner0.distanceToSqr(corner1), Math.max(corner0.distanceToSqr(corner2), corner0.distanceToSqr(corner3))));
        // edge is the longest span from corner0 to any other corner, so no corner and not the
        // centre can be nearer to the eye than corner0's distance minus edge.
        if (Math.sqrt(corner0.distanceToSqr(ctx.eye)) - edge >= ctx.nearMax) return 1.0;
        double lo = Math.min(Math.min(corner0.distanceToSqr(ctx.eye), corner1.distanceToSqr(ctx.eye)),
                Math.min(corner2.distanceToSqr(ctx.eye), corner3.distanceToSqr(ctx.eye)));
        // The centre is included so a large quad whose corners are all far still fades when the
        // eye is near its middle.
        lo = Math.min(lo, corner0.add(corner1).add(corner2).add(corner3).scale(0.25).distanceToSqr(ctx.eye));
        if (lo >= ctx.nearMax * ctx.nearMax) return 1.0;
        // Example with nearMin 3 and nearMax 12: nearest point at 7.5 gives (7.5 − 3) / 9 = 0.5,
        // then 0.5 after smoothing; anything nearer than 3 gives 0.
        return smooth((Math.sqrt(lo) - ctx.nearMin) / (ctx.nearMax - ctx.nearMin));
    }

    // ---- Primitive --------------------------------------------------------

    static void quad(Ctx ctx, Vec3 corner0, Vec3 corner1, Vec3 corner2, Vec3 corner3, int color, double alpha) {
        // Without the flag the proximity fade is skipped.
        quad(ctx, corner0, corner1, corner2, corner3, color, alpha, false);
    }

    static void quad(Ctx ctx, Vec3 corner0, Vec3 corner1, Vec3 corner2, Vec3 corner3, int color, double alpha, boolean near) {
        // Checked before any vertex is written, so a quad over the cap is dropped whole and the
        // counter does not move.
        if (!room(ctx)) return;
        // Only quad() applies ctx.gain; gradient, tex and shaded leave it out.
        double k = alpha * ctx.fade * ctx.gain * (near ? proximity(ctx, corner0, corner1, corner2, corner3) : 1.0);
        vertex(ctx, corner0, color, k, GateAtlas.SOLID_U, GateAtlas.SOLID_V);
        vertex(ctx, corner1, color, k, GateAtlas.SOLID_U, GateAtlas.SOLID_V);
        vertex(ctx, corner2, color, k, GateAtlas.SOLID_U, GateAtlas.SOLID_V);
        vertex(ctx, corner3, color, k, GateAtlas.SOLID_U, GateAtlas.SOLID_V);
        ctx.quads++;
    }

    /** Leuchtfleck mit der GLOW-Textur. */
    static void halo(Ctx ctx, Vec3 at, double size, double alpha, int color) {
        sprite(ctx, at, size, alpha, color, GateAtlas.GLOW, 0);
    }

    static void gradient(Ctx ctx, Vec3 corner0, Vec3 corner1, Vec3 corner2, Vec3 corner3, int color,
                         double alpha0, double alpha1, double alpha2, double alpha3) {
        if (!room(ctx)) return;
        // Always proximity-faded, with a separate alpha for each corner.
        double k = ctx.fade * proximity(ctx, corner0, corner1, corner2, corner3);
        vertex(ctx, corner0, color, alpha0 * k, GateAtlas.SOLID_U, GateAtlas.SOLID_V);
        vertex(ctx, corner1, color, alpha1 * k, GateAtlas.SOLID_U, GateAtlas.SOLID_V);
        vertex(ctx, corner2, color, alpha2 * k, GateAtlas.SOLID_U, GateAtlas.SOLID_V);
        vertex(ctx, corner3, color, alpha3 * k, GateAtlas.SOLID_U, GateAtlas.SOLID_V);
        ctx.quads++;
    }

    /** Texturiertes Quad mit Alpha je Ecke und Naehe-Fade. */
    static void tex(Ctx ctx, Vec3 corner0, Vec3 corner1, Vec3 corner2, Vec3 corner3, GateAtlas.Region region,
                    double u0, double u1, double v0, double v1, int color,
                    double alpha0, double alpha1, double alpha2, double alpha3) {
        if (!room(ctx)) return;
        double k = ctx.fade * proximity(ctx, corner0, corner1, corner2, corner3);
        // Corners get (u0,v0), (u1,v0), (u1,v1) and (u0,v1) in that order, each converted by
        // region.u and region.v.
        float fu0 = region.u(u0), fu1 = region.u(u1);
        float fv0 = region.v(v0), fv1 = region.v(v1);
        vertex(ctx, corner0, color, alpha0 * k, fu0, fv0);
        vertex(ctx, corner1, color, alpha1 * k, fu1, fv0);
        vertex(ctx, corner2, color, alpha2 * k, fu1, fv1);
        vertex(ctx, corner3, color, alpha3 * k, fu0, fv1);
        ctx.quads++;
    }

    /**
     * Lichtband von a nach b, zur Kamera gedreht: zwei Verlaeufe, die von
     * der Achse zum Rand hin ausblenden, darueber ein RAYS-Band, dessen
     * U-Ausschnitt mit phase pendelt.
     */
    static void shaft(Ctx ctx, Vec3 a, Vec3 b, double wa, double wb, int color,
                      double alphaA, double alphaB, double phase) {
        // side is perpendicular both to the axis and to the line from the eye to the midpoint, so
        // the band lies flat toward the camera.
        Vec3 side = b.subtract(a).cross(a.add(b).scale(0.5).subtract(ctx.eye));
        // A zero side means a equals b or the axis points at the eye; nothing is drawn then, nor
        // when both alphas are zero or less.
        if (side.lengthSqr() < 1e-8 || (alphaA <= 0 && alphaB <= 0)) return;
        side = side.normalize();
        Vec3 sa = side.scale(wa), sb = side.scale(wb);
        // The two gradients meet on the axis at 0.7 of the end alpha and drop to zero at the outer
        // edges.
        gradient(ctx, a.subtract(sa), a, b, b.subtract(sb), color, 0, 0.7 * alphaA, 0.7 * alphaB, 0);
        gradient(ctx, a, a.add(sa), b.add(sb), b, color, 0.7 * alphaA, 0, 0, 0.7 * alphaB);
        // The window of width 0.88 swings by ±0.12 and is clamped to [0,1], and it is passed as
        // the U range: phase π/2 gives 0.12 to 1.0, and −π/2 gives 0 to 0.76.
        double v0 = 0.12 * Math.sin(phase);
        double v1 = 0.88 + v0;
        tex(ctx, a.subtract(sa), a.add(sa), b.add(sb), b.subtract(sb), GateAtlas.RAYS,
                Math.max(0, v0), Math.min(1, v1), 0, 1, color, 0.3 * alphaA, 0.3 * alphaA, 0.3 * alphaB, 0.3 * alphaB);
    }

    /**
     * Zur Kamera gedrehter Streifen aus fuenf WISP-Segmenten: die Breite
     * schwillt zur Mitte auf half an, bend (Anteil von half) biegt ihn
     * seitlich aus.
     */
    static void streamer(Ctx ctx, Vec3 a, Vec3 b, double half, int color, double alpha, double bend) {
        Vec3 axis = b.subtract(a);
        Vec3 side = axis.cross(a.add(b).scale(0.5).subtract(ctx.eye));
        if (side.lengthSqr() < 1e-8 || alpha <= 0) return;
        side = side.normalize();
        final int n = 5;
        Vec3 pl = null;
        Vec3 pr = null;
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            // Width is zero at both ends and half at t = 0.5.
            double w = half * Math.pow(Math.sin(Math.PI * t), 0.8);
            // The sideways offset also follows sin(πt), peaking at bend·half in the middle.
            Vec3 mid = a.add(axis.scale(t)).add(side.scale(bend * half * Math.sin(Math.PI * t)));
            Vec3 left = mid.subtract(side.scale(w));
            Vec3 right = mid.add(side.scale(w));
            // The first point only seeds pl and pr; each later step draws the segment from the
            // previous t to t, so the five segments cover U 0 to 1.
            if (i > 0) {
                tex(ctx, pl, left, right, pr, GateAtlas.WISP, t - 1.0 / n, t, 0, 1,
                        color, alpha, alpha, alpha, alpha);
            }
            pl = left;
            pr = right;
        }
    }

    /** Billboard an "at", zur Augenposition gedreht; size ist die halbe Kantenlaenge. */
    static void sprite(Ctx ctx, Vec3 at, double size, double alpha, int color) {
        sprite(ctx, at, size, alpha, color, GateAtlas.GLOW);
    }

    static void sprite(Ctx ctx, Vec3 at, double size, double alpha, int color, GateAtlas.Region region) {
        sprite(ctx, at, size, alpha, color, region, 0);
    }

    /** roll dreht die Sprite-Ebene um die Blickachse. */
    static void sprite(Ctx ctx, Vec3 at, double size, double alpha, int color, GateAtlas.Region region, double roll) {
        Vec3 look = at.subtract(ctx.eye);
        if (look.lengthSqr() < 1e-6 || alpha <= 0) return;
        // right lies horizontal; looking straight up or down it falls back to the x axis.
        Vec3 right = look.cross(new Vec3(0, 1, 0));
        right = (right.lengthSqr() < 1e-8 ? new Vec3(1, 0, 0) : right.normalize()).scale(size);
        Vec3 up = right.cross(look).normalize().scale(size);
        // Rotates the right and up vectors within the sprite plane by roll radians.
        if (roll != 0) {
            Vec3 r0 = right;
            right = r0.scale(Math.cos(roll)).add(up.scale(Math.sin(roll)));
            up = up.scale(Math.cos(roll)).subtract(r0.scale(Math.sin(roll)));
        }
        tex(ctx, at.subtract(right).subtract(up), at.add(right).subtract(up),
                at.add(right).add(up), at.subtract(right).add(up), region, 0, 1, 0, 1,
                color, alpha, alpha, alpha, alpha);
    }

    static void shaded(Ctx ctx, Vec3[] points, int[] color, double[] alpha,
                       GateAtlas.Region region, double u0, double u1, double v0, double v1) {
        // ohne Region zeigen alle Ecken auf den Vollfarb-Texel
        float[] uv = region == null
                ? new float[]{SOLID_U, SOLID_V, SOLID_U, SOLID_V,
                        SOLID_U, SOLID_V, SOLID_U, SOLID_V}
                : new float[]{region.u(u0), region.v(v0), region.u(u1), region.v(v0),
                        region.u(u1), region.v(v1), region.u(u0), region.v(v1)};
        shaded(ctx, points, color, alpha, uv);
    }

    /**
     * Variante mit fertigen UV-Koordinaten (8 Floats), Farbe und Alpha je
     * Ecke; Naehe-Fade zwischen 1.2 und 5 Bloecken.
     */
    static void shaded(Ctx ctx, Vec3[] points, int[] color, double[] alpha, float[] uv) {
        if (!room(ctx)) return;
        double lo = Double.MAX_VALUE;
        // Only corners count here, not the centre.
        for (Vec3 q : points) lo = Math.min(lo, q.distanceToSqr(ctx.eye));
        // 25 is 5 squared and 3.8 is 5 − 1.2; for example, a nearest corner at 3.1 blocks gives
        // 0.5.
        double k = ctx.fade * (lo >= SOLID_NEAR_MAX * SOLID_NEAR_MAX ? 1.0 : smooth((Math.sqrt(lo) - SOLID_NEAR_MIN) / 3.8));
        // A fully faded quad writes nothing and does not count toward the cap.
        if (k <= 0) return;
        // Only the first four entries of points, color and alpha are used.
        for (int i = 0; i < 4; i++) {
            vertex(ctx, points[i], color[i], alpha[i] * k, uv[2 * i], uv[2 * i + 1]);
        }
        ctx.quads++;
    }

    private static final float SOLID_U = GateAtlas.SOLID_U, SOLID_V = GateAtlas.SOLID_V;

    /** Hoehe des Bandes unter clipY, in dem ausgeblendet wird. */
    static final double CLIP_BAND = 6.0;

    /** Farben im ungepufferten Weg mit Alpha vormultiplizieren. */
    static boolean premultiplied;

    /**
     * Sichtweite; Punkte jenseits von 70 % davon werden weich zum Auge
     * herangezogen.
     */
    static double farPlane = Double.MAX_VALUE;

    /**
     * Zieht einen augenrelativen Punkt jenseits von 0.7 * far weich heran,
     * hoechstens bis 0.98 * far.
     */
    static Vec3 pull(Vec3 q, double far) {
        // Example with far 100: keep is 70 and span 28, so d = 98 becomes 70 + 28·(1 − e⁻¹) ≈
        // 87.7; the result nears 98 but never reaches it.
        double d = q.length();
        double keep = 0.7 * far;
        double span = 0.28 * far;
        return d <= keep ? q : q.scale((keep + span * (1.0 - Math.exp(-(d - keep) / span))) / d);
    }

    private static void vertex(Ctx ctx, Vec3 p, int color, double alpha, float u, float v) {
        // Positions are written eye-relative, so the pose given to addVertex or replay must expect
        // eye-relative coordinates.
        double qx = p.x - ctx.eye.x, qy = p.y - ctx.eye.y, qz = p.z - ctx.eye.z;
        // ferne Punkte wie in pull() weich vor die Sichtweite ziehen
        double keep = 0.7 * farPlane;
        double d2 = qx * qx + qy * qy + qz * qz;
        // With farPlane left at Double.MAX_VALUE, keep·keep overflows to infinity and no point is
        // pulled.
        if (d2 > keep * keep) {
            double dl = Math.sqrt(d2);
            double span = 0.28 * farPlane;
            double s = (keep + span * (1.0 - Math.exp(-(dl - keep) / span))) / dl;
            qx *= s;
            qy *= s;
            qz *= s;
        }
        // Example: clipY 70 and a point at y = 67 give (70 − 67) / 6 = 0.5; points above clipY get
        // alpha 0.
        if (ctx.clipY != Double.MAX_VALUE) alpha *= clamp01((ctx.clipY - p.y) / CLIP_BAND);
        // gepuffert sind alle Schichten ausser 0 vormultipliziert
        boolean pm = ctx.rec != null ? ctx.rec.cur != 0 : premultiplied;
        // Example with color 0xFF8000 and alpha 0.5: premultiplied gives RGB 127, 64, 0 with alpha
        // byte 255; straight keeps the RGB and sets the alpha byte to 127.
        double scale = pm ? clamp01(alpha) : 1.0;
        int r = (int) (((color >> 16) & 0xFF) * scale);
        int g = (int) (((color >> 8) & 0xFF) * scale);
        int b = (int) ((color & 0xFF) * scale);
        int alphaByte = pm ? 255 : (int) (clamp01(alpha) * 255);
        // The layer written is rec.cur, as last chosen by body(), glow() or shade().
        if (ctx.rec != null) {
            ctx.rec.add(ctx.rec.cur, (float) qx, (float) qy, (float) qz,
                    (alphaByte << 24) | (r << 16) | (g << 8) | b, u, v);
        } else {
            ctx.v.addVertex(ctx.m, (float) qx, (float) qy, (float) qz)
                    .setColor(r, g, b, alphaByte)
                    .setUv(u, v);
        }
    }

    /**
     * Per Ctx, and per layer when buffered, since route() swaps the counter.
     */
    static boolean room(Ctx ctx) {
        // Obergrenze an Quads; darueber wird nichts mehr gezeichnet
        return ctx.quads < 48000;
    }
}
