/* Stand-in for Mojang's RenderSystem (cannot be had here): the render thread's global state and the way to the device; the legacy state calls are accepted and change nothing drawn, and the device, its sampler cache, uniform buffers and sequential index buffers are plain objects (DeviceCounters counts the draws). */
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.IndexType;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;
import org.joml.Matrix4f;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final GpuBufferSlice GLOBALS = new GpuBuffer("Global settings", 64).slice();
    private static final GpuBufferSlice PROJECTION = new GpuBuffer("Projection", 64).slice();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);
    private static final Matrix4f MODEL_VIEW = new Matrix4f();

    private RenderSystem() {}

    public static GpuDevice getDevice() { return DEVICE; }
    public static SamplerCache getSamplerCache() { return SAMPLERS; }
    public static DynamicUniforms getDynamicUniforms() { return DYNAMIC_UNIFORMS; }
    public static GpuBufferSlice getGlobalSettingsUniform() { return GLOBALS; }
    public static GpuBufferSlice getProjectionMatrixBuffer() { return PROJECTION; }
    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(MODEL_VIEW); }

    /** The device compiles nothing: the pipeline is its own compiled form. */
    public static RenderPipeline getCompiledPipeline(RenderPipeline pipeline) { return pipeline; }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    /** The device has finished all submitted work at once, so the task runs now. */
    public static void queueFencedTask(Runnable task) { task.run(); }

    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void enableDepthTest() {}
    public static void depthMask(boolean write) {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void setShader(Supplier<?> shader) {}

    /** A shared index buffer 0, 1, 2, ... for a topology, grown to the largest count asked for. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private GpuBuffer buffer;

        AutoStorageIndexBuffer(PrimitiveTopology topology) { this.topology = topology; }

        public GpuBuffer getBuffer(int indexCount) {
            long bytes = (long) indexCount * 4;
            if (buffer == null || buffer.size() < bytes) {
                if (buffer != null) buffer.close();
                buffer = new GpuBuffer("Sequential indices " + topology, bytes);
            }
            return buffer;
        }

        public IndexType type() { return IndexType.INT; }
    }
}
