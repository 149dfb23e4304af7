/* Stand-in for Mojang's VertexConsumer (cannot be had here): takes vertices one element at a time, each call returning the consumer for the next. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

public interface VertexConsumer {
    /** Starts a vertex at this position. */
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int red, int green, int blue, int alpha);
    VertexConsumer setUv(float u, float v);
    /** Overlay texture coordinates. */
    VertexConsumer setUv1(int u, int v);
    /** Light map coordinates. */
    VertexConsumer setUv2(int u, int v);
    VertexConsumer setNormal(float x, float y, float z);

    /** The position transformed by the matrix. */
    default VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x, p.y, p.z);
    }

    /** Packed overlay: u in the low 16 bits, v in the high 16. */
    default VertexConsumer setOverlay(int overlay) { return setUv1(overlay & 0xFFFF, overlay >>> 16); }

    /** Packed light: block light coordinate in the low 16 bits, sky in the high 16. */
    default VertexConsumer setLight(int light) { return setUv2(light & 0xFFFF, light >>> 16); }

    /** The normal turned by the pose's normal matrix, unit length. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
        if (n.lengthSquared() > 0) n.normalize();
        return setNormal(n.x, n.y, n.z);
    }
}
