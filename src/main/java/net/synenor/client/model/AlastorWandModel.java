/*
 * Builds the wand's whole mesh once, when the class loads, as a fixed list of flat-colored quads
 * in 1/16 units: a pommel, shaft, collar, flared plate, crimson cradle frame, a microphone-shaped
 * spheroid with a dark seam, and a two-sided eye with a pupil slit. The render methods walk that
 * list and bake a fixed key light, highlight and rim term into each vertex color before emitting
 * it. setupProceduralAnimations stores the time and charge that renderWand later reads. renderWand
 * uses them to brighten the eye and to add a pulsing coral glow pass in a second buffer.
 */
package net.synenor.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class AlastorWandModel {
    /**
     * One prebuilt face: four corners already scaled by 1/16, a base ARGB color, whether it gets
     * the tighter, stronger highlight, and whether it is an eye face that renderWand tints with
     * charge.
     */
    private record FaceQuad(Vector3f[] verts, int color, boolean glossy, boolean emissiveEye) {
    }

    @FunctionalInterface
    private interface RingHeightFn {
        /**
         * Gives the height, in pixel units, of a ring point at longitude angle phi in radians, so
         * a ring can be flat or, like the seam, rise and fall around the mic.
         */
        float y(double longitude);
    }

    private final ModelPart root;
    /**
     * Set by setupProceduralAnimations and read only by renderWand, where it drives the glow
     * pulse; call setup before rendering each frame.
     */
    private float animationTime;
    /**
     * Always in 0..1 because of the clamp; renderWand's eye tint and glow stay off until it passes
     * 0.05.
     */
    private float charge;

    // --- Crimson ---
    private static final int CRIMSON_MAIN  = 0xFFCE2436;
    private static final int CRIMSON_EDGE  = 0xFF961624;
    private static final int CRIMSON_DARK  = 0xFF5E0C16; // recesses / shadow

    // --- Dark handle ---
    private static final int SHAFT_BLACK   = 0xFF16161A;

    // --- Microphone (black base, dark seam, white upper half) ---
    private static final int MIC_BLACK     = 0xFF1C1A22; // black base
    private static final int MIC_SEAM      = 0xFF121116;
    private static final int MIC_WHITE     = 0xFFEEF0F6;

    // --- Eye ---
    private static final int EYE_CORAL     = 0xFFF45662;
    private static final int PUPIL_SLIT    = 0xFF100F14;

    // Microphone spheroid dimensions.
    private static final float MIC_RX      = 2.18f;  // equatorial radius
    /**
     * The mic is a full ellipse of RX by RZ between MIC_Y_BOT and MIC_Y_TOP, with elliptic caps
     * reaching MIC_CAP_RY beyond each end. The poles are therefore at 20.75 - 2.22 = 18.53 and
     * 25.25 + 2.22 = 27.47, the values hard-coded in createSolidFaces.
     */
    private static final float MIC_RZ      = 1.22f;  // half-depth (front/back)
    private static final float MIC_Y_BOT   = 20.75f;
    private static final float MIC_Y_TOP   = 25.25f;
    private static final float MIC_CAP_RY  = 2.22f;

    // Eye center height on the mic front.
    private static final float EYE_CY      = 21.35f;

    /**
     * Built once and shared by every instance; rendering reads these vertices but never changes
     * them.
     */
    private static final FaceQuad[] SOLID_FACES = createSolidFaces();
    private static final Vector3f[][]     EYE_EMISSIVE_QUADS = createEyeEmissiveQuads();

    public AlastorWandModel(ModelPart root) {
        this.root = root;
    }
    /**
     * The layer holds only an empty "staff" child on a 64x64 texture; all visible geometry comes
     * from SOLID_FACES, not from this layer.
     */
    public static LayerDefinition getTexturedModelData() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();
        partdefinition.addOrReplaceChild("staff", CubeListBuilder.create(), PartPose.ZERO);
        return LayerDefinition.create(meshdefinition, 64, 64);
    }

    /**
     * Only the time and the clamped charge are kept; for example, a chargeProgress of 1.4 is
     * stored as 1 and -0.2 as 0.
     */
    public void setupProceduralAnimations(float ageInTicks, float chargeProgress, int skillMode) {
        this.animationTime = ageInTicks;
        this.charge = Mth.clamp(chargeProgress, 0f, 1f);
    }

    /**
     * Draws every solid face in its base color with no eye tint and no glow, whatever the charge.
     */
    public void renderToBuffer(PoseStack matrices, VertexConsumer vertexConsumer,
                               int light, int overlay, int color) {
        for (FaceQuad f : SOLID_FACES) {
            Vector3f[] q = f.verts;
            quad(matrices, vertexConsumer, q[0], q[1], q[2], q[3], light, overlay, f.color, false, f.glossy);
        }
    }

    /**
     * The solid pass runs first. The emissive supplier is called only when charge is above 0.05,
     * so no glow buffer is requested while idle.
     */
    public void renderWand(PoseStack matrices, Supplier<VertexConsumer> solidBuffer,
                           Supplier<VertexConsumer> emissiveBuffer, int light, int overlay, int coreColor) {
        VertexConsumer solid = solidBuffer.get();
        for (FaceQuad f : SOLID_FACES) {
            Vector3f[] q = f.verts;
            int col = f.color;
            // Uses the same 0.05 threshold as the glow pass, so the tint and the glow switch on
            // together.
            if (f.emissiveEye && charge > 0.05f) {
                col = brightenCoral(col, charge);
            }
            quad(matrices, solid, q[0], q[1], q[2], q[3], light, overlay, col, false, f.glossy);
        }
        if (charge > 0.05f) {
            VertexConsumer emissive = emissiveBuffer.get();
            // pulse swings between 0.70 and 1.00 with a period of 2π/0.25 ≈ 25 ticks. For example,
            // charge 0.5 at pulse 0.85 gives alpha (int)(0.5 * 175 * 0.85) = 74.
            float pulse = 0.85f + 0.15f * (float) Math.sin(animationTime * 0.25f);
            int alpha = (int) (charge * 175f * pulse);
            alpha = Math.min(200, alpha);
            // The computed alpha goes in the top byte and the fixed coral RGB below it;
            // FULL_BRIGHT makes the glow ignore world light.
            int glowColor = (alpha << 24) | 0xF45662;
            for (Vector3f[] q : EYE_EMISSIVE_QUADS) {
                quad(matrices, emissive, q[0], q[1], q[2], q[3],
                        LightTexture.FULL_BRIGHT, overlay, glowColor, true, false);
            }
        }
    }

    /**
     * Scales red up by as much as 22% and adds up to 24 green and 28 blue, all capped at 255, with
     * alpha kept. For EYE_CORAL at charge 1, r = 244 * 1.22 → 255, g = 86 + 24 = 110, b = 98 + 28
     * = 126.
     */
    private static int brightenCoral(int argb, float chargeRatio) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        r = Math.min(255, Math.round(r * (1f + chargeRatio * 0.22f)));
        g = Math.min(255, g + Math.round(chargeRatio * 24f));
        b = Math.min(255, b + Math.round(chargeRatio * 28f));
        int a = argb & 0xFF000000;
        return a | (r << 16) | (g << 8) | b;
    }

    /**
     * Computes one flat normal for the face, picks a texture patch, bakes the lighting into the
     * color for non-energy faces, then emits the four vertices.
     */
    private static void quad(PoseStack matrices, VertexConsumer vertices,
                             Vector3f corner0, Vector3f corner1, Vector3f corner2, Vector3f corner3,
                             int light, int overlay, int color, boolean energy, boolean glossy) {
        PoseStack.Pose entry = matrices.last();
        Matrix4f pose = entry.pose();
        // Face normal from the first two edges of the quad.
        float v1x = corner1.x() - corner0.x(), v1y = corner1.y() - corner0.y(), v1z = corner1.z() - corner0.z();
        float v2x = corner2.x() - corner0.x(), v2y = corner2.y() - corner0.y(), v2z = corner2.z() - corner0.z();
        // This is the cross product (c1 - c0) × (c2 - c0). Only the first three corners are used,
        // so fan faces whose last two corners share the pole or center still get a valid normal.
        float nx = v1y * v2z - v1z * v2y;
        float ny = v1z * v2x - v1x * v2z;
        float nz = v1x * v2y - v1y * v2x;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-area face, for example three collinear corners, falls back to an upward normal
        // instead of dividing by zero.
        if (len > 1.0e-5f) {
            nx /= len; ny /= len; nz /= len;
        } else {
            ny = 1f;
        }
        int r;
        int g;
        int b;
        int a = (color >>> 24) & 0xFF;
        // Sample a small fixed region of the texture.
        float u0;
        float v0;
        float u1;
        float v1;
        // Glow faces sample a wide patch of the texture. Solid faces sample a square only 0.01
        // across, so each takes on practically a single texel's color.
        if (energy) {
            u0 = 0.52f;
            u1 = 0.98f;
            v0 = 0.52f;
            v1 = 0.98f;
        } else {
            u0 = 0.745f;
            u1 = 0.755f;
            v0 = 0.745f;
            v1 = 0.755f;
        }
        if (!energy) {
            // Fixed key light and highlight directions, baked into the vertex color.
            Vector3f nv = entry.normal().transform(new Vector3f(nx, ny, nz));
            float nlen = nv.length();
            if (nlen > 1e-5f) {
                nv.div(nlen);
            }
            if (nv.z < 0.0f) {
                nv.negate();
            }
            float kx = -0.33f, ky = 0.72f, kz = 0.61f;
            float hx = -0.19f, hy = 0.41f, hz = 0.89f;
            // Diffuse comes from the key direction and specular from the highlight direction
            // raised to 28 (glossy) or 10. The rim term grows as the normal turns away from +z.
            float diff = Math.max(0f, nv.x * kx + nv.y * ky + nv.z * kz);
            float spec = (float) Math.pow(Math.max(0f, nv.x * hx + nv.y * hy + nv.z * hz),
                    glossy ? 28.0 : 10.0);
            float rim = (1f - nv.z) * (1f - nv.z) * (1f - nv.z);
            // Glossy faces span 0.74..1.08 of base brightness and matte faces 0.80..1.05. For a
            // matte face with normal (0,0,1), diff is 0.61, so shade = 0.9525, spec = 0.89^10 ≈
            // 0.31 and hot ≈ 0.024.
            float shade = glossy ? 0.74f + 0.34f * diff : 0.80f + 0.25f * diff;
            float specW = glossy ? 0.72f : 0.16f;
            // hot is capped at 0.70 and blends each channel toward the warm white (255, 248, 242).
            // Crimson red 206 * 0.9525 ≈ 196.2 becomes about 197.6 and then rounds to 198.
            float hot = Math.min(0.70f, (0.48f * spec + 0.14f * rim) * specW);
            float cr = ((color >> 16) & 0xFF) * shade;
            float cg = ((color >> 8) & 0xFF) * shade;
            float cb = (color & 0xFF) * shade;
            cr += (255f - cr) * hot;
            cg += (248f - cg) * hot;
            cb += (242f - cb) * hot;
            r = Math.min(255, Math.round(cr));
            g = Math.min(255, Math.round(cg));
            b = Math.min(255, Math.round(cb));
            // Alpha is carried over unchanged; only the RGB is replaced by the lit values.
            color = (color & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
        // Extracting again here covers energy faces too, which skip the lighting block and keep
        // their incoming color.
        r = (color >> 16) & 0xFF;
        g = (color >> 8) & 0xFF;
        b = color & 0xFF;
        // emitQuad writes the SAME nx/ny/nz into every vertex as its lighting normal.
        emitQuad(pose, entry, vertices,
                corner0, corner1, corner2, corner3,
                u0, v0, u0, v1, u1, v1, u1, v0,
                r, g, b, a, overlay, light, nx, ny, nz);
    }

    /**
     * The UVs are laid out so corners 0..3 get (u0,v0), (u0,v1), (u1,v1), (u1,v0). The vertex
     * normal passed in is the unflipped face normal, not the flipped one used for the baked
     * shading.
     */
    private static void emitQuad(Matrix4f pose, PoseStack.Pose entry, VertexConsumer vertices,
                                 Vector3f corner0, Vector3f corner1, Vector3f corner2, Vector3f corner3,
                                 float u0, float v0, float u1, float v1, float u2, float v2,
                                 float u3, float v3, int r, int g, int b, int a,
                                 int overlay, int light, float nx, float ny, float nz) {
        vertices.addVertex(pose, corner0.x(), corner0.y(), corner0.z())
                .setColor(r, g, b, a).setUv(u0, v0).setOverlay(overlay).setLight(light)
                .setNormal(entry, nx, ny, nz);
        vertices.addVertex(pose, corner1.x(), corner1.y(), corner1.z())
                .setColor(r, g, b, a).setUv(u1, v1).setOverlay(overlay).setLight(light)
                .setNormal(entry, nx, ny, nz);
        vertices.addVertex(pose, corner2.x(), corner2.y(), corner2.z())
                .setColor(r, g, b, a).setUv(u2, v2).setOverlay(overlay).setLight(light)
                .setNormal(entry, nx, ny, nz);
        vertices.addVertex(pose, corner3.x(), corner3.y(), corner3.z())
                .setColor(r, g, b, a).setUv(u3, v3).setOverlay(overlay).setLight(light)
                .setNormal(entry, nx, ny, nz);
    }

    /**
     * Converts pixel units to model units by dividing by 16; for example, y = 16 becomes 1.0.
     */
    private static Vector3f pt(float x, float y, float z) {
        return new Vector3f(x / 16f, y / 16f, z / 16f);
    }

    // --- Face builders ---

    private static void addQuad(List<FaceQuad> out, Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3,
                                int color, boolean glossy, boolean emissiveEye) {
        out.add(new FaceQuad(new Vector3f[]{p0, p1, p2, p3}, color, glossy, emissiveEye));
    }

    /** Vertical cylinder band between two heights (outward faces). */
    private static void addCylinderBand(List<FaceQuad> out, float y0, float y1, float r0, float r1,
                                        int segments, int color, boolean glossy, boolean capBottom) {
        Vector3f[] bot = new Vector3f[segments];
        Vector3f[] top = new Vector3f[segments];
        for (int i = 0; i < segments; i++) {
            // Segment i sits at angle 2πi/segments, which is 22.5° apart for 16 segments.
            double a = (i / (double) segments) * Math.PI * 2.0;
            float cx = (float) Math.cos(a);
            float cz = (float) Math.sin(a);
            bot[i] = pt(cx * r0, y0, cz * r0);
            top[i] = pt(cx * r1, y1, cz * r1);
        }
        for (int i = 0; i < segments; i++) {
            // j wraps back to 0 so the last face joins the first and closes the band.
            int j = (i + 1) % segments;
            addQuad(out, bot[i], bot[j], top[j], top[i], color, glossy, false);
        }
        // A near-zero bottom radius would give zero-area cap triangles, so the cap is skipped. Its
        // j,i order is the reverse of the side faces so the cap faces downward.
        if (capBottom && r0 > 0.01f) {
            Vector3f center = pt(0f, y0, 0f);
            for (int i = 0; i < segments; i++) {
                int j = (i + 1) % segments;
                addQuad(out, bot[j], bot[i], center, center, color, glossy, false);
            }
        }
    }
    /**
     * theta 0 is the base (t = 0) and π is the tip (t = 1). sin(tπ) pinches the width to zero at
     * both ends, and the sign of sin(theta) picks the left or right side. At theta = π/2, t = 0.5,
     * so halfW = 4.2 * 1 * 0.768 ≈ 3.22, x ≈ 3.22 and y = 18 + 12.2 * 0.5^0.92 ≈ 24.45.
     */
    private static float[] outerContour(double theta) {
        double s = Math.sin(theta);
        double c = Math.cos(theta);
        double t = (1.0 - c) * 0.5; // 0 base .. 1 tip
        // Wide near the base, narrower toward the tip.
        double baseRound = Math.pow(Math.sin(t * Math.PI), 0.78);
        double tipPinch = 1.0 - 0.58 * Math.pow(t, 1.32);
        double halfW = 4.2 * baseRound * tipPinch;
        float x = (float) (Math.signum(s) * Math.pow(Math.abs(s), 0.85) * halfW);
        float y = (float) (18.0 + 12.2 * Math.pow(t, 0.92));
        return new float[]{x, y};
    }

    /**
     * A rounded oval around the mic center yMid = 23.0, spanning y 18.58..27.42 and x ±2.14. Like
     * outerContour, theta 0 is its bottom, so points of equal theta on the two contours line up
     * when the frame is stitched.
     */
    private static float[] innerCradleContour(double theta) {
        double rx = 2.14;
        double yMid = (MIC_Y_BOT + MIC_Y_TOP) * 0.5;
        double ry = 4.42;
        double s = Math.sin(theta);
        double c = Math.cos(theta);
        double vy = -c;
        float x = (float) (s * rx);
        float y = (float) (yMid + Math.signum(vy) * Math.pow(Math.abs(vy), 0.82) * ry);
        return new float[]{x, y};
    }

    /**
     * Returns the front half-depth of the mic surface at (x, y). Outside the body, the
     * cross-section shrinks along the cap ellipse, with the scale floored at √0.02 ≈ 0.14. u is
     * capped at 0.98 so z never reaches zero. At the eye center (0, 21.35), which is in the body,
     * z = 1.22.
     */
    private static float micZAt(float x, float y) {
        double rx = MIC_RX;
        float ry = MIC_CAP_RY;
        double scale;
        if (y < MIC_Y_BOT) {
            double dy = (MIC_Y_BOT - y) / ry;
            scale = Math.sqrt(Math.max(0.02, 1.0 - dy * dy));
        } else if (y > MIC_Y_TOP) {
            double dy = (y - MIC_Y_TOP) / ry;
            scale = Math.sqrt(Math.max(0.02, 1.0 - dy * dy));
        } else {
            scale = 1.0;
        }
        double rxEff = rx * scale;
        double rzEff = MIC_RZ * scale;
        double u = Math.min(0.98, Math.abs(x) / Math.max(0.1, rxEff));
        return (float) (rzEff * Math.sqrt(Math.max(0.0, 1.0 - u * u)));
    }

    /** Point (x, y) on the upright eye petal outline. */
    private static float[] eyePetalPoint(double theta, float rx, float ryBot, float ryTop, float cy) {
        double s = Math.sin(theta);
        double c = Math.cos(theta);
        double t = (1.0 - c) * 0.5;
        double halfW = rx * Math.pow(Math.sin(t * Math.PI), 0.78) * (1.0 - 0.42 * Math.pow(t, 1.4));
        double yBot = cy - ryBot;
        return new float[]{(float) (s * halfW), (float) (yBot + (ryBot + ryTop) * t)};
    }

    /** Ring of points around the mic spheroid, at heights given by heightFn. */
    private static Vector3f[] micRingAt(int lon, RingHeightFn heightFn, float rxScale, float rzScale) {
        Vector3f[] pts = new Vector3f[lon];
        for (int i = 0; i < lon; i++) {
            double phi = (i / (double) lon) * Math.PI * 2.0;
            float x = (float) (Math.cos(phi) * MIC_RX * rxScale);
            float z = (float) (Math.sin(phi) * MIC_RZ * rzScale);
            pts[i] = pt(x, heightFn.y(phi), z);
        }
        return pts;
    }

    /**
     * Both rings must have the same length, because r1 is indexed with r0's count; the winding
     * matches addCylinderBand's side faces.
     */
    private static void stitchRing(List<FaceQuad> out, Vector3f[] r0, Vector3f[] r1, int color) {
        int lon = r0.length;
        for (int i = 0; i < lon; i++) {
            int j = (i + 1) % lon;
            addQuad(out, r0[i], r0[j], r1[j], r1[i], color, false, false);
        }
    }

    /**
     * Gives 22.85 at the sides (phi 0 and π) and 23.90 at front and back (phi π/2), so the seam
     * arches upward where the eye faces are.
     */
    private static float seamY(double phi) {
        return (float) (22.85 + 1.05 * Math.abs(Math.sin(phi)));
    }

    // --- Solid geometry ---

    private static FaceQuad[] createSolidFaces() {
        List<FaceQuad> out = new ArrayList<>();

        // Pommel: dark base, crimson band, bevel into the shaft.
        float pommelR = 0.96f;
        float rimR = 1.06f;
        float collarHigh = -10.3f;
        float yBase = -12f;
        float yBodyTop = -11.65f;
        // Pommel from y -12 to -10.3: a dark base with a bottom cap, a main crimson band, then a
        // bevel narrowing to 0.6 under the shaft.
        addCylinderBand(out, yBase, yBodyTop, pommelR, rimR, 16, CRIMSON_DARK, false, true);
        addCylinderBand(out, yBodyTop, collarHigh - 0.25f, rimR, rimR, 16, CRIMSON_MAIN, false, false);
        addCylinderBand(out, collarHigh - 0.25f, collarHigh, rimR, 0.6f, 16, CRIMSON_EDGE, false, false);

        // Shaft.
        float ringLowY = -10.3f;
        float ringMidW = 0.54f;
        float midIconY = 16.0f;
        // The shaft runs from -10.3 to 15.75 at radius 0.54 and is the only glossy part of the
        // staff.
        addCylinderBand(out, ringLowY, midIconY - 0.25f, ringMidW, ringMidW, 16, SHAFT_BLACK, true, false);

        // Collar under the head.
        float midR = 0.62f;
        float afterR = 1.22f;
        float neckR = 1.30f;
        float plateBaseR = 0.94f;
        float iconY = 16.0f;
        addCylinderBand(out, iconY - 0.25f, iconY + 0.25f, midR, afterR, 18, CRIMSON_DARK, false, false);
        addCylinderBand(out, iconY + 0.25f, iconY + 0.90f, afterR, neckR, 18, CRIMSON_MAIN, false, false);
        addCylinderBand(out, iconY + 0.90f, iconY + 1.18f, neckR, plateBaseR, 18, CRIMSON_EDGE, false, false);

        // Wide flared plate the cradle sits on.
        addCylinderBand(out, 17.12f, 17.4f, plateBaseR, 2.4f, 22, CRIMSON_DARK, false, false);
        addCylinderBand(out, 17.4f, 17.64f, 2.4f, 2.4f, 22, CRIMSON_EDGE, false, false);
        addCylinderBand(out, 17.64f, 18.05f, 2.4f, 1.12f, 22, CRIMSON_MAIN, false, false);

        // Crimson cradle frame between the outer contour and the inner opening around the mic.
        int gapSegs = 40;
        float outerThick = 0.52f;
        float outerZ = 0.68f;
        float cutThick = 0.66f;
        for (int i = 0; i < gapSegs; i++) {
            double a0 = (i / (double) gapSegs) * Math.PI * 2.0;
            double a1 = ((i + 1) / (double) gapSegs) * Math.PI * 2.0;
            float[] o0 = outerContour(a0);
            float[] o1 = outerContour(a1);

            float[] in0 = innerCradleContour(a0);
            float[] in1 = innerCradleContour(a1);

            // Points slightly inside the outer contour, where the bevel starts.
            final float outerInset = 0.96f;
            final float holderZBack = outerZ;
            float x0o = o0[0] * outerInset + in0[0] * 0.04f;
            float y0o = o0[1] * outerInset + in0[1] * 0.04f;
            float x1o = o1[0] * outerInset + in1[0] * 0.04f;
            float y1o = o1[1] * outerInset + in1[1] * 0.04f;

            // Front and back faces, bevels, outer rim and inner wall.
            addQuad(out, pt(in0[0], in0[1], holderZBack), pt(x0o, y0o, holderZBack),
                    pt(x1o, y1o, holderZBack), pt(in1[0], in1[1], holderZBack),
                    CRIMSON_MAIN, false, false);
            addQuad(out, pt(x0o, y0o, -holderZBack), pt(in0[0], in0[1], -holderZBack),
                    pt(in1[0], in1[1], -holderZBack), pt(x1o, y1o, -holderZBack),
                    CRIMSON_MAIN, false, false);
            addQuad(out, pt(x0o, y0o, holderZBack), pt(o0[0], o0[1], outerThick),
                    pt(o1[0], o1[1], outerThick), pt(x1o, y1o, holderZBack),
                    CRIMSON_EDGE, false, false);
            addQuad(out, pt(o0[0], o0[1], -outerThick), pt(x0o, y0o, -holderZBack),
                    pt(x1o, y1o, -holderZBack), pt(o1[0], o1[1], -outerThick),
                    CRIMSON_EDGE, false, false);

            addQuad(out, pt(o0[0], o0[1], outerThick), pt(o0[0], o0[1], -outerThick),
                    pt(o1[0], o1[1], -outerThick), pt(o1[0], o1[1], outerThick),
                    CRIMSON_DARK, false, false);
            addQuad(out, pt(in0[0], in0[1], -cutThick), pt(in0[0], in0[1], cutThick),
                    pt(in1[0], in1[1], cutThick), pt(in1[0], in1[1], -cutThick),
                    CRIMSON_DARK, false, false);
        }

        // --- Microphone: black lower half, seam ring, white upper half ---
        int lon = 26;
        int capStacks = 6;
        int bodyStacks = 4;

        Vector3f[] prev = null;
        // gamma runs from 15° to 90°, so the ring scale sin(gamma) reaches 1 and the y reaches
        // MIC_Y_BOT at the last stack, matching the body's first ring.
        for (int s = 1; s <= capStacks; s++) {
            double gamma = (s / (double) capStacks) * (Math.PI / 2.0);
            float scale = (float) Math.sin(gamma);
            float y = (float) (MIC_Y_BOT - Math.cos(gamma) * MIC_CAP_RY);
            Vector3f[] ring = micRingAt(lon, phi -> y, scale, scale);
            if (s == 1) {
                Vector3f pole = pt(0f, 18.53f, 0f);
                for (int i = 0; i < lon; i++) {
                    int j = (i + 1) % lon;
                    // The first ring is fanned to the bottom pole in reverse order so those faces
                    // point downward.
                    addQuad(out, ring[j], ring[i], pole, pole, MIC_BLACK, false, false);
                }
            } else {
                stitchRing(out, prev, ring, MIC_BLACK);
            }
            prev = ring;
        }

        for (int s = 1; s <= bodyStacks; s++) {
            float t = s / (float) bodyStacks;
            // Each longitude rises from MIC_Y_BOT to 0.04 below its own seam height, so the black
            // half follows the seam's arch.
            Vector3f[] ring = micRingAt(lon, phi -> MIC_Y_BOT + (seamY(phi) - 0.04f - MIC_Y_BOT) * t,
                    1f, 1f);
            stitchRing(out, prev, ring, MIC_BLACK);
            prev = ring;
        }
        // The seam ring runs 0.05 above the seam line and is scaled to 0.992, so the dark band is
        // 0.09 tall and sits slightly recessed.
        Vector3f[] seamRing = micRingAt(lon, phi -> seamY(phi) + 0.05f, 0.992f, 0.992f);
        stitchRing(out, prev, seamRing, MIC_SEAM);
        prev = seamRing;
        for (int s = 1; s <= bodyStacks; s++) {
            float t = s / (float) bodyStacks;
            // The white half runs from the seam ring's height up to MIC_Y_TOP, again separately
            // for each longitude.
            Vector3f[] ring = micRingAt(lon, phi -> (seamY(phi) + 0.05f)
                    + (MIC_Y_TOP - (seamY(phi) + 0.05f)) * t, 1f, 1f);
            stitchRing(out, prev, ring, MIC_WHITE);
            prev = ring;
        }
        // The loop stops one step short of scale 0. s = 5 gives scale cos 75° ≈ 0.26, and the fan
        // below closes the rest of the cap.
        for (int s = 1; s < capStacks; s++) {
            double gamma = (s / (double) capStacks) * (Math.PI / 2.0);
            float scale = (float) Math.cos(gamma);
            float y = (float) (MIC_Y_TOP + Math.sin(gamma) * MIC_CAP_RY);
            Vector3f[] ring = micRingAt(lon, phi -> y, scale, scale);
            stitchRing(out, prev, ring, MIC_WHITE);
            prev = ring;
        }
        // Close the top cap with a fan to the pole.
        Vector3f pole = pt(0f, 27.47f, 0f);
        for (int i = 0; i < lon; i++) {
            int j = (i + 1) % lon;
            addQuad(out, prev[i], prev[j], pole, pole, MIC_WHITE, false, false);
        }

        int eyeSegs = 20;
        // faceZ is 1.22 here; the eye's center and rim sit 0.05 in front of the surface, and each
        // rim point follows micZAt at its own (x, y).
        float faceZ = micZAt(0f, EYE_CY);
        float eyeZ = faceZ + 0.05f;
        for (int i = 0; i < eyeSegs; i++) {
            double a0 = (i / (double) eyeSegs) * Math.PI * 2.0;
            double a1 = ((i + 1) / (double) eyeSegs) * Math.PI * 2.0;
            float[] p0 = eyePetalPoint(a0, 0.96f, 1.02f, 1.28f, EYE_CY);
            float[] p1 = eyePetalPoint(a1, 0.96f, 1.02f, 1.28f, EYE_CY);
            float e0 = micZAt(p0[0], p0[1]);
            float e1 = micZAt(p1[0], p1[1]);
            addQuad(out, pt(0f, EYE_CY, eyeZ), pt(p0[0], p0[1], e0 + 0.05f),
                    pt(p1[0], p1[1], e1 + 0.05f), pt(0f, EYE_CY, eyeZ),
                    EYE_CORAL, false, true);
            // The back copy mirrors z and swaps p0 and p1 so its winding faces backward.
            addQuad(out, pt(0f, EYE_CY, -eyeZ), pt(p1[0], p1[1], -(e1 + 0.05f)),
                    pt(p0[0], p0[1], -(e0 + 0.05f)), pt(0f, EYE_CY, -eyeZ),
                    EYE_CORAL, false, true);
        }

        // Vertical pupil slit on front and back.
        float pw = 0.13f;
        float ph = 0.68f;
        float pcy = 21.33f;
        float pupilBot = micZAt(pw, pcy - ph);
        float pupilMid = micZAt(0f, pcy);
        float pupilTop = micZAt(pw, pcy + ph);
        addQuad(out, pt(-pw, pcy - ph, pupilBot + 0.08f), pt(pw, pcy - ph, pupilBot + 0.08f),
                pt(pw, pcy, pupilMid + 0.08f), pt(-pw, pcy, pupilMid + 0.08f), PUPIL_SLIT, false, false);
        addQuad(out, pt(-pw, pcy, pupilMid + 0.08f), pt(pw, pcy, pupilMid + 0.08f),
                pt(pw, pcy + ph, pupilTop + 0.08f), pt(-pw, pcy + ph, pupilTop + 0.08f), PUPIL_SLIT, false, false);
        // The back slit swaps the x order to mirror the front winding.
        addQuad(out, pt(pw, pcy - ph, -(pupilBot + 0.08f)), pt(-pw, pcy - ph, -(pupilBot + 0.08f)),
                pt(-pw, pcy, -(pupilMid + 0.08f)), pt(pw, pcy, -(pupilMid + 0.08f)), PUPIL_SLIT, false, false);
        addQuad(out, pt(pw, pcy, -(pupilMid + 0.08f)), pt(-pw, pcy, -(pupilMid + 0.08f)),
                pt(-pw, pcy + ph, -(pupilTop + 0.08f)), pt(pw, pcy + ph, -(pupilTop + 0.08f)), PUPIL_SLIT, false, false);

        return out.toArray(new FaceQuad[0]);
    }

    /** Glow quads slightly larger than and in front of the solid eye; drawn while charging. */
    private static Vector3f[][] createEyeEmissiveQuads() {
        List<Vector3f[]> out = new ArrayList<>();
        int eyeSegs = 20;
        // Compared with the solid eye, the radii are slightly larger (1.0, 1.06, 1.32 against
        // 0.96, 1.02, 1.28) and the offset is 0.065 against 0.05, so the glow covers and sits just
        // in front of the solid eye.
        float eyeZ = micZAt(0f, EYE_CY) + 0.065f;
        for (int i = 0; i < eyeSegs; i++) {
            double a0 = (i / (double) eyeSegs) * Math.PI * 2.0;
            double a1 = ((i + 1) / (double) eyeSegs) * Math.PI * 2.0;
            float[] p0 = eyePetalPoint(a0, 1.0f, 1.06f, 1.32f, EYE_CY);
            float[] p1 = eyePetalPoint(a1, 1.0f, 1.06f, 1.32f, EYE_CY);
            float e0 = micZAt(p0[0], p0[1]);
            float e1 = micZAt(p1[0], p1[1]);
            // Only corners are stored here; renderWand supplies the color and alpha each frame.
            out.add(new Vector3f[]{
                    pt(0f, EYE_CY, eyeZ), pt(p0[0], p0[1], e0 + 0.065f),
                    pt(p1[0], p1[1], e1 + 0.065f), pt(0f, EYE_CY, eyeZ)});
            out.add(new Vector3f[]{
                    pt(0f, EYE_CY, -eyeZ), pt(p1[0], p1[1], -(e1 + 0.065f)),
                    pt(p0[0], p0[1], -(e0 + 0.065f)), pt(0f, EYE_CY, -eyeZ)});
        }
        return out.toArray(new Vector3f[0][]);
    }
}
