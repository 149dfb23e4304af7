/*
 * Builds a hand-held staff in code: metal parts are fixed boxes with computed vertex colours, and
 * a cube core carries a sprite texture and moves with the animation. All geometry is built once
 * into static arrays of four-corner quads, in pixel units scaled to blocks.
 * setupProceduralAnimations must run before each render, because it stores the time and charge and
 * poses the core pivot that both render paths read. Metal is drawn in staff space, while core
 * faces and button glow are drawn after applying the core pivot's transform. While charging, the
 * full renderWand adds a pulsing scale and a flickering emissive 3x3 button grid on the core.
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
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Programmatic command staff model: only the command core is textured;
 * all supporting metal details stay colored.
 */
public class CommandStaffModel {
    private final ModelPart root;
    /**
     * Pivot for the core faces and the button grid: it has no cubes of its own, and its position
     * and rotation are rewritten on every setupProceduralAnimations call.
     */
    private final ModelPart commandCore;

    /**
     * Last time value passed to setupProceduralAnimations; renderWand divides it into discrete
     * steps to choose button colours.
     */
    private float animationTime;
    /**
     * Charge ratio clamped to [0, 1]; it scales the wobble, the core pulse, and the opacity of the
     * button glow.
     */
    private float charge;

    /**
     * ARGB base colours with full alpha; quad scales their RGB channels by its lighting terms and
     * keeps their alpha.
     */
    private static final int METAL_MAIN = 0xFF8C2D52;
    private static final int METAL_BRIGHT = 0xFFB85278;
    private static final int METAL_DARK = 0xFF471229;
    /**
     * Colour pool for the buttons; buttonColor returns index 4 for six of its sixteen hash values,
     * and renderWand skips any button of that colour.
     */
    private static final int[] BUTTON_COLORS = {0xFFE23C3C, 0xFF4CD95E, 0xFF46D2EA, 0xFFF2B632, 0xFF6B6B72};

    /**
     * Core pivot in pixel units (0.25, 22.3), which puts the core between the frame's bottom and
     * top bars.
     */
    private static final float CORE_X = 1.0f / 4.0f;
    private static final float CORE_Y = 22.3f;
    /**
     * Half the edge of the core cube in pixels, so the cube is 5.96 pixels wide; the buttons sit
     * at 3.01, just outside its faces.
     */
    private static final float CORE_HALF = 2.98f;

    /**
     * Built once when the class loads and shared by every instance; each inner array holds the
     * four corners of one quad, already divided by 16.
     */
    private static final Vector3f[][] METAL_MAIN_QUADS = createMetalMainQuads();
    private static final Vector3f[][] METAL_BRIGHT_QUADS = createMetalBrightQuads();
    private static final Vector3f[][] METAL_DARK_QUADS = createMetalDarkQuads();
    private static final Vector3f[][] CMD_FRONT_QUADS = createCommandFrontQuads();
    private static final Vector3f[][] CMD_SIDE_QUADS = createCommandSideQuads();
    private static final Vector3f[][][] BUTTON_QUADS = createButtonQuads();

    public CommandStaffModel(ModelPart root) {
        this.root = root;
        // The root must come from the layer built by getTexturedModelData, which is where the
        // "command_core" child is created.
        this.commandCore = root.getChild("command_core");
    }

    public static LayerDefinition getTexturedModelData() {
        MeshDefinition modelData = new MeshDefinition();
        PartDefinition modelPartData = modelData.getRoot();

        // An empty cube list makes the part only a transform carrier; every visible core face
        // comes from the static quad arrays.
        modelPartData.addOrReplaceChild("command_core", CubeListBuilder.create(),
                PartPose.offset(CORE_X, CORE_Y, 0.0f));

        return LayerDefinition.create(modelData, 64, 64);
    }

    /**
     * Sets the pose absolutely on every call, so repeated calls never build up offsets or
     * rotations. Example: at charge 0 the Z wobble is ±0.014 rad around the tilt; at charge 1 it
     * is ±0.046 rad.
     */
    public void setupProceduralAnimations(float time, float chargeRatio, int skillMode) {
        this.animationTime = time;
        this.charge = Mth.clamp(chargeRatio, 0.0f, 1.0f);

        // Reset to the same pivot as the layer definition, so the animation only rotates the core
        // and never moves it.
        commandCore.x = CORE_X;
        commandCore.y = CORE_Y;
        commandCore.z = 0.0f;
        float idleTilt = (float) Math.toRadians(-6.5);
        // The three sine and cosine rates differ (0.055, 0.045, 0.035), so the axes drift out of
        // step instead of repeating together; the Z term alone repeats about every 114 time units.
        float wobble = (float) Math.sin(time * 0.055f) * (0.014f + charge * 0.032f);
        commandCore.zRot = idleTilt + wobble;
        commandCore.xRot = (float) Math.cos(time * 0.045f) * (0.010f + charge * 0.028f);
        commandCore.yRot = (float) Math.sin(time * 0.035f) * (0.018f + charge * 0.040f);
    }

    /**
     * Simpler path: full 0..1 UVs on every core face, no pulse scale and no button glow, all drawn
     * into the single buffer given.
     */
    public void renderToBuffer(PoseStack matrices, VertexConsumer vertexConsumer, int light, int overlay, int color) {
        renderQuads(matrices, vertexConsumer, METAL_MAIN_QUADS, light, overlay, METAL_MAIN, false);
        renderQuads(matrices, vertexConsumer, METAL_BRIGHT_QUADS, light, overlay, METAL_BRIGHT, false);
        renderQuads(matrices, vertexConsumer, METAL_DARK_QUADS, light, overlay, METAL_DARK, false);
        matrices.pushPose();
        commandCore.translateAndRotate(matrices);
        renderSpriteQuads(matrices, vertexConsumer, CMD_FRONT_QUADS, light, overlay,
                0f, 0f, 1f, 1f);
        renderSpriteQuads(matrices, vertexConsumer, CMD_SIDE_QUADS, light, overlay,
                0f, 0f, 1f, 1f);
        matrices.popPose();
    }

    public void renderWand(PoseStack matrices, Supplier<VertexConsumer> solidBuffer,
                           Supplier<VertexConsumer> emissiveBuffer, int light, int overlay, int coreColor) {
        // Uses the solid buffer for the core too, with the full 0..1 UV range for both the front
        // and the side faces.
        renderWand(matrices, solidBuffer, emissiveBuffer, solidBuffer,
                0f, 0f, 1f, 1f,
                0f, 0f, 1f, 1f,
                light, overlay, coreColor);
    }

    /**
     * Front/back core faces use the fU/fV sprite UVs, side faces the sU/sV UVs;
     * both are drawn into blockAtlasBuffer. Button glow is added while charging.
     */
    public void renderWand(PoseStack matrices, Supplier<VertexConsumer> solidBuffer,
                           Supplier<VertexConsumer> emissiveBuffer,
                           Supplier<VertexConsumer> blockAtlasBuffer,
                           float fU0, float fV0, float fU1, float fV1,
                           float sU0, float sV0, float sU1, float sV1,
                           int light, int overlay, int coreColor) {
        VertexConsumer solid = solidBuffer.get();
        renderQuads(matrices, solid, METAL_MAIN_QUADS, light, overlay, METAL_MAIN, false);
        renderQuads(matrices, solid, METAL_BRIGHT_QUADS, light, overlay, METAL_BRIGHT, false);
        renderQuads(matrices, solid, METAL_DARK_QUADS, light, overlay, METAL_DARK, false);

        // The core grows with charge: at charge 1 it is 7% larger, scaled about the pivot because
        // the scale follows translateAndRotate.
        float pulseScale = 1.0f + charge * 0.070f;
        matrices.pushPose();
        commandCore.translateAndRotate(matrices);
        // Front and side faces can use separate atlas sprites; both get the same pulse scale so
        // their edges still meet.
        matrices.scale(pulseScale, pulseScale, pulseScale);
        VertexConsumer atlasBuf = blockAtlasBuffer.get();
        renderSpriteQuads(matrices, atlasBuf, CMD_FRONT_QUADS, light, overlay, fU0, fV0, fU1, fV1);
        renderSpriteQuads(matrices, atlasBuf, CMD_SIDE_QUADS, light, overlay, sU0, sV0, sU1, sV1);
        matrices.popPose();

        // Charges of 0.05 or less skip the glow pass, and the emissive buffer is never even
        // fetched.
        if (charge > 0.05f) {
            VertexConsumer emissive = emissiveBuffer.get();
            matrices.pushPose();
            commandCore.translateAndRotate(matrices);
            // An extra 0.4% scale lifts the glow quads a little further off the core faces they
            // cover.
            matrices.scale(pulseScale * 1.004f, pulseScale * 1.004f, pulseScale * 1.004f);

            // Buttons change in whole steps that come faster with charge. Example: time 100 at
            // charge 0.5 gives 100 × 0.32 = 32.
            int phaseStep = (int) (animationTime * (0.18f + charge * 0.28f));
            // The cast truncates: charge 0.5 gives alpha 105, and charge 1 gives 210.
            int glowAlpha = Math.min(220, (int) (charge * 210f));
            for (int b = 0; b < 9; b++) {
                int btnCol = buttonColor(b, phaseStep);
                // Buttons of colour index 4 count as unlit and emit nothing.
                if (btnCol != BUTTON_COLORS[4]) {
                    int glow = (glowAlpha << 24) | (btnCol & 0x00FFFFFF);
                    // Packed light 0xF000F0 is full block and sky light, so the glow ignores the
                    // light at the staff's position.
                    renderQuads(matrices, emissive, BUTTON_QUADS[b], 0xF000F0, overlay, glow, true);
                }
            }
            matrices.popPose();
        }
    }

    private static int buttonColor(int index, int step) {
        // The mask keeps the sum in 0..15, and % binds before the second *. Example with step 32:
        // button 0 gives 32 & 15 = 0, colour 0; button 4 gives (28 + 32 + 3) & 15 = 15, colour 4,
        // so it stays dark.
        int hash = ((index * 7 + step + index % 3 * 3) & 0xF);
        if (hash < 3) return BUTTON_COLORS[0];
        if (hash < 6) return BUTTON_COLORS[1];
        if (hash < 8) return BUTTON_COLORS[2];
        if (hash < 10) return BUTTON_COLORS[3];
        return BUTTON_COLORS[4];
    }

    private static void renderQuads(PoseStack matrices, VertexConsumer vertices, Vector3f[][] quads,
                                    int light, int overlay, int color, boolean energy) {
        // Each entry must hold at least four corners; only the first four are drawn.
        for (Vector3f[] q : quads) {
            quad(matrices, vertices, q[0], q[1], q[2], q[3], light, overlay, color, energy);
        }
    }

    /**
     * Renders command-core quads with explicit face normals and directional
     * shading baked as vertex colour. UVs are inset slightly to avoid sprite bleeding.
     */
    private static void renderSpriteQuads(PoseStack matrices, VertexConsumer vertices, Vector3f[][] quads,
                                          int light, int overlay,
                                          float u0, float v0, float u1, float v1) {
        // Pulls each UV edge in by 0.2% of the sprite size. Example: a sprite 0.0625 wide loses
        // 0.000125 at each side.
        float du = (u1 - u0) * 0.002f;
        float dv = (v1 - v0) * 0.002f;
        for (Vector3f[] q : quads) {
            texturedBlockQuad(matrices, vertices, q[0], q[1], q[2], q[3],
                    u0 + du, v0 + dv, u1 - du, v1 - dv, light, overlay);
        }
    }

    /**
     * The normal comes from the cross product of the edges p0→p1 and p0→p2 in model space, before
     * the pose is applied, so the shading follows the core's own faces and ignores its rotation.
     */
    private static void texturedBlockQuad(PoseStack matrices, VertexConsumer vertices,
                                          Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3,
                                          float u0, float v0, float u1, float v1,
                                          int light, int overlay) {
        PoseStack.Pose entry = matrices.last();
        Matrix4f pose = entry.pose();
        // Geometric face normal from the vertex positions.
        float v1x = p1.x() - p0.x(), v1y = p1.y() - p0.y(), v1z = p1.z() - p0.z();
        float v2x = p2.x() - p0.x(), v2y = p2.y() - p0.y(), v2z = p2.z() - p0.z();
        float nx = v1y * v2z - v1z * v2y;
        float ny = v1z * v2x - v1x * v2z;
        float nz = v1x * v2y - v1y * v2x;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A degenerate quad, with coincident or collinear corners, falls back to an upward normal.
        if (len > 1e-5f) { nx /= len; ny /= len; nz /= len; } else { ny = 1f; }
        // Directional shading baked as vertex colour.
        float shade = ny > 0.5f ? 1.0f : ny < -0.5f ? 0.78f : Math.abs(nz) > 0.5f ? 0.96f : 0.87f;
        // Brightness by face: 255 on top, 199 on the bottom (0.78), 245 on the ±Z faces (0.96),
        // and 222 on the ±X faces (0.87).
        int c = Math.min(255, Math.round(255f * shade));
        // p0 and p1 take v1 and p2 and p3 take v0, so the quad's low-y edge maps to the sprite's
        // bottom row.
        emitQuad(pose, entry, vertices, p0, p1, p2, p3,
                u0, v1, u1, v1, u1, v0, u0, v0,
                c, c, c, 255, overlay, light, nx, ny, nz);
    }

    /**
     * Draws one flat-coloured quad; metal quads get view-dependent lighting baked into their
     * vertex colour, and energy quads keep their colour unchanged.
     */
    private static void quad(PoseStack matrices, VertexConsumer vertices, Vector3f p0, Vector3f p1,
                             Vector3f p2, Vector3f p3, int light, int overlay, int color, boolean energy) {
        PoseStack.Pose entry = matrices.last();
        Matrix4f pose = entry.pose();
        // Compute geometric face normal from vertex positions.
        float v1x = p1.x() - p0.x(), v1y = p1.y() - p0.y(), v1z = p1.z() - p0.z();
        float v2x = p2.x() - p0.x(), v2y = p2.y() - p0.y(), v2z = p2.z() - p0.z();
        float nx = v1y * v2z - v1z * v2y;
        float ny = v1z * v2x - v1x * v2z;
        float nz = v1x * v2y - v1y * v2x;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 1e-5f) { nx /= len; ny /= len; nz /= len; } else { ny = 1f; }
        // Fixed texture region: a wide band for energy glow, a narrow one for metal.
        float u0 = energy ? 0.52f : 0.745f;
        float v0 = energy ? 0.52f : 0.745f;
        float u1 = energy ? 0.98f : 0.755f;
        float v1 = energy ? 0.98f : 0.755f;
        // Glow colours must pass through unchanged so their alpha and hue stay exact; only metal
        // gets the lighting below.
        if (!energy) {
            // The normal is taken into view space and renormalised; it is then flipped to face the
            // viewer, so back-facing sides light the same as front ones.
            Vector3f nv = entry.normal().transform(new Vector3f(nx, ny, nz));
            float nl = nv.length();
            if (nl > 1e-5f) nv.div(nl);
            if (nv.z < 0f) nv.negate();

            // Diffuse term from a fixed light direction of about unit length, so diff stays in
            // 0..1 and shade in 0.78..1.10.
            float diff = Math.max(0f, nv.x * -0.33f + nv.y * 0.72f + nv.z * 0.61f);
            float spec = (float) Math.pow(Math.max(0f, nv.x * -0.19f + nv.y * 0.41f + nv.z * 0.89f), 16.0);
            // Rim grows as the surface turns edge-on: 0 when facing the viewer straight on, 1 when
            // it is perpendicular.
            float rim = (1f - nv.z) * (1f - nv.z) * (1f - nv.z);
            float shade = 0.78f + 0.32f * diff;
            // How far the colour is pulled toward the highlight tint (255, 248, 236), capped at
            // 65%.
            float hot = Math.min(0.65f, 0.55f * spec + 0.18f * rim);
            // Example for METAL_MAIN facing the viewer: diff 0.61 gives shade 0.975; spec 0.89^16
            // ≈ 0.155 gives hot ≈ 0.085; red goes 140 → 136.5 → 147.
            float cr = ((color >> 16) & 255) * shade;
            float cg = ((color >> 8) & 255) * shade;
            float cb = (color & 255) * shade;
            color = (color & 0xFF000000)
                    | (Math.min(255, Math.round(cr + (255f - cr) * hot)) << 16)
                    | (Math.min(255, Math.round(cg + (248f - cg) * hot)) << 8)
                    | Math.min(255, Math.round(cb + (236f - cb) * hot));
        }
        // Unsigned shift so the alpha byte stays 0..255 even though the ARGB int is negative.
        int a = (color >>> 24) & 255;
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
        emitQuad(pose, entry, vertices, p0, p1, p2, p3,
                u0, v0, u0, v1, u1, v1, u1, v0,
                r, g, b, a, overlay, light, nx, ny, nz);
    }

    /**
     * Writes the corners in the order given, so the winding and the per-corner UVs follow from the
     * caller; setNormal gets the pose so the model-space normal is transformed with the vertex.
     */
    private static void emitQuad(Matrix4f pose, PoseStack.Pose entry, VertexConsumer vertices,
                                 Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3,
                                 float u0, float v0, float u1, float v1,
                                 float u2, float v2, float u3, float v3,
                                 int r, int g, int b, int a,
                                 int overlay, int light, float nx, float ny, float nz) {
        vertices.addVertex(pose, p0.x(), p0.y(), p0.z()).setColor(r, g, b, a).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
        vertices.addVertex(pose, p1.x(), p1.y(), p1.z()).setColor(r, g, b, a).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
        vertices.addVertex(pose, p2.x(), p2.y(), p2.z()).setColor(r, g, b, a).setUv(u2, v2).setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
        vertices.addVertex(pose, p3.x(), p3.y(), p3.z()).setColor(r, g, b, a).setUv(u3, v3).setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
    }

    private static Vector3f pt(float x, float y, float z) {
        // Model coordinates are written in pixels; dividing by 16 gives block units, the scale
        // PoseStack works in.
        return new Vector3f(x / 16f, y / 16f, z / 16f);
    }

    /**
     * Emits the faces +Z, -Z, +X, -X, +Y, -Y, each wound so the cross product in quad points
     * outward. This needs x0 < x1, y0 < y1 and z0 < z1; swapping a pair turns the normals inward.
     */
    private static void addBox(List<Vector3f[]> out, float x0, float y0, float z0, float x1, float y1, float z1) {
        out.add(new Vector3f[]{pt(x0, y0, z1), pt(x1, y0, z1), pt(x1, y1, z1), pt(x0, y1, z1)});
        out.add(new Vector3f[]{pt(x1, y0, z0), pt(x0, y0, z0), pt(x0, y1, z0), pt(x1, y1, z0)});
        out.add(new Vector3f[]{pt(x1, y0, z1), pt(x1, y0, z0), pt(x1, y1, z0), pt(x1, y1, z1)});
        out.add(new Vector3f[]{pt(x0, y0, z0), pt(x0, y0, z1), pt(x0, y1, z1), pt(x0, y1, z0)});
        out.add(new Vector3f[]{pt(x0, y1, z1), pt(x1, y1, z1), pt(x1, y1, z0), pt(x0, y1, z0)});
        out.add(new Vector3f[]{pt(x0, y0, z0), pt(x1, y0, z0), pt(x1, y0, z1), pt(x0, y0, z1)});
    }

    /** The two core faces facing -Z and +Z. */
    private static Vector3f[][] createCommandFrontQuads() {
        List<Vector3f[]> list = new ArrayList<>();
        float h = CORE_HALF;
        // The -Z face first; its corners run from +X to -X so the normal points to -Z.
        list.add(new Vector3f[]{pt(h, -h, -h), pt(-h, -h, -h), pt(-h, h, -h), pt(h, h, -h)});
        list.add(new Vector3f[]{pt(-h, -h, h), pt(h, -h, h), pt(h, h, h), pt(-h, h, h)});
        return list.toArray(new Vector3f[0][]);
    }

    /** Right (+X), left (-X), top (+Y), bottom (-Y) core faces. */
    private static Vector3f[][] createCommandSideQuads() {
        List<Vector3f[]> list = new ArrayList<>();
        float h = CORE_HALF;
        // The same winding rule as addBox, about the core centre, so each normal points away from
        // the cube.
        list.add(new Vector3f[]{pt(h, -h, h), pt(h, -h, -h), pt(h, h, -h), pt(h, h, h)});
        list.add(new Vector3f[]{pt(-h, -h, -h), pt(-h, -h, h), pt(-h, h, h), pt(-h, h, -h)});
        list.add(new Vector3f[]{pt(-h, h, h), pt(h, h, h), pt(h, h, -h), pt(-h, h, -h)});
        list.add(new Vector3f[]{pt(-h, -h, -h), pt(h, -h, -h), pt(h, -h, h), pt(-h, -h, h)});
        return list.toArray(new Vector3f[0][]);
    }

    /** Main metal body: shaft, frame around the core and the top spike. */
    private static Vector3f[][] createMetalMainQuads() {
        List<Vector3f[]> list = new ArrayList<>();
        addBox(list, -0.76f, -11.4f, -0.76f, 0.76f,  17.0f, 0.76f); // shaft
        addBox(list, -4.4f,   17.0f, -1.05f, 0.95f,  18.35f, 1.05f); // frame bottom
        // The frame's left bar and its top and bottom bars enclose the core from the -X side; the
        // core's right edge at 3.23 pixels reaches past the bars' end at 0.95.
        addBox(list, -4.4f,   17.0f, -1.05f, -3.12f, 27.6f, 1.05f); // frame side
        addBox(list, -4.4f,   26.25f, -1.05f, 0.95f, 27.6f, 1.05f); // frame top
        addBox(list, -0.8f,   27.6f, -0.8f,  0.8f,   30.2f, 0.8f);  // top spike
        return list.toArray(new Vector3f[0][]);
    }

    /** Bright metal: shaft groove, frame strip and rings. */
    private static Vector3f[][] createMetalBrightQuads() {
        List<Vector3f[]> list = new ArrayList<>();
        addBox(list, -0.3f,  -11.35f, -0.82f, 0.3f,  14.1f, 0.82f); // shaft groove
        addBox(list, -4.05f,  17.35f, -1.11f, -3.5f, 27.25f, 1.11f); // frame side strip
        // The thin bright rings sit in the gaps between the dark rings listed in
        // createMetalDarkQuads, so the bands alternate along the shaft.
        addBox(list, -0.86f,  15.15f, -0.86f, 0.86f, 15.6f, 0.86f);
        addBox(list, -0.86f,  16.15f, -0.86f, 0.86f, 16.55f, 0.86f);
        addBox(list, -0.86f,  -9.45f, -0.86f, 0.86f, -9.0f, 0.86f);
        addBox(list, -0.86f,  28.55f, -0.86f, 0.86f, 29.05f, 0.86f);
        return list.toArray(new Vector3f[0][]);
    }

    /** Dark metal: rings along the shaft and spike, plus frame trim. */
    private static Vector3f[][] createMetalDarkQuads() {
        List<Vector3f[]> list = new ArrayList<>();
        // The dark rings are slightly wider than the shaft (0.84 to 0.88 against 0.76), so they
        // stand out from its surface.
        addBox(list, -0.84f, -11.55f, -0.84f, 0.84f, -10.85f, 0.84f); // base cap
        addBox(list, -0.84f, -10.05f, -0.84f, 0.84f,  -9.45f, 0.84f);
        addBox(list, -0.84f,  -9.0f,  -0.84f, 0.84f,  -8.45f, 0.84f);
        addBox(list, -0.88f,  14.2f,  -0.88f, 0.88f,  14.65f, 0.88f);
        addBox(list, -0.88f,  14.8f,  -0.88f, 0.88f,  15.15f, 0.88f);
        addBox(list, -0.88f,  15.6f,  -0.88f, 0.88f,  16.15f, 0.88f);
        addBox(list, -0.88f,  16.55f, -0.88f, 0.88f,  17.05f, 0.88f);
        addBox(list, -0.86f,  28.1f,  -0.86f, 0.86f,  28.55f, 0.86f);
        addBox(list, -0.86f,  29.05f, -0.86f, 0.86f,  29.5f,  0.86f);
        addBox(list, -0.84f,  29.95f, -0.84f, 0.84f,  30.35f, 0.84f);
        addBox(list, -3.18f,  18.25f, -0.98f, 0.95f,  18.45f, 0.98f); // frame bottom trim
        addBox(list, -3.18f,  26.15f, -0.98f, 0.95f,  26.35f, 0.98f); // frame top trim
        addBox(list, -3.2f,   18.3f,  -0.98f, -3.02f, 26.3f,  0.98f); // frame side trim
        return list.toArray(new Vector3f[0][]);
    }

    /** 3x3 button grid on the front and back core faces; one group of quads per button. */
    private static Vector3f[][][] createButtonQuads() {
        // Button index is row × 3 + col, with row 0 at the top, matching the loop in renderWand
        // over indices 0..8.
        Vector3f[][][] groups = new Vector3f[9][][];
        float[] centers = {-0.75f, 0f, 0.75f};
        float halfBtn = 0.19f;
        // At 3.01 pixels against the core's 2.98, the buttons float 0.03 pixels off the faces;
        // each button is a 0.38-pixel square on a 0.75-pixel grid.
        float h = 3.01f;                        // just outside the core faces
        int idx = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                List<Vector3f[]> list = new ArrayList<>();
                float cx = centers[col];
                // Row 0 takes centres[2] = 0.75, so it has the highest y.
                float cy = centers[2 - row];    // top row = highest center
                list.add(new Vector3f[]{
                        pt(cx - halfBtn, cy - halfBtn,  h), pt(cx + halfBtn, cy - halfBtn,  h),
                        pt(cx + halfBtn, cy + halfBtn,  h), pt(cx - halfBtn, cy + halfBtn,  h)});
                // Mirrored in X on the opposite face.
                list.add(new Vector3f[]{
                        pt(-cx + halfBtn, cy - halfBtn, -h), pt(-cx - halfBtn, cy - halfBtn, -h),
                        pt(-cx - halfBtn, cy + halfBtn, -h), pt(-cx + halfBtn, cy + halfBtn, -h)});
                // Each group holds one quad for the +Z face and one for the -Z face; the -Z copy
                // uses -cx so the grid reads the same from behind, and its reversed winding makes
                // its normal point to -Z.
                groups[idx++] = list.toArray(new Vector3f[0][]);
            }
        }
        return groups;
    }
}
