/* Stand-in device counters (no Mojang counterpart; Mojang's renderer cannot be had here): the draw calls and vertices the stand-in device was asked to draw since the last reset; the host resets them when a frame starts and reads them when it ends. */
package com.mojang.blaze3d.systems;

public final class DeviceCounters {
    private static long drawCalls, vertices;

    private DeviceCounters() {}

    /** One draw call of the given number of vertices. */
    public static void countDraw(long vertexCount) {
        drawCalls++;
        vertices += vertexCount;
    }

    public static long drawCalls() { return drawCalls; }
    public static long vertices() { return vertices; }

    public static void reset() { drawCalls = vertices = 0; }
}
