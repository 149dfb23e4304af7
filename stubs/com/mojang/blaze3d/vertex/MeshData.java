/* Stand-in for Mojang's MeshData (cannot be had here): built vertices and how to draw them. */
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertices;
    private final DrawState drawState;
    private boolean closed;

    MeshData(ByteBuffer vertices, DrawState drawState) {
        this.vertices = vertices;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        if (closed) throw new IllegalStateException("mesh used after close");
        return vertices;
    }

    public DrawState drawState() { return drawState; }

    @Override public void close() { closed = true; }

    /** Indices a sequential index buffer needs: quads are drawn as two triangles, the other topologies index each vertex once. */
    static int indexCount(PrimitiveTopology topology, int vertexCount) {
        return topology == PrimitiveTopology.QUADS ? vertexCount / 4 * 6 : vertexCount;
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology primitiveTopology) {}
}
