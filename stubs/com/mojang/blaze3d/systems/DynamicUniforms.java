/* Stand-in for Mojang's dynamic uniforms (cannot be had here): per-draw transform blocks written one after another into a ring of device memory. */
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public class DynamicUniforms {
    /** std140 block: mat4 model-view, vec4 colour, vec3 offset (padded to 16), mat4 texture matrix. */
    private static final int BLOCK = 64 + 16 + 16 + 64, BLOCKS = 1024;
    private final GpuBuffer ring = new GpuBuffer("Dynamic transforms", (long) BLOCK * BLOCKS);
    private int next;

    DynamicUniforms() {}

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc color, Vector3fc offset, Matrix4fc textureMatrix) {
        GpuBufferSlice slice = ring.slice((long) next * BLOCK, BLOCK);
        next = (next + 1) % BLOCKS;
        return slice;
    }
}
