/* Stand-in for Mojang's renderpearl RenderPass (cannot be had here): binds a pipeline, uniforms and buffers and draws; each draw is counted in DeviceCounters, nothing is drawn. */
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.systems.DeviceCounters;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.IndexType;

public class RenderPass implements AutoCloseable {
    private final String label;
    private RenderPipeline pipeline;
    private GpuBufferSlice vertices;
    private GpuBuffer indices;
    private boolean closed;

    RenderPass(String label) { this.label = label; }

    public void setPipeline(RenderPipeline pipeline) { this.pipeline = pipeline; }
    public void setUniform(String name, GpuBufferSlice value) { value.buffer().checkOpen(); }
    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {}
    public void setVertexBuffer(int slot, GpuBufferSlice slice) { slice.buffer().checkOpen(); vertices = slice; }
    public void setIndexBuffer(GpuBuffer buffer, IndexType type) { buffer.checkOpen(); indices = buffer; }

    /** Counts one draw; its vertices are those of the bound vertex range in the pipeline's format. */
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        if (closed) throw new IllegalStateException("render pass " + label + " is closed");
        if (pipeline == null) throw new IllegalStateException("render pass " + label + " draws without a pipeline");
        if (indices == null) throw new IllegalStateException("render pass " + label + " draws without an index buffer");
        long count = vertices != null
                ? vertices.length() / pipeline.vertexFormat().getVertexSize()
                : indexCount;
        DeviceCounters.countDraw(count * instanceCount);
    }

    @Override public void close() { closed = true; }
}
