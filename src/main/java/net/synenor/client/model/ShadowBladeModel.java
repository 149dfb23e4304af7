/*
 * Builds a sword from hand-made face lists and draws it with a tint that follows the charge. At
 * class load, static factories turn outlines and cross-section rings into arrays of four-corner
 * faces, scaled from pixel units by point. setupProceduralAnimations stores the charge, and
 * renderBlade reads it to tint the blade and to decide whether to draw a full-bright veil through
 * a second consumer. Every face passes through renderQuads, which lightens the blade's bevels, and
 * then quad, which computes a flat normal and emits four vertices.
 */
package net.synenor.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.synenor.item.SyneNorItem;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Procedural mesh for the Shadow Blade.
 *
 * <p>Hilt, pommel, tsuba and blade are built once as quad lists from centred profiles. While
 * charging, the blade colour shifts and an emissive veil is drawn over it.</p>
 */
public class ShadowBladeModel {
    private final ModelPart root;
    private float animationTime;
    private float charge;

    /**
     * Static fields initialise in declaration order. renderQuads recognises the blade by reference
     * identity with BLADE_QUADS, so only this exact array gets the bevel highlight.
     */
    private static final Vector3f[][] POMMEL_QUADS = createPommelQuads();
    private static final Vector3f[][] HILT_QUADS = createHiltQuads();
    private static final Vector3f[][] TSUBA_QUADS = createTsubaQuads();
    private static final Vector3f[][] BLADE_QUADS = createBladeQuads();

    public ShadowBladeModel(ModelPart root) {
        this.root = root;
    }

    /**
     * The registered part has no cubes. All visible geometry comes from the static quad arrays
     * rather than from the ModelPart.
     */
    public static LayerDefinition getTexturedModelData() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("blade", CubeListBuilder.create(), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }

    public void setupProceduralAnimations(float time, float charge, int skillMode) {
        this.animationTime = time;
        // Charge is kept only when skillMode is 5. Any other type resets it to 0, which
        // removes both the tint and the veil on the next renderBlade.
        this.charge = skillMode == SyneNorItem.MODE_ATOMIC ? charge : 0.0F;
    }

    public void renderToBuffer(PoseStack matrices, VertexConsumer vertexConsumer,
                               int light, int overlay, int color) {
        // Draws only the blade in its uncharged base colour, without the rotation, tint or veil
        // that renderBlade adds.
        renderQuads(matrices, vertexConsumer, BLADE_QUADS, light, overlay, 0xFF292A30);
    }

    public void renderBlade(PoseStack matrices, Supplier<VertexConsumer> solidConsumer,
                            Supplier<VertexConsumer> emissiveConsumer, int light, int overlay, int coreColor) {
        matrices.pushPose();
        // Keep local X as along-blade for the profiles.
        matrices.rotate(Axis.YP.rotationDegrees(90.0F));

        // The solid consumer is fetched once and shared by every opaque part. The emissive
        // supplier is invoked only when there is charge to show.
        VertexConsumer body = solidConsumer.get();
        renderQuads(matrices, body, HILT_QUADS, light, overlay, 0xFF17171B);
        renderQuads(matrices, body, POMMEL_QUADS, light, overlay, 0xFF292A30);
        renderQuads(matrices, body, TSUBA_QUADS, light, overlay, 0xFF24252B);

        // Each channel moves linearly with charge. At 0 the channels are 41, 42, 48, the same
        // 0xFF292A30 the pommel uses; at 1 they are 120, 28, 255.
        int blackIron = 0xFF000000 | (41 + Math.round(this.charge * 79.0F)) << 16
                | (42 - Math.round(this.charge * 14.0F)) << 8 | (48 + Math.round(this.charge * 207.0F));
        renderQuads(matrices, body, BLADE_QUADS, light, overlay, blackIron);

        if (this.charge > 0.0F) {
            int veilAlpha = Math.round(this.charge * 170.0F);
            // The veil redraws the blade faces with the packed full-bright light value. Its alpha
            // peaks at 170, so it never reaches 0xFF and never gets the bevel highlight.
            renderQuads(matrices, emissiveConsumer.get(), BLADE_QUADS, 0x00F000F0, overlay,
                    (veilAlpha << 24) | 0x00C77DFF);
        }

        matrices.popPose();
    }

    private static void renderQuads(PoseStack matrices, VertexConsumer vertices, Vector3f[][] quads,
                                     int light, int overlay, int color) {
        for (int i = 0; i < quads.length; i++) {
            Vector3f[] q = quads[i];
            int faceColor = color;
            // After the 4 base-cap faces, blade faces come in bands of 6, one face per ring edge.
            // Edges 1 and 4 are the flat sides at x = ±t and keep the base colour; the four edge
            // bevels are lightened. The i >= 4 test keeps the negative results of this expression
            // for the cap faces from ever mattering.
            int edge = (i - 4) % 6;
            if (quads == BLADE_QUADS && ((color >>> 24) == 0xFF) && i >= 4
                    && edge != 1 && edge != 4) {
                // Each channel is clamped at 255. For 0xFF292A30 the result is 63, 64, 73.
                int r = Math.min(255, ((color >> 16) & 0xFF) + 22);
                int g = Math.min(255, ((color >> 8) & 0xFF) + 22);
                int b = Math.min(255, (color & 0xFF) + 25);
                faceColor = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
            quad(matrices, vertices, q[0], q[1], q[2], q[3], light, overlay, faceColor);
        }
    }

    private static void quad(PoseStack matrices, VertexConsumer vertices,
                             Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3,
                             int light, int overlay, int color) {
        var entry = matrices.last();
        Matrix4f pose = entry.pose();
        entry.normal();
        // The normal is the normalised cross product of p0→p1 and p0→p2, so winding order sets its
        // direction, and a collapsed face falls back to straight up. Triangles stored with a
        // repeated last corner still get a proper normal, because p3 is not used here.
        float ux = p1.x() - p0.x(), uy = p1.y() - p0.y(), uz = p1.z() - p0.z();
        float vx = p2.x() - p0.x(), vy = p2.y() - p0.y(), vz = p2.z() - p0.z();
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 0.00001F) { nx /= len; ny /= len; nz /= len; } else { ny = 1.0F; }
        // Every vertex samples the same small UV patch from 0.8 to 0.84.
        float u0 = 0.8F, v0 = 0.8F, u1 = u0 + 0.04F, v1 = v0 + 0.04F;
        int alpha = (color >>> 24) & 0xFF, red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF, blue = color & 0xFF;

        // All corners are lifted by 0.5 in model Y; point has already divided the coordinates by
        // 16.
        vertices.addVertex(pose, p0.x(), p0.y() + 0.5F, p0.z()).setColor(red, green, blue, alpha).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
        vertices.addVertex(pose, p1.x(), p1.y() + 0.5F, p1.z()).setColor(red, green, blue, alpha).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
        vertices.addVertex(pose, p2.x(), p2.y() + 0.5F, p2.z()).setColor(red, green, blue, alpha).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
        vertices.addVertex(pose, p3.x(), p3.y() + 0.5F, p3.z()).setColor(red, green, blue, alpha).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
    }

    private static Vector3f[][] createHiltQuads() {
        List<Vector3f[]> faces = new ArrayList<>();
        // The grip is eight octagon sides, 0.7 wide in x and 0.8 in z, running from y -14 to -2.
        for (int i = 0; i < 8; i++) {
            double a1 = Math.PI * i / 4.0, a2 = Math.PI * (i + 1) / 4.0;
            faces.add(new Vector3f[]{point((float) Math.cos(a1) * 0.7F, -14.0F, (float) Math.sin(a1) * 0.8F), point((float) Math.cos(a2) * 0.7F, -14.0F, (float) Math.sin(a2) * 0.8F), point((float) Math.cos(a2) * 0.7F, -2.0F, (float) Math.sin(a2) * 0.8F), point((float) Math.cos(a1) * 0.7F, -2.0F, (float) Math.sin(a1) * 0.8F)});
        }
        // A fan closes the grip at y -14. Each triangle is stored as a quad whose first and last
        // corners are both the centre.
        for (int i = 0; i < 8; i++) {
            double a1 = Math.PI * i / 4.0, a2 = Math.PI * (i + 1) / 4.0;
            faces.add(new Vector3f[]{point(0.0F, -14.0F, 0.0F), point((float) Math.cos(a2) * 0.7F, -14.0F, (float) Math.sin(a2) * 0.8F), point((float) Math.cos(a1) * 0.7F, -14.0F, (float) Math.sin(a1) * 0.8F), point(0.0F, -14.0F, 0.0F)});
        }
        return faces.toArray(new Vector3f[0][]);
    }

    private static Vector3f[][] createTsubaQuads() {
        List<Vector3f[]> faces = new ArrayList<>();
        // The guard is a six-point lens through the centre, plus on each side a thin arm out to z
        // ±6.8 and a tip piece beyond it.
        profile(faces, new float[][] {{-3.2F, 0.0F}, {-2.5F, -1.7F}, {0.1F, -1.5F}, {0.6F, 0.0F}, {0.1F, 1.5F}, {-2.5F, 1.7F}}, 0.42F);
        for (int side : new int[] {-1, 1}) {
            profile(faces, new float[][] {{-2.1F, 0.0F}, {-1.35F, 0.0F}, {-1.2F, side * 6.8F}, {-1.9F, side * 6.8F}}, 0.25F);
            profile(faces, new float[][] {{-1.5F, side * 6.1F}, {-0.45F, side * 7.5F}, {-1.1F, side * 8.0F}, {-2.3F, side * 7.2F}}, 0.32F);
        }
        return faces.toArray(new Vector3f[0][]);
    }

    private static Vector3f[][] createPommelQuads() {
        List<Vector3f[]> faces = new ArrayList<>();
        profile(faces, new float[][] {{-13.4F, -0.8F}, {-13.4F, 0.8F}, {-15.2F, 1.0F}, {-15.2F, -1.0F}}, 0.48F);
        profile(faces, new float[][] {{-13.6F, 0.0F}, {-15.8F, -1.15F}, {-21.0F, 0.0F}, {-15.8F, 1.15F}}, 0.40F);
        for (int side : new int[] {-1, 1}) profile(faces, new float[][] {{-15.3F, side * 0.6F}, {-14.2F, side * 2.8F}, {-14.8F, side * 3.2F}, {-16.8F, side * 1.1F}}, 0.28F);
        return faces.toArray(new Vector3f[0][]);
    }

    private static void profile(List<Vector3f[]> faces, float[][] outline, float half) {
        // cy and cz are the plain average of the outline points, not the area centroid. area
        // accumulates the shoelace sum, and its sign gives the outline's winding.
        float cy = 0.0F, cz = 0.0F, area = 0.0F;
        for (int i = 0; i < outline.length; i++) {
            float[] a = outline[i], b = outline[(i + 1) % outline.length];
            cy += a[0] / outline.length;
            cz += a[1] / outline.length;
            area += a[0] * b[1] - b[0] * a[1];
        }
        for (int i = 0; i < outline.length; i++) {
            // For a negative area the edge endpoints are swapped, so every outline is walked the
            // same way and its faces wind consistently.
            float[] a = outline[area >= 0 ? i : (i + 1) % outline.length];
            float[] b = outline[area >= 0 ? (i + 1) % outline.length : i];
            // Outline coordinates map to model Y and Z. The rim lies at x = 0, and each side has
            // an inner ring shrunk to 76% toward the centre and placed at x = ±half.
            Vector3f a0 = point(0.0F, a[0], a[1]), a1 = point(0.0F, b[0], b[1]);
            for (int side : new int[] {-1, 1}) {
                Vector3f ai = point(side * half, cy + (a[0] - cy) * 0.76F, cz + (a[1] - cz) * 0.76F);
                Vector3f bi = point(side * half, cy + (b[0] - cy) * 0.76F, cz + (b[1] - cz) * 0.76F);
                // Each outline edge gives two faces per side: a bevel from the rim to the inner
                // ring and a triangle to the centre. The vertex order is reversed on the mirrored
                // side. A four-point outline therefore yields 16 faces.
                if (side > 0) {
                    faces.add(new Vector3f[]{a0, a1, bi, ai});
                    faces.add(new Vector3f[]{point(half, cy, cz), ai, bi, point(half, cy, cz)});
                } else {
                    faces.add(new Vector3f[]{a1, a0, ai, bi});
                    faces.add(new Vector3f[]{point(-half, cy, cz), bi, ai, point(-half, cy, cz)});
                }
            }
        }
    }

    private static Vector3f[][] createBladeQuads() {
        List<Vector3f[]> faces = new ArrayList<>();
        // Each section pairs a position along the length with a half-width. The last has width 0
        // and thickness 0, so its ring collapses to the tip point.
        float[][] sections = {{-2.4F, 1.615F}, {30.0F, 1.46F}, {40.0F, 1.05F}, {47.0F, 0.0F}};
        Vector3f[] previous = null;
        for (float[] section : sections) {
            float x = section[0], h = section[1], t = h == 0.0F ? 0.0F : 0.26F;
            // The hexagonal cross section has sharp edges at z ±h on x = 0 and flat sides at x ±t
            // spanning 58% of that width.
            Vector3f[] ring = {point(0, x, -h), point(t, x, -h * 0.58F), point(t, x, h * 0.58F), point(0, x, h), point(-t, x, h * 0.58F), point(-t, x, -h * 0.58F)};
            if (previous == null) {
                // Only the first ring is capped, with 4 triangles fanned from ring[0]. The 3 later
                // sections add 6 faces each, for 22 blade faces in total.
                for (int i = 1; i < ring.length - 1; i++) faces.add(new Vector3f[]{ring[0], ring[i + 1], ring[i], ring[i]});
            }
            if (previous != null) {
                for (int i = 0; i < ring.length; i++) {
                    int n = (i + 1) % ring.length;
                    faces.add(new Vector3f[]{previous[i], previous[n], ring[n], ring[i]});
                }
            }
            previous = ring;
        }
        return faces.toArray(new Vector3f[0][]);
    }

    private static Vector3f point(float x, float y, float z) {
        // Profiles are authored in sixteenths, so 16 becomes 1.0 in model space.
        return new Vector3f(x / 16.0F, y / 16.0F, z / 16.0F);
    }
}
