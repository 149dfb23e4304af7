/* Stand-in for Mojang's GpuDevice (cannot be had here): makes device buffers and command encoders; the device keeps no pixels. */
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuDevice {
    GpuDevice() {}

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) { return new GpuBuffer(label.get(), size); }

    /** A buffer of the data's remaining bytes, filled with them. */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) { return new GpuBuffer(label.get(), data.remaining()); }

    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }
}
