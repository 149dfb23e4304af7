/* Stand-in for Mojang's renderpearl VertexFormat (cannot be had here): the elements of one vertex, their byte offsets and the vertex size. */
package com.mojang.renderpearl.api.vertex;

import java.util.List;

public final class VertexFormat {
    /** A vertex element and its size in bytes: three floats, two floats, four bytes. */
    public enum Element {
        POSITION(12), UV0(8), COLOR(4);

        private final int bytes;

        Element(int bytes) { this.bytes = bytes; }
    }

    private final String name;
    private final List<Element> elements;
    private final int size;

    public VertexFormat(String name, Element... elements) {
        this.name = name;
        this.elements = List.of(elements);
        int s = 0;
        for (Element e : elements) s += e.bytes;
        this.size = s;
    }

    public int getVertexSize() { return size; }

    /** Byte offset of the element in a vertex, or -1 when the format does not have it. */
    public int getOffset(Element element) {
        int offset = 0;
        for (Element e : elements) {
            if (e == element) return offset;
            offset += e.bytes;
        }
        return -1;
    }

    @Override public String toString() { return name; }
}
