/* Stand-in for Mojang's renderpearl CommandEncoder (cannot be had here): records buffer writes and render passes for the device; the device draws nothing, it checks the ranges and counts the draws. */
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget, Optional<Integer> clearColor,
                                      GpuTextureView depthTarget, OptionalDouble clearDepth) {
        return new RenderPass(label.get());
    }

    public void writeToBuffer(GpuBufferSlice target, ByteBuffer data) {
        target.buffer().checkOpen();
        if (data.remaining() > target.length())
            throw new IllegalArgumentException(data.remaining() + " bytes do not fit in " + target.length() + " of " + target.buffer());
    }

    /** The device runs what was recorded at once: there is nothing left to do. */
    public void submit() {}
}
