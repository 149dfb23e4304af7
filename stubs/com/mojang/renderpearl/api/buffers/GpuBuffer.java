/* Stand-in for Mojang's renderpearl GpuBuffer (cannot be had here): a buffer on the device; it keeps its size and whether it is closed, not its bytes. */
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final long size;
    private boolean closed;

    public GpuBuffer(String label, long size) {
        if (size < 0) throw new IllegalArgumentException("negative buffer size " + size);
        this.label = label;
        this.size = size;
    }

    public long size() { return size; }

    public GpuBufferSlice slice() { return slice(0, size); }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size)
            throw new IndexOutOfBoundsException("slice " + offset + "+" + length + " of " + this);
        return new GpuBufferSlice(this, offset, length);
    }

    /** Throws when a closed buffer is used (the device's own check). */
    public void checkOpen() {
        if (closed) throw new IllegalStateException("buffer used after close: " + this);
    }

    @Override public void close() { closed = true; }

    @Override public String toString() { return "GpuBuffer[" + label + ", " + size + " bytes" + (closed ? ", closed" : "") + "]"; }
}
