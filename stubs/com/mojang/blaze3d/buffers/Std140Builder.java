/* Stand-in for Mojang's Std140Builder (cannot be had here): writes floats, vectors and matrices into a uniform block with std140 alignment. */
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryStack;

public final class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) { this.buffer = buffer.order(ByteOrder.nativeOrder()); }

    /** A zeroed block of the given size on the stack. */
    public static Std140Builder onStack(MemoryStack stack, int size) { return new Std140Builder(stack.calloc(size)); }

    private void align(int alignment) { buffer.position((buffer.position() + alignment - 1) / alignment * alignment); }

    public Std140Builder putFloat(float x) { align(4); buffer.putFloat(x); return this; }
    public Std140Builder putVec2(float x, float y) { align(8); buffer.putFloat(x).putFloat(y); return this; }
    public Std140Builder putVec3(float x, float y, float z) { align(16); buffer.putFloat(x).putFloat(y).putFloat(z); return this; }

    public Std140Builder putMat4f(Matrix4fc m) {
        align(16);
        m.get(buffer.position(), buffer);
        buffer.position(buffer.position() + 64);
        return this;
    }

    /** The whole block, from its start. */
    public ByteBuffer get() { return buffer.duplicate().order(buffer.order()).clear(); }
}
