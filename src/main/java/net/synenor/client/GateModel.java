/*
 * Builds and draws a porcelain gate monument from lathed columns, bevelled boxes, scrolled hooks
 * and flat feathers, all authored in blockbench units and placed in the world through a
 * GateFx.Pose. The static draw method creates one Pen that holds the draw context, pose and vein
 * brightness. It picks a facet count from the eye distance, gathers one Piece per part anchored at
 * a world point, sorts the pieces far to near, runs them, and finally hands the opening's light to
 * GateFx.light. Every stone quad passes through Pen.face, which culls it and then emits a textured
 * body pass, a rim glow, or both, depending on which passes the context enables. vein and spread
 * are pure timing curves whose results the caller feeds back into draw.
 */
package net.synenor.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The gate monument's geometry: columns, sill, jambs, crown, spike, door leaves and wings,
 * authored in blockbench units and placed through a {@link GateFx.Pose}. The light through
 * the opening is left to {@link GateFx}.
 */
final class GateModel {

    // -------------------------------------------------------------------------
    //  Palette
    // -------------------------------------------------------------------------
    static final int PORCELAIN = 0xEEF2F8;
    /**
     * Stone colours run from SHADOW to PORCELAIN, blended by Pen.step; ENGRAVE is the dark body of
     * inlays, RIM the edge glow and VEIN the glowing inlay, ring and quill colour.
     */
    static final int SHADOW = 0x6A7892;
    static final int ENGRAVE = 0x44526C;
    static final int RIM = 0xA8DFFF;
    static final int VEIN = 0x7FE8FF;
    static final int WHITE = 0xFFFFFF;

    /** Opacity of the stone body. */
    private static final double BODY_ALPHA = 0.96;
    /**
     * One full turn in radians, used for every lathe, ring and scroll angle.
     */
    private static final double TAU = Math.PI * 2.0;

    // -------------------------------------------------------------------------
    //  Opening geometry
    // -------------------------------------------------------------------------
    static final double COLUMN_X = 14.6;        // column x-centres; opening spans x ∈ (-9.8, 9.8)
    /**
     * Half-width of the opening: the door leaves hinge at ±JAMB_X, and the heaven quad spans from
     * -JAMB_X to JAMB_X.
     */
    static final double JAMB_X = 9.8;
    /**
     * OPENING_Y0 and OPENING_Y1 bound both the jamb boxes and the heaven quad, so changing them
     * moves the opening and its light together.
     */
    static final double OPENING_Y0 = 15.0;      // threshold (top of sill)
    static final double OPENING_Y1 = 59.0;      // lintel (bottom of crown)
    static final double TOP_Y = 64.0;

    /**
     * Not instantiable; the geometry is reached only through the static entry points.
     */
    private GateModel() {}

    // -------------------------------------------------------------------------
    //  Lathe profiles (blockbench units, y absolute, one radius per row)
    // -------------------------------------------------------------------------

    /** Column profile: a bulb at the foot, a shaft ringed by proud bands, a capital and a pointed finial. */
    private static final double[] COL_Y = {0, 1.2, 3.0, 5.0, 7.5, 9.5, 11.5, 13.0, 14.0, 14.4, 15.4,
            15.8, 17.0, 18.4, 19.0, 23.0, 23.6, 26.0, 29.4, 30.0, 32.5, 33.1, 36.0, 39.4, 40.0,
            44.0, 44.6, 50.0, 56.0, 57.0, 58.5, 59.5, 60.5, 62.5, 64.0, 65.0, 66.5, 68.5, 71.0, 74.0};
    /**
     * COL_R pairs index by index with COL_Y (forty entries each) because stairs reads both arrays
     * at the same index. The zero radius at each end closes the solid at the foot and at the
     * finial tip.
     */
    private static final double[] COL_R = {0, 0.5, 1.5, 2.9, 4.0, 4.2, 3.6, 2.8, 2.6, 3.2, 3.2,
            2.6, 2.5, 2.5, 3.3, 3.3, 2.5, 2.4, 2.4, 3.1, 3.1, 2.4, 2.4, 2.4, 3.1, 3.1, 2.4, 2.4,
            2.4, 2.9, 3.1, 2.7, 3.6, 4.0, 3.4, 2.4, 1.2, 0.8, 0.45, 0};

    /** Radius scale applied to the column profile. */
    static final double COL_K = 1.3;
    /**
     * Scaled radii are computed once; for example, the bulb's widest radius of 4.2 becomes 5.46.
     */
    private static final double[] COL_RK = Arrays.stream(COL_R).map(r -> r * COL_K).toArray();

    /** Shaft bands that carry an engraved inlay. */
    private static final Band[] COL_BANDS = {
            new Band(19.0, 23.0, GateAtlas.FILIGREE),
            new Band(30.0, 32.5, GateAtlas.RUNES),
            new Band(40.0, 44.0, GateAtlas.FILIGREE)
    };

    /** Spike hanging below the sill. */
    private static final double[] SPIKE_Y = {-10, -4, 0, 3, 6, 7, 8.5, 10, 11, 12};
    /**
     * The spike is lathed about x = 0 with no fluting and no bands; the two arrays must have equal
     * length.
     */
    private static final double[] SPIKE_R = {0, 0.35, 0.55, 0.8, 1.0, 1.45, 1.2, 1.6, 2.1, 0.9};
    /** Crest spire on top of the crown, tapering to a point. */
    private static final double[] SPIRE_Y = {68.8, 69.8, 71.3, 72.7, 74.0};
    /**
     * The spire starts at 68.8, the top of the crown's third box, so the lathe continues the crown
     * upward.
     */
    private static final double[] SPIRE_R = {1.7, 1.3, 0.85, 0.4, 0.0};

    /**
     * A height range of the column profile that receives an engraved inlay.
     */
    private record Band(double y0, double y1, GateAtlas.Region region) {}

    /** Local frame: origin, three axes and a scale applied to local coordinates. */
    private record Basis(Vec3 o, Vec3 x, Vec3 y, Vec3 z, double s) {
        /**
         * Maps local coordinates to world space: the origin plus each axis scaled by its
         * coordinate times s. A leaf basis therefore uses swung axes with the same scale.
         */
        Vec3 p(double a, double b, double c) {
            return o.add(x.scale(a * s)).add(y.scale(b * s)).add(z.scale(c * s));
        }
    }

    /** One draw entry in the global far→near order. */
    private record Piece(Vec3 at, Runnable run) {}

    /**
     * Vein brightness: a flash when the hold begins that settles into a pulsing flow, plus a
     * surge after each command; it fades out as {@code endK} rises to 0.5.
     */
    static double vein(double age, double commandAge, double endK) {
        // Before the hold begins at age 236, only the command surge can contribute.
        double e = 0;
        if (age >= 236.0) {
            double t = age - 236.0;
            // The flash starts at 1.2 and falls by a factor of e every 10 units of age. The pulse
            // factor 0.72 + 0.28·sin swings between 0.44 and 1.0 with a period of 20.
            e = 1.2 * Math.exp(-t / 10.0)
                    + GateDraw.smooth(t / 20.0) * (0.72 + 0.28 * Math.sin(t * TAU / 20.0));
        }
        // A negative commandAge means no command is active. Otherwise the surge starts at 0.9 and
        // is about 0.33 after 10 units.
        if (commandAge >= 0) e += 0.9 * Math.exp(-commandAge / 10.0);
        // The sum is capped before the fade; a fresh flash of 1.2 plus a fresh surge of 0.9 gives
        // 2.1, which is capped to 1.4.
        return Math.min(1.4, e) * (1.0 - GateDraw.smooth(endK / 0.5));
    }

    static void draw(GateDraw.Ctx c, GateFx.Pose pose, double age, double open, double vein) {
        // Passing spread 0 draws the wings folded.
        draw(c, pose, age, open, vein, 0.0);
    }

    /** Wing spread: an overshooting ease-out after the hold begins, folding back near {@code e}. */
    static double spread(double age, double e) {
        // t ramps from 0 to 1 over the 22 units of age after 236.
        double t = GateDraw.clamp01((age - 236.0) / 22.0);
        double back = t - 1.0;
        // A back ease-out in b = t - 1. At t = 0.5, b = -0.5 and u = 1 - 0.3377 + 0.4254 ≈ 1.088,
        // so the wings overshoot before settling at exactly 1 when t = 1.
        double u = t <= 0.0 ? 0.0 : 1.0 + 2.70158 * back * back * back + 1.70158 * back * back;
        // A negative e disables folding. Otherwise the fold factor's argument runs from 0 at e =
        // 60 to 1 at e = 100.
        return e < 0.0 ? u : u * (1.0 - GateDraw.smooth((e - 70.0 + 10.0) / 40.0));
    }

    static void draw(GateDraw.Ctx c, GateFx.Pose pose, double age, double open, double vein, double spread) {
        // One Pen is shared by every piece in this call, so the LOD and vein brightness are fixed
        // for the whole frame of the gate.
        Pen g = new Pen(c, pose, vein);
        // Leaf swing in radians; a fully open gate (open = 1) turns each leaf 1.45 rad, about 83
        // degrees.
        double angle = open * 1.45;
        Vec3 mid = pose.at(0.0, 36.0, 0.0);
        double dist = c.eye.distanceTo(mid);
        // facet count by eye distance
        g.sides = dist < 90.0 * pose.s() ? 12 : dist < 170.0 * pose.s() ? 10 : 8;
        List<Piece> pieces = new ArrayList<>();
        // Each anchor sits near its part's centre, because the anchor alone decides where the part
        // falls in the draw order.
        pieces.add(new Piece(pose.at(-COLUMN_X, 36.0, 0.0), () -> g.column(-COLUMN_X)));
        pieces.add(new Piece(pose.at(COLUMN_X, 36.0, 0.0), () -> g.column(COLUMN_X)));
        pieces.add(new Piece(pose.at(0.0, 13.5, 0.0), g::sill));
        pieces.add(new Piece(pose.at(0.0, 37.0, 0.0), g::jambs));
        pieces.add(new Piece(pose.at(0.0, 66.0, 0.0), g::crown));
        pieces.add(new Piece(pose.at(0.0, 3.0, 0.0), g::spike));
        pieces.add(new Piece(pose.at(-7.0, 68.0, 0.0), () -> g.bigHook(-1)));
        pieces.add(new Piece(pose.at(7.0, 68.0, 0.0), () -> g.bigHook(1)));
        for (int side = -1; side <= 1; side += 2) {
            // Copies the loop variable into an effectively final local so the lambdas can capture
            // it.
            int s = side;
            // The leaf anchor sits halfway across its own half of the opening, between the hinge
            // and the centre line.
            pieces.add(new Piece(pose.at(s * JAMB_X / 2.0, 37.0, 0.0), () -> g.leaf(s, angle)));
            // Wing anchors are pushed 14 units along the depth axis, so in the sort they count as
            // nearer to an eye on that side than the columns are.
            pieces.add(new Piece(pose.at(s * COLUMN_X, 50.0, 14.0), () -> g.wing(s, spread, age)));
        }
        // The smoothing argument reaches 1 at open = 0.2, so the opening's white fill comes up
        // early in the door swing.
        double door = GateDraw.smooth(open * 5.0);
        if (door > 0.0) {
            pieces.add(new Piece(pose.at(0.0, 37.0, 1.2), () -> g.heaven(door)));
        }
        // painter's order: farthest piece first
        pieces.sort(Comparator.comparingDouble((Piece piece) -> piece.at().distanceToSqr(c.eye)).reversed());
        for (Piece p : pieces) {
            p.run().run();
        }
        // The opening's light is drawn after every stone piece so that it lies over them.
        GateFx.light(c, pose, open, angle, age);
    }

    /** Pen: cull-tested emitters, flat stone shading and engraved atlas inlays. */
    private static final class Pen {
        final GateDraw.Ctx c;
        final GateFx.Pose pose;
        final double vein;
        final Vec3 light;
        int sides = 12; // LOD, set by draw(): 12 near / 10 mid / 8 far
        static final double FRAME_Z = 3.2;
        static final double WING_REACH = 18.0;
        static final double WING_FEATHER = 24.0;
        static final double WING_Z = 3.4;

        Pen(GateDraw.Ctx c, GateFx.Pose pose, double vein) {
            this.c = c;
            this.pose = pose;
            this.vein = vein;
            // A fixed key light in the pose frame: mostly up, a little toward +r and toward -d. It
            // is normalised so that its dot product with a unit normal stays within [-1, 1].
            this.light = pose.r().scale(0.25).add(pose.u().scale(0.8)).add(pose.d().scale(-0.45)).normalize();
        }

        /**
         * Depth-scaled offset (blockbench units) for decals and lit overlays: grows with the
         * eye distance and never drops below 0.05.
         */
        double decal(Vec3 at) {
            // The result is in authored units, so the world offset (after callers multiply by s)
            // is always distance × 0.0016. For example, an eye 250 away at s = 1 gives 0.4, while
            // an eye 10 away gives 0.016, which is raised to the 0.05 floor.
            return Math.max(0.05, at.distanceTo(c.eye) * 0.0016 / pose.s());
        }

        /**
         * Flat stone colour: chosen by how much the facet faces up or sideways and by its
         * height course; grooves step darker.
         */
        int step(Vec3 n, double groove, double y) {
            // ny keeps its sign to tell top from bottom; the sideways components use absolute
            // values, so both opposite faces shade alike.
            double ny = n.dot(pose.u()), nx = Math.abs(n.dot(pose.r())), nz = Math.abs(n.dot(pose.d()));
            // Shade factors: up-facing 1.0, down-facing 0.66, front or back 0.80, left or right
            // 0.60.
            double f = ny > 0.5 ? 1.0 : ny < -0.5 ? 0.66 : nz >= nx ? 0.80 : 0.60;
            // Height above the foot as a fraction of 46 authored units; this picks one of three
            // courses.
            double h = (y - pose.foot().y) / (46.0 * pose.s());
            double t = f * (h < 0.33 ? 0.88 : h < 0.66 ? 0.94 : 1.0);
            if (groove > 0.5) t *= 0.82;
            // Maps t from [0.4, 1] onto the SHADOW-to-PORCELAIN blend. A grooved side facet in the
            // low course gets 0.60 × 0.88 × 0.82 ≈ 0.433, a blend of 0.055, almost SHADOW; an
            // upper top face gets 1.0, pure PORCELAIN.
            return mix(SHADOW, PORCELAIN, GateDraw.clamp01((t - 0.4) / 0.6));
        }
        static int mix(int a, int b, double t) {
            // Channel-wise linear blend with truncation; step clamps t to [0, 1], so every channel
            // stays within 0..255.
            int r = (int) (((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
            int g = (int) (((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
            int bl = (int) ((a & 255) * (1 - t) + (b & 255) * t);
            return r << 16 | g << 8 | bl;
        }

        /** Project a planar quad to its dominant 2D basis for stable material UVs. */
        double[] project(Vec3[] p, Vec3 n) {
            // The dominant normal axis picks the projection plane; on ties the vertical test wins.
            double ny = Math.abs(n.dot(pose.u())), nx = Math.abs(n.dot(pose.r())), nz = Math.abs(n.dot(pose.d()));
            double[] t = new double[8];
            for (int i = 0; i < 4; i++) {
                // Coordinates are measured from the pose foot in world units, so the texture stays
                // fixed to the monument as it moves.
                Vec3 q = p[i].subtract(pose.foot());
                double x = q.dot(pose.r()), y = q.dot(pose.u()), z = q.dot(pose.d());
                if (ny >= nx && ny >= nz) {
                    t[2 * i] = x;
                    t[2 * i + 1] = z;
                } // intrados
                else if (nx > nz) {
                    t[2 * i] = z;
                    t[2 * i + 1] = y;
                } // lateral jamb
                else {
                    t[2 * i] = x;
                    t[2 * i + 1] = y;
                } // face
            }
            return t;
        }

        /** Extent of one 2D basis. */
        private static double range(double[] t, int off) {
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                lo = Math.min(lo, t[2 * i + off]);
                hi = Math.max(hi, t[2 * i + off]);
            }
            return hi - lo;
        }

        /** Atlas UVs for a quad, measured from the 16-unit block its minimum corner lies in. */
        static float[] uvFor(GateAtlas.Region r, double[] t) {
            double bu = Double.MAX_VALUE, bv = Double.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                bu = Math.min(bu, t[2 * i]);
                bv = Math.min(bv, t[2 * i + 1]);
            }
            // Snaps the base down to a multiple of 16 so that UVs are small offsets within one
            // tile; texel coordinates spanning 17 to 30 become offsets 1 to 14.
            bu = Math.floor(bu / 16.0) * 16.0;
            bv = Math.floor(bv / 16.0) * 16.0;
            float[] uv = new float[8];
            for (int i = 0; i < 4; i++) {
                uv[2 * i] = GateAtlas.pixU(r, t[2 * i] - bu);
                uv[2 * i + 1] = GateAtlas.pixV(r, t[2 * i + 1] - bv);
            }
            return uv;
        }

        interface Cell {
            void emit(Vec3[] p, double[] t);
        }

        /** Split faces longer than 24 units into a grid of cells with bilinearly interpolated texels. */
        static void cells(Vec3[] p, double[] t, Cell c) {
            // a is the longer of the two edges running from corner 0 to corner 1 and from corner 3
            // to corner 2, taking the larger texel axis for each edge; b does the same for the
            // edges 0→3 and 1→2.
            double a = Math.max(Math.max(Math.abs(t[2] - t[0]), Math.abs(t[3] - t[1])),
                    Math.max(Math.abs(t[4] - t[6]), Math.abs(t[5] - t[7])));
            double b = Math.max(Math.max(Math.abs(t[6] - t[0]), Math.abs(t[7] - t[1])),
                    Math.max(Math.abs(t[4] - t[2]), Math.abs(t[5] - t[3])));
            // For example, a 50-texel span gives ceil(50 / 24) = 3 cells on that side; any span of
            // 24 or less gives a single cell.
            int nu = Math.max(1, (int) Math.ceil(a / 24.0));
            int nv = Math.max(1, (int) Math.ceil(b / 24.0));
            if (nu == 1 && nv == 1) {
                c.emit(p, t);
                return;
            }
            for (int i = 0; i < nu; i++) for (int j = 0; j < nv; j++) {
                // The cell corners follow the input winding: (0,0), (1,0), (1,1), (0,1) in (u, w).
                double[] u = {i / (double) nu, (i + 1) / (double) nu, (i + 1) / (double) nu, i / (double) nu};
                double[] w = {j / (double) nv, j / (double) nv, (j + 1) / (double) nv, (j + 1) / (double) nv};
                Vec3[] cp = new Vec3[4];
                double[] ct = new double[8];
                for (int k = 0; k < 4; k++) {
                    // Bilinear weights of the four input corners; they sum to 1, so positions and
                    // texels are blended consistently.
                    double w0 = (1 - u[k]) * (1 - w[k]), w1 = u[k] * (1 - w[k]), w2 = u[k] * w[k], w3 = (1 - u[k]) * w[k];
                    cp[k] = p[0].scale(w0).add(p[1].scale(w1)).add(p[2].scale(w2)).add(p[3].scale(w3));
                    ct[2 * k] = t[0] * w0 + t[2] * w1 + t[4] * w2 + t[6] * w3;
                    ct[2 * k + 1] = t[1] * w0 + t[3] * w1 + t[5] * w2 + t[7] * w3;
                }
                c.emit(cp, ct);
            }
        }

        /**
         * One quad: textured stone body plus an optional rim glow
         * (1 = glow at grazing view angles, 2 = glow by light direction only).
         */
        /** @return true if emitted (front-facing). */
        boolean face(Vec3[] p, Vec3[] n, double[] groove, int rim) {
            // With no texels supplied, the body pass projects the quad onto its dominant plane.
            return face(p, n, groove, rim, null);
        }

        boolean face(Vec3[] p, Vec3[] n, double[] groove, int rim, double[] texels) {
            // Culling and shading use the quad's centre and the sum of its four corner normals.
            Vec3 ctr = p[0].add(p[1]).add(p[2]).add(p[3]).scale(0.25);
            Vec3 v = c.eye.subtract(ctr);
            double dist = v.length();
            Vec3 nm = n[0].add(n[1]).add(n[2]).add(n[3]);
            // Keeps quads facing the eye and those turned up to about 99 degrees away (a cosine
            // above -0.16). A false return tells callers such as lathe to skip decals on that
            // quad.
            if (dist < 1e-6 || nm.dot(v) < -0.16 * nm.length() * dist) return false;


            // The body is flat-shaded: one colour at all four corners, with alpha BODY_ALPHA.
            if (c.body()) {
                Vec3 flat = nm.normalize();
                double g = 0;
                // Groove is the largest corner value; null means no groove, so there is no
                // darkening.
                if (groove != null) for (double x : groove) g = Math.max(g, x);
                int col = step(flat, g, ctr.y);
                // Texels supplied by lathe take priority over projection, so column textures wrap
                // around the circumference.
                cells(p, texels != null ? texels : project(p, flat),
                        (cp, ct) -> GateDraw.shaded(c, cp, new int[]{col, col, col, col},
                                new double[]{BODY_ALPHA, BODY_ALPHA, BODY_ALPHA, BODY_ALPHA},
                                uvFor(GateAtlas.PIX_STONE, ct)));
            }
            if (c.glow() && rim > 0) {
                double[] a = new double[4];
                double top = 0;
                int[] col = {RIM, RIM, RIM, RIM};
                for (int i = 0; i < 4; i++) {
                    // Light factor 0.4 + 0.6·(n·light), clamped; it reaches 0 once the corner
                    // turns at least two thirds away from the light.
                    double lit = GateDraw.clamp01(0.4 + 0.6 * n[i].dot(light));
                    if (rim == 1) {
                        // Grazing lift by corner view angle: strongest edge-on, gone once the
                        // corner faces the eye more than ndv = 0.42.
                        double ndv = Math.max(0, n[i].dot(c.eye.subtract(p[i]).normalize()));
                        // For example, ndv = 0.21 feeds smooth(0.5), and a corner facing the eye
                        // with ndv ≥ 0.42 gets no glow.
                        double e = GateDraw.smooth((0.42 - ndv) / 0.42);
                        a[i] = 0.5 * lit * e * e;
                    } else a[i] = 0.5 * lit * lit;
                    top = Math.max(top, a[i]);
                }
                // The glow quad is skipped when every corner's alpha is 0.02 or less.
                if (top > 0.02) GateDraw.shaded(c, p, col, a, null, 0.0, 1.0, 0.0, 1.0);
            }
            return true;
        }

        // ----- pieces --------------------------------------------------------

        void column(double cx) {
            // Fluting is limited to the shaft between heights 14 and 56; the column uses rim mode
            // 1.
            lathe(cx, 0, COL_Y, COL_RK, sides, 14, 56, COL_BANDS, 1);
            bulbRing(cx);
            // side points away from the opening, so the plumes sit on the outer side of the
            // column.
            int side = cx > 0 ? 1 : -1;
            // Two plumes on each face of the column: one high, one low.
            for (int f = -1; f <= 1; f += 2) {
                // Each pair puts a long plume high (y 58, fanning from 55 to 150 degrees) and a
                // short one low (y 24, 20 to 85 degrees), at depth ±4.4 for the front and back.
                plume(cx, side, 58, 55, 150, 7.5, f * 4.4);
                plume(cx, side, 24, 20, 85, 5.5, f * 4.4);
            }
        }

        /** A fan of five feathers set in a scrolled claw on the column's outer side. */
        void plume(double cx, int side, double y, double a0, double a1, double len, double z) {
            // The claw sits 3.3 units outward from the column's centre line.
            double x = cx + side * 3.3;
            // The claw scroll is centred 1.5 further out and 1.6 higher, and starts at the plume
            // root.
            hook(x + side * 1.5, y + 1.6, x, y, side, 1.10, 0.55, 0.18, z);
            for (int i = 0; i < 5; i++) {
                double s = i / 4.0;
                // s runs 0, 0.25, …, 1 across the five feathers. The direction (side·sinφ, -cosφ)
                // points down at 0 degrees, outward at 90 and up-and-out at 150; lengths grow from
                // 0.55 to 1.0 of len.
                double phi = Math.toRadians(a0 + (a1 - a0) * s);
                // Each later feather steps slightly toward the centre plane so they don't z-fight.
                feather(x + side * (0.6 + 0.50 * s), y + 1.1 * s, z + (z > 0 ? -0.03 : 0.03) * i,
                        side * Math.sin(phi), -Math.cos(phi), len * (0.55 + 0.45 * s),
                        0.85, i % 2, i == 4);
            }
        }

        /** Glowing ring around the column's foot bulb, with a soft halo. */
        void bulbRing(double cx) {
            // The ring is glow-only, so the body pass skips it.
            if (!c.glow()) return;
            // Brightness ranges from 0.25 with no vein to 1.0 once vein reaches 1; the ring height
            // is 9.2.
            double lit = 0.25 + 0.75 * Math.min(1, vein), y = 9.2;
            int n = 20;
            for (int i = 0; i < n; i++) {
                // Twenty segments form an annulus between radii 5.3 and 9.6; the alphas go 0.8·lit
                // on the inner pair and 0 on the outer pair, so it fades outward.
                double a0 = TAU * i / n, a1 = TAU * (i + 1) / n;
                Vec3[] in = {pose.at(cx + 5.3 * Math.cos(a0), y, 5.3 * Math.sin(a0)),
                        pose.at(cx + 5.3 * Math.cos(a1), y, 5.3 * Math.sin(a1))};
                Vec3[] out = {pose.at(cx + 9.6 * Math.cos(a0), y, 9.6 * Math.sin(a0)),
                        pose.at(cx + 9.6 * Math.cos(a1), y, 9.6 * Math.sin(a1))};
                GateDraw.gradient(c, in[0], in[1], out[1], out[0], VEIN, 0.8 * lit, 0.8 * lit, 0, 0);
            }
            GateDraw.sprite(c, pose.at(cx, y, 0), 11.5 * pose.s(), 0.30 * lit, VEIN);
        }

        void spike() {
            // The spike is capped at 8 sides. The 1e9 fluting bounds keep every row unfluted, and
            // the empty band array means no inlays.
            lathe(0, 0, SPIKE_Y, SPIKE_R, Math.min(sides, 8), 1e9, 1e9, new Band[0], 1);
            smallHook(-1);
            smallHook(1);
        }

        /**
         * Snap a profile to the pose's model grid as right-angled steps, dropping points
         * that repeat the previous one.
         */
        double[][] stairs(double[] ys, double[] rs) {
            // Rounding ys·k snaps each point to whole world units. With s = 0.5, y = 1.2 becomes
            // 0.6, rounds to 1, and maps back to 2.0; a radius of 0.5 rounds to 0.
            double k = pose.s();
            List<double[]> out = new ArrayList<>();
            out.add(new double[]{Math.round(ys[0] * k) / k, Math.round(rs[0] * k) / k});
            for (int i = 1; i < ys.length; i++) {
                double y = Math.round(ys[i] * k) / k, r = Math.round(rs[i] * k) / k;
                double[] last = out.get(out.size() - 1);
                // Points that snap onto the previous one are dropped, which also keeps zero-length
                // segments rare.
                if (y == last[0] && r == last[1]) continue;
                // Keep the orthogonal edge instead of adding a diagonal lathe sector.
                if (y != last[0] && r != last[1]) out.add(new double[]{y, last[1]});
                out.add(new double[]{y, r});
            }
            double[][] t = new double[2][out.size()];
            for (int i = 0; i < out.size(); i++) {
                t[0][i] = out.get(i)[0];
                t[1][i] = out.get(i)[1];
            }
            return t;
        }

        void lathe(double cx, double cz, double[] ys0, double[] rs0, int sides,
                   double fy0, double fy1, Band[] bands, int rim) {
            double[][] prof = stairs(ys0, rs0);
            double[] ys = prof[0], rs = prof[1];
            int rows = ys.length;
            // Each row has sides + 1 points; the last repeats angle 0 through s % sides, which
            // closes the seam.
            Vec3[][] P = new Vec3[rows][sides + 1];
            for (int i = 0; i < rows; i++) {
                boolean fluted = fluted(ys[i], fy0, fy1);
                for (int s = 0; s <= sides; s++) {
                    double phi = TAU * (s % sides) / (double) sides;
                    double cs = Math.cos(phi), sn = Math.sin(phi);
                    // Within the fluted range every other facet edge is cut slightly inward.
                    double r = rs[i] * (1 - 0.085 * (fluted && s % 2 == 0 ? 1 : 0));
                    P[i][s] = pose.at(cx + r * cs, ys[i], cz + r * sn);
                }
            }
            // The texture width around the lathe is fixed at 5π·s whatever the radius, so each of
            // 12 facets covers about 1.31·s texels.
            double circumference = Math.PI * 5.0 * pose.s();
            for (int i = 0; i + 1 < rows; i++) {
                double dy = ys[i + 1] - ys[i], dr = rs[i + 1] - rs[i];
                double len = Math.hypot(dy, dr);
                if (len < 1e-9) continue;
                // The normal comes from the profile tangent. A wall (dr = 0) gives a horizontal
                // normal; a ring that narrows going up (dy = 0, dr < 0) gives ny = 1, facing up; a
                // widening ring faces down.
                double nr = dy / len, ny = -dr / len;
                for (int s = 0; s < sides; s++) {
                    // true facet normal (profile tangent), orientation-correct under any yaw
                    double mid = TAU * (s + 0.5) / sides;
                    Vec3 nn = pose.r().scale(nr * Math.cos(mid))
                            .add(pose.u().scale(ny))
                            .add(pose.d().scale(nr * Math.sin(mid))).normalize();
                    Vec3[] p = {P[i][s], P[i][s + 1], P[i + 1][s + 1], P[i + 1][s]};
                    Vec3[] n = {nn, nn, nn, nn};
                    // Fluted even facets are marked as grooves, which step makes darker.
                    double qg = fluted(ys[i], fy0, fy1) && s % 2 == 0 ? 1 : 0; // group-seam mark
                    // Texels run around the circumference and up the height.
                    double u0 = circumference * s / sides, u1 = circumference * (s + 1) / sides;
                    // v follows height in world units, matching the world-unit circumference.
                    double v0 = ys[i] * pose.s(), v1 = ys[i + 1] * pose.s();
                    double[] texels = {u0, v0, u1, v0, u1, v1, u0, v1};
                    // Culled facets also skip their band inlays.
                    if (!face(p, n, new double[]{qg, qg, qg, qg}, rim, texels)) continue;
                    for (Band band : bands) {
                        // Inlays go only on rows lying wholly inside a band, widened by 0.34.
                        if (ys[i] < band.y0() - 0.34 || ys[i + 1] > band.y1() + 0.34) continue;
                        Vec3[] q = new Vec3[4];
                        // Each inlay corner is lifted along the normal by the depth-scaled decal
                        // offset in world units, so it sits above the stone.
                        for (int k = 0; k < 4; k++) q[k] = p[k].add(n[k].scale(decal(p[k]) * pose.s()));
                        inlay(q, texels);
                    }
                }
            }
        }

        private static boolean fluted(double y, double fy0, double fy1) {
            // The inclusive bounds with 0.34 slack keep rows that were snapped just past a
            // boundary.
            return y >= fy0 - 0.34 && y <= fy1 + 0.34;
        }

        /** Engraved vein inlay over a quad: a dark body pass and a glowing pass. */
        void inlay(Vec3[] q, double[] texels) {
            // The normal comes from two edges; a degenerate quad falls back to the pose's depth
            // axis.
            Vec3 nm = q[1].subtract(q[0]).cross(q[3].subtract(q[0]));
            double[] t = texels != null ? texels
                    : project(q, nm.lengthSqr() < 1e-12 ? pose.d() : nm.normalize());
            cells(q, t, (cp, ct) -> {
                float[] uv = uvFor(GateAtlas.PIX_VEIN, ct);
                // The dark engraving is emitted in the body pass, but not in its beforeBody stage.
                if (c.body() && !c.beforeBody) GateDraw.shaded(c, cp,
                        new int[]{ENGRAVE, ENGRAVE, ENGRAVE, ENGRAVE},
                        new double[]{0.78, 0.78, 0.78, 0.78}, uv);
                // The glow alpha is 0.95·min(1, vein), and it is skipped once vein is 0.02 or
                // less.
                if (c.glow() && vein > 0.02) {
                    double a = Math.min(1, vein) * 0.95;
                    GateDraw.shaded(c, cp, new int[]{VEIN, VEIN, VEIN, VEIN},
                            new double[]{a, a, a, a}, uv);
                }
            });
        }

        void strip(Basis b, double x0, double x1, double y0, double y1, double z, int sign,
                   GateAtlas.Region region, int repeats) {
            // A strip is one-sided: it is drawn only when the eye lies on the side its signed z
            // axis points to.
            Vec3 normal = b.z().scale(sign);
            Vec3 ctr = b.p((x0 + x1) / 2, (y0 + y1) / 2, z);
            if (normal.dot(c.eye.subtract(ctr)) <= 0) return;
            // Lifts the strip by the depth-scaled offset so it does not z-fight the box face
            // beneath it.
            double zz = z + sign * decal(ctr);
            // Splits the strip into equal slices along x; the crown's 21-wide filigree with
            // repeats 2 gives two slices of 10.5.
            for (int k = 0; k < repeats; k++) {
                double xa = x0 + (x1 - x0) * k / repeats;
                double xb = x0 + (x1 - x0) * (k + 1) / repeats;
                // Corners run top-left, top-right, bottom-right, bottom-left; null texels make
                // inlay project them.
                inlay(new Vec3[]{b.p(xa, y1, zz), b.p(xb, y1, zz), b.p(xb, y0, zz), b.p(xa, y0, zz)},
                        null);
            }
        }

        /**
         * A bevelled box in a local basis: six faces, twelve bevelled edges and eight corner
         * triangles, each cull-tested.
         */
        void box(Basis b, double x0, double x1, double y0, double y1, double z0, double z1, double bev) {
            // The six main faces are inset by bev on their two in-plane axes, leaving room for the
            // bevel strips.
            double[] lo = {x0, y0, z0}, hi = {x1, y1, z1};
            Vec3[] axis = {b.x(), b.y(), b.z()};
            for (int a = 0; a < 3; a++) for (int s = -1; s <= 1; s += 2) {
                // i and j are the other two axes taken cyclically: a = 0 gives (1, 2), a = 1 gives
                // (2, 0), a = 2 gives (0, 1).
                int i = (a + 1) % 3, j = (a + 2) % 3;
                double ext = s > 0 ? hi[a] : lo[a];
                Vec3 n = axis[a].scale(s);
                Vec3[] p = {pt(b, a, ext, i, lo[i] + bev, j, lo[j] + bev), pt(b, a, ext, i, hi[i] - bev, j, lo[j] + bev),
                        pt(b, a, ext, i, hi[i] - bev, j, hi[j] - bev), pt(b, a, ext, i, lo[i] + bev, j, hi[j] - bev)};
                // Main faces carry no rim glow; only the bevel edges and corners glow (mode 2).
                face(p, new Vec3[]{n, n, n, n}, null, 0);
            }
            for (int k = 0; k < 3; k++) {
                int i = (k + 1) % 3;
                int j = (k + 2) % 3;
                for (int si = -1; si <= 1; si += 2)
                    for (int sj = -1; sj <= 1; sj += 2) {
                        double ei = si > 0 ? hi[i] : lo[i], ej = sj > 0 ? hi[j] : lo[j];
                        // Each edge strip runs along axis k between the inset borders of the faces
                        // on axes i and j, with a diagonal normal.
                        Vec3[] p = {pt(b, k, lo[k] + bev, i, ei, j, ej - sj * bev), pt(b, k, hi[k] - bev, i, ei, j, ej - sj * bev),
                                pt(b, k, hi[k] - bev, i, ei - si * bev, j, ej), pt(b, k, lo[k] + bev, i, ei - si * bev, j, ej)};
                        Vec3 n = axis[i].scale(si).add(axis[j].scale(sj)).normalize();
                        face(p, new Vec3[]{n, n, n, n}, null, 2);
                    }
            }
            for (int sx = -1; sx <= 1; sx += 2)
                for (int sy = -1; sy <= 1; sy += 2)
                    for (int sz = -1; sz <= 1; sz += 2) {
                        double ex = sx > 0 ? hi[0] : lo[0], ey = sy > 0 ? hi[1] : lo[1], ez = sz > 0 ? hi[2] : lo[2];
                        // Each corner is a triangle sent as a quad with its last point repeated,
                        // joining the three bevel ends.
                        Vec3 ca = b.p(ex, ey - sy * bev, ez - sz * bev), cb = b.p(ex - sx * bev, ey, ez - sz * bev), cc = b.p(ex - sx * bev, ey - sy * bev, ez);
                        Vec3 n = axis[0].scale(sx).add(axis[1].scale(sy)).add(axis[2].scale(sz)).normalize();
                        face(new Vec3[]{ca, cb, cc, cc}, new Vec3[]{n, n, n, n}, null, 2);
                    }
        }

        /**
         * Places each value at its axis index, so one helper builds points for any face
         * orientation.
         */
        private static Vec3 pt(Basis b, int a, double va, int i, double vi, int j, double vj) {
            double[] q = new double[3];
            q[a] = va;
            q[i] = vi;
            q[j] = vj;
            return b.p(q[0], q[1], q[2]);
        }

        Basis main() {
            // The monument's own frame: the pose foot and axes with the pose scale.
            return new Basis(pose.foot(), pose.r(), pose.u(), pose.d(), pose.s());
        }

        /** Three stepped courses under the opening. */
        void sill() {
            Basis b = main();
            // The top course ends at 15, the threshold; the three courses narrow going down: 25,
            // 23, then 21 wide.
            box(b, -12.5, 12.5, 12.0, OPENING_Y0, -3.4000000000000004, 3.4000000000000004, 0.50);
            box(b, -11.5, 11.5, 9.5, 12.0, -3.2, 3.2, 0.40);
            box(b, -10.5, 10.5, 8.7, 9.5, -2.4000000000000004, 2.4000000000000004, 0.30);
        }

        void jambs() {
            Basis b = main();
            for (int s = -1; s <= 1; s += 2) {
                // Each jamb fills from the opening's edge out to the column centre on its side.
                double x0 = s > 0 ? JAMB_X : -COLUMN_X, x1 = s > 0 ? COLUMN_X : -JAMB_X;
                box(b, x0, x1, OPENING_Y0, OPENING_Y1, -2.8000000000000003, 2.8000000000000003, 0.25);
                // The end blocks span 9.45 to 12.05 on the right and mirror it on the left. They
                // are 2.6 wide and deeper (±3.2) than the jamb (±2.8).
                double p0 = s > 0 ? 9.450000000000001 : -12.05, p1 = p0 + 2.6;
                box(b, p0, p1, OPENING_Y0, 16.6, -3.2, 3.2, 0.30); // block at the foot of the jamb
                box(b, p0, p1, 57.4, OPENING_Y1, -3.2, 3.2, 0.30); // block at the head of the jamb
            }
        }

        void crown() {
            Basis b = main();
            // The crown stacks a base from the lintel to 64, a 16-wide course to 66.6 and an
            // 8.8-wide course to 68.8, where the spire begins.
            box(b, -12.5, 12.5, OPENING_Y1, 64.0, -3.2, 3.2, 0.50);
            for (int s = -1; s <= 1; s += 2) strip(b, -10.5, 10.5, 60.2, 62.8, s * 3.2, s, GateAtlas.FILIGREE, 2);
            box(b, -8.0, 8.0, 64.0, 66.6, -2.9000000000000004, 2.9000000000000004, 0.50);
            for (int s = -1; s <= 1; s += 2) strip(b, -6.5, 6.5, 64.6, 66.0, s * 2.9000000000000004, s, GateAtlas.DASH, 1);
            box(b, -4.4, 4.4, 66.6, 68.8, -2.4000000000000004, 2.4000000000000004, 0.40);
            for (int s = -1; s <= 1; s += 2) box(b, s > 0 ? 9.6 : -12.5, s > 0 ? 12.5 : -9.6,
                    64.0, 65.5, -2.9000000000000004, 2.9000000000000004, 0.40);
            // The keystone reaches from 57.6, below the lintel, up to 64.5, and is the deepest box
            // (±3.7).
            box(b, -2.2, 2.2, 57.6, 64.5, -3.7, 3.7, 0.50);
            if (c.glow()) for (int s = -1; s <= 1; s += 2) {
                // The eye sprites sit at 61.1, just beyond the keystone face at ±3.85, and appear
                // only on the face turned toward the eye.
                Vec3 eye = b.p(0, 61.1, s * 3.85);
                if (b.z().scale(s).dot(c.eye.subtract(eye)) <= 0) continue;
                double lit = 0.25 + 0.75 * Math.min(1, vein);
                GateDraw.sprite(c, eye, 2.6 * pose.s(), 0.8 * lit, WHITE, GateAtlas.STAR, 0);
                GateDraw.sprite(c, eye, 4.5 * pose.s(), 0.35 * lit, VEIN);
            }
            // The spire uses at most 12 sides, with no fluting and no bands.
            lathe(0, 0, SPIRE_Y, SPIRE_R, Math.min(sides, 12), 1e9, 1e9, new Band[0], 1);
        }

        void bigHook(int side) {
            // The big scrolls start on the crown top at ±3.4, 65.8 and curl around a centre at
            // ±7.8, 69.2.
            hook(side * 7.8, 69.2, side * 3.4, 65.8, side > 0 ? 1 : -1, 1.10, 0.95, 0.26, 0);
        }

        void smallHook(int side) {
            // The small scrolls start near the spike at ±0.9, 7.6 and curl the opposite way around
            // ±3.5, 4.5.
            hook(side * 3.5, 4.5, side * 0.9, 7.6, side > 0 ? -1 : 1, 1.25, 0.46, 0.16, 0);
        }

        /**
         * A tapering scroll: a four-sided tube that starts at (px, py) and spirals inward
         * around (cx, cy) for {@code turns} turns in direction {@code dir}.
         */
        void hook(double cx, double cy, double px, double py, int dir,
                  double turns, double r0, double r1, double z0) {
            // The start angle and radius are measured from the scroll centre to its start point.
            double a0 = Math.atan2(py - cy, px - cx);
            double start = Math.hypot(px - cx, py - cy);
            int n = 14, k = 4;
            Vec3[][] P = new Vec3[n + 1][k + 1];
            Vec3[][] N = new Vec3[n + 1][k + 1];
            double[] xs = new double[n + 1], ys = new double[n + 1];
            for (int i = 0; i <= n; i++) {
                // The radius shrinks along the scroll: at t = 0.5 the factor is 1 - 0.8·0.25·1.125
                // = 0.775, and at the end it is 0.2.
                double t = i / (double) n, rho = start * (1 - 0.8 * t * t * (1.25 - 0.25 * t)), a = a0 + dir * turns * TAU * t;
                xs[i] = cx + rho * Math.cos(a);
                ys[i] = cy + rho * Math.sin(a);
            }
            for (int i = 0; i <= n; i++) {
                int lo = Math.max(0, i - 1), hi = Math.min(n, i + 1);
                // The tangent uses a central difference, one-sided at the ends; its in-plane
                // perpendicular gives the tube's sideways direction. The tube radius tapers from
                // r0 to r1.
                double tx = xs[hi] - xs[lo], ty = ys[hi] - ys[lo], len = Math.hypot(tx, ty);
                double nx = -ty / len, ny = tx / len, rad = r0 + (r1 - r0) * i / n;
                for (int s = 0; s <= k; s++) {
                    // Four vertices at 45, 135, 225 and 315 degrees give a square tube whose flat
                    // sides face the in-plane normal and the depth axis.
                    double th = TAU * (s % k + 0.5) / k, ox = nx * Math.cos(th), oy = ny * Math.cos(th), oz = Math.sin(th);
                    P[i][s] = pose.at(xs[i] + rad * ox, ys[i] + rad * oy, z0 + rad * oz);
                    // Normals are per vertex (radial), so the rim glow varies across a side, while
                    // the body uses their sum.
                    N[i][s] = pose.r().scale(ox).add(pose.u().scale(oy)).add(pose.d().scale(oz)).normalize();
                }
            }
            // Every tube quad uses view-angle rim glow (mode 1) and no groove.
            for (int i = 0; i < n; i++) for (int s = 0; s < k; s++) face(new Vec3[]{P[i][s], P[i][s + 1], P[i + 1][s + 1], P[i + 1][s]}, new Vec3[]{N[i][s], N[i][s + 1], N[i + 1][s + 1], N[i + 1][s]}, null, 1);
        }

        /** White light filling the opening as the doors open; before the body pass only a full one is drawn. */
        void heaven(double k) {
            // The white fill belongs only to the body pass.
            if (!c.body()) return;
            // Before the body pass, a partial fill is not drawn; instead the renderer's
            // stampPartial flag is raised.
            if (c.beforeBody && k < 0.95) {
                SilentGateRenderer.stampPartial = true;
                return;
            }
            // The quad sits 1.2 units in front of the centre plane and fills the opening exactly.
            Vec3[] p = {pose.at(-JAMB_X, OPENING_Y0, 1.2), pose.at(JAMB_X, OPENING_Y0, 1.2),
                    pose.at(JAMB_X, OPENING_Y1, 1.2), pose.at(-JAMB_X, OPENING_Y1, 1.2)};
            GateDraw.shaded(c, p, new int[]{WHITE, WHITE, WHITE, WHITE},
                    new double[]{k, k, k, k}, null, 0.0, 1.0, 0.0, 1.0);
        }

        void wing(int side, double u, double age) {
            // The wing root sits 17 units out from the centre, 2.4 beyond the column axis, at
            // height 50.
            double sx = side * 17.0, sy = 50;
            // Breathing sways the feathers only once the wing is more than half spread; side
            // offsets the phase between the two wings.
            double breath = u > 0.5 ? Math.sin(age * 0.045 + side) : 0;
            int n = 10;
            for (int row = 0; row < 3; row++) {
                for (int i = 0; i < n; i++) {
                    // The odd row is shifted half a step; s ends at 9/9.5 ≈ 0.947 on rows 0 and 2
                    // and reaches 1 on row 1.
                    double s = (i + 0.5 * (row % 2)) / (n - 0.5);
                    double k = row == 0 ? 1.0 : row == 1 ? 0.62 : 0.34;
                    // Horizontal reach grows from 20 to 100 percent of 18 units as u goes from 0
                    // to 1.
                    double rx = sx + side * WING_REACH * s * (0.20 + 0.80 * u);
                    // Folded (u = 0), feathers descend 6·s below the root; spread, they rise along
                    // a sine arc plus 5·s.
                    double ry = sy + (11 * Math.sin(1.7278759594743864 * s) + 5 * s) * u - 6 * s * (1 - u);
                    // The angle blends from folded (6 to 16 degrees, pointing down) to spread (14
                    // to 125 degrees, plus a breath of up to 2.5).
                    double phi = Math.toRadians((6 + 10 * s) * (1 - u) + (14 + 111 * Math.pow(s, 1.2) + 2.5 * breath * s) * u);
                    // Depth drops 0.35 per row and rises 0.02 per feather, so overlapping feathers
                    // do not z-fight; alternate feathers are shaded as grooves.
                    feather(rx, ry, WING_Z - 0.35 * row + 0.02 * i, side * Math.sin(phi), -Math.cos(phi),
                            (11 + 13 * Math.pow(s, 0.8)) * k, row == 2 ? 1.8 : 2.1, (i + row) % 2, row == 0);
                }
            }
            // The wing glow appears only in the glow pass and once spread exceeds 0.05; lit scales
            // with both spread and vein.
            if (!c.glow() || u <= 0.05) return;
            double lit = Math.min(1, u) * (0.35 + 0.65 * Math.min(1, vein));
            GateDraw.sprite(c, pose.at(sx + side * 17, sy + 16, 4.4), 34 * pose.s(), 0.22 * lit, VEIN);
            GateDraw.sprite(c, pose.at(sx + side * 9, sy + 8, 4.4), 20 * pose.s(), 0.16 * lit, WHITE);
        }

        /**
         * One feather: three tapering flat segments whose normal faces the eye's side, plus an
         * optional glowing quill with a star at its tip.
         */
        void feather(double x, double y, double z, double dx, double dy, double len, double w,
                     int dark, boolean quill) {
            // (px, py) is the in-plane perpendicular of the feather direction, used for its width.
            double px = -dy, py = dx;
            // Segments end at 55, 82 and 100 percent of the length, with half-widths of 1, 0.72
            // and 0.42 times w.
            double[] cut = {0, 0.55, 0.82, 1.0}, wid = {1, 0.72, 0.42};
            Vec3 mid = pose.at(x + dx * len / 2, y + dy * len / 2, z);
            // The normal is flipped toward the eye's side of the depth axis, so face's cull test
            // always sees the feather from the front.
            double sign = pose.d().dot(c.eye.subtract(mid)) > 0 ? 1 : -1;
            Vec3 nrm = pose.d().scale(sign);
            for (int k = 0; k < 3; k++) {
                double a = len * cut[k], b = len * cut[k + 1], h = w * wid[k];
                Vec3[] p = {pose.at(x + dx * a - px * h, y + dy * a - py * h, z),
                        pose.at(x + dx * a + px * h, y + dy * a + py * h, z),
                        pose.at(x + dx * b + px * h, y + dy * b + py * h, z),
                        pose.at(x + dx * b - px * h, y + dy * b - py * h, z)};
                face(p, new Vec3[]{nrm, nrm, nrm, nrm}, new double[]{dark, dark, dark, dark}, 2);
            }
            if (!quill || !c.glow() || vein <= 0.02) return;
            // The quill is raised 0.08 toward the eye, is 0.32 wide, and its alpha follows vein,
            // capped at 0.9.
            double zz = z + sign * 0.08, h = 0.16, a = Math.min(1, vein) * 0.90;
            Vec3[] q = {pose.at(x - px * h, y - py * h, zz), pose.at(x + px * h, y + py * h, zz),
                    pose.at(x + dx * len + px * h, y + dy * len + py * h, zz),
                    pose.at(x + dx * len - px * h, y + dy * len - py * h, zz)};
            // bright at the root, fading toward the tip
            GateDraw.shaded(c, q, new int[]{VEIN, VEIN, VEIN, VEIN},
                    new double[]{a, a, a * 0.40, a * 0.40}, null, 0.0, 1.0, 0.0, 1.0);
            // A star sprite marks the quill tip at 70 percent of the quill alpha.
            GateDraw.sprite(c, pose.at(x + dx * len, y + dy * len, zz), 1.6 * pose.s(), 0.70 * a, WHITE, GateAtlas.STAR, 0);
        }

        /**
         * One door leaf hinged at the jamb: panel, frame rails, corner studs and an engraved
         * ornament in each half on both faces.
         */
        void leaf(int side, double angle) {
            // The leaf is 0.05 narrower than the half-opening, so two closed leaves leave a 0.1
            // gap at the centre.
            double width = JAMB_X - 0.05, height = 43.6;
            // At angle 0, toward points from the hinge to the centre and the normal is -d; as the
            // angle grows, both turn so the leaf swings toward -d. The two stay perpendicular when
            // r and d are orthonormal.
            Vec3 toward = pose.r().scale(-side * Math.cos(angle)).add(pose.d().scale(-Math.sin(angle)));
            Vec3 normal = pose.d().scale(-Math.cos(angle)).add(pose.r().scale(side * Math.sin(angle)));
            // The basis origin is the hinge, 0.2 above the threshold.
            Basis b = new Basis(pose.at(side * JAMB_X, OPENING_Y0 + 0.2, 0), toward, pose.u(), normal, pose.s());
            box(b, 0, width, 0, height, -0.55, 0.55, 0.20);
            // The middle rail starts at 48 percent of the height.
            double rail = height * 0.48;
            // The stiles and rails are thicker (±0.95, ±0.9) than the 1.1-thick panel, so they
            // stand proud of both faces.
            box(b, 0, 0.9, 0, height, -0.95, 0.95, 0.25);
            box(b, width - 0.9, width, 0, height, -0.95, 0.95, 0.25);
            box(b, 0.9, width - 0.9, 0, 1.6, -0.9, 0.9, 0.25);
            box(b, 0.9, width - 0.9, height - 1.6, height, -0.9, 0.9, 0.25);
            box(b, 0.9, width - 0.9, rail, rail + 1.2, -0.9, 0.9, 0.25);
            // Dividing by s cancels the basis scale, so the ornament is always 28 by 76 world
            // units; px centres it across the leaf.
            double pw = 28 / pose.s(), ph = 76 / pose.s(), px = (width - pw) / 2;
            double up = rail + 1.2;
            // corner studs
            double[] studY = {0.8, rail + 0.6, height - 0.8};
            for (double y : studY) for (int e = 0; e < 2; e++) {
                double x = e == 0 ? 0.45 : width - 0.45;
                box(b, x - 0.5, x + 0.5, y - 0.5, y + 0.5, -1.3, 1.3, 0.22);
            }
            for (int s = -1; s <= 1; s += 2) {
                // Each face gets two ornaments, centred vertically in the lower and upper panels,
                // at the panel surface ±0.55.
                ornament(b, px, 1.6 + (rail - 1.6 - ph) / 2, s * 0.55, s);
                ornament(b, px, up + (height - 1.6 - up - ph) / 2, s * 0.55, s);
                // Stud stars appear only on the face turned toward the eye, tested at the leaf's
                // centre.
                if (c.glow() && b.z().scale(s).dot(c.eye.subtract(b.p(width / 2, height / 2, 0))) > 0) {
                    for (double y : studY) for (int e = 0; e < 2; e++)
                        GateDraw.sprite(c, b.p(e == 0 ? 0.45 : width - 0.45, y, s * 1.4),
                                1.3 * pose.s(), 0.20 + 0.60 * Math.min(1, vein), VEIN, GateAtlas.STAR, 0);
                }
            }
        }

        /** Engraved panel ornament, drawn in four horizontal slices just proud of the leaf face. */
        void ornament(Basis b, double x0, double y0, double z, int sign) {
            // The size matches the one leaf uses to centre the ornament.
            double w = 28 / pose.s(), h = 76 / pose.s();
            double zz = z + sign * decal(b.p(x0, y0, z));
            // Only the face whose signed normal points toward the eye is drawn.
            if (b.z().scale(sign).dot(c.eye.subtract(b.p(x0 + w / 2, y0 + h / 2, z))) <= 0) return;
            for (int k = 0; k < 4; k++) {
                double v0 = k / 4.0, v1 = (k + 1) / 4.0, a = Math.min(1, vein) * 0.95;
                // Slices run from top to bottom, so v increases downward over the panel image.
                Vec3[] q = {b.p(x0, y0 + h * (1 - v0), zz), b.p(x0 + w, y0 + h * (1 - v0), zz),
                        b.p(x0 + w, y0 + h * (1 - v1), zz), b.p(x0, y0 + h * (1 - v1), zz)};
                // The dark engraving goes in the body pass, except before it; each slice samples
                // its own quarter of PIX_PANEL.
                if (c.body() && !c.beforeBody) GateDraw.shaded(c, q,
                        new int[]{ENGRAVE, ENGRAVE, ENGRAVE, ENGRAVE},
                        new double[]{0.78, 0.78, 0.78, 0.78},
                        GateAtlas.PIX_PANEL, 0, 1, v0, v1);
                // The glow pass repeats the slice in VEIN, with alpha following vein, capped at
                // 0.95.
                if (c.glow() && a > 0.02)
                    GateDraw.shaded(c, q, new int[]{VEIN, VEIN, VEIN, VEIN},
                            new double[]{a, a, a, a}, GateAtlas.PIX_PANEL, 0, 1, v0, v1);
            }
        }
    }

}
