/*
 * Builds the boulder projectile's look each frame from untextured position/colour vertices sent
 * through SyneNorGeometry. render draws the opaque stone shell and its front cap first, then two
 * additive bands over it. renderChargeWind draws two ribbons whose centre points come from
 * chargeWindPoint, faded by chargeWindVisibility and turned by chargeWindRotation. Both render
 * methods set blend, depth and cull state up front and restore depth writes, culling, blend
 * function and blending in a finally block, so later draws start from a known state even if
 * building a buffer throws.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import net.synenor.client.compat.SyneNorGeometry;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Procedural stone cannonball for the boulder projectile, built entirely
 * from position/colour geometry: a tapered stone shell with a front cap,
 * additive glowing bands scaled by charge, and a charge-up wind spiral.
 */
public final class StoneCannonModel {

    /**
     * Point on the charge-wind spiral. The spiral starts just in front of
     * the nose and winds backwards along -z while its radius opens up.
     */
    public static Vector3f chargeWindPoint(
        float fraction,
        float anchorPhase,
        float scale,
        float chargeFraction
    ) {
        // Angle span in radians swept along the spiral: 7 with no charge and 10 at full charge, so
        // more charge winds it tighter.
        float turns = 7F + chargeFraction * 3F;
        float angle = anchorPhase - fraction * turns;
        // sin(fraction·π/2) climbs quickly and then flattens, so the radius opens near the nose
        // and levels off towards the tail: 0.08 at the start, and 1.73 at the end with no charge
        // or 1.38 at full charge.
        float outflow = (float) Math.sin(fraction * Math.PI * 0.50D);
        float radius = 0.08F + outflow * (1.65F - chargeFraction * 0.35F);
        // 2.45 equals -0.75 + 3.20, the pointed end of the shell built by surface, so the spiral
        // starts at the shell's tip. Only z is scaled; x and y are not.
        float nose = 2.45F * scale;
        float x = (float) Math.cos(angle) * radius;
        float y = (float) Math.sin(angle) * radius;
        // Linear interpolation from the nose to the tail. With scale 1 and charge 1, z runs from
        // 2.45 down to -6.5.
        float z = nose + fraction * (-4F - chargeFraction * 2.5F - nose);
        return new Vector3f(x, y, z);
    }

    /** Smoothstep fade-in of the charge wind between ticks 20 and 44. */
    public static float chargeWindVisibility(float tick) {
        // Clamped to 0..1 before the smoothstep. For example, tick 26 gives 0.25 and then
        // 0.0625·2.5 ≈ 0.156.
        float visibleAt = Math.max(0F, Math.min(1F, (tick - 20F) / 24F));
        return visibleAt * visibleAt * (3F - 2F * visibleAt);
    }

    /**
     * Drill rotation for the charge pose: accelerates quadratically up to
     * tick 80, then keeps turning at a constant extra rate.
     */
    public static float chargeDrillRotation(float tick) {
        // The extra rate of 72 after tick 80 equals the slope of 0.45·t² at t = 80 (0.9·80), so
        // the speed does not jump. At tick 80 the rotation is 4960 + 2880 = 7840, and after that
        // it grows by 134 per tick.
        float spooling = Math.min(tick, 80F);
        return tick * 62F
            + spooling * spooling * 0.45F
            + Math.max(0F, tick - 80F) * 72F;
    }

    /**
     * Wind rotation: starts at tick 20, accelerates for 60 ticks, then
     * keeps turning at a constant extra rate.
     */
    public static float chargeWindRotation(float tick) {
        // The 0.672 tail rate matches the slope of 0.0056·s² at s = 60 (0.0112·60), so the turn
        // rate stays continuous. At tick 80 the result is 50.4 + 20.16 = 70.56.
        float winding = Math.max(0F, tick - 20F);
        float spooling = Math.min(winding, 60F);
        return winding * 0.84F
            + spooling * spooling * 0.0056F
            + Math.max(0F, winding - 60F) * 0.672F;
    }

    /**
     * Renders two additive spiral ribbons in the local cannonball
     * coordinate space.
     */
    public static void renderChargeWind(
        Matrix4f pose,
        float scale,
        float animationTick,
        float chargeFraction
    ) {
        float visibility = chargeWindVisibility(animationTick);
        // Returns before any state is touched, so up to tick 20 there is nothing to restore.
        if (visibility <= 0F) return;

        SyneNorGeometry.enableBlend();
        SyneNorGeometry.additiveBlend();
        SyneNorGeometry.enableDepthTest();
        SyneNorGeometry.disableCull();
        // Depth testing stays on, so the ribbons are hidden behind solid geometry. Depth writes
        // are off, so overlapping translucent ribbons do not cut each other out. Culling is off,
        // so both faces show.
        SyneNorGeometry.depthMask(false);
        SyneNorGeometry.colored();
        final int segments = 80;
        final float rotation = chargeWindRotation(animationTick);
        try {
            for (int arm = 0; arm < 2; arm++) {
                BufferBuilder builder = SyneNorGeometry.begin(
                    PrimitiveTopology.TRIANGLE_STRIP,
                    DefaultVertexFormat.POSITION_COLOR
                );
                for (int segment = 0; segment <= segments; segment++) {
                    float fraction = segment / (float) segments;
                    // Adding π to the second arm puts the two ribbons on opposite sides of the
                    // spiral axis.
                    float anchor = arm * (float) Math.PI + rotation;
                    Vector3f point = chargeWindPoint(
                        fraction,
                        anchor,
                        scale,
                        chargeFraction
                    );
                    // Repeats the angle formula from chargeWindPoint. If the turns expression
                    // changes there, it must change here too, or the edge offsets no longer follow
                    // the spiral.
                    float tangentAngle = anchor - fraction * (7F + chargeFraction * 3F);
                    // sin(π·fraction)^0.75 is 0 at both ends and 1 in the middle, so width and
                    // alpha taper to nothing at the nose and the tail. Raising it to a power below
                    // 1 widens the peak; at 0.25 it gives about 0.77 instead of 0.71.
                    float profile = (float) Math.pow(
                        Math.sin(fraction * Math.PI),
                        0.75D
                    );
                    float width = profile * (0.12F + chargeFraction * 0.22F);
                    // Gaussian dip in opacity where the ribbon passes
                    // z ~= -1.85 in local space.
                    float lensCenterZ = -1.85F;
                    float lensWidth = 0.65F;
                    float throughLens = (float) Math.exp(
                        -Math.pow((point.z - lensCenterZ) / lensWidth, 2D)
                    );
                    // At z = -1.85 the lens factor falls to 0.35. One lensWidth away, at z = -2.5
                    // or -1.2, it is about 0.76.
                    float lens = 1F - 0.65F * throughLens;
                    // Peaks at 100 with full charge. All other factors are at most 1, and the int
                    // cast truncates.
                    int alpha = (int) (
                        (58F + chargeFraction * 42F) * profile * lens * visibility
                    );
                    // Each segment adds one vertex per side, so the strip's 162 vertices form 80
                    // quads.
                    for (int side : new int[] { -1, 1 }) {
                        // Offset both edges of the ribbon along the
                        // in-plane normal of the spiral.
                        float x = point.x
                            - side * (float) Math.sin(tangentAngle) * width;
                        float y = point.y
                            + side * (float) Math.cos(tangentAngle) * width;
                        builder.addVertex(pose, x, y, point.z)
                            .setColor(220, 242, 255, alpha);
                    }
                }
                // Each arm is its own strip, so no triangles bridge the end of one arm to the
                // start of the other.
                SyneNorGeometry.draw(builder.buildOrThrow());
            }
        } finally {
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.enableCull();
            SyneNorGeometry.defaultBlendFunc();
            SyneNorGeometry.disableBlend();
        }
    }

    /** Local coordinate on the tapered, slightly irregular stone shell. */
    public static Vector3f surface(float ringFraction, float slice) {
        // Radius narrows towards the tail with a small wavy deformation.
        float deformation = (float) Math.pow(1F - ringFraction, 0.80D)
            * (0.400F + 0.065F * (float) Math.cos(slice * 3F - ringFraction * 18F));
        float x = (float) Math.cos(slice) * deformation;
        float y = (float) Math.sin(slice) * deformation;
        // Runs from -0.75 at the front ring to 2.45 at the tail. There the pow factor is 0, so the
        // shell closes to a point.
        float z = -0.75F + ringFraction * 3.20F;
        return new Vector3f(x, y, z);
    }

    public static void render(
        Matrix4f pose, float scale, float animationTick, float chargeFraction
    ) {
        // Opaque pass: blending off and depth writes on, so the additive bands drawn later are
        // depth-tested against the finished stone.
        SyneNorGeometry.enableDepthTest();
        SyneNorGeometry.disableBlend();
        SyneNorGeometry.depthMask(true);
        SyneNorGeometry.colored();
        SyneNorGeometry.disableCull();
        try {
            BufferBuilder stone = SyneNorGeometry.begin(
                PrimitiveTopology.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR
            );
            final int rings = 16;
            final int slices = 24;
            // 16 rings × 24 slices gives 384 quads, which is 2304 vertices in the triangle list.
            for (int ring = 0; ring < rings; ring++) {
                for (int slice = 0; slice < slices; slice++) {
                    float r0 = ring / (float) rings;
                    float r1 = (ring + 1) / (float) rings;
                    float a0 = slice * (float) Math.PI * 2F / slices;
                    float a1 = (slice + 1) * (float) Math.PI * 2F / slices;
                    Vector3f p00 = surface(r0, a0);
                    Vector3f p01 = surface(r0, a1);
                    Vector3f p11 = surface(r1, a1);
                    Vector3f p10 = surface(r1, a0);

                    // Directional shading plus a small deterministic
                    // per-face variation.
                    float shade = 0.60F + 0.30F * (float) Math.cos(a0 - 0.70D)
                        + 0.08F * (float) Math.sin(ring * 2.3D + slice * 4.1D);
                    int red = (int) (160F * shade);
                    int green = (int) (124F * shade);
                    int blue = (int) (83F * shade);

                    // Splits the quad into two triangles that share the p00–p11 diagonal.
                    for (Vector3f point : new Vector3f[] {
                        p00, p01, p11, p00, p11, p10
                    }) {
                        stone.addVertex(
                            pose,
                            point.x * scale,
                            point.y * scale,
                            point.z * scale
                        ).setColor(red, green, blue, 255);
                    }
                }
            }

            // Darker cap closing the front ring of the shell.
            final int faceSlices = 24;
            for (int slice = 0; slice < faceSlices; slice++) {
                Vector3f a = surface(0F, slice * (float) Math.PI * 2F / faceSlices);
                Vector3f b = surface(
                    0F,
                    (slice + 1) * (float) Math.PI * 2F / faceSlices
                );
                // Fan centre at the same z as ring 0, so the cap is flat and meets the shell edge.
                stone.addVertex(pose, 0F, 0F, -0.75F * scale)
                    .setColor(100, 72, 44, 255);
                stone.addVertex(pose, a.x * scale, a.y * scale, a.z * scale)
                    .setColor(130, 95, 56, 255);
                stone.addVertex(pose, b.x * scale, b.y * scale, b.z * scale)
                    .setColor(130, 95, 56, 255);
            }
            // The stone is submitted before the blend mode switches, so it draws fully opaque.
            SyneNorGeometry.draw(stone.buildOrThrow());

            // Two additive spiral bands along the shell: a wide amber
            // band and a thin bright core, both scaled by charge.
            SyneNorGeometry.enableBlend();
            SyneNorGeometry.additiveBlend();
            SyneNorGeometry.depthMask(false);
            final int bandSegments = 144;
            for (int band = 0; band < 2; band++) {
                BufferBuilder magma = SyneNorGeometry.begin(
                    PrimitiveTopology.TRIANGLE_STRIP,
                    DefaultVertexFormat.POSITION_COLOR
                );
                for (int segment = 0; segment <= bandSegments; segment++) {
                    float fraction = segment / (float) bandSegments;
                    float spin = animationTick * 0.16F;
                    // Spin scrolls the bands over time, and 24 radians along the length gives
                    // about 3.8 turns.
                    float angle = -spin + fraction * 24F;
                    // Keeps just outside the shell. For example, at fraction 0.5 the centre radius
                    // is 0.275 while the shell is about 0.23 ± 0.04.
                    float ribbonRadius = 0.04F + 0.470F * (1F - fraction);
                    float width = (band == 0 ? 0.085F : 0.018F) * scale;
                    float radial = ribbonRadius * scale;
                    // Scaled by chargeFraction, so an uncharged ball shows no bands. At mid-length
                    // the alpha peaks at 100 for the wide band and 240 for the core.
                    int alpha = band == 0
                        ? (int) (100F * Math.sin(fraction * Math.PI) * chargeFraction)
                        : (int) (240F * Math.sin(fraction * Math.PI) * chargeFraction);
                    for (int side : new int[] { -1, 1 }) {
                        // The width is applied along the radius, so each band lies on the cone
                        // around the axis rather than facing outward.
                        float radius = radial + side * width;
                        float x = (float) Math.cos(angle) * radius;
                        float y = (float) Math.sin(angle) * radius;
                        // Same z mapping as surface, so the bands span the shell from front ring
                        // to tip.
                        float z = (-0.75F + fraction * 3.20F) * scale;
                        int red = band == 0 ? 255 : 255;
                        int green = band == 0 ? 130 : 235;
                        int blue = band == 0 ? 12 : 145;
                        magma.addVertex(pose, x, y, z)
                            .setColor(red, green, blue, alpha);
                    }
                }
                SyneNorGeometry.draw(magma.buildOrThrow());
            }
        } finally {
            // Runs even if a build throws, leaving depth writes, culling and blending back at
            // their defaults.
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.enableCull();
            SyneNorGeometry.defaultBlendFunc();
            SyneNorGeometry.disableBlend();
        }
    }
}
