/* Stand-in for Mojang's renderpearl GpuBufferSlice (cannot be had here): a byte range of a device buffer. */
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {}
