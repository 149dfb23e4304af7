/* Stand-in for Mojang's BufferUploader (cannot be had here): draws a mesh with the shader set on RenderSystem; the device counts the draw and the mesh is closed. */
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.DeviceCounters;

public final class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) {
        DeviceCounters.countDraw(mesh.drawState().vertexCount());
        mesh.close();
    }
}
