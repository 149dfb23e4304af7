/* Stand-in for Mojang's BufferBuilder (cannot be had here): writes vertices in a vertex format into a ByteBufferBuilder's memory, each element at its offset whatever order the calls come in (elements the format lacks are dropped); build() hands them over as MeshData. */
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat.Element;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder memory;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final int size, position, uv, color;
    private int[] starts = new int[64];
    private int count;
    private boolean built;

    public BufferBuilder(ByteBufferBuilder memory, PrimitiveTopology topology, VertexFormat format) {
        this.memory = memory;
        this.topology = topology;
        this.format = format;
        this.size = format.getVertexSize();
        this.position = format.getOffset(Element.POSITION);
        this.uv = format.getOffset(Element.UV0);
        this.color = format.getOffset(Element.COLOR);
    }

    private int current(int offset) {
        if (count == 0) throw new IllegalStateException("no vertex started: call addVertex first");
        return starts[count - 1] + offset;
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        if (built) throw new IllegalStateException("buffer builder already built");
        if (count == starts.length) starts = Arrays.copyOf(starts, count * 2);
        int at = memory.reserve(size);
        starts[count++] = at;
        ByteBuffer m = memory.memory();
        // Each vertex starts zeroed, with color white if the format has it, and keeps these for
        // unset elements; Minecraft's BufferBuilder throws instead when a vertex lacks an element
        // of its format.
        for (int i = 0; i < size; i++) m.put(at + i, (byte) 0);
        if (color >= 0) m.putInt(at + color, -1); // white, opaque until setColor
        if (position >= 0) m.putFloat(at + position, x).putFloat(at + position + 4, y).putFloat(at + position + 8, z);
        return this;
    }

    @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int at = current(color);
        if (color >= 0) memory.memory().put(at, (byte) red).put(at + 1, (byte) green).put(at + 2, (byte) blue).put(at + 3, (byte) alpha);
        return this;
    }

    @Override public VertexConsumer setUv(float u, float v) {
        int at = current(uv);
        if (uv >= 0) memory.memory().putFloat(at, u).putFloat(at + 4, v);
        return this;
    }

    /**
     * These three only check that a vertex was started and ignore their values, unlike Minecraft's
     * BufferBuilder, which stores overlay, light and normal when the format has them.
     */
    @Override public VertexConsumer setUv1(int u, int v) { current(0); return this; }
    @Override public VertexConsumer setUv2(int u, int v) { current(0); return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { current(0); return this; }

    /** The vertices as a mesh, or null when none was added. */
    public MeshData build() {
        if (built) throw new IllegalStateException("buffer builder already built");
        built = true;
        if (count == 0) return null;
        int bytes = count * size;
        ByteBuffer vertices;
        if (contiguous()) {
            vertices = memory.memory().slice(starts[0], bytes).order(ByteOrder.nativeOrder());
        } else { // another builder wrote into the same memory in between: gather this one's vertices
            vertices = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
            for (int i = 0; i < count; i++) vertices.put(memory.memory().slice(starts[i], size));
            vertices.flip();
        }
        return new MeshData(vertices, new MeshData.DrawState(format, count, MeshData.indexCount(topology, count), topology));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("buffer builder has no vertices");
        return mesh;
    }

    private boolean contiguous() {
        for (int i = 1; i < count; i++) if (starts[i] != starts[i - 1] + size) return false;
        return true;
    }
}
