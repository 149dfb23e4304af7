/*
 * Builds a wand model from hand-made quads instead of textured cubes. Static initialisers generate
 * every piece once, in block units, grouped by the colour it is drawn with. The part tree from
 * getTexturedModelData holds no cubes: its mana_core, pendant and needle parts only carry poses,
 * which setupProceduralAnimations rewrites from age and charge. renderWand then walks the colour
 * groups, applying each animated part's pose before its quads, and sends opaque passes to one
 * consumer and translucent glow to another. Every quad passes through quad(), which picks a
 * texture region and, for non-amethyst colours, bakes lighting into the vertex colour.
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
 * The Silent Witch wand: a procedurally built gold staff with an amethyst orb core
 * and two swinging bell pendants.
 */
public class SilentWitchModel {
    /**
     * Root of the baked part tree. The children below are looked up once in the constructor and
     * serve only as pose holders, since every part was defined with an empty cube list.
     */
    private final ModelPart root;
    private final ModelPart manaCore;
    private final ModelPart leftPendant;
    private final ModelPart rightPendant;
    private final ModelPart leftNeedle;
    private final ModelPart rightNeedle;

    /**
     * Last age passed to setupProceduralAnimations. renderWand reads it for the orb bob, so it
     * reflects whichever frame was set up last.
     */
    private float animationTime;
    /**
     * Charge ratio, clamped to 0..1 in setupProceduralAnimations. renderWand scales orb size and
     * glow alpha by it, so setup must run first to keep the two in step.
     */
    private float charge;

    /**
     * Age seen by the previous setupProceduralAnimations call, and the orb and needle spin angles
     * advanced from it, so a change in charge alters the spin rate without jumping the angle.
     */
    private float lastSpinAge = Float.NaN;
    private float coreSpin;
    private float needleSpin;

    /**
     * Y centre, in sixteenths of a block, of the inner ring, ring cuffs, top clamps, crown spikes
     * and crystal inlay spheres. All of these are placed by angle and radius around (0, CY).
     */
    private static final float CY = 23.2f;
    /**
     * Y of the orb centre, slightly above CY. The mana_core pivot, the socket ring and the cradle
     * curve all use it, so the orb drawn under the part's pose lines up with the static gold
     * around it.
     */
    private static final float ORB_Y = 24.15f;
    /**
     * Equals the X of each crossbar scroll centre (side × 4.85), so each pendant hangs beneath its
     * scroll.
     */
    private static final float PENDANT_X = 4.85f;
    /** Pendant parent anchor, just below the inner Y crossbar. */
    private static final float PENDANT_Y = 17.05f;

    /**
     * Packed ARGB colours. quad() picks its shading path by comparing the low 24 bits with the
     * amethyst constants, so editing one of these values can move a group between metal shading
     * and the glow path.
     */
    private static final int GOLD_BRIGHT = 0xFFEAD07A;
    private static final int GOLD_MAIN = 0xFFD4A84F;
    private static final int GOLD_SHADOW = 0xFF9E742B;
    private static final int GRIP_COLOR = 0xFFC89B3C;
    private static final int AMETHYST_SOLID = 0xFFAC66F5;
    private static final int AMETHYST_DEEP = 0xFF8A42D6;
    private static final int AMETHYST_GLOW = 0xFFD8A8FF;
    /**
     * RGB only, with no alpha byte. renderWand ORs a charge-dependent alpha into the top byte
     * before use.
     */
    private static final int AMETHYST_AURA_RGB = 0xD08BFF;

    /**
     * Geometry tables built once at class load, each an array of four-vertex quads in block units.
     * Every render call reuses the same Vector3f instances, so nothing may modify them.
     */
    private static final Vector3f[][] GOLD_MAIN_QUADS = createGoldMainQuads();
    private static final Vector3f[][] GOLD_BRIGHT_QUADS = createGoldBrightQuads();
    private static final Vector3f[][] GOLD_SHADOW_QUADS = createGoldShadowQuads();
    private static final Vector3f[][] GRIP_QUADS = createGripQuads();
    private static final Vector3f[][] CRYSTAL_INLAY_QUADS = createCrystalInlayQuads();
    private static final Vector3f[][] CRYSTAL_HIGHLIGHT_QUADS = createCrystalHighlightQuads();

    /**
     * Pendant geometry is built around a local origin at the pendant pivot, so it only lands in
     * place when drawn under the pendant or needle pose.
     */
    private static final Vector3f[][] PENDANT_BELL_GOLD_QUADS = createPendantBellGoldQuads();
    private static final Vector3f[][] PENDANT_BELL_SHADOW_QUADS = createPendantBellShadowQuads();
    private static final Vector3f[][] PENDANT_GEMS_QUADS = createPendantGemsQuads();
    private static final Vector3f[][] PENDANT_NEEDLE_GOLD_QUADS = createPendantNeedleGoldQuads();
    private static final Vector3f[][] PENDANT_NEEDLE_GEM_QUADS = createPendantNeedleGemQuads();

    /**
     * Orb shells centred at the origin, meant to be drawn under the mana_core pose. Radii 1.32,
     * 1.35 and 1.46 nest the solid core inside the sheen and the aura.
     */
    private static final Vector3f[][] ORB_SOLID_QUADS = createSphereQuads(1.32f, 16, 24);
    private static final Vector3f[][] ORB_SHEEN_QUADS = createSphereQuads(1.35f, 12, 18);
    private static final Vector3f[][] ORB_AURA_OUTER_QUADS = createSphereQuads(1.46f, 12, 18);

    /**
     * Expects a part tree baked from getTexturedModelData, because it looks up each child by the
     * names declared there, including the needles nested under their pendants.
     */
    public SilentWitchModel(ModelPart root) {
        this.root = root;
        this.manaCore = root.getChild("mana_core");
        this.leftPendant = root.getChild("left_pendant");
        this.rightPendant = root.getChild("right_pendant");
        this.leftNeedle = leftPendant.getChild("left_needle");
        this.rightNeedle = rightPendant.getChild("right_needle");
    }

    /**
     * Declares only empty parts with pivots. The 64 by 64 texture size does not affect the quads,
     * which carry their own normalised UVs from quad().
     */
    public static LayerDefinition getTexturedModelData() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The orb pivot sits at ORB_Y, the same value setupProceduralAnimations writes back on
        // every call.
        root.addOrReplaceChild("mana_core", CubeListBuilder.create(), PartPose.offset(0.0f, ORB_Y, 0.0f));

        // Each pendant carries a needle child part.
        root.addOrReplaceChild("left_pendant", CubeListBuilder.create(), PartPose.offset(-PENDANT_X, PENDANT_Y, 0.0f))
                .addOrReplaceChild("left_needle", CubeListBuilder.create(), PartPose.ZERO);
        // The right pendant mirrors the left across X. Each needle starts with a zero pose
        // relative to its pendant, so its animation offsets are local to the swinging pendant.
        root.addOrReplaceChild("right_pendant", CubeListBuilder.create(), PartPose.offset(PENDANT_X, PENDANT_Y, 0.0f))
                .addOrReplaceChild("right_needle", CubeListBuilder.create(), PartPose.ZERO);

        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Rewrites every animated pose on each call; only the spin angles carry over, advanced by the
     * age elapsed since the previous call. It must run before renderWand so the stored age and
     * charge match the drawn frame.
     */
    public void setupProceduralAnimations(float age, float chargeRatio, int skillMode) {
        this.animationTime = age;
        this.charge = Mth.clamp(chargeRatio, 0f, 1f);
        float spinStep = Float.isNaN(lastSpinAge) ? age : age - lastSpinAge;
        lastSpinAge = age;

        // Orb spin rate in radians per age unit: 0.032 at no charge and 0.172 at full. For
        // example, charge 0.5 gives 0.032 + 0.07 = 0.102.
        float spin = 0.032f + charge * 0.14f;
        coreSpin = (coreSpin + spinStep * spin) % ((float) Math.PI * 2f);
        needleSpin = (needleSpin + spinStep * (0.025f + charge * 0.08f)) % ((float) Math.PI * 2f);

        // The position is reset to the pivot on every call, leaving only the slow wobble of xRot
        // and zRot, each within ±0.08 radians.
        manaCore.x = 0f;
        manaCore.y = ORB_Y;
        manaCore.z = 0f;
        manaCore.yRot = coreSpin;
        manaCore.xRot = (float) Math.sin(age * 0.04f) * 0.08f;
        manaCore.zRot = (float) Math.cos(age * 0.03f) * 0.08f;

        // Swing amplitude in radians, from 0.028 at no charge to 0.073 at full. The tilt uses 60%
        // of it on a slightly slower cosine, so the two axes drift out of phase.
        float swingAmplitude = 0.028f + charge * 0.045f;
        float pendantRoll = (float) Math.sin(age * 0.045f) * swingAmplitude;
        float pendantTilt = (float) Math.cos(age * 0.036f) * (swingAmplitude * 0.6f);

        // The left pendant takes the negated roll and the right the negated tilt, so the pair
        // swing as mirror images about the staff.
        leftPendant.x = -PENDANT_X;
        leftPendant.y = PENDANT_Y;
        leftPendant.z = 0f;
        leftPendant.zRot = -pendantRoll;
        leftPendant.xRot = pendantTilt;

        rightPendant.x = PENDANT_X;
        rightPendant.y = PENDANT_Y;
        rightPendant.z = 0f;
        rightPendant.zRot = pendantRoll;
        rightPendant.xRot = -pendantTilt;

        // Needle bob in the parent's Y units, with amplitude 0.18 at no charge and 0.34 at full.
        // The needles move and turn in opposite directions because the right side takes the
        // negated values.
        float swing = (float) Math.sin(age * 0.07f) * (0.18f + charge * 0.16f);
        leftNeedle.y = swing;
        leftNeedle.yRot = needleSpin;
        rightNeedle.y = -swing;
        rightNeedle.yRot = -needleSpin;
    }

    /**
     * Draws only the staff body, grip and inlay gems into one consumer, without pendants or orb.
     * The inlay uses a fixed packed light value instead of the caller's light, so its brightness
     * does not follow the caller's light.
     */
    public void renderToBuffer(PoseStack matrices, VertexConsumer vertices, int light, int overlay, int colorTint) {
        renderQuads(matrices, vertices, GOLD_MAIN_QUADS, light, overlay, GOLD_MAIN);
        renderQuads(matrices, vertices, GOLD_BRIGHT_QUADS, light, overlay, GOLD_BRIGHT);
        renderQuads(matrices, vertices, GOLD_SHADOW_QUADS, light, overlay, GOLD_SHADOW);
        renderQuads(matrices, vertices, GRIP_QUADS, light, overlay, GRIP_COLOR);
        renderQuads(matrices, vertices, CRYSTAL_INLAY_QUADS, 0x00F000F0, overlay, AMETHYST_SOLID);
    }

    /**
     * Full draw. All opaque geometry goes first through the opaque consumer, then translucent glow
     * layers through the emissive one. The static gold is drawn under the caller's current pose,
     * while the pendants, needles and orb each push their part's pose on top of it.
     */
    public void renderWand(PoseStack matrices,
                           Supplier<VertexConsumer> opaqueVertices,
                           Supplier<VertexConsumer> emissiveVertices,
                           int light,
                           int overlay,
                           int coreColor) {
        // The opaque consumer is fetched once and used for every solid pass. The emissive supplier
        // is not called until all solid quads are written.
        VertexConsumer solid = opaqueVertices.get();
        renderQuads(matrices, solid, GOLD_MAIN_QUADS, light, overlay, GOLD_MAIN);
        renderQuads(matrices, solid, GOLD_BRIGHT_QUADS, light, overlay, GOLD_BRIGHT);
        renderQuads(matrices, solid, GOLD_SHADOW_QUADS, light, overlay, GOLD_SHADOW);
        renderQuads(matrices, solid, GRIP_QUADS, light, overlay, GRIP_COLOR);
        // The inlay and highlight gems are drawn solid here and again with translucent glow
        // colours below, so the glow layers sit on an opaque base of the same shape.
        renderQuads(matrices, solid, CRYSTAL_INLAY_QUADS, light, overlay, AMETHYST_SOLID);
        renderQuads(matrices, solid, CRYSTAL_HIGHLIGHT_QUADS, light, overlay, AMETHYST_GLOW);

        // Each pendant call pushes and pops its own pose, so the caller's pose is unchanged
        // afterwards.
        renderPendantSolid(matrices, solid, leftPendant, leftNeedle, light, overlay);
        renderPendantSolid(matrices, solid, rightPendant, rightNeedle, light, overlay);

        // pulse and manaScale are the same value, 1.0 to 1.1 with charge. The translucent shells
        // therefore grow with the solid core and keep their relative sizes.
        float pulse = 1.0f + charge * 0.10f;

        // Extra vertical bob of at most 0.006 block units. It is applied after the part transform,
        // on top of the part's own rotation.
        float orbBob = (float) Math.sin(animationTime * 0.045f) * 0.006f;
        float manaScale = 1.0f + charge * 0.10f;
        // translateAndRotate applies the mana_core pivot and rotations, so the origin-centred orb
        // quads land at ORB_Y and spin. popPose restores the staff pose for the later passes.
        matrices.pushPose();
        manaCore.translateAndRotate(matrices);
        matrices.translate(0f, orbBob, 0f);
        matrices.scale(manaScale, manaScale, manaScale);
        renderQuads(matrices, solid, ORB_SOLID_QUADS, light, overlay, AMETHYST_SOLID);
        matrices.popPose();

        VertexConsumer emissive = emissiveVertices.get();
        // Alpha rises from 0x5F (95) at no charge to 95 + 70 = 165 at full, so no clamp is needed.
        // Because the RGB is AMETHYST_AURA_RGB, quad() also takes the glow path.
        int fillAlpha = 0x5F + (int) (charge * 70.0f);
        int fillColor = (fillAlpha << 24) | AMETHYST_AURA_RGB;
        renderQuads(matrices, emissive, CRYSTAL_INLAY_QUADS, 0x00F000F0, overlay, fillColor);
        // The RGB part of this literal matches AMETHYST_GLOW, so quad() still treats it as glow;
        // only the alpha differs from the constant.
        renderQuads(matrices, emissive, CRYSTAL_HIGHLIGHT_QUADS, 0x00F000F0, overlay, 0x8CD8A8FF);
        renderPendantEmissive(matrices, emissive, leftPendant, leftNeedle, overlay, fillColor);
        renderPendantEmissive(matrices, emissive, rightPendant, rightNeedle, overlay, fillColor);

        // The orb transform is rebuilt the same way as before, since the solid pass already popped
        // it.
        matrices.pushPose();
        manaCore.translateAndRotate(matrices);
        matrices.translate(0f, orbBob, 0f);
        matrices.scale(pulse, pulse, pulse);
        // Sheen alpha runs from 72 to 147 and aura alpha from 26 to 72 across the charge range.
        // Both stay below the 255 cap for any charge in 0..1.
        int sheenAlpha = Math.min(255, 0x48 + (int) (charge * 75.0f));
        int innerAlpha = Math.min(255, 0x1A + (int) (charge * 46.0f));
        // Masking AMETHYST_GLOW strips its own opaque alpha before the new alpha is ORed in. The
        // aura RGB has no alpha byte to strip.
        renderQuads(matrices, emissive, ORB_SHEEN_QUADS, 0x00F000F0, overlay, (sheenAlpha << 24) | (AMETHYST_GLOW & 0xFFFFFF));
        renderQuads(matrices, emissive, ORB_AURA_OUTER_QUADS, 0x00F000F0, overlay, (innerAlpha << 24) | AMETHYST_AURA_RGB);
        matrices.popPose();
    }

    /**
     * Draws the bell and its gems under the pendant pose, then nests the needle pose inside it.
     * The needle thus follows the pendant's swing before adding its own offset and turn. The two
     * pops must match the two pushes.
     */
    private static void renderPendantSolid(PoseStack matrices,
                                           VertexConsumer vertices,
                                           ModelPart pendant,
                                           ModelPart needle,
                                           int light,
                                           int overlay) {
        matrices.pushPose();
        pendant.translateAndRotate(matrices);
        renderQuads(matrices, vertices, PENDANT_BELL_GOLD_QUADS, light, overlay, GOLD_MAIN);
        renderQuads(matrices, vertices, PENDANT_BELL_SHADOW_QUADS, light, overlay, GOLD_SHADOW);
        renderQuads(matrices, vertices, PENDANT_GEMS_QUADS, light, overlay, AMETHYST_SOLID);

        matrices.pushPose();
        needle.translateAndRotate(matrices);
        renderQuads(matrices, vertices, PENDANT_NEEDLE_GOLD_QUADS, light, overlay, GOLD_MAIN);
        renderQuads(matrices, vertices, PENDANT_NEEDLE_GEM_QUADS, light, overlay, AMETHYST_SOLID);
        matrices.popPose();
        matrices.popPose();
    }

    /**
     * Glow counterpart of renderPendantSolid for the gem groups only, with the same nested pose
     * order. The fixed light and the alpha in fillColor come from renderWand.
     */
    private static void renderPendantEmissive(PoseStack matrices,
                                              VertexConsumer vertices,
                                              ModelPart pendant,
                                              ModelPart needle,
                                              int overlay,
                                              int fillColor) {
        matrices.pushPose();
        pendant.translateAndRotate(matrices);
        renderQuads(matrices, vertices, PENDANT_GEMS_QUADS, 0x00F000F0, overlay, fillColor);
        matrices.pushPose();
        needle.translateAndRotate(matrices);
        renderQuads(matrices, vertices, PENDANT_NEEDLE_GEM_QUADS, 0x00F000F0, overlay, fillColor);
        matrices.popPose();
        matrices.popPose();
    }

    /**
     * Every entry must hold at least four vertices. Three-sided pieces repeat a vertex, so they
     * still pass four to quad().
     */
    private static void renderQuads(PoseStack matrices, VertexConsumer vertices, Vector3f[][] quads, int light, int overlay, int colorTint) {
        for (Vector3f[] quad : quads) {
            quad(matrices, vertices, quad[0], quad[1], quad[2], quad[3], light, overlay, colorTint);
        }
    }

    /**
     * Writes one quad with a flat face normal and a colour that is either lit metal or untouched
     * glow. The normal comes from the first three vertices only. Glow is detected purely by
     * matching the colour's RGB against the amethyst constants.
     */
    private static void quad(PoseStack matrices, VertexConsumer vertices,
                             Vector3f v0, Vector3f v1, Vector3f v2, Vector3f v3,
                             int light, int overlay, int colorTint) {
        PoseStack.Pose pose = matrices.last();
        Matrix4f matrix = pose.pose();

        // Edges from v0 to v1 and from v0 to v2. Their cross product is the face normal, and its
        // direction follows the vertex winding, which is why the builders flip winding per side to
        // keep normals outward.
        float e1x = v1.x() - v0.x(), e1y = v1.y() - v0.y(), e1z = v1.z() - v0.z();
        float e2x = v2.x() - v0.x(), e2y = v2.y() - v0.y(), e2z = v2.z() - v0.z();
        float nx = e1y * e2z - e1z * e2y;
        float ny = e1z * e2x - e1x * e2z;
        float nz = e1x * e2y - e1y * e2x;
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // When the first three vertices are collinear or coincide, the length is near zero. Then
        // ny is set to 1, while nx and nz keep their tiny unnormalised values.
        if (nl > 1.0e-5f) { nx /= nl; ny /= nl; nz /= nl; } else { ny = 1f; }

        int baseRGB = colorTint & 0xFFFFFF;
        // Amethyst colours sample the glow region of the texture and skip the metal shading.
        boolean isGlow = (baseRGB == (AMETHYST_SOLID & 0xFFFFFF) || baseRGB == (AMETHYST_DEEP & 0xFFFFFF)
                || baseRGB == (AMETHYST_GLOW & 0xFFFFFF) || baseRGB == AMETHYST_AURA_RGB);
        // GRIP_COLOR marks the grip, which gets a lower specular exponent and weaker highlights
        // than the other gold below.
        boolean isGrip = (baseRGB == (GRIP_COLOR & 0xFFFFFF));

        // Glow quads sample the square 0.52..0.98 of the texture in both U and V; all other quads
        // sample the narrow 0.745..0.755 square. V reuses the U bounds, so each region starts at
        // equal U and V.
        float u0 = isGlow ? 0.52f : 0.745f;
        float v0u = u0;
        float u1 = isGlow ? 0.98f : 0.755f;
        float v1u = u1;

        // Glow colours skip this block and keep their exact RGB and alpha.
        if (!isGlow) {
            // The face normal is carried through the current pose's normal matrix. Faces turned
            // away (z < 0) are then flipped, so back faces shade like front faces instead of going
            // dark.
            Vector3f transformed = new Vector3f(nx, ny, nz);
            pose.normal().transform(transformed);
            float tl = transformed.length();
            if (tl > 1.0e-5f) transformed.div(tl);
            if (transformed.z < 0f) transformed.negate();

            // Two fixed light directions in the transformed space, a key light and a more frontal
            // fill. Negative dot products are clamped to zero.
            float keyDiffuse = Math.max(0f, transformed.x * -0.33f + transformed.y * 0.72f + transformed.z * 0.61f);
            float fillDiffuse = Math.max(0f, transformed.x * -0.19f + transformed.y * 0.41f + transformed.z * 0.89f);
            // Specular comes from the fill term, with exponent 20 for metal and 12 for the grip.
            // Fresnel is (1 − z) cubed: 0 for faces pointing straight along +Z, growing toward
            // edge-on faces.
            float specularBase = (float) Math.pow(fillDiffuse, isGrip ? 12.0 : 20.0);
            float fresnel = (1f - transformed.z);
            fresnel = fresnel * fresnel * fresnel;
            // shade spans 0.76 to 1.12. Worked for GOLD_MAIN red 212 on a face with normal (0, 0,
            // 1): key 0.61 gives shade 0.98; fill 0.89 gives specular about 0.097; fresnel is 0;
            // highlight is 0.9 × 0.097 ≈ 0.087. Red becomes 207.7 + (255 − 207.7) × 0.087 ≈ 211.8,
            // rounded to 212.
            float shade = 0.76f + 0.36f * keyDiffuse;
            float highlight = Math.min(1f, (isGrip ? 0.35f : 0.9f) * specularBase + (isGrip ? 0.10f : 0.30f) * fresnel);

            float r = (colorTint >> 16) & 0xFF;
            float g = (colorTint >> 8) & 0xFF;
            float b = colorTint & 0xFF;
            // Each channel is shaded, then blended toward the warm white (255, 246, 214) by
            // highlight. A shade above 1 can push a channel past 255, which the Math.min calls
            // below cap.
            r = r * shade + (255f - r * shade) * highlight;
            g = g * shade + (246f - g * shade) * highlight;
            b = b * shade + (214f - b * shade) * highlight;
            // The incoming alpha byte is kept; only RGB is replaced.
            colorTint = (colorTint & 0xFF000000)
                    | (Math.min(255, Math.round(r)) << 16)
                    | (Math.min(255, Math.round(g)) << 8)
                    | Math.min(255, Math.round(b));
        }

        int a = (colorTint >>> 24) & 0xFF;
        int r = (colorTint >> 16) & 0xFF;
        int g = (colorTint >> 8) & 0xFF;
        int b = colorTint & 0xFF;

        // Vertices go out in order v0 to v3 with UV corners (u0,u0), (u0,u1), (u1,u1) and (u1,u0),
        // sharing one colour, light and normal. setNormal gets the object-space normal together
        // with the pose.
        vertices.addVertex(matrix, v0.x(), v0.y(), v0.z()).setColor(r, g, b, a).setUv(u0, v0u)
                .setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
        vertices.addVertex(matrix, v1.x(), v1.y(), v1.z()).setColor(r, g, b, a).setUv(u0, v1u)
                .setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
        vertices.addVertex(matrix, v2.x(), v2.y(), v2.z()).setColor(r, g, b, a).setUv(u1, v1u)
                .setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
        vertices.addVertex(matrix, v3.x(), v3.y(), v3.z()).setColor(r, g, b, a).setUv(u1, v0u)
                .setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
    }

    /**
     * Converts pixel units to block units by dividing by 16; for example, pt(16, 8, 0) is (1, 0.5,
     * 0). Every builder passes its pixel coordinates through it.
     */
    private static Vector3f pt(float x, float y, float z) { return new Vector3f(x / 16f, y / 16f, z / 16f); }

    /**
     * Main-gold pieces: the full inner ring, cuffs, lower-left cradle, main halves of the crown
     * clamps and spikes, the upper neck, wing gussets, crossbar with scrolls, the shafts and the
     * pommel. Shaft profiles share identical end rows with neighbouring groups, such as y 11.6 at
     * radius 0.68, so the separately coloured lofts meet.
     */
    private static Vector3f[][] createGoldMainQuads() {
        List<Vector3f[]> q = new java.util.ArrayList<>();

        // Inner Y ring
        int ringSegments = 40;
        // Forty segments of 9 degrees each cover the full circle around (0, CY), with inner,
        // middle and outer radii 3.55, 4.35 and 5.15.
        for (int i = 0; i < ringSegments; i++) {
            double a0 = 2 * Math.PI * i / ringSegments;
            double a1 = 2 * Math.PI * (i + 1) / ringSegments;
            addRingBandSection(q, a0, a1, 3.55f, 4.35f, 5.15f, 0.28f, 0.62f, 0.30f);
        }

        // Angles are measured from +X in the XY plane. This cuff straddles 180° on the −X side and
        // the next one straddles 0° on +X; in each, the outer edge spans 48° and the inner 34°.
        addSideRingCuff(q,
                Math.toRadians(156.0), Math.toRadians(204.0),
                Math.toRadians(163.0), Math.toRadians(197.0));
        addSideRingCuff(q,
                Math.toRadians(-24.0), Math.toRadians(24.0),
                Math.toRadians(-17.0), Math.toRadians(17.0));
        addInnerYCradleGold(q, false);

        // Three crown spikes with central tilt and wing lean
        double[] baseAngs = { 90, 105.5, 74.5 };
        // Spike base angles and lean angles. The centre spike points straight up at 90°; the two
        // side spikes sit 15.5° to either side and lean 1° further out. The same tables reappear
        // in the bright and crystal builders and must stay in step with them.
        double[] tilt = { 90, 106.5, 73.5 };
        float[] len = { 8.55f, 7.85f, 7.85f };
        for (int i = 0; i < 3; i++) {
            double bAng = Math.toRadians(baseAngs[i]);
            double tAng = Math.toRadians(tilt[i]);
            addTopRingClamp(q, bAng, false);
            addCrownSpikeFaceted(q, bAng, tAng, len[i], false);
        }

        // Central spine + neck + top octagon socket
        float[][] upperNeckAndColumn = {
                {13.35f, 1.48f, 1.18f},
                {14.55f, 1.04f, 0.88f},
                {15.65f, 0.64f, 0.64f},
                {18.20f, 0.62f, 0.62f}
        };
        // Each row is {y, x radius, z radius}. The neck narrows from 1.48 by 1.18 at y 13.35 to a
        // 0.62 column that ends at 18.2.
        addLoftOctagon(q, upperNeckAndColumn, 0f, 0f);

        for (int side : new int[]{-1, 1}) {
            addSteppedWingGusset(q, side);
        }
        addCrossbarAndScrolls(q);

        // Shaft above and below the grip, then the pommel
        float[][] upperShaft = {
                {5.8f, 0.72f, 0.72f},
                {10.0f, 0.70f, 0.70f},
                {11.6f, 0.68f, 0.68f}
        };
        // Shaft above the grip, from 5.8, where the grip ends, to 11.6, where the shadow neck
        // begins.
        addLoftOctagon(q, upperShaft, 0f, 0f);

        float[][] lowerShaft = {
                {-36.9f, 0.65f, 0.65f},
                {-26.0f, 0.68f, 0.68f},
                {-15.5f, 0.70f, 0.70f},
                {-5.8f, 0.72f, 0.72f}
        };
        // Shaft below the grip, listed bottom to top so addLoftOctagon winds it as ascending. It
        // ends at −5.8, where the grip starts.
        addLoftOctagon(q, lowerShaft, 0f, 0f);
        // The pommel stem begins at −37.8, below the lowest shaft row at −36.9. Bright collars at
        // −36.85 and −37.65 sit over that step.
        addFinPommel(q);
        return q.toArray(new Vector3f[0][]);
    }

    /**
     * Bright-gold pieces: the other halves of the clamps, spikes and cradle, narrow accents inside
     * each side cuff, the arc socket under the orb, and a set of collars. Together with the
     * main-gold pieces they give the two-tone bevels.
     */
    private static Vector3f[][] createGoldBrightQuads() {
        List<Vector3f[]> q = new java.util.ArrayList<>();

        double[] baseAngs = { 90, 105.5, 74.5 };
        double[] tilt = { 90, 106.5, 73.5 };
        float[] len = { 8.55f, 7.85f, 7.85f };
        for (int i = 0; i < 3; i++) {
            double bAng = Math.toRadians(baseAngs[i]);
            double tAng = Math.toRadians(tilt[i]);
            addTopRingClamp(q, bAng, true);
            addCrownSpikeFaceted(q, bAng, tAng, len[i], true);
        }

        // These cuffs use spans of about 9° and 8°, narrower than the main cuffs' 48° and 34°,
        // giving a thin bright band within each.
        addSideRingCuff(q,
                Math.toRadians(175.0), Math.toRadians(184.0),
                Math.toRadians(178.0), Math.toRadians(186.0));
        addSideRingCuff(q,
                Math.toRadians(-4.0), Math.toRadians(5.0),
                Math.toRadians(-6.0), Math.toRadians(2.0));

        // Orb socket ring
        int ringSegs = 18;
        float ringIn = 1.38f;
        float ringOut = 1.62f;
        float zIn = 0.48f;
        float zOut = 0.46f;
        // The socket arc runs from −162° to −18° in 18 steps of 8°, all below the orb centre
        // because sine is negative there. Each step adds front, back and inner faces, but no outer
        // rim face.
        for (int i = 0; i < ringSegs; i++) {
            double a0 = Math.toRadians(-162.0 + 144.0 * i / ringSegs);
            double a1 = Math.toRadians(-162.0 + 144.0 * (i + 1) / ringSegs);
            float x0In = ringIn * (float) Math.cos(a0), y0In = ORB_Y + ringIn * (float) Math.sin(a0);
            float x1In = ringIn * (float) Math.cos(a1), y1In = ORB_Y + ringIn * (float) Math.sin(a1);
            float x0Out = ringOut * (float) Math.cos(a0), y0Out = ORB_Y + ringOut * (float) Math.sin(a0);
            float x1Out = ringOut * (float) Math.cos(a1), y1Out = ORB_Y + ringOut * (float) Math.sin(a1);

            // Front (+Z)
            addQuad(q, pt(x0Out, y0Out, zOut), pt(x1Out, y1Out, zOut), pt(x1In, y1In, zIn), pt(x0In, y0In, zIn));
            // Back (-Z)
            addQuad(q, pt(x0In, y0In, -zIn), pt(x1In, y1In, -zIn), pt(x1Out, y1Out, -zOut), pt(x0Out, y0Out, -zOut));
            // Inner top cap around the gripped orb
            addQuad(q, pt(x0In, y0In, zIn), pt(x1In, y1In, zIn), pt(x1In, y1In, -zIn), pt(x0In, y0In, -zIn));
        }

        // With bright set, both sides get the top band of the cradle.
        addInnerYCradleGold(q, true);
        // Collars at the top of the column (18.22) and at the joint between shaft and neck
        // (11.55).
        addHorizontalCollar(q, 18.22f, 0.44f, 0.88f);
        addHorizontalCollar(q, 11.55f, 0.50f, 0.96f);

        // Highlight bands along the shaft
        float[] gripCollarYs = { 5.8f, -5.8f, -16.5f, -27.0f };
        // Bands at the grip ends (±5.8) and at two points down the lower shaft, each slightly
        // wider than the shaft radius there.
        float[] gripCollarR = { 0.82f, 0.82f, 0.78f, 0.76f };
        for (int i = 0; i < gripCollarYs.length; i++) {
            addHorizontalCollar(q, gripCollarYs[i], 0.34f, gripCollarR[i]);
        }

        addHorizontalCollar(q, -36.85f, 0.48f, 1.02f);
        addHorizontalCollar(q, -37.65f, 0.52f, 1.08f);
        return q.toArray(new Vector3f[0][]);
    }

    /**
     * Shadow-gold pieces: the lower half of the cradle on the +X side, the flaring lower neck
     * between the upper shaft and the upper neck, and flat plates on both faces of each wing
     * gusset.
     */
    private static Vector3f[][] createGoldShadowQuads() {
        List<Vector3f[]> q = new java.util.ArrayList<>();
        addInnerYCradleShadow(q);

        float[][] lowerNeck = {
                {11.6f, 0.68f, 0.68f},
                {12.4f, 1.12f, 0.94f},
                {13.35f, 1.48f, 1.18f}
        };
        addLoftOctagon(q, lowerNeck, 0f, 0f);

        // Lower wing half details
        for (int side : new int[]{-1, 1})
            for (int zSide : new int[]{-1, 1}) {
                // Each plate is flat at z = ±0.35. The winding is reversed when side × zSide is
                // positive, so every front plate gets a +Z normal and every back plate a −Z
                // normal.
                float z = 0.35f * zSide;
                Vector3f p0 = pt(0.65f * side, 16.05f, z);
                Vector3f p1 = pt(0.65f * side, 17.95f, z);
                Vector3f p2 = pt(2.15f * side, 17.95f, z);
                Vector3f p3 = pt(1.42f * side, 16.82f, z);
                if (side * zSide > 0) q.add(new Vector3f[]{ p0, p3, p2, p1 }); else q.add(new Vector3f[]{ p0, p1, p2, p3 });
            }
        return q.toArray(new Vector3f[0][]);
    }

    /**
     * Grip loft from −5.8 to 5.8 at a constant radius of 0.74. Its own colour lets quad() give it
     * the softer grip specular.
     */
    private static Vector3f[][] createGripQuads() {
        List<Vector3f[]> q = new java.util.ArrayList<>();
        float[][] gripLevels = {
                {-5.8f, 0.74f, 0.74f},
                {0.0f, 0.74f, 0.74f},
                {5.8f, 0.74f, 0.74f}
        };
        addLoftOctagon(q, gripLevels, 0f, 0f);
        return q.toArray(new Vector3f[0][]);
    }

    /**
     * Amethyst gem pieces, drawn both solid and as glow: one sphere in the hollow of each crown
     * spike and a teardrop on the front and back of the collar.
     */
    private static Vector3f[][] createCrystalInlayQuads() {
        List<Vector3f[]> q = new java.util.ArrayList<>();
        double[] baseAngs = { 90, 105.5, 74.5 };
        double[] tilt = { 90, 106.5, 73.5 };
        for (int i = 0; i < 3; i++) {
            double bAng = Math.toRadians(baseAngs[i]);
            double tAng = Math.toRadians(tilt[i]);
            float bx = 5.15f * (float) Math.cos(bAng);
            float by = CY + 5.15f * (float) Math.sin(bAng);
            float dx = (float) Math.cos(tAng);
            float dy = (float) Math.sin(tAng);

            // The sphere centre sits 0.94 along the spike direction from the spike's base on the
            // ring at radius 5.15. That is short of the 1.40 inset where the spike faces begin;
            // with radius 0.65 the sphere reaches to about 1.59.
            float cx = bx + dx * 0.94f;
            float cy = by + dy * 0.94f;
            addSphereAt(q, cx, cy, 0f, 0.65f, 10, 14);
        }

        // Front and back teardrop gems on the collar
        for (int z : new int[]{-1, 1}) {
            // zBase 1.06 and the tip 1.24 are multiplied by the side, so the back gem mirrors the
            // front. The boolean selects the winding for each face.
            addTeardropGem(q, 0f, 13.38f, 15.22f, 0.27f, 1.06f * z, 1.24f * z, z > 0);
        }
        return q.toArray(new Vector3f[0][]);
    }

    /**
     * Small highlight spheres offset from each inlay sphere: 1.02 along the spike instead of 0.94,
     * nudged 0.10 up and 0.10 toward −X, and 0.24 toward +Z. They have radius 0.42 and fewer
     * rings.
     */
    private static Vector3f[][] createCrystalHighlightQuads() {
        List<Vector3f[]> q = new java.util.ArrayList<>();
        double[] baseAngs = { 90, 105.5, 74.5 };
        double[] tilt = { 90, 106.5, 73.5 };
        for (int i = 0; i < 3; i++) {
            double bAng = Math.toRadians(baseAngs[i]);
            double tAng = Math.toRadians(tilt[i]);
            float bx = 5.15f * (float) Math.cos(bAng);
            float by = CY + 5.15f * (float) Math.sin(bAng);
            float dx = (float) Math.cos(tAng);
            float dy = (float) Math.sin(tAng);

            float cx = bx + dx * 1.02f - 0.10f;
            float cy = by + dy * 1.02f + 0.10f;
            addSphereAt(q, cx, cy, 0.24f, 0.42f, 6, 8);
        }

        return q.toArray(new Vector3f[0][]);
    }

    /**
     * Bell in the pendant's local space, hanging down from the pivot: a short pin, then a skirt of
     * ten rings and 24 segments with four lobes.
     */
    private static Vector3f[][] createPendantBellGoldQuads() {
        List<Vector3f[]> q = new java.util.ArrayList<>();

        // Pivot connector
        float[][] pin = {
                {0.22f, 0.07f, 0.07f},
                {-0.15f, 0.09f, 0.09f}
        };
        addLoftOctagon(q, pin, 0f, 0f);

        // Bell body: four-lobed flaring skirt
        int rings = 10;
        int per = 24;
        Vector3f[][] r = new Vector3f[rings + 1][per];
        for (int i = 0; i <= rings; i++) {
            float t = i / (float) rings;
            float t2 = t * t;
            float t3 = t2 * t;
            for (int j = 0; j < per; j++) {
                double th = 2 * Math.PI * j / per;
                float petal = 0.5f + 0.5f * (float) Math.cos(4.0 * th);
                // t runs from 0 at the top to 1 at the rim, and the cubic terms keep the lobes
                // small near the top. Worked at t = 1: at θ = 0 the petal is 1, giving radius 0.06
                // + 1.12 + 0.52 = 1.70 and y −0.10 − 6.23 = −6.33. At θ = 45° the petal is 0,
                // giving radius 1.362 and y −5.55.
                float rr = 0.06f + 1.12f * t + 0.52f * t3 * (0.35f + 0.65f * petal);
                float yBase = -0.10f - t * (5.45f + 0.78f * t2 * petal);
                r[i][j] = pt(rr * (float) Math.cos(th), yBase, rr * (float) Math.sin(th));
            }
        }
        // Side quads link ring i to ring i + 1, and nj wraps the last column back to the first to
        // close the skirt.
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < per; j++) {
                int nj = (j + 1) % per;
                q.add(new Vector3f[]{ r[i][j], r[i + 1][j], r[i + 1][nj], r[i][nj] });
            }
        }
        return q.toArray(new Vector3f[0][]);
    }

    /**
     * Triangle fan closing the bell mouth from a centre at y −5.25. Its rim radius (1.18 + 0.52 ×
     * …) and height (−5.55 − 0.78 × lobe) equal the skirt formulas at t = 1, so the cap meets the
     * last skirt ring exactly.
     */
    private static Vector3f[][] createPendantBellShadowQuads() {
        List<Vector3f[]> q = new java.util.ArrayList<>();
        // Bottom cap
        int per = 24;
        Vector3f bot = pt(0f, -5.25f, 0f);
        for (int j = 0; j < per; j++) {
            int nj = (j + 1) % per;
            double th0 = 2 * Math.PI * j / per;
            double th1 = 2 * Math.PI * nj / per;
            float lobe0 = 0.5f + 0.5f * (float) Math.cos(4.0 * th0);
            float lobe1 = 0.5f + 0.5f * (float) Math.cos(4.0 * th1);
            float r0 = 1.18f + 0.52f * (0.35f + 0.65f * lobe0);
            float r1 = 1.18f + 0.52f * (0.35f + 0.65f * lobe1);
            float bellBot0 = -5.55f - 0.78f * lobe0, bellBot1 = -5.55f - 0.78f * lobe1;
            Vector3f b0 = pt(r0 * (float) Math.cos(th0), bellBot0, r0 * (float) Math.sin(th0));
            Vector3f b1 = pt(r1 * (float) Math.cos(th1), bellBot1, r1 * (float) Math.sin(th1));
            // Repeating b0 turns the quad into a triangle; the order bot, b1, b0 sets its winding.
            q.add(new Vector3f[]{ bot, b1, b0, b0 });
        }
        return q.toArray(new Vector3f[0][]);
    }

    /**
     * Four gem cones at 90° steps inside the bell, all at y −4.52. Each is a fan of 12 triangles
     * from an apex just outward of an ellipse.
     */
    private static Vector3f[][] createPendantGemsQuads() {
        List<Vector3f[]> q = new java.util.ArrayList<>();
        // Four compass diamonds in bell cavity
        for (int i = 0; i < 4; i++) {
            double ang = i * Math.PI * 0.5;
            float dx = (float) Math.cos(ang);
            float dz = (float) Math.sin(ang);
            // (sx, sz) is the direction turned 90° about Y, so u spreads the ellipse sideways
            // while v spreads it vertically.
            float sx = -dz, sz = dx; // local tangent

            float baseY = -4.52f;
            float len = 1.12f;
            float slope = 0.24f;
            int segs = 12;
            // The apex sits at radius len + 0.16 = 1.28 along the direction, outward of the
            // ellipse.
            Vector3f top = pt(dx * (len + 0.16f), baseY, dz * (len + 0.16f));
            for (int j = 0; j < segs; j++) {
                double a0 = 2 * Math.PI * j / segs;
                double a1 = 2 * Math.PI * (j + 1) / segs;
                float u0 = 0.22f * (float) Math.cos(a0);
                float v0 = 0.45f * (float) Math.sin(a0);
                float u1 = 0.22f * (float) Math.cos(a1);
                float v1 = 0.45f * (float) Math.sin(a1);
                // The ellipse leans: points above baseY move inward by v × slope and points below
                // move outward. For example, at the top (v = 0.45) the radius is 1.12 − 0.108 +
                // 0.03 = 1.042.
                float rr0 = len - v0 * slope + 0.03f;
                float rr1 = len - v1 * slope + 0.03f;
                Vector3f p0 = pt(dx * rr0 + sx * u0, baseY + v0, dz * rr0 + sz * u0);
                Vector3f p1 = pt(dx * rr1 + sx * u1, baseY + v1, dz * rr1 + sz * u1);
                q.add(new Vector3f[]{ top, p0, p1, p1 });
            }
        }
        return q.toArray(new Vector3f[0][]);
    }

    /**
     * Needle spindle hanging below the bell. A radius of 0 at −6.65 and at −13.15 closes each end
     * to a point, with the widest flare near −7.55.
     */
    private static Vector3f[][] createPendantNeedleGoldQuads() {
        List<Vector3f[]> q = new java.util.ArrayList<>();
        // Spindle: flared middle + narrowed tip.
        float[][] spindle = {
                {-6.65f, 0.00f, 0.00f},
                {-7.05f, 0.26f, 0.22f},
                {-7.55f, 0.38f, 0.30f},
                {-8.10f, 0.36f, 0.29f},
                {-8.65f, 0.31f, 0.28f},
                {-9.80f, 0.24f, 0.24f},
                {-11.30f, 0.14f, 0.14f},
                {-13.15f, 0.0f, 0.0f}
        };
        addLoftOctagon(q, spindle, 0f, 0f);
        return q.toArray(new Vector3f[0][]);
    }

    /**
     * An oval jewel on each face of the spindle's flare at y −7.75. Each is a fan from a tip 0.39
     * out to an ellipse 0.27 out, both mirrored by zSide, with the winding flipped on the back so
     * both faces point away from the spindle.
     */
    private static Vector3f[][] createPendantNeedleGemQuads() {
        List<Vector3f[]> q = new java.util.ArrayList<>();
        // Front/back oval jewels
        for (int zSide : new int[]{-1, 1}) {
            float cy = -7.75f;
            float rx = 0.23f;
            float ry = 0.56f;
            float z0 = 0.27f * zSide;
            float z1 = 0.39f * zSide;
            Vector3f tip = pt(0f, cy, z1);
            int segs = 12;
            for (int i = 0; i < segs; i++) {
                double a0 = 2 * Math.PI * i / segs;
                double a1 = 2 * Math.PI * (i + 1) / segs;
                Vector3f p0 = pt(rx * (float) Math.cos(a0), cy + ry * (float) Math.sin(a0), z0);
                Vector3f p1 = pt(rx * (float) Math.cos(a1), cy + ry * (float) Math.sin(a1), z0);
                if (zSide > 0) q.add(new Vector3f[]{ tip, p0, p1, p1 }); else q.add(new Vector3f[]{ tip, p1, p0, p0 });
            }
        }
        return q.toArray(new Vector3f[0][]);
    }


    private static void addQuad(List<Vector3f[]> q, Vector3f a, Vector3f b, Vector3f c, Vector3f d) {
        q.add(new Vector3f[]{ a, b, c, d });
    }

    /**
     * One angular slice of a ring with an eight-point cross-section lying in the plane through the
     * Z axis. Quads join matching points of the cross-sections at a0 and a1, and the k to k + 1
     * wrap closes the profile.
     */
    private static void addRingBandSection(List<Vector3f[]> q, double a0, double a1,
                                           float ringIn, float ringMid, float ringOut,
                                           float zWorkIn, float zMid, float zNarrow) {
        float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
        float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);

        // Octagon cross-section: [inner, inner-step, mid-top, outer-top, outer, outer-bottom, mid-bottom, inner-bottom]
        Vector3f[] ring0 = new Vector3f[] {
                pt(c0 * ringIn,   CY + s0 * ringIn,   0f),
                pt(c0 * ringIn,   CY + s0 * ringIn,   zWorkIn),
                pt(c0 * ringMid,  CY + s0 * ringMid,  zMid),
                pt(c0 * ringOut,  CY + s0 * ringOut,  zNarrow),
                pt(c0 * ringOut,  CY + s0 * ringOut,  0f),
                pt(c0 * ringOut,  CY + s0 * ringOut, -zNarrow),
                pt(c0 * ringMid,  CY + s0 * ringMid, -zMid),
                pt(c0 * ringIn,   CY + s0 * ringIn,  -zWorkIn)
        };
        Vector3f[] ring1 = new Vector3f[] {
                pt(c1 * ringIn,   CY + s1 * ringIn,   0f),
                pt(c1 * ringIn,   CY + s1 * ringIn,   zWorkIn),
                pt(c1 * ringMid,  CY + s1 * ringMid,  zMid),
                pt(c1 * ringOut,  CY + s1 * ringOut,  zNarrow),
                pt(c1 * ringOut,  CY + s1 * ringOut,  0f),
                pt(c1 * ringOut,  CY + s1 * ringOut, -zNarrow),
                pt(c1 * ringMid,  CY + s1 * ringMid, -zMid),
                pt(c1 * ringIn,   CY + s1 * ringIn,  -zWorkIn)
        };
        for (int k = 0; k < 8; k++) {
            int nk = (k + 1) % 8;
            q.add(new Vector3f[]{ ring0[k], ring1[k], ring1[nk], ring0[nk] });
        }
    }

    /**
     * A thicker, wider ring section laid over part of the main ring. The inner and outer edges
     * sweep their own angle spans and the middle edge takes their average, so a cuff whose outer
     * span is wider than its inner one flares outward. Eight steps interpolate both spans
     * linearly.
     */
    private static void addSideRingCuff(List<Vector3f[]> q,
                                        double outA0, double outA1,
                                        double inA0, double inA1) {
        int segments = 8;
        float ringIn = 3.92f;
        float ringMid = 4.68f;
        float ringOut = 5.42f;
        float zNarrow = 0.44f;
        float zMid = 0.76f;
        float zWorkIn = 0.56f;

        for (int i = 0; i < segments; i++) {
            double t0 = i / (double) segments;
            double t1 = (i + 1) / (double) segments;
            double inner0 = inA0 + (inA1 - inA0) * t0;
            double inner1 = inA0 + (inA1 - inA0) * t1;
            double outer0 = outA0 + (outA1 - outA0) * t0;
            double outer1 = outA0 + (outA1 - outA0) * t1;
            double mid0 = (inner0 + outer0) * 0.5;
            double mid1 = (inner1 + outer1) * 0.5;

            Vector3f[] ring0 = new Vector3f[] {
                    pt(ringIn * (float) Math.cos(inner0), CY + ringIn * (float) Math.sin(inner0), 0f),
                    pt(ringIn * (float) Math.cos(inner0), CY + ringIn * (float) Math.sin(inner0), zWorkIn),
                    pt(ringMid * (float) Math.cos(mid0), CY + ringMid * (float) Math.sin(mid0), zMid),
                    pt(ringOut * (float) Math.cos(outer0), CY + ringOut * (float) Math.sin(outer0), zNarrow),
                    pt(ringOut * (float) Math.cos(outer0), CY + ringOut * (float) Math.sin(outer0), 0f),
                    pt(ringOut * (float) Math.cos(outer0), CY + ringOut * (float) Math.sin(outer0), -zNarrow),
                    pt(ringMid * (float) Math.cos(mid0), CY + ringMid * (float) Math.sin(mid0), -zMid),
                    pt(ringIn * (float) Math.cos(inner0), CY + ringIn * (float) Math.sin(inner0), -zWorkIn)
            };
            Vector3f[] ring1 = new Vector3f[] {
                    pt(ringIn * (float) Math.cos(inner1), CY + ringIn * (float) Math.sin(inner1), 0f),
                    pt(ringIn * (float) Math.cos(inner1), CY + ringIn * (float) Math.sin(inner1), zWorkIn),
                    pt(ringMid * (float) Math.cos(mid1), CY + ringMid * (float) Math.sin(mid1), zMid),
                    pt(ringOut * (float) Math.cos(outer1), CY + ringOut * (float) Math.sin(outer1), zNarrow),
                    pt(ringOut * (float) Math.cos(outer1), CY + ringOut * (float) Math.sin(outer1), 0f),
                    pt(ringOut * (float) Math.cos(outer1), CY + ringOut * (float) Math.sin(outer1), -zNarrow),
                    pt(ringMid * (float) Math.cos(mid1), CY + ringMid * (float) Math.sin(mid1), -zMid),
                    pt(ringIn * (float) Math.cos(inner1), CY + ringIn * (float) Math.sin(inner1), -zWorkIn)
            };
            for (int k = 0; k < 8; k++) {
                int nk = (k + 1) % 8;
                q.add(new Vector3f[]{ ring0[k], ring1[k], ring1[nk], ring0[nk] });
            }
        }
    }

    /**
     * A raised radial bar from radius 3.42 to 5.42 along ang, with a ridge at z ±0.76 and edges
     * 0.36 to each side at z ±0.58. Each call adds one half only, with front, back and side wall:
     * bright takes the +s side and main the −s side, so calls with both flags complete the clamp.
     */
    private static void addTopRingClamp(List<Vector3f[]> q, double ang, boolean goldBright) {
        float ux = (float) Math.cos(ang), uy = (float) Math.sin(ang);
        float sx = -uy, sy = ux;
        float r0 = 3.42f, r1 = 5.42f;
        float sW = 0.36f;
        float zM = 0.76f, zS = 0.58f;

        Vector3f m0f = pt(ux * r0, CY + uy * r0, zM), m1f = pt(ux * r1, CY + uy * r1, zM);
        Vector3f lt0f = pt(ux * r0 + sx * sW, CY + uy * r0 + sy * sW, zS), lt1f = pt(ux * r1 + sx * sW, CY + uy * r1 + sy * sW, zS);
        Vector3f rt0f = pt(ux * r0 - sx * sW, CY + uy * r0 - sy * sW, zS), rt1f = pt(ux * r1 - sx * sW, CY + uy * r1 - sy * sW, zS);
        Vector3f m0b = pt(ux * r0, CY + uy * r0, -zM), m1b = pt(ux * r1, CY + uy * r1, -zM);
        Vector3f lt0b = pt(ux * r0 + sx * sW, CY + uy * r0 + sy * sW, -zS), lt1b = pt(ux * r1 + sx * sW, CY + uy * r1 + sy * sW, -zS);
        Vector3f rt0b = pt(ux * r0 - sx * sW, CY + uy * r0 - sy * sW, -zS), rt1b = pt(ux * r1 - sx * sW, CY + uy * r1 - sy * sW, -zS);

        if (goldBright) {
            q.add(new Vector3f[]{ m0f, lt0f, lt1f, m1f });
            q.add(new Vector3f[]{ lt0b, m0b, m1b, lt1b });
            q.add(new Vector3f[]{ lt0f, lt0b, lt1b, lt1f });
        } else {
            q.add(new Vector3f[]{ rt0f, m0f, m1f, rt1f });
            q.add(new Vector3f[]{ m0b, rt0b, rt1b, m1b });
            q.add(new Vector3f[]{ rt0b, rt0f, rt1f, rt1b });
        }
    }

    /**
     * A crown spike with a diamond cross-section. It starts from a point on the ring at radius
     * 5.15 and angle bAng, grows through base, collar and inner stations, then tapers to a tip at
     * totalLen along tAng. As with the clamps, each flag adds one half: bright the +n side, main
     * the −n side.
     */
    private static void addCrownSpikeFaceted(List<Vector3f[]> q, double bAng, double tAng, float totalLen, boolean goldBright) {
        float bx = 5.15f * (float) Math.cos(bAng), by = CY + 5.15f * (float) Math.sin(bAng);
        float dx = (float) Math.cos(tAng), dy = (float) Math.sin(tAng);
        float nx = -dy, ny = dx;
        float half = 0.60f;

        float baseInset = 1.40f;
        float baseLen = 1.66f;
        float collarLen = 1.92f;
        float outerLen = 2.18f;

        // At each of the base, collar and inner stations, the left and right points lie in the XY
        // plane, and the front and back points lie on the axis at z ±0.58, ±0.64 and ±0.50.
        Vector3f baseL = pt(bx + dx * baseInset + nx * half, by + dy * baseInset + ny * half, 0f);
        Vector3f baseR = pt(bx + dx * baseInset - nx * half, by + dy * baseInset - ny * half, 0f);
        Vector3f baseF = pt(bx + dx * baseLen,               by + dy * baseLen,               0.58f);
        Vector3f baseB = pt(bx + dx * baseLen,               by + dy * baseLen,               -0.58f);

        Vector3f collarL = pt(bx + dx * collarLen + nx * 0.68f, by + dy * collarLen + ny * 0.68f, 0f);
        Vector3f collarR = pt(bx + dx * collarLen - nx * 0.68f, by + dy * collarLen - ny * 0.68f, 0f);
        Vector3f collarF = pt(bx + dx * outerLen,                         by + dy * outerLen,                         0.64f);
        Vector3f collarB = pt(bx + dx * outerLen,                         by + dy * outerLen,                         -0.64f);

        Vector3f innerL = pt(bx + dx * collarLen + nx * 0.54f,            by + dy * collarLen + ny * 0.54f,            0f);
        Vector3f innerR = pt(bx + dx * collarLen - nx * 0.54f,            by + dy * collarLen - ny * 0.54f,            0f);
        Vector3f innerF = pt(bx + dx * outerLen,                           by + dy * outerLen,                           0.50f);
        Vector3f innerB = pt(bx + dx * outerLen,                           by + dy * outerLen,                           -0.50f);

        // The triangles that meet at the tip repeat it as their fourth vertex.
        Vector3f tip = pt(bx + dx * totalLen, by + dy * totalLen, 0f);

        if (goldBright) {
            q.add(new Vector3f[]{ baseL, baseF, collarF, collarL });
            q.add(new Vector3f[]{ collarL, collarF, innerF, innerL });
            q.add(new Vector3f[]{ innerL, innerF, tip, tip });
            q.add(new Vector3f[]{ baseB, baseL, collarL, collarB });
            q.add(new Vector3f[]{ collarB, collarL, innerL, innerB });
            q.add(new Vector3f[]{ innerB, innerL, tip, tip });
        } else {
            q.add(new Vector3f[]{ baseF, baseR, collarR, collarF });
            q.add(new Vector3f[]{ collarF, collarR, innerR, innerF });
            q.add(new Vector3f[]{ innerF, innerR, tip, tip });
            q.add(new Vector3f[]{ baseR, baseB, collarB, collarR });
            q.add(new Vector3f[]{ collarR, collarB, innerB, innerR });
            q.add(new Vector3f[]{ innerR, innerB, tip, tip });
        }
    }

    /**
     * Top edge of the cradle as a function of distance from the axis. Up to 1.48 it follows a
     * circular arc under ORB_Y; beyond that it rises linearly to 24.48 at 3.48. At 1.48 the arc
     * term is sqrt(2.3716 − 2.1904) = sqrt(0.1812), the value cupTop uses, so the two pieces meet.
     */
    private static float cradleTopY(float absX) {
        if (absX <= 1.48f) {
            return ORB_Y - (float) Math.sqrt(Math.max(0f, 2.3716f - absX * absX));
        }
        float t = (absX - 1.48f) / 2.0f;
        float cupTop = ORB_Y - (float) Math.sqrt(0.1811997890472412);
        return cupTop + t * (24.48f - cupTop);
    }

    /**
     * Middle edge: 21.85 on the axis, rising to about 23.86 at the 3.48 limit the callers use.
     */
    private static float cradleMidY(float absX) {
        float t = absX / 3.55f;
        return 21.85f + 2.05f * (float) Math.pow(t, 0.92);
    }

    /**
     * Bottom edge in two curves that meet at 0.68. The first climbs from 19.65 to 19.65 + 2.20 =
     * 21.85, where the second starts; the second rises to about 23.26 at 3.48.
     */
    private static float cradleBotY(float absX) {
        if (absX <= 0.68f) {
            float t = absX / 0.68f;
            return 19.65f + 2.20f * (float) Math.pow(t, 0.82);
        }
        float t = (absX - 0.68f) / 2.8999999f;
        return 21.85f + 1.45f * (float) Math.pow(t, 0.85);
    }

    /**
     * Cradle under the orb, built in 16 strips per side from the axis out to 3.48. The bright call
     * adds the top-to-middle faces and the top face on both sides. The main call adds the
     * middle-to-bottom faces for −X only; the +X half comes from addInnerYCradleShadow.
     */
    private static void addInnerYCradleGold(List<Vector3f[]> q, boolean bright) {
        int steps = 16;
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < steps; i++) {
                float a0 = 3.48f * i / steps;
                float a1 = 3.48f * (i + 1) / steps;
                float x0 = side * a0, x1 = side * a1;

                float top0 = cradleTopY(a0), top1 = cradleTopY(a1);
                float mid0 = cradleMidY(a0), mid1 = cradleMidY(a1);
                float bot0 = cradleBotY(a0), bot1 = cradleBotY(a1);

                float zClip = 0.22f;
                // Depth at the middle edge thins from 0.58 on the axis to 0.58 × 0.78 ≈ 0.45 at
                // the outer end. The top stays at ±0.22 and the bottom at ±0.16.
                float zMid0 = 0.58f * (1f - 0.22f * (a0 / 3.48f));
                float zMid1 = 0.58f * (1f - 0.22f * (a1 / 3.48f));

                Vector3f tF0 = pt(x0, top0, zClip), tF1 = pt(x1, top1, zClip);
                Vector3f tB0 = pt(x0, top0, -zClip), tB1 = pt(x1, top1, -zClip);
                Vector3f mF0 = pt(x0, mid0, zMid0), mF1 = pt(x1, mid1, zMid1);
                Vector3f mB0 = pt(x0, mid0, -zMid0), mB1 = pt(x1, mid1, -zMid1);
                Vector3f bF0 = pt(x0, bot0, 0.16f), bF1 = pt(x1, bot1, 0.16f);
                Vector3f bB0 = pt(x0, bot0, -0.16f), bB1 = pt(x1, bot1, -0.16f);

                // Winding is swapped between sides so that mirrored faces still get outward
                // normals from quad().
                if (bright) {
                    if (side > 0) {
                        q.add(new Vector3f[]{ mF0, mF1, tF1, tF0 });
                        q.add(new Vector3f[]{ tB0, tB1, mB1, mB0 });
                        q.add(new Vector3f[]{ tF0, tF1, tB1, tB0 });
                    } else {
                        q.add(new Vector3f[]{ tF0, tF1, mF1, mF0 });
                        q.add(new Vector3f[]{ mB0, mB1, tB1, tB0 });
                        q.add(new Vector3f[]{ tB0, tB1, tF1, tF0 });
                    }
                } else {
                    if (side < 0) {
                        q.add(new Vector3f[]{ mF0, mF1, bF1, bF0 });
                        q.add(new Vector3f[]{ bB0, bB1, mB1, mB0 });
                        q.add(new Vector3f[]{ bF0, bF1, bB1, bB0 });
                    }
                }
            }
        }
    }

    /**
     * The +X counterpart of the main call's lower cradle band: the same points, wound for the +X
     * side. The loop over a one-element array keeps the shape of the other builder.
     */
    private static void addInnerYCradleShadow(List<Vector3f[]> q) {
        int steps = 16;
        for (int side : new int[]{1}) {
            for (int i = 0; i < steps; i++) {
                float a0 = 3.48f * i / steps;
                float a1 = 3.48f * (i + 1) / steps;
                float x0 = side * a0, x1 = side * a1;

                float mid0 = cradleMidY(a0), mid1 = cradleMidY(a1);
                float bot0 = cradleBotY(a0), bot1 = cradleBotY(a1);

                float zMid0 = 0.58f * (1f - 0.22f * (a0 / 3.48f));
                float zMid1 = 0.58f * (1f - 0.22f * (a1 / 3.48f));

                Vector3f mF0 = pt(x0, mid0, zMid0), mF1 = pt(x1, mid1, zMid1);
                Vector3f mB0 = pt(x0, mid0, -zMid0), mB1 = pt(x1, mid1, -zMid1);
                Vector3f bF0 = pt(x0, bot0, 0.16f), bF1 = pt(x1, bot1, 0.16f);
                Vector3f bB0 = pt(x0, bot0, -0.16f), bB1 = pt(x1, bot1, -0.16f);

                q.add(new Vector3f[]{ bF0, bF1, mF1, mF0 });
                q.add(new Vector3f[]{ mB0, mB1, bB1, bB0 });
                q.add(new Vector3f[]{ bB0, bB1, bF1, bF0 });
            }
        }
    }


    /**
     * Flat wing plate beside the neck, with an edge wall around it. The six-point outline is
     * fanned from one centre on each face, which relies on each outline edge being seen straight
     * from (±1.15, 17.25).
     */
    private static void addSteppedWingGusset(List<Vector3f[]> q, int side) {
        // Closed side gusset: top bar -> stepped micro-arm -> outward blade -> lower cheek.
        float[][] flat = {
                {side * 0.58f, 15.65f},
                {side * 1.65f, 16.65f},
                {side * 1.48f, 16.92f},
                {side * 2.52f, 17.78f},
                {side * 2.52f, 18.25f},
                {side * 0.58f, 18.25f}
        };

        float zOuter = 0.32f;
        float zInner = 0.32f;
        Vector3f centerF = pt(side * 1.15f, 17.25f, zOuter);
        Vector3f centerB = pt(side * 1.15f, 17.25f, -zInner);
        for (int i = 0; i < flat.length; i++) {
            int ni = (i + 1) % flat.length;
            Vector3f p0f = pt(flat[i][0], flat[i][1], zOuter), p1f = pt(flat[ni][0], flat[ni][1], zOuter);
            Vector3f p0b = pt(flat[i][0], flat[i][1], -zInner), p1b = pt(flat[ni][0], flat[ni][1], -zInner);

            // Winding mirrors with side, so front fans face +Z and back fans face −Z on both
            // wings.
            if (side > 0) {
                q.add(new Vector3f[]{ centerF, p0f, p1f, p1f });
                q.add(new Vector3f[]{ centerB, p1b, p0b, p0b });
                q.add(new Vector3f[]{ p0f, p0b, p1b, p1f });
            } else {
                q.add(new Vector3f[]{ centerF, p1f, p0f, p0f });
                q.add(new Vector3f[]{ centerB, p0b, p1b, p1b });
                q.add(new Vector3f[]{ p0b, p0f, p1f, p1b });
            }
        }
    }

    /**
     * Each side gets a tapering crossbar arm of five hexagonal segments from x 0.55 to 5.62, then
     * a spiral scroll and a small sphere under the end of the arm.
     */
    private static void addCrossbarAndScrolls(List<Vector3f[]> q) {
        for (int side : new int[]{-1, 1}) {
            float[][] arm = {
                    {side * 0.55f, 18.22f, 0.30f, 0.44f},
                    {side * 1.85f, 18.28f, 0.30f, 0.42f},
                    {side * 3.35f, 18.38f, 0.28f, 0.40f},
                    {side * 4.65f, 18.42f, 0.24f, 0.36f},
                    {side * 5.25f, 18.45f, 0.18f, 0.28f},
                    {side * 5.62f, 18.54f, 0.04f, 0.08f}
            };
            for (int i = 0; i < arm.length - 1; i++) {
                float[] a = arm[i];
                float[] b = arm[i + 1];
                // Swapping the endpoints on −X makes each segment run toward +X again. That
                // reverses the winding, so the normals face outward on the mirrored arm.
                if (side > 0) {
                    addHorizontalBarSegment(q, a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
                } else {
                    addHorizontalBarSegment(q, b[0], b[1], b[2], b[3], a[0], a[1], a[2], a[3]);
                }
            }

            // Inward spiral scroll under the arm end
            float cx = side * 4.85f;
            float cy = 17.75f;
            int spiralSteps = 22;
            Vector3f[][] rings = new Vector3f[spiralSteps + 1][4];
            for (int i = 0; i <= spiralSteps; i++) {
                double t = i / (double) spiralSteps;
                // One full turn over 22 steps, starting at the top (90°). It turns clockwise seen
                // from +Z on the +X side and counterclockwise on −X. The radius shrinks from 0.66
                // to 0.66 × 0.28 ≈ 0.18.
                double a = Math.toRadians(90.0 - side * t * 360.0);
                float rad = 0.66f * (1f - 0.72f * (float) t);
                float rx = cx + rad * (float) Math.cos(a);
                float ry = cy + rad * (float) Math.sin(a);
                float tx = (float) Math.cos(a);
                float ty = (float) Math.sin(a);
                float wing = 0.24f * (1f - 0.35f * (float) t);
                float depth = 0.40f * (1f - 0.20f * (float) t);

                // Four-point diamond cross-section. Two points are offset by wing along the radial
                // direction (tx, ty) in the XY plane, and two lie on the path at ±depth in Z; both
                // sizes shrink along the spiral.
                rings[i][0] = pt(rx + tx * wing, ry + ty * wing, 0f);
                rings[i][1] = pt(rx, ry, depth);
                rings[i][2] = pt(rx - tx * wing, ry - ty * wing, 0f);
                rings[i][3] = pt(rx, ry, -depth);
            }
            for (int i = 0; i < spiralSteps; i++) {
                for (int k = 0; k < 4; k++) {
                    int nk = (k + 1) % 4;
                    if (side > 0) q.add(new Vector3f[]{ rings[i][k], rings[i + 1][k], rings[i + 1][nk], rings[i][nk] });
                    else q.add(new Vector3f[]{ rings[i][nk], rings[i + 1][nk], rings[i + 1][k], rings[i][k] });
                }
            }
            // A sphere of radius 0.24 marks the spiral centre at (±4.85, 17.75).
            addSphereAt(q, cx, cy, 0f, 0.24f, 6, 8);
        }
    }

    /**
     * Flat teardrop fanned from a raised tip, placed at 36% of the height, out to a rim at zBase.
     * front selects the winding for the side the gem faces.
     */
    private static void addTeardropGem(List<Vector3f[]> q, float cx, float yBot, float yTop, float maxRadius, float zBase, float zTip, boolean front) {
        int segs = 14;
        float cy = yBot + (yTop - yBot) * 0.36f;
        Vector3f tip = pt(cx, cy, zTip);
        for (int i = 0; i < segs; i++) {
            double a0 = 2 * Math.PI * i / segs;
            double a1 = 2 * Math.PI * (i + 1) / segs;
            Vector3f p0 = teardropRimPoint(cx, yBot, yTop, maxRadius, zBase, a0);
            Vector3f p1 = teardropRimPoint(cx, yBot, yTop, maxRadius, zBase, a1);
            if (front) q.add(new Vector3f[]{ tip, p0, p1, p1 });
            else q.add(new Vector3f[]{ tip, p1, p0, p0 });
        }
    }

    /**
     * Maps a rim angle to a point. sin picks the height, with the bottom at −90° and the top at
     * 90°. |cos| times (1 − u)^0.72 picks the half-width, so the rim narrows to a point at the
     * top. Worked at a = 0: u = 0.5, width 0.5^0.72 × 1.35 ≈ 0.82, times maxRadius 0.27 ≈ 0.22.
     */
    private static Vector3f teardropRimPoint(float cx, float yBot, float yTop, float maxRadius, float zBase, double a) {
        float s = (float) Math.sin(a);
        float c = (float) Math.cos(a);
        float u = 0.5f * (s + 1f);
        float y = yBot + u * (yTop - yBot);

        // sqrt(1 − s²) equals |cos a|, so the side is restored below from the sign of c.
        float env = (float) (Math.pow(1f - u, 0.72) * Math.sqrt(Math.max(0f, 1f - s * s)) * 1.35);
        float rx = cx + maxRadius * (c >= 0f ? env : -env);
        return pt(rx, y, zBase);
    }

    /**
     * Latitude-longitude sphere. Rings step phi from the top pole (y = cy + r) to the bottom, and
     * segs step around Y. Quads that touch a pole have two vertices on it.
     */
    private static void addSphereAt(List<Vector3f[]> q, float cx, float cy, float cz, float r, int rings, int segs) {
        for (int i = 0; i < rings; i++) {
            double phi0 = Math.PI * i / rings;
            double phi1 = Math.PI * (i + 1) / rings;
            float y0 = cy + r * (float) Math.cos(phi0);
            float y1 = cy + r * (float) Math.cos(phi1);
            float rr0 = r * (float) Math.sin(phi0);
            float rr1 = r * (float) Math.sin(phi1);
            for (int j = 0; j < segs; j++) {
                double th0 = 2 * Math.PI * j / segs;
                double th1 = 2 * Math.PI * (j + 1) / segs;
                Vector3f p0 = pt(cx + rr0 * (float) Math.cos(th0), y0, cz + rr0 * (float) Math.sin(th0));
                Vector3f p1 = pt(cx + rr1 * (float) Math.cos(th0), y1, cz + rr1 * (float) Math.sin(th0));
                Vector3f p2 = pt(cx + rr1 * (float) Math.cos(th1), y1, cz + rr1 * (float) Math.sin(th1));
                Vector3f p3 = pt(cx + rr0 * (float) Math.cos(th1), y0, cz + rr0 * (float) Math.sin(th1));
                q.add(new Vector3f[]{ p0, p1, p2, p3 });
            }
        }
    }

    /**
     * Bar segment between two hexagonal profiles at x0 and x1, each with half-height hy and
     * half-depth hz. The six side quads run from the first profile to the second, so the order of
     * the endpoints decides the winding.
     */
    private static void addHorizontalBarSegment(List<Vector3f[]> q,
                                                float x0, float y0, float hy0, float hz0,
                                                float x1, float y1, float hy1, float hz1) {
        // Hexagonal section (x,y profile, depth z)
        float[][] p0 = {
                {x0, y0 + hy0, 0f},
                {x0, y0 + 0.5f * hy0, hz0},
                {x0, y0 - 0.5f * hy0, hz0},
                {x0, y0 - hy0, 0f},
                {x0, y0 - 0.5f * hy0, -hz0},
                {x0, y0 + 0.5f * hy0, -hz0}
        };
        float[][] p1 = {
                {x1, y1 + hy1, 0f},
                {x1, y1 + 0.5f * hy1, hz1},
                {x1, y1 - 0.5f * hy1, hz1},
                {x1, y1 - hy1, 0f},
                {x1, y1 - 0.5f * hy1, -hz1},
                {x1, y1 + 0.5f * hy1, -hz1}
        };
        for (int i = 0; i < 6; i++) {
            int nk = (i + 1) % 6;
            q.add(new Vector3f[]{ pt(p0[i][0], p0[i][1], p0[i][2]), pt(p1[i][0], p1[i][1], p1[i][2]),
                    pt(p1[nk][0], p1[nk][1], p1[nk][2]), pt(p0[nk][0], p0[nk][1], p0[nk][2]) });
        }
    }

    /**
     * Lofts a fin through rows of {y, inner x, outer x, half-thickness}. Each row is a diamond in
     * the XZ plane: inner and outer points at z 0, middle points at ±thickness. After the last row
     * a single quad caps the fin, with its inner point raised 0.25 and its outer point lowered
     * 0.15. The flag only selects winding, and addFinPommel passes true for +X.
     */
    private static void addWingFin(List<Vector3f[]> q, float[][] keys, boolean left) {
        for (int i = 0; i < keys.length - 1; i++) {
            float y0 = keys[i][0], tin0 = keys[i][1], tout0 = keys[i][2], th0 = keys[i][3];
            float y1 = keys[i + 1][0], tin1 = keys[i + 1][1], tout1 = keys[i + 1][2], th1 = keys[i + 1][3];
            float mid0 = (tin0 + tout0) * 0.5f;
            float mid1 = (tin1 + tout1) * 0.5f;

            Vector3f[] r0 = new Vector3f[] { pt(tin0, y0, 0f), pt(mid0, y0, th0), pt(tout0, y0, 0f), pt(mid0, y0, -th0) };
            Vector3f[] r1 = new Vector3f[] { pt(tin1, y1, 0f), pt(mid1, y1, th1), pt(tout1, y1, 0f), pt(mid1, y1, -th1) };
            for (int k = 0; k < 4; k++) {
                int nk = (k + 1) % 4;
                if (left) q.add(new Vector3f[]{ r0[k], r1[k], r1[nk], r0[nk] });
                else q.add(new Vector3f[]{ r0[nk], r1[nk], r1[k], r0[k] });
            }
        }

        float[] tk = keys[keys.length - 1];
        float ty = tk[0], tin = tk[1], tout = tk[2], tz = tk[3];
        float tMid = (tin + tout) * 0.5f;
        Vector3f tip0 = pt(tin, ty + 0.25f, 0f);
        Vector3f tip1 = pt(tMid, ty + 0.12f, tz);
        Vector3f tip2 = pt(tout, ty - 0.15f, 0f);
        Vector3f tip3 = pt(tMid, ty + 0.12f, -tz);
        if (left) q.add(new Vector3f[]{ tip0, tip3, tip2, tip1 });
        else q.add(new Vector3f[]{ tip0, tip1, tip2, tip3 });
    }

    /**
     * Pommel below the lower shaft: a stem that swells to 0.96 by 0.78, narrows, then closes to a
     * point, plus a fin on each side.
     */
    private static void addFinPommel(List<Vector3f[]> q) {
        // The last row at −40.10 is above the one at −40.40, so addLoftOctagon flips the winding
        // of that closing band to keep it outward.
        float[][] stem = {
                {-37.80f, 0.68f, 0.68f},
                {-39.20f, 0.96f, 0.78f},
                {-40.40f, 0.52f, 0.44f},
                {-40.10f, 0.00f, 0.00f}
        };
        addLoftOctagon(q, stem, 0f, 0f);
        for (int side : new int[]{-1, 1}) {
            float[][] wing = {
                    {-37.90f, side * 0.42f, side * 0.72f, 0.24f},
                    {-39.50f, side * 0.50f, side * 1.28f, 0.28f},
                    {-40.80f, side * 0.58f, side * 1.62f, 0.22f},
                    {-41.45f, side * 1.15f, side * 1.74f, 0.10f}
            };
            addWingFin(q, wing, side > 0);
        }
    }

    /**
     * Short bead around the axis: three rows with full radius r at y and 0.78 r at y ± h/2. For y
     * 5.8, h 0.34 and r 0.82, the rows sit at 5.63, 5.8 and 5.97 with radii 0.64, 0.82 and 0.64.
     */
    private static void addHorizontalCollar(List<Vector3f[]> q, float y, float h, float r) {
        float y0 = y - h * 0.5f;
        float y1 = y + h * 0.5f;
        float rr = r * 0.78f;
        float[][] levels = {
                {y0, rr, rr},
                {y, r, r},
                {y1, rr, rr}
        };
        addLoftOctagon(q, levels, 0f, 0f);
    }

    /**
     * Lofts an octagonal tube through rows of {y, x radius, z radius} around (cx, cz). Each pair
     * of consecutive rows gives eight side quads; no end caps are added, and fewer than two rows
     * give nothing. A radius of zero collapses a row to a point, which closes the tube.
     */
    private static void addLoftOctagon(List<Vector3f[]> q, float[][] levels, float cx, float cz) {
        int faces = 8;
        int rings = levels.length;
        Vector3f[][] pts = new Vector3f[rings][faces];
        for (int i = 0; i < rings; i++) {
            float y = levels[i][0];
            float rx = levels[i][1];
            float rz = levels[i][2];
            for (int j = 0; j < faces; j++) {
                // Vertices sit at 22.5° plus multiples of 45°, so the octagon's flat faces, not
                // its corners, face ±X and ±Z.
                double a = (j + 0.5) * Math.PI / 4.0;
                pts[i][j] = pt(cx + rx * (float) Math.cos(a), y, cz + rz * (float) Math.sin(a));
            }
        }

        for (int i = 0; i < rings - 1; i++) {
            // Winding follows the direction between rows, so normals point outward whether a
            // profile is listed upward or downward.
            boolean ascending = levels[i + 1][0] >= levels[i][0];
            for (int j = 0; j < faces; j++) {
                int nj = (j + 1) % faces;
                if (ascending) {
                    q.add(new Vector3f[]{ pts[i][j], pts[i + 1][j], pts[i + 1][nj], pts[i][nj] });
                } else {
                    q.add(new Vector3f[]{ pts[i][nj], pts[i + 1][nj], pts[i + 1][j], pts[i][j] });
                }
            }
        }
    }

    /**
     * Sphere at the origin for the orb shells, positioned later by the mana_core pose.
     */
    private static Vector3f[][] createSphereQuads(float r, int rings, int segs) {
        List<Vector3f[]> q = new java.util.ArrayList<>();
        addSphereAt(q, 0f, 0f, 0f, r, rings, segs);
        return q.toArray(new Vector3f[0][]);
    }
}
