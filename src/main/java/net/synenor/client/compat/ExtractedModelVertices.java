/*
 * Collects the vertices an item model writes, so the same model code can feed either the submit
 * pipeline or SyneNorGeometry. Models call addVertex with their pose (the default method turns it
 * into the three-float form) and then set colour, uv, overlay, light and normal on the vertex just
 * started. submit replays the copy into the collector for one render type; flushToGeometry draws it
 * as one textured quad mesh with the block-style light shade baked into the colour. Both empty the
 * collector, so one instance can be filled again.
 */
package net.synenor.client.compat;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;

/** A vertex sink that keeps what it is given until it is submitted or flushed. */
public final class ExtractedModelVertices implements VertexConsumer {
    /**
     * One captured vertex. Positions and normals arrive already transformed by the model's pose;
     * overlay and light keep the two 16-bit halves the model packed.
     */
    private static final class Vertex {
        final float x, y, z;
        int r = 255, g = 255, b = 255, a = 255;
        float u, v;
        int overlayU, overlayV;
        int lightU, lightV;
        float nx, ny = 1f, nz;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private final List<Vertex> vertices = new ArrayList<>();
    /** The vertex the set calls apply to; null until the first addVertex. */
    private Vertex current;

    public ExtractedModelVertices() {}

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        current = new Vertex(x, y, z);
        vertices.add(current);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (current != null) {
            current.r = red;
            current.g = green;
            current.b = blue;
            current.a = alpha;
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (current != null) {
            current.u = u;
            current.v = v;
        }
        return this;
    }

    /** Overlay coordinates, as written by setOverlay. */
    @Override
    public VertexConsumer setUv1(int u, int v) {
        if (current != null) {
            current.overlayU = u;
            current.overlayV = v;
        }
        return this;
    }

    /** Light coordinates, as written by setLight: block light low, sky light high. */
    @Override
    public VertexConsumer setUv2(int u, int v) {
        if (current != null) {
            current.lightU = u;
            current.lightV = v;
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (current != null) {
            current.nx = x;
            current.ny = y;
            current.nz = z;
        }
        return this;
    }

    /**
     * Replays the captured vertices into the collector's buffer for type. The positions are
     * already posed, so they are submitted with an identity pose; the list is copied first because
     * the collector runs the geometry later.
     */
    public void submit(SubmitNodeCollector collector, RenderType type) {
        if (vertices.isEmpty()) return;
        List<Vertex> copy = List.copyOf(vertices);
        clear();
        collector.submitCustomGeometry(new PoseStack(), type, (pose, consumer) -> {
            for (Vertex p : copy) {
                consumer.addVertex(p.x, p.y, p.z)
                        .setColor(p.r, p.g, p.b, p.a)
                        .setUv(p.u, p.v)
                        .setUv1(p.overlayU, p.overlayV)
                        .setUv2(p.lightU, p.lightV)
                        .setNormal(p.nx, p.ny, p.nz);
            }
        });
    }

    /**
     * Draws the captured quads through SyneNorGeometry with texture. Solid parts are blended,
     * depth-writing and shaded by their light like the dominion blocks (the brighter channel mapped
     * from 0..15 onto 0.26..1); emissive parts are additive, unshaded and leave depth alone. A
     * trailing partial quad is dropped. The state is put back to opaque, depth-writing and
     * untextured afterwards, as the dominion batches do.
     */
    public void flushToGeometry(Identifier texture, boolean emissive) {
        int count = vertices.size() / 4 * 4;
        if (count == 0) {
            clear();
            return;
        }
        BufferBuilder buffer = SyneNorGeometry.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int i = 0; i < count; i++) {
            Vertex p = vertices.get(i);
            float shade = emissive ? 1f : lightShade(p);
            buffer.addVertex(p.x, p.y, p.z)
                    .setUv(p.u, p.v)
                    .setColor(Mth.clamp((int) (p.r * shade), 0, 255), Mth.clamp((int) (p.g * shade), 0, 255),
                            Mth.clamp((int) (p.b * shade), 0, 255), Mth.clamp(p.a, 0, 255));
        }
        clear();
        MeshData mesh = buffer.build();
        if (mesh == null) return;
        SyneNorGeometry.enableBlend();
        if (emissive) SyneNorGeometry.additiveBlend();
        else SyneNorGeometry.defaultBlendFunc();
        SyneNorGeometry.enableDepthTest();
        SyneNorGeometry.depthMask(!emissive);
        SyneNorGeometry.disableCull();
        SyneNorGeometry.dominion(false);
        SyneNorGeometry.bluered(false);
        SyneNorGeometry.textured();
        SyneNorGeometry.setShaderTexture(0, texture);
        SyneNorGeometry.setShaderColor(1f, 1f, 1f, 1f);
        SyneNorGeometry.draw(mesh);
        SyneNorGeometry.depthMask(true);
        SyneNorGeometry.defaultBlendFunc();
        SyneNorGeometry.disableBlend();
        SyneNorGeometry.colored();
    }

    /** Full-bright light gives 1, darkness 0.26. */
    private static float lightShade(Vertex p) {
        int light = p.lightU & 0xFFFF | (p.lightV & 0xFFFF) << 16;
        float bright = Math.max(LightCoordsUtil.block(light), LightCoordsUtil.sky(light));
        return Mth.clamp(0.26F + 0.74F * (bright / 15.0F), 0.26F, 1.0F);
    }

    private void clear() {
        vertices.clear();
        current = null;
    }
}
