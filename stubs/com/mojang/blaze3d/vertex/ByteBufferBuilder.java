/* Stand-in for Mojang's ByteBufferBuilder (cannot be had here): the memory that buffer builders write vertices into, kept until it is cleared. */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder {
    private ByteBuffer memory;

    public ByteBufferBuilder(int capacity) { memory = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder()); }

    /** Room for the bytes at the end of what was handed out; the memory doubles when it is full. */
    int reserve(int bytes) {
        if (memory.remaining() < bytes) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(memory.capacity() * 2, memory.position() + bytes))
                    .order(ByteOrder.nativeOrder());
            grown.put(memory.flip());
            memory = grown;
        }
        int at = memory.position();
        memory.position(at + bytes);
        return at;
    }

    ByteBuffer memory() { return memory; }

    /** Hands all the memory out again; meshes built from it must be closed first. */
    public void clear() { memory.clear(); }
}
