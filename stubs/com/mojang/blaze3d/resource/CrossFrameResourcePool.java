/* Stand-in for Mojang's CrossFrameResourcePool (cannot be had here): keeps transient render resources across frames; the device's resources hold no memory, so there is nothing to keep and it only checks that it is still open. */
package com.mojang.blaze3d.resource;

public class CrossFrameResourcePool implements AutoCloseable {
    private boolean closed;

    public CrossFrameResourcePool(int framesToKeep) {}

    public void endFrame() {
        if (closed) throw new IllegalStateException("resource pool used after close");
    }

    public void clear() {}

    @Override public void close() { closed = true; }
}
