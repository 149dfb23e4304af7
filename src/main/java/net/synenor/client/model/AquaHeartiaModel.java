/*
 * Builds the wand's geometry once, at class load, as static arrays of four-vertex quads in block
 * units, and draws them by hand through a VertexConsumer instead of through model cubes. The
 * builders turn pixel coordinates into tubes, boxes, bands and spheres, and enlargeHead then
 * rescales the upper part in place. The ModelPart tree made by getTexturedModelData and looked up
 * in the constructor only carries poses, and renderWand reads only mana_core's pose.
 * setupProceduralAnimations should run before renderWand each frame, because it stores the time
 * and charge that renderWand reads and it sets the core's yaw. quad works out each quad's normal,
 * texture quadrant and color channels as it draws.
 */
package net.synenor.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Procedural model of the Aqua Heartia wand. The geometry is built in code as
 * quads in three groups, each drawn with its own fixed color: the dark
 * chassis, the silver trim and the glowing cyan vent slots.
 *
 * <p>On top of that sits the mana core, made of three nested spheres (a solid
 * shell, an emissive inner core and an emissive aura whose alpha grows with
 * charge) that spins and bobs slightly.
 *
 * <p>All static geometry above y = 0.875 is enlarged by {@code enlargeHead}.
 */
public class AquaHeartiaModel {
    private final ModelPart root;
    private final ModelPart chassis;
    private final ModelPart silver;
    private final ModelPart vents;
    /**
     * Holds the only moving pose: renderWand applies its offset and yaw to the three spheres.
     */
    private final ModelPart manaCore;

    /**
     * Written by setupProceduralAnimations and read by renderWand; both stay 0 until the first
     * setup call.
     */
    private float animationTime;
    private float charge;

    /**
     * Built once at class load and shared by every instance; the Vector3f objects are mutable, and
     * enlargeHead has already changed them in place before these arrays are stored.
     */
    private static final Vector3f[][] CHASSIS_QUADS = createChassisQuads();
    private static final Vector3f[][] SILVER_QUADS = createSilverQuads();
    private static final Vector3f[][] VENT_QUADS = createVentQuads();
    /**
     * Radii are in pixels and are divided by 16 inside createSphereQuads, so this shell has a
     * radius of about 0.22 blocks with 14 x 20 = 280 quads; the 8 x 12 core sits inside it and the
     * aura outside it. The sphere arrays never pass through enlargeHead.
     */
    private static final Vector3f[][] SPHERE_QUADS = createSphereQuads(3.525F, 14, 20);
    private static final Vector3f[][] CORE_SPHERE_QUADS = createSphereQuads(2.325F, 8, 12);
    private static final Vector3f[][] AURA_SPHERE_QUADS = createSphereQuads(4.05F, 8, 12);

    /**
     * The names must match the children added in getTexturedModelData.
     */
    public AquaHeartiaModel(ModelPart root) {
        this.root = root;
        this.chassis = root.getChild("chassis");
        this.silver = root.getChild("silver");
        this.vents = root.getChild("vents");
        this.manaCore = root.getChild("mana_core");
    }

    /**
     * All four parts have empty cube lists, so the baked ModelParts draw nothing themselves and
     * only hold poses. mana_core is offset 23 pixels up, which translateAndRotate applies as 23/16
     * = 1.4375 blocks. The 64 x 64 texture size does not affect the hand-built quads, whose UVs
     * are fixed fractions set in quad.
     */
    public static LayerDefinition getTexturedModelData() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        partdefinition.addOrReplaceChild("chassis", CubeListBuilder.create(), PartPose.ZERO);
        partdefinition.addOrReplaceChild("silver", CubeListBuilder.create(), PartPose.ZERO);
        partdefinition.addOrReplaceChild("vents", CubeListBuilder.create(), PartPose.ZERO);
        partdefinition.addOrReplaceChild("mana_core", CubeListBuilder.create(),
                PartPose.offset(0.0F, 23.0F, 0.0F));

        return LayerDefinition.create(meshdefinition, 64, 64);
    }

    /**
     * Procedural motion, safe to run every frame. Stores the time and charge
     * for renderWand and spins the mana core about its vertical axis; the
     * skill id is not used.
     */
    public void setupProceduralAnimations(float ageInTicks, float sphereChargeRatio, int skillId) {
        // Stored for the bob and aura alpha in renderWand
        this.animationTime = ageInTicks;
        this.charge = sphereChargeRatio;

        // Only the yaw of the mana core changes; tilt and position stay fixed
        this.manaCore.xRot = 0.0F;
        this.manaCore.zRot = 0.0F;
        // Yaw grows by 0.025 radians per tick, so a full turn takes 2π/0.025 ≈ 251 ticks; the
        // angle is not wrapped and keeps growing with ageInTicks.
        this.manaCore.yRot = ageInTicks * 0.025F;

        // Position is reset on every call to the same 23-pixel offset as the layer definition, so
        // any other change to the part's position lasts only until the next call.
        this.manaCore.x = 0.0F;
        this.manaCore.y = 23.0F;
        this.manaCore.z = 0.0F;
    }

    /**
     * Draws only the three static groups into one buffer. The vents use a fixed packed light value
     * instead of packedLight, so world lighting does not change them. The mana core is not drawn
     * here.
     */
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        renderQuads(poseStack, buffer, CHASSIS_QUADS, packedLight, packedOverlay, 0xFF262328);
        renderQuads(poseStack, buffer, SILVER_QUADS, packedLight, packedOverlay, 0xFFDCEDF8);
        renderQuads(poseStack, buffer, VENT_QUADS, 0xF000F0, packedOverlay, 0xFF00E5FF);
    }

    public void renderWand(PoseStack poseStack, Supplier<VertexConsumer> solidBufferProvider,
            Supplier<VertexConsumer> emissiveBufferProvider, int packedLight, int packedOverlay, int coreTint) {
        // Each group fetches its consumer from the supplier just before drawing rather than
        // keeping one across groups. Chassis and silver use the caller's light, while the vents go
        // to the emissive buffer with the fixed light value, as the core and aura do below.
        renderQuads(poseStack, solidBufferProvider.get(), CHASSIS_QUADS, packedLight, packedOverlay, 0xFF262328);
        renderQuads(poseStack, solidBufferProvider.get(), SILVER_QUADS, packedLight, packedOverlay, 0xFFDCEDF8);
        renderQuads(poseStack, emissiveBufferProvider.get(), VENT_QUADS, 0xF000F0, packedOverlay, 0xFF00E5FF);

        // Only the mana core spheres follow the mana core rotation
        poseStack.pushPose();
        manaCore.translateAndRotate(poseStack);

        // The bob comes after the core transform, so it moves along the core's local y; because
        // the core only yaws, that axis is still straight up. The amplitude is ±0.005 blocks and
        // the period is 2π/0.035 ≈ 180 ticks.
        float hover = (float) Math.sin(animationTime * 0.035F) * 0.005F;
        poseStack.translate(0.0F, hover, 0.0F);

        // The shell is drawn first and takes the world light, ahead of the emissive core and aura
        // inside the same pose.
        renderQuads(poseStack, solidBufferProvider.get(), SPHERE_QUADS, packedLight, packedOverlay, 0xEE1465E5);

        renderQuads(poseStack, emissiveBufferProvider.get(), CORE_SPHERE_QUADS, 0xF000F0, packedOverlay, 0xFFE0FFFF);

        // The aura's alpha grows with charge.
        int aura = Math.min(255, 30 + (int) (charge * 55.0F));
        // The aura's RGB 0x00D2FF is one of the three that quad matches as glow, so the aura
        // samples the same texture quadrant as the vents and core.
        renderQuads(poseStack, emissiveBufferProvider.get(), AURA_SPHERE_QUADS, 0xF000F0, packedOverlay,
                (aura << 24) | 0x00D2FF);
        poseStack.popPose(); // Pop the mana core transform
    }

    /**
     * Each quad must hold at least four vertices, and only indices 0 to 3 are read. Vertices are
     * emitted in array order, so winding comes from the builders.
     */
    private static void renderQuads(PoseStack poseStack, VertexConsumer vertexConsumer, Vector3f[][] quads, int packedLight, int packedOverlay, int color) {
        for (Vector3f[] quad : quads) {
            quad(poseStack, vertexConsumer, quad[0], quad[1], quad[2], quad[3], packedLight, packedOverlay, color);
        }
    }

    /**
     * Computes one flat normal per quad and uses it for all four vertices, so normals are never
     * smoothed across neighbouring quads.
     */
    private static void quad(PoseStack poseStack, VertexConsumer vertexConsumer, Vector3f v1, Vector3f v2, Vector3f v3, Vector3f v4, int packedLight, int packedOverlay, int color) {
        PoseStack.Pose last = poseStack.last();
        Matrix4f pose = last.pose();
        
        // The normal is (v2 − v1) × (v3 − v1), so it depends only on the first three vertices, and
        // its direction follows their winding.
        float dx1 = v2.x() - v1.x();
        float dy1 = v2.y() - v1.y();
        float dz1 = v2.z() - v1.z();
        float dx2 = v3.x() - v1.x();
        float dy2 = v3.y() - v1.y();
        float dz2 = v3.z() - v1.z();
        float nx = dy1 * dz2 - dz1 * dy2;
        float ny = dz1 * dx2 - dx1 * dz2;
        float nz = dx1 * dy2 - dy1 * dx2;
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // When the first three vertices are collinear or nearly coincide, as in the bottom sphere
        // row where v2 and v3 almost meet at the pole, the length falls below the threshold. Then
        // ny is set to 1 and the near-zero nx and nz are kept, so nothing is divided by almost
        // zero.
        if (nl > 1.0E-5F) {
            nx /= nl; ny /= nl; nz /= nl;
        } else {
            ny = 1.0F;
        }

        // Pick the texture atlas quadrant from the color: glowing colors, bright (metal) colors, or the rest
        boolean isHeartGlow = (color & 0x00FFFFFF) == 0x0000E5FF || (color & 0x00FFFFFF) == 0x00E0FFFF || (color & 0x00FFFFFF) == 0x0000D2FF;
        // Looks only at the red channel: silver 0xFFDCEDF8 has red 0xDC = 220 and passes, while
        // chassis 0xFF262328 (red 0x26 = 38) and shell 0xEE1465E5 (red 0x14 = 20) fail.
        boolean isSilverDark = ((color >> 16) & 0xFF) > 120;

        // Resulting quadrants: glow starts at u 0.52 and v 0.52, red above 120 at u 0.52 and v
        // 0.02, and everything else at u 0.02 and v 0.02. Each spans 0.46, which leaves a 0.02
        // margin inside its half of the texture.
        float uMin = 0.02F;
        if (isHeartGlow) {
            uMin = 0.52F;
        } else if (isSilverDark) {
            uMin = 0.52F;
        }
        float uMax = uMin + 0.46F;

        float vMin = 0.02F;
        if (isHeartGlow) {
            vMin = 0.52F;
        }
        float vMax = vMin + 0.46F;

        // Every quad maps the whole quadrant whatever its size: v1 to the minimum corner, v2 along
        // the v edge, v3 to the maximum corner and v4 back along the u edge.
        float u1 = uMin, v1_uv = vMin;
        float u2 = uMin, v2_uv = vMax;
        float u3 = uMax, v3_uv = vMax;
        float u4 = uMax, v4_uv = vMin;

        // The unsigned shift keeps alpha between 0 and 255 even when the top bit is set, as it is
        // for every 0xFF color; the other channels are masked after a signed shift.
        int a = color >>> 24;
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = (color) & 255;

        // setNormal receives the pose entry, so the normal is transformed with the stack's normal
        // matrix while positions use the pose matrix.
        vertexConsumer.addVertex(pose, v1.x(), v1.y(), v1.z()).setColor(r, g, b, a).setUv(u1, v1_uv).setOverlay(packedOverlay).setLight(packedLight).setNormal(last, nx, ny, nz);
        vertexConsumer.addVertex(pose, v2.x(), v2.y(), v2.z()).setColor(r, g, b, a).setUv(u2, v2_uv).setOverlay(packedOverlay).setLight(packedLight).setNormal(last, nx, ny, nz);
        vertexConsumer.addVertex(pose, v3.x(), v3.y(), v3.z()).setColor(r, g, b, a).setUv(u3, v3_uv).setOverlay(packedOverlay).setLight(packedLight).setNormal(last, nx, ny, nz);
        vertexConsumer.addVertex(pose, v4.x(), v4.y(), v4.z()).setColor(r, g, b, a).setUv(u4, v4_uv).setOverlay(packedOverlay).setLight(packedLight).setNormal(last, nx, ny, nz);
    }

// Scales every distinct vertex above y = 0.875 (14 pixels) by 1.5x outward
// and upward from that height, each shared vertex only once.
    private static void enlargeHead(List<Vector3f[]> quads) {
        // Duplicates are found by identity, not equals. One object shared by several quads, such
        // as a box corner or tube ring point, is scaled once instead of compounding 1.5 x 1.5.
        // Worked: a head-plate point at y 1.78125 becomes 0.875 + 0.90625 × 1.5 = 2.234375, and
        // its x of −0.1625 becomes −0.24375, scaled about the vertical axis through the origin.
        Set<Vector3f> processed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Vector3f[] quad : quads) {
            for (Vector3f v : quad) {
                if (processed.add(v)) {
                    // The test is strict, so the shaft's top ring, whose vertices sit at exactly
                    // 14/16 = 0.875, stays unscaled while everything above it grows.
                    if (v.y > 0.875F) {
                        v.x *= 1.50F;
                        v.z *= 1.50F;
                        v.y = 0.875F + (v.y - 0.875F) * 1.50F;
                    }
                }
            }
        }
    }

    /** 
     * Miter-joined tube. Sweeps an octagonal cross-section along the spine 
     * with mitered ring normals at interior joints so consecutive quads 
     * share planes and read as smooth rather than segmented.
     */
    private static void addMiteredTube(List<Vector3f[]> list, float[][] pts, float[] radii) {
        // Points and radii are in pixels, and radii needs at least as many entries as pts. Fewer
        // than two points add no quads.
        int n = pts.length;
        if (n < 2) return;
        Vector3f[] P = new Vector3f[n];
        for (int i = 0; i < n; i++) {
            P[i] = new Vector3f(pts[i][0] / 16F, pts[i][1] / 16F, pts[i][2] / 16F);
        }
        Vector3f[] T = new Vector3f[n];
        // Each end tangent follows its single segment. An interior tangent is the normalized sum
        // of the incoming and outgoing unit directions, so it bisects the bend and the ring there
        // splits the angle between segments.
        for (int i = 0; i < n; i++) {
            if (i == 0) {
                T[i] = new Vector3f(P[1]).sub(P[0]).normalize();
            } else if (i == n - 1) {
                T[i] = new Vector3f(P[n - 1]).sub(P[n - 2]).normalize();
            } else {
                Vector3f T1 = new Vector3f(P[i]).sub(P[i - 1]).normalize();
                Vector3f T2 = new Vector3f(P[i + 1]).sub(P[i]).normalize();
                T[i] = new Vector3f(T1).add(T2).normalize();
            }
        }
        List<Vector3f[]> rings = new ArrayList<>();
        int segs = 8;
        Vector3f prevS1 = null;
        for (int i = 0; i < n; i++) {
            Vector3f t = T[i];
            // For the first ring, the reference switches to the x axis when the tangent is within
            // about 26 degrees of vertical (|t.y| ≥ 0.9), because a cross product with a nearly
            // parallel up vector would vanish. Later rings carry the previous s1 forward with its
            // tangent component removed, so the frame stays continuous. For the shaft, t = (0, −1,
            // 0) gives s1 = (0, 0, 1) and s2 = (−1, 0, 0), so its rings lie flat.
            Vector3f up = Math.abs(t.y()) < 0.9F ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
            Vector3f s1 = prevS1 == null ? new Vector3f(t).cross(up).normalize()
                    : new Vector3f(prevS1).sub(new Vector3f(t).mul(t.dot(prevS1))).normalize();
            prevS1 = s1;
            Vector3f s2 = new Vector3f(t).cross(s1).normalize();
            float r = radii[i] / 16F;
            Vector3f[] ring = new Vector3f[segs];
            for (int j = 0; j < segs; j++) {
                // Each step is π/(segs/2) = 45°, and the half-step offset puts vertices at 22.5°,
                // 67.5° and so on, so the octagon has flat faces rather than corners along s1 and
                // s2.
                double a = (j + 0.5) * Math.PI / (segs / 2.0);
                float c = (float) Math.cos(a);
                float s = (float) Math.sin(a);
                Vector3f offset = new Vector3f(s1).mul(c * r).add(new Vector3f(s2).mul(s * r));
                ring[j] = new Vector3f(P[i]).add(offset);
            }
            rings.add(ring);
        }
        // Consecutive segments share ring vertex objects, since ring i+1 ends segment i and starts
        // segment i+1; enlargeHead relies on identity to scale them only once. Each segment adds 8
        // quads, so the four-point shaft gives 24.
        for (int i = 0; i < n - 1; i++) {
            Vector3f[] r1 = rings.get(i);
            Vector3f[] r2 = rings.get(i + 1);
            for (int j = 0; j < segs; j++) {
                int nxt = (j + 1) % segs;
                list.add(new Vector3f[]{
                    r1[j], r2[j], r2[nxt], r1[nxt]
                });
            }
        }
    }

    /**
     * Takes bounds in pixels and divides them by 16. The eight corner objects are shared by the
     * six faces, and each face uses four of them.
     */
    private static void addBeveledBox(List<Vector3f[]> list, float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        float x1 = minX / 16F;
        float x2 = maxX / 16F;
        float y1 = minY / 16F;
        float y2 = maxY / 16F;
        float z1 = minZ / 16F;
        float z2 = maxZ / 16F;

        Vector3f v0 = new Vector3f(x1, y1, z1);
        Vector3f v1 = new Vector3f(x2, y1, z1);
        Vector3f v2 = new Vector3f(x2, y2, z1);
        Vector3f v3 = new Vector3f(x1, y2, z1);
        Vector3f v4 = new Vector3f(x1, y1, z2);
        Vector3f v5 = new Vector3f(x2, y1, z2);
        Vector3f v6 = new Vector3f(x2, y2, z2);
        Vector3f v7 = new Vector3f(x1, y2, z2);

        list.add(new Vector3f[]{v0, v1, v2, v3}); // north
        list.add(new Vector3f[]{v5, v4, v7, v6}); // south
        list.add(new Vector3f[]{v4, v0, v3, v7}); // west
        list.add(new Vector3f[]{v1, v5, v6, v2}); // east
        list.add(new Vector3f[]{v3, v2, v6, v7}); // up
        list.add(new Vector3f[]{v4, v5, v1, v0}); // down
    }

    /**
     * Latitude runs from the top pole (t = 0, y = r) to the bottom (t = π, y = −r), and each ring
     * has radius r·sin t. Vertices are created fresh for every quad rather than shared. In the top
     * row v1 and v4 coincide at the pole, since sin 0 = 0.
     */
    private static Vector3f[][] createSphereQuads(float radius, int latDivs, int lonDivs) {
        List<Vector3f[]> list = new ArrayList<>();
        float r = radius / 16.0F;
        for (int lat = 0; lat < latDivs; ++lat) {
            double t1 = lat * Math.PI / latDivs;
            double t2 = (lat + 1) * Math.PI / latDivs;
            float y1 = r * (float) Math.cos(t1);
            float y2 = r * (float) Math.cos(t2);
            float rt1 = r * (float) Math.sin(t1);
            float rt2 = r * (float) Math.sin(t2);
            for (int lon = 0; lon < lonDivs; ++lon) {
                double p1 = lon * 2.0 * Math.PI / lonDivs;
                double p2 = (lon + 1) * 2.0 * Math.PI / lonDivs;
                Vector3f v1 = new Vector3f(rt1 * (float) Math.cos(p1), y1, rt1 * (float) Math.sin(p1));
                Vector3f v2 = new Vector3f(rt2 * (float) Math.cos(p1), y2, rt2 * (float) Math.sin(p1));
                Vector3f v3 = new Vector3f(rt2 * (float) Math.cos(p2), y2, rt2 * (float) Math.sin(p2));
                Vector3f v4 = new Vector3f(rt1 * (float) Math.cos(p2), y1, rt1 * (float) Math.sin(p2));
                list.add(new Vector3f[]{v1, v2, v3, v4});
            }
        }
        return list.toArray(new Vector3f[0][]);
    }

    /**
     * Mixes two unit systems: the head plate and collar are written directly in blocks, while
     * tubes and boxes take pixels and divide by 16 themselves.
     */
    private static Vector3f[][] createChassisQuads() {
        List<Vector3f[]> list = new ArrayList<>();

        // 1) Flat five-sided head plate: front face (sf), back face (sb) and side walls
        float shellHalfDepth = 0.078125F;
        Vector3f sf0 = new Vector3f(-0.1625F, 1.78125F, shellHalfDepth);
        Vector3f sf1 = new Vector3f(0.1F, 1.5375F, shellHalfDepth);
        Vector3f sf2 = new Vector3f(0.1F, 1.39375F, shellHalfDepth);
        Vector3f sf3 = new Vector3f(-0.03125F, 1.40625F, shellHalfDepth);
        Vector3f sf4 = new Vector3f(-0.15F, 1.45F, shellHalfDepth);
        Vector3f sb0 = new Vector3f(-0.1625F, 1.78125F, -shellHalfDepth);
        Vector3f sb1 = new Vector3f(0.1F, 1.5375F, -shellHalfDepth);
        Vector3f sb2 = new Vector3f(0.1F, 1.39375F, -shellHalfDepth);
        Vector3f sb3 = new Vector3f(-0.03125F, 1.40625F, -shellHalfDepth);
        Vector3f sb4 = new Vector3f(-0.15F, 1.45F, -shellHalfDepth);

        // The five-sided face is split into one quad plus a second quad that repeats sf1 as its
        // last vertex and so draws as a triangle. The back face lists the same outline in reverse
        // order.
        list.add(new Vector3f[] { sf0, sf4, sf3, sf1 });
        list.add(new Vector3f[] { sf1, sf3, sf2, sf1 });
        list.add(new Vector3f[] { sb0, sb1, sb3, sb4 });
        list.add(new Vector3f[] { sb1, sb2, sb3, sb1 });
        Vector3f[] sfPts = {sf0, sf1, sf2, sf3, sf4};
        Vector3f[] sbPts = {sb0, sb1, sb2, sb3, sb4};
        // The modulo wraps the last wall from point 4 back to point 0, so five wall quads close
        // the rim.
        for (int i = 0; i < sfPts.length; ++i) {
            int j = (i + 1) % sfPts.length;
            list.add(new Vector3f[] { sfPts[i], sbPts[i], sbPts[j], sfPts[j] });
        }

        // 2) Curved arm on the right side of the head
        float[][] rightPts = {{2.2F, 24.5F, 0.0F}, {3.4F, 21.8F, 0.0F}, {4.0F, 19.5F, 0.0F}, {3.0F, 18.0F, 0.0F},
                {1.4F, 15.0F, 0.0F}};
        // One radius per point, in pixels, matching rightPts in length.
        float[] rightRadii = {0.45F, 0.45F, 0.48F, 0.45F, 0.5F};
        addMiteredTube(list, rightPts, rightRadii);

        // 3) Block where the arm meets the shaft, and the bent socket above it
        addBeveledBox(list, -0.6F, 1.4F, 13.8F, 15.2F, -0.9F, 0.9F);
        float[][] socketPts = {{0.2F, 14.8F, 0.0F}, {-0.8F, 16.2F, 0.0F}, {0.0F, 17.6F, 0.0F}};
        float[] socketRadii = {0.6F, 0.58F, 0.55F};
        addMiteredTube(list, socketPts, socketRadii);

        // 4) Flared collar: a conical ring widening upward
        float ringInnerRadius = 0.08125F;
        float ringOuterRadius = 0.115625F;
        float ringBottomY = 1.075F;
        float ringTopY = 1.14375F;
        int segments = 8;
        for (int i = 0; i < segments; i++) {
            double a1 = i * Math.PI / (segments / 2.0);
            double a2 = (i + 1) * Math.PI / (segments / 2.0);
            list.add(new Vector3f[] {
                new Vector3f(ringInnerRadius * (float) Math.cos(a1), ringBottomY, ringInnerRadius * (float) Math.sin(a1)),
                new Vector3f(ringOuterRadius * (float) Math.cos(a1), ringTopY, ringOuterRadius * (float) Math.sin(a1)),
                new Vector3f(ringOuterRadius * (float) Math.cos(a2), ringTopY, ringOuterRadius * (float) Math.sin(a2)),
                new Vector3f(ringInnerRadius * (float) Math.cos(a2), ringBottomY, ringInnerRadius * (float) Math.sin(a2))
            });
        }

        // 5) Main shaft, tapering down and widening again at the pommel
        float[][] shaftPts = {{0.0F, 14.0F, 0.0F}, {0.0F, -6.0F, 0.0F}, {0.0F, -36.0F, 0.0F}, {0.0F, -38.0F, 0.0F}};
        // The last segment is only 2 pixels long but widens from 0.72 to 1.15, which forms the
        // pommel. The interior points lie on one vertical line, so their bisected tangents stay
        // vertical.
        float[] shaftRadii = {0.78F, 0.76F, 0.72F, 1.15F};
        addMiteredTube(list, shaftPts, shaftRadii);

        // Runs only after every chassis part has been added, so all head geometry is scaled
        // together and each shared tube vertex is touched once.
        enlargeHead(list);
        return list.toArray(new Vector3f[0][]);
    }

    private static Vector3f[][] createSilverQuads() {
        List<Vector3f[]> list = new ArrayList<>();

        // Small silver block beside the head (pixel units)
        addBeveledBox(list, 1.58F, 2.22F, 23.8F, 25.2F, -0.68F, 0.68F);

        // Crescent band: a flat strip swept along a tilted elliptical arc
        // from -130 to 190 degrees around the head (pixel units until getBandCorners).
        {
            float knifeRadius = 4.25F;   // arc radius along x
            float knifeWidth = 0.52F;    // strip width
            float knifeHeight = 0.26F;   // strip thickness
            float knifeYOffset = 20.0F;  // arc center height
            
            int numPts = 36;
            Vector3f[] centerArc = new Vector3f[numPts];
            for (int i = 0; i < numPts; i++) {
                // t runs from 0 to 1 over 36 points, so theta sweeps 320 degrees in 35 steps of
                // about 9.14 degrees and leaves a 40-degree gap. x and z trace an ellipse with
                // semi-axes 4.25 and 3.65 pixels.
                double t = (double) i / (numPts - 1);
                double theta = Math.toRadians(-130.0 + t * 320.0);
                float px = knifeRadius * (float) Math.cos(theta);
                float pz = 3.65F * (float) Math.sin(theta);
                float py = knifeYOffset + 0.35F * px - 0.25F * pz; // tilted arc plane
                centerArc[i] = new Vector3f(px, py, pz);
            }
            
            // Each segment builds one frame and uses it at both ends, so the strip is a chain of
            // straight box sections with four sides and no end caps, 35 × 4 = 140 quads, and no
            // corner vertices are shared between segments.
            for (int i = 0; i < numPts - 1; i++) {
                Vector3f p1 = centerArc[i];
                Vector3f p2 = centerArc[i + 1];
                
                float dx = p2.x() - p1.x();
                float dy = p2.y() - p1.y();
                float dz = p2.z() - p1.z();
                float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                float tx = dx / len, ty = dy / len, tz = dz / len;
                
                float midX = (p1.x() + p2.x()) * 0.5F;
                float midY = (p1.y() + p2.y()) * 0.5F - knifeYOffset; // relative to the arc center
                float midZ = (p1.z() + p2.z()) * 0.5F;
                
                // Outward direction: the midpoint with its tangent component removed
                float dot = midX * tx + midY * ty + midZ * tz;
                float nx = midX - dot * tx;
                float ny = midY - dot * ty;
                float nz = midZ - dot * tz;
                float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                nx /= nl; ny /= nl; nz /= nl;
                
                // b = t × n completes the frame. n becomes the width axis and b the thickness
                // axis, so the 0.52-pixel width points outward from the arc and the 0.26-pixel
                // thickness lies across it.
                float bx = ty * nz - tz * ny;
                float by = tz * nx - tx * nz;
                float bz = tx * ny - ty * nx;
                
                Vector3f[] corners1 = getBandCorners(p1, nx, ny, nz, bx, by, bz, knifeWidth, knifeHeight);
                Vector3f[] corners2 = getBandCorners(p2, nx, ny, nz, bx, by, bz, knifeWidth, knifeHeight);
                
                // Joins matching corners of the two sections around all four edges, wrapping
                // corner 3 back to 0.
                for (int j = 0; j < 4; j++) {
                    int next = (j + 1) % 4;
                    list.add(new Vector3f[] { corners1[j], corners2[j], corners2[next], corners1[next] });
                }
            }
        }

        // Short ring around the shaft near the pommel.
        addMiteredTube(list, new float[][]{{0.0F, -35.2F, 0.0F}, {0.0F, -36.0F, 0.0F}}, new float[]{0.95F, 0.95F});

        // Every band point lies above 18 pixels, since py ≥ 20 − √(1.4875² + 0.9125²) ≈ 18.25, so
        // the whole crescent and the side block are enlarged, while the pommel ring far below is
        // not.
        enlargeHead(list);
        return list.toArray(new Vector3f[0][]);
    }

    // Four corners of a width x height cross-section centered on p (in pixels),
    // spanned by the n (width) and l (height) axes; result is in block units.
    private static Vector3f[] getBandCorners(Vector3f p, float nx, float ny, float nz, float lx, float ly, float lz, float width, float height) {
        // Half extents are converted to blocks here, so a 0.52 × 0.26 pixel section becomes
        // ±0.01625 by ±0.008125 blocks around p/16. Corners follow the cycle (−n,−l), (+n,−l),
        // (+n,+l), (−n,+l), which the caller's j-to-j+1 joining relies on.
        float nvX1 = (width * 0.5F) / 16.0F;
        float nvY1 = (height * 0.5F) / 16.0F;
        float px = p.x() / 16.0F;
        float py = p.y() / 16.0F;
        float pz = p.z() / 16.0F;
        return new Vector3f[] {
            new Vector3f(px - nx * nvX1 - lx * nvY1, py - ny * nvX1 - ly * nvY1, pz - nz * nvX1 - lz * nvY1),
            new Vector3f(px + nx * nvX1 - lx * nvY1, py + ny * nvX1 - ly * nvY1, pz + nz * nvX1 - lz * nvY1),
            new Vector3f(px + nx * nvX1 + lx * nvY1, py + ny * nvX1 + ly * nvY1, pz + nz * nvX1 + lz * nvY1),
            new Vector3f(px - nx * nvX1 + lx * nvY1, py - ny * nvX1 + ly * nvY1, pz - nz * nvX1 + lz * nvY1)
        };
    }

    // Six glowing cyan vent slots: three rows, each on the front and back face.
    private static Vector3f[][] createVentQuads() {
        List<Vector3f[]> list = new ArrayList<>();
        // Each row is {centre y, left x, right x} in pixels. Rows step 1.3 pixels down while their
        // left edge moves 0.4 pixels right.
        float[][] rows = {{26.6F, -1.8F, 0.4F}, {25.3F, -1.4F, 0.9F}, {24.0F, -1.0F, 1.3F}};

        float fh = 0.35F / 16.0F;
        // The slots sit at ±1.27 pixels, just outside the head plate's ±1.25 (shellHalfDepth
        // 0.078125), so they lie in front of its faces. After enlargeHead they are at 0.1190625
        // against the plate's 0.1171875, so the gap remains.
        float fz = 1.27F / 16.0F;
        float bz = -1.27F / 16.0F;
        for (float[] row : rows) {
            float midY = row[0] / 16.0F;
            float xa = row[1] / 16.0F;
            float xb = row[2] / 16.0F;
            list.add(new Vector3f[]{new Vector3f(xa, midY - fh * 0.5F, fz), new Vector3f(xb, midY - fh * 0.5F, fz),
                    new Vector3f(xb, midY + fh * 0.5F, fz), new Vector3f(xa, midY + fh * 0.5F, fz)});
            // The back slot lists xb before xa, reversing the front's order, so the normal quad
            // computes from it points the other way.
            list.add(new Vector3f[]{new Vector3f(xb, midY - fh * 0.5F, bz), new Vector3f(xa, midY - fh * 0.5F, bz),
                    new Vector3f(xa, midY + fh * 0.5F, bz), new Vector3f(xb, midY + fh * 0.5F, bz)});
        }
        // No vertices are shared here, and every row lies above y 0.875, so each vertex is scaled
        // exactly once.
        enlargeHead(list);
        return list.toArray(new Vector3f[0][]);
    }
}
