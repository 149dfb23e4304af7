/* Stand-in for Minecraft's ProjectionMatrixBuffer (cannot be had here): a device buffer holding one projection matrix. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Matrix4f;

public class ProjectionMatrixBuffer implements AutoCloseable {
    private final GpuBuffer buffer;
    /** Direct, as JOML writes matrices into native memory. */
    private final ByteBuffer scratch = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());

    public ProjectionMatrixBuffer(String label) { buffer = RenderSystem.getDevice().createBuffer(() -> label, 0, 64); }

    /** Writes the matrix and returns where it is. */
    public GpuBufferSlice getBuffer(Matrix4f projection) {
        GpuBufferSlice slice = buffer.slice();
        RenderSystem.getDevice().createCommandEncoder()
                .writeToBuffer(slice, projection.get(scratch));
        return slice;
    }

    @Override public void close() { buffer.close(); }
}
