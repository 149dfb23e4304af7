/* Stand-in for Mojang's Tesselator (cannot be had here): one shared vertex memory for immediate drawing. */
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final ByteBufferBuilder memory = new ByteBufferBuilder(1 << 16);

    public static Tesselator getInstance() { return INSTANCE; }

    /** A builder over the shared memory, which starts empty again. */
    public BufferBuilder begin(com.mojang.blaze3d.vertex.VertexFormat.Mode mode, VertexFormat format) {
        memory.clear();
        return new BufferBuilder(memory, mode.topology, format);
    }
}
