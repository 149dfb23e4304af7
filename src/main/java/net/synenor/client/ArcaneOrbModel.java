/*
 * Builds the orb's geometry fresh on every call through SyneNorGeometry, with two entry points:
 * renderCharge for the in-hand charging disc and render for the fired projectile. Both set
 * additive blending, depth testing with depth writes off and culling off, then draw several
 * position-and-colour meshes. A finally block restores depth writes, culling and the default blend
 * even if a draw fails. The shared helpers build spheres, flat rings and spiral ribbons, and none
 * of them alters the caller's matrix.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import net.synenor.client.compat.SyneNorGeometry;

import org.joml.Matrix4f;

/**
 * Runtime mesh generator for the Arcane Orb's particle core and tiered
 * energy rings. Built completely dynamically using additive blending and depth masking.
 *
 * Layered Construction:
 * 1. Core: 640 gradient white-cyan quads forming a flat glowing disc.
 * 2. Energy Rings: Multiple layers of gradient-glowing rotating rings.
 */
public final class ArcaneOrbModel {

    // ========================================================================
    // Gradient Falloff Engine
    // ========================================================================

    /**
     * Falloff curve (1 - x²)² for particle alpha decay.
     * Gives a softer, more organic edge fade vs a linear ramp.
     *
     * @param normalizedStep 0.0 (center/opaque) → 1.0 (edge/transparent)
     * @return alpha multiplier in range [0, 1]
     */
    public static float chargeGlowAlpha(float normalizedStep) {
        // The result is clamped at zero, so inputs past 1 give 0; for example, 0.5 gives (1 -
        // 0.25)² = 0.5625.
        float val = Math.max(0.0f, 1.0f - normalizedStep * normalizedStep);
        return val * val;
    }

    // ========================================================================
    // Charge-Phase Render Loop
    // ========================================================================

    /**
     * Renders a gradient-glowing particle core plus two energy rings for the
     * in-hand charge animation (before the projectile is fired).
     *
     * @param tierFloat Charge intensity 0.0 (just started) → 1.0 (full charge)
     */
    public static void renderCharge(Matrix4f poseMatrix, float scale, float ageInTicks, float tierFloat) {
        SyneNorGeometry.enableBlend();
        SyneNorGeometry.additiveBlend();
        SyneNorGeometry.enableDepthTest();
        SyneNorGeometry.depthMask(false);
        SyneNorGeometry.disableCull();
        SyneNorGeometry.colored();

        try {
            // ----------------------------------------------------------------
            // 1. Draw the Particle Core (640 glowing quads)
            // ----------------------------------------------------------------
            int density = 64;
            int layers = 10;
            // Angular width of one of the 64 wedges, 2π/64 radians.
            float coreWidth = (float) (Math.PI * 2.0) / density;

            BufferBuilder chargeCore = SyneNorGeometry.begin(PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_COLOR);

            for (int y = 0; y < layers; y++) {
                for (int x = 0; x < density; x++) {
                    for (int i = 0; i < 4; i++) {
                        // Vertices 0 to 3 walk the quad's corners (inner, outer, outer-next,
                        // inner-next): i 1 and 2 take the next ring out, and i 2 and 3 take the
                        // next wedge round. nY runs from 0 at the centre to 1 at the rim, which
                        // sits at 1.65 × scale.
                        float nY = (float) (y + ((i == 1 || i == 2) ? 1 : 0)) / layers;
                        float angle = (x + ((i == 2 || i == 3) ? 1 : 0)) * coreWidth;

                        float cX = (float) Math.cos(angle) * nY * scale * 1.65f;
                        float cY = (float) Math.sin(angle) * nY * scale * 1.65f;
                        float cZ = 0.0f;

                        // Colour shifts from (190, 255, 255) at the centre toward (0, 175, 255) at
                        // the rim. At nY 0.5 the falloff is exp(-3.5) ≈ 0.03, giving red 5 and
                        // green 177.
                        float radialFalloff = (float) Math.exp(-(nY * nY) * 14.0f);
                        int gRed = (int) (190.0f * radialFalloff);
                        int gGreen = (int) (175.0f + 80.0f * radialFalloff);
                        int gBlue = 255;

                        // Centre alpha is 190 at tier 0 and 255 at tier 1, fading to 0 at the rim
                        // through chargeGlowAlpha.
                        int gAlpha = (int) (chargeGlowAlpha(nY) * (190.0f + 65.0f * tierFloat));
                        chargeCore.addVertex(poseMatrix, cX, cY, cZ).setColor(gRed, gGreen, gBlue, gAlpha);
                    }
                }
            }
            SyneNorGeometry.draw(chargeCore.buildOrThrow());

            // ----------------------------------------------------------------
            // 2. Emit energy rings
            // ----------------------------------------------------------------
            renderEnergyRing(poseMatrix, scale * 1.05f, scale * 0.025f, 72.0f, 12.0f, ageInTicks * 3.0f, 40, 230, 255, (int) (95.0f + 65.0f * tierFloat));
            renderEnergyRing(poseMatrix, scale * 1.28f, scale * 0.016f, 48.0f, -30.0f, -ageInTicks * 2.0f, 110, 170, 255, (int) (65.0f + 45.0f * tierFloat));

        } finally {
            // This runs even if a draw throws, so depth writes, culling and blending are restored
            // for later rendering.
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.enableCull();
            SyneNorGeometry.defaultBlendFunc();
            SyneNorGeometry.disableBlend();
        }
    }

    // ========================================================================
    // Flying-Projectile Render Loop
    // ========================================================================

    /**
     * Renders all organic layers of the flying projectile point (called when the
     * charged orb has been fired and is travelling).
     *
     * @param chargeLevel charge ratio, 0.0 → 1.0
     */
    public static void render(Matrix4f poseMatrix, float scale, float ageInTicks, float chargeLevel) {
        SyneNorGeometry.enableBlend();
        SyneNorGeometry.additiveBlend();
        SyneNorGeometry.enableDepthTest();
        SyneNorGeometry.depthMask(false);
        SyneNorGeometry.disableCull();
        SyneNorGeometry.colored();

        try {
            // 1. INNER CORE SPHERE
            float coreScale = scale * 0.46f;
            // Each layer's spin rate grows with chargeLevel; the core turns 32 degrees per tick at
            // 0 and 172 at 1.
            float coreSpin = ageInTicks * (32.0F + chargeLevel * 140.0F);
            // Alpha reaches 255, 190 and 95 for the core, shell and halo at chargeLevel 1, so the
            // outer layers stay fainter.
            renderSphere(poseMatrix, coreScale, coreSpin, coreSpin * 0.8f, 0f, 220, 255, 255, (int) (200 + chargeLevel * 55));

            // 2. MID-LAYER SHELL
            float bubbleScale = scale * 0.88f;
            float bubbleSpin = -ageInTicks * (24.0F + chargeLevel * 110.0F);
            renderSphere(poseMatrix, bubbleScale, bubbleSpin, 0f, ageInTicks * (28.0F + chargeLevel * 120.0F), 0, 240, 255, (int) (110 + chargeLevel * 80));

            // 3. OUTER BLUE HALO
            float chaosScale = scale * 1.12f;
            float chaosSpin = ageInTicks * (16.0F + chargeLevel * 80.0F);
            renderSphere(poseMatrix, chaosScale, chaosSpin, -ageInTicks * 14.0f, ageInTicks * 12.0f, 40, 160, 255, (int) (45 + chargeLevel * 50));

            // 4. FIRST SPINNING ENERGY GYRO-RING
            renderEnergyRing(poseMatrix, scale * 1.32f, scale * 0.05f, 45.0f, 0.0f, ageInTicks * (45.0F + chargeLevel * 240.0F), 0, 255, 255, (int) (140 + chargeLevel * 100));

            // 5. SECOND SPINNING ENERGY GYRO-RING (opposite inclination)
            renderEnergyRing(poseMatrix, scale * 1.48f, scale * 0.045f, 0.0f, -55.0f, -ageInTicks * (55.0F + chargeLevel * 270.0F), 80, 200, 255, (int) (130 + chargeLevel * 90));

            // 6. THIRD ENERGY RING, fading in from charge 0.35
            if (chargeLevel >= 0.35f) {
                // Fades the third ring in over chargeLevel 0.35 to 0.65. For example, 0.5 gives a
                // fade of 0.5 and alpha 85, and from 0.65 on the alpha stays at 170.
                float discFade = Math.min(1.0f, (chargeLevel - 0.35f) / 0.30f);
                renderEnergyRing(poseMatrix, scale * 1.62f, scale * 0.04f, 70.0f, 35.0f, ageInTicks * (75.0F + chargeLevel * 340.0F), 175, 95, 255, (int) (discFade * 170));
            }

            // 7. SPIRALING CYAN/BLUE MAGIC TENTACLES
            renderInwardSpirals(poseMatrix, scale, ageInTicks, chargeLevel);
        } finally {
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.enableCull();
            SyneNorGeometry.defaultBlendFunc();
            SyneNorGeometry.disableBlend();
        }
    }

    // ========================================================================
    // Dynamic Energy Geometry Builders
    // ========================================================================

    private static void renderSphere(Matrix4f pose, float r, float angleY, float angleX, float angleZ, int red, int green, int blue, int alpha) {
        // Rotates a copy, so the caller's matrix is unchanged for the next layer; the rotations
        // are composed onto it in Y, X, Z order.
        Matrix4f matrix = new Matrix4f(pose);
        matrix.rotateY((float) Math.toRadians(angleY));
        matrix.rotateX((float) Math.toRadians(angleX));
        matrix.rotateZ((float) Math.toRadians(angleZ));

        int steps = 8;
        int wrap = 12;

        // Eight latitude bands run from the south pole (-π/2) to the north pole, each drawn as its
        // own triangle strip. Each band edge has height r·sin θ and radius r·cos θ.
        for (int i = 0; i < steps; i++) {
            float theta1 = -(float) Math.PI / 2.0F + (float) Math.PI * i / steps;
            float theta2 = -(float) Math.PI / 2.0F + (float) Math.PI * (i + 1) / steps;

            float y1 = r * (float) Math.sin(theta1);
            float y2 = r * (float) Math.sin(theta2);
            float curR1 = r * (float) Math.cos(theta1);
            float curR2 = r * (float) Math.cos(theta2);

            BufferBuilder buf = SyneNorGeometry.begin(PrimitiveTopology.TRIANGLE_STRIP,
                DefaultVertexFormat.POSITION_COLOR);
            // j runs to wrap inclusive, so the thirteenth vertex pair repeats angle 0 at 2π and
            // closes the seam.
            for (int j = 0; j <= wrap; j++) {
                float phi = (float) (Math.PI * 2.0) * j / wrap;
                float xCos = (float) Math.cos(phi);
                float zSin = (float) Math.sin(phi);
                buf.addVertex(matrix, curR1 * xCos, y1, curR1 * zSin).setColor(red, green, blue, alpha);
                buf.addVertex(matrix, curR2 * xCos, y2, curR2 * zSin).setColor(red, green, blue, alpha);
            }
            SyneNorGeometry.draw(buf.buildOrThrow());
        }
    }

    /**
     * Draws a flat annulus in the local XZ plane, 2 × thickness wide. pitch tilts it about X and
     * yaw about Z, while roll turns it about its own Y normal, so a time-based roll spins it
     * within its plane.
     */
    private static void renderEnergyRing(Matrix4f pose, float r, float thickness, float pitch, float yaw, float roll, int red, int green, int blue, int alpha) {
        Matrix4f matrix = new Matrix4f(pose);
        matrix.rotateX((float) Math.toRadians(pitch));
        matrix.rotateZ((float) Math.toRadians(yaw));
        matrix.rotateY((float) Math.toRadians(roll));

        int steps = 24;
        BufferBuilder buf = SyneNorGeometry.begin(PrimitiveTopology.TRIANGLE_STRIP,
            DefaultVertexFormat.POSITION_COLOR);
        // The inclusive bound repeats the first angle, closing the loop of 24 segments.
        for (int i = 0; i <= steps; i++) {
            float angle = (float) (Math.PI * 2.0) * i / steps;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);

            float innerR = r - thickness;
            float outerR = r + thickness;

            buf.addVertex(matrix, innerR * cos, 0.0f, innerR * sin).setColor(red, green, blue, alpha);
            // The outer edge gets half the alpha (by integer division), so each ring fades outward
            // across its width.
            buf.addVertex(matrix, outerR * cos, 0.0f, outerR * sin).setColor(red, green, blue, alpha / 2);
        }
        SyneNorGeometry.draw(buf.buildOrThrow());
    }

    /**
     * Draws three ribbons, 120 degrees apart, that spiral inward from 2.4 × scale to 0.8 × scale.
     * Each unwinds 6.5 radians along its length, while rotationOffset, in radians, turns all three
     * over time.
     */
    private static void renderInwardSpirals(Matrix4f pose, float scale, float ageInTicks, float chargeLevel) {
        int branches = 3;
        int segments = 22;
        float startR = scale * 2.4f;
        float endR = scale * 0.8f;
        float rotationOffset = ageInTicks * (0.8F + chargeLevel * 3.4F);

        for (int b = 0; b < branches; b++) {
            float offset = (float) b * (float) (Math.PI * 2.0) / branches;
            BufferBuilder buf = SyneNorGeometry.begin(PrimitiveTopology.TRIANGLE_STRIP,
                DefaultVertexFormat.POSITION_COLOR);

            for (int s = 0; s <= segments; s++) {
                float progress = (float) s / segments;
                float r = startR + (endR - startR) * progress;
                float angle = offset + (1.0f - progress) * 6.5f - rotationOffset;

                // Heights use absolute units, not scale: even branches start 0.32 above and odd
                // ones 0.32 below, and both reach 0 at the inner end.
                float y = (1.0f - progress) * (b % 2 == 0 ? 0.32f : -0.32f);
                // sin(progress·π) is 0 at both ends and 1 at the midpoint, so each ribbon is
                // pinched and invisible at its ends. At the middle it is 0.1 × scale tall, with
                // alpha 70 + 80 × chargeLevel.
                float taper = (float) (Math.sin(progress * Math.PI)) * 0.05f * scale;
                float alpha = (float) (Math.sin(progress * Math.PI)) * (70.0F + chargeLevel * 80.0F);

                float curX = r * (float) Math.cos(angle);
                float curZ = r * (float) Math.sin(angle);

                // The two vertices share x and z and differ only in height, so the strip is a
                // vertical ribbon with a cyan lower edge and a lighter blue upper edge.
                buf.addVertex(pose, curX, y - taper, curZ).setColor(0, 245, 255, (int) alpha);
                buf.addVertex(pose, curX, y + taper, curZ).setColor(120, 210, 255, (int) alpha);
            }
            SyneNorGeometry.draw(buf.buildOrThrow());
        }
    }
}
