/*
 * Keeps a short-lived set of drill wind effects received from the network and draws each one every
 * frame as spiralling translucent geometry. receive() stores each payload by its id, along with
 * the game time it arrived. render() drops entries more than four ticks old, so an effect shows
 * only while payloads keep arriving. Both entry points clear the set when the client level
 * changes. For each live wind, render() places a pose at the wind and calls draw() for the
 * ribbons, seams and rings, then drawCloud() for the outer dust.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.HashMap;
import java.util.Map;

import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.network.DrillWindPayload;
import net.synenor.skill.RatioCollapseManager;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class DrillWindRenderer {
    /**
     * Pairs the payload with the level game time it arrived at; that tick drives both expiry and
     * animation progress.
     */
    private record Wind(DrillWindPayload payload, long tick) {}

    /**
     * Keyed by payload id, so a repeat payload for the same wind replaces the entry and refreshes
     * its tick instead of adding a second effect.
     */
    private static final Map<Long, Wind> WINDS = new HashMap<>();
    /**
     * The level the stored winds belong to; a mismatch with the client's current level means they
     * are stale.
     */
    private static ClientLevel world;

    public static void receive(DrillWindPayload payload) {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != world) {
            reset();
            world = current;
        }
        // With no level loaded the payload is discarded, since there is no game time to stamp it
        // with.
        if (current != null) {
            WINDS.put(payload.id(), new Wind(payload, current.getGameTime()));
        }
    }

    /**
     * Nulling world as well lets the next receive() or render() adopt whatever level is current.
     */
    public static void reset() {
        WINDS.clear();
        world = null;
    }

    public static void render(PoseStack matrices, Camera cameraObj, float tickDelta) {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != world) {
            reset();
            world = current;
        }
        if (world == null) return;
        long now = world.getGameTime();
        // Expires winds that have not been refreshed for more than four ticks: one stamped at 100
        // is still drawn at game time 104 and is gone at 105.
        WINDS.values().removeIf(w -> now - w.tick() > 4L);
        Vec3 camera = cameraObj.position();
        for (Wind wind : WINDS.values()) {
            DrillWindPayload p = wind.payload();
            // Winds farther than 128 blocks from the camera are skipped but kept, compared squared
            // to avoid a square root.
            if (camera.distanceToSqr(p.x(), p.y(), p.z()) > 128.0 * 128.0) continue;
            // Adding the partial tick lets the spin advance smoothly between game ticks instead of
            // stepping once per tick.
            float elapsed = (now - wind.tick()) + tickDelta;
            matrices.pushPose();
            matrices.translate(p.x() - camera.x, p.y() - camera.y, p.z() - camera.z);
            // Turns the local z axis, along which draw() and drawCloud() lay out their length,
            // onto the vertical.
            matrices.rotate(Axis.XP.rotationDegrees(90.0f));
            float reveal = RatioCollapseManager.drillWindVisibility(p.speed());
            // The pose was already pushed, so an invisible wind must pop it before skipping or the
            // stack is left unbalanced.
            if (reveal <= 0.0f) {
                matrices.popPose();
                continue;
            }
            float heat = RatioCollapseManager.drillHeat(p.speed()) * reveal;
            // Worked example with radius 2 and full reveal: spiral radius (2*1.18+0.7)*1 = 3.06,
            // length 6.4, strength 0.45 when cold and 1.0 at full heat.
            draw(matrices.last().pose(), p.angle() + elapsed * p.speed(),
                    (p.radius() * 1.18f + 0.7f) * (0.7f + reveal * 0.3f), p.radius() * 3.2f,
                    (0.45f + heat * 0.55f) * reveal, heat);
            drawCloud(matrices.last().pose(), p.angle() + elapsed * p.speed(),
                    p.radius() * 1.45f * (0.7f + reveal * 0.3f), heat, reveal);
            matrices.popPose();
        }
    }

    /**
     * Draws six faint dust bands behind the spiral at negative z, each a triangle strip of 73
     * vertex pairs whose width and alpha follow sin(t*pi), so both ends fade to nothing.
     */
    private static void drawCloud(Matrix4f matrix, float phase, float radius, float heat,
                                  float reveal) {
        SyneNorGeometry.enableBlend();
        // Uses normal alpha blending, unlike the additive draw(), so the dust mixes with the scene
        // rather than adding light to it.
        SyneNorGeometry.defaultBlendFunc();
        SyneNorGeometry.disableCull();
        SyneNorGeometry.depthMask(false);
        SyneNorGeometry.colored();
        // The finally block restores depth writes, culling and blending even if a draw throws.
        try {
            for (int ring = 0; ring < 6; ring++) {
                BufferBuilder buffer = SyneNorGeometry.begin(
                        PrimitiveTopology.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
                for (int step = 0; step <= 72; step++) {
                    float t = step / 72.0f;
                    // Each band starts 1.3 radians further round and sweeps 5.2 radians while its
                    // distance grows, so it spirals outward.
                    float angle = phase * 0.6f + ring * 1.3f + t * 5.2f;
                    float distance = radius * (1.4f + ring * 0.48f + t * 0.4f);
                    float width = radius * 0.24f * (float) Math.sin(t * Math.PI);
                    float z = -radius * (2.8f + ring * 0.12f)
                            + (float) Math.sin(angle * 2.0f) * radius * 0.08f;
                    // Peak alpha at t = 0.5 is 50 for a cold wind and 115 at full heat, times
                    // reveal.
                    int alpha = (int) ((50.0f + heat * 65.0f) * Math.sin(t * Math.PI) * reveal);
                    float x = (float) Math.cos(angle);
                    float y = (float) Math.sin(angle);
                    buffer.addVertex(matrix, x * (distance - width), y * (distance - width), z)
                            .setColor(180, 155, 150, alpha);
                    buffer.addVertex(matrix, x * (distance + width), y * (distance + width), z)
                            .setColor(230, 215, 205, alpha);
                }
                SyneNorGeometry.draw(buffer.buildOrThrow());
            }
        } finally {
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.enableCull();
            SyneNorGeometry.disableBlend();
        }
    }

    /**
     * Zero heat gives the cool blue-white colours, no seams or embers, and the cool ring motion.
     */
    public static void draw(Matrix4f matrix, float phase, float radius, float length, float strength) {
        draw(matrix, phase, radius, length, strength, 0.0f);
    }

    /**
     * Draws five two-layer spiral ribbons, optional hot seams and embers, then three expanding
     * rings around the local z axis, all blended additively.
     */
    private static void draw(Matrix4f matrix, float phase, float radius, float length,
                             float strength, float heat) {
        // Heat moves the ribbon colour from (205, 240, 255) at 0 to (255, 85, 30) at 1.
        int green = (int) (240.0f - heat * 155.0f);
        int blue = (int) (255.0f - heat * 225.0f);
        SyneNorGeometry.enableBlend();
        SyneNorGeometry.additiveBlend();
        SyneNorGeometry.disableCull();
        SyneNorGeometry.depthMask(false);
        SyneNorGeometry.colored();
        try {
            for (int ribbon = 0; ribbon < 5; ribbon++) {
                for (int layer = 0; layer < 2; layer++) {
                    BufferBuilder buffer = SyneNorGeometry.begin(
                            PrimitiveTopology.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
                    for (int step = 0; step <= 48; step++) {
                        float t = step / 48.0f;
                        // Ribbons are a fifth of a turn apart (2*pi/5), and each winds 8.8 radians
                        // from top to bottom.
                        float angle = phase + ribbon * 1.2566371f + t * 8.8f;
                        // The exponent below 1 opens the spiral quickly near the top and then
                        // flattens it toward the full radius; at t = 0.5 it reaches about 0.61 of
                        // radius.
                        float r = 0.12f + radius * (float) Math.pow(t, 0.72);
                        // z runs from 0.62*length at t = 0 down to -0.38*length at t = 1.
                        float z = (0.62f - t) * length;
                        float taper = (float) Math.sin(Math.PI * t);
                        // Layer 0 is a wide dim halo and layer 1 a thin bright core on the same
                        // centre line.
                        float width = radius * (layer == 0 ? 0.10f : 0.018f) * taper;
                        int alpha = (int) (taper * strength * (layer == 0 ? 65 : 220));
                        float x = (float) Math.cos(angle);
                        float y = (float) Math.sin(angle);
                        // The edge vertices are offset along the tangent (-y, x), so the ribbon's
                        // width lies along the direction of travel rather than radially.
                        buffer.addVertex(matrix, x * r - y * width, y * r + x * width, z)
                                .setColor((int) (205 + heat * 50), green, blue, alpha);
                        buffer.addVertex(matrix, x * r + y * width, y * r - x * width, z)
                                .setColor((int) (205 + heat * 50), green, blue, alpha);
                    }
                    SyneNorGeometry.draw(buffer.buildOrThrow());
                }
            }
            // Seams and embers appear only once heat is noticeable, and both go into one QUADS
            // buffer drawn with a single call.
            if (heat > 0.01f) {
                BufferBuilder seams = SyneNorGeometry.begin(
                        PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
                for (int strand = 0; strand < 7; strand++) {
                    for (int step = 0; step < 32; step++) {
                        for (int corner = 0; corner < 4; corner++) {
                            // Corners 1 and 2 take the next step's t, and corners 0 and 1 sit on
                            // the negative side, so each quad runs (t, -w), (t', -w), (t', +w),
                            // (t, +w).
                            float t = (step + (corner == 1 || corner == 2 ? 1 : 0)) / 32.0f;
                            // Seven strands about 2*pi/7 apart follow the ribbon spiral at 0.84 of
                            // its radius, just inside the ribbons.
                            float angle = phase + strand * 0.8976f + t * 8.8f;
                            float r = (0.12f + radius * (float) Math.pow(t, 0.72)) * 0.84f;
                            float width = (corner < 2 ? -1 : 1) * radius * 0.012f;
                            float z = (0.62f - t) * length;
                            int alpha = (int) (heat * 210.0f * Math.sin(t * Math.PI));
                            seams.addVertex(matrix,
                                    (float) Math.cos(angle) * r - (float) Math.sin(angle) * width,
                                    (float) Math.sin(angle) * r + (float) Math.cos(angle) * width,
                                    z).setColor(255, (int) (65.0f + heat * 110.0f), 25, alpha);
                        }
                    }
                }
                for (int ember = 0; ember < 18; ember++) {
                    for (int segment = 0; segment < 8; segment++) {
                        // Each ember sits at a fixed height h along the spiral, from 0.5/18 to
                        // 17.5/18, and 2.4 radians further round than the one before it.
                        float h = (ember + 0.5f) / 18.0f;
                        for (int corner = 0; corner < 4; corner++) {
                            float trail = (segment + (corner == 1 || corner == 2 ? 1 : 0)) / 8.0f;
                            // The trail reaches 0.55 radians back and fades linearly, from alpha
                            // 210 at full heat at its head to 0 at its end.
                            float angle = phase + ember * 2.4f + h * 8.8f - trail * 0.55f;
                            float r = radius * (0.2f + h * 1.15f + trail * 0.1f);
                            float width = (corner < 2 ? -1 : 1) * radius * 0.009f;
                            seams.addVertex(matrix,
                                    (float) Math.cos(angle) * r - (float) Math.sin(angle) * width,
                                    (float) Math.sin(angle) * r + (float) Math.cos(angle) * width,
                                    (0.62f - h - trail * 0.08f) * length)
                                    .setColor(255, 145, 35, (int) (heat * 210.0f * (1.0f - trail)));
                        }
                    }
                }
                SyneNorGeometry.draw(seams.buildOrThrow());
            }
            for (int ring = 0; ring < 3; ring++) {
                // The three rings are a third of a cycle apart and each loops from 0 to 1 as phase
                // grows; at phase 0 they sit at 0, 1/3 and 2/3.
                float expansion = (phase * 0.08f + ring / 3.0f) % 1.0f;
                // While expanding, a ring grows from 0.65 to 2.35 times radius and slides down the
                // axis, further and from a lower start when heated.
                float r = radius * (0.65f + expansion * 1.7f);
                float z = ((heat > 0.0f ? 0.35f : 0.52f) - expansion * (heat > 0.0f ? 1.7f : 0.8f)) * length;
                BufferBuilder buffer = SyneNorGeometry.begin(
                        PrimitiveTopology.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
                for (int step = 0; step <= 32; step++) {
                    float t = step / 32.0f;
                    float angle = phase + ring * 2.094f + t * 4.4f;
                    float width = radius * 0.045f * (float) Math.sin(Math.PI * t);
                    // Alpha reaches zero as expansion nears 1, which hides the jump back to a
                    // small ring; each ring spans only a 4.4 radian arc.
                    int alpha = (int) (180.0f * strength * (1.0f - expansion) * Math.sin(Math.PI * t));
                    float x = (float) Math.cos(angle);
                    float y = (float) Math.sin(angle);
                    buffer.addVertex(matrix, x * (r - width), y * (r - width), z)
                            .setColor(225, 245, 255, alpha);
                    buffer.addVertex(matrix, x * (r + width), y * (r + width), z)
                            .setColor(225, 245, 255, alpha);
                }
                SyneNorGeometry.draw(buffer.buildOrThrow());
            }
        } finally {
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.enableCull();
            // Additive blending was switched on above, so the default function is restored before
            // blending is disabled.
            SyneNorGeometry.defaultBlendFunc();
            SyneNorGeometry.disableBlend();
        }
    }
}
