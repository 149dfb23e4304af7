/* Stand-in for Minecraft's Projection (cannot be had here): a projection matrix, set up with JOML. */
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

public class Projection {
    private final Matrix4f matrix = new Matrix4f();

    /** Orthographic over 0..width and 0..height, y growing downwards unless invertY. */
    public void setupOrtho(float near, float far, float width, float height, boolean invertY) {
        matrix.setOrtho(0, width, invertY ? 0 : height, invertY ? height : 0, near, far);
    }

    Matrix4f matrix() { return matrix; }
}
